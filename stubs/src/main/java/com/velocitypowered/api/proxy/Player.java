/*
 * Stand-in for the Velocity API's Player (stubs/): a connected player with its backend, the limbo
 * it is in, the kick callback that LimboAPI set for it at login, and the permissions granted on the
 * console.
 */
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.event.player.KickedFromServerEvent;

import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.elytrium.limboapi.api.player.LimboPlayer;

public final class Player extends CommandSource {
    private final String username;
    private final UUID uniqueId;
    private final Set<String> permissions = ConcurrentHashMap.newKeySet();
    private volatile ServerConnection currentServer;
    private volatile LimboPlayer limboPlayer;
    private volatile Function<KickedFromServerEvent, Boolean> kickCallback;

    public Player(String username) {
        super(username);
        this.username = username;
        this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + username).getBytes(StandardCharsets.UTF_8));
    }

    public String getUsername() {
        return this.username;
    }

    public UUID getUniqueId() {
        return this.uniqueId;
    }

    public Optional<ServerConnection> getCurrentServer() {
        return Optional.ofNullable(this.currentServer);
    }

    @Override
    public boolean hasPermission(String permission) {
        return this.permissions.contains(permission);
    }

    /**
     * Stand-in only: grants a permission node.
     */
    public void grant(String permission) {
        this.permissions.add(permission);
    }

    /**
     * Stand-in only: the backend the player is on, null while in a limbo or logging in.
     */
    public void setCurrentServer(ServerConnection connection) {
        this.currentServer = connection;
    }

    /**
     * Stand-in only: the limbo the player is in, or null.
     */
    public LimboPlayer getLimboPlayer() {
        return this.limboPlayer;
    }

    public void setLimboPlayer(LimboPlayer limboPlayer) {
        this.limboPlayer = limboPlayer;
    }

    /**
     * Stand-in only: the kick callback of the player's LoginLimboRegisterEvent, or null.
     */
    public Function<KickedFromServerEvent, Boolean> getKickCallback() {
        return this.kickCallback;
    }

    public void setKickCallback(Function<KickedFromServerEvent, Boolean> kickCallback) {
        this.kickCallback = kickCallback;
    }
}
