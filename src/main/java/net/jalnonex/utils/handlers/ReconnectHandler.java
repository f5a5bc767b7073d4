package net.jalnonex.utils.handlers;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.server.PingOptions;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.elytrium.limboapi.api.Limbo;
import net.elytrium.limboapi.api.player.LimboPlayer;
import net.jalnonex.Service;
import net.jalnonex.utils.LimboDefinition;
import net.jalnonex.utils.SessionType;
import net.jalnonex.utils.config.ConfigManager;

/**
 * Handler that waits for the registered target server and then moves the
 * player onto that backend with a configurable join delay.
 */
public final class ReconnectHandler extends BaseHandler {

    private final RegisteredServer targetServer;
    private final ConfigManager.ReconnectConfig reconnectConfig;
    /**
     * Cleared on disconnect. Every scheduled step checks it, so pending polls and joins stop after
     * the player leaves.
     */
    private final AtomicBoolean active = new AtomicBoolean(true);
    private final PingOptions pingOptions;

    public ReconnectHandler(Service service,
                            LimboDefinition definition,
                            RegisteredServer targetServer,
                            ConfigManager.ReconnectConfig reconnectConfig) {
        super(service, definition, SessionType.RECONNECT, targetServer);
        this.targetServer = Objects.requireNonNull(targetServer, "targetServer");
        this.reconnectConfig = Objects.requireNonNull(reconnectConfig, "reconnectConfig");
        this.pingOptions = PingOptions.builder()
                .timeout(Duration.ofMillis(reconnectConfig.settings().pingTimeoutMs()))
                .build();
    }

    @Override
    public void onSpawn(Limbo limbo, LimboPlayer player) {
        super.onSpawn(limbo, player);
        // The first poll waits a full check interval after spawn rather than running immediately.
        scheduleTick(reconnectConfig.settings().checkIntervalMs());
    }

    @Override
    public void onDisconnect() {
        // The flag is cleared before the base teardown, so callbacks already queued see the
        // session as inactive.
        active.set(false);
        super.onDisconnect();
    }

    /**
     * Schedules the next server-availability poll inside the user's reconnect session.
     */
    private void scheduleTick(long delayMs) {
        if (!isReconnectSessionActive()) {
            return;
        }
        limboPlayer.getScheduledExecutor().schedule(this::tick, clampDelay(delayMs), TimeUnit.MILLISECONDS);
    }

    /**
     * Pings the target backend and either continues waiting or schedules the final join
     * based on whether the destination is currently reachable.
     */
    private void tick() {
        if (!isReconnectSessionActive()) {
            return;
        }

        // The ping completes asynchronously, so the session must be checked again inside the
        // callback.
        this.targetServer.ping(this.pingOptions).whenComplete((ignoredPing, throwable) -> {
            if (!isReconnectSessionActive()) {
                return;
            }

            if (throwable != null) {
                handlePingFailure();
                return;
            }

            // Any successful ping triggers the join; the response contents are not examined.
            scheduleReconnect();
        });
    }

    /**
     * Keeps the player in queue and reschedules another availability poll when the target
     * could not be reached.
     */
    private void handlePingFailure() {
        Player player = this.limboPlayer.getProxyPlayer();
        if (this.reconnectConfig.settings().debug()) {
            this.service.logger().info("{} can't ping {}", player.getUsername(), this.targetServer.getServerInfo().getName());
        }
        this.service.playSound(player, this.reconnectConfig.waitingSound());
        scheduleTick(this.reconnectConfig.settings().checkIntervalMs());
    }

    /**
     * Delays the final join by the configured join delay.
     */
    private void scheduleReconnect() {
        long joinDelayMs = this.reconnectConfig.settings().joinDelayMs();
        // The player may leave during this delay, so completeReconnect checks the session again.
        this.limboPlayer.getScheduledExecutor().schedule(this::completeReconnect, clampDelay(joinDelayMs), TimeUnit.MILLISECONDS);
    }

    /**
     * Performs the final backend handoff if the session is still active.
     */
    private void completeReconnect() {
        if (!isReconnectSessionActive()) {
            return;
        }

        Player player = this.limboPlayer.getProxyPlayer();
        // The session is removed before the handoff.
        this.service.removeSession(player.getUniqueId());
        this.service.playSound(player, this.reconnectConfig.connectingSound());
        player.resetTitle();
        this.limboPlayer.disconnect(this.targetServer);
    }

    /**
     * Zero or negative delays become 1 ms.
     */
    private long clampDelay(long delayMs) {
        return Math.max(1L, delayMs);
    }

    private boolean isReconnectSessionActive() {
        // limboPlayer is null until the player spawns, so ticks before then do nothing.
        return this.active.get() && this.limboPlayer != null;
    }
}
