/*
 * Runs the Spigot side of maintenance mode. Turning it on or off writes the state to the database,
 * then starts or stops a per-second end-time timer, a configurable countdown and a fade-out
 * animation, all as synchronous Bukkit scheduler tasks. The countdown sends public and admin chat
 * messages at configured remaining-second thresholds and, on reaching zero, kicks each online
 * player lacking the join permission. The timer and the countdown both refresh the boss bars every
 * second, keeping one bar per permitted player in the shared bossBars map. Offline join checks
 * query LuckPerms or Vault by reflection.
 */
package de.torranor.banmenu.spigot;

import de.torranor.banmenu.common.BedrockPlayerHelper;
import de.torranor.banmenu.common.ConfigManager;
import de.torranor.banmenu.common.DatabaseManager;
import de.torranor.banmenu.common.MaintenanceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Spigot-specific implementation of MaintenanceManager
 */
public class SpigotMaintenanceManager extends MaintenanceManager {
    /**
     * Used as the scheduler owner for every task and for logging; when it is a BanMenu instance it
     * also supplies the Discord manager for status notices.
     */
    private Plugin plugin;
    /**
     * Repeating one-second task that ends maintenance once the stored end timestamp passes; null
     * while no end time is set or after it was cancelled.
     */
    private BukkitTask maintenanceTimerTask;
    /**
     * Repeating one-second countdown task; updateBossBars treats a non-null, uncancelled task as a
     * running countdown.
     */
    private BukkitTask countdownTask;
    /**
     * Holds one boss bar per player UUID, each showing to that single player; cleared by
     * removeAllBossBars and trimmed on quit or permission loss.
     */
    private Map<UUID, BossBar> bossBars;
    /**
     * Wall-clock milliseconds at which the current countdown began, set fresh by each
     * startCountdown call.
     */
    private long countdownStartTime;
    /**
     * Countdown length in milliseconds, taken from the configured seconds times 1000.
     */
    private long countdownDuration;
    /**
     * Public send-at thresholds already announced in the running countdown, so each fires once;
     * emptied whenever a countdown starts or stops.
     */
    private Set<Integer> countdownSentAt;
    /**
     * Tick-based animation that drains the boss bars after maintenance is turned off.
     */
    private BukkitTask fadeOutTask;
    
    /**
     * Only stores dependencies and creates the empty collections; no task runs until initialize or
     * enableMaintenance is called.
     */
    public SpigotMaintenanceManager(DatabaseManager databaseManager, ConfigManager configManager, Plugin plugin) {
        super(databaseManager, configManager);
        this.plugin = plugin;
        this.bossBars = new HashMap<>();
        this.countdownSentAt = new HashSet<>();
    }
    
    /**
     * Resumes maintenance after startup or reload when the database already holds it as enabled.
     * startMaintenanceTimer may find the end time already past and turn maintenance off itself, so
     * the database is read a second time before the countdown starts. A resumed countdown restarts
     * from its full configured length, because startCountdown takes the current time as its start.
     */
    @Override
    public void initialize() {
        if (!isMaintenanceEnabled()) {
            return;
        }
        
        try {
            // Check if maintenance is already active
            if (databaseManager.isMaintenanceEnabled()) {
                startMaintenanceTimer();
                if (!databaseManager.isMaintenanceEnabled()) {
                    return; // Zeitraum war schon abgelaufen, der Timer hat den Wartungsmodus beendet
                }
                startCountdown();
                updateBossBars();
            }
        } catch (Exception e) {
            // Any failure is only logged, leaving maintenance without timer, countdown or bars
            // until the next reload.
            plugin.getLogger().warning("Fehler beim Initialisieren des Maintenance-Managers: " + e.getMessage());
        }
    }
    
    /**
     * Cancels the timer and countdown and drops all bars before initialize, so no duplicate tasks
     * or stale bars survive; a running fade-out task is not touched here.
     */
    @Override
    public void reload() {
        stopMaintenanceTimer();
        stopCountdown();
        removeAllBossBars();
        initialize();
    }
    
    @Override
    public void enableMaintenance(String setBy) {
        // The -1 duration means no end time: the two-argument overload stores a null end timestamp
        // for any value of zero or below.
        enableMaintenance(-1, setBy);
    }
    
