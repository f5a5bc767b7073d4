/*
 * Stand-in for LimboAPI's BuiltInWorldFileType (stubs/): the schematic formats.
 */
package net.elytrium.limboapi.api.file;

public enum BuiltInWorldFileType {
    SCHEMATIC,
    WORLDEDIT_SCHEM,
    STRUCTURE
}
