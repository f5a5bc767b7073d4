/*
 * LimboAPI session handler used for limbo sessions: onSpawn registers the session with the service
 * and onDisconnect removes it. In between, commands typed in the limbo are passed on to the
 * service. A command arrives either as chat starting with "/" or as a generic packet whose class
 * name contains "chatcommand", which is read by reflection. Both paths go through one forwarder,
 * which trims the text, checks that the session is still active and drops a repeat of the last
 * command within 300 ms.
 */
package net.jalnonex.utils.handlers;

import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.lang.reflect.Method;
import java.util.Locale;

import net.elytrium.limboapi.api.Limbo;
import net.elytrium.limboapi.api.LimboSessionHandler;
import net.elytrium.limboapi.api.player.LimboPlayer;
import net.jalnonex.Service;
import net.jalnonex.utils.LimboDefinition;
import net.jalnonex.utils.SessionType;

public class BaseHandler implements LimboSessionHandler {
    private static final long COMMAND_DEDUP_WINDOW_NANOS = 300_000_000L;
    protected final Service service;
    protected final LimboDefinition definition;
    protected final SessionType type;
    protected final RegisteredServer linkedServer;
    /**
     * Null before onSpawn and after onDisconnect; isSessionActive treats null as inactive.
     */
    protected LimboPlayer limboPlayer;
    private volatile String lastForwardedCommand = "";
    private volatile long lastForwardedAtNanos;

    public BaseHandler(Service service, LimboDefinition definition, SessionType type, RegisteredServer linkedServer) {
        this.service = service;
        this.definition = definition;
        this.type = type;
        this.linkedServer = linkedServer;
    }

    @Override
    public void onSpawn(Limbo limbo, LimboPlayer player) {
        this.limboPlayer = player;
        service.registerSession(player, this.definition, this.type, this.linkedServer);
    }

    @Override
    public void onDisconnect() {
        // The reference is cleared after removal, so a second disconnect call does nothing.
        if (this.limboPlayer != null) {
            service.removeSession(this.limboPlayer.getProxyPlayer().getUniqueId());
            this.limboPlayer = null;
        }
    }

    @Override
    public void onMove(double x, double y, double z) {
        // Movement is ignored.
    }

    @Override
    public void onChat(String message) {
        if (!isSessionActive() || message == null || !message.startsWith("/")) {
            return;
        }
        forwardLimboCommand(message);
    }

    @Override
    public void onGeneric(Object packet) {
        if (!isSessionActive()) {
            return;
        }
        String extracted = extractCommandFromPacket(packet);
        if (extracted == null || extracted.isBlank()) {
            return;
        }
        forwardLimboCommand(extracted);
    }

    private void forwardLimboCommand(String rawCommand) {
        if (!isSessionActive()) {
            return;
        }

        String normalized = normalizeCommand(rawCommand);
        if (normalized == null) {
            return;
        }

        long now = System.nanoTime();
        String dedupeKey = toDedupeKey(normalized);
        // Example: "/Spawn" is forwarded at t, then "spawn" at t+100 ms has the same key and is
        // dropped, while at t+400 ms it is forwarded again. Only the last forwarded command is
        // remembered, so a different command in between resets this.
        if (isDuplicateForward(dedupeKey, now)) {
            return;
        }

        rememberForward(dedupeKey, now);
        // The service gets the trimmed text, with its leading slash kept if there was one.
        service.handleLimboCommandInput(this.limboPlayer.getProxyPlayer(), this.definition, normalized);
    }

    /**
     * True only while the handler has a limbo player, the service still holds a session for that
     * UUID and the player has no backend server connection.
     */
    protected final boolean isSessionActive() {
        if (this.limboPlayer == null) {
            return false;
        }

        return service.getSession(this.limboPlayer.getProxyPlayer().getUniqueId()).isPresent()
                && this.limboPlayer.getProxyPlayer().getCurrentServer().isEmpty();
    }

    private String normalizeCommand(String rawCommand) {
        String normalized = rawCommand == null ? "" : rawCommand.trim();
        if (normalized.isEmpty()) {
            return null;
        }
        return normalized;
    }

    /**
     * Strips one leading slash and lower-cases the rest, so "/HOME" and "home" share a key.
     */
    private String toDedupeKey(String normalized) {
        String key = normalized.startsWith("/") ? normalized.substring(1) : normalized;
        return key.toLowerCase(Locale.ROOT);
    }

    private boolean isDuplicateForward(String dedupeKey, long nowNanos) {
        return dedupeKey.equals(this.lastForwardedCommand)
                && nowNanos - this.lastForwardedAtNanos <= COMMAND_DEDUP_WINDOW_NANOS;
    }

    private void rememberForward(String dedupeKey, long nowNanos) {
        this.lastForwardedCommand = dedupeKey;
        this.lastForwardedAtNanos = nowNanos;
    }

    private String extractCommandFromPacket(Object packet) {
        if (packet == null) {
            return null;
        }

        String className = packet.getClass().getSimpleName().toLowerCase(Locale.ROOT);
        // Matches on the simple class name only, ignoring case; a packet of any other class
        // returns null.
        boolean looksLikeCommandPacket = className.contains("chatcommand");

        if (!looksLikeCommandPacket) {
            return null;
        }

        // The command accessor is tried first, then getCommand; a blank result from either counts
        // as no command.
        String command = tryReadPacketString(packet, "command");
        if (command != null && !command.isBlank()) {
            return command;
        }

        command = tryReadPacketString(packet, "getCommand");
        if (command != null && !command.isBlank()) {
            return command;
        }

        return null;
    }

    /**
     * getMethod finds only public methods; a missing method or a failed call returns null through
     * the ReflectiveOperationException catch.
     */
    private String tryReadPacketString(Object packet, String methodName) {
        try {
            Method method = packet.getClass().getMethod(methodName);
            if (method.getParameterCount() != 0) {
                return null;
            }
            Object value = method.invoke(packet);
            return value == null ? null : String.valueOf(value);
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }
}
