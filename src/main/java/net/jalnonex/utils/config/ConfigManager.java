/*
 * load() is the only entry point, and it keeps no state between calls, so each call builds a fresh
 * LoadedConfig. It makes sure the virtual/ and schematics/ folders exist. It then reads each file
 * through read(), which lays the file over its classpath defaults with merge(). The merged maps
 * are turned into nested records by small accessors (section, text, flag, number, strings) that
 * cast without checking. So a value of the wrong type throws ClassCastException, an unknown enum
 * name throws IllegalArgumentException, and either one aborts the whole load.
 */
package net.jalnonex.utils.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import net.elytrium.limboapi.api.chunk.Dimension;
import net.elytrium.limboapi.api.file.BuiltInWorldFileType;
import net.elytrium.limboapi.api.player.GameMode;

import org.slf4j.Logger;
import org.yaml.snakeyaml.Yaml;

/**
 * Reads the YAML config files of the data directory: reconnect.yml, afk.yml and one file per
 * virtual limbo under virtual/. A missing file, or a missing virtual/ folder, is first written from
 * the defaults shipped with the plugin, and a key missing from a file takes the value that the
 * shipped file of its kind gives it. Keys are the record members' names in kebab-case.
 */
public final class ConfigManager {
    /**
     * Serves both as the classpath resource that every virtual file is merged with and as the path
     * of the first virtual file, relative to the data directory.
     */
    private static final String VIRTUAL_DEFAULTS = "virtual/limbo.yml";

    private final Logger logger;
    private final Path dataDirectory;

    public ConfigManager(Logger logger, Path dataDirectory) {
        this.logger = logger;
        this.dataDirectory = dataDirectory;
    }

    /**
     * Reads every file afresh. Virtual limbos are keyed by their file name without .yml,
     * lowercased.
     */
    public LoadedConfig load() throws IOException {
        Path virtualDirectory = dataDirectory.resolve("virtual");
        // Defaults are written only when the folder is absent; an existing but empty virtual/
        // folder gives no virtual limbos at all.
        if (Files.notExists(virtualDirectory)) {
            writeDefault(dataDirectory.resolve(VIRTUAL_DEFAULTS), VIRTUAL_DEFAULTS);
        }
        // createDirectories returns the path, which is handed on in LoadedConfig for schematic
        // paths to be resolved against.
        Path schematicsDirectory = Files.createDirectories(dataDirectory.resolve("schematics"));

        // TreeMap keeps the limbos sorted by key.
        Map<String, VirtualServerConfig> virtualServers = new TreeMap<>();
        try (Stream<Path> files = Files.list(virtualDirectory)) {
            // The suffix check is case-sensitive, so "Hub.YML" is skipped, while "Hub.yml" and
            // "hub.yml" both map to key "hub" and the one listed later replaces the other.
            for (Path file : files.filter(path -> path.getFileName().toString().endsWith(".yml")).toList()) {
                String fileName = file.getFileName().toString();
                // Example: "Hub.yml" is 7 characters; dropping the 4 of ".yml" leaves "Hub",
                // lowercased to "hub".
                String key = fileName.substring(0, fileName.length() - ".yml".length()).toLowerCase(Locale.ROOT);
                Map<String, Object> values = read(file, VIRTUAL_DEFAULTS);
                // name falls back to the key only when neither the file nor the shipped defaults
                // give one.
                virtualServers.put(key, new VirtualServerConfig(flag(values, "enabled"),
                        String.valueOf(values.getOrDefault("name", key)),
                        text(values, "alias"), world(section(values, "world")), display(section(values, "display")),
                        strings(values, "commands")));
            }
        }

        // Each of these two files is merged with the shipped resource of the same name, not with
        // the virtual defaults.
        Map<String, Object> reconnect = read(dataDirectory.resolve("reconnect.yml"), "reconnect.yml");
        Map<String, Object> reconnectSettings = section(reconnect, "settings");
        Map<String, Object> afk = read(dataDirectory.resolve("afk.yml"), "afk.yml");
        Map<String, Object> afkSettings = section(afk, "settings");
        return new LoadedConfig(virtualServers,
                new ReconnectConfig(flag(reconnect, "enabled"),
                        new ReconnectSettings(text(reconnectSettings, "trigger-message"),
                                flag(reconnectSettings, "use-limbo"),
                                number(reconnectSettings, "ping-timeout-ms").longValue(),
                                number(reconnectSettings, "check-interval-ms").longValue(),
                                number(reconnectSettings, "join-delay-ms").longValue(),
                                flag(reconnectSettings, "debug")),
                        world(section(reconnect, "world")), display(section(reconnect, "display")),
                        strings(reconnect, "commands"),
                        sound(section(reconnect, "waiting-sound")), sound(section(reconnect, "connecting-sound"))),
                new AfkConfig(flag(afk, "enabled"),
                        new AfkSettings(number(afkSettings, "check-interval-seconds").longValue(),
                                number(afkSettings, "idle-time-seconds").longValue(),
                                text(afkSettings, "exempt-permission"),
                                flag(afkSettings, "use-limbo")),
                        world(section(afk, "world")), display(section(afk, "display")),
                        strings(afk, "commands"),
                        sound(section(afk, "away-sound")), sound(section(afk, "back-sound"))),
                schematicsDirectory);
    }

