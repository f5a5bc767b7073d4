package net.jalnonex.utils.integration;

import com.velocitypowered.api.proxy.ProxyServer;

/**
 * Optional integration with LibreLogin.
 */
public final class LibreLoginBridge {

    private final ProxyServer server;

    public LibreLoginBridge(ProxyServer server) {
        this.server = server;
    }

    /**
     * Returns true when the LibreLogin plugin is present on the proxy.
     */
    public boolean isPresent() {
        // Presence is checked only by the plugin id "librelogin"; no LibreLogin API is called.
        return this.server.getPluginManager().getPlugin("librelogin").isPresent();
    }

    /**
     * Returns a short loaded or missing description for diagnostics.
     */
    public String diagnostics() {
        return isPresent() ? "loaded" : "missing";
    }
}
