/*
 * Supplies the Bukkit server's player limit and current online count to the shared MOTDManager,
 * which gets the config and maintenance managers through its constructor.
 */
package de.torranor.banmenu.spigot;

import de.torranor.banmenu.common.ConfigManager;
import de.torranor.banmenu.common.MOTDManager;
import de.torranor.banmenu.common.MaintenanceManager;

import org.bukkit.Bukkit;

public class SpigotMOTDManager extends MOTDManager {
    
    private BanMenu plugin;
    
    public SpigotMOTDManager(ConfigManager configManager, MaintenanceManager maintenanceManager, BanMenu plugin) {
        super(configManager, maintenanceManager);
        this.plugin = plugin;
    }
    
    @Override
    protected int getMaxPlayers() {
        return Bukkit.getMaxPlayers();
    }
    
    @Override
    protected int getCurrentPlayers() {
        // Counted at call time, so each MOTD build sees the current number.
        return Bukkit.getOnlinePlayers().size();
    }
}
