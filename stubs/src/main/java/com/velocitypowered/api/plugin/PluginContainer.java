/*
 * Stand-in for the Velocity API's PluginContainer (stubs/): a loaded plug-in and its instance.
 */
package com.velocitypowered.api.plugin;

import java.util.Optional;

public final class PluginContainer {
    private final Object instance;

    public PluginContainer(Object instance) {
        this.instance = instance;
    }

    public Optional<?> getInstance() {
        return Optional.ofNullable(this.instance);
    }
}
