/*
 * Stand-in for LimboAPI's VirtualWorld (stubs/): a limbo's world, with no blocks, as no game server
 * is rebuilt here.
 */
package net.elytrium.limboapi.api.chunk;

public final class VirtualWorld {
}
