/*
 * Builds the two server-list MOTD lines and the fake player sample from configuration, switching
 * to the maintenance variants while maintenance is active. getLine1 and getLine2 pick one entry
 * from a configured list by mode ("first", "random" or "timer"), then fill placeholders using the
 * abstract player counts and the MaintenanceManager. Timer mode rotates through entries using
 * per-line counters, which advance only when updateTimerStates runs. The random source is shared
 * by line selection and fake player generation.
 */
package de.torranor.banmenu.common;

import java.util.Collections;
import java.util.List;
import java.util.Random;

public abstract class MOTDManager {
    
    /**
     * Read for every lookup and never cached, so config changes apply on the next call.
     */
    protected ConfigManager configManager;
    /**
     * May be null; every use is guarded, and null is treated as "no maintenance active".
     */
    protected MaintenanceManager maintenanceManager;
    protected Random random;
    
    private int timerStateLine1 = 0;
    /**
     * Initialised at construction, so the first rotation happens one full interval after the
     * manager is created.
     */
    private long lastTimerUpdateLine1 = System.currentTimeMillis();
    
    private int timerStateLine2 = 0;
    private long lastTimerUpdateLine2 = System.currentTimeMillis();
    
    private int timerStateMaintenanceLine1 = 0;
    private long lastTimerUpdateMaintenanceLine1 = System.currentTimeMillis();
    
    private int timerStateMaintenanceLine2 = 0;
    private long lastTimerUpdateMaintenanceLine2 = System.currentTimeMillis();
    
    public MOTDManager(ConfigManager configManager, MaintenanceManager maintenanceManager) {
        this.configManager = configManager;
        this.maintenanceManager = maintenanceManager;
        this.random = new Random();
    }
    
    /**
     * All four lines share one timestamp so they are judged against the same moment; lines not in
     * timer mode are skipped inside the helper.
     */
    public void updateTimerStates() {
        long now = System.currentTimeMillis();
        
        updateTimerStateIfNeeded("motd.line1", now);
        updateTimerStateIfNeeded("motd.line2", now);
        updateTimerStateIfNeeded("motd-maintenance.line1", now);
        updateTimerStateIfNeeded("motd-maintenance.line2", now);
    }
    
    /**
     * Looks up the matching timestamp by path, reads the interval and, once it has elapsed, bumps
     * that line's counter and records the time. Unknown paths return without changes.
     */
    private void updateTimerStateIfNeeded(String configPath, long now) {
        String mode = configManager.getConfigString(configPath + ".mode");
        // Only timer mode rotates; "first", "random" and missing modes leave the counters
        // untouched.
        if (mode == null || !mode.equalsIgnoreCase("timer")) {
            return;
        }
        
        long lastUpdate;
        if (configPath.equals("motd.line1")) {
            lastUpdate = lastTimerUpdateLine1;
        } else if (configPath.equals("motd.line2")) {
            lastUpdate = lastTimerUpdateLine2;
        } else if (configPath.equals("motd-maintenance.line1")) {
            lastUpdate = lastTimerUpdateMaintenanceLine1;
        } else if (configPath.equals("motd-maintenance.line2")) {
            lastUpdate = lastTimerUpdateMaintenanceLine2;
        } else {
            return;
        }
        
        Object intervalObj = configManager.getConfig(configPath + ".timer-interval");
        // The interval is configured in seconds; 5000 ms is used when it is missing or
        // unparseable. For example, timer-interval: 10 gives 10000 ms.
        long intervalMillis = 5000L;
        
        if (intervalObj instanceof Number) {
            intervalMillis = ((Number) intervalObj).longValue() * 1000L;
        } else if (intervalObj != null) {
            try {
                intervalMillis = Long.parseLong(intervalObj.toString()) * 1000L;
            } catch (NumberFormatException e) {
                // keep the default interval
            }
        }
        
        // At most one step per call, even if several intervals have passed since the last update.
        if (now - lastUpdate >= intervalMillis) {
            if (configPath.equals("motd.line1")) {
                timerStateLine1++;
                lastTimerUpdateLine1 = now;
            } else if (configPath.equals("motd.line2")) {
                timerStateLine2++;
                lastTimerUpdateLine2 = now;
            } else if (configPath.equals("motd-maintenance.line1")) {
                timerStateMaintenanceLine1++;
                lastTimerUpdateMaintenanceLine1 = now;
            } else if (configPath.equals("motd-maintenance.line2")) {
                timerStateMaintenanceLine2++;
                lastTimerUpdateMaintenanceLine2 = now;
            }
        }
    }

