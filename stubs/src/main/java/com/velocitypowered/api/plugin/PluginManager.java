/*
 * Stand-in for the Velocity API's PluginManager (stubs/): the plug-ins present, by id.
 */
package com.velocitypowered.api.plugin;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public final class PluginManager {
    private final Map<String, PluginContainer> plugins = new ConcurrentHashMap<>();

    public Optional<PluginContainer> getPlugin(String id) {
        return Optional.ofNullable(this.plugins.get(id));
    }

    /**
     * Stand-in only: marks a plug-in as present; its instance may be null.
     */
    public void register(String id, Object instance) {
        this.plugins.put(id, new PluginContainer(instance));
    }
}
