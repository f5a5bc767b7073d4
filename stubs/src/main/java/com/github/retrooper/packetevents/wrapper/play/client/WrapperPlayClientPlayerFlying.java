/*
 * Stand-in for PacketEvents' WrapperPlayClientPlayerFlying (stubs/): a movement packet. As in the
 * protocol, its type tells whether it carries a position, a rotation or both.
 */
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.simple.PacketPlayReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;

public final class WrapperPlayClientPlayerFlying {
    private final PacketType.Play.Client packetType;

    public WrapperPlayClientPlayerFlying(PacketPlayReceiveEvent event) {
        this.packetType = event.getPacketType();
    }

    public static boolean isFlying(PacketType.Play.Client packetType) {
        return switch (packetType) {
            case PLAYER_FLYING, PLAYER_POSITION, PLAYER_ROTATION, PLAYER_POSITION_AND_ROTATION -> true;
            default -> false;
        };
    }

    public boolean hasPositionChanged() {
        return this.packetType == PacketType.Play.Client.PLAYER_POSITION
                || this.packetType == PacketType.Play.Client.PLAYER_POSITION_AND_ROTATION;
    }

    public boolean hasRotationChanged() {
        return this.packetType == PacketType.Play.Client.PLAYER_ROTATION
                || this.packetType == PacketType.Play.Client.PLAYER_POSITION_AND_ROTATION;
    }
}
