/*
 * Stand-in for LimboAPI's LimboFactory (stubs/): the instance of the limboapi plug-in, which builds
 * worlds and limbos. The worlds hold no blocks: no game server is rebuilt here.
 */
package net.elytrium.limboapi.api;

import com.velocitypowered.api.proxy.ProxyServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.elytrium.limboapi.api.chunk.Dimension;
import net.elytrium.limboapi.api.chunk.VirtualWorld;
import net.elytrium.limboapi.api.file.BuiltInWorldFileType;
import net.elytrium.limboapi.api.file.WorldFile;

public final class LimboFactory {
    private final ProxyServer proxy;

    public LimboFactory(ProxyServer proxy) {
        this.proxy = proxy;
    }

    public VirtualWorld createVirtualWorld(Dimension dimension, double x, double y, double z, float yaw, float pitch) {
        return new VirtualWorld();
    }

    /**
     * Reads the file, so a missing or unreadable one fails as it would on a real proxy.
     */
    public WorldFile openWorldFile(BuiltInWorldFileType type, Path file) throws IOException {
        Files.readAllBytes(file);
        return new WorldFile();
    }

    public Limbo createLimbo(VirtualWorld world) {
        return new Limbo(this.proxy);
    }
}
