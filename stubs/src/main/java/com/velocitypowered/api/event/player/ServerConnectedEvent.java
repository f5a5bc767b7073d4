/*
 * Stand-in for the Velocity API's ServerConnectedEvent (stubs/): a player is now on a backend.
 */
package com.velocitypowered.api.event.player;

import com.velocitypowered.api.proxy.Player;

public final class ServerConnectedEvent {
    private final Player player;

    public ServerConnectedEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return this.player;
    }
}
