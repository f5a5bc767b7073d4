/*
 * Stand-in for LimboAPI's GameMode (stubs/).
 */
package net.elytrium.limboapi.api.player;

public enum GameMode {
    SURVIVAL,
    CREATIVE,
    ADVENTURE,
    SPECTATOR
}
