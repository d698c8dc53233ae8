/*
 * Enumerates the server and proxy platforms as constants.
 */
package de.torranor.banmenu.common;

public enum Platform {
    SPIGOT,
    PAPER,
    BUNGEECORD,
    WATERFALL,
    VELOCITY
}