    public boolean isMOTDEnabled() {
        return configManager.getConfigBoolean("modules.motd");
    }
    
    /**
     * True only when the MOTD module is on, the maintenance MOTD is enabled and maintenance is
     * actually active; any one of these missing falls back to the normal lines.
     */
    public boolean isMaintenanceMOTDEnabled() {
        if (!isMOTDEnabled()) {
            return false;
        }
        
        if (!configManager.getConfigBoolean("motd-maintenance.enabled")) {
            return false;
        }
        
        if (maintenanceManager != null && maintenanceManager.isMaintenanceActive()) {
            return true;
        }
        
        return false;
    }
    
    /**
     * Returns null when the module is off, and also when the chosen line has no mode or no values.
     */
    public String getLine1() {
        if (!isMOTDEnabled()) {
            return null;
        }
        
        if (isMaintenanceMOTDEnabled()) {
            return getMaintenanceMOTDLine("motd-maintenance.line1");
        } else {
            return getNormalMOTDLine("motd.line1");
        }
    }
    
    public String getLine2() {
        if (!isMOTDEnabled()) {
            return null;
        }
        
        if (isMaintenanceMOTDEnabled()) {
            return getMaintenanceMOTDLine("motd-maintenance.line2");
        } else {
            return getNormalMOTDLine("motd.line2");
        }
    }
    
    private String getNormalMOTDLine(String configPath) {
        String mode = configManager.getConfigString(configPath + ".mode");
        if (mode == null) {
            return null;
        }
        
        // The config value is cast unchecked; the list is read, not modified.
        @SuppressWarnings("unchecked")
        List<String> values = (List<String>) configManager.getConfig(configPath + ".values");
        if (values == null || values.isEmpty()) {
            return null;
        }
        
        String selected = null;
        // "animated" and any unrecognised mode behave like "first" and return the first entry.
        if (mode.equalsIgnoreCase("first")) {
            selected = values.get(0);
        } else if (mode.equalsIgnoreCase("random")) {
            selected = values.get(random.nextInt(values.size()));
        } else if (mode.equalsIgnoreCase("timer")) {
            // Wraps the counter around the list; for example, counter 7 with 3 entries selects
            // index 1.
            selected = values.get((configPath.equals("motd.line1") ? timerStateLine1 : timerStateLine2) % values.size());
        } else if (mode.equalsIgnoreCase("animated")) {
            selected = values.get(0);
        } else {
            selected = values.get(0);
        }
        
        return replacePlaceholders(selected);
    }
    
    /**
     * Same selection as getNormalMOTDLine, but timer mode reads the maintenance counters.
     */
    private String getMaintenanceMOTDLine(String configPath) {
        String mode = configManager.getConfigString(configPath + ".mode");
        if (mode == null) {
            return null;
        }
        
        @SuppressWarnings("unchecked")
        List<String> values = (List<String>) configManager.getConfig(configPath + ".values");
        if (values == null || values.isEmpty()) {
            return null;
        }
        
        String selected = null;
        if (mode.equalsIgnoreCase("first")) {
            selected = values.get(0);
        } else if (mode.equalsIgnoreCase("random")) {
            selected = values.get(random.nextInt(values.size()));
        } else if (mode.equalsIgnoreCase("timer")) {
            selected = values.get((configPath.equals("motd-maintenance.line1") ? timerStateMaintenanceLine1 : timerStateMaintenanceLine2) % values.size());
        } else if (mode.equalsIgnoreCase("animated")) {
            selected = values.get(0);
        } else {
            selected = values.get(0);
        }
        
        return replacePlaceholders(selected);
    }
    
    /**
     * Checks only the enabled flag; getFakePlayerCount checks it again together with the name
     * list.
     */
    public boolean isFakePlayersEnabled(boolean maintenance) {
        String path = maintenance ? "motd.fakeplayers.maintenance.enabled" : "motd.fakeplayers.normal.enabled";
        return configManager.getConfigBoolean(path);
    }
    
