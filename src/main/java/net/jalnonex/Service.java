/*
 * Routes proxy players into virtual limbo worlds built from configuration, and tracks who is
 * inside one. reload builds one limbo per enabled virtual server, maps backend server aliases onto
 * them, and prepares the reconnect limbo and its kick-reason pattern. The proxy event handlers
 * then redirect connections aimed at an aliased backend into the matching limbo. They also filter
 * commands typed inside a limbo against that limbo's allowed set, and end a player's session when
 * they reach a real server or disconnect. Sessions live in one map keyed by player UUID, holding
 * at most one entry per player. The AFK module is told of activity, removed sessions and
 * disconnects.
 */
package net.jalnonex;

import com.velocitypowered.api.event.command.CommandExecuteEvent;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.event.player.PlayerChatEvent;
import com.velocitypowered.api.event.player.PlayerChooseInitialServerEvent;
import com.velocitypowered.api.event.player.ServerConnectedEvent;
import com.velocitypowered.api.event.player.ServerPreConnectEvent;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import net.elytrium.limboapi.api.Limbo;
import net.elytrium.limboapi.api.LimboFactory;
import net.elytrium.limboapi.api.chunk.VirtualWorld;
import net.elytrium.limboapi.api.event.LoginLimboRegisterEvent;
import net.elytrium.limboapi.api.file.WorldFile;
import net.elytrium.limboapi.api.player.LimboPlayer;
import net.kyori.adventure.key.Key;
import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.text.Component;
import net.jalnonex.utils.ActiveSession;
import net.jalnonex.utils.LimboDefinition;
import net.jalnonex.utils.SessionType;
import net.jalnonex.utils.config.ConfigManager;
import net.jalnonex.utils.handlers.AfkHandler;
import net.jalnonex.utils.handlers.BaseHandler;
import net.jalnonex.utils.handlers.DisplayHandler;
import net.jalnonex.utils.handlers.ReconnectHandler;
import net.jalnonex.utils.text.TextFormatter;

import org.slf4j.Logger;

public final class Service {
    private final Plugin plugin;
    private final Logger logger;
    private final ProxyServer server;
    private final LimboFactory factory;
    private final TextFormatter formatter;
    private final ConfigManager configManager;
    private final DisplayHandler displayController;
    private final AfkHandler afkHandler;
    /**
     * Virtual limbo definitions keyed by the config entry key. The four maps are concurrent
     * because event handlers read and write them without the lock that reload and shutdown hold.
     */
    private final Map<String, LimboDefinition> virtualDefinitions = new ConcurrentHashMap<>();
    /**
     * Lowercased backend server name to the config key of the virtual limbo that replaces it.
     */
    private final Map<String, String> aliasToVirtualName = new ConcurrentHashMap<>();
    /**
     * Player UUID to the virtual limbo key chosen at initial server selection, used by the next
     * pre-connect when the target itself is not aliased.
     */
    private final Map<UUID, String> pendingInitialAlias = new ConcurrentHashMap<>();
    private final Map<UUID, ActiveSession> sessions = new ConcurrentHashMap<>();
    /**
     * Null until the first reload; the reconnect paths check for this.
     */
    private ConfigManager.LoadedConfig loadedConfig;
    private LimboDefinition reconnectDefinition;
    /**
     * Matched with matches(), so the whole flattened kick reason must fit; ".*" accepts any reason
     * without line breaks.
     */
    private Pattern reconnectPattern = Pattern.compile(".*");

    public Service(Plugin plugin, Logger logger, ProxyServer server, Path dataDirectory, LimboFactory factory, TextFormatter formatter) {
        this.plugin = plugin;
        this.logger = logger;
        this.server = server;
        this.factory = factory;
        this.formatter = formatter;
        this.configManager = new ConfigManager(logger, dataDirectory);
        this.displayController = new DisplayHandler(plugin, server, formatter);
        this.afkHandler = new AfkHandler(plugin, this, server);
    }

