/*
 * Stand-in for the Velocity API's ServerPreConnectEvent (stubs/): a player is about to connect to
 * a backend; a listener may deny it or name another.
 */
package com.velocitypowered.api.event.player;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.util.Optional;

public final class ServerPreConnectEvent {
    private final Player player;
    private final RegisteredServer originalServer;
    private ServerResult result;

    public ServerPreConnectEvent(Player player, RegisteredServer originalServer) {
        this.player = player;
        this.originalServer = originalServer;
        this.result = ServerResult.allowed(originalServer);
    }

    public Player getPlayer() {
        return this.player;
    }

    public RegisteredServer getOriginalServer() {
        return this.originalServer;
    }

    public ServerResult getResult() {
        return this.result;
    }

    public void setResult(ServerResult result) {
        this.result = result;
    }

    /**
     * The server to connect to; none when the connect is denied.
     */
    public static final class ServerResult {
        private final RegisteredServer server;

        private ServerResult(RegisteredServer server) {
            this.server = server;
        }

        public static ServerResult allowed(RegisteredServer server) {
            return new ServerResult(server);
        }

        public static ServerResult denied() {
            return new ServerResult(null);
        }

        public Optional<RegisteredServer> getServer() {
            return Optional.ofNullable(this.server);
        }
    }
}
