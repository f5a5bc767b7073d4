/*
 * Kinds of limbo session; AfkHandler wakes only sessions of type AFK.
 */
package net.jalnonex.utils;

public enum SessionType {
    VIRTUAL,
    RECONNECT,
    AFK
}
