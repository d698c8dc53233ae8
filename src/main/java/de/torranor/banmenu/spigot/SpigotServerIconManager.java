/*
 * Loads server-list icons for normal and maintenance mode from files named in the config, and
 * picks one icon per status request. initialize checks the superclass's enabled flag, then points
 * iconsFolder at server-icons inside the plugin's data folder. It creates that folder when it is
 * missing and calls loadIcons; reload recreates the folder and loads again. loadIcons empties both
 * lists before refilling each one through loadIconList, so a reload replaces the icons rather than
 * appending to them. getCurrentIcon picks from the list for the requested mode using the
 * configured mode string, and returns null whenever no icon should be shown.
 */
package de.torranor.banmenu.spigot;

import de.torranor.banmenu.common.ConfigManager;
import de.torranor.banmenu.common.MaintenanceManager;
import de.torranor.banmenu.common.ServerIconManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.CachedServerIcon;

/**
 * Verwaltet Server-Icons für die MOTD.
 */
public class SpigotServerIconManager extends ServerIconManager {
    /**
     * Used for logging and for the data folder; the JavaPlugin casts below run only when it is
     * one, while loadIconList logs through the Plugin interface directly.
     */
    private Plugin plugin;
    
    // Icon-Listen aus Config
    private List<CachedServerIcon> normalIcons;
    /**
     * Both lists are created once in the constructor and are only cleared and refilled afterwards,
     * so references to them stay valid across reloads.
     */
    private List<CachedServerIcon> maintenanceIcons;
    
    private Random random;
    /**
     * Per-mode rotation counters and timestamps in the shape that updateTimerState takes and
     * returns; the timestamps start at construction time.
     */
    private int timerStateNormal = 0;
    private long lastTimerUpdateNormal = System.currentTimeMillis();
    private int timerStateMaintenance = 0;
    private long lastTimerUpdateMaintenance = System.currentTimeMillis();
    
    public SpigotServerIconManager(ConfigManager configManager, MaintenanceManager maintenanceManager, Plugin plugin) {
        super(configManager, maintenanceManager);
        this.plugin = plugin;
        this.normalIcons = new ArrayList<>();
        this.maintenanceIcons = new ArrayList<>();
        this.random = new Random();
    }
    
    @Override
    public void initialize() {
        // Debug-Ausgabe
        if (plugin instanceof JavaPlugin) {
            ((JavaPlugin) plugin).getLogger().info("Server-Icon-Manager: Initialisierung gestartet...");
            ((JavaPlugin) plugin).getLogger().info("modules.motd: " + configManager.getConfigBoolean("modules.motd"));
        }
        
        // Prüfe ob Icon-System aktiviert ist (modules.motd)
        if (!isIconSystemEnabled()) {
            if (plugin instanceof JavaPlugin) {
                ((JavaPlugin) plugin).getLogger().warning("Icon-System ist deaktiviert (modules.motd ist false)!");
            }
            // Returning here leaves iconsFolder as the superclass had it and both icon lists
            // empty, which is why getCurrentIcon repeats the enabled check before touching them.
            return;
        }
        
        if (plugin instanceof JavaPlugin) {
            ((JavaPlugin) plugin).getLogger().info("Icon-System ist aktiviert, starte Initialisierung...");
        }
        
        // Icons-Ordner initialisieren
        iconsFolder = new File(plugin.getDataFolder(), "server-icons");
        if (plugin instanceof JavaPlugin) {
            ((JavaPlugin) plugin).getLogger().info("Icons-Ordner-Pfad: " + iconsFolder.getAbsolutePath());
        }
        
        // mkdirs also creates missing parent folders; its result is only logged, so a failed
        // creation does not stop loading, which then reports each icon as not found.
        if (!iconsFolder.exists()) {
            boolean created = iconsFolder.mkdirs();
            if (plugin instanceof JavaPlugin) {
                ((JavaPlugin) plugin).getLogger().info("Icons-Ordner erstellt: " + created);
            }
        } else {
            if (plugin instanceof JavaPlugin) {
                ((JavaPlugin) plugin).getLogger().info("Icons-Ordner existiert bereits");
            }
        }
        
        // Icons zum Start laden
        loadIcons();
    }
    
