/*
 * Bundles a created limbo with the world config, display config and command set that apply inside
 * it; AfkHandler disposes the limbo through this object.
 */
package net.jalnonex.utils;

import java.util.Set;

import net.elytrium.limboapi.api.Limbo;
import net.jalnonex.utils.config.ConfigManager;

public final class LimboDefinition {
    public final Limbo limbo;
    public final ConfigManager.WorldConfig world;
    public final ConfigManager.DisplayConfig display;
    public final Set<String> commands;

    public LimboDefinition(Limbo limbo, ConfigManager.WorldConfig world, ConfigManager.DisplayConfig display,
                           Set<String> commands) {
        this.limbo = limbo;
        this.world = world;
        this.display = display;
        this.commands = commands;
    }
}
