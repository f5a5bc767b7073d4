/*
 * Runs the plug-in on a scripted proxy: config supplies a YAML file, start boots it, run feeds
 * steps such as join, perm, cmd, kick, packet and wait, and shown, log and await read what a
 * source was shown or what was logged. Each test drives one edge path: bad arguments, failed
 * reloads, allowlist matching, reconnect patterns, AFK handling and faulty limbo files.
 */
package net.jalnonex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The rules, branches and error paths that the jobs rest on.
 */
final class RulesTest extends ProxyTest {

    @Test
    void sendExplainsBadArguments() throws Exception {
        start();
        // The three bad calls give, in order, usage plus the enabled list, the offline error, then
        // the unknown-limbo error plus the list again, and none of them moves Alex into a limbo.
        run("join Alex", "cmd console jalnonex send Alex", "cmd console jalnonex send Bob limbo",
                "cmd console jalnonex send Alex nope");
        assertEquals(List.of("message: Usage: /jalnonex send <player> <limbo>", "message: Enabled virtual limbos: limbo",
                "message: Player 'Bob' is not online.",
                "message: Unknown or disabled limbo 'nope'. Only enabled virtual limbos are allowed.",
                "message: Enabled virtual limbos: limbo"), shown("console"));
        assertFalse(shown("Alex").contains("entered limbo limbo"));
    }

    @Test
    void reloadNeedsItsNodeAndKeepsLimbosWhenYamlIsBroken() throws Exception {
        config("messages.yml", "command.no-permission: '&cNope'\n");
        start();
        // Alex holds jalnonex.command yet is refused reload, and the refusal uses the
        // no-permission text set above.
        run("join Alex", "perm Alex jalnonex.command", "cmd Alex jalnonex reload");
        assertTrue(shown("Alex").contains("message: Nope"));
        // An unclosed flow list makes the YAML unparsable, so reload fails and logs a stack trace,
        // while the limbo loaded earlier still accepts send.
        config("virtual/limbo.yml", "enabled: [\n");
        run("cmd console jalnonex reload", "cmd console jalnonex send Alex limbo");
        await("console", "Failed to reload JalnoNex. Check console.");
        assertTrue(log().contains("Failed to reload JalnoNex") && log().contains("\tat "), log());
        await("Alex", "entered limbo limbo");
    }

    @Test
    void limboAllowlistIgnoresCaseAndNamespace() throws Exception {
        config("virtual/limbo.yml", "commands: [jalnonex]\n");
        start();
        // Only JALNONEX matches the allowlist and runs; velocity:jalnonex reaches the command
        // manager, which knows no such name, and plain chat is no command, so nothing is blocked.
        run("join Alex", "perm Alex jalnonex.command", "cmd console jalnonex send Alex limbo",
                "cmd Alex JALNONEX", "cmd Alex velocity:jalnonex", "chat Alex jalnonex");
        assertEquals(1, count(source("Alex"), "JalnoNex commands:"));
        assertEquals(1, count(source("Alex"), "unknown command: velocity:jalnonex"));
        assertEquals(0, count(source("Alex"), "blocked"));
    }

    @Test
    void reconnectRegexMatchesWholeReasonAndFallsBackWhenInvalid() throws Exception {
        config("reconnect.yml", "settings: {trigger-message: 'closed|unknown'}\n");
        start();
        // Alex's kick without a reason ends in the fallback limbo, but 'Server closed' does not
        // match closed|unknown as a whole, so Blake leaves the proxy instead.
        run("join Alex", "join Blake", "join Carl", "kick Alex", "kick Blake Server closed");
        await("Alex", "entered limbo fallback");
        assertTrue(console.proxy().getPlayer("Blake").isEmpty());
        // The pattern '(' cannot compile; after reload, any reason, here 'anything', leads to the
        // fallback limbo, and a warning is logged.
        config("reconnect.yml", "settings: {trigger-message: '('}\n");
        run("cmd console jalnonex reload", "kick Carl anything");
        await("Carl", "entered limbo fallback");
        assertTrue(log().contains("Invalid reconnect trigger-message regex"), log());
    }

    @Test
    void afkSkipsExemptKeepsGraceAndFallsBackWhenServerIsDown() throws Exception {
        config("afk.yml", "settings: {check-interval-seconds: 1, idle-time-seconds: 1}\n");
        start();
        run("join Alex lobby", "join Blake", "join Carl", "perm Carl jalnonex.afk.exempt");
        await("Blake", "entered limbo afk");
        // Blake's arm swing right after entering does not end the AFK limbo within 0.5 s.
        run("packet Blake ANIMATION", "wait 0.5");
        assertFalse(shown("Blake").contains("left limbo afk"));
        await("Alex", "entered limbo afk");
        // Rotation packets go out every 0.1 s, for at most 100 tries, until Alex, who came from
        // lobby, lands in the fallback limbo.
        for (int attempt = 0; attempt < 100 && !shown("Alex").contains("entered limbo fallback"); attempt++) {
            run("packet Alex PLAYER_ROTATION", "wait 0.1");
        }
        await("Alex", "entered limbo fallback");
        assertFalse(shown("Carl").contains("entered limbo afk"));
    }

    @Test
    void virtualFilesLoadDespiteBadSchematicsAliasesAndMissingKeys() throws Exception {
        // Four faulty files: a path that leaves the folder, a missing schematic, an alias to no
        // limbo, and an empty file, which send reaches in lowercase as empty.
        config("virtual/out.yml", "world: {schematic: {enabled: true, path: ../afk.yml}}\n");
        config("virtual/missing.yml", "world: {schematic: {enabled: true, path: none.schem}}\n");
        config("virtual/ghost.yml", "alias: nowhere\n");
        config("virtual/Empty.yml", "");
        start();
        run("cmd console jalnonex status", "join Alex", "cmd console jalnonex send Alex empty");
        // All four files still load, and the ignored alias adds no route.
        await("console", "virtual limbos: 4 |     - alias routes: 0");
        await("Alex", "message: You are in limbo.");
        assertTrue(log().contains("Blocked schematic path traversal for ../afk.yml"), log());
        assertTrue(log().contains("Unable to load schematic for limbo missing"), log());
        assertTrue(log().contains("Alias 'nowhere' from ghost.yml ignored"), log());
    }
}
