/*
 * Stand-in for the Velocity proxy program itself (stubs/): loads the plug-in named by
 * velocity-plugin.json on the classpath, as the proxy does, with LimboAPI and PacketEvents present,
 * then takes console commands, one a line, from standard input (or from tests through handle).
 * Arguments: backends as name=host:port, and --plugins a,b for further plug-in ids to report as
 * present.
 */
package standin;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.event.simple.PacketPlayReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.inject.Guice;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.event.command.CommandExecuteEvent;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.event.player.KickedFromServerEvent;
import com.velocitypowered.api.event.player.PlayerChatEvent;
import com.velocitypowered.api.event.player.PlayerChooseInitialServerEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.elytrium.limboapi.api.LimboFactory;
import net.elytrium.limboapi.api.LimboSessionHandler;
import net.elytrium.limboapi.api.event.LoginLimboRegisterEvent;
import net.kyori.adventure.text.Component;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Players are simulated by console lines rather than accepted over the network, so every join,
 * chat, packet, kick and permission that a client or backend would produce is typed in.
 */
public final class Console {
    private final ProxyServer proxy = new ProxyServer();
    private final List<RegisteredServer> backends = new ArrayList<>();

    /**
     * Starts the proxy: backends and plug-ins in place, the plug-in constructed with its data
     * directory under plugins/ in the working directory, then ProxyInitializeEvent.
     */
    public Console(Path workingDirectory, String... args) throws IOException, ReflectiveOperationException {
        for (int index = 0; index < args.length; index++) {
            if (args[index].equals("--plugins")) {
                for (String id : args[++index].split(",")) {
                    this.proxy.getPluginManager().register(id.trim(), null);
                }
            } else {
                String[] backend = args[index].split("[=:]");
                RegisteredServer server = new RegisteredServer(new ServerInfo(backend[0],
                        new InetSocketAddress(backend[1], Integer.parseInt(backend[2]))));
                this.backends.add(server);
                this.proxy.registerServer(server);
            }
        }
        PacketEvents.setAPI(new PacketEvents.Api());
        this.proxy.getPluginManager().register("limboapi", new LimboFactory(this.proxy));
        this.proxy.getPluginManager().register("packetevents", PacketEvents.getAPI());

        JsonObject description;
        try (Reader reader = new InputStreamReader(
                Console.class.getResourceAsStream("/velocity-plugin.json"), StandardCharsets.UTF_8)) {
            description = JsonParser.parseReader(reader).getAsJsonObject();
        }
        String id = description.get("id").getAsString();
        Class<?> mainClass = Class.forName(description.get("main").getAsString());
        Object plugin = Guice.createInjector(binder -> {
            binder.bind(ProxyServer.class).toInstance(this.proxy);
            binder.bind(Logger.class).toInstance(LoggerFactory.getLogger(id));
            binder.bind(Path.class).annotatedWith(DataDirectory.class)
                    .toInstance(workingDirectory.resolve("plugins").resolve(id));
        }).getInstance(mainClass);
        this.proxy.getPluginManager().register(id, plugin);
        this.proxy.registerListener(plugin);
        this.proxy.fire(new ProxyInitializeEvent());
    }

    public static void main(String[] args) throws Exception {
        Console console = new Console(Path.of(""), args);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line = input.readLine();
        while (line != null) {
            try {
                if (!console.handle(line)) {
                    return;
                }
            } catch (RuntimeException | InterruptedException exception) {
                System.out.println("[console] error: " + exception);
            }
            line = input.readLine();
        }
        console.handle("stop");
    }

