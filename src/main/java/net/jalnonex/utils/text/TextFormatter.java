package net.jalnonex.utils.text;

import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/**
 * Turns config text with & colour codes into components and components back into plain text, and
 * reads the root of a typed command line.
 */
public final class TextFormatter {

    /**
     * Applies & colour codes; null gives an empty component.
     */
    public Component deserialize(String text) {
        return text == null ? Component.empty() : LegacyComponentSerializer.legacyAmpersand().deserialize(text);
    }

    /**
     * The text of a component without its formatting.
     */
    public String flatten(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    /**
     * The first word of a command line without a leading slash, lowercased; "/Spawn now" gives
     * "spawn".
     */
    public String normalizeCommandRoot(String commandLine) {
        String trimmed = commandLine.trim();
        String withoutSlash = trimmed.startsWith("/") ? trimmed.substring(1) : trimmed;
        return withoutSlash.split("\\s+", 2)[0].toLowerCase(Locale.ROOT);
    }

    /**
     * The root without a namespace prefix; "velocity:server" gives "server".
     */
    public String stripCommandNamespace(String commandRoot) {
        return commandRoot.substring(commandRoot.indexOf(':') + 1);
    }
}
