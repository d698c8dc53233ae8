/*
 * Abstract base for platform punishment handling: it keeps the database, config and IP managers
 * for subclasses and declares ban, mute, kick, unban and unmute operations, mostly as overload
 * pairs (a numeric punishment id versus a reason plus seconds). It supplies two helpers for those
 * subclasses: turning a duration into an absolute expiry time, and deriving an escalation level
 * from how many earlier history entries share a type.
 */
package de.torranor.banmenu.common;

import java.util.List;
import java.util.UUID;

/**
 * Abstrakte Basisklasse für Punishment-Management.
 */
public abstract class PunishmentManager {

    /**
     * Set once by the constructor and read by subclasses and the helpers below.
     */
    protected DatabaseManager databaseManager;
    protected ConfigManager configManager;
    protected IPManager ipManager;

    public PunishmentManager(DatabaseManager databaseManager, ConfigManager configManager, IPManager ipManager) {
        this.databaseManager = databaseManager;
        this.configManager = configManager;
        this.ipManager = ipManager;
    }

    public abstract void banPlayer(UUID playerUuid, String playerName, String ip, int punishmentId, UUID operatorUuid, String operatorName);
    
    // Ban mit Grund und Dauer in Sekunden statt einer ID
    public abstract void banPlayer(UUID playerUuid, String playerName, String ip, String grund, long dauerSekunden, UUID operatorUuid, String operatorName);

    public abstract void unbanPlayer(UUID playerUuid, UUID operatorUuid, String operatorName);
    public abstract void unbanPlayer(UUID playerUuid, int punishmentId, UUID operatorUuid, String operatorName);

    public abstract boolean isBanned(UUID playerUuid);

    public abstract String getBanReason(UUID playerUuid);

    public abstract long getBanExpiresAt(UUID playerUuid);

    public abstract void mutePlayer(UUID playerUuid, String playerName, int punishmentId, UUID operatorUuid, String operatorName);
    
    // Mute mit Grund und Dauer in Sekunden statt einer ID
    public abstract void mutePlayer(UUID playerUuid, String playerName, String grund, long dauerSekunden, UUID operatorUuid, String operatorName);

    public abstract void unmutePlayer(UUID playerUuid, UUID operatorUuid, String operatorName);
    public abstract void unmutePlayer(UUID playerUuid, int punishmentId, UUID operatorUuid, String operatorName);

    public abstract boolean isMuted(UUID playerUuid);

    public abstract String getMuteReason(UUID playerUuid);

    public abstract long getMuteExpiresAt(UUID playerUuid);

    public abstract void kickPlayer(UUID playerUuid, String playerName, String grund, UUID operatorUuid, String operatorName);
    
    public abstract void kickPlayer(UUID playerUuid, String playerName, UUID operatorUuid, String operatorName);

    /**
     * Berechnet die Ablauf-Zeit für einen Punishment
     * Gibt -1 zurück für permanent
     */
    protected long calculateExpiresAt(long dauerSekunden) {
        // -1 is the permanent sentinel and must pass through unchanged; multiplied, it would
        // become one second before now, an already expired time.
        if (dauerSekunden == -1L) {
            return -1L;
        }
        // Returns epoch milliseconds: 3600 seconds requested at time T yields T + 3,600,000.
        return System.currentTimeMillis() + (dauerSekunden * 1000L);
    }

    /**
     * Bestimmt die nächste Stufe basierend auf der Anzahl der vorherigen Strafen des gleichen Typs
     */
    protected int getNextPunishmentLevel(UUID playerUuid, PunishmentType type) {
        // Escalation needs both flags; if either is off, every punishment is level 1.
        if (!configManager.getConfigBoolean("multi-level.enabled") || 
            !configManager.getConfigBoolean("multi-level.auto-escalate")) {
            return 1;
        }

        try {
            List<HistoryEntry> history = databaseManager.getHistory(playerUuid);
            // Counts all entries of the same type, so two earlier BAN entries give level 3; UNBAN
            // is a separate type and does not lower the count.
            int count = 0;
            for (HistoryEntry entry : history) {
                if (entry.getType() == type) {
                    count++;
                }
            }
            return count + 1;
        } catch (Exception e) {
            // Any failure while loading the history is printed and treated as a first offence,
            // level 1.
            e.printStackTrace();
            return 1;
        }
    }
}
