package net.jalnonex.utils.integration;

import com.velocitypowered.api.proxy.ProxyServer;

import java.lang.reflect.Method;
import java.util.Optional;

/**
 * Optional integration with ViaVersion.
 */
public final class ViaVersionBridge {

    private final ProxyServer server;

    public ViaVersionBridge(ProxyServer server) {
        this.server = server;
    }

    /**
     * Returns true when the ViaVersion plugin is present on the proxy.
     */
    public boolean isPresent() {
        return this.server.getPluginManager().getPlugin("viaversion").isPresent();
    }

    /**
     * Returns a short loaded or missing description for diagnostics.
     */
    public String diagnostics() {
        if (!isPresent()) {
            return "missing";
        }

        // Reflection avoids a compile-time dependency on ViaVersion. Any failure, including
        // missing classes, produces a marker string instead of an exception.
        try {
            Class<?> viaClass = Class.forName("com.viaversion.viaversion.api.Via");
            Method apiMethod = viaClass.getDeclaredMethod("getAPI");
            Object api = apiMethod.invoke(null);
            Method serverVersionMethod = api.getClass().getDeclaredMethod("getServerVersion");
            Object version = serverVersionMethod.invoke(api);
            return "loaded:" + version;
        } catch (Throwable throwable) {
            return "loaded:reflection-unavailable";
        }
    }

    /**
     * Per-player protocol lookup is not supported; always returns an empty result.
     */
    public Optional<Integer> getPlayerProtocolVersion(Object playerUuid) {
        if (!isPresent()) {
            return Optional.empty();
        }

        // Both branches return empty; the presence check does not change the result.
        return Optional.empty();
    }
}
