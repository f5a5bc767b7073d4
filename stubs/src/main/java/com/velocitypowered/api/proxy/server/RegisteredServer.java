/*
 * Stand-in for the Velocity API's RegisteredServer (stubs/): a backend. A ping opens a TCP
 * connection to its address within the timeout, so a backend is up exactly when something listens
 * there.
 */
package com.velocitypowered.api.proxy.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.Socket;
import java.util.concurrent.CompletableFuture;

public final class RegisteredServer {
    private final ServerInfo serverInfo;

    public RegisteredServer(ServerInfo serverInfo) {
        this.serverInfo = serverInfo;
    }

    public ServerInfo getServerInfo() {
        return this.serverInfo;
    }

    public CompletableFuture<ServerPing> ping(PingOptions options) {
        return CompletableFuture.supplyAsync(() -> {
            try (Socket socket = new Socket()) {
                socket.connect(this.serverInfo.getAddress(), (int) options.getTimeout().toMillis());
                return new ServerPing();
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
        });
    }
}
