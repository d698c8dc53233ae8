/*
 * Decides whether maintenance mode is in force and formats its timer text for messages and the
 * MOTD. Activation requires both the config module flag and the flag stored by DatabaseManager.
 * Database failures are absorbed and treated as "not active" or "undefined". Duration text comes
 * from formatTime, which picks units by magnitude and takes its wording from
 * "maintenance."-prefixed config keys. Turning maintenance on or off, join checks and setup are
 * left to platform subclasses.
 */
package de.torranor.banmenu.common;

import java.util.List;
import java.util.UUID;

public abstract class MaintenanceManager {
    
    protected DatabaseManager databaseManager;
    protected ConfigManager configManager;
    
    public MaintenanceManager(DatabaseManager databaseManager, ConfigManager configManager) {
        this.databaseManager = databaseManager;
        this.configManager = configManager;
    }
    
    public boolean isMaintenanceEnabled() {
        return configManager.getConfigBoolean("modules.maintenance");
    }
    
    /**
     * The config module flag is checked first, so the database is not queried while the module is
     * disabled; any exception counts as inactive.
     */
    public boolean isMaintenanceActive() {
        if (!isMaintenanceEnabled()) {
            return false;
        }
        
        try {
            return databaseManager.isMaintenanceEnabled();
        } catch (Exception e) {
            return false;
        }
    }
    
    public abstract void enableMaintenance(String reason);
    
    public abstract void enableMaintenance(long time, String reason);
    
    public abstract void disableMaintenance();
    
    public abstract boolean canJoin(UUID uuid);
    
    /**
     * Returns whole seconds until the stored end time, 0 once it has passed, or -1 when no end is
     * stored or the lookup fails. Example: an end 90500 ms ahead gives 90.
     */
    public long getRemainingTime() {
        try {
            Long endTimestamp = databaseManager.getMaintenanceEndTimestamp();
            if (endTimestamp == null) {
                return -1;
            }
            
            long remaining = (endTimestamp - System.currentTimeMillis()) / 1000;
            return remaining > 0 ? remaining : 0;
        } catch (Exception e) {
            return -1;
        }
    }
    
    /**
     * Formats the full planned length (end minus start), not the time left. Missing timestamps or
     * errors give the configured undefined text, or the built-in default when that text is empty.
     */
    public String getFullTimerText() {
        try {
            Long startTime = databaseManager.getMaintenanceStartedAt();
            Long endTime = databaseManager.getMaintenanceEndTimestamp();
            
            if (startTime == null || endTime == null) {
                String undefinedText = getMaintenanceConfigString("timer-format.undefined-text", "unbestimmt");
                return (undefinedText != null && !undefinedText.isEmpty()) ? undefinedText : "unbestimmt";
            }
            
            long totalSeconds = (endTime - startTime) / 1000;
            return formatTime((int) totalSeconds);
        } catch (Exception e) {
            String undefinedText = getMaintenanceConfigString("timer-format.undefined-text", "unbestimmt");
            return (undefinedText != null && !undefinedText.isEmpty()) ? undefinedText : "unbestimmt";
        }
    }
    
