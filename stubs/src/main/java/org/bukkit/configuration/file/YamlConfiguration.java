/* Stand-in für den Minecraft-Server (Bukkit-API): nur die Teile, die BanMenu aufruft. */
package org.bukkit.configuration.file;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

/** YAML-Konfiguration auf SnakeYAML */
public class YamlConfiguration extends FileConfiguration {

    /** Lädt die Datei; fehlt sie oder ist sie ungültig, ist die Konfiguration leer */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (file.exists()) {
            try {
                config.loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
            } catch (Exception e) {
                System.err.println("Konnte " + file + " nicht laden: " + e.getMessage());
            }
        }
        return config;
    }

    public void loadFromString(String contents) {
        values.clear();
        Object loaded = new Yaml(new LoaderOptions()).load(contents);
        // A top level that is not a map leaves the configuration empty here, whereas Bukkit throws
        // InvalidConfigurationException.
        if (loaded instanceof Map<?, ?> map) {
            load(map);
        }
    }

    @Override
    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        return values.isEmpty() ? "" : new Yaml(options).dump(toMap());
    }
}