    @Override
    public void enableMaintenance(long durationInSeconds, String setBy) {
        if (!isMaintenanceEnabled()) {
            return;
        }
        
        long now = System.currentTimeMillis();
        Long endTimestamp = null;
        
        if (durationInSeconds > 0) {
            // Converts seconds to an absolute end time in milliseconds; for example 3600 seconds
            // at now = 1,000,000 gives 3,601,000,000.
            endTimestamp = now + (durationInSeconds * 1000L);
        }
        
        try {
            // Speichere Status in Datenbank
            databaseManager.setMaintenanceEnabled(true, now, endTimestamp, setBy);
            
            // Verifiziere, dass der Status gespeichert wurde
            boolean verifyStatus = databaseManager.isMaintenanceEnabled();
            // The state is read back after saving; when it still reads as off, nothing else runs,
            // so no timer, countdown, bars or messages appear for a mode that was not stored.
            if (!verifyStatus) {
                plugin.getLogger().severe("WARNUNG: Wartungsmodus konnte nicht in Datenbank gespeichert werden! Status ist nach dem Speichern immer noch false.");
                return;
            }
            
            // Starte Timer und Countdown
            startMaintenanceTimer();
            // The timer runs first, so an end time already in the past turns maintenance off
            // before the countdown starts; the countdown then clears old bars and updateBossBars
            // builds new ones.
            startCountdown();
            updateBossBars();
            
            // Sende Aktivierungsnachrichten
            sendMaintenanceEnabledMessages();
            
            // Discord-Benachrichtigung senden
            if (plugin instanceof BanMenu) {
                // The Discord notice is sent only when the plugin instance is a BanMenu with a
                // Discord manager available; otherwise it is skipped.
                BanMenu banMenu = (BanMenu) plugin;
                if (banMenu.getDiscordManager() != null) {
                    banMenu.getDiscordManager().sendMaintenanceStatusMessages(true);
                }
            }
            
            plugin.getLogger().info("Wartungsmodus wurde aktiviert von: " + setBy);
        } catch (Exception e) {
            plugin.getLogger().severe("Fehler beim Aktivieren des Wartungsmodus: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    @Override
    public void disableMaintenance() {
        if (!isMaintenanceEnabled()) {
            return;
        }
        
        // The database row is cleared before the tasks stop, so any updateBossBars call from here
        // on sees maintenance as inactive.
        try {
            // Deaktiviere in Datenbank
            databaseManager.setMaintenanceEnabled(false, null, null, null);
            
            // Stoppe Timer und Countdown
            stopMaintenanceTimer();
            // Stopping the timer and countdown first means no later tick calls updateBossBars,
            // which would otherwise reset the progress of bars that are fading out.
            stopCountdown();
            
            // Stoppe alle laufenden Animationen
            stopFadeOutAnimation();
            
            // Fade out und entferne Bossbars
            fadeOutBossBars();
            
            // Sende Deaktivierungsnachrichten
            sendMaintenanceDisabledMessages();
            
            // Discord-Benachrichtigung senden
            if (plugin instanceof BanMenu) {
                BanMenu banMenu = (BanMenu) plugin;
                if (banMenu.getDiscordManager() != null) {
                    banMenu.getDiscordManager().sendMaintenanceStatusMessages(false);
                }
            }
            
            plugin.getLogger().info("Wartungsmodus wurde deaktiviert.");
        } catch (Exception e) {
            plugin.getLogger().severe("Fehler beim Deaktivieren des Wartungsmodus: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    @Override
    public boolean canJoin(UUID uuid) {
        // Checked in order: the inherited enabled gate, then whether maintenance is active, then
        // the join permission by offline lookup and finally on the online player. Any player is
        // let in unless all of these fail.
        if (!isMaintenanceEnabled()) {
            return true;
        }
        
        if (!isMaintenanceActive()) {
            return true;
        }
        
        if (hasPermissionOffline(uuid, "banmenu.maintenance.join")) {
            return true;
        }
        
        // Fallback: Prüfe ob Player online ist
        Player player = Bukkit.getPlayer(uuid);
        if (player != null && player.hasPermission("banmenu.maintenance.join")) {
            return true;
        }
        
        return false;
    }
    
    /**
     * Prüft ob ein Spieler eine Permission hat, auch wenn er offline ist.
     * Verwendet per Reflection die LuckPerms API oder Vault, falls verfügbar.
     */
    private boolean hasPermissionOffline(UUID uuid, String permission) {
        // Versuche zuerst über Player-Objekt (falls online)
        Player player = Bukkit.getPlayer(uuid);
        // An online player's own permission check decides alone; LuckPerms and Vault are asked
        // only for offline players.
        if (player != null) {
            return player.hasPermission(permission);
        }
        
        try {
            // Versuche LuckPerms über ServicesManager zu bekommen
            Plugin luckPermsPlugin = Bukkit.getPluginManager().getPlugin("LuckPerms");
            if (luckPermsPlugin != null) {
                try {
                    // Classes and methods are looked up by reflection, so this code still loads
                    // and runs when neither LuckPerms nor Vault is on the server.
                    Class<?> apiClass = Class.forName("net.luckperms.api.LuckPerms");
                    // ServicesManager.getRegistration returns null when no provider is registered;
                    // the resulting exception is caught below and the check moves on to Vault.
                    Object luckPerms = Bukkit.getServicesManager().getRegistration(apiClass).getProvider();
                    if (luckPerms != null) {
                        Object userManager = apiClass.getMethod("getUserManager").invoke(luckPerms);
                        // When getUser yields null, or the permission check below returns false,
                        // control falls through to Vault rather than returning false.
                        Object user = userManager.getClass().getMethod("getUser", UUID.class).invoke(userManager, uuid);
                        if (user != null) {
                            Object cachedData = user.getClass().getMethod("getCachedData").invoke(user);
                            Class<?> queryOptionsClass = Class.forName("net.luckperms.api.query.QueryOptions");
                            // The permission is checked against the cached data for LuckPerms'
                            // default contextual query options.
                            Object defaultOptions = queryOptionsClass.getMethod("defaultContextualOptions").invoke(null);
                            Object permissionData = cachedData.getClass().getMethod("getPermissionData", queryOptionsClass).invoke(cachedData, defaultOptions);
                            Boolean hasPerm = (Boolean) permissionData.getClass().getMethod("checkPermission", String.class).invoke(permissionData, permission);
                            if (hasPerm != null && hasPerm) {
                                return true;
                            }
                        }
                    }
                } catch (Exception e) {
                    // LuckPerms-Abfrage fehlgeschlagen, weiter mit Vault
                }
            }
            
            // Versuche über Vault, falls verfügbar
            Plugin vaultPlugin = Bukkit.getPluginManager().getPlugin("Vault");
            // Without Vault, an offline player counts as lacking the permission, even if LuckPerms
            // was present.
            if (vaultPlugin == null) {
                return false;
            }
            
            // Versuche Vault Permission-Service zu bekommen
            try {
                Class<?> permissionClass = Class.forName("net.milkbowl.vault.permission.Permission");
                Object vaultPermission = Bukkit.getServicesManager().getRegistration(permissionClass).getProvider();
                if (vaultPermission == null) {
                    return false;
                }
                
                // Verwende playerHas mit OfflinePlayer
                org.bukkit.OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(uuid);
                // The null world argument makes Vault evaluate the permission without a world
                // context.
                Boolean hasPerm = (Boolean) permissionClass.getMethod("playerHas", String.class, org.bukkit.OfflinePlayer.class, String.class).invoke(vaultPermission, null, offlinePlayer, permission);
                if (hasPerm != null && hasPerm) {
                    return true;
                }
                return false;
            } catch (Exception e) {
                // Vault Permission-Service nicht verfügbar
                return false;
            }
            
        } catch (Exception e) {
            // Fallback: Keine weitere Prüfung möglich
            return false;
        }
    }
    
    /**
     * Replaces any running timer. A null end timestamp means unlimited maintenance, so no timer is
     * started, and a failed read of the timestamp also leaves no timer.
     */
    private void startMaintenanceTimer() {
        stopMaintenanceTimer();
        
        Long endTimestamp;
        try {
            endTimestamp = databaseManager.getMaintenanceEndTimestamp();
        } catch (Exception e) {
            plugin.getLogger().warning("Fehler beim Laden des Maintenance-End-Timestamps: " + e.getMessage());
            return;
        }
        if (endTimestamp == null) {
            return; // Unbegrenzter Zeitraum
        }
        
        long now = System.currentTimeMillis();
        // An end time that has already passed ends maintenance at once through disableMaintenance,
        // which is why initialize reads the database again afterwards.
        if (now >= endTimestamp) {
            // Timer ist bereits abgelaufen
            plugin.getLogger().info("Maintenance-Timer ist bereits abgelaufen, deaktiviere Wartungsmodus.");
            disableMaintenance();
            return;
        }
        
        // Starte Timer, der jede Sekunde prüft, ob das Ende erreicht wurde
        maintenanceTimerTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // Each tick rereads the end timestamp, so a changed or removed end time in the
            // database takes effect within one second; a null value stops only this timer. The
            // task starts after 20 ticks and repeats every 20 ticks, one second at 20 ticks per
            // second.
            try {
                Long currentEndTimestamp = databaseManager.getMaintenanceEndTimestamp();
                if (currentEndTimestamp == null) {
                    stopMaintenanceTimer();
                    return;
                }
                
                long currentNow = System.currentTimeMillis();
                if (currentNow >= currentEndTimestamp) {
                    disableMaintenance();
                } else {
                    updateBossBars(); // auch nach dem Countdown
                }
            } catch (Exception e) {
                plugin.getLogger().warning("Fehler im Maintenance-Timer: " + e.getMessage());
            }
        }, 20L, 20L); // Prüfe jede Sekunde
    }
    
    private void stopMaintenanceTimer() {
        if (maintenanceTimerTask != null) {
            maintenanceTimerTask.cancel();
            maintenanceTimerTask = null;
        }
    }
    
    /**
     * Clears the sent markers, any fade-out and the old bars before starting, so a restarted
     * countdown announces every threshold again. A configured duration of zero or less gives no
     * countdown and leaves the bars removed until a timer tick recreates them.
     */
    private void startCountdown() {
        stopCountdown();
        countdownSentAt.clear();
        
        // Stoppe laufende Fade-out Animation, falls noch aktiv
        stopFadeOutAnimation();
        
        // Entferne alle alten Bossbars
        removeAllBossBars();
        
        int duration = configManager.getConfigInt("maintenance.countdown.duration");
        if (duration <= 0) {
            return;
        }
        
        countdownStartTime = System.currentTimeMillis();
        countdownDuration = duration * 1000L;
        
        // Countdown läuft in Sekunden (duration ist in Sekunden konfiguriert)
        List<Integer> sendAtList = getCountdownSendAtList();
        // Admin thresholds are tracked in a set local to this countdown run, so they reset on each
        // start without touching the shared public set.
        List<Integer> adminSendAtList = getAdminCountdownSendAtList();
        Set<Integer> adminSentAt = new HashSet<>();
        
        // Starts with no delay and repeats every 20 ticks. When remaining time reaches zero the
        // tick kicks players and removes the bars, then cancels itself.
        countdownTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            long elapsed = System.currentTimeMillis() - countdownStartTime;
            long remaining = countdownDuration - elapsed;
            
            if (remaining <= 0) {
                handleCountdownEnd();
                stopCountdown();
                return;
            }
            
            // Truncates to whole seconds: 59,400 ms remaining gives 59.
            int remainingSeconds = (int) (remaining / 1000);
            
            // Prüfe öffentliche Countdown-Nachrichten
            for (Integer sendAt : sendAtList) {
                // Every threshold at or above the remaining seconds that is not yet sent fires in
                // the same tick, so thresholds larger than the duration are all sent at once on
                // the first tick.
                if (remainingSeconds <= sendAt && !countdownSentAt.contains(sendAt)) {
                    // Bei der ersten Nachricht: Verwende die konfigurierte Duration als Timer-Wert
                    int timerSeconds = remainingSeconds;
                    if (countdownSentAt.isEmpty() && !sendAtList.isEmpty()) {
                        // Prüfe ob dies die erste/größte Zeit ist
                        int maxSendAt = sendAtList.stream().mapToInt(Integer::intValue).max().orElse((int)(countdownDuration / 1000));
                        // For the very first message, a threshold that is the largest and at least
                        // the full duration shows the whole duration instead of the truncated
                        // remainder. With duration 60 and send-at [60, 30, 10], the first tick has
                        // 59 seconds left, 59 <= 60 fires, max is 60 and 60,000 >= 60,000, so the
                        // message shows 60 rather than 59.
                        if (sendAt >= maxSendAt && sendAt * 1000L >= countdownDuration) {
                            // Dies ist die erste Nachricht zum Start des Countdowns, verwende die konfigurierte Duration
                            timerSeconds = (int)(countdownDuration / 1000);
                        }
                    }
                    sendCountdownMessage(timerSeconds, adminSendAtList, adminSentAt);
                    countdownSentAt.add(sendAt);
                }
            }
            
            // Prüfe Admin-Countdown-Nachrichten separat
            for (Integer sendAt : adminSendAtList) {
                // Same threshold and first-message rule as the public loop, applied to the admin
                // list and its own sent set.
                if (remainingSeconds <= sendAt && !adminSentAt.contains(sendAt)) {
                    // Bei der ersten Nachricht: Verwende die konfigurierte Duration als Timer-Wert
                    int timerSeconds = remainingSeconds;
                    if (adminSentAt.isEmpty() && !adminSendAtList.isEmpty()) {
                        // Prüfe ob dies die erste/größte Zeit ist
                        int maxSendAt = adminSendAtList.stream().mapToInt(Integer::intValue).max().orElse((int)(countdownDuration / 1000));
                        if (sendAt >= maxSendAt && sendAt * 1000L >= countdownDuration) {
                            // Dies ist die erste Nachricht zum Start des Countdowns, verwende die konfigurierte Duration
                            timerSeconds = (int)(countdownDuration / 1000);
                        }
                    }
                    sendAdminCountdownMessage(timerSeconds);
                    adminSentAt.add(sendAt);
                }
            }
            
            // Bossbar jede Sekunde aktualisieren
            updateBossBars();
        }, 0L, 20L); // Prüfe jede Sekunde
    }
    
    private void stopCountdown() {
        if (countdownTask != null) {
            countdownTask.cancel();
            countdownTask = null;
        }
        countdownSentAt.clear();
    }
    
    /**
     * Keeps only numeric entries of the send-at list, dropping any other values; a missing or
     * non-list value gives an empty list and no public countdown messages.
     */
    private List<Integer> getCountdownSendAtList() {
        Object value = configManager.getConfig("maintenance.countdown.send-at");
        if (value instanceof List) {
            List<Integer> result = new ArrayList<>();
            for (Object item : (List<?>) value) {
                if (item instanceof Number) {
                    result.add(((Number) item).intValue());
                }
            }
            return result;
        }
        return Collections.emptyList();
    }
    
    private List<Integer> getAdminCountdownSendAtList() {
        Object value = configManager.getConfig("maintenance.countdown.admin-send-at");
        // An absent or empty admin list falls back to the public send-at list, while a non-empty
        // list with no numbers gives an empty result with no fallback.
        if (value instanceof List && !((List<?>) value).isEmpty()) {
            List<Integer> result = new ArrayList<>();
            for (Object item : (List<?>) value) {
                if (item instanceof Number) {
                    result.add(((Number) item).intValue());
                }
            }
            return result;
        }
        // Fallback: Verwende send-at falls admin-send-at nicht konfiguriert ist
        return getCountdownSendAtList();
    }
    
    /**
     * Kickt alle Spieler ohne die Berechtigung zum Joinen
     */
    private void kickPlayersWithoutPermission() {
        // Iterates over a copy, because kicking players changes the online collection during the
        // loop.
        for (Player player : new ArrayList<>(Bukkit.getOnlinePlayers())) {
            if (!player.hasPermission("banmenu.maintenance.join")) {
                boolean isBedrock = BedrockPlayerHelper.isBedrockPlayer(player.getUniqueId());
                // Bedrock players get their own kick text, falling back to the standard key when
                // it is missing or empty.
                String configKey = isBedrock ? "messages.kick-message-bedrock" : "messages.kick-message";
                List<String> kickMessages = getMaintenanceConfigList(configKey);
                
                if (kickMessages == null || kickMessages.isEmpty()) {
                    // Fallback für Bedrock
                    if (isBedrock) {
                        kickMessages = getMaintenanceConfigList("messages.kick-message");
                    }
                }
                
                String kickMessage;
                if (kickMessages != null && !kickMessages.isEmpty()) {
                    // Multi-line kick text is joined with newlines before the {Timer} and
                    // {FullTimer} placeholders are filled in.
                    kickMessage = String.join("\n", kickMessages);
                    String timer = formatRemainingTime();
                    String fullTimer = getFullTimerText();
                    kickMessage = kickMessage.replace("{Timer}", timer);
                    kickMessage = kickMessage.replace("{FullTimer}", fullTimer);
                } else {
                    // Built-in German text used when neither config key yields any lines.
                    kickMessage = "&cDer Server befindet sich aktuell im Wartungsmodus.\n&7Bitte versuche es später erneut.";
                }
                
                kickMessage = colorize(kickMessage);
                player.kickPlayer(kickMessage);
            }
        }
    }
    
    /**
     * Runs once when the countdown reaches zero; players with the join permission stay online.
     */
    private void handleCountdownEnd() {
        // Kicke alle Spieler ohne die Berechtigung, um zu joinen
        kickPlayersWithoutPermission();
        
        // Entferne alle Bossbars
        removeAllBossBars();
    }
    
    /**
     * Goes only to players who will be kicked: those with the join permission or with the admin
     * countdown permission are skipped, the latter because they get the admin message instead. A
     * null message list sends nothing.
     */
    private void sendCountdownMessage(int remainingSeconds, List<Integer> adminSendAtList, Set<Integer> adminSentAt) {
        List<String> messages = getMaintenanceConfigList("countdown.messages");
        
        String timer = formatTime(remainingSeconds);
        
        if (messages != null) {
            // Sende Nachricht an alle Spieler, die NICHT maintenance.join haben
            // (da diese am Ende des Countdowns gekickt werden)
            for (Player player : Bukkit.getOnlinePlayers()) {
                // Überspringe Spieler mit maintenance.join, da sie nicht betroffen sind
                if (player.hasPermission("banmenu.maintenance.join")) {
                    continue;
                }
                // Überspringe Spieler mit countdown.info, da sie die Admin-Nachricht bekommen
                if (player.hasPermission("banmenu.maintenance.countdown.info")) {
                    continue;
                }
                
                for (String message : messages) {
                    String msg = message;
                    msg = msg.replace("{Timer}", timer);
                    msg = msg.replace("{SECONDS}", String.valueOf(remainingSeconds));
                    // Each unit is the total count, not a clock part: 3725 seconds gives MINUTES
                    // 62, HOURS 1 and DAYS 0.
                    msg = msg.replace("{MINUTES}", String.valueOf(remainingSeconds / 60));
                    msg = msg.replace("{HOURS}", String.valueOf(remainingSeconds / 3600));
                    msg = msg.replace("{DAYS}", String.valueOf(remainingSeconds / 86400));
                    player.sendMessage(colorize(msg));
                }
            }
        }
    }
    
    /**
     * Reaches only players with the countdown info permission; a null message list sends nothing.
     */
    private void sendAdminCountdownMessage(int remainingSeconds) {
        List<String> adminMessages = getMaintenanceConfigList("countdown.admin-messages");
        
        if (adminMessages == null) {
            return;
        }
        
        String timer = formatTime(remainingSeconds);
        
        // Sende Nachricht nur an Spieler mit Berechtigung
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.hasPermission("banmenu.maintenance.countdown.info")) {
                for (String message : adminMessages) {
                    String msg = message;
                    msg = msg.replace("{Timer}", timer);
                    msg = msg.replace("{SECONDS}", String.valueOf(remainingSeconds));
                    msg = msg.replace("{MINUTES}", String.valueOf(remainingSeconds / 60));
                    msg = msg.replace("{HOURS}", String.valueOf(remainingSeconds / 3600));
                    msg = msg.replace("{DAYS}", String.valueOf(remainingSeconds / 86400));
                    player.sendMessage(colorize(msg));
                }
            }
        }
    }
    