    /**
     * Unit style: a missing value means short, an empty value or "long" means long, and any other
     * value stays short. The output shows at most two units, chosen by range. Above 2 days it
     * shows days only. From 1 to 2 days it shows days plus hours. From 2 hours to under 1 day it
     * shows hours. From 1 to 2 hours it shows hours plus minutes. From 2 minutes to under 1 hour
     * it shows minutes. From 1 to 2 minutes it shows minutes plus seconds. Otherwise it shows
     * seconds. Example: 5400 in short style gives "1 h 30 m".
     */
    protected String formatTime(int seconds) {
        Object unitStyleObj = configManager.getConfig("maintenance.timer-format.unit-style");
        String unitStyle = "short";
        if (unitStyleObj != null) {
            String unitStyleStr = unitStyleObj.toString();
            if (unitStyleStr.isEmpty() || "long".equalsIgnoreCase(unitStyleStr)) {
                unitStyle = "long";
            } else if ("short".equalsIgnoreCase(unitStyleStr)) {
                unitStyle = "short";
            }
        }
        
        String space = " ";
        boolean useLongForm = "long".equals(unitStyle);
        
        String unitSecond = getMaintenanceConfigString("timer-format.units.second", "Sekunde");
        String unitSeconds = getMaintenanceConfigString("timer-format.units.seconds", "Sekunden");
        String unitMinute = getMaintenanceConfigString("timer-format.units.minute", "Minute");
        String unitMinutes = getMaintenanceConfigString("timer-format.units.minutes", "Minuten");
        String unitHour = getMaintenanceConfigString("timer-format.units.hour", "Stunde");
        String unitHours = getMaintenanceConfigString("timer-format.units.hours", "Stunden");
        String unitDay = getMaintenanceConfigString("timer-format.units.day", "Tag");
        String unitDays = getMaintenanceConfigString("timer-format.units.days", "Tage");
        
        long totalSeconds = seconds;
        long days = totalSeconds / 86400;
        long hours = (totalSeconds % 86400) / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long secs = totalSeconds % 60;
        
        StringBuilder sb = new StringBuilder();
        
        if (totalSeconds > 172800) {
            // In long form the singular is used only when the count is exactly 1.
            String dayUnit = useLongForm ? (days == 1 ? unitDay : unitDays) : "d";
            sb.append(days).append(space).append(dayUnit);
        } else if (totalSeconds >= 86400 && totalSeconds <= 172800) {
            String dayUnit = useLongForm ? (days == 1 ? unitDay : unitDays) : "d";
            String hourUnit = useLongForm ? (hours == 1 ? unitHour : unitHours) : "h";
            sb.append(days).append(space).append(dayUnit);
            if (hours > 0) {
                sb.append(space).append(hours).append(space).append(hourUnit);
            }
        } else if (totalSeconds >= 7200 && totalSeconds < 86400) {
            String hourUnit = useLongForm ? (hours == 1 ? unitHour : unitHours) : "h";
            sb.append(hours).append(space).append(hourUnit);
        } else if (totalSeconds >= 3600 && totalSeconds < 7200) {
            String hourUnit = useLongForm ? (hours == 1 ? unitHour : unitHours) : "h";
            String minuteUnit = useLongForm ? (minutes == 1 ? unitMinute : unitMinutes) : "m";
            sb.append(hours).append(space).append(hourUnit);
            if (minutes > 0) {
                sb.append(space).append(minutes).append(space).append(minuteUnit);
            }
        } else if (totalSeconds >= 120 && totalSeconds < 3600) {
            String minuteUnit = useLongForm ? (minutes == 1 ? unitMinute : unitMinutes) : "m";
            sb.append(minutes).append(space).append(minuteUnit);
        } else if (totalSeconds >= 60 && totalSeconds < 120) {
            String minuteUnit = useLongForm ? (minutes == 1 ? unitMinute : unitMinutes) : "m";
            String secondUnit = useLongForm ? (secs == 1 ? unitSecond : unitSeconds) : "s";
            sb.append(minutes).append(space).append(minuteUnit);
            if (secs > 0) {
                sb.append(space).append(secs).append(space).append(secondUnit);
            }
        } else {
            String secondUnit = useLongForm ? (secs == 1 ? unitSecond : unitSeconds) : "s";
            sb.append(secs).append(space).append(secondUnit);
        }
        
        return sb.toString().trim();
    }
    
    /**
     * Negative means no end time or a failed lookup. It first tries timer-format.undefined-text;
     * if that is configured empty, it falls back to maintenance.timer-undefined.
     */
    public String formatRemainingTime() {
        long seconds = getRemainingTime();
        if (seconds < 0) {
            String undefinedText = getMaintenanceConfigString("timer-format.undefined-text", "unbestimmt");
            if (undefinedText != null && !undefinedText.isEmpty()) {
                return undefinedText;
            }
            undefinedText = getMaintenanceConfigString("timer-undefined", "unbestimmt");
            return undefinedText;
        }
        return formatTime((int) seconds);
    }
    
    /**
     * Prefixes "maintenance." to the key; the default is used only when the value is absent, not
     * when it is empty.
     */
    protected String getMaintenanceConfigString(String key, String defaultValue) {
        Object value = configManager.getConfig("maintenance." + key);
        if (value == null) {
            return defaultValue;
        }
        return value.toString();
    }
    
    @SuppressWarnings("unchecked")
    public List<String> getMaintenanceConfigList(String key) {
        Object value = configManager.getConfig("maintenance." + key);
        if (value instanceof List) {
            return (List<String>) value;
        }
        return null;
    }
    
    public abstract void initialize();
    
    public abstract void reload();
}
