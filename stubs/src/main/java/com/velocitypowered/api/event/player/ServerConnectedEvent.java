/*
 * Stand-in for the Velocity API's ServerConnectedEvent (stubs/): a player is now on a backend.
 */
package com.velocitypowered.api.event.player;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.server.RegisteredServer;

public final class ServerConnectedEvent {
    private final Player player;
    private final RegisteredServer server;

    public ServerConnectedEvent(Player player, RegisteredServer server) {
        this.player = player;
        this.server = server;
    }

    public Player getPlayer() {
        return this.player;
    }

    public RegisteredServer getServer() {
        return this.server;
    }
}
