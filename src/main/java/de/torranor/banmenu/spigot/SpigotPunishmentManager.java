/*
 * Applies bans, mutes, kicks, unbans and unmutes on a Spigot server and exposes lookups of the
 * current ban or mute record. Each action checks module switches, the acting admin's permissions
 * and the target's bypass permission before anything is written. It then writes the ban, mute,
 * history and log records through the shared database manager, notifies Discord when the plugin is
 * a BanMenu with a Discord manager, and kicks or messages the target if online. The ID-based ban
 * and mute overloads choose an escalation level from the target's history, pass the punishment ID
 * to the private overloads, and store the chosen level only after the punishment is written.
 */
package de.torranor.banmenu.spigot;

import de.torranor.banmenu.common.ConfigManager;
import de.torranor.banmenu.common.DatabaseManager;
import de.torranor.banmenu.common.HistoryEntry;
import de.torranor.banmenu.common.IPManager;
import de.torranor.banmenu.common.PunishmentID;
import de.torranor.banmenu.common.PunishmentLevelConfig;
import de.torranor.banmenu.common.PunishmentManager;
import de.torranor.banmenu.common.PunishmentType;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Inherits databaseManager, configManager and helpers such as calculateExpiresAt from
 * PunishmentManager; this subclass adds the Bukkit player lookups, permission checks and player
 * feedback.
 */
public class SpigotPunishmentManager extends PunishmentManager {
    /**
     * Used for logging and server access, and cast to BanMenu when that type is available to reach
     * the Discord and prefix managers.
     */
    private Plugin plugin;

    public SpigotPunishmentManager(DatabaseManager databaseManager, ConfigManager configManager, IPManager ipManager, Plugin plugin) {
        super(databaseManager, configManager, ipManager);
        this.plugin = plugin;
    }

    /**
     * Bans by configured ID: it validates the ID and permissions, rejects targets already banned,
     * picks a level, derives the duration from it, records the ban with the ID, then stores the
     * level. Every refusal tells the admin and returns without writing anything.
     */
    @Override
    public void banPlayer(UUID target, String targetName, String ip, int id, UUID admin, String adminName) {
        // Requesting a BAN entry and then re-checking the type means an ID configured for another
        // punishment type is reported as not found.
        PunishmentID punishmentID = configManager.getPunishmentID(id, PunishmentType.BAN);
        if (punishmentID == null || punishmentID.getType() != PunishmentType.BAN) {
            sendAdminMessage(admin, configManager.getMessage("id-not-found", Map.of("id", String.valueOf(id))));
            return;
        }

        // Set right after the ban is written so the catch block can tell whether an exception came
        // from saving the level or from an earlier step.
        boolean banned = false;
        try {
            if (!hasBanPermission(admin, id)) {
                sendAdminMessage(admin, configManager.getMessage("no-permission"));
                return;
            }

            // Prüfe ob Spieler bereits gebannt ist
            if (databaseManager.isBanned(target)) {
                String message = configManager.getMessage("ban-already-banned", Map.of("player", targetName));
                sendAdminMessage(admin, message);
                return;
            }

            String reason = punishmentID.getReason();
            // The count matches history rows by reason text and type, not by ID, so two IDs
            // sharing a reason count toward each other's escalation.
            int historyCount = databaseManager.getHistoryCountForPunishmentId(target, reason, PunishmentType.BAN);
            
            // Worked example with levels {1,2,3}: no history gives level 1; two prior bans try
            // level 3 and use it unless it needs admin rights the admin lacks, in which case level
            // 2 is kept; three prior bans find no level 4 and fall back to the highest key, 3.
            int levelToUse;
            if (punishmentID.hasLevels()) {
                if (historyCount == 0) {
                    // Erstes Ban = Level 1
                    levelToUse = 1;
                } else {
                    // Versuche das nächste Level (historyCount + 1)
                    int nextLevel = historyCount + 1;
                    // A null config means historyCount + 1 is beyond the configured levels.
                    PunishmentLevelConfig nextLevelConfig = punishmentID.getLevel(nextLevel);
                    
                    if (nextLevelConfig != null) {
                        // Nächstes Level existiert, prüfe Permission
                        if (punishmentID.requiresAdminPermission(nextLevel)) {
                            // Nächstes Level erfordert Admin-Recht, prüfe Permission
                            if (!hasAdminPermission(admin, PunishmentType.BAN)) {
                                // Kein Admin-Recht, bleibe auf aktuellem Level (historyCount)
                                levelToUse = historyCount;
                            } else {
                                // Admin-Recht vorhanden, nutze nächstes Level
                                levelToUse = nextLevel;
                            }
                        } else {
                            // Nächstes Level erfordert keine Admin-Rechte, nutze es
                            levelToUse = nextLevel;
                        }
                    } else {
                        // Kein nächstes Level vorhanden, bleibe auf dem höchsten verfügbaren Level
                        int maxLevel = punishmentID.getLevels().keySet().stream()
                            .mapToInt(Integer::intValue)
                            .max()
                            .orElse(1);
                        // orElse(1) only applies if hasLevels() is true while the level map is
                        // empty.
                        levelToUse = maxLevel;
                    }
                }
            } else {
                // IDs without levels always count as level 1, used only for the admin-permission
                // check below; the duration then comes from getDuration().
                levelToUse = 1;
            }

            // Vorgegebenes Level (Eskalation aus einem Mute mit ban-level) gilt, wenn es höher ist
            levelToUse = Math.max(levelToUse, databaseManager.getPunishmentLevel(target, id));

            // Checked again after the Math.max merge because a stored level, for example 3 set by
            // a mute escalation, can lift a level-1 ban to a level that needs admin rights.
            if (punishmentID.requiresAdminPermission(levelToUse) && !hasAdminPermission(admin, PunishmentType.BAN)) {
                sendAdminMessage(admin, configManager.getMessage("no-permission"));
                return;
            }

            // Bypass-Prüfung nur wenn Spieler definitiv nicht gebannt ist
            if (hasBypassPermission(target, "banmenu.ban.bypass")) {
                // The bypass check runs after the already-banned check, so an existing ban is
                // reported first even for a protected player.
                String message = configManager.getMessage("bypass-protected", Map.of("player", targetName));
                sendAdminMessage(admin, message);
                return;
            }

            // With levels, the duration comes from the chosen level; a value of -1 is later
            // treated as permanent.
            long duration;
            if (punishmentID.hasLevels()) {
                duration = punishmentID.getDurationForLevel(levelToUse);
            } else {
                duration = punishmentID.getDuration();
            }

            // The private overload receives the ID so the ban record stores it; unbanPlayer later
            // reads it back to reset the level and check unban rights.
            banPlayer(target, targetName, ip, reason, duration, id, admin, adminName);
            banned = true;

            // Speichere Level nach dem Ban
            if (punishmentID.hasLevels()) {
                // Saved only after the ban is written, so a refused or failed ban never raises the
                // stored level.
                databaseManager.setPunishmentLevel(target, id, levelToUse);
            }
        } catch (Exception e) {
            // Any exception in the ID-based path is logged and then handled by the fallback below,
            // unless the ban was already written.
            plugin.getLogger().severe("Fehler beim Bannen von " + targetName + " mit ID " + id + ": " + e.getMessage());
            e.printStackTrace();
            if (banned) {
                // Returning here avoids a second ban record when only setPunishmentLevel failed.
                return; // Ban ist bereits erfolgt, nur das Level wurde nicht gespeichert
            }

            // Fallback: Normaler Ban ohne Punishment-Overwrite
            String reason = punishmentID.getReason();
            // The fallback uses the level-1 duration and the public overload, which stores no
            // punishment ID, so no level is tied to this ban.
            long duration = punishmentID.hasLevels() ? punishmentID.getDurationForLevel(1) : punishmentID.getDuration();
            banPlayer(target, targetName, ip, reason, duration, admin, adminName);
        }
    }

