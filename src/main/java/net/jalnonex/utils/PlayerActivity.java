/*
 * Last activity time in milliseconds, with the server the player was on then, which may be null.
 */
package net.jalnonex.utils;

import com.velocitypowered.api.proxy.server.RegisteredServer;

public record PlayerActivity(long lastActivityMillis, RegisteredServer lastServer) {
}
