/*
 * Reloads the plugin for a source that holds the reload permission and tells that source whether
 * the reload worked.
 */
package net.jalnonex.commands;

import com.velocitypowered.api.command.CommandSource;

import net.jalnonex.Plugin;

public final class ReloadCommand {
    private final Plugin plugin;

    public ReloadCommand(Plugin plugin) {
        this.plugin = plugin;
    }

    public void execute(CommandSource source) {
        if (!plugin.checkPermission(source, "jalnonex.command.reload")) {
            return;
        }

        try {
            plugin.reload();
            source.sendMessage(plugin.component("command.reload.success", "&aJalnoNex reloaded.", null));
        } catch (Exception exception) {
            // Every exception from reload is caught here, so the sender sees only a short notice
            // and the stack trace goes to the logger alone.
            source.sendMessage(plugin.component("command.reload.failed", "&cFailed to reload JalnoNex. Check console.", null));
            plugin.logger().error("Failed to reload JalnoNex", exception);
        }
    }
}
