package de.torranor.banmenu.common;

/**
 * Holds one escalation level's duration and optional overrides. A null adminOnly means the level
 * inherits the requirement from earlier levels.
 */
public class PunishmentLevelConfig {
    
    private int level;
    private long duration;
    private Boolean adminOnly;
    private boolean banAtLevel;
    /**
     * Stay null unless set; ban-at-level data is only stored and returned here.
     */
    private Integer banId;
    private Integer banLevel;
    
    public PunishmentLevelConfig(int level, long duration) {
        this.level = level;
        this.duration = duration;
        this.adminOnly = null;
        this.banAtLevel = false;
        this.banId = null;
        this.banLevel = null;
    }
    
    public int getLevel() {
        return level;
    }
    
    public long getDuration() {
        return duration;
    }
    
    public Boolean getAdminOnly() {
        return adminOnly;
    }
    
    public void setAdminOnly(Boolean adminOnly) {
        this.adminOnly = adminOnly;
    }
    
    public boolean isBanAtLevel() {
        return banAtLevel;
    }
    
    public void setBanAtLevel(boolean banAtLevel) {
        this.banAtLevel = banAtLevel;
    }
    
    public Integer getBanId() {
        return banId;
    }
    
    public void setBanId(Integer banId) {
        this.banId = banId;
    }
    
    public Integer getBanLevel() {
        return banLevel;
    }
    
    public void setBanLevel(Integer banLevel) {
        this.banLevel = banLevel;
    }
    
    /**
     * An explicit false cannot clear a requirement inherited from an earlier level; it only stops
     * this level from adding one.
     */
    public boolean requiresAdminPermission(boolean previousLevelsAdminOnly) {
        if (adminOnly != null) {
            return adminOnly || previousLevelsAdminOnly;
        }
        return previousLevelsAdminOnly;
    }
}
