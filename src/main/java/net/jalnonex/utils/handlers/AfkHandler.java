/*
 * Finds idle players and parks them in an AFK limbo, then brings them back when they become active
 * again. Activity comes from markActivity and from filtered client packets, and it is stored per
 * player together with the server they were on. A repeating sweep compares that activity with the
 * idle time and spawns idle players into the limbo, using a handler linked to their previous
 * server. A counting packet from a parked player pings that server and either hands the player
 * back or sends them to the reconnect limbo. reload must run first, because it builds the
 * definition and starts the sweep.
 */
package net.jalnonex.utils.handlers;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.server.PingOptions;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.scheduler.ScheduledTask;

import java.time.Duration;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.jalnonex.Plugin;
import net.jalnonex.Service;
import net.jalnonex.utils.ActiveSession;
import net.jalnonex.utils.LimboDefinition;
import net.jalnonex.utils.PlayerActivity;
import net.jalnonex.utils.SessionType;
import net.jalnonex.utils.config.ConfigManager;

public final class AfkHandler {
    /**
     * A packet less than 150 ms after the last recorded one does not refresh activity, which limits
     * map writes under a steady packet stream.
     */
    private static final long PACKET_ACTIVITY_MIN_INTERVAL_MS = 150L;
    /**
     * A wake ping gives up after 500 ms; the ping then fails and the player goes to the reconnect
     * limbo instead.
     */
    private static final long AFK_RETURN_PING_TIMEOUT_MS = 500L;
    /**
     * For 3000 ms after a player enters the AFK limbo, every packet from them is ignored, so
     * packets sent right at spawn cannot wake them at once.
     */
    private static final long AFK_GRACE_PERIOD_MS = 3000L;

    private final Plugin plugin;
    private final Service service;
    private final ProxyServer server;
    /**
     * Last activity time and server for each player; the sweep reads these entries and resets
     * them.
     */
    private final Map<UUID, PlayerActivity> playerActivity = new ConcurrentHashMap<>();
    /**
     * Time of the last packet that counted toward activity, used by the 150 ms rate limit.
     */
    private final Map<UUID, Long> packetActivityGate = new ConcurrentHashMap<>();
    /**
     * Time each player entered the AFK limbo; the first counting packet after the grace period
     * removes the entry.
     */
    private final Map<UUID, Long> afkJoinTime = new ConcurrentHashMap<>();
    /**
     * Players whose wake ping is still pending, so each player has at most one ping running.
     */
    private final Set<UUID> afkReturnInProgress = ConcurrentHashMap.newKeySet();

    private ConfigManager.LoadedConfig loadedConfig;
    private LimboDefinition afkDefinition;
    private ScheduledTask afkSweepTask;

    public AfkHandler(Plugin plugin, Service service, ProxyServer server) {
        this.plugin = plugin;
        this.service = service;
        this.server = server;
    }

    /**
     * Stops the old sweep and drops the old definition before the new config applies; a null
     * config or disabled AFK leaves isEnabled false and starts no sweep.
     */
    public synchronized void reload(ConfigManager.LoadedConfig loadedConfig) {
        stopAfkSweep();

        this.loadedConfig = loadedConfig;
        this.afkDefinition = null;
        if (loadedConfig == null) {
            return;
        }

        ConfigManager.AfkConfig config = loadedConfig.afk();
        if (!config.enabled()) {
            return;
        }

        this.afkDefinition = service.createLimboDefinition(
                "afk",
                config.world(),
                config.display(),
                config.commands()
        );

        startAfkSweep(config.settings().checkIntervalSeconds());
    }

    /**
     * Also clears all per-player state, so nothing from before shutdown carries into a later
     * reload.
     */
    public synchronized void shutdown() {
        stopAfkSweep();
        this.loadedConfig = null;
        disposeDefinition();
        this.playerActivity.clear();
        this.packetActivityGate.clear();
        this.afkJoinTime.clear();
        this.afkReturnInProgress.clear();
    }

    /**
     * Stops the sweep and disposes the limbo before it drops the reference.
     */
    public synchronized void disposeDefinition() {
        stopAfkSweep();
        if (afkDefinition != null) {
            afkDefinition.limbo.dispose();
            afkDefinition = null;
        }
    }

    public boolean isEnabled() {
        return afkDefinition != null;
    }

