// Stand-in for the Minecraft server's Bukkit API: an event.
package org.bukkit.event;

public abstract class Event {
}