    /**
     * Rebuilds all limbo state from a fresh config load. The config is assigned first because
     * createBaseLimbo reads it to resolve schematic paths.
     */
    public synchronized void reload() throws IOException {
        this.loadedConfig = configManager.load();
        // Disposes the old limbos, including the reconnect and AFK ones, before new ones are
        // built.
        this.disposeLimbos();
        this.virtualDefinitions.clear();
        this.aliasToVirtualName.clear();
        this.pendingInitialAlias.clear();

        for (Map.Entry<String, ConfigManager.VirtualServerConfig> entry : loadedConfig.virtualServers().entrySet()) {
            ConfigManager.VirtualServerConfig config = entry.getValue();
            if (!config.enabled()) {
                continue;
            }

            LimboDefinition definition = createVirtualDefinition(config.name(), config.world(), config.display(), config.commands());
            virtualDefinitions.put(entry.getKey(), definition);

            // An alias is kept only if a registered backend has that name, because routing works
            // by intercepting connections to that backend. For example, alias " Lobby " is stored
            // as "lobby" only if server "lobby" exists.
            String alias = config.alias().trim();
            if (!alias.isEmpty()) {
                String normalizedAlias = alias.toLowerCase(Locale.ROOT);
                if (server.getServer(normalizedAlias).isPresent()) {
                    aliasToVirtualName.put(normalizedAlias, entry.getKey());
                } else {
                    logger.warn("Alias '{}' from {}.yml ignored because no backend server with that name exists", alias, entry.getKey());
                }
            }
        }

        // Reset so that a disabled reconnect module leaves no definition; the previous pattern is
        // left in place but is only consulted while a definition exists.
        this.reconnectDefinition = null;
        ConfigManager.ReconnectConfig reconnectConfig = loadedConfig.reconnect();
        if (reconnectConfig.enabled()) {
            this.reconnectDefinition = createReconnectDefinition(reconnectConfig);
            try {
                // A syntax error falls back to matching everything, so reconnect still triggers on
                // any single-line kick reason.
                this.reconnectPattern = Pattern.compile(reconnectConfig.settings().triggerMessage());
            } catch (PatternSyntaxException exception) {
                logger.error("Invalid reconnect trigger-message regex, using permissive fallback", exception);
                this.reconnectPattern = Pattern.compile(".*");
            }
        }

        // Runs after the virtual limbos are built, with the same loaded config.
        afkHandler.reload(loadedConfig);

        logger.info("Loaded JalnoNex: virtual={}, aliases={}, reconnect={}, afk={}",
                virtualDefinitions.size(), aliasToVirtualName.size(), reconnectDefinition != null, afkHandler.isEnabled());
    }

    /**
     * Stops AFK handling first, then closes every open session before the limbos they run in are
     * disposed.
     */
    public synchronized void shutdown() {
        afkHandler.shutdown();
        sessions.values().forEach(ActiveSession::close);
        sessions.clear();
        disposeLimbos();
    }

    /**
     * Builds a status message from a message key, a default template and placeholder values; the
     * counts are read live from the maps without locking.
     */
    public Component diagnostics(boolean viaLoaded, String viaDiagnostics, boolean libreLoaded, String libreDiagnostics) {
        return plugin.component("diagnostics.info",
                "    JalnoNex diagnostics:\n"
                        + "    - virtual limbos: {virtual_count}\n"
                        + "    - alias routes: {alias_count}\n"
                        + "    - reconnect module: {reconnect_enabled}\n"
                        + "    - afk module: {afk_enabled}\n"
                        + "    - active limbo sessions: {active_count}\n"
                        + "    - pending initial aliases: {pending_count}\n"
                        + "    - ViaVersion: {via_status} ({via_details})\n"
                        + "    - LibreLogin: {libre_status} ({libre_details})", Map.of(
                "virtual_count", String.valueOf(virtualDefinitions.size()),
                "alias_count", String.valueOf(aliasToVirtualName.size()),
                "reconnect_enabled", String.valueOf(reconnectDefinition != null),
                "afk_enabled", String.valueOf(afkHandler.isEnabled()),
                "active_count", String.valueOf(sessions.size()),
                "pending_count", String.valueOf(pendingInitialAlias.size()),
                "via_status", viaLoaded ? "present" : "missing",
                "via_details", viaDiagnostics,
                "libre_status", libreLoaded ? "present" : "missing",
                "libre_details", libreDiagnostics));
    }

