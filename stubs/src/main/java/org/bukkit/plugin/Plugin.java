/* Stand-in für den Minecraft-Server (Bukkit-API): nur die Teile, die BanMenu aufruft. */
package org.bukkit.plugin;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

public interface Plugin {
    Logger getLogger();
    File getDataFolder();
    FileConfiguration getConfig();
    void reloadConfig();
    void saveDefaultConfig();
    void saveConfig();
    InputStream getResource(String filename);
    Server getServer();
    boolean isEnabled();
    String getName();
    PluginDescriptionFile getDescription();
}