    /**
     * Direct bans with a free-text reason carry a null punishment ID, so unbanning them skips the
     * level reset.
     */
    @Override
    public void banPlayer(UUID target, String targetName, String ip, String reason, long duration, UUID admin, String adminName) {
        banPlayer(target, targetName, ip, reason, duration, null, admin, adminName);
    }

    /**
     * Shared write path for both ban overloads: it checks the module switch and target bypass,
     * then writes ban, history and log records before Discord, IP tracking and the kick. A failure
     * mid-way is only logged, so records already written stay in place.
     */
    private void banPlayer(UUID target, String targetName, String ip, String reason, long duration, Integer punishmentId, UUID admin, String adminName) {
        // With the ban module off the call returns silently; the admin gets no message.
        if (!configManager.getConfigBoolean("modules.ban")) {
            return;
        }

        // Bypass-Prüfung für direkte ban Aufrufe
        if (hasBypassPermission(target, "banmenu.ban.bypass")) {
            // Repeats the bypass check because the public reason-based overload reaches this
            // method without the ID path's checks.
            String message = configManager.getMessage("ban-already-banned", Map.of("player", targetName));
            sendAdminMessage(admin, message);
            return;
        }

        try {
            // The same expiresAt is written to both the ban and history records so they agree.
            long expiresAt = calculateExpiresAt(duration);
            databaseManager.addBan(target, targetName, ip, reason, punishmentId, admin, adminName, expiresAt);
            databaseManager.addHistory(target, targetName, PunishmentType.BAN, reason, admin, adminName, expiresAt);
            databaseManager.addLog(target, targetName, PunishmentType.BAN, reason, admin, adminName);

            //Discord
            if (plugin instanceof BanMenu && ((BanMenu) plugin).getDiscordManager() != null) {
                // The Discord text shows the time left from now, computed in seconds from
                // expiresAt; a duration of -1 is sent as "Permanent".
                String durationStr = duration == -1 ? "Permanent" : formatDuration((expiresAt - System.currentTimeMillis()) / 1000);
                ((BanMenu) plugin).getDiscordManager().sendPunishment("ban", targetName, reason, adminName, durationStr);
                
                // Handle Cross-Ban for permanent bans
                if (duration == -1 && ((BanMenu) plugin).getDiscordManager().isCrossBanEnabled()) {
                    ((BanMenu) plugin).getDiscordManager().handleCrossBan(target, targetName, reason);
                }
            }

            // IP tracking
            if (configManager.getConfigBoolean("modules.ip-tracking") && ip != null) {
                // Runs only when the IP-tracking module is enabled and an address was supplied;
                // mute escalations pass null for offline targets, so no IP is recorded for them.
                databaseManager.addIP(target, ip);
            }

            // Only online players are kicked; offline players are caught by the stored ban record,
            // which this class does not enforce on join.
            Player player = Bukkit.getPlayer(target);
            if (player != null) {
                String formattedAdmin = formatAdminName(admin, adminName);
                String message = getBanMessage(reason, formattedAdmin, duration, expiresAt);
                player.kickPlayer(message);
            }

            // Success is reported even when the target was offline and nothing was kicked.
            String adminMessage = configManager.getMessage("ban-success", Map.of("player", targetName));
            sendAdminMessage(admin, adminMessage);
        } catch (Exception e) {
            // Failures are logged but the admin receives no message.
            plugin.getLogger().severe("Fehler beim Bannen von " + targetName + ": " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * An id of -1 fails the id > 0 test, so the caller's rights are checked against the ban's own
     * punishment ID.
     */
    @Override
    public void unbanPlayer(UUID target, UUID admin, String adminName) {
        unbanPlayer(target, -1, admin, adminName);
    }

    /**
     * Lifts the current ban after checking rights, records an UNBAN history entry, resets the
     * escalation level of the removed ban's ID, and triggers the Discord cross-unban for permanent
     * bans.
     */
    @Override
    public void unbanPlayer(UUID target, int id, UUID admin, String adminName) {
        try {
            // Reports not-banned using a name resolved through getPlayerName's lookup chain.
            if (!databaseManager.isBanned(target)) {
                String message = configManager.getMessage("unban-not-banned", Map.of("player", getPlayerName(target)));
                sendAdminMessage(admin, message);
                return;
            }

            // Hole die Punishment-ID vor dem Entfernen
            Integer currentPunishmentId = databaseManager.getBanPunishmentId(target);

            PunishmentID unbanID = null;
            // Default history reason when no unban ID is given; a valid unban ID replaces it with
            // its configured reason.
            String reason = "Entbannt von " + adminName;
            
            // A positive id selects a configured UNBAN entry; the type re-check rejects IDs
            // configured for other types.
            if (id > 0) {
                unbanID = configManager.getPunishmentID(id, PunishmentType.UNBAN);
                if (unbanID == null || unbanID.getType() != PunishmentType.UNBAN) {
                    sendAdminMessage(admin, configManager.getMessage("id-not-found", Map.of("id", String.valueOf(id))));
                    return;
                }
                
                // Admin-only unban IDs need the UNBAN admin right, and no per-ID permission is
                // enough.
                if (unbanID.isAdminOnly()) {
                    if (!hasAdminPermission(admin, PunishmentType.UNBAN)) {
                        sendAdminMessage(admin, configManager.getMessage("no-permission"));
                        return;
                    }
                } else {
                    Player adminPlayer = admin != null ? plugin.getServer().getPlayer(admin) : null;
                    // An online admin needs the per-ID node banmenu.unban.<id>; a null or offline
                    // admin falls back to the UNBAN admin check, which covers the special UUID and
                    // operators.
                    if (adminPlayer != null ? !adminPlayer.hasPermission("banmenu.unban." + id) : !hasAdminPermission(admin, PunishmentType.UNBAN)) {
                        sendAdminMessage(admin, configManager.getMessage("no-permission"));
                        return;
                    }
                }
                
                // The reason is taken from the unban ID only after every permission check has
                // passed.
                reason = unbanID.getReason();
            } else {
                // Without an unban ID, rights depend on the ban being lifted: its punishment ID,
                // admin-only flag and stored level.
                if (!hasUnbanPermission(admin, target, currentPunishmentId)) {
                    sendAdminMessage(admin, configManager.getMessage("no-permission"));
                    return;
                }
            }

            String playerName = getPlayerName(target);

            // Prüfe ob Ban permanent war (für Cross-Unban Feature)
            boolean wasPermanent = false;
            // Read before unban() removes the record; if the lookup fails the ban counts as not
            // permanent, so no cross-unban is sent.
            try {
                long banExpiresAt = databaseManager.getBanExpiresAt(target);
                wasPermanent = (banExpiresAt == -1);
            } catch (Exception e) {
                plugin.getLogger().warning("Fehler beim Prüfen ob Ban permanent war: " + e.getMessage());
            }

            // Removes the ban before the level reset and history write; if a later step throws,
            // the ban is already gone and only the log shows the error.
            databaseManager.unban(target);

            // Reset Level NACH dem Entfernen des Bans
            if (currentPunishmentId != null) {
                // Free-text bans store no punishment ID, so there is no level to reset and
                // escalation restarts only for ID-based bans.
                databaseManager.resetPunishmentLevel(target, currentPunishmentId);
            }

            // Unban entries are stored with expiresAt -1.
            databaseManager.addHistory(target, playerName, PunishmentType.UNBAN, reason, admin, adminName, -1);

            // Discord Unban Event senden
            if (plugin instanceof BanMenu && ((BanMenu) plugin).getDiscordManager() != null) {
                // Normaler Unban-Log
                ((BanMenu) plugin).getDiscordManager().sendPunishment("unban", playerName, reason, adminName, null);
                
                // Cross-Unban für permanente Bans
                if (wasPermanent && 
                    ((BanMenu) plugin).getDiscordManager().isCrossBanEnabled() && 
                    ((BanMenu) plugin).getDiscordManager().isCrossUnbanEnabled()) {
                    ((BanMenu) plugin).getDiscordManager().handleCrossUnban(target, playerName);
                }
            }

            // The success message uses the resolved player name, since no target name is passed to
            // this method.
            String successMessage = configManager.getMessage("unban-success", Map.of("player", playerName));
            sendAdminMessage(admin, successMessage);
        } catch (Exception e) {
            plugin.getLogger().severe("Fehler beim Entbannen: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * A database error reads as not banned, so callers treat the player as free rather than
     * failing.
     */
    @Override
    public boolean isBanned(UUID uuid) {
        try {
            return databaseManager.isBanned(uuid);
        } catch (Exception e) {
            plugin.getLogger().severe("Fehler beim Prüfen des Ban-Status: " + e.getMessage());
            return false;
        }
    }

    /**
     * Returns "Unbekannt" both for a missing reason and on a database error.
     */
    @Override
    public String getBanReason(UUID uuid) {
        try {
            String reason = databaseManager.getBanReason(uuid);
            return reason != null ? reason : "Unbekannt";
        } catch (Exception e) {
            plugin.getLogger().severe("Fehler beim Abrufen des Ban-Grunds: " + e.getMessage());
            return "Unbekannt";
        }
    }

    /**
     * Returns -1 on error, the same value a permanent ban uses elsewhere in this class, so callers
     * cannot tell the two apart.
     */
    @Override
    public long getBanExpiresAt(UUID uuid) {
        try {
            return databaseManager.getBanExpiresAt(uuid);
        } catch (Exception e) {
            plugin.getLogger().severe("Fehler beim Abrufen des Ban-Ablaufdatums: " + e.getMessage());
            return -1;
        }
    }

    /**
     * A null admin name or a lookup error both give "System".
     */
    public String getBanAdminName(UUID uuid) {
        try {
            String adminName = databaseManager.getBanAdminName(uuid);
            return adminName != null ? adminName : "System";
        } catch (Exception e) {
            plugin.getLogger().severe("Fehler beim Abrufen des Ban-Admin-Namens: " + e.getMessage());
            return "System";
        }
    }

    /**
     * Returns null on error; callers must handle null.
     */
    public UUID getBanAdminUUID(UUID uuid) {
        try {
            return databaseManager.getBanAdminUUID(uuid);
        } catch (Exception e) {
            plugin.getLogger().severe("Fehler beim Abrufen der Ban-Admin-UUID: " + e.getMessage());
            return null;
        }
    }

    /**
     * Returns -1 when the creation time cannot be read.
     */
    public long getBanCreatedAt(UUID uuid) {
        try {
            return databaseManager.getBanCreatedAt(uuid);
        } catch (Exception e) {
            plugin.getLogger().severe("Fehler beim Abrufen des Ban-Erstellungsdatums: " + e.getMessage());
            return -1;
        }
    }

    /**
     * Mutes by configured ID, following the ban flow, except that a level may turn into a ban
     * instead of a mute and a mute under the same ID may be applied again.
     */
    @Override
    public void mutePlayer(UUID target, String targetName, int id, UUID admin, String adminName) {
        PunishmentID punishmentID = configManager.getPunishmentID(id, PunishmentType.MUTE);
        if (punishmentID == null || punishmentID.getType() != PunishmentType.MUTE) {
            sendAdminMessage(admin, configManager.getMessage("id-not-found", Map.of("id", String.valueOf(id))));
            return;
        }

        boolean muted = false;
        try {
            if (!hasMutePermission(admin, id)) {
                sendAdminMessage(admin, configManager.getMessage("no-permission"));
                return;
            }

            // An existing mute blocks the new one only when it carries a different punishment ID;
            // a mute with the same ID or with no stored ID goes ahead and writes another record.
            boolean alreadyMuted = databaseManager.isMuted(target);
            if (alreadyMuted) {
                try {
                    // Zusätzliche Prüfung: Ist es die gleiche Punishment-ID?
                    Integer currentMuteId = databaseManager.getMutePunishmentId(target);
                    if (currentMuteId != null && !currentMuteId.equals(id)) {
                        String message = configManager.getMessage("mute-already-muted", Map.of("player", targetName));
                        sendAdminMessage(admin, message);
                        return;
                    }
                } catch (Exception e) {
                    // If the stored ID cannot be read, the warning is logged and the mute
                    // proceeds.
                    plugin.getLogger().warning("Fehler beim Abrufen der Mute-ID: " + e.getMessage());
                }
            }

            String reason = punishmentID.getReason();
            // Counts earlier MUTE history rows with the same reason text; the level rules below
            // match the ban path, for example two prior mutes try level 3.
            int historyCount = databaseManager.getHistoryCountForPunishmentId(target, reason, PunishmentType.MUTE);
            
            // Unlike the ban path, no stored level is merged in here, so the mute level comes from
            // history alone.
            int levelToUse;
            if (punishmentID.hasLevels()) {
                if (historyCount == 0) {
                    // Erstes Mute = Level 1
                    levelToUse = 1;
                } else {
                    // Versuche das nächste Level (historyCount + 1)
                    int nextLevel = historyCount + 1;
                    PunishmentLevelConfig nextLevelConfig = punishmentID.getLevel(nextLevel);
                    
                    if (nextLevelConfig != null) {
                        // Nächstes Level existiert, prüfe Permission
                        if (punishmentID.requiresAdminPermission(nextLevel)) {
                            // Nächstes Level erfordert Admin-Recht, prüfe Permission
                            if (!hasAdminPermission(admin, PunishmentType.MUTE)) {
                                // Kein Admin-Recht, bleibe auf aktuellem Level (historyCount)
                                levelToUse = historyCount;
                            } else {
                                // Admin-Recht vorhanden, nutze nächstes Level
                                levelToUse = nextLevel;
                            }
                        } else {
                            // Nächstes Level erfordert keine Admin-Rechte, nutze es
                            levelToUse = nextLevel;
                        }
                    } else {
                        // Kein nächstes Level vorhanden, bleibe auf dem höchsten verfügbaren Level
                        int maxLevel = punishmentID.getLevels().keySet().stream()
                            .mapToInt(Integer::intValue)
                            .max()
                            .orElse(1);
                        levelToUse = maxLevel;
                    }
                }
            } else {
                levelToUse = 1;
            }

            // Even after the downgrade above, level 1 or the highest level may still need admin
            // rights, so the final level is checked again.
            if (punishmentID.requiresAdminPermission(levelToUse) && !hasAdminPermission(admin, PunishmentType.MUTE)) {
                sendAdminMessage(admin, configManager.getMessage("no-permission"));
                return;
            }

            // Bypass-Prüfung
            if (hasBypassPermission(target, "banmenu.mute.bypass")) {
                String message = configManager.getMessage("bypass-protected", Map.of("player", targetName));
                sendAdminMessage(admin, message);
                return;
            }

            // Prüfe ob das Level einen Ban auslöst
            PunishmentLevelConfig levelConfig = punishmentID.getLevel(levelToUse);

            // A level flagged as ban-at-level turns this action into a ban under the configured
            // ban ID; no mute is written and the mute level is not saved.
            if (levelConfig != null && levelConfig.isBanAtLevel()) {
                // If no ban ID or ban level is set, both default to 1.
                int banId = levelConfig.getBanId() != null ? levelConfig.getBanId() : 1;
                int banLevel = levelConfig.getBanLevel() != null ? levelConfig.getBanLevel() : 1;

                PunishmentID banPunishmentID = configManager.getPunishmentID(banId, PunishmentType.BAN);

                if (banPunishmentID != null && banPunishmentID.getType() == PunishmentType.BAN) {
                    String ip = null;
                    // The IP is taken from the live connection, so an offline target is banned
                    // with a null IP.
                    Player targetPlayer = Bukkit.getPlayer(target);
                    if (targetPlayer != null) {
                        ip = targetPlayer.getAddress() != null ?
                                targetPlayer.getAddress().getAddress().getHostAddress() : null;
                    }

                    // Storing banLevel before the call lets the ban path's Math.max pick it: with
                    // banLevel 3 and no prior bans, level 3 is used instead of 1. A banLevel of 1
                    // needs no entry because the ban path already starts at level 1.
                    if (banLevel > 1) {
                        databaseManager.setPunishmentLevel(target, banId, banLevel);
                    }

                    // This runs the full ID-based ban, so the admin also needs ban permission for
                    // banId and the target's ban bypass and existing bans are checked again.
                    banPlayer(target, targetName, ip, banId, admin, adminName);
                    return;
                }
            }

            // A duration of -1 here means a permanent mute.
            long duration;
            if (punishmentID.hasLevels()) {
                duration = punishmentID.getDurationForLevel(levelToUse);
            } else {
                duration = punishmentID.getDuration();
            }

            // Passing the ID stores it on the mute record, so the same-ID check above and unmute's
            // level reset can use it.
            mutePlayer(target, targetName, reason, duration, id, admin, adminName);
            muted = true;

            // Speichere Level nach dem Mute
            if (punishmentID.hasLevels()) {
                // Stored after the mute is written, so a failed mute never raises the level.
                databaseManager.setPunishmentLevel(target, id, levelToUse);
            }
        } catch (Exception e) {
            // Exceptions in the ID path, including from the ban escalation, end here and fall back
            // to a plain mute unless the mute was already written.
            plugin.getLogger().severe("Fehler beim Muten von " + targetName + " mit ID " + id + ": " + e.getMessage());
            e.printStackTrace();
            if (muted) {
                return; // Mute ist bereits erfolgt, nur das Level wurde nicht gespeichert
            }

            // Fallback: Normaler Mute ohne Punishment-Overwrite
            String reason = punishmentID.getReason();
            // The fallback uses the level-1 duration and stores no punishment ID.
            long duration = punishmentID.hasLevels() ? punishmentID.getDurationForLevel(1) : punishmentID.getDuration();
            mutePlayer(target, targetName, reason, duration, admin, adminName);
        }
    }

    /**
     * Free-text mutes pass a null punishment ID, so they never block later ID-based mutes and have
     * no level to reset.
     */
    @Override
    public void mutePlayer(UUID target, String targetName, String reason, long duration, UUID admin, String adminName) {
        mutePlayer(target, targetName, reason, duration, null, admin, adminName);
    }

    /**
     * Write path shared by both mute overloads, in the same order as the ban write path: module
     * switch, bypass, records, Discord, then player feedback.
     */
    private void mutePlayer(UUID target, String targetName, String reason, long duration, Integer punishmentId, UUID admin, String adminName) {
        // With the mute module off the call returns without telling the admin.
        if (!configManager.getConfigBoolean("modules.mute")) {
            return;
        }

        // Bypass-Prüfung für direkte mute Aufrufe
        if (hasBypassPermission(target, "banmenu.mute.bypass")) {
            // Repeated here because the public reason-based overload skips the ID path's bypass
            // check.
            String message = configManager.getMessage("mute-already-muted", Map.of("player", targetName));
            sendAdminMessage(admin, message);
            return;
        }

        try {
            // One expiresAt is shared by the mute and history records.
            long expiresAt = calculateExpiresAt(duration);
            databaseManager.addMute(target, targetName, reason, punishmentId, admin, adminName, expiresAt);
            databaseManager.addHistory(target, targetName, PunishmentType.MUTE, reason, admin, adminName, expiresAt);
            databaseManager.addLog(target, targetName, PunishmentType.MUTE, reason, admin, adminName);

            if(plugin instanceof BanMenu && ((BanMenu) plugin).getDiscordManager() != null) {
                // Discord gets the time left in seconds from now, or "Permanent" for -1.
                String durationStr = duration == -1 ? "Permanent" : formatDuration((expiresAt - System.currentTimeMillis()) / 1000);
                ((BanMenu) plugin).getDiscordManager().sendPunishment("mute", targetName, reason, adminName, durationStr);
            }

            // The player only gets a chat message; keeping them quiet is up to whatever reads the
            // mute record.
            Player player = Bukkit.getPlayer(target);
            if (player != null) {
                String formattedAdmin = formatAdminName(admin, adminName);
                String message = getMuteMessage(reason, formattedAdmin, duration, expiresAt);
                player.sendMessage(message);
            }

            String successMessage = configManager.getMessage("mute-success", Map.of("player", targetName));
            sendAdminMessage(admin, successMessage);
        } catch (Exception e) {
            plugin.getLogger().severe("Fehler beim Muten von " + targetName + ": " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Passes -1 so the unmute is checked against the current mute's own punishment ID.
     */
    @Override
    public void unmutePlayer(UUID target, UUID admin, String adminName) {
        unmutePlayer(target, -1, admin, adminName);
    }

    /**
     * Mirrors the unban flow without the permanent-check step, so no Discord cross-action follows.
     */
    @Override
    public void unmutePlayer(UUID target, int id, UUID admin, String adminName) {
        try {
            // Not muted is reported with a resolved player name, since no target name is passed
            // in.
            if (!databaseManager.isMuted(target)) {
                String message = configManager.getMessage("unmute-not-muted", Map.of("player", getPlayerName(target)));
                sendAdminMessage(admin, message);
                return;
            }

            // Hole die Punishment-ID vor dem Entfernen
            Integer currentPunishmentId = databaseManager.getMutePunishmentId(target);

            PunishmentID unmuteID = null;
            // Default reason, replaced by the configured UNMUTE reason when a valid positive ID is
            // given.
            String reason = "Entmutet von " + adminName;
            
            // The ID must be configured as UNMUTE; other types are reported as not found.
            if (id > 0) {
                unmuteID = configManager.getPunishmentID(id, PunishmentType.UNMUTE);
                if (unmuteID == null || unmuteID.getType() != PunishmentType.UNMUTE) {
                    sendAdminMessage(admin, configManager.getMessage("id-not-found", Map.of("id", String.valueOf(id))));
                    return;
                }
                
                if (unmuteID.isAdminOnly()) {
                    if (!hasAdminPermission(admin, PunishmentType.UNMUTE)) {
                        sendAdminMessage(admin, configManager.getMessage("no-permission"));
                        return;
                    }
                } else {
                    Player adminPlayer = admin != null ? plugin.getServer().getPlayer(admin) : null;
                    // An online admin needs banmenu.unmute.<id>; a null or offline admin is judged
                    // by the UNMUTE admin check.
                    if (adminPlayer != null ? !adminPlayer.hasPermission("banmenu.unmute." + id) : !hasAdminPermission(admin, PunishmentType.UNMUTE)) {
                        sendAdminMessage(admin, configManager.getMessage("no-permission"));
                        return;
                    }
                }
                
                reason = unmuteID.getReason();
            } else {
                // Without an unmute ID, rights come from the current mute's punishment ID and
                // stored level.
                if (!hasUnmutePermission(admin, target, currentPunishmentId)) {
                    sendAdminMessage(admin, configManager.getMessage("no-permission"));
                    return;
                }
            }

            String playerName = getPlayerName(target);

            // Removed before the level reset and history entry; if a later step fails, the mute
            // stays lifted.
            databaseManager.unmute(target);

            // Reset Level NACH dem Entfernen des Mutes
            if (currentPunishmentId != null) {
                // The ID was read before the record was removed; null for free-text mutes, which
                // skips the reset.
                databaseManager.resetPunishmentLevel(target, currentPunishmentId);
            }

            // Unmute entries carry expiresAt -1.
            databaseManager.addHistory(target, playerName, PunishmentType.UNMUTE, reason, admin, adminName, -1);

            // Discord Unmute Event senden
            if (plugin instanceof BanMenu && ((BanMenu) plugin).getDiscordManager() != null) {
                ((BanMenu) plugin).getDiscordManager().sendPunishment("unmute", playerName, reason, adminName, null);
            }

            // Success is reported with the resolved name.
            String successMessage = configManager.getMessage("unmute-success", Map.of("player", playerName));
            sendAdminMessage(admin, successMessage);
        } catch (Exception e) {
            plugin.getLogger().severe("Fehler beim Entmuten: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Database errors read as not muted.
     */
    @Override
    public boolean isMuted(UUID uuid) {
        try {
            return databaseManager.isMuted(uuid);
        } catch (Exception e) {
            plugin.getLogger().severe("Fehler beim Prüfen des Mute-Status: " + e.getMessage());
            return false;
        }
    }

    /**
     * "Unbekannt" covers both a missing reason and a failed lookup.
     */
    @Override
    public String getMuteReason(UUID uuid) {
        try {
            String reason = databaseManager.getMuteReason(uuid);
            return reason != null ? reason : "Unbekannt";
        } catch (Exception e) {
            plugin.getLogger().severe("Fehler beim Abrufen des Mute-Grunds: " + e.getMessage());
            return "Unbekannt";
        }
    }

    /**
     * -1 is returned on failure, the same value a permanent mute would carry.
     */
    @Override
    public long getMuteExpiresAt(UUID uuid) {
        try {
            return databaseManager.getMuteExpiresAt(uuid);
        } catch (Exception e) {
            plugin.getLogger().severe("Fehler beim Abrufen des Mute-Ablaufdatums: " + e.getMessage());
            return -1;
        }
    }

    /**
     * Falls back to "System" when the name is null or unreadable.
     */
    public String getMuteAdminName(UUID uuid) {
        try {
            String adminName = databaseManager.getMuteAdminName(uuid);
            return adminName != null ? adminName : "System";
        } catch (Exception e) {
            plugin.getLogger().severe("Fehler beim Abrufen des Mute-Admin-Namens: " + e.getMessage());
            return "System";
        }
    }

    /**
     * Null when the UUID cannot be read.
     */
    public UUID getMuteAdminUUID(UUID uuid) {
        try {
            return databaseManager.getMuteAdminUUID(uuid);
        } catch (Exception e) {
            plugin.getLogger().severe("Fehler beim Abrufen der Mute-Admin-UUID: " + e.getMessage());
            return null;
        }
    }

    /**
     * -1 when the creation time cannot be read.
     */
    public long getMuteCreatedAt(UUID uuid) {
        try {
            return databaseManager.getMuteCreatedAt(uuid);
        } catch (Exception e) {
            plugin.getLogger().severe("Fehler beim Abrufen des Mute-Erstellungsdatums: " + e.getMessage());
            return -1;
        }
    }

    /**
     * Kicks write a log and a history row but no active record, so nothing stays in force after
     * the kick.
     */
    @Override
    public void kickPlayer(UUID target, String targetName, String reason, UUID admin, String adminName) {
        if (!configManager.getConfigBoolean("modules.kick")) {
            return;
        }

        // Protected targets are refused with the configured player-offline message.
        if (hasBypassPermission(target, "banmenu.kick.bypass")) {
            String message = configManager.getMessage("player-offline", Map.of("player", targetName));
            sendAdminMessage(admin, message);
            return;
        }

        try {
            // Written before the player lookup, so an offline target still gets log and history
            // entries and the admin still sees success.
            databaseManager.addLog(target, targetName, PunishmentType.KICK, reason, admin, adminName);
            databaseManager.addHistory(target, targetName, PunishmentType.KICK, reason, admin, adminName, -1);

            // Discord Kick Event senden
            if (plugin instanceof BanMenu && ((BanMenu) plugin).getDiscordManager() != null) {
                ((BanMenu) plugin).getDiscordManager().sendPunishment("kick", targetName, reason, adminName, null);
            }

            // The kick message fills the reason and the admin name with its prefix added.
            Player player = Bukkit.getPlayer(target);
            if (player != null) {
                String formattedAdmin = formatAdminName(admin, adminName);
                String message = configManager.getMessage("kick-message", Map.of("reason", reason, "admin", formattedAdmin));
                player.kickPlayer(message);
            }

            String successMessage = configManager.getMessage("kick-success", Map.of("player", targetName));
            sendAdminMessage(admin, successMessage);
        } catch (Exception e) {
            plugin.getLogger().severe("Fehler beim Kicken von " + targetName + ": " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Requires configManager to be a SpigotConfigManager; the cast throws otherwise. The default
     * text is used when no default-reason is configured.
     */
    @Override
    public void kickPlayer(UUID target, String targetName, UUID admin, String adminName) {
        String defaultReason = ((SpigotConfigManager) configManager).getKickConfig()
                .getString("default-reason", "Du wurdest vom Server gekickt!");
        kickPlayer(target, targetName, defaultReason, admin, adminName);
    }

    /**
     * The total uses the configured duration, while the remaining time is counted from now to
     * expiresAt.
     */
    private String getBanMessage(String reason, String admin, long duration, long expiresAt) {
        if (duration == -1) {
            return configManager.getMessage("ban-permanent", Map.of("reason", reason, "admin", admin));
        } else {
            String durationStr = formatDuration(duration);
            long remaining = (expiresAt - System.currentTimeMillis()) / 1000;
            // Clamped so a ban that expires during processing shows zero time instead of a
            // negative value.
            if (remaining < 0) remaining = 0;
            String remainingStr = formatDuration(remaining);
            return configManager.getMessage("ban-message", Map.of(
                "reason", reason,
                "admin", admin,
                "duration", durationStr,
                "remaining", remainingStr
            ));
        }
    }

    /**
     * Same structure as getBanMessage, using the mute message keys.
     */
    private String getMuteMessage(String reason, String admin, long duration, long expiresAt) {
        if (duration == -1) {
            return configManager.getMessage("mute-permanent", Map.of("reason", reason, "admin", admin));
        } else {
            String durationStr = formatDuration(duration);
            long remaining = (expiresAt - System.currentTimeMillis()) / 1000;
            // Negative remaining time is shown as zero.
            if (remaining < 0) remaining = 0;
            String remainingStr = formatDuration(remaining);
            return configManager.getMessage("mute-message", Map.of(
                "reason", reason,
                "admin", admin,
                "duration", durationStr,
                "remaining", remainingStr
            ));
        }
    }

    /**
     * Splits seconds into days, hours, minutes and seconds and leaves out zero parts: 90061 gives
     * "1d 1h 1m 1s", 86400 gives "1d".
     */
    private String formatDuration(long seconds) {
        long days = seconds / 86400;
        seconds %= 86400;
        long hours = seconds / 3600;
        seconds %= 3600;
        long minutes = seconds / 60;
        seconds %= 60;

        StringBuilder sb = new StringBuilder();
        if (days > 0) sb.append(days).append("d ");
        if (hours > 0) sb.append(hours).append("h ");
        if (minutes > 0) sb.append(minutes).append("m ");
        if (seconds > 0) sb.append(seconds).append("s");
        // Zero or negative input appends nothing and yields an empty string, so a clamped
        // remaining time appears blank in messages.
        return sb.toString().trim();
    }
    
    /**
     * Outside a BanMenu plugin the name is returned without a prefix.
     */
    private String formatPlayerNameWithPrefix(UUID uuid, String playerName) {
        if (plugin instanceof BanMenu) {
            BanMenu banMenuPlugin = (BanMenu) plugin;
            return banMenuPlugin.getPrefixManager().getFormattedPlayerName(uuid, playerName);
        }
        return playerName;
    }
    
    /**
     * Null UUIDs, null names and "System" are returned as given, without a prefix lookup.
     */
    private String formatAdminName(UUID adminUUID, String adminName) {
        if (adminUUID == null || adminName == null || adminName.equals("System")) {
            return adminName;
        }
        return formatPlayerNameWithPrefix(adminUUID, adminName);
    }

    /**
     * Looks in order at online players, the player table, the ban table, the first history entry
     * and Bukkit's offline player, and falls back to "Unbekannt".
     */
    private String getPlayerName(UUID uuid) {
        // 1. Versuche den Spielernamen direkt von Online-Spielern zu bekommen
        Player player = Bukkit.getPlayer(uuid);
        if (player != null) {
            return player.getName();
        }

        // 2. Versuche aus der Spieler-Datenbank zu laden (Primäre Quelle)
        try {
            String dbName = databaseManager.getPlayerNameFromDatabase(uuid);
            // Empty strings and the literal texts "null" and "Unbekannt" are skipped so a
            // placeholder stored earlier does not hide a real name from later sources.
            if (dbName != null && !dbName.isEmpty() && !dbName.equals("null") && !dbName.equals("Unbekannt")) {
                return dbName;
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Fehler beim Abrufen des Spielernamens aus der Spieler-Tabelle: " + e.getMessage());
        }

        // 3. Versuche aus anderen Tabellen zu laden (Fallback)
        try {
            // Versuche aus der Bans-Tabelle zu laden
            String banName = databaseManager.getBanPlayerName(uuid);
            if (banName != null && !banName.isEmpty() && !banName.equals("null") && !banName.equals("Unbekannt")) {
                return banName;
            }

            // Versuche aus der History-Tabelle zu laden
            List<HistoryEntry> history = databaseManager.getHistory(uuid);
            if (!history.isEmpty()) {
                String historyName = history.get(0).getName();
                if (historyName != null && !historyName.isEmpty() && !historyName.equals("null") && !historyName.equals("Unbekannt")) {
                    return historyName;
                }
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Fehler beim Abrufen des Spielernamens aus anderen Tabellen: " + e.getMessage());
        }

        // 4. Versuche Offline-Spielername zu holen
        try {
            // Errors here are ignored, leaving the final fallback.
            OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(uuid);
            if (offlinePlayer != null && offlinePlayer.getName() != null) {
                return offlinePlayer.getName();
            }
        } catch (Exception e) {
            // Ignorieren
        }

        // 5. Fallback wenn nichts gefunden wird
        return "Unbekannt";
    }

    /**
     * Messages to a null or offline admin are dropped without notice, so console callers see no
     * feedback from this class.
     */
    private void sendAdminMessage(UUID admin, String message) {
        if (admin != null) {
            Player adminPlayer = Bukkit.getPlayer(admin);
            if (adminPlayer != null) {
                adminPlayer.sendMessage(message);
            }
        }
    }

    /**
     * For online players the given permission node decides; offline players are exempt only if
     * they are operators, since their other permissions are not checked here.
     */
    private boolean hasBypassPermission(UUID uuid, String permission) {
        // Prüfe online-Spieler Permissions
        Player player = Bukkit.getPlayer(uuid);
        if (player != null) {
            return player.hasPermission(permission);
        }
        
        // Prüfe offline-Spieler Permissions (falls unterstützt)
        OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(uuid);
        if (offlinePlayer != null && offlinePlayer.isOp()) {
            // OP hat alle Permissions
            return true;
        }
        
        return false;
    }


    /**
     * An online admin needs the per-ID node or the ban wildcard; being online and lacking both
     * refuses at once, even for operators without those nodes.
     */
    private boolean hasBanPermission(UUID adminUUID, int banId) {
        Player adminPlayer = Bukkit.getPlayer(adminUUID);
        if (adminPlayer != null) {
            // Prüfe spezifische ID Permission ODER Wildcard
            if (adminPlayer.hasPermission("banmenu.ban." + banId) || adminPlayer.hasPermission("banmenu.ban.*")) {
                return true;
            }
            return false;
        }
        
        // Konsole hat immer Permission
        if (adminUUID.toString().equals("00000000-0000-0000-0000-000000000000")) {
            // A match on this exact UUID string grants permission without further checks.
            return true;
        }
        
        // Prüfe offline-Spieler Permissions
        OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(adminUUID);
        // Offline admins other than the special UUID are allowed only if they are operators.
        if (offlinePlayer != null && offlinePlayer.isOp()) {
            return true;
        }
        
        return false;
    }

    /**
     * Same rule set as hasBanPermission, using the mute nodes.
     */
    private boolean hasMutePermission(UUID adminUUID, int muteId) {
        Player adminPlayer = Bukkit.getPlayer(adminUUID);
        if (adminPlayer != null) {
            // Prüfe spezifische ID Permission ODER Wildcard
            if (adminPlayer.hasPermission("banmenu.mute." + muteId) || adminPlayer.hasPermission("banmenu.mute.*")) {
                return true;
            }
            return false;
        }
        
        // Konsole hat immer Permission
        if (adminUUID.toString().equals("00000000-0000-0000-0000-000000000000")) {
            return true;
        }
        
        // Prüfe offline-Spieler Permissions
        OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(adminUUID);
        if (offlinePlayer != null && offlinePlayer.isOp()) {
            return true;
        }
        
        return false;
    }

    /**
     * Online admins with the unban admin or wildcard node always pass; otherwise the ban's
     * punishment ID, admin-only flag and stored level decide, and free-text bans (null ID) are
     * refused.
     */
    private boolean hasUnbanPermission(UUID adminUUID, UUID targetUUID, Integer punishmentId) {
        Player adminPlayer = Bukkit.getPlayer(adminUUID);
        if (adminPlayer != null) {
            if (adminPlayer.hasPermission("banmenu.unban.admin") || adminPlayer.hasPermission("banmenu.unban.*")) {
                return true;
            }

            // Prüfe ob Ban Admin-Only ist
            if (punishmentId != null) {
                // The ban's ID is looked up as a BAN entry; if it is missing from config, the
                // unban is refused.
                PunishmentID punishmentID = configManager.getPunishmentID(punishmentId, PunishmentType.BAN);
                if (punishmentID == null) return false;

                if (punishmentID.isAdminOnly()) {
                    return false;
                }

                // With a stored level of 3 that requires admin rights, the unban is refused; if
                // the level cannot be read, this check is skipped.
                try {
                    int currentLevel = databaseManager.getPunishmentLevel(targetUUID, punishmentId);
                    if (punishmentID.requiresAdminPermission(currentLevel)) {
                        return false;
                    }
                } catch (Exception e) {
                    // Level nicht ermittelbar, Level-Prüfung überspringen
                }

                // The unban.* test here is always false, because the same node already returned
                // true above.
                return adminPlayer.hasPermission("banmenu.unban." + punishmentId) ||
                        adminPlayer.hasPermission("banmenu.unban.*");
            }
            // Online admins cannot lift a ban that carries no punishment ID without the admin or
            // wildcard node.
            return false;
        }
        
        // Konsole hat immer Permission
        if (adminUUID.toString().equals("00000000-0000-0000-0000-000000000000")) {
            return true;
        }
        
        // Prüfe offline-Spieler Permissions
        OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(adminUUID);
        if (offlinePlayer != null && offlinePlayer.isOp()) {
            return true;
        }
        
        return false;
    }

    /**
     * Same rules as hasUnbanPermission, using the mute nodes and the MUTE config entry.
     */
    private boolean hasUnmutePermission(UUID adminUUID, UUID targetUUID, Integer punishmentId) {
        Player adminPlayer = Bukkit.getPlayer(adminUUID);
        if (adminPlayer != null) {
            if (adminPlayer.hasPermission("banmenu.unmute.admin") || adminPlayer.hasPermission("banmenu.unmute.*")) {
                return true;
            }

            // Prüfe ob Mute Admin-Only ist
            if (punishmentId != null) {
                PunishmentID punishmentID = configManager.getPunishmentID(punishmentId, PunishmentType.MUTE);
                if (punishmentID == null) return false;

                if (punishmentID.isAdminOnly()) {
                    return false;
                }

                try {
                    int currentLevel = databaseManager.getPunishmentLevel(targetUUID, punishmentId);
                    if (punishmentID.requiresAdminPermission(currentLevel)) {
                        return false;
                    }
                } catch (Exception e) {
                    // Level nicht ermittelbar, Level-Prüfung überspringen
                }

                return adminPlayer.hasPermission("banmenu.unmute." + punishmentId) ||
                        adminPlayer.hasPermission("banmenu.unmute.*");
            }
            return false;
        }
        
        // Konsole hat immer Permission
        if (adminUUID.toString().equals("00000000-0000-0000-0000-000000000000")) {
            return true;
        }
        
        // Prüfe offline-Spieler Permissions
        OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(adminUUID);
        if (offlinePlayer != null && offlinePlayer.isOp()) {
            return true;
        }
        
        return false;
    }

    /**
     * Online admins are judged by the .admin or .* node of the given type. For any other type,
     * such as KICK, an online admin falls through to the special-UUID and operator checks below.
     */
    private boolean hasAdminPermission(UUID adminUUID, PunishmentType type) {
        Player adminPlayer = Bukkit.getPlayer(adminUUID);
        if (adminPlayer != null) {
            // Prüfe sowohl .admin als auch .* Permissions
            if (type == PunishmentType.BAN) {
                return adminPlayer.hasPermission("banmenu.ban.admin") ||
                        adminPlayer.hasPermission("banmenu.ban.*");
            } else if (type == PunishmentType.MUTE) {
                return adminPlayer.hasPermission("banmenu.mute.admin") ||
                        adminPlayer.hasPermission("banmenu.mute.*");
            } else if (type == PunishmentType.UNBAN) {
                return adminPlayer.hasPermission("banmenu.unban.admin") ||
                        adminPlayer.hasPermission("banmenu.unban.*");
            } else if (type == PunishmentType.UNMUTE) {
                return adminPlayer.hasPermission("banmenu.unmute.admin") ||
                        adminPlayer.hasPermission("banmenu.unmute.*");
            }
        }
        
        // Konsole hat immer Permission
        if (adminUUID.toString().equals("00000000-0000-0000-0000-000000000000")) {
            // Offline or null-type callers reach this UUID match, which grants rights outright.
            return true;
        }
        
        // Prüfe offline-Spieler Permissions
        OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(adminUUID);
        if (offlinePlayer != null && offlinePlayer.isOp()) {
            // Offline admins other than the special UUID pass only as operators.
            return true;
        }
        
        return false;
    }
}
