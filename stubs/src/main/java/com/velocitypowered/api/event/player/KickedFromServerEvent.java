/*
 * Stand-in for the Velocity API's KickedFromServerEvent (stubs/): a backend kicked a player.
 */
package com.velocitypowered.api.event.player;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.util.Optional;

import net.kyori.adventure.text.Component;

/**
 * Has no kick result, so unlike Velocity's event, a listener cannot choose where the player goes.
 */
public final class KickedFromServerEvent {
    private final Player player;
    private final RegisteredServer server;
    private final Component reason;
    private final boolean duringServerConnect;

    public KickedFromServerEvent(Player player, RegisteredServer server, Component reason, boolean duringServerConnect) {
        this.player = player;
        this.server = server;
        this.reason = reason;
        this.duringServerConnect = duringServerConnect;
    }

    public Player getPlayer() {
        return this.player;
    }

    public RegisteredServer getServer() {
        return this.server;
    }

    public Optional<Component> getServerKickReason() {
        return Optional.ofNullable(this.reason);
    }

    public boolean kickedDuringServerConnect() {
        return this.duringServerConnect;
    }
}