    /**
     * Config keys of the enabled virtual limbos, sorted alphabetically.
     */
    public List<String> enabledVirtualLimbos() {
        return virtualDefinitions.keySet().stream().sorted().toList();
    }

    /**
     * Returns false for a null player, a blank name or an unknown limbo. Otherwise it drops any
     * pending alias route and spawns the player straight into the limbo.
     */
    public boolean sendPlayerToVirtualLimbo(Player player, String virtualName) {
        if (player == null || virtualName == null || virtualName.isBlank()) {
            return false;
        }

        // The lookup uses the trimmed, lowercased name, so " Hub " finds key "hub".
        String normalizedName = virtualName.trim().toLowerCase(Locale.ROOT);
        LimboDefinition definition = virtualDefinitions.get(normalizedName);
        if (definition == null) {
            return false;
        }

        pendingInitialAlias.remove(player.getUniqueId());
        afkHandler.markActivity(player);
        spawnToLimbo(player, definition, SessionType.VIRTUAL, null);
        return true;
    }

    /**
     * Remembers an aliased initial server so the pre-connect that follows can divert into the
     * limbo. A non-aliased choice clears any stale entry.
     */
    public void handleChooseInitialServer(PlayerChooseInitialServerEvent event) {
        UUID playerId = event.getPlayer().getUniqueId();
        String virtualName = event.getInitialServer()
                .map(server -> server.getServerInfo().getName())
                .map(name -> aliasToVirtualName.get(name.toLowerCase(Locale.ROOT)))
                .orElse(null);
        if (virtualName == null) {
            pendingInitialAlias.remove(playerId);
            return;
        }

        pendingInitialAlias.put(playerId, virtualName);
    }

    /**
     * Decides whether a connection is diverted. A player already in a limbo is released to the
     * target. Otherwise, a target that is aliased, or a pending initial alias, sends the player
     * into the virtual limbo and denies the real connection.
     */
    public void handleServerPreConnect(ServerPreConnectEvent event) {
        Player player = event.getPlayer();
        afkHandler.markActivity(player);

        // Prefers a server already set by another listener's result, falling back to the original
        // target.
        RegisteredServer targetServer = event.getResult().getServer().orElse(event.getOriginalServer());

        if (handleExternalTransferFromLimbo(player, targetServer, event)) {
            return;
        }

        String targetName = targetServer.getServerInfo().getName().toLowerCase(Locale.ROOT);

        // For example, a connect to backend "Lobby" looks up "lobby"; if that maps to key "hub",
        // the player spawns in the hub limbo.
        String virtualName = aliasToVirtualName.get(targetName);
        if (virtualName == null) {
            virtualName = pendingInitialAlias.get(player.getUniqueId());
        }
        if (virtualName == null) {
            return;
        }

        LimboDefinition definition = virtualDefinitions.get(virtualName);
        // A pending alias can point to a limbo dropped by a reload; the stale entry is cleared and
        // the connection proceeds normally.
        if (definition == null) {
            pendingInitialAlias.remove(player.getUniqueId());
            return;
        }

        // Cleared before spawning so a later connect from inside the limbo is not diverted back
        // again.
        pendingInitialAlias.remove(player.getUniqueId());
        spawnToLimbo(player, definition, SessionType.VIRTUAL, null);
        event.setResult(ServerPreConnectEvent.ServerResult.denied());
    }

    /**
     * Handles a connect request made while the player is inside a limbo. The session is ended, the
     * limbo player is disconnected toward the target on a scheduler task, and the proxy connection
     * is denied.
     */
    private boolean handleExternalTransferFromLimbo(Player player, RegisteredServer targetServer, ServerPreConnectEvent event) {
        ActiveSession session = sessions.get(player.getUniqueId());
        if (session == null || targetServer == null) { return false; }

        // Removed before the scheduled disconnect runs, so the later ServerConnectedEvent finds no
        // session to close twice.
        removeSession(player.getUniqueId());
        server.getScheduler().buildTask(plugin, () -> session.limboPlayer.disconnect(targetServer)).schedule();
        event.setResult(ServerPreConnectEvent.ServerResult.denied());
        return true;
    }

