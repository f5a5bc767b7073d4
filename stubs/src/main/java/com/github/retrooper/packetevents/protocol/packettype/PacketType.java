/*
 * Stand-in for PacketEvents' PacketType (stubs/): the client play packets that the plug-in names.
 */
package com.github.retrooper.packetevents.protocol.packettype;

public final class PacketType {
    private PacketType() {
    }

    /**
     * Packets of the play state.
     */
    public static final class Play {
        private Play() {
        }

        /**
         * Packets that a client sends.
         */
        public enum Client {
            PLAYER_FLYING,
            PLAYER_POSITION,
            PLAYER_ROTATION,
            PLAYER_POSITION_AND_ROTATION,
            PLAYER_INPUT,
            VEHICLE_MOVE,
            STEER_BOAT,
            ANIMATION,
            INTERACT_ENTITY,
            PLAYER_BLOCK_PLACEMENT,
            USE_ITEM,
            PLAYER_DIGGING,
            CLICK_WINDOW,
            CLICK_WINDOW_BUTTON,
            HELD_ITEM_CHANGE,
            CHAT_MESSAGE,
            CHAT_COMMAND,
            CHAT_COMMAND_UNSIGNED
        }
    }
}
