/*
 * Stand-in for the Velocity API's @Plugin (stubs/): a plug-in's main class and its metadata.
 */
package com.velocitypowered.api.plugin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
public @interface Plugin {
    String id();

    String name() default "";

    String version() default "";

    Dependency[] dependencies() default {};
}
