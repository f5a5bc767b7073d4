/*
 * Stand-in for LimboAPI's WorldFile (stubs/): a schematic that was read. Placing its blocks is a
 * game server's work, which is not rebuilt here, so toWorld places none.
 */
package net.elytrium.limboapi.api.file;

import net.elytrium.limboapi.api.LimboFactory;
import net.elytrium.limboapi.api.chunk.VirtualWorld;

public final class WorldFile {
    public void toWorld(LimboFactory factory, VirtualWorld world, int offsetX, int offsetY, int offsetZ, int lightLevel) {
    }
}
