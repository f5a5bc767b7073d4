/*
 * Holds the state of one limbo session. The player, limbo player, definition, type and optional
 * linked server are fixed at construction. The step counters, scheduled tasks and boss bar are
 * filled in by other code afterwards, and close() releases whichever of them were set.
 */
package net.jalnonex.utils;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.scheduler.ScheduledTask;

import net.elytrium.limboapi.api.player.LimboPlayer;
import net.kyori.adventure.bossbar.BossBar;

public final class ActiveSession {
    public final Player player;
    public final LimboPlayer limboPlayer;
    public final LimboDefinition definition;
    public final SessionType type;
    public final RegisteredServer linkedServer;
    /**
     * These counters are volatile, so a value written by one scheduler run is visible to the next
     * run, even on another thread.
     */
    public volatile int actionBarStep;
    public volatile int titleStep;
    public volatile int bossBarStep;
    public ScheduledTask actionBarTask;
    public ScheduledTask titleTask;
    public ScheduledTask bossBarTask;
    public BossBar bossBar;

    public ActiveSession(Player player, LimboPlayer limboPlayer, LimboDefinition definition,
                         SessionType type, RegisteredServer linkedServer) {
        this.player = player;
        this.limboPlayer = limboPlayer;
        this.definition = definition;
        this.type = type;
        this.linkedServer = linkedServer;
    }

    /**
     * Each task and the boss bar stay null until something starts them, so these checks let close
     * run on a session that never used some of them.
     */
    public void close() {
        if (actionBarTask != null) {
            actionBarTask.cancel();
        }
        if (titleTask != null) {
            titleTask.cancel();
        }
        if (bossBarTask != null) {
            bossBarTask.cancel();
        }
        if (bossBar != null) {
            player.hideBossBar(bossBar);
        }
    }
}
