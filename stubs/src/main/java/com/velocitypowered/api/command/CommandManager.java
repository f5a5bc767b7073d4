/*
 * Stand-in for the Velocity API's CommandManager (stubs/): registered commands by name, run and
 * completed from a typed line.
 */
package com.velocitypowered.api.command;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

public final class CommandManager {
    private final Map<String, SimpleCommand> commands = new ConcurrentHashMap<>();

    public void register(String alias, SimpleCommand command) {
        this.commands.put(alias.toLowerCase(Locale.ROOT), command);
    }

    /**
     * Runs the line as a registered command, without a CommandExecuteEvent.
     */
    public CompletableFuture<Boolean> executeImmediatelyAsync(CommandSource source, String commandLine) {
        return CompletableFuture.completedFuture(execute(source, commandLine));
    }

    /**
     * Stand-in only: runs the line; false when no command by that name lets the source use it.
     */
    public boolean execute(CommandSource source, String commandLine) {
        String[] parts = commandLine.trim().split(" +", 2);
        SimpleCommand command = this.commands.get(parts[0].toLowerCase(Locale.ROOT));
        SimpleCommand.Invocation invocation = new SimpleCommand.Invocation(source,
                parts.length < 2 ? new String[0] : parts[1].split(" +"));
        if (command == null || !command.hasPermission(invocation)) {
            source.show("unknown command: " + parts[0]);
            return false;
        }
        command.execute(invocation);
        return true;
    }

    /**
     * Stand-in only: the suggestions for a partly typed line; a trailing space gives an empty last
     * argument.
     */
    public List<String> suggest(CommandSource source, String partialLine) {
        String[] parts = partialLine.split(" ", 2);
        SimpleCommand command = this.commands.get(parts[0].toLowerCase(Locale.ROOT));
        if (command == null || parts.length < 2) {
            return List.of();
        }
        SimpleCommand.Invocation invocation = new SimpleCommand.Invocation(source, parts[1].split(" ", -1));
        return command.hasPermission(invocation) ? command.suggest(invocation) : List.of();
    }
}
