/*
 * Describes one punishment reason with a base duration and optional numbered escalation levels. A
 * duration of -1 means permanent. Per-level lookups fall back to the base duration, and admin
 * requirements inherit upward from earlier levels through PunishmentLevelConfig. Text output uses
 * compact d/h/m/s units.
 */
package de.torranor.banmenu.common;

import java.util.HashMap;
import java.util.Map;

public class PunishmentID {
    
    private int id;
    private PunishmentType type;
    private boolean adminOnly;
    private long duration;
    private String reason;
    /**
     * Keyed by level number; addLevel replaces any existing entry with the same number.
     */
    private Map<Integer, PunishmentLevelConfig> levels;
    
    public PunishmentID(int id, PunishmentType type, boolean adminOnly, long duration, String reason) {
        this.id = id;
        this.type = type;
        this.adminOnly = adminOnly;
        this.duration = duration;
        this.reason = reason;
        this.levels = new HashMap<>();
    }
    
    /**
     * Without a duration argument, the punishment is permanent (-1).
     */
    public PunishmentID(int id, PunishmentType type, boolean adminOnly, String reason) {
        this.id = id;
        this.type = type;
        this.adminOnly = adminOnly;
        this.reason = reason;
        this.duration = -1;
        this.levels = new HashMap<>();
    }
    
    public int getId() {
        return id;
    }
    
    public void setId(int id) {
        this.id = id;
    }
    
    public PunishmentType getType() {
        return type;
    }
    
    public void setType(PunishmentType type) {
        this.type = type;
    }
    
    public boolean isAdminOnly() {
        return adminOnly;
    }
    
    public void setAdminOnly(boolean adminOnly) {
        this.adminOnly = adminOnly;
    }
    
    public long getDuration() {
        return duration;
    }
    
    public void setDuration(long duration) {
        this.duration = duration;
    }
    
    public String getReason() {
        return reason;
    }
    
    public void setReason(String reason) {
        this.reason = reason;
    }
    
    public Map<Integer, PunishmentLevelConfig> getLevels() {
        return levels;
    }
    
    public void setLevels(Map<Integer, PunishmentLevelConfig> levels) {
        this.levels = levels;
    }
    
    public void addLevel(PunishmentLevelConfig levelConfig) {
        this.levels.put(levelConfig.getLevel(), levelConfig);
    }
    
    public PunishmentLevelConfig getLevel(int level) {
        return levels.get(level);
    }
    
    public boolean hasLevels() {
        return levels != null && !levels.isEmpty();
    }
    
    /**
     * An id-wide admin flag always wins. Otherwise, an explicit admin flag on any level from 1 to
     * level-1 carries forward, and the level's own config can only add to that. Example: level 2
     * admin-only makes levels 3 and up admin-only, even when they have no config of their own.
     */
    public boolean requiresAdminPermission(int level) {
        if (adminOnly) {
            return true;
        }
        
        boolean previousLevelsAdminOnly = false;
        for (int i = 1; i < level; i++) {
            PunishmentLevelConfig prevLevel = levels.get(i);
            if (prevLevel != null && prevLevel.getAdminOnly() != null && prevLevel.getAdminOnly()) {
                previousLevelsAdminOnly = true;
                break;
            }
        }
        
        PunishmentLevelConfig levelConfig = levels.get(level);
        if (levelConfig != null) {
            return levelConfig.requiresAdminPermission(previousLevelsAdminOnly);
        }
        
        return previousLevelsAdminOnly;
    }
    
    public long getDurationForLevel(int level) {
        PunishmentLevelConfig levelConfig = levels.get(level);
        if (levelConfig != null) {
            return levelConfig.getDuration();
        }
        return duration;
    }
    
    /**
     * Only checks level+1, so a gap in the numbering ends escalation; -1 means there is no further
     * level.
     */
    public int getNextLevel(int currentLevel) {
        int nextLevel = currentLevel + 1;
        if (levels.containsKey(nextLevel)) {
            return nextLevel;
        }
        return -1;
    }
    
    public boolean isPermanent() {
        return duration == -1;
    }
    
    /**
     * A single level is read only under key 1; otherwise the base duration is used. With several
     * levels it shows the lowest and highest level durations as a range, e.g. "1d - 7d", or one
     * value when they match.
     */
    public String getFormattedDuration() {
        if (hasLevels()) {
            if (levels.size() == 1) {
                PunishmentLevelConfig firstLevel = levels.get(1);
                if (firstLevel != null) {
                    return getFormattedDuration(firstLevel.getDuration());
                }
            } else {
                int lowestLevel = levels.keySet().stream().mapToInt(Integer::intValue).min().orElse(1);
                int highestLevel = levels.keySet().stream().mapToInt(Integer::intValue).max().orElse(1);
                
                PunishmentLevelConfig firstLevel = levels.get(lowestLevel);
                PunishmentLevelConfig lastLevel = levels.get(highestLevel);
                
                if (firstLevel != null && lastLevel != null) {
                    long firstDuration = firstLevel.getDuration();
                    long lastDuration = lastLevel.getDuration();
                    
                    if (firstDuration == lastDuration) {
                        return getFormattedDuration(firstDuration);
                    } else {
                        return getFormattedDuration(firstDuration) + " - " + getFormattedDuration(lastDuration);
                    }
                }
            }
        }
        
        return getFormattedDuration(duration);
    }
    
    /**
     * Example: 90061 gives "1d 1h 1m 1s". Zero units are omitted, so 0 yields an empty string.
     */
    public String getFormattedDuration(long seconds) {
        if (seconds == -1) {
            return "Permanent";
        }
        
        long days = seconds / 86400;
        seconds %= 86400;
        long hours = seconds / 3600;
        seconds %= 3600;
        long minutes = seconds / 60;
        seconds %= 60;
        
        StringBuilder sb = new StringBuilder();
        if (days > 0) {
            sb.append(days).append("d ");
        }
        if (hours > 0) {
            sb.append(hours).append("h ");
        }
        if (minutes > 0) {
            sb.append(minutes).append("m ");
        }
        if (seconds > 0) {
            sb.append(seconds).append("s");
        }
        
        return sb.toString().trim();
    }
}