    /**
     * Lädt alle Icons neu (intern)
     */
    private void loadIcons() {
        // Clearing first makes loading idempotent: calling it twice leaves one copy of each icon,
        // not two.
        normalIcons.clear();
        maintenanceIcons.clear();
        
        if (plugin instanceof JavaPlugin) {
            ((JavaPlugin) plugin).getLogger().info("Starte Icon-Ladevorgang...");
            ((JavaPlugin) plugin).getLogger().info("Icons-Ordner: " + (iconsFolder != null ? iconsFolder.getAbsolutePath() : "null"));
        }
        
        // Normale Liste-Icons laden
        loadIconList("server-icons.normal.icons", normalIcons);
        
        // Wartungs-Liste-Icons laden
        loadIconList("server-icons.maintenance.icons", maintenanceIcons);
        
        if (plugin instanceof JavaPlugin) {
            ((JavaPlugin) plugin).getLogger().info("Icon-Ladevorgang abgeschlossen. Geladen: " + 
                normalIcons.size() + " normale, " + maintenanceIcons.size() + " Wartungs-Icons.");
        }
    }
    
    /**
     * Lädt Icons aus einer Liste (dateinamen als strings)
     */
    private void loadIconList(String configPath, List<CachedServerIcon> iconList) {
        // getConfig returns the raw config value, so the path may be missing (null) or hold a
        // non-list; both cases abort with a warning and leave iconList untouched.
        Object value = configManager.getConfig(configPath);
        if (value == null) {
            if (plugin instanceof JavaPlugin) {
                ((JavaPlugin) plugin).getLogger().warning("Config-Wert nicht gefunden für: " + configPath);
            }
            return;
        }
        
        if (!(value instanceof List<?>)) {
            if (plugin instanceof JavaPlugin) {
                ((JavaPlugin) plugin).getLogger().warning("Config-Wert ist keine Liste für: " + configPath + " (Typ: " + value.getClass().getSimpleName() + ")");
            }
            return;
        }
        
        // The cast checks only that the value is a List; each element is cast to String when the
        // loop reads it.
        @SuppressWarnings("unchecked")
        List<String> iconNames = (List<String>) value;
        if (iconNames.isEmpty()) {
            if (plugin instanceof JavaPlugin) {
                ((JavaPlugin) plugin).getLogger().warning("Icons-Liste ist leer in Config: " + configPath);
            }
            return;
        }
        
        if (plugin instanceof JavaPlugin) {
            ((JavaPlugin) plugin).getLogger().info("Lade " + iconNames.size() + " Server-Icons aus: " + configPath);
        }
        
        for (String iconName : iconNames) {
            // Names resolve relative to iconsFolder, so logo.png becomes server-icons/logo.png in
            // the data folder; the file must exist as a regular file before the extension is
            // checked.
            File iconFile = new File(iconsFolder, iconName);
            if (iconFile.exists() && iconFile.isFile()) {
                // The check ignores case, so Logo.PNG passes while logo.jpg is skipped with a
                // warning.
                if (!iconName.toLowerCase().endsWith(".png")) {
                    plugin.getLogger().warning("Server-Icon muss eine .png-Datei sein: " + iconName);
                    continue;
                }
                try {
                    // Bukkit.loadServerIcon reads the image into a server-ready icon.
                    // IllegalArgumentException is caught first because it is the more specific
                    // type and is reported as a size problem; any other failure skips just this
                    // one file.
                    CachedServerIcon icon = Bukkit.loadServerIcon(iconFile);
                    iconList.add(icon);
                    plugin.getLogger().info("Server-Icon erfolgreich geladen: " + iconName);
                } catch (IllegalArgumentException e) {
                    plugin.getLogger().warning("Ungültiges Server-Icon (muss 64x64 Pixel sein): " + iconName + " - " + e.getMessage());
                } catch (Exception e) {
                    plugin.getLogger().warning("Fehler beim Laden des Server-Icons: " + iconName + " - " + e.getMessage());
                }
            } else {
                plugin.getLogger().warning("Server-Icon nicht gefunden: " + iconFile.getAbsolutePath());
            }
        }
        
        plugin.getLogger().info("Insgesamt " + iconList.size() + " Server-Icons geladen für: " + configPath);
    }
    