    /**
     * The file's values laid over those of the shipped defaults; the file is written from them
     * first when it is missing.
     */
    private Map<String, Object> read(Path file, String defaultsResource) throws IOException {
        // A missing file is copied from the defaults and then read back, so it yields exactly the
        // defaults.
        if (Files.notExists(file)) {
            writeDefault(file, defaultsResource);
        }
        Map<String, Object> defaults;
        // Defaults are reparsed from the classpath on every call, so each virtual file is merged
        // against its own fresh copy.
        try (InputStream input = ConfigManager.class.getResourceAsStream("/" + defaultsResource)) {
            defaults = new Yaml().load(input);
        }
        Map<String, Object> values;
        try (Reader reader = Files.newBufferedReader(file)) {
            values = new Yaml().load(reader);
        }
        // An empty file loads as null and gives the defaults unchanged.
        return values == null ? defaults : merge(defaults, values);
    }

    private void writeDefault(Path file, String defaultsResource) throws IOException {
        // Creates virtual/ as well when the first virtual file is written; Files.copy without
        // options would fail on an existing file, and it is only reached when the file is absent.
        Files.createDirectories(file.getParent());
        try (InputStream input = ConfigManager.class.getResourceAsStream("/" + defaultsResource)) {
            Files.copy(input, file);
        }
        logger.info("Wrote default config {}", file);
    }

    /**
     * Sections are merged key by key; a key with no value keeps the default.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> merge(Map<String, Object> defaults, Map<String, Object> values) {
        // LinkedHashMap keeps the defaults' key order and appends keys that only the file has.
        Map<String, Object> merged = new LinkedHashMap<>(defaults);
        values.forEach((key, value) -> {
            Object base = merged.get(key);
            // Example: defaults settings {check-interval-ms: A, debug: false} and file settings
            // {check-interval-ms: 100} merge to {check-interval-ms: 100, debug: false}.
            if (base instanceof Map && value instanceof Map) {
                merged.put(key, merge((Map<String, Object>) base, (Map<String, Object>) value));
            } else if (value != null) {
                merged.put(key, value);
            }
        });
        return merged;
    }

    /**
     * Enum names are uppercased first, so lower-case names in the file match the constants;
     * intValue truncates, so a light level of 2.7 becomes 2.
     */
    private static WorldConfig world(Map<String, Object> values) {
        Map<String, Object> spawn = section(values, "spawn");
        Map<String, Object> schematic = section(values, "schematic");
        return new WorldConfig(
                Dimension.valueOf(text(values, "dimension").toUpperCase(Locale.ROOT)),
                new SpawnPoint(number(spawn, "x").doubleValue(), number(spawn, "y").doubleValue(),
                        number(spawn, "z").doubleValue(), number(spawn, "yaw").floatValue(),
                        number(spawn, "pitch").floatValue()),
                new SchematicConfig(flag(schematic, "enabled"), text(schematic, "path"),
                        BuiltInWorldFileType.valueOf(text(schematic, "type").toUpperCase(Locale.ROOT)),
                        number(schematic, "offset-x").intValue(), number(schematic, "offset-y").intValue(),
                        number(schematic, "offset-z").intValue()),
                number(values, "light-level").intValue(),
                number(values, "world-time").longValue(),
                GameMode.valueOf(text(values, "game-mode").toUpperCase(Locale.ROOT)),
                number(values, "view-distance").intValue(),
                number(values, "simulation-distance").intValue(),
                flag(values, "disable-falling"),
                number(values, "disable-falling-delay-ms").longValue());
    }

    private static DisplayConfig display(Map<String, Object> values) {
        Map<String, Object> onJoin = section(values, "on-join");
        return new DisplayConfig(
                new OnJoinDisplay(text(onJoin, "chat"), title(section(onJoin, "title")),
                        actionBar(section(onJoin, "action-bar"))),
                title(section(values, "title")),
                actionBar(section(values, "action-bar")),
                bossBar(section(values, "boss-bar")));
    }

    private static TitleDisplay title(Map<String, Object> values) {
        return new TitleDisplay(flag(values, "enabled"), strings(values, "titles"), strings(values, "subtitles"),
                number(values, "fade-in-ticks").intValue(), number(values, "stay-ticks").intValue(),
                number(values, "fade-out-ticks").intValue(), number(values, "animation-ticks").intValue());
    }

    private static ActionBarDisplay actionBar(Map<String, Object> values) {
        return new ActionBarDisplay(flag(values, "enabled"), strings(values, "messages"),
                number(values, "interval-ticks").intValue(), number(values, "animation-ticks").intValue());
    }

