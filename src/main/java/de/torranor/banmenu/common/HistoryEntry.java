/*
 * Holds one punishment-history record as plain data: the punished player's UUID and name, the
 * punishment type and reason, the admin's UUID and name, and two timestamps. Every field is final
 * and set only by the constructor, and each getter returns its field unchanged, so an entry never
 * changes after it is created.
 */
package de.torranor.banmenu.common;

import java.util.UUID;

/**
 * Ein Eintrag in der Strafen-History eines Spielers
 */
public class HistoryEntry {

    private final int id;
    private final UUID uuid;
    private final String name;
    private final PunishmentType type;
    private final String reason;
    private final UUID admin;
    private final String adminName;
    private final long createdAt;
    /**
     * The constructor stores both timestamps as given; it does not compare them or derive one from
     * the other.
     */
    private final long expiresAt;

    public HistoryEntry(int id, UUID uuid, String name, PunishmentType type, String reason,
                        UUID admin, String adminName, long createdAt, long expiresAt) {
        this.id = id;
        this.uuid = uuid;
        this.name = name;
        this.type = type;
        this.reason = reason;
        this.admin = admin;
        this.adminName = adminName;
        this.createdAt = createdAt;
        this.expiresAt = expiresAt;
    }

    public int getId() {
        return id;
    }

    public UUID getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public PunishmentType getType() {
        return type;
    }

    public String getReason() {
        return reason;
    }

    public UUID getAdmin() {
        return admin;
    }

    public String getAdminName() {
        return adminName;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public long getExpiresAt() {
        return expiresAt;
    }
}
