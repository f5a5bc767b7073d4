/*
 * Stand-in for the Velocity API's SimpleCommand (stubs/): a command with string arguments.
 */
package com.velocitypowered.api.command;

import java.util.List;

public interface SimpleCommand {
    void execute(Invocation invocation);

    default List<String> suggest(Invocation invocation) {
        return List.of();
    }

    default boolean hasPermission(Invocation invocation) {
        return true;
    }

    /**
     * Who ran the command, and the words typed after its name.
     */
    record Invocation(CommandSource source, String[] arguments) {
    }
}
