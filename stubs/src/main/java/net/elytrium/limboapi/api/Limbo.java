/*
 * Stand-in for LimboAPI's Limbo (stubs/): a virtual world held by the proxy that players are put
 * into. Only its name is kept of its settings.
 */
package net.elytrium.limboapi.api;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;

import net.elytrium.limboapi.api.player.GameMode;
import net.elytrium.limboapi.api.player.LimboPlayer;

public final class Limbo {
    private final ProxyServer proxy;
    private String name = "limbo";

    Limbo(ProxyServer proxy) {
        this.proxy = proxy;
    }

    public Limbo setName(String name) {
        this.name = name;
        return this;
    }

    public Limbo setShouldRejoin(boolean shouldRejoin) {
        return this;
    }

    public Limbo setShouldRespawn(boolean shouldRespawn) {
        return this;
    }

    public Limbo setWorldTime(long ticks) {
        return this;
    }

    public Limbo setGameMode(GameMode gameMode) {
        return this;
    }

    public Limbo setViewDistance(int viewDistance) {
        return this;
    }

    public Limbo setSimulationDistance(int simulationDistance) {
        return this;
    }

    /**
     * Takes the player off its backend, or out of the limbo it is in, and calls the handler's
     * onSpawn.
     */
    public void spawnPlayer(Player player, LimboSessionHandler handler) {
        LimboPlayer previous = player.getLimboPlayer();
        if (previous != null) {
            previous.leave();
        }
        player.setCurrentServer(null);
        LimboPlayer limboPlayer = new LimboPlayer(player, this, handler, this.proxy);
        player.setLimboPlayer(limboPlayer);
        player.show("entered limbo " + this.name);
        handler.onSpawn(this, limboPlayer);
    }

    public void dispose() {
        this.proxy.getConsoleCommandSource().show("limbo " + this.name + " disposed");
    }

    /**
     * Stand-in only: the name given with setName.
     */
    public String getName() {
        return this.name;
    }
}