    /**
     * Only players inside a limbo session are filtered. Any command whose root is not in that
     * limbo's allowed set is denied with a message.
     */
    public void handleCommandExecute(CommandExecuteEvent event) {
        if (!(event.getCommandSource() instanceof Player player)) {
            return;
        }

        afkHandler.markActivity(player);

        ActiveSession session = sessions.get(player.getUniqueId());
        if (session == null) {
            return;
        }

        String commandRoot = formatter.normalizeCommandRoot(event.getCommand());
        // An empty root is let through unfiltered.
        if (commandRoot.isEmpty()) {
            return;
        }

        if (!isCommandAllowed(session.definition.commands, commandRoot)) {
            player.sendMessage(plugin.component("player.command-blocked", "&cThis command is blocked while you are in limbo.", null));
            event.setResult(CommandExecuteEvent.CommandResult.denied());
        }
    }

    /**
     * Runs a command typed as text inside a limbo, with the player as the command source. The
     * input is trimmed and a leading slash removed, so " /spawn x " becomes "spawn x".
     */
    public void handleLimboCommandInput(Player player, LimboDefinition definition, String rawInput) {
        if (player == null || definition == null || rawInput == null) {
            return;
        }

        String commandLine = rawInput.trim();
        if (commandLine.isEmpty()) {
            return;
        }

        if (commandLine.startsWith("/")) {
            commandLine = commandLine.substring(1).trim();
        }

        if (commandLine.isEmpty()) {
            return;
        }

        String commandRoot = formatter.normalizeCommandRoot(commandLine);
        if (commandRoot.isEmpty()) {
            return;
        }

        // Blocked commands are neither executed nor counted as AFK activity.
        if (!isCommandAllowed(definition.commands, commandRoot)) {
            player.sendMessage(plugin.component("player.command-blocked", "&cThis command is blocked while you are in limbo.", null));
            return;
        }

        afkHandler.markActivity(player);
        final String commandToExecute = commandLine;
        // Runs asynchronously; a failure is logged at debug level and turned into a false result
        // so nothing propagates.
        server.getCommandManager().executeImmediatelyAsync(player, commandToExecute).exceptionally(throwable -> {
            logger.debug("Failed to execute limbo command '{}' for {}", commandToExecute, player.getUsername(), throwable);
            return false;
        });
    }

    /**
     * Allowed if the set holds the root as typed or in the form returned by stripCommandNamespace.
     * Matching is exact on the strings, with duplicates in the config collapsed by the set.
     */
    private boolean isCommandAllowed(Set<String> allowedCommands, String commandRoot) {
        String namespacelessRoot = formatter.stripCommandNamespace(commandRoot);
        return allowedCommands.contains(commandRoot) || allowedCommands.contains(namespacelessRoot);
    }

    public void handlePlayerChat(PlayerChatEvent event) {
        afkHandler.markActivity(event.getPlayer());
    }

    public void handlePostLogin(PostLoginEvent event) {
        afkHandler.markActivity(event.getPlayer());
    }

    /**
     * Reaching a real backend ends any limbo session and any pending alias route for that player.
     */
    public void handleServerConnected(ServerConnectedEvent event) {
        afkHandler.markActivity(event.getPlayer());
        pendingInitialAlias.remove(event.getPlayer().getUniqueId());
        removeSession(event.getPlayer().getUniqueId());
    }

    /**
     * Clears all per-player state on disconnect, then informs the AFK module.
     */
    public void handleDisconnect(Player player) {
        UUID playerId = player.getUniqueId();
        pendingInitialAlias.remove(playerId);
        removeSession(playerId);
        afkHandler.handleDisconnect(playerId);
    }