    public void markActivity(Player player) {
        if (player == null) {
            return;
        }

        markActivity(player, System.currentTimeMillis());
    }

    /**
     * Example: a player put in the limbo at 10000 sends a packet at 12000, which is 2000 ms in and
     * dropped; at 13500 a plain movement packet is dropped, but a look packet clears the join time
     * and counts. Outside the limbo, movement without looking never counts.
     */
    public void handlePacketActivity(Player player, boolean isMovementPacket, boolean hasLooked) {
        if (player == null) return;

        long now = System.currentTimeMillis();
        Long joinTime = afkJoinTime.get(player.getUniqueId());
        if (joinTime != null) {
            if (now - joinTime < AFK_GRACE_PERIOD_MS) {
                return; // still in grace period, discard
            }
            // Grace period expired — only look/rotation counts from now on
            if (isMovementPacket && !hasLooked) {
                return; // non-rotation movement discarded
            }
            // First counting packet after grace period: clear join time
            afkJoinTime.remove(player.getUniqueId());
        } else if (isMovementPacket && !hasLooked) {
            return; // movement without rotation does not count as activity
        }

        // Rate-limit packet-based activity
        if (shouldRecordPacketActivity(player.getUniqueId(), now)) {
            markActivity(player, now);
        }

        // The wake attempt runs even when the rate limit skipped recording, so any counting packet
        // can start one.
        tryReturnAfkSession(player);
    }

    /**
     * Removes every per-player entry, so nothing from the old connection is reused under the same
     * UUID.
     */
    public void handleDisconnect(UUID playerId) {
        if (playerId == null) {
            return;
        }
        this.playerActivity.remove(playerId);
        this.packetActivityGate.remove(playerId);
        this.afkJoinTime.remove(playerId);
        this.afkReturnInProgress.remove(playerId);
    }

    /**
     * Clears only the in-progress flag; the activity record and the grace timestamp stay.
     */
    public void onSessionRemoved(UUID playerId) {
        if (playerId == null) {
            return;
        }

        this.afkReturnInProgress.remove(playerId);
    }

    /**
     * Returns false without spawning when AFK is disabled, an argument is null or useLimbo is off;
     * the sweep then leaves the player where they are.
     */
    public boolean sendToAfkLimbo(Player player, RegisteredServer previousServer) {
        if (afkDefinition == null || loadedConfig == null || player == null || previousServer == null) {
            return false;
        }

        ConfigManager.AfkConfig config = loadedConfig.afk();
        if (!config.settings().useLimbo()) {
            return false;
        }

        // The join time is stored before the spawn, so the grace period already covers the first
        // packets from the limbo.
        afkJoinTime.put(player.getUniqueId(), System.currentTimeMillis());
        afkDefinition.limbo.spawnPlayer(player, new AfkSessionHandler(service, afkDefinition, previousServer));
        return true;
    }

    /**
     * The server is null when the player has no backend connection.
     */
    private void markActivity(Player player, long nowMillis) {
        RegisteredServer currentServer = player.getCurrentServer()
                .map(ServerConnection::getServer)
                .orElse(null);
        playerActivity.put(player.getUniqueId(), new PlayerActivity(nowMillis, currentServer));
    }

    private boolean shouldRecordPacketActivity(UUID playerId, long nowMillis) {
        Long previous = packetActivityGate.get(playerId);
        // Records when no packet was recorded yet or the last recorded one is at least 150 ms old,
        // e.g. a stamp of 100 then 260 records, 100 then 200 does not; only a recorded packet
        // moves the gate, so a steady stream still records every 150 ms.
        boolean record = previous == null || nowMillis - previous >= PACKET_ACTIVITY_MIN_INTERVAL_MS;
        if (record) {
            packetActivityGate.put(playerId, nowMillis);
        }
        return record;
    }

