/*
 * Each proxy event this class subscribes to is passed straight to one method of the Service, so
 * every handler relies on onProxyInitialize having created it first. The ViaVersion and LibreLogin
 * bridges are built at the same time and are only read when diagnostics are asked for. The
 * messages map is the only state that reload() replaces here. It is read by component(), and both
 * this class and the Service format text through the one shared TextFormatter.
 */
package net.jalnonex;

import com.github.retrooper.packetevents.PacketEvents;
import com.google.inject.Inject;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.command.CommandExecuteEvent;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.event.player.PlayerChatEvent;
import com.velocitypowered.api.event.player.PlayerChooseInitialServerEvent;
import com.velocitypowered.api.event.player.ServerConnectedEvent;
import com.velocitypowered.api.event.player.ServerPreConnectEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.Dependency;
import com.velocitypowered.api.plugin.PluginContainer;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.elytrium.limboapi.api.LimboFactory;
import net.elytrium.limboapi.api.event.LoginLimboRegisterEvent;
import net.kyori.adventure.text.Component;
import net.jalnonex.utils.CommandManager;
import net.jalnonex.utils.integration.LibreLoginBridge;
import net.jalnonex.utils.integration.PacketActivityListener;
import net.jalnonex.utils.integration.ViaVersionBridge;
import net.jalnonex.utils.text.TextFormatter;

import org.slf4j.Logger;
import org.yaml.snakeyaml.Yaml;

/**
 * The class the proxy loads: on start it builds the service from the config, registers /jalnonex
 * and the packet listener, and hands the proxy's events to the service.
 */
@com.velocitypowered.api.plugin.Plugin(id = "jalnonex", name = "JalnoNex", version = "1.0.0",
        dependencies = {@Dependency(id = "limboapi"), @Dependency(id = "packetevents")})
public final class Plugin {
    private final ProxyServer server;
    private final Logger logger;
    private final Path dataDirectory;
    // Shared with the Service, so message texts and service texts handle & codes the same way.
    private final TextFormatter formatter = new TextFormatter();
    // Starts empty, so component() returns fallbacks until messages.yml has been read, and again
    // after that file is removed and the config is reloaded.
    private Map<String, Object> messages = Map.of();
    // Set once in onProxyInitialize; every event handler below calls it without a check.
    private Service service;
    private ViaVersionBridge viaVersionBridge;
    private LibreLoginBridge libreLoginBridge;

    // Velocity injects these through Guice; dataDirectory is the plugin's own folder, the root of
    // messages.yml and the service's config files.
    @Inject
    public Plugin(ProxyServer server, Logger logger, @DataDirectory Path dataDirectory) {
        this.server = server;
        this.logger = logger;
        this.dataDirectory = dataDirectory;
    }

    /**
     * A config that fails to load is logged; the command and the packet listener are registered
     * all the same, so a fixed config can be loaded with /jalnonex reload.
     */
    @Subscribe
    public void onProxyInitialize(ProxyInitializeEvent event) {
        // limboapi is a declared dependency, so its instance exists by now and is cast to
        // LimboFactory; if it is missing, initialization stops here with an exception.
        LimboFactory factory = (LimboFactory) server.getPluginManager().getPlugin("limboapi")
                .flatMap(PluginContainer::getInstance)
                .orElseThrow(() -> new IllegalStateException("LimboAPI is not loaded"));
        // Must come before reload(), because reload() ends by calling service.reload().
        this.service = new Service(this, logger, server, dataDirectory, factory, formatter);
        this.viaVersionBridge = new ViaVersionBridge(server);
        this.libreLoginBridge = new LibreLoginBridge(server);
        // If messages.yml fails to parse, messages keeps its previous value and the service config
        // is not reread; if only the service reload fails, the new messages stay in place.
        try {
            reload();
        } catch (Exception exception) {
            logger.error("Failed to load JalnoNex config", exception);
        }
        server.getCommandManager().register("jalnonex", new CommandManager(this));
        // Packet activity is passed to the service's AFK handler, which is how players count as
        // active.
        PacketEvents.getAPI().getEventManager().registerListener(new PacketActivityListener(service.afkHandler()));
    }

    @Subscribe
    public void onProxyShutdown(ProxyShutdownEvent event) {
        service.shutdown();
    }

