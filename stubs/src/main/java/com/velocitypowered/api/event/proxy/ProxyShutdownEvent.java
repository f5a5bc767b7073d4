/*
 * Stand-in for the Velocity API's ProxyShutdownEvent (stubs/): the proxy is stopping.
 */
package com.velocitypowered.api.event.proxy;

public final class ProxyShutdownEvent {
}