    private static BossBarDisplay bossBar(Map<String, Object> values) {
        // Unlike strings(), each element must be a YAML number; 1 and 0.5 both become doubles.
        List<Double> progressValues = ((List<?>) values.get("progress-values")).stream()
                .map(value -> ((Number) value).doubleValue())
                .toList();
        return new BossBarDisplay(flag(values, "enabled"), strings(values, "titles"), progressValues,
                strings(values, "colors"), strings(values, "styles"), number(values, "animation-ticks").intValue());
    }

    private static SoundConfig sound(Map<String, Object> values) {
        return new SoundConfig(text(values, "name"), number(values, "volume").floatValue(),
                number(values, "pitch").floatValue());
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> section(Map<String, Object> values, String key) {
        // Unchecked cast of the mapping under the key; null when neither the file nor the defaults
        // have it.
        return (Map<String, Object>) values.get(key);
    }

    private static String text(Map<String, Object> values, String key) {
        // String.valueOf turns a missing value into the text "null", not into null.
        return String.valueOf(values.get(key));
    }

    private static boolean flag(Map<String, Object> values, String key) {
        // A quoted 'true' loads as a String and fails this cast; only YAML booleans pass.
        return (Boolean) values.get(key);
    }

    private static Number number(Map<String, Object> values, String key) {
        // SnakeYAML gives Integer, Long or Double depending on the literal, so callers convert
        // with longValue, intValue or floatValue.
        return (Number) values.get(key);
    }

    private static List<String> strings(Map<String, Object> values, String key) {
        // Each element becomes text, so [1, true] gives ["1", "true"]; a single scalar instead of
        // a list fails the cast.
        return ((List<?>) values.get(key)).stream().map(String::valueOf).toList();
    }

    /**
     * Everything one load read.
     */
    public record LoadedConfig(Map<String, VirtualServerConfig> virtualServers, ReconnectConfig reconnect,
                               AfkConfig afk, Path schematicsDirectory) {
    }

    /**
     * One virtual limbo; the alias names the backend whose players it takes in.
     */
    public record VirtualServerConfig(boolean enabled, String name, String alias, WorldConfig world,
                                      DisplayConfig display, List<String> commands) {
    }

    /**
     * Built in load(); the two sounds come from the waiting-sound and connecting-sound sections.
     */
    public record ReconnectConfig(boolean enabled, ReconnectSettings settings, WorldConfig world,
                                  DisplayConfig display, List<String> commands, SoundConfig waitingSound,
                                  SoundConfig connectingSound) {
    }

    /**
     * triggerMessage is a regex that the whole kick reason must match.
     */
    public record ReconnectSettings(String triggerMessage, boolean useLimbo, long pingTimeoutMs,
                                    long checkIntervalMs, long joinDelayMs, boolean debug) {
    }

    /**
     * Built in load(); the two sounds come from the away-sound and back-sound sections.
     */
    public record AfkConfig(boolean enabled, AfkSettings settings, WorldConfig world, DisplayConfig display,
                            List<String> commands, SoundConfig awaySound, SoundConfig backSound) {
    }

    /**
     * Both timings are in seconds, unlike the millisecond values of ReconnectSettings.
     */
    public record AfkSettings(long checkIntervalSeconds, long idleTimeSeconds, String exemptPermission,
                              boolean useLimbo) {
    }

    /**
     * Built by world(); the integers and longs are taken as the file gives them, with no range
     * check in this class.
     */
    public record WorldConfig(Dimension dimension, SpawnPoint spawn, SchematicConfig schematic, int lightLevel,
                              long worldTime, GameMode gameMode, int viewDistance, int simulationDistance,
                              boolean disableFalling, long disableFallingDelayMs) {
    }

    /**
     * Coordinates come from the spawn section; yaw and pitch are narrowed to float.
     */
    public record SpawnPoint(double x, double y, double z, float yaw, float pitch) {
    }

    /**
     * path is relative to the schematics folder.
     */
    public record SchematicConfig(boolean enabled, String path, BuiltInWorldFileType type, int offsetX,
                                  int offsetY, int offsetZ) {
    }

    public record DisplayConfig(OnJoinDisplay onJoin, TitleDisplay title, ActionBarDisplay actionBar,
                                BossBarDisplay bossBar) {
    }

    /**
     * What is shown once on entering a limbo.
     */
    public record OnJoinDisplay(String chat, TitleDisplay title, ActionBarDisplay actionBar) {
    }

    /**
     * Built by title(); the lists come from Stream.toList and so cannot be modified.
     */
    public record TitleDisplay(boolean enabled, List<String> titles, List<String> subtitles, int fadeInTicks,
                               int stayTicks, int fadeOutTicks, int animationTicks) {
    }

    public record ActionBarDisplay(boolean enabled, List<String> messages, int intervalTicks, int animationTicks) {
    }

    /**
     * progressValues come from bossBar() as doubles; the colour and style names stay as text.
     */
    public record BossBarDisplay(boolean enabled, List<String> titles, List<Double> progressValues,
                                 List<String> colors, List<String> styles, int animationTicks) {
    }

    /**
     * A sound key such as minecraft:block.note_block.pling; a blank name plays nothing.
     */
    public record SoundConfig(String name, float volume, float pitch) {
    }
}
