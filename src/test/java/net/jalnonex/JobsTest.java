/*
 * Tests that need a config file write it before start(), so the first load reads it, or after
 * start() followed by a reload command. Each test then feeds script lines such as join, cmd,
 * connect, kick, packet, tab, wait and quit to the console through run(). It checks the texts
 * shown to a named player or the console, mostly with await() because the plugin reacts
 * asynchronously.
 */
package net.jalnonex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import com.velocitypowered.api.command.CommandSource;

import org.junit.jupiter.api.Test;

/**
 * One test per job of the plugin, driven through the stand-in proxy's console.
 */
final class JobsTest extends ProxyTest {
    /**
     * A virtual limbo named hub that takes in players bound for backend lobby and allows only
     * /jalnonex inside; every other key comes from the shipped defaults.
     */
    private static final String HUB = "name: hub\nalias: lobby\ncommands: [jalnonex]\n";

    @Test
    void startWritesDefaultsAndLoads() throws Exception {
        start();
        assertTrue(Files.exists(directory.resolve("plugins/jalnonex/virtual/limbo.yml")));
        assertTrue(Files.exists(directory.resolve("plugins/jalnonex/afk.yml")));
        // With no files written beforehand, the only virtual limbo is the default limbo.yml and no
        // alias is set; the text comes from stderr, which ProxyTest captures.
        assertTrue(log().contains("Loaded JalnoNex: virtual=1, aliases=0, reconnect=true, afk=true"), log());
    }

    @Test
    void helpListsSubcommands() throws Exception {
        start();
        run("cmd console jalnonex", "cmd console jalnonex nope");
        // Both the bare command and the unknown subcommand "nope" print the help, hence two of
        // each line.
        assertEquals(2, count(source("console"), "/jalnonex reload"));
        assertEquals(2, count(source("console"), "/jalnonex send"));
    }

    @Test
    void reloadAppliesEditedFiles() throws Exception {
        start();
        // Written after start, so only the reload picks it up, and status then reports one alias
        // route.
        config("virtual/hub.yml", HUB);
        run("cmd console jalnonex reload", "cmd console jalnonex status");
        await("console", "JalnoNex reloaded.");
        await("console", "alias routes: 1");
    }

    @Test
    void diagnosticsCountsAndIntegrations() throws Exception {
        // These arguments make both integrations present, so status reports them.
        start("--plugins", "viaversion,librelogin");
        run("join Alex", "cmd console jalnonex send Alex limbo", "cmd console jalnonex status");
        await("console", "virtual limbos: 1 |     - alias routes: 0");
        await("console", "active limbo sessions: 1 |     - pending initial aliases: 0");
        await("console", "ViaVersion: present");
        await("console", "LibreLogin: present (loaded)");
    }

    @Test
    void sendPutsPlayerIntoLimbo() throws Exception {
        start();
        run("join Alex", "cmd console jalnonex send Alex limbo");
        await("Alex", "entered limbo limbo");
        await("Alex", "You were sent to limbo limbo by an administrator.");
        await("console", "Sent Alex to limbo limbo.");
    }

    @Test
    void tabCompletesSubcommandsAndPlayers() throws Exception {
        start();
        run("join Alex", "join Blake", "tab console jalnonex s", "tab console jalnonex send A");
        assertEquals("suggestions: send", shown("console").get(0));
        assertEquals("suggestions: Alex", shown("console").get(1));
    }

    @Test
    void aliasRoutesJoinAndConnect() throws Exception {
        // Alex joins straight to lobby and Blake connects there later; both are routed into hub
        // instead, and Alex is never connected to lobby.
        config("virtual/hub.yml", HUB);
        start();
        run("join Alex lobby", "join Blake", "connect Blake lobby");
        await("Alex", "entered limbo hub");
        await("Blake", "entered limbo hub");
        assertFalse(shown("Alex").contains("connected to lobby"));
    }

    @Test
    void connectLeavesLimbo() throws Exception {
        start();
        run("join Alex", "cmd console jalnonex send Alex limbo", "connect Alex survival");
        await("Alex", "left limbo limbo");
        // Twice: once on joining and once on leaving limbo.
        await(source("Alex"), "connected to survival", 2);
    }

    @Test
    void limboRunsAllowlistedCommandOnceAndBlocksOthers() throws Exception {
        config("virtual/hub.yml", HUB);
        start();
        // The permission lets /jalnonex pass the plugin's check, so the help appearing once shows
        // the allowlisted command ran exactly once.
        run("join Alex lobby", "perm Alex jalnonex.command", "cmd Alex jalnonex", "cmd Alex spawn");
        assertEquals(1, count(source("Alex"), "JalnoNex commands:"));
        await("Alex", "This command is blocked while you are in limbo.");
    }

