/*
 * Stand-in for LimboAPI's LoginLimboRegisterEvent (stubs/): fired at login; a listener may set
 * what happens when a backend later kicks the player.
 */
package net.elytrium.limboapi.api.event;

import com.velocitypowered.api.event.player.KickedFromServerEvent;

import java.util.function.Function;

public final class LoginLimboRegisterEvent {
    private Function<KickedFromServerEvent, Boolean> onKickCallback;

    public Function<KickedFromServerEvent, Boolean> getOnKickCallback() {
        return this.onKickCallback;
    }

    public void setOnKickCallback(Function<KickedFromServerEvent, Boolean> onKickCallback) {
        this.onKickCallback = onKickCallback;
    }
}
