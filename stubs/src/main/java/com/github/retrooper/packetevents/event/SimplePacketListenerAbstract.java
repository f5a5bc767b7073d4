/*
 * Stand-in for PacketEvents' SimplePacketListenerAbstract (stubs/): a listener for play packets.
 */
package com.github.retrooper.packetevents.event;

import com.github.retrooper.packetevents.event.simple.PacketPlayReceiveEvent;

public abstract class SimplePacketListenerAbstract {
    public void onPacketPlayReceive(PacketPlayReceiveEvent event) {
    }
}
