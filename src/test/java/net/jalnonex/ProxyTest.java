/*
 * JUnit gives each test a fresh temporary directory. Before each test, stderr is redirected into a
 * buffer that log() reads, survival listens on a free loopback port, and a second free port is
 * reserved for lobby and released at once. Nothing listens on the lobby port until bringLobbyUp()
 * binds it. start() passes both backends to the Console as name=host:port arguments, followed by
 * any extra ones. After each test the console is stopped, the sockets are closed and stderr is
 * restored.
 */
package net.jalnonex;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.velocitypowered.api.command.CommandSource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.Console;

/**
 * Runs the plugin on the stand-in proxy from stubs/, as its console would, with the backend
 * survival up and lobby down, and keeps what the plugin logs.
 */
abstract class ProxyTest {
    /**
     * The Console uses this as its root; the plugin's files live under plugins/jalnonex.
     */
    @TempDir
    Path directory;
    Console console;
    ServerSocket survival;
    ServerSocket lobby;
    int lobbyPort;
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private PrintStream standardError;

    @BeforeEach
    void openBackends() throws IOException {
        standardError = System.err;
        // Autoflush makes logged lines visible to log() as soon as they are written.
        System.setErr(new PrintStream(log, true));
        survival = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // Port 0 picks a free port; closing the socket at once leaves the port unbound, so
        // connections to lobby fail until bringLobbyUp().
        try (ServerSocket reserved = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            lobbyPort = reserved.getLocalPort();
        }
    }

    @AfterEach
    void stop() throws Exception {
        // Null when a test has already stopped the console itself.
        if (console != null) {
            console.handle("stop");
        }
        survival.close();
        if (lobby != null) {
            lobby.close();
        }
        System.setErr(standardError);
    }

    void config(String file, String yaml) throws IOException {
        // The plugin's data folder, so a file written before start() is read instead of the
        // shipped default being written.
        Path path = directory.resolve("plugins/jalnonex").resolve(file);
        Files.createDirectories(path.getParent());
        Files.writeString(path, yaml);
    }

    void start(String... extraArguments) throws Exception {
        String[] arguments = new String[extraArguments.length + 2];
        arguments[0] = "survival=localhost:" + survival.getLocalPort();
        arguments[1] = "lobby=localhost:" + lobbyPort;
        System.arraycopy(extraArguments, 0, arguments, 2, extraArguments.length);
        console = new Console(directory, arguments);
    }

    void run(String... lines) throws InterruptedException {
        for (String line : lines) {
            console.handle(line);
        }
    }

    void bringLobbyUp() throws IOException {
        lobby = new ServerSocket(lobbyPort, 50, InetAddress.getLoopbackAddress());
    }

    String log() {
        return log.toString();
    }

    CommandSource source(String name) {
        return name.equals("console")
                ? console.proxy().getConsoleCommandSource()
                : console.proxy().getPlayer(name).orElseThrow();
    }

    List<String> shown(String name) {
        return source(name).shown();
    }

    long count(CommandSource source, String text) {
        return source.shown().stream().filter(line -> line.contains(text)).count();
    }

    /**
     * Waits up to ten seconds for the source to have been shown the text that many times.
     */
    void await(CommandSource source, String text, long times) throws InterruptedException {
        // 200 checks at 50 ms make the ten seconds; the count is checked before each sleep.
        for (int attempt = 0; count(source, text) < times; attempt++) {
            if (attempt == 200) {
                fail("'" + text + "' not shown " + times + " times in " + source.shown());
            }
            Thread.sleep(50);
        }
    }

    void await(String name, String text) throws InterruptedException {
        await(source(name), text, 1);
    }
}
