// Stand-in for the Velocity proxy's API: a proxy command.
package com.velocitypowered.api.command;

public interface Command {
}
