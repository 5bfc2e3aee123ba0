// Stand-in for the Velocity proxy's API: the proxy's registered commands by alias.
package com.velocitypowered.api.command;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CommandManager {
    private final Map<String, Command> commands = new ConcurrentHashMap<>();

    public void register(String alias, Command command, String... otherAliases) {
        commands.put(alias.toLowerCase(), command);
        for (String other : otherAliases) commands.put(other.toLowerCase(), command);
    }

    public Command getCommand(String alias) {
        return commands.get(alias.toLowerCase());
    }
}