    @Override
    public CachedServerIcon getCurrentIcon(boolean isInMaintenance) {
        // Prüfe ob Icon-System aktiviert ist (modules.motd)
        if (!isIconSystemEnabled()) {
            return null; // MOTD-Modul ist deaktiviert
        }
        List<CachedServerIcon> iconList;
        String modePath;
        
        // The list and its mode key are chosen together, so each mode reads only its own config
        // section.
        if (isInMaintenance) {
            iconList = maintenanceIcons;
            modePath = "server-icons.maintenance.mode";
        } else {
            iconList = normalIcons;
            modePath = "server-icons.normal.mode";
        }
        
        // An empty list means loading found nothing usable, so the folder contents are logged to
        // help match config names against the actual files; listFiles returns null when the path
        // is not a readable directory.
        if (iconList.isEmpty()) {
            if (plugin instanceof JavaPlugin) {
                ((JavaPlugin) plugin).getLogger().warning("Keine Server-Icons geladen für " + (isInMaintenance ? "Wartungs-" : "Normal-") + "Modus!");
                if (iconsFolder != null) {
                    ((JavaPlugin) plugin).getLogger().info("Erwarteter Icons-Ordner: " + iconsFolder.getAbsolutePath());
                    File[] files = iconsFolder.listFiles();
                    if (files != null) {
                        ((JavaPlugin) plugin).getLogger().info("Vorhandene Dateien im Icons-Ordner: " + files.length);
                        for (File file : files) {
                            ((JavaPlugin) plugin).getLogger().info("  - " + file.getName());
                        }
                    } else {
                        ((JavaPlugin) plugin).getLogger().warning("Icons-Ordner existiert nicht oder ist kein Verzeichnis!");
                    }
                }
            }
            return null;
        }
        
        String mode = configManager.getConfigString(modePath);
        // A missing mode or "off" hides the icon; comparisons ignore case, so OFF and Random also
        // match.
        if (mode == null || mode.equalsIgnoreCase("off")) {
            return null;
        }
        
        if (mode.equalsIgnoreCase("random")) {
            // nextInt(size) yields 0 to size-1, for example 0, 1 or 2 for three icons; the empty
            // check above keeps the bound positive, which nextInt requires.
            return iconList.get(random.nextInt(iconList.size()));
        }
        
        // "first" and any unrecognised mode both return index 0.
        if (mode.equalsIgnoreCase("first")) {
            return iconList.get(0); // Immer das erste
        }
        
        // Fallback: erstes Icon
        return iconList.get(0);
    }
    
    /**
     * Klasse für Timer-Update-Ergebnis
     */
    private static class TimerUpdateResult {
        /**
         * Carries both the new counter and the timestamp, since a Java method returns a single
         * value.
         */
        int state;
        long lastUpdate;
        
        TimerUpdateResult(int state, long lastUpdate) {
            this.state = state;
            this.lastUpdate = lastUpdate;
        }
    }
    
    /**
     * Aktualisiert den Timer-State basierend auf dem Intervall
     */
    private TimerUpdateResult updateTimerState(String configPath, int currentState, long lastUpdate) {
        long now = System.currentTimeMillis();
        // Reads <configPath>.timer-interval in seconds: numbers are used directly, other values
        // are parsed from their text, and anything unparsable keeps the 5-second default.
        Object intervalObj = configManager.getConfig(configPath + ".timer-interval");
        long intervalMillis = 5000L; // Default: 5 Sekunden
        
        if (intervalObj instanceof Number) {
            // For example, 10 becomes 10000 ms; a fractional 2.5 is truncated to 2 by longValue,
            // giving 2000 ms.
            intervalMillis = ((Number) intervalObj).longValue() * 1000L;
        } else if (intervalObj != null) {
            try {
                intervalMillis = Long.parseLong(intervalObj.toString()) * 1000L;
            } catch (NumberFormatException e) {
                // Ungültiges Format, verwende Default
            }
        }
        
        // Advances at most one step per call however much time has passed: with a 5000 ms interval
        // and 12000 ms elapsed, the state rises by one and lastUpdate jumps to now.
        if (now - lastUpdate >= intervalMillis) {
            currentState++;
            lastUpdate = now;
        }
        
        return new TimerUpdateResult(currentState, lastUpdate);
    }
    
    @Override
    public void reload() {
        // Icons-Ordner neu anlegen, falls er fehlt
        if (iconsFolder != null && !iconsFolder.exists()) {
            iconsFolder.mkdirs();
        }
        // Unlike initialize, this path does not check the enabled flag and loads whenever it is
        // called.
        loadIcons();
    }
    
    @Override
    public void updateTimerStates() {
        // Macht nichts
    }
}