    /**
     * Runs one console line; false once the proxy has stopped.
     */
    public boolean handle(String line) throws InterruptedException {
        String[] words = line.stripLeading().split(" ", 3);
        String argument = words.length > 2 ? words[2] : null;
        switch (words[0]) {
            case "join" -> join(words[1], argument);
            case "connect" -> this.proxy.connect(player(words[1]), this.proxy.getServer(argument).orElseThrow());
            case "cmd" -> command(source(words[1]), argument);
            case "chat" -> chat(player(words[1]), argument);
            case "tab" -> source(words[1]).show("suggestions: "
                    + String.join(", ", this.proxy.getCommandManager().suggest(source(words[1]), argument)));
            case "kick" -> kick(player(words[1]), argument);
            case "packet" -> PacketEvents.getAPI().getEventManager().receive(
                    new PacketPlayReceiveEvent(player(words[1]), PacketType.Play.Client.valueOf(argument)));
            case "perm" -> player(words[1]).grant(argument);
            case "quit" -> this.proxy.disconnect(player(words[1]), "quit");
            case "wait" -> Thread.sleep((long) (Double.parseDouble(words[1]) * 1000));
            case "stop" -> {
                this.proxy.fire(new ProxyShutdownEvent());
                this.proxy.getScheduler().executor().shutdownNow();
                return false;
            }
            default -> this.proxy.getConsoleCommandSource().show("unknown console command: " + line);
        }
        return true;
    }

    /**
     * Stand-in only, for tests: the proxy that this console drives.
     */
    public ProxyServer proxy() {
        return this.proxy;
    }

    private void join(String username, String serverName) {
        Player player = new Player(username);
        this.proxy.addPlayer(player);
        player.setKickCallback(this.proxy.fire(new LoginLimboRegisterEvent()).getOnKickCallback());
        // Only LoginLimboRegisterEvent, PostLoginEvent and PlayerChooseInitialServerEvent are
        // fired here; Velocity fires PreLoginEvent and LoginEvent first, which listeners here
        // never see.
        this.proxy.fire(new PostLoginEvent(player));
        // With no server named, the first backend given in the arguments is the initial one, not
        // the first of Velocity's configured try list.
        RegisteredServer initial = serverName == null ? this.backends.get(0) : this.proxy.getServer(serverName).orElseThrow();
        this.proxy.fire(new PlayerChooseInitialServerEvent(player, initial)).getInitialServer()
                .ifPresent(server -> this.proxy.connect(player, server));
    }

    /**
     * Inside a limbo the line reaches its handler as chat and as a modern client's command
     * packet; elsewhere CommandExecuteEvent decides whether the registered command runs.
     */
    private void command(CommandSource source, String commandLine) {
        if (source instanceof Player player && player.getLimboPlayer() != null) {
            LimboSessionHandler handler = player.getLimboPlayer().handler();
            handler.onChat("/" + commandLine);
            handler.onGeneric(new ChatCommandPacket(commandLine));
            return;
        }
        if (this.proxy.fire(new CommandExecuteEvent(source, commandLine)).getResult().isAllowed()) {
            this.proxy.getCommandManager().execute(source, commandLine);
        }
    }

    private void chat(Player player, String message) {
        if (player.getLimboPlayer() != null) {
            player.getLimboPlayer().handler().onChat(message);
        } else {
            // Only the player reaches PlayerChatEvent, with no message, and its result is not
            // read; Velocity's event carries the message and its result decides whether the
            // message is forwarded.
            this.proxy.fire(new PlayerChatEvent(player));
        }
    }

    /**
     * The kick goes to the callback set at login; when none takes it, the player is disconnected.
     */
    private void kick(Player player, String reason) {
        RegisteredServer server = player.getCurrentServer().map(ServerConnection::getServer).orElse(null);
        KickedFromServerEvent event = new KickedFromServerEvent(player, server,
                reason == null ? null : Component.text(reason), false);
        Function<KickedFromServerEvent, Boolean> callback = player.getKickCallback();
        // KickedFromServerEvent goes only to LimboAPI's login callback and is never fired to
        // listeners, unlike Velocity, which fires it through its event manager.
        if (callback == null || !callback.apply(event)) {
            this.proxy.disconnect(player, "kicked: " + reason);
        }
    }

    private CommandSource source(String name) {
        return name.equals("console") ? this.proxy.getConsoleCommandSource() : player(name);
    }

    private Player player(String username) {
        return this.proxy.getPlayer(username).orElseThrow(() -> new IllegalArgumentException("no player " + username));
    }

    /**
     * A modern client's chat-command packet, which carries the command without its slash.
     */
    public record ChatCommandPacket(String command) {
    }
}
