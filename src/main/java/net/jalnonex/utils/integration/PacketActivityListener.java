/*
 * Filters incoming play packets from PacketEvents and passes the ones that show player activity to
 * the AFK handler. Two flags go with each report: whether the packet was movement and whether the
 * view rotated. Flying packets count only when position or rotation changed. Other packets count
 * only if their type is in a fixed list.
 */
package net.jalnonex.utils.integration;

import com.github.retrooper.packetevents.event.SimplePacketListenerAbstract;
import com.github.retrooper.packetevents.event.simple.PacketPlayReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerFlying;
import com.velocitypowered.api.proxy.Player;

import net.jalnonex.utils.handlers.AfkHandler;

/**
 * PacketEvents listener that reports relevant player activity to the AFK handler.
 */
public final class PacketActivityListener extends SimplePacketListenerAbstract {

    private final AfkHandler afkHandler;

    public PacketActivityListener(AfkHandler afkHandler) {
        this.afkHandler = afkHandler;
    }

    @Override
    public void onPacketPlayReceive(PacketPlayReceiveEvent event) {
        PacketType.Play.Client packetType = event.getPacketType();
        Object packetPlayer = event.getPlayer();
        // Events whose player object is not a Velocity Player are ignored.
        if (!(packetPlayer instanceof Player player)) {
            return;
        }

        boolean isMovementPacket = false;
        boolean hasLooked = false;

        if (WrapperPlayClientPlayerFlying.isFlying(packetType)) {
            WrapperPlayClientPlayerFlying flying = new WrapperPlayClientPlayerFlying(event);
            // Flying packets with neither a position change nor a rotation change are dropped, so
            // a client that is only standing still reports nothing.
            if (!flying.hasPositionChanged() && !flying.hasRotationChanged()) {
                return;
            }
            isMovementPacket = true;
            if (flying.hasRotationChanged()) {
                hasLooked = true;
            }
        } else if (!isActivityPacket(packetType)) {
            return;
        }

        afkHandler.handlePacketActivity(player, isMovementPacket, hasLooked);
    }

    private boolean isActivityPacket(PacketType.Play.Client packetType) {
        // These types count as activity but are reported with both flags false.
        return switch (packetType) {
            case PLAYER_INPUT,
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
                 CHAT_COMMAND_UNSIGNED -> true;
            default -> false;
        };
    }
}