    /**
     * Removes every bar when bars are turned off in the config, when maintenance is inactive, or
     * when neither a countdown runs nor time remains, so bars appear only for a limited or
     * counting-down maintenance.
     */
    private void updateBossBars() {
        if (!configManager.getConfigBoolean("maintenance.bossbar.enabled")) {
            removeAllBossBars();
            return;
        }
        
        // Zeige Bossbar NUR wenn der Wartungsmodus aktiv ist
        if (!isMaintenanceActive()) {
            removeAllBossBars();
            return;
        }
        
        // Prüfe, ob ein Countdown läuft
        boolean countdownActive = countdownTask != null && !countdownTask.isCancelled();
        
        // Prüfe, ob ein Zeitraum (Duration) gesetzt ist
        long remaining = getRemainingTime();
        boolean hasTimer = remaining > 0;
        
        // Zeige Bossbar NUR wenn Countdown ODER Zeitraum gesetzt ist
        if (!countdownActive && !hasTimer) {
            removeAllBossBars();
            return;
        }
        
        String text = getMaintenanceConfigString("bossbar.text", "&c&lWartungsmodus");
        
        String colorStr = getMaintenanceConfigString("bossbar.color", "RED");
        BarColor color = parseBarColor(colorStr);
        
        // Bestimme Timer-Text
        String timer = formatRemainingTime();
        text = text.replace("{Timer}", timer);
        text = colorize(text);
        
        // Berechne Fortschritt: Zeitraum hat Vorrang, sonst Countdown
        double progress = 1.0;
        // A set end time drives the progress over the full start-to-end span; for start 0, end
        // 600,000 and 150,000 ms elapsed, progress is 1 - 0.25 = 0.75. Without an end time, the
        // countdown's own span is used.
        if (hasTimer && remaining > 0) {
            // Zeitraum gesetzt: Progress basiert auf Zeitraum
            try {
                Long startTime = databaseManager.getMaintenanceStartedAt();
                Long endTime = databaseManager.getMaintenanceEndTimestamp();
                if (startTime != null && endTime != null) {
                    long total = endTime - startTime;
                    long elapsed = System.currentTimeMillis() - startTime;
                    // Clamped to the range 0 to 1, the only progress values a Bukkit boss bar
                    // accepts; a database read failure leaves progress at 1.0.
                    progress = Math.max(0, Math.min(1, 1.0 - ((double) elapsed / total)));
                }
            } catch (Exception e) {
                // Fallback: Progress bleibt bei 1.0
            }
        } else if (countdownActive) {
            // Kein Zeitraum, aber Countdown aktiv: Progress basiert auf Countdown-Zeit
            long elapsed = System.currentTimeMillis() - countdownStartTime;
            progress = Math.max(0, Math.min(1, 1.0 - ((double) elapsed / countdownDuration)));
        }
        
        // Aktualisiere oder erstelle Bossbars für alle Spieler mit Berechtigung
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.hasPermission("banmenu.maintenance.bossbar.show")) {
                BossBar bossBar = bossBars.get(player.getUniqueId());
                if (bossBar == null) {
                    // A bar is created once per player and then reused; text, progress and color
                    // are reapplied on every call so config changes show up without recreating it.
                    bossBar = Bukkit.createBossBar(text, color, BarStyle.SOLID);
                    bossBar.addPlayer(player);
                    bossBars.put(player.getUniqueId(), bossBar);
                }
                bossBar.setTitle(text);
                bossBar.setProgress(progress);
                bossBar.setColor(color);
            }
        }
        
        // Entferne Bossbars für Spieler, die keine Berechtigung mehr haben
        Iterator<Map.Entry<UUID, BossBar>> iterator = bossBars.entrySet().iterator();
        // Uses the iterator's remove so map entries can be dropped while iterating; bars for
        // players who went offline or lost permission are emptied of viewers first.
        while (iterator.hasNext()) {
            Map.Entry<UUID, BossBar> entry = iterator.next();
            Player player = Bukkit.getPlayer(entry.getKey());
            if (player == null || !player.hasPermission("banmenu.maintenance.bossbar.show")) {
                entry.getValue().removeAll();
                iterator.remove();
            }
        }
    }
    
    private void removeAllBossBars() {
        for (BossBar bossBar : new ArrayList<>(bossBars.values())) {
            bossBar.removeAll();
        }
        bossBars.clear();
    }
    
    /**
     * Turning off fade-out, or a fade-out duration of zero or below, removes the bars at once
     * instead of animating.
     */
    private void fadeOutBossBars() {
        // Stoppe laufende Fade-out Animation, falls noch aktiv
        stopFadeOutAnimation();
        
        if (!configManager.getConfigBoolean("maintenance.bossbar.fade-out-on-disable")) {
            removeAllBossBars();
            return;
        }
        
        int fadeOutDuration = configManager.getConfigInt("maintenance.bossbar.fade-out-duration");
        if (fadeOutDuration <= 0) {
            removeAllBossBars();
            return;
        }
        
        // Runs every tick with no delay, so the configured fade-out duration is a count of ticks.
        fadeOutTask = Bukkit.getScheduler().runTaskTimer(plugin, new Runnable() {
            int ticks = 0;
            
            @Override
            public void run() {
                ticks++;
                // Progress drops by one step per tick: with a duration of 20, progress is 0.75
                // after 5 ticks and 0 after 20.
                double progress = 1.0 - ((double) ticks / fadeOutDuration);
                
                for (BossBar bossBar : new ArrayList<>(bossBars.values())) {
                    if (bossBar != null) {
                        bossBar.setProgress(Math.max(0, progress));
                    }
                }
                
                // On the final tick the bars are removed and the task cancels itself.
                if (ticks >= fadeOutDuration) {
                    removeAllBossBars();
                    stopFadeOutAnimation();
                }
            }
        }, 0L, 1L); // 1 tick = 50ms
    }
    
    private void stopFadeOutAnimation() {
        if (fadeOutTask != null && !fadeOutTask.isCancelled()) {
            fadeOutTask.cancel();
            fadeOutTask = null;
        }
    }
    
    /**
     * {FullTimer} and {Timer} are filled in once before the loop, so every line of one broadcast
     * shows the same values.
     */
    private void sendMaintenanceEnabledMessages() {
        List<String> messages = getMaintenanceConfigList("messages.enabled");
        if (messages != null) {
            String fullTimer = getFullTimerText();
            String timer = formatRemainingTime();
            for (String message : messages) {
                message = message.replace("{FullTimer}", fullTimer);
                message = message.replace("{Timer}", timer);
                Bukkit.broadcastMessage(colorize(message));
            }
        }
    }
    
    private void sendMaintenanceDisabledMessages() {
        List<String> messages = getMaintenanceConfigList("messages.disabled");
        if (messages != null) {
            for (String message : messages) {
                Bukkit.broadcastMessage(colorize(message));
            }
        }
    }
    
    /**
     * Names match case-insensitively, since they are upper-cased first; an unknown name gives RED.
     */
    private BarColor parseBarColor(String colorStr) {
        try {
            return BarColor.valueOf(colorStr.toUpperCase());
        } catch (IllegalArgumentException e) {
            return BarColor.RED;
        }
    }
    
    private String colorize(String text) {
        // Swaps every ampersand for the section sign to make legacy color codes, including
        // ampersands meant as plain text.
        return text.replace("&", "§");
    }
    
    public void onPlayerJoin(Player player) {
        // Waits 10 ticks, half a second at 20 ticks per second, before refreshing all bars so the
        // joining player is included.
        if (isMaintenanceActive()) {
            // Kurz verzögert aktualisieren, damit der Spieler seine Bossbar erhält
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                updateBossBars();
            }, 10L);
        }
    }
    
    public void onPlayerQuit(Player player) {
        // Dropping the map entry and clearing the bar's viewers keeps bossBars from holding bars
        // for players who have left.
        BossBar bossBar = bossBars.remove(player.getUniqueId());
        if (bossBar != null) {
            bossBar.removeAll();
        }
    }
    
    public void onDisable() {
        // Cancels the timer and countdown and removes every bar so none are left on the server;
        // the database state is left unchanged.
        stopMaintenanceTimer();
        stopCountdown();
        removeAllBossBars();
    }
}
