/*
 * Adapts the shared chat manager to Bukkit: both the bypass permission check and message sending
 * resolve the UUID to an online player, so an offline player never bypasses and receives nothing,
 * without any error.
 */
package de.torranor.banmenu.spigot;

import de.torranor.banmenu.common.ChatManager;
import de.torranor.banmenu.common.ConfigManager;
import de.torranor.banmenu.common.DatabaseManager;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class SpigotChatManager extends ChatManager {
    private Plugin plugin;

    public SpigotChatManager(ConfigManager configManager, DatabaseManager databaseManager, Plugin plugin) {
        super(configManager, databaseManager);
        this.plugin = plugin;
    }

    @Override
    protected boolean hasBypassPermission(UUID uuid, String permission) {
        Player player = Bukkit.getPlayer(uuid);
        if (player != null && player.hasPermission(permission)) {
            return true;
        }
        return false;
    }

    @Override
    protected void sendMessage(UUID uuid, String message) {
        // Messages for offline players are dropped, not queued.
        Player player = Bukkit.getPlayer(uuid);
        if (player != null) {
            player.sendMessage(message);
        }
    }
}
