/*
 * Stand-in for PacketEvents' PacketPlayReceiveEvent (stubs/): a play packet from a client.
 */
package com.github.retrooper.packetevents.event.simple;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;

/**
 * Keeps no packet bytes, unlike PacketEvents' event, which wraps them.
 */
public final class PacketPlayReceiveEvent {
    private final Object player;
    private final PacketType.Play.Client packetType;

    public PacketPlayReceiveEvent(Object player, PacketType.Play.Client packetType) {
        this.player = player;
        this.packetType = packetType;
    }

    public Object getPlayer() {
        return this.player;
    }

    public PacketType.Play.Client getPacketType() {
        return this.packetType;
    }
}
