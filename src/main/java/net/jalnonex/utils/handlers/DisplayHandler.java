/*
 * Shows a limbo session's configured chat line, titles, action bar and boss bar to its player,
 * reading everything from the session's display config. startDisplay sends the one-shot join
 * elements first and then starts the boss bar, action bar and persistent title. Each repeating
 * task is stored on the session and advances its own step counter, and pick wraps that counter
 * into each list. Helper methods turn config strings and numbers into Adventure boss bar colors,
 * overlays, progress values and title times.
 */
package net.jalnonex.utils.handlers;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;

import java.time.Duration;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.title.Title;
import net.jalnonex.Plugin;
import net.jalnonex.utils.ActiveSession;
import net.jalnonex.utils.config.ConfigManager;
import net.jalnonex.utils.text.TextFormatter;

/**
 * Displays chat, title, action bar and boss bar elements for limbo sessions.
 */
public final class DisplayHandler {

    private final Plugin plugin;
    private final ProxyServer server;
    private final TextFormatter formatter;

    public DisplayHandler(Plugin plugin, ProxyServer server, TextFormatter formatter) {
        this.plugin = plugin;
        this.server = server;
        this.formatter = formatter;
    }

    /**
     * Starts all configured display elements for a newly created session.
     */
    public void startDisplay(ActiveSession session) {
        // The join title and join action bar are sent only when their persistent counterparts are
        // disabled. Both use the first entry of their lists.
        ConfigManager.DisplayConfig display = session.definition.display;
        if (!display.onJoin().chat().isBlank()) {
            session.player.sendMessage(formatter.deserialize(display.onJoin().chat()));
        }
        if (!display.title().enabled() && display.onJoin().title().enabled()) {
            showTitle(session.player, display.onJoin().title(), 0);
        }
        if (!display.actionBar().enabled() && display.onJoin().actionBar().enabled()) {
            String message = pick(display.onJoin().actionBar().messages(), 0);
            session.player.sendActionBar(formatter.deserialize(message));
        }

        startBossBar(session);
        startActionBar(session);
        startPersistentTitle(session);
    }

    private void startBossBar(ActiveSession session) {
        ConfigManager.BossBarDisplay bossBar = session.definition.display.bossBar();
        if (!bossBar.enabled()) {
            return;
        }

        // The bar starts from the first entry of each list. An empty or null list makes pick
        // return null, which falls back to progress 1.0, RED and PROGRESS.
        BossBar bar = BossBar.bossBar(
                formatter.deserialize(pick(bossBar.titles(), 0)),
                toProgress(pick(bossBar.progressValues(), 0)),
                parseColor(pick(bossBar.colors(), 0)),
                parseOverlay(pick(bossBar.styles(), 0))
        );
        session.bossBar = bar;
        session.player.showBossBar(bar);

        // The bar animates only when animationTicks is zero or more and at least one of the four
        // lists has two or more entries. Otherwise the bar stays as it was built.
        if (isAnimationDisabled(bossBar.animationTicks())
                || maxAnimatedSize(bossBar.titles(), bossBar.colors(), bossBar.styles(), bossBar.progressValues()) <= 1) {
            return;
        }

        // Ticks convert at 50 ms each with a floor of one tick, so animationTicks 0 and 1 both
        // give 50 ms, and 10 gives 500 ms.
        long intervalMs = Math.max(1, bossBar.animationTicks()) * 50L;
        session.bossBarTask = server.getScheduler().buildTask(plugin, () -> {
            // The step is incremented before use, so the first repeat shows index 1, because index
            // 0 was shown when the bar was built. Each list wraps on its own length: with three
            // titles and two colors, step 3 gives title 0 and color 1.
            session.bossBarStep++;
            int index = session.bossBarStep;
            bar.name(formatter.deserialize(pick(bossBar.titles(), index)));
            bar.progress(toProgress(pick(bossBar.progressValues(), index)));
            bar.color(parseColor(pick(bossBar.colors(), index)));
            bar.overlay(parseOverlay(pick(bossBar.styles(), index)));
        }).repeat(Duration.ofMillis(intervalMs)).schedule();
    }

