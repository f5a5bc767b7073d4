/*
 * Stand-in for the Velocity API's ProxyInitializeEvent (stubs/): the proxy has started.
 */
package com.velocitypowered.api.event.proxy;

public final class ProxyInitializeEvent {
}