    @Test
    void displayAnimatesEveryElement() throws Exception {
        // Each animated element has two entries, so every await in the loop below proves that a
        // later frame was shown.
        config("virtual/limbo.yml", "display:\n"
                + "  on-join: {chat: '&aHello'}\n"
                + "  title: {enabled: true, titles: [T1, T2], subtitles: [S], animation-ticks: 1}\n"
                + "  action-bar: {enabled: true, messages: [A1, A2], interval-ticks: 1, animation-ticks: 0}\n"
                + "  boss-bar: {enabled: true, titles: [B1, B2], progress-values: [0.5], colors: [blue],"
                + " styles: [solid], animation-ticks: 1}\n");
        start();
        run("join Alex", "cmd console jalnonex send Alex limbo");
        await("Alex", "message: Hello");
        await("Alex", "boss bar shown: B1");
        for (String frame : new String[] {"title: T1 / S", "title: T2 / S", "action bar: A1", "action bar: A2", "boss bar: B2"}) {
            await("Alex", frame);
        }
    }

    @Test
    void reconnectWaitsForKickingBackend() throws Exception {
        // Short intervals keep the waits brief; lobby is down, so Alex's reconnect keeps waiting,
        // while Blake's reason does not match the trigger and he is not kept (checked at the end).
        config("reconnect.yml", "settings: {check-interval-ms: 100, join-delay-ms: 100, ping-timeout-ms: 200}\n");
        start();
        run("join Alex lobby", "join Blake", "kick Alex Server closed", "kick Blake You are banned");
        CommandSource alex = source("Alex");
        await("Alex", "entered limbo fallback");
        // Two waiting sounds show the check ran at least twice while lobby was down; the one
        // connection to lobby so far is the initial join.
        await(alex, "sound: minecraft:block.note_block.hat", 2);
        assertEquals(1, count(alex, "connected to lobby"));
        bringLobbyUp();
        await(alex, "connected to lobby", 2);
        assertTrue(alex.shown().contains("sound: minecraft:entity.player.levelup"));
        assertTrue(console.proxy().getPlayer("Blake").isEmpty());
    }

    @Test
    void afkMovesIdlePlayerAndWakesOnLook() throws Exception {
        // A one-second check and idle time move Alex to the afk limbo soon after he joins.
        config("afk.yml", "settings: {check-interval-seconds: 1, idle-time-seconds: 1}\n");
        start();
        run("join Alex");
        await("Alex", "entered limbo afk");
        await("Alex", "sound: minecraft:block.note_block.bass");
        CommandSource alex = source("Alex");
        // Up to 100 rotations, 0.1 s apart, stopping as soon as he is back on survival.
        for (int attempt = 0; attempt < 100 && count(alex, "connected to survival") < 2; attempt++) {
            run("packet Alex PLAYER_ROTATION", "wait 0.1");
        }
        await(alex, "connected to survival", 2);
        await("Alex", "sound: minecraft:block.note_block.pling");
    }

    @Test
    void positionPacketsDoNotWakeButActionsDo() throws Exception {
        config("afk.yml", "settings: {check-interval-seconds: 1, idle-time-seconds: 1}\n");
        start();
        run("join Alex");
        // 50 rotations spaced 0.05 s apart, about 2.5 s in all, keep Alex active past the
        // one-second idle time.
        for (int packet = 0; packet < 50; packet++) {
            run("packet Alex PLAYER_ROTATION", "wait 0.05");
        }
        assertFalse(shown("Alex").contains("entered limbo afk"));
        await("Alex", "entered limbo afk");
        // A position packet alone leaves him in limbo, shown by the survival count staying at 1.
        run("wait 3.2", "packet Alex PLAYER_POSITION", "wait 0.5");
        assertEquals(1, count(source("Alex"), "connected to survival"));
        run("packet Alex ANIMATION");
        await(source("Alex"), "connected to survival", 2);
    }

    @Test
    void quitClosesSessionAndStopDisposesLimbos() throws Exception {
        // The boss bar is enabled, so quitting must hide it from the player.
        config("virtual/limbo.yml", "display:\n  boss-bar: {enabled: true, titles: [B1]}\n");
        start();
        run("join Alex", "cmd console jalnonex send Alex limbo");
        CommandSource alex = source("Alex");
        CommandSource proxyConsole = source("console");
        run("quit Alex", "cmd console jalnonex status", "stop");
        // Cleared so that ProxyTest.stop does not send stop a second time.
        console = null;
        assertTrue(alex.shown().contains("boss bar hidden: B1"));
        assertTrue(proxyConsole.shown().stream().anyMatch(line -> line.contains("active limbo sessions: 0")));
        assertTrue(proxyConsole.shown().containsAll(List.of("limbo limbo disposed", "limbo afk disposed")));
    }
}
