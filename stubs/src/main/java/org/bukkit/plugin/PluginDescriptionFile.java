/* Stand-in für den Minecraft-Server (Bukkit-API): nur die Teile, die BanMenu aufruft. */
package org.bukkit.plugin;

import org.bukkit.configuration.file.YamlConfiguration;

/** Inhalt der plugin.yml */
public class PluginDescriptionFile {
    private final YamlConfiguration yaml;

    /**
     * Unlike Bukkit, this stub does not check for required keys.
     */
    public PluginDescriptionFile(YamlConfiguration yaml) {
        this.yaml = yaml;
    }

    public String getName() {
        return yaml.getString("name");
    }

    public String getVersion() {
        return yaml.getString("version");
    }

    public String getMain() {
        return yaml.getString("main");
    }

    public YamlConfiguration getYaml() {
        return yaml;
    }
}
