package net.jalnonex.commands;

import com.velocitypowered.api.command.CommandSource;

import net.jalnonex.Plugin;

public final class DiagnosticsCommand {
    private final Plugin plugin;

    public DiagnosticsCommand(Plugin plugin) {
        this.plugin = plugin;
    }

    public void execute(CommandSource source) {
        if (!plugin.checkPermission(source, "jalnonex.command.diagnostics")) {
            return;
        }

        // Stops here while the service is not initialized yet, so diagnostics() is only called
        // once it is.
        if (plugin.getService() == null) {
            source.sendMessage(plugin.component(
                    "diagnostics.service-not-initialized",
                    "&cJalnoNex service is not initialized yet.",
                    null
            ));
            return;
        }

        source.sendMessage(plugin.diagnostics());
    }
}
