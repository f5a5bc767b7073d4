/*
 * Velocity SimpleCommand that sends the first argument of the root command to one of four
 * subcommand objects, all built around the same plugin, and offers tab completion. Velocity checks
 * the base permission through hasPermission, while reload, diagnostics and send each check a
 * narrower permission of their own.
 */
package net.jalnonex.utils;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;

import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import net.jalnonex.Plugin;
import net.jalnonex.commands.DiagnosticsCommand;
import net.jalnonex.commands.HelpCommand;
import net.jalnonex.commands.ReloadCommand;
import net.jalnonex.commands.SendCommand;

public final class CommandManager implements SimpleCommand {
    /**
     * Only the main names are suggested; the aliases status and sendtolimbo still run but never
     * appear in completions.
     */
    private static final List<String> ROOT_COMMANDS = List.of("reload", "diagnostics", "send");

    private final HelpCommand helpCommand;
    private final ReloadCommand reloadCommand;
    private final DiagnosticsCommand diagnosticsCommand;
    private final SendCommand sendCommand;

    public CommandManager(Plugin plugin) {
        this.helpCommand = new HelpCommand(plugin);
        this.reloadCommand = new ReloadCommand(plugin);
        this.diagnosticsCommand = new DiagnosticsCommand(plugin);
        this.sendCommand = new SendCommand(plugin);
    }

    @Override
    public void execute(Invocation invocation) {
        CommandSource source = invocation.source();
        String[] args = invocation.arguments();

        if (args.length == 0) {
            helpCommand.execute(source);
            return;
        }

        // Lower-casing makes subcommands case-insensitive, so "RELOAD" runs reload; any unknown
        // word falls back to the help message.
        String subcommand = args[0].toLowerCase(Locale.ROOT);
        switch (subcommand) {
            case "reload" -> reloadCommand.execute(source);
            case "diagnostics", "status" -> diagnosticsCommand.execute(source);
            // The full argument array, subcommand included, is passed on, so SendCommand reads the
            // player and limbo from indexes 1 and 2.
            case "send", "sendtolimbo" -> sendCommand.execute(source, args);
            default -> helpCommand.execute(source);
        }
    }

    @Override
    public List<String> suggest(Invocation invocation) {
        String[] args = invocation.arguments();
        // With zero or one argument the root word is still being typed; for example "di" leaves
        // only diagnostics, and no argument lists all three.
        if (args.length == 0 || args.length == 1) {
            String filter = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
            return ROOT_COMMANDS.stream()
                    .filter(value -> value.startsWith(filter))
                    .collect(Collectors.toList());
        }

        String subcommand = args[0].toLowerCase(Locale.ROOT);
        if (subcommand.equals("send") || subcommand.equals("sendtolimbo")) {
            return sendCommand.suggest(args);
        }

        return List.of();
    }

    @Override
    public boolean hasPermission(Invocation invocation) {
        return invocation.source().hasPermission("jalnonex.command");
    }
}
