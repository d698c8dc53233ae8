/*
 * Records each player's IP on join and checks whether the same address is known for another
 * account that is currently banned. For each banned match it can auto-ban the joining player and
 * alert the team, depending on two config switches read per match. Storage, ban state and bans go
 * through DatabaseManager and PunishmentManager; name lookup and team messaging come from platform
 * subclasses.
 */
package de.torranor.banmenu.common;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public abstract class IPManager {
    protected DatabaseManager databaseManager;
    protected ConfigManager configManager;
    protected PunishmentManager punishmentManager;
    
    public IPManager(DatabaseManager databaseManager, ConfigManager configManager, PunishmentManager punishmentManager) {
        this.databaseManager = databaseManager;
        this.configManager = configManager;
        this.punishmentManager = punishmentManager;
    }
    
    public void trackIP(UUID uuid, String ip, String playerName) {
        if (!configManager.getConfigBoolean("modules.ip-tracking")) {
            return;
        }
        
        // The IP is stored before the match check, so the address is kept even if matching fails;
        // any exception is printed and not passed to the caller.
        try {
            databaseManager.addIP(uuid, ip);
            checkIPMatches(uuid, ip, playerName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private void checkIPMatches(UUID uuid, String ip, String playerName) {
        try {
            List<UUID> matchingUUIDs = databaseManager.getUUIDsByIP(ip);
            
            for (UUID matchedUUID : matchingUUIDs) {
                // The player's own earlier records of this IP are skipped so nobody matches
                // themselves.
                if (matchedUUID.equals(uuid)) {
                    continue;
                }
                
                if (punishmentManager.isBanned(matchedUUID)) {
                    // Runs once per banned account on the address, so two banned matches mean two
                    // ban attempts and two team messages.
                    handleBannedIPMatch(uuid, playerName, matchedUUID, ip);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private void handleBannedIPMatch(UUID newPlayer, String newPlayerName, UUID bannedPlayer, String ip) {
        boolean autoBan = configManager.getConfigBoolean("ip-system.auto-ban");
        boolean notifyTeam = configManager.getConfigBoolean("ip-system.notify-team");
        
        if (autoBan) {
            try {
                String reason = configManager.getMessage("ip-banned");
                // A null name passed in is resolved through the subclass before banning.
                String finalPlayerName = newPlayerName != null ? newPlayerName : getPlayerName(newPlayer);
                // The ban carries the shared IP, the configured ip-banned message as reason, the
                // fixed -1L value as length and a fixed issuer UUID with the name "System".
                punishmentManager.banPlayer(
                    newPlayer,
                    finalPlayerName,
                    ip,
                    reason,
                    -1L,
                    UUID.fromString("00000000-0000-0000-0000-000000000000"),
                    "System"
                );
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        if (notifyTeam) {
            // Runs independently of the auto-ban and even if it failed, since that failure is
            // caught above.
            String bannedPlayerName = getPlayerName(bannedPlayer);
            String finalNewPlayerName = newPlayerName != null ? newPlayerName : getPlayerName(newPlayer);
            
            String message = configManager.getMessage("ip-warning", Map.of(
                "player", finalNewPlayerName,
                "banned_player", bannedPlayerName,
                "ip", ip
            ));
            
            notifyTeamMembers(message);
        }
    }
    
    protected abstract String getPlayerName(UUID uuid);
    protected abstract void notifyTeamMembers(String message);
}
