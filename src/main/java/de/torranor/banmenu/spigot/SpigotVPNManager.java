/*
 * Supplies the Bukkit side of VPN detection: resolving player names, recording detections and
 * alerting staff. getPlayerName tries the online player first, then the plugin's database, then
 * falls back to Unbekannt. notifyVPNDetected moves onto the main thread and queues the database
 * writes as an async task. Still on the main thread, it sends the formatted vpn-detected message
 * through notifyTeamMembers to every online player holding the configured permission.
 */
package de.torranor.banmenu.spigot;

import de.torranor.banmenu.common.ConfigManager;
import de.torranor.banmenu.common.PunishmentType;
import de.torranor.banmenu.common.VPNManager;

import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Spigot-spezifische Implementierung des VPNManagers
 */
public class SpigotVPNManager extends VPNManager {
    private Plugin plugin;
    
    public SpigotVPNManager(ConfigManager configManager, Plugin plugin) {
        super(configManager);
        this.plugin = plugin;
    }
    
    @Override
    protected String getPlayerName(UUID playerUUID) {
        Player player = Bukkit.getPlayer(playerUUID);
        if (player != null) {
            return player.getName();
        }
        // Versuche Namen aus der Datenbank zu holen
        try {
            // The database lookup needs the concrete BanMenu type; any other Plugin, a null or
            // empty name, or any exception yields Unbekannt, so callers never get null.
            if (plugin instanceof BanMenu) {
                BanMenu banMenu = (BanMenu) plugin;
                String name = banMenu.getDatabaseManager().getPlayerNameFromDatabase(playerUUID);
                return name != null && !name.isEmpty() ? name : "Unbekannt";
            }
        } catch (Exception e) {
            // Fehler beim Abrufen, gib "Unbekannt" zurück
        }
        return "Unbekannt";
    }
    
    @Override
    protected void notifyVPNDetected(UUID playerUUID, String playerName, String ip) {
        // Im Main-Thread ausführen
        Bukkit.getScheduler().runTask(plugin, () -> {
            // Speichere VPN-Erkennung in der Datenbank (asynchron, damit es nicht blockiert)
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                // This async task runs independently of the message sent below, so staff may be
                // told before the writes finish; its failures are only logged.
                try {
                    if (plugin instanceof BanMenu) {
                        BanMenu banMenu = (BanMenu) plugin;
                        // Verwende den übergebenen Namen, falls vorhanden, sonst versuche ihn zu holen
                        String actualPlayerName = playerName != null ? playerName : getPlayerName(playerUUID);
                        banMenu.getDatabaseManager().addVPNDetection(playerUUID, actualPlayerName, ip);
                        
                        // Füge auch zur History hinzu
                        UUID systemUUID = UUID.fromString("00000000-0000-0000-0000-000000000000");
                        String detectionReason = "VPN-Erkennung (" + ip + ")";
                        // Writes a history row with PunishmentType.VPN, the IP in the reason, and
                        // the fixed system UUID and the name System as executor.
                        banMenu.getDatabaseManager().addHistory(
                                playerUUID,
                                actualPlayerName,
                                PunishmentType.VPN,
                                detectionReason,
                                systemUUID,
                                "System",
                                -1L // Permanente Erkennung
                        );
                    }
                } catch (Exception e) {
                    plugin.getLogger().warning("Fehler beim Speichern der VPN-Erkennung: " + e.getMessage());
                }
            });
            
            // Sende Nachricht an Team-Mitglieder
            String notifyMessage = configManager.getMessage("vpn-detected", 
                Map.of("player", playerName != null ? playerName : getPlayerName(playerUUID), "ip", ip));
            // The Map.of call above rejects null values, so ip must not be null; the player value
            // is never null because getPlayerName has fallbacks.
            notifyTeamMembers(notifyMessage);
        });
    }
    
    @Override
    protected void notifyTeamMembers(String message) {
        // The permission is read once per call and checked against each online player; players
        // without it receive nothing.
        String permission = configManager.getConfigString("ip-system.notify-permission");
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.hasPermission(permission)) {
                player.sendMessage(message);
            }
        }
    }
}
