/*
 * Event kinds; escalation counting matches history entries by these values.
 */
package de.torranor.banmenu.common;

public enum PunishmentType {
    BAN,
    MUTE,
    KICK,
    UNBAN,
    UNMUTE,
    VPN,
    TICKET,
    HISTORY_DELETED
}
