/*
 * On every player quit, passes the player to the Bukkit maintenance manager, when that
 * implementation is in use, so it can remove the player's boss bar.
 */
package de.torranor.banmenu.spigot.listeners;

import de.torranor.banmenu.spigot.BanMenu;
import de.torranor.banmenu.spigot.SpigotMaintenanceManager;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

public class PlayerQuitListener implements Listener {
    private BanMenu plugin;

    public PlayerQuitListener(BanMenu plugin) {
        this.plugin = plugin;
    }

    /**
     * The instanceof test is also false when getMaintenanceManager returns null, so the handler
     * does nothing while no maintenance manager exists.
     */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Entferne die Wartungs-Bossbar des Spielers
        if (plugin.getMaintenanceManager() instanceof SpigotMaintenanceManager) {
            ((SpigotMaintenanceManager) plugin.getMaintenanceManager()).onPlayerQuit(event.getPlayer());
        }
    }
}
