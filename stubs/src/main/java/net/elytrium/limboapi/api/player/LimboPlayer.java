/*
 * Stand-in for LimboAPI's LimboPlayer (stubs/): a player inside a limbo. Falling and game mode are
 * world state that no game server here keeps.
 */
package net.elytrium.limboapi.api.player;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.util.concurrent.ScheduledExecutorService;

import net.elytrium.limboapi.api.Limbo;
import net.elytrium.limboapi.api.LimboSessionHandler;

public final class LimboPlayer {
    private final Player player;
    private final Limbo limbo;
    private final LimboSessionHandler handler;
    private final ProxyServer proxy;

    public LimboPlayer(Player player, Limbo limbo, LimboSessionHandler handler, ProxyServer proxy) {
        this.player = player;
        this.limbo = limbo;
        this.handler = handler;
        this.proxy = proxy;
    }

    public Player getProxyPlayer() {
        return this.player;
    }

    public ScheduledExecutorService getScheduledExecutor() {
        return this.proxy.getScheduler().executor();
    }

    public void disableFalling() {
    }

    public void setGameMode(GameMode gameMode) {
    }

    /**
     * Leaves the limbo, then connects the player to the server as the proxy does.
     */
    public void disconnect(RegisteredServer server) {
        leave();
        this.proxy.connect(this.player, server);
    }

    /**
     * Stand-in only: the handler that this limbo tells about the player.
     */
    public LimboSessionHandler handler() {
        return this.handler;
    }

    /**
     * Stand-in only: takes the player out of the limbo and calls the handler's onDisconnect.
     */
    public void leave() {
        this.player.setLimboPlayer(null);
        this.player.show("left limbo " + this.limbo.getName());
        this.handler.onDisconnect();
    }
}
