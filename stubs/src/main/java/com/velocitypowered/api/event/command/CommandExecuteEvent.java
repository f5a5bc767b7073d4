/*
 * Stand-in for the Velocity API's CommandExecuteEvent (stubs/): a source typed a command; a
 * listener may deny it.
 */
package com.velocitypowered.api.event.command;

import com.velocitypowered.api.command.CommandSource;

public final class CommandExecuteEvent {
    private final CommandSource commandSource;
    private final String command;
    private CommandResult result = new CommandResult(true);

    public CommandExecuteEvent(CommandSource commandSource, String command) {
        this.commandSource = commandSource;
        this.command = command;
    }

    public CommandSource getCommandSource() {
        return this.commandSource;
    }

    public String getCommand() {
        return this.command;
    }

    public CommandResult getResult() {
        return this.result;
    }

    public void setResult(CommandResult result) {
        this.result = result;
    }

    /**
     * Whether the command goes on to run.
     */
    public static final class CommandResult {
        private final boolean allowed;

        private CommandResult(boolean allowed) {
            this.allowed = allowed;
        }

        public static CommandResult denied() {
            return new CommandResult(false);
        }

        public boolean isAllowed() {
            return this.allowed;
        }
    }
}
