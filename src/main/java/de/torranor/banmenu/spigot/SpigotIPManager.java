/*
 * Supplies the Bukkit side of the shared IP manager by resolving a player's display name and
 * sending team notifications to online staff. Name lookup tries the online player first and then
 * the database. Notifications are moved onto the server's main thread before any player is
 * touched.
 */
package de.torranor.banmenu.spigot;

import de.torranor.banmenu.common.ConfigManager;
import de.torranor.banmenu.common.DatabaseManager;
import de.torranor.banmenu.common.IPManager;
import de.torranor.banmenu.common.PunishmentManager;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Spigot-spezifische Implementierung des IPManagers
 */
public class SpigotIPManager extends IPManager {
    private Plugin plugin;

    public SpigotIPManager(DatabaseManager databaseManager, ConfigManager configManager, PunishmentManager punishmentManager, Plugin plugin) {
        super(databaseManager, configManager, punishmentManager);
        this.plugin = plugin;
    }

    @Override
    protected String getPlayerName(UUID uuid) {
        // getPlayer returns null for a UUID that is not online, which sends the lookup on to the
        // database.
        Player player = Bukkit.getPlayer(uuid);
        if (player != null) {
            return player.getName();
        }
        // Versuche Namen aus der Datenbank zu holen
        try {
            String name = databaseManager.getPlayerNameFromDatabase(uuid);
            // A null or empty stored name and any database exception both end in the placeholder
            // "Unbekannt", so callers always get a non-null string.
            return name != null && !name.isEmpty() ? name : "Unbekannt";
        } catch (Exception e) {
            return "Unbekannt";
        }
    }

    @Override
    protected void notifyTeamMembers(String message) {
        // Im Main-Thread ausführen (trackIP läuft beim Login asynchron)
        Bukkit.getScheduler().runTask(plugin, () -> {
            // The permission is read when the task runs, not when it is queued, and every online
            // player holding it gets the message.
            String permission = configManager.getConfigString("ip-system.notify-permission");
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (player.hasPermission(permission)) {
                    player.sendMessage(message);
                }
            }
        });
    }
}
