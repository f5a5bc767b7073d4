/*
 * Stand-in for the Velocity API's ProxyServer (stubs/): the players, backends, scheduler, commands
 * and plug-ins of the stand-in proxy. It hands events to the @Subscribe methods of the listeners
 * registered with it, and connects players to backends as the proxy does.
 */
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.player.ServerConnectedEvent;
import com.velocitypowered.api.event.player.ServerPreConnectEvent;
import com.velocitypowered.api.plugin.PluginManager;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.scheduler.Scheduler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.elytrium.limboapi.api.player.LimboPlayer;

public final class ProxyServer {
    private final Map<String, Player> players = new ConcurrentHashMap<>();
    private final Map<String, RegisteredServer> servers = new ConcurrentHashMap<>();
    private final List<Object> listeners = new CopyOnWriteArrayList<>();
    private final Scheduler scheduler = new Scheduler();
    private final CommandManager commandManager = new CommandManager();
    private final PluginManager pluginManager = new PluginManager();
    private final CommandSource console = new CommandSource("console");

    public Optional<RegisteredServer> getServer(String name) {
        return Optional.ofNullable(this.servers.get(name.toLowerCase(Locale.ROOT)));
    }

    public Optional<Player> getPlayer(String username) {
        return Optional.ofNullable(this.players.get(username.toLowerCase(Locale.ROOT)));
    }

    public Collection<Player> getAllPlayers() {
        return List.copyOf(this.players.values());
    }

    public Scheduler getScheduler() {
        return this.scheduler;
    }

    public CommandManager getCommandManager() {
        return this.commandManager;
    }

    public PluginManager getPluginManager() {
        return this.pluginManager;
    }

    public CommandSource getConsoleCommandSource() {
        return this.console;
    }

    /**
     * Stand-in only: adds a backend.
     */
    public void registerServer(RegisteredServer server) {
        this.servers.put(server.getServerInfo().getName().toLowerCase(Locale.ROOT), server);
    }

    /**
     * Stand-in only: adds a player who has logged in.
     */
    public void addPlayer(Player player) {
        this.players.put(player.getUsername().toLowerCase(Locale.ROOT), player);
    }

    /**
     * Stand-in only: hands later events to the @Subscribe methods of this object.
     */
    public void registerListener(Object listener) {
        this.listeners.add(listener);
    }

    /**
     * Stand-in only: calls every @Subscribe method that takes this event, in turn, and returns the
     * event with what they set on it.
     */
    public <E> E fire(E event) {
        for (Object listener : this.listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(Subscribe.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (IllegalAccessException | InvocationTargetException exception) {
                        throw new IllegalStateException("Listener failed on " + event.getClass().getSimpleName(), exception);
                    }
                }
            }
        }
        return event;
    }

    /**
     * Stand-in only: ServerPreConnectEvent, then, unless it was denied, the player is on the server
     * that it allows and ServerConnectedEvent fires.
     */
    public void connect(Player player, RegisteredServer target) {
        ServerPreConnectEvent event = fire(new ServerPreConnectEvent(player, target));
        Optional<RegisteredServer> allowed = event.getResult().getServer();
        if (allowed.isEmpty()) {
            return;
        }
        player.setCurrentServer(new ServerConnection(allowed.get()));
        player.show("connected to " + allowed.get().getServerInfo().getName());
        fire(new ServerConnectedEvent(player));
    }

    /**
     * Stand-in only: the player leaves the proxy, and its limbo first if it is in one.
     */
    public void disconnect(Player player, String reason) {
        LimboPlayer limboPlayer = player.getLimboPlayer();
        if (limboPlayer != null) {
            limboPlayer.leave();
        }
        this.players.remove(player.getUsername().toLowerCase(Locale.ROOT));
        player.setCurrentServer(null);
        player.show("disconnected: " + reason);
        fire(new DisconnectEvent(player));
    }
}
