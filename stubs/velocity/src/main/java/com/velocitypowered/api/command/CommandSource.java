// Stand-in for the Velocity proxy's API: whoever runs a proxy command; an adventure Audience.
package com.velocitypowered.api.command;

import net.kyori.adventure.audience.Audience;

/**
 * Not a permission subject here, unlike Velocity's, so it has no hasPermission.
 */
public interface CommandSource extends Audience {
}
