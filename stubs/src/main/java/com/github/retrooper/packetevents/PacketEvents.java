/*
 * Stand-in for PacketEvents' entry point (stubs/): the API and its event manager, which hands each
 * client packet to the registered listeners.
 */
package com.github.retrooper.packetevents;

import com.github.retrooper.packetevents.event.SimplePacketListenerAbstract;
import com.github.retrooper.packetevents.event.simple.PacketPlayReceiveEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PacketEvents {
    private static volatile Api api = new Api();

    private PacketEvents() {
    }

    public static Api getAPI() {
        return api;
    }

    public static void setAPI(Api newApi) {
        api = newApi;
    }

    /**
     * One proxy's PacketEvents.
     */
    public static final class Api {
        private final EventManager eventManager = new EventManager();

        public EventManager getEventManager() {
            return this.eventManager;
        }
    }

    /**
     * The listeners that client packets go to.
     */
    public static final class EventManager {
        private final List<SimplePacketListenerAbstract> listeners = new CopyOnWriteArrayList<>();

        public void registerListener(SimplePacketListenerAbstract listener) {
            this.listeners.add(listener);
        }

        /**
         * Stand-in only: a client packet has arrived.
         */
        public void receive(PacketPlayReceiveEvent event) {
            this.listeners.forEach(listener -> listener.onPacketPlayReceive(event));
        }
    }
}