    /**
     * Installs a kick callback only while the reconnect module is enabled and a config is loaded;
     * the check is made at registration time.
     */
    public void handleLoginLimboRegister(LoginLimboRegisterEvent event) {
        if (reconnectDefinition == null || loadedConfig == null) {
            return;
        }

        event.setOnKickCallback(kickEvent -> {
            // Kicks during a server connect are not handled here.
            if (kickEvent.kickedDuringServerConnect()) {
                return false;
            }

            // The reason is flattened to plain text before matching; a kick with no reason is
            // tested as "unknown".
            String reason = kickEvent.getServerKickReason().map(formatter::flatten).orElse("unknown");
            if (!reconnectPattern.matcher(reason).matches()) {
                return false;
            }

            ConfigManager.ReconnectConfig reconnectConfig = loadedConfig.reconnect();
            if (!reconnectConfig.settings().useLimbo()) {
                logger.warn("Reconnect was requested for {}, but reconnect.settings.use-limbo=false; keeping player on current chunks", kickEvent.getPlayer().getUsername());
                // With use-limbo off, a matching kick still returns true, but no reconnect limbo
                // is spawned.
                return true;
            }

            return sendToReconnectLimbo(kickEvent.getPlayer(), kickEvent.getServer());
        });
    }

    /**
     * Spawns the player into the reconnect limbo linked to the server they should return to. It
     * returns false when reconnect is not set up or use-limbo is off.
     */
    public boolean sendToReconnectLimbo(Player player, RegisteredServer targetServer) {
        if (reconnectDefinition == null || loadedConfig == null) {
            return false;
        }

        ConfigManager.ReconnectConfig reconnectConfig = loadedConfig.reconnect();
        if (!reconnectConfig.settings().useLimbo()) {
            logger.warn("Reconnect was requested for {}, but reconnect.settings.use-limbo=false", player.getUsername());
            return false;
        }

        spawnToLimbo(player, reconnectDefinition, SessionType.RECONNECT, targetServer);
        return true;
    }

    /**
     * Attaches the handler for the session type to the limbo spawn. AFK is delegated to the AFK
     * module and ignores the definition. Any type other than AFK or RECONNECT gets a BaseHandler
     * tagged VIRTUAL with no linked server.
     */
    private void spawnToLimbo(Player player, LimboDefinition definition, SessionType type, RegisteredServer linkedServer) {
        switch (type) {
            case AFK -> {
                afkHandler.sendToAfkLimbo(player, linkedServer);
                return;
            }
            case RECONNECT ->
                definition.limbo.spawnPlayer(player, new ReconnectHandler(this, definition, linkedServer, loadedConfig.reconnect()));
            case VIRTUAL ->
                definition.limbo.spawnPlayer(player, new BaseHandler(this, definition, SessionType.VIRTUAL, null));
            default ->
                definition.limbo.spawnPlayer(player, new BaseHandler(this, definition, SessionType.VIRTUAL, null));
        }
    }

    private LimboDefinition createVirtualDefinition(String name, ConfigManager.WorldConfig world, ConfigManager.DisplayConfig display, List<String> commands) {
        return createLimboDefinition(name, world, display, commands);
    }

    public LimboDefinition createLimboDefinition(String name, ConfigManager.WorldConfig world, ConfigManager.DisplayConfig display, List<String> commands) {
        Limbo limbo = createBaseLimbo(name, world);
        // The command list is copied into a new HashSet, so the set used for filtering is the
        // definition's own.
        return new LimboDefinition(limbo, world, display, new HashSet<>(commands));
    }

    private LimboDefinition createReconnectDefinition(ConfigManager.ReconnectConfig reconnectConfig) {
        // The reconnect limbo is always created under the name "fallback".
        return createLimboDefinition("fallback", reconnectConfig.world(), reconnectConfig.display(), reconnectConfig.commands());
    }

