/*
 * Stand-in for the Velocity API's @Dependency (stubs/): a plug-in that must load first.
 */
package com.velocitypowered.api.plugin;

public @interface Dependency {
    String id();
}
