/*
 * Stand-in for the Velocity API's ServerPing (stubs/): a backend's answer to a ping, which the
 * plug-in never reads.
 */
package com.velocitypowered.api.proxy.server;

public final class ServerPing {
}
