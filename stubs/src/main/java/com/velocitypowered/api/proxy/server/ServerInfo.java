/*
 * Stand-in for the Velocity API's ServerInfo (stubs/): a backend's name and address.
 */
package com.velocitypowered.api.proxy.server;

import java.net.InetSocketAddress;

public final class ServerInfo {
    private final String name;
    private final InetSocketAddress address;

    public ServerInfo(String name, InetSocketAddress address) {
        this.name = name;
        this.address = address;
    }

    public String getName() {
        return this.name;
    }

    public InetSocketAddress getAddress() {
        return this.address;
    }
}