    private void startActionBar(ActiveSession session) {
        ConfigManager.ActionBarDisplay actionBar = session.definition.display.actionBar();
        if (!actionBar.enabled()) {
            return;
        }

        // The action bar is resent every intervalTicks even when it does not animate. The sign of
        // animationTicks only decides whether the index advances.
        long intervalMs = Math.max(1, actionBar.intervalTicks()) * 50L;
        boolean animationDisabled = isAnimationDisabled(actionBar.animationTicks());
        session.actionBarTask = server.getScheduler().buildTask(plugin, () -> {
            int animationSize = Math.max(1, actionBar.messages().size());
            // Post-increment sends message 0 first, then 1, 2 and so on, wrapped by pick.
            int index = animationDisabled || animationSize <= 1 ? 0 : session.actionBarStep++;
            String message = pick(actionBar.messages(), index);
            session.player.sendActionBar(formatter.deserialize(message));
        }).repeat(Duration.ofMillis(intervalMs)).schedule();
    }

    private void startPersistentTitle(ActiveSession session) {
        ConfigManager.TitleDisplay title = session.definition.display.title();
        if (!title.enabled()) {
            return;
        }

        boolean animationDisabled = isAnimationDisabled(title.animationTicks());
        // With animation off, the title is reshown every stayTicks, but at least every 20 ticks;
        // for example, stayTicks 60 gives 3000 ms. With animation on, it follows animationTicks,
        // at least one tick.
        int intervalTicks = animationDisabled ? Math.max(20, title.stayTicks()) : Math.max(1, title.animationTicks());
        long intervalMs = intervalTicks * 50L;
        session.titleTask = server.getScheduler().buildTask(plugin, () -> {
            // Titles and subtitles wrap separately, so two titles with three subtitles repeat the
            // same pairing only every six steps.
            int animationSize = Math.max(title.titles().size(), title.subtitles().size());
            int index = animationDisabled || animationSize <= 1 ? 0 : session.titleStep++;
            showTitle(session.player, title, index);
        }).repeat(Duration.ofMillis(intervalMs)).schedule();
    }

    private boolean isAnimationDisabled(int animationTicks) {
        return animationTicks < 0;
    }

    private void showTitle(Player player, ConfigManager.TitleDisplay title, int index) {
        // Negative tick values clamp to zero before the 50 ms conversion.
        Title.Times times = Title.Times.times(
                Duration.ofMillis(Math.max(0, title.fadeInTicks()) * 50L),
                Duration.ofMillis(Math.max(0, title.stayTicks()) * 50L),
                Duration.ofMillis(Math.max(0, title.fadeOutTicks()) * 50L)
        );
        player.showTitle(Title.title(
                formatter.deserialize(pick(title.titles(), index)),
                formatter.deserialize(pick(title.subtitles(), index)),
                times
        ));
    }

    private <T> int maxAnimatedSize(List<T> first, List<T> second, List<T> third, List<?> fourth) {
        return Math.max(Math.max(first.size(), second.size()), Math.max(third.size(), fourth.size()));
    }

    private <T> T pick(List<T> values, int index) {
        if (values == null || values.isEmpty()) {
            return null;
        }
        // floorMod keeps the index in range even after a step counter overflows into negatives.
        // For example, index 7 with three values gives 1, and index -1 gives 2.
        return values.get(Math.floorMod(index, values.size()));
    }

    private BossBar.Color parseColor(String input) {
        if (input == null) {
            return BossBar.Color.RED;
        }
        try {
            // Names match the enum case-insensitively. Null or unknown names give RED.
            return BossBar.Color.valueOf(input.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return BossBar.Color.RED;
        }
    }

    private BossBar.Overlay parseOverlay(String input) {
        if (input == null) {
            return BossBar.Overlay.PROGRESS;
        }

        // SOLID and SEGMENTED_6, 10, 12 and 20 are aliases for PROGRESS and NOTCHED_n. Any other
        // string is tried as an overlay name and defaults to PROGRESS.
        String normalized = input.toUpperCase(Locale.ROOT);
        if (normalized.equals("SOLID")) {
            return BossBar.Overlay.PROGRESS;
        }
        if (normalized.equals("SEGMENTED_6")) {
            return BossBar.Overlay.NOTCHED_6;
        }
        if (normalized.equals("SEGMENTED_10")) {
            return BossBar.Overlay.NOTCHED_10;
        }
        if (normalized.equals("SEGMENTED_12")) {
            return BossBar.Overlay.NOTCHED_12;
        }
        if (normalized.equals("SEGMENTED_20")) {
            return BossBar.Overlay.NOTCHED_20;
        }

        try {
            return BossBar.Overlay.valueOf(normalized);
        } catch (IllegalArgumentException ignored) {
            return BossBar.Overlay.PROGRESS;
        }
    }

    private float toProgress(Double raw) {
        if (raw == null) {
            return 1.0f;
        }
        // Clamps to 0..1, so 1.5 becomes 1.0 and -0.2 becomes 0.0.
        return (float) Math.max(0.0, Math.min(1.0, raw));
    }
}
