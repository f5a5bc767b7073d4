/*
 * Replies with one multi-line help message that lists the reload, diagnostics and send
 * subcommands, and it checks no permission of its own, so any source that reaches it gets the
 * list.
 */
package net.jalnonex.commands;

import com.velocitypowered.api.command.CommandSource;

import net.jalnonex.Plugin;

public final class HelpCommand {
    private final Plugin plugin;

    public HelpCommand(Plugin plugin) {
        this.plugin = plugin;
    }

    public void execute(CommandSource source) {
        source.sendMessage(plugin.component("command.help",
                "&eJalnoNex commands:\n"
                        + "&7/jalnonex reload &8- &fReload all config files\n"
                        + "&7/jalnonex diagnostics &8- &fShow runtime diagnostics\n"
                        + "&7/jalnonex send [player] [limbo] &8- &fSend a player to an enabled virtual limbo",
                null));
    }
}
