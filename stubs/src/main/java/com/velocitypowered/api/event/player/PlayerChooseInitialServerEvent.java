/*
 * Stand-in for the Velocity API's PlayerChooseInitialServerEvent (stubs/): the backend a player
 * who has just logged in goes to first.
 */
package com.velocitypowered.api.event.player;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.util.Optional;

public final class PlayerChooseInitialServerEvent {
    private final Player player;
    private final RegisteredServer initialServer;

    public PlayerChooseInitialServerEvent(Player player, RegisteredServer initialServer) {
        this.player = player;
        this.initialServer = initialServer;
    }

    public Player getPlayer() {
        return this.player;
    }

    public Optional<RegisteredServer> getInitialServer() {
        return Optional.ofNullable(this.initialServer);
    }
}