    private static class TimerUpdateResult {
        int state;
        long lastUpdate;
        
        TimerUpdateResult(int state, long lastUpdate) {
            this.state = state;
            this.lastUpdate = lastUpdate;
        }
    }
    
    private TimerUpdateResult updateTimerState(String configPath, int currentState, long lastUpdate) {
        long now = System.currentTimeMillis();
        Object intervalObj = configManager.getConfig(configPath + ".timer-interval");
        long intervalMillis = 5000L;
        
        if (intervalObj instanceof Number) {
            intervalMillis = ((Number) intervalObj).longValue() * 1000L;
        } else if (intervalObj != null) {
            try {
                intervalMillis = Long.parseLong(intervalObj.toString()) * 1000L;
            } catch (NumberFormatException e) {
                // keep the default interval
            }
        }
        
        if (now - lastUpdate >= intervalMillis) {
            currentState++;
            lastUpdate = now;
        }
        
        return new TimerUpdateResult(currentState, lastUpdate);
    }
    
    /**
     * Replaces {max-players} and {count-players} with the live counts. {Timer} becomes the
     * remaining maintenance time, or an empty string when maintenance is not active.
     */
    private String replacePlaceholders(String text) {
        if (text == null) {
            return null;
        }
        
        int maxPlayers = getMaxPlayers();
        text = text.replace("{max-players}", String.valueOf(maxPlayers));
        
        int currentPlayers = getCurrentPlayers();
        text = text.replace("{count-players}", String.valueOf(currentPlayers));
        
        if (maintenanceManager != null && maintenanceManager.isMaintenanceActive()) {
            String timer = maintenanceManager.formatRemainingTime();
            text = text.replace("{Timer}", timer);
        } else {
            text = text.replace("{Timer}", "");
        }
        
        return text;
    }
    
    /**
     * Supplied by the platform-specific subclass; used both for placeholders and to cap fake
     * players.
     */
    protected abstract int getMaxPlayers();
    
    protected abstract int getCurrentPlayers();
    
    /**
     * Picks a random count between min and max inclusive, after clamping both to the number of
     * configured names. It returns 0 when the feature is off, no names exist or the server is
     * full, and never lets real plus fake players exceed the maximum. Example: min 2, max 5, 3
     * names gives a range of 2 to 3; with 10 of 12 slots used, the result is capped at 2.
     */
    public int getFakePlayerCount(boolean maintenance) {
        String path = maintenance ? "motd.fakeplayers.maintenance" : "motd.fakeplayers.normal";
        
        if (!configManager.getConfigBoolean(path + ".enabled")) {
            return 0;
        }
        
        @SuppressWarnings("unchecked")
        List<String> names = (List<String>) configManager.getConfig(path + ".names");
        if (names == null || names.isEmpty()) {
            return 0;
        }
        
        int min = configManager.getConfigInt(path + ".min");
        int max = configManager.getConfigInt(path + ".max");
        
        int availableNames = names.size();
        if (min > availableNames) min = availableNames;
        if (max > availableNames) max = availableNames;
        
        int currentPlayers = getCurrentPlayers();
        int maxPlayers = getMaxPlayers();
        
        if (currentPlayers >= maxPlayers) {
            return 0;
        }
        
        int fakeCount = min + random.nextInt(max - min + 1);
        
        if (currentPlayers + fakeCount > maxPlayers) {
            fakeCount = maxPlayers - currentPlayers;
        }
        
        return Math.max(0, fakeCount);
    }
    
    /**
     * Shuffles the configured name list in place with the shared random and returns its first
     * count entries, fewer if the list is shorter. count of zero or below returns an empty list.
     */
    public List<String> getFakePlayerNames(int count, boolean maintenance) {
        String path = maintenance ? "motd.fakeplayers.maintenance.names" : "motd.fakeplayers.normal.names";
        
        @SuppressWarnings("unchecked")
        List<String> names = (List<String>) configManager.getConfig(path);
        if (names == null || names.isEmpty() || count <= 0) {
            return Collections.emptyList();
        }
        
        Collections.shuffle(names, random);
        
        int actualCount = Math.min(count, names.size());
        return names.subList(0, actualCount);
    }
}