    /**
     * Creates a virtual world at the configured spawn and optionally pastes a schematic into it.
     * It then wraps the world in a limbo with the world settings applied.
     */
    private Limbo createBaseLimbo(String name, ConfigManager.WorldConfig worldConfig) {
        ConfigManager.SpawnPoint spawn = worldConfig.spawn();
        VirtualWorld world = factory.createVirtualWorld(worldConfig.dimension(), spawn.x(), spawn.y(), spawn.z(), spawn.yaw(), spawn.pitch());

        ConfigManager.SchematicConfig schematic = worldConfig.schematic();
        // Schematics need a loaded config for their base directory; without one the world stays
        // empty.
        if (schematic.enabled() && !schematic.path().isBlank() && loadedConfig != null) {
            // Normalizing collapses ".." segments before the containment check. For example,
            // "../x.schem" resolves outside the schematics directory and is refused.
            Path schematicPath = loadedConfig.schematicsDirectory().resolve(schematic.path()).normalize();
            if (!schematicPath.startsWith(loadedConfig.schematicsDirectory())) {
                logger.warn("Blocked schematic path traversal for {}", schematic.path());
            } else {
                try {
                    WorldFile file = factory.openWorldFile(schematic.type(), schematicPath);
                    file.toWorld(factory, world, schematic.offsetX(), schematic.offsetY(), schematic.offsetZ(), worldConfig.lightLevel());
                } catch (IOException exception) {
                    logger.error("Unable to load schematic for limbo {} from {}", name, schematicPath, exception);
                }
            }
        }

        return factory.createLimbo(world)
                .setName(name)
                .setShouldRejoin(true)
                .setShouldRespawn(true)
                .setWorldTime(worldConfig.worldTime())
                .setGameMode(worldConfig.gameMode())
                .setViewDistance(worldConfig.viewDistance())
                .setSimulationDistance(worldConfig.simulationDistance());
    }

    /**
     * Releases every limbo this service created, plus the AFK module's definition, and clears the
     * references so none is disposed twice.
     */
    private void disposeLimbos() {
        virtualDefinitions.values().forEach(definition -> definition.limbo.dispose());
        virtualDefinitions.clear();
        if (reconnectDefinition != null) {
            reconnectDefinition.limbo.dispose();
            reconnectDefinition = null;
        }
        afkHandler.disposeDefinition();
    }

    /**
     * Records a new session for a player spawned into a limbo, replacing and closing any earlier
     * one so each player has at most one. It then applies the world's falling, game mode and
     * display settings.
     */
    public ActiveSession registerSession(LimboPlayer limboPlayer, LimboDefinition definition, SessionType type, RegisteredServer linkedServer) {
        Player player = limboPlayer.getProxyPlayer();
        removeSession(player.getUniqueId());

        ActiveSession session = new ActiveSession(player, limboPlayer, definition, type, linkedServer);
        sessions.put(player.getUniqueId(), session);

        ConfigManager.WorldConfig world = definition.world;
        if (world.disableFalling()) {
            // A delay of zero or less disables falling at once. A positive delay defers it on the
            // limbo player's own executor, for example 500 disables it half a second after spawn.
            if (world.disableFallingDelayMs() <= 0) {
                limboPlayer.disableFalling();
            } else {
                limboPlayer.getScheduledExecutor().schedule(
                        limboPlayer::disableFalling,
                        world.disableFallingDelayMs(),
                        TimeUnit.MILLISECONDS
                );
            }
        }
        limboPlayer.setGameMode(world.gameMode());
        displayController.startDisplay(session);
        return session;
    }

    /**
     * The AFK module is notified even when no session existed for this UUID.
     */
    public void removeSession(UUID playerId) {
        ActiveSession removed = sessions.remove(playerId);
        afkHandler.onSessionRemoved(playerId);
        if (removed != null) {
            removed.close();
        }
    }

    public Optional<ActiveSession> getSession(UUID playerId) {
        return Optional.ofNullable(sessions.get(playerId));
    }

    public void playSound(Player player, ConfigManager.SoundConfig soundConfig) {
        // A null config or blank name means no sound is configured.
        if (soundConfig == null || soundConfig.name().isBlank()) {
            return;
        }

        try {
            Sound sound = Sound.sound(
                    Key.key(soundConfig.name()),
                    Sound.Source.MASTER,
                    soundConfig.volume(),
                    soundConfig.pitch());
            player.playSound(sound);
        } catch (IllegalArgumentException exception) {
            logger.warn("Invalid sound key '{}'", soundConfig.name());
        }
    }

    public Logger logger() {
        return logger;
    }

    public AfkHandler afkHandler() {
        return afkHandler;
    }
}
