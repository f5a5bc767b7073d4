/*
 * Stand-in for the Velocity API's PlayerChatEvent (stubs/): a player sent a chat message.
 */
package com.velocitypowered.api.event.player;

import com.velocitypowered.api.proxy.Player;

public final class PlayerChatEvent {
    private final Player player;

    public PlayerChatEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return this.player;
    }
}