    @Subscribe
    public void onChooseInitialServer(PlayerChooseInitialServerEvent event) {
        service.handleChooseInitialServer(event);
    }

    @Subscribe
    public void onServerPreConnect(ServerPreConnectEvent event) {
        service.handleServerPreConnect(event);
    }

    @Subscribe
    public void onCommandExecute(CommandExecuteEvent event) {
        service.handleCommandExecute(event);
    }

    @Subscribe
    public void onPlayerChat(PlayerChatEvent event) {
        service.handlePlayerChat(event);
    }

    @Subscribe
    public void onPostLogin(PostLoginEvent event) {
        service.handlePostLogin(event);
    }

    @Subscribe
    public void onServerConnected(ServerConnectedEvent event) {
        service.handleServerConnected(event);
    }

    @Subscribe
    public void onDisconnect(DisconnectEvent event) {
        // Only the player is passed; the service needs nothing else from the disconnect.
        service.handleDisconnect(event.getPlayer());
    }

    @Subscribe
    public void onLoginLimboRegister(LoginLimboRegisterEvent event) {
        service.handleLoginLimboRegister(event);
    }

    /**
     * True when the source has the node; otherwise the source is told so.
     */
    public boolean checkPermission(CommandSource source, String node) {
        if (source.hasPermission(node)) {
            return true;
        }
        // No placeholders are needed, so null is passed, which component() accepts.
        source.sendMessage(component("command.no-permission", "&cYou do not have permission to do that.", null));
        return false;
    }

    /**
     * The text under the key in messages.yml, else the fallback, with each {name} replaced from the
     * placeholders and its & colour codes applied.
     */
    public Component component(String key, String fallback, Map<String, String> placeholders) {
        // The key is looked up as one flat top-level key; a nested YAML section such as "command:"
        // then "no-permission:" loads as a map and is not found under "command.no-permission", so
        // the fallback is used. A non-string value is turned into text.
        Object configured = messages.get(key);
        String text = configured == null ? fallback : String.valueOf(configured);
        if (placeholders != null) {
            for (Map.Entry<String, String> placeholder : placeholders.entrySet()) {
                // Example: "Sent {player} to {limbo}." with player=Alex and limbo=hub gives "Sent
                // Alex to hub.". Replacement runs before the colour codes are applied, so & codes
                // inside a placeholder value are formatted too.
                text = text.replace("{" + placeholder.getKey() + "}", placeholder.getValue());
            }
        }
        return formatter.deserialize(text);
    }

    /**
     * The service; null until the proxy has initialized the plugin.
     */
    public Service getService() {
        return service;
    }

    public Component diagnostics() {
        // The service builds the report; the bridges only add whether each plugin is present and
        // its own details.
        return service.diagnostics(viaVersionBridge.isPresent(), viaVersionBridge.diagnostics(),
                libreLoginBridge.isPresent(), libreLoginBridge.diagnostics());
    }

    /**
     * Rereads messages.yml, when there is one, and then the service's config files.
     */
    public void reload() throws IOException {
        Path messagesFile = dataDirectory.resolve("messages.yml");
        Map<String, Object> loaded = null;
        // An empty messages.yml loads as null, which the next assignment turns into an empty map.
        if (Files.exists(messagesFile)) {
            try (Reader reader = Files.newBufferedReader(messagesFile)) {
                // An IOException or parse error thrown here leaves messages unchanged and skips
                // service.reload().
                loaded = new Yaml().load(reader);
            }
        }
        this.messages = loaded == null ? Map.of() : loaded;
        service.reload();
    }

    public Logger logger() {
        return logger;
    }

    public Optional<Player> findOnlinePlayer(String name) {
        return server.getPlayer(name);
    }

    public boolean sendPlayerToVirtualLimbo(Player player, String name) {
        return service.sendPlayerToVirtualLimbo(player, name);
    }

    public List<String> onlinePlayerNames() {
        // Sorted in String order, so names starting with capitals come before lowercase ones.
        return server.getAllPlayers().stream().map(Player::getUsername).sorted().toList();
    }

    public List<String> enabledVirtualLimbos() {
        return service.enabledVirtualLimbos();
    }
}
