/*
 * Stand-in for the Velocity API's ServerConnection (stubs/): the backend a player is on.
 */
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.proxy.server.RegisteredServer;

public final class ServerConnection {
    private final RegisteredServer server;

    public ServerConnection(RegisteredServer server) {
        this.server = server;
    }

    public RegisteredServer getServer() {
        return this.server;
    }
}
