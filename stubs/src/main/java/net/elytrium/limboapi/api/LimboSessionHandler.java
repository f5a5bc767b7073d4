/*
 * Stand-in for LimboAPI's LimboSessionHandler (stubs/): what a limbo tells about a player in it.
 */
package net.elytrium.limboapi.api;

import net.elytrium.limboapi.api.player.LimboPlayer;

public interface LimboSessionHandler {
    default void onSpawn(Limbo server, LimboPlayer player) {
    }

    default void onDisconnect() {
    }

    default void onMove(double x, double y, double z) {
    }

    default void onChat(String chat) {
    }

    default void onGeneric(Object packet) {
    }
}
