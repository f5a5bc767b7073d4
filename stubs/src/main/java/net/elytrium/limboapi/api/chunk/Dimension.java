/*
 * Stand-in for LimboAPI's Dimension (stubs/).
 */
package net.elytrium.limboapi.api.chunk;

public enum Dimension {
    OVERWORLD,
    NETHER,
    THE_END
}
