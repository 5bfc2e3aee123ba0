// Stand-in for the Velocity proxy's API: a command that takes its arguments split on spaces.
package com.velocitypowered.api.command;

import java.util.List;

public interface SimpleCommand extends Command {
    void execute(Invocation invocation);

    default List<String> suggest(Invocation invocation) {
        return List.of();
    }

    default boolean hasPermission(Invocation invocation) {
        return true;
    }

    /** Who ran the command, under which alias, with which arguments. */
    interface Invocation {
        CommandSource source();

        String alias();

        String[] arguments();
    }
}