    /**
     * Returns at once unless the player has an AFK session with a linked server and no wake
     * already pending.
     */
    private void tryReturnAfkSession(Player player) {
        UUID playerId = player.getUniqueId();
        Optional<ActiveSession> sessionOptional = service.getSession(playerId);
        if (sessionOptional.isEmpty()) {
            return;
        }

        ActiveSession session = sessionOptional.get();
        if (session.type != SessionType.AFK || session.linkedServer == null) {
            return;
        }

        if (!afkReturnInProgress.add(playerId)) {
            return;
        }

        RegisteredServer targetServer = session.linkedServer;
        PingOptions options = PingOptions.builder()
                .timeout(Duration.ofMillis(AFK_RETURN_PING_TIMEOUT_MS))
                .build();

        // Reset the idle timer before the async ping.
        markActivity(player);

        // The callback reads the session again because it may have been removed or replaced during
        // the ping; it acts only on the same AFK session object.
        targetServer.ping(options).whenComplete((ignoredPing, throwable) -> {
            try {
                Optional<ActiveSession> currentOptional = service.getSession(playerId);
                if (currentOptional.isEmpty()) {
                    return;
                }

                ActiveSession current = currentOptional.get();
                if (current != session || current.type != SessionType.AFK) {
                    return;
                }

                // A reply with no error means the server answered. The session is then removed and
                // the back sound plays. The disconnect to that server is scheduled on the proxy
                // scheduler rather than run inside the ping callback.
                if (throwable == null) {
                    service.removeSession(playerId);
                    if (loadedConfig != null) {
                        service.playSound(player, loadedConfig.afk().backSound());
                    }
                    server.getScheduler().buildTask(plugin, () -> {
                        try {
                            session.limboPlayer.disconnect(targetServer);
                        } catch (RuntimeException exception) {
                            service.logger().debug("Failed to disconnect AFK limbo player during packet wake handoff", exception);
                        }
                    }).schedule();
                    return;
                }

                // Any ping failure, the timeout included, hands the player to the reconnect limbo
                // for the same server.
                service.sendToReconnectLimbo(player, targetServer);
            } finally {
                // Cleared in finally, so a later packet can try again whichever path the callback
                // took.
                afkReturnInProgress.remove(playerId);
            }
        });
    }

    private void startAfkSweep(long intervalSeconds) {
        stopAfkSweep();
        // Clamped, so a configured 0 or a negative value still repeats every second.
        long interval = Math.max(1L, intervalSeconds);
        this.afkSweepTask = server.getScheduler()
                .buildTask(plugin, this::runAfkSweep)
                .repeat(Duration.ofSeconds(interval))
                .schedule();
    }

    private void stopAfkSweep() {
        if (afkSweepTask != null) {
            afkSweepTask.cancel();
            afkSweepTask = null;
        }
    }

    private void runAfkSweep() {
        if (loadedConfig == null || afkDefinition == null) {
            return;
        }

        ConfigManager.AfkConfig config = loadedConfig.afk();
        // For example, 300 seconds gives 300000 ms, and 0 is clamped to 1000 ms.
        long idleMillis = Math.max(1L, config.settings().idleTimeSeconds()) * 1000L;
        long now = System.currentTimeMillis();

        for (Player player : this.server.getAllPlayers()) {
            UUID playerId = player.getUniqueId();

            // Players already in any limbo session, AFK or another type, are skipped.
            if (service.getSession(playerId).isPresent()) {
                continue;
            }

            if (player.hasPermission(config.settings().exemptPermission())) {
                continue;
            }

            // A player with no record starts counting from this sweep, so they are not sent the
            // first time they are seen.
            PlayerActivity activity = playerActivity.computeIfAbsent(playerId,
                    ignored -> new PlayerActivity(
                            now,
                            player.getCurrentServer().map(ServerConnection::getServer).orElse(null)));
            // Example: with last activity at 1000, now at 400000 and an idle time of 300000, the
            // gap of 399000 is not below the limit, so the player is sent.
            if (now - activity.lastActivityMillis() < idleMillis) {
                continue;
            }

            // Uses the live connection first and falls back to the recorded server.
            RegisteredServer previousServer = player.getCurrentServer()
                    .map(ServerConnection::getServer)
                    .orElse(activity.lastServer());
            if (previousServer == null) {
                continue;
            }

            if (!sendToAfkLimbo(player, previousServer)) {
                continue;
            }

            service.playSound(player, config.awaySound());
            // The record is reset to now with the previous server, so it stays current while the
            // player is parked.
            playerActivity.put(playerId, new PlayerActivity(now, previousServer));
        }
    }

    /**
     * BaseHandler fixed to the AFK session type.
     */
    private static final class AfkSessionHandler extends BaseHandler {
        private AfkSessionHandler(Service service, LimboDefinition definition, RegisteredServer linkedServer) {
            super(service, definition, SessionType.AFK, linkedServer);
        }
    }
}
