/*
 * Holds flat config values, message templates and punishment IDs for the platform-specific loaders
 * that subclasses provide. Typed getters convert raw config objects leniently and fall back to
 * false, 0 or null instead of throwing. Punishment IDs live in two indexes, one by ID and one by
 * type then ID, which addPunishmentID and removePunishmentID keep together; the lookups consult
 * both.
 */
package de.torranor.banmenu.common;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public abstract class ConfigManager {
    protected File dataFolder;
    protected Map<String, Object> config = new HashMap<>();
    protected Map<String, String> messages = new HashMap<>();
    protected Map<Integer, PunishmentID> punishmentIDs = new HashMap<>();
    protected Map<PunishmentType, Map<Integer, PunishmentID>> punishmentIDsByType = new HashMap<>();
    
    public ConfigManager(File dataFolder) {
        this.dataFolder = dataFolder;
    }
    
    public abstract void loadConfigs();
    public abstract void saveConfigs();
    protected abstract void saveDefaultConfig(String resourceName, File targetFile);
    
    public String getMessage(String key) {
        // A missing key yields a visible placeholder text naming the key instead of null.
        String message = messages.getOrDefault(key, "&cNachricht nicht gefunden: " + key);
        return colorize(message);
    }
    
    public String getMessage(String key, Map<String, String> placeholders) {
        String message = getMessage(key);
        if (placeholders != null) {
            for (Map.Entry<String, String> entry : placeholders.entrySet()) {
                // Placeholders are written as "{name}", e.g. {"seconds" -> "2"} turns "{seconds}"
                // into "2"; every occurrence is replaced.
                message = message.replace("{" + entry.getKey() + "}", entry.getValue());
            }
        }
        return colorize(message);
    }
    
    public abstract String colorize(String text);
    
    public Object getConfig(String key) {
        return config.get(key);
    }
    
    public String getConfigString(String key) {
        Object value = config.get(key);
        return value != null ? value.toString() : null;
    }
    
    /**
     * Non-Boolean values are parsed from their text, so only "true" in any letter case counts as
     * true; null and other text give false.
     */
    public boolean getConfigBoolean(String key) {
        Object value = config.get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return Boolean.parseBoolean(value != null ? value.toString() : "false");
    }
    
    /**
     * Numbers are truncated toward zero, e.g. 2.9 gives 2; null or non-numeric text gives 0.
     */
    public int getConfigInt(String key) {
        Object value = config.get(key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            return Integer.parseInt(value != null ? value.toString() : "0");
        } catch (NumberFormatException e) {
            return 0;
        }
    }
    
    public PunishmentID getPunishmentID(int id) {
        PunishmentID found = punishmentIDs.get(id);
        if (found != null) {
            return found;
        }
        // Fallback: Suche in allen Typen
        for (Map<Integer, PunishmentID> typeMap : punishmentIDsByType.values()) {
            PunishmentID idObj = typeMap.get(id);
            if (idObj != null) {
                return idObj;
            }
        }
        return null;
    }
    
    public PunishmentID getPunishmentID(int id, PunishmentType type) {
        Map<Integer, PunishmentID> typeMap = punishmentIDsByType.get(type);
        if (typeMap != null) {
            // Once a map exists for the type, its answer is final, even when null; the flat map is
            // only tried for types without a map.
            return typeMap.get(id);
        }
        // Fallback: Wenn nicht nach Typ gefunden, versuche direkt
        PunishmentID found = punishmentIDs.get(id);
        if (found != null && found.getType() == type) {
            return found;
        }
        return null;
    }
    
    public Map<Integer, PunishmentID> getPunishmentIDs() {
        Map<Integer, PunishmentID> allIDs = new HashMap<>(punishmentIDs);
        for (Map<Integer, PunishmentID> typeMap : punishmentIDsByType.values()) {
            for (Map.Entry<Integer, PunishmentID> entry : typeMap.entrySet()) {
                // Per-type entries overwrite the flat copy when the key is missing or the types
                // differ, so an ID used by two types appears once, with whichever type map the
                // loop visits last.
                if (!allIDs.containsKey(entry.getKey()) || 
                    allIDs.get(entry.getKey()).getType() != entry.getValue().getType()) {
                    allIDs.put(entry.getKey(), entry.getValue());
                }
            }
        }
        return allIDs;
    }
    
    public Map<Integer, PunishmentID> getPunishmentIDs(PunishmentType type) {
        Map<Integer, PunishmentID> typeMap = punishmentIDsByType.get(type);
        if (typeMap != null) {
            // Returns copies, so callers can change the result without touching the indexes.
            return new HashMap<>(typeMap);
        }
        // Fallback: Filtere manuell
        Map<Integer, PunishmentID> filtered = new HashMap<>();
        for (Map.Entry<Integer, PunishmentID> entry : punishmentIDs.entrySet()) {
            if (entry.getValue().getType() == type) {
                filtered.put(entry.getKey(), entry.getValue());
            }
        }
        return filtered;
    }
    
    public void addPunishmentID(int id, PunishmentID punishmentID) {
        punishmentIDs.put(id, punishmentID);
        // The flat index is keyed by ID alone: re-adding an ID with another type replaces the flat
        // entry but leaves the old type map holding it.
        punishmentIDsByType.computeIfAbsent(punishmentID.getType(), k -> new HashMap<>()).put(id, punishmentID);
    }
    
    public void removePunishmentID(int id) {
        PunishmentID removed = punishmentIDs.remove(id);
        if (removed != null) {
            // Only the type map of the removed flat entry is cleaned, matching how addPunishmentID
            // filed it.
            Map<Integer, PunishmentID> typeMap = punishmentIDsByType.get(removed.getType());
            if (typeMap != null) {
                typeMap.remove(id);
            }
        }
    }
    
    public File getDataFolder() {
        return dataFolder;
    }
}
