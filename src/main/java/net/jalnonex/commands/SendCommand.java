/*
 * Handles the send subcommand: it checks the arguments, finds the online player by name and asks
 * the plugin to put that player into the named virtual limbo. It then reports the result to the
 * sender, and also to the target when someone else issued the command. When arguments are missing
 * or the limbo is rejected, it adds a hint that lists the enabled limbos. It also supplies tab
 * completion for both arguments.
 */
package net.jalnonex.commands;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.proxy.Player;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import net.jalnonex.Plugin;

public final class SendCommand {
    private final Plugin plugin;

    public SendCommand(Plugin plugin) {
        this.plugin = plugin;
    }

    /**
     * The args array still holds the subcommand at index 0, so the player is args[1] and the limbo
     * is args[2]; for example "send Steve" has length 2 and gets the usage reply.
     */
    public void execute(CommandSource source, String[] args) {
        if (!plugin.checkPermission(source, "jalnonex.command.send")) {
            return;
        }

        if (args.length < 3) {
            source.sendMessage(plugin.component("command.send.usage", "&cUsage: /jalnonex send <player> <limbo>", null));
            sendEnabledLimbosHint(source);
            return;
        }

        String playerName = args[1];
        String limboName = args[2];

        Optional<Player> targetOptional = plugin.findOnlinePlayer(playerName);
        if (targetOptional.isEmpty()) {
            source.sendMessage(plugin.component(
                    "command.send.player-offline",
                    "&cPlayer '&f{player}&c' is not online.",
                    Map.of("player", playerName)
            ));
            return;
        }

        Player target = targetOptional.get();
        // Only the boolean result is used, and false is always reported as an unknown or disabled
        // limbo.
        if (!plugin.sendPlayerToVirtualLimbo(target, limboName)) {
            source.sendMessage(plugin.component(
                    "command.send.unknown-limbo",
                    "&cUnknown or disabled limbo '&f{limbo}&c'. Only enabled virtual limbos are allowed.",
                    Map.of("limbo", limboName)
            ));
            sendEnabledLimbosHint(source);
            return;
        }

        source.sendMessage(plugin.component(
                "command.send.success",
                "&aSent &f{player} &ato limbo &f{limbo}&a.",
                Map.of(
                        "player", target.getUsername(),
                        "limbo", limboName
                )
        ));

        // This compares references, so a player who sends themselves gets only the success line
        // and no second notice.
        if (source != target) {
            target.sendMessage(plugin.component(
                    "command.send.target-notice",
                    "&eYou were sent to limbo &f{limbo}&e by an administrator.",
                    Map.of("limbo", limboName)
            ));
        }
    }

    /**
     * The argument count picks the list to filter: length 2 completes online player names, length
     * 3 completes enabled limbo names, and any other length gets nothing.
     */
    public List<String> suggest(String[] args) {
        if (args.length == 2) {
            return filterByPrefix(plugin.onlinePlayerNames(), args[1]);
        }

        if (args.length == 3) {
            return filterByPrefix(plugin.enabledVirtualLimbos(), args[2]);
        }

        return List.of();
    }

    /**
     * Matching ignores case, so "st" keeps "Steve"; a null prefix becomes empty and keeps every
     * value.
     */
    private List<String> filterByPrefix(List<String> values, String rawPrefix) {
        String prefix = rawPrefix == null ? "" : rawPrefix.toLowerCase(Locale.ROOT);
        return values.stream()
                .filter(value -> value.toLowerCase(Locale.ROOT).startsWith(prefix))
                .collect(Collectors.toList());
    }

    private void sendEnabledLimbosHint(CommandSource source) {
        List<String> limbos = plugin.enabledVirtualLimbos();
        if (limbos.isEmpty()) {
            source.sendMessage(plugin.component("command.send.no-enabled-limbos", "&7No enabled virtual limbo configs are loaded.", null));
            return;
        }

        // For example, the names a and b join to "a&7, &fb", so each separator switches colour and
        // the next name switches back.
        source.sendMessage(plugin.component(
                "command.send.enabled-limbos",
                "&aEnabled virtual limbos: &f{limbos}",
                Map.of("limbos", String.join("&7, &f", limbos))
        ));
    }
}
