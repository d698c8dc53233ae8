/*
 * Loads and holds the Spigot side's YAML files: config.yml through the Bukkit plugin API, one
 * language file, five punishment files, chat, ticket, history, stats, maintenance and motd files,
 * and a Discord-Configs folder. The constructor runs loadConfigs at once. loadConfigs copies each
 * missing file from the bundled resource with the same relative path and moves legacy files out of
 * the data folder root. It then parses everything and flattens chosen files into the inherited
 * config and messages maps. Last, it builds punishment IDs from the punishment files. Later reads
 * go through the getters, and the reload methods re-parse single files without flattening them
 * again.
 */
package de.torranor.banmenu.spigot;

import de.torranor.banmenu.common.ConfigManager;
import de.torranor.banmenu.common.PunishmentID;
import de.torranor.banmenu.common.PunishmentLevelConfig;
import de.torranor.banmenu.common.PunishmentType;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Set;

import org.bukkit.ChatColor;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Bukkit implementation of ConfigManager. dataFolder, the config and messages maps and
 * addPunishmentID are not declared here and come from the base class, which gets the plugin's data
 * folder from the constructor.
 */
public class SpigotConfigManager extends ConfigManager {
    /**
     * Used for the logger, for bundled resources and for config.yml, which Bukkit manages itself.
     */
    private Plugin plugin;
    private FileConfiguration configFile;
    /**
     * Parsed language file picked by the "language" key, with placeholders not yet replaced; the
     * replaced texts live in the messages map.
     */
    private FileConfiguration messagesFile;
    private FileConfiguration banIDConfig;
    private FileConfiguration muteConfig;
    private FileConfiguration unbanConfig;
    private FileConfiguration unmuteConfig;
    private FileConfiguration kickConfig;
    private FileConfiguration chatConfig;
    private FileConfiguration ticketConfig;
    /**
     * History and stats are parsed here but never flattened into config; callers read them through
     * the getters and refresh them with reloadHistoryConfig and reloadStatsConfig.
     */
    private FileConfiguration historyConfig;
    private FileConfiguration statsConfig;
    private FileConfiguration discordConfig;
    private FileConfiguration discordRulesBotConfig;
    private FileConfiguration discordRolePermissionsConfig;
    private FileConfiguration maintenanceConfig;
    private FileConfiguration motdConfig;
    
    public SpigotConfigManager(Plugin plugin) {
        super(plugin.getDataFolder());
        this.plugin = plugin;
        // Loading in the constructor means every getter returns a parsed object as soon as the
        // instance exists.
        loadConfigs();
    }
    
    @Override
    public void loadConfigs() {
        // saveDefaultConfig writes config.yml only when it is absent. reloadConfig then re-reads
        // it from disk, so a later call to loadConfigs picks up edits made while the server runs.
        plugin.saveDefaultConfig();
        plugin.reloadConfig();
        configFile = plugin.getConfig();
        
        // Lade Sprache aus config.yml
        String language = configFile.getString("language", "de_DE");
        
        // Erstelle languages-Ordner
        File languagesFolder = new File(dataFolder, "languages");
        if (!languagesFolder.exists()) {
            languagesFolder.mkdirs();
        }
        
        // Migriere alte messages.yml zu languages-Ordner (falls vorhanden)
        File oldMessagesFile = new File(dataFolder, "messages.yml");
        // Must run before the language file is resolved below. Otherwise the bundled de_DE.yml
        // would be copied first, the user's old messages.yml would count as obsolete and be
        // deleted, and its edits would be lost. After this block the root file is gone unless the
        // move throws.
        if (oldMessagesFile.exists()) {
            File migrationTarget = new File(languagesFolder, "de_DE.yml");
            if (!migrationTarget.exists()) {
                try {
                    Files.move(oldMessagesFile.toPath(), migrationTarget.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    plugin.getLogger().info("Alte messages.yml wurde nach languages/de_DE.yml migriert.");
                } catch (Exception e) {
                    plugin.getLogger().warning("Fehler beim Migrieren der messages.yml: " + e.getMessage());
                }
            } else {
                // Lösche alte Datei wenn neue schon existiert
                oldMessagesFile.delete();
                plugin.getLogger().info("Alte messages.yml wurde gelöscht (languages/de_DE.yml existiert bereits).");
            }
        }
        
        // Lade die Sprachdatei
        File messagesFileObj = new File(languagesFolder, language + ".yml");
        // Example: with language "fr_FR", no languages/fr_FR.yml and no such bundled resource, the
        // fallback branch copies de_DE.yml if needed, points messagesFileObj at it and logs a
        // warning. With "de_DE" itself no warning is logged.
        if (!messagesFileObj.exists()) {
            // Versuche die Sprachdatei aus den Ressourcen zu speichern
            String resourcePath = "languages/" + language + ".yml";
            // Checks the jar for the resource first. saveDefaultConfig silently writes nothing for
            // a missing resource, so without this check the chosen file would stay absent and
            // parse to an empty configuration with no messages at all.
            if (plugin.getClass().getClassLoader().getResource(resourcePath) != null) {
                saveDefaultConfig(resourcePath, messagesFileObj);
            } else {
                // Fallback auf de_DE falls die ausgewählte Sprache nicht existiert
                File fallbackFile = new File(languagesFolder, "de_DE.yml");
                if (!fallbackFile.exists()) {
                    saveDefaultConfig("languages/de_DE.yml", fallbackFile);
                }
                messagesFileObj = fallbackFile;
                if (!language.equals("de_DE")) {
                    plugin.getLogger().warning("Sprachdatei '" + language + ".yml' nicht gefunden! Verwende 'de_DE.yml' als Fallback.");
                }
            }
        }
        
        // Stelle sicher, dass die Standard-Sprachdateien existieren
        File defaultLangFile = new File(languagesFolder, "de_DE.yml");
        // Both bundled languages are written whatever language is selected, so switching the key
        // later finds a file ready.
        if (!defaultLangFile.exists()) {
            saveDefaultConfig("languages/de_DE.yml", defaultLangFile);
        }
        File enGBLangFile = new File(languagesFolder, "en_GB.yml");
        if (!enGBLangFile.exists()) {
            saveDefaultConfig("languages/en_GB.yml", enGBLangFile);
        }
        
        // Parsed only after the chosen or fallback file has been copied, so it reflects the
        // defaults on a first start.
        messagesFile = YamlConfiguration.loadConfiguration(messagesFileObj);
        
        // Erstelle punishment-Ordner
        File punishmentFolder = new File(dataFolder, "punishment");
        if (!punishmentFolder.exists()) {
            punishmentFolder.mkdirs();
        }
        
        // Erstelle Ban/Mute/Unban/Unmute/Kick Config-Dateien im punishment-Ordner
        File banIDFile = new File(punishmentFolder, "ban_id_config.yml");
        // Each punishment file is copied only once and never overwritten, so user edits survive
        // restarts, but keys added to the bundled defaults later do not reach an existing file.
        if (!banIDFile.exists()) {
            saveDefaultConfig("punishment/ban_id_config.yml", banIDFile);
        }
        banIDConfig = YamlConfiguration.loadConfiguration(banIDFile);
        
        File muteConfigFile = new File(punishmentFolder, "mute_config.yml");
        if (!muteConfigFile.exists()) {
            saveDefaultConfig("punishment/mute_config.yml", muteConfigFile);
        }
        muteConfig = YamlConfiguration.loadConfiguration(muteConfigFile);
        
        File unbanFile = new File(punishmentFolder, "unban_config.yml");
        if (!unbanFile.exists()) {
            saveDefaultConfig("punishment/unban_config.yml", unbanFile);
        }
        unbanConfig = YamlConfiguration.loadConfiguration(unbanFile);
        
        File unmuteFile = new File(punishmentFolder, "unmute_config.yml");
        if (!unmuteFile.exists()) {
            saveDefaultConfig("punishment/unmute_config.yml", unmuteFile);
        }
        unmuteConfig = YamlConfiguration.loadConfiguration(unmuteFile);
        
        File kickFile = new File(punishmentFolder, "kick_config.yml");
        if (!kickFile.exists()) {
            saveDefaultConfig("punishment/kick_config.yml", kickFile);
        }
        kickConfig = YamlConfiguration.loadConfiguration(kickFile);
        
        File chatFile = new File(dataFolder, "chat.yml");
        if (!chatFile.exists()) {
            saveDefaultConfig("chat.yml", chatFile);
        }
        chatConfig = YamlConfiguration.loadConfiguration(chatFile);
        
        File ticketFile = new File(dataFolder, "ticket.yml");
        if (!ticketFile.exists()) {
            saveDefaultConfig("ticket.yml", ticketFile);
        }
        ticketConfig = YamlConfiguration.loadConfiguration(ticketFile);
        
        File historyFile = new File(dataFolder, "history.yml");
        if (!historyFile.exists()) {
            saveDefaultConfig("history.yml", historyFile);
        }
        historyConfig = YamlConfiguration.loadConfiguration(historyFile);
        
        File statsFile = new File(dataFolder, "stats.yml");
        if (!statsFile.exists()) {
            saveDefaultConfig("stats.yml", statsFile);
        }
        statsConfig = YamlConfiguration.loadConfiguration(statsFile);
        
        // Erstelle Discord-Configs-Ordner
        File discordConfigsFolder = new File(dataFolder, "Discord-Configs");
        if (!discordConfigsFolder.exists()) {
            discordConfigsFolder.mkdirs();
        }
        
        // Migriere alte discord.yml (falls vorhanden)
        File oldDiscordFile = new File(dataFolder, "discord.yml");
        File newDiscordFile = new File(discordConfigsFolder, "discord.yml");
        // Moves the root discord.yml only when the new location is empty; if both exist, the root
        // copy is deleted. These three migrations must come before the defaults are written below,
        // or a fresh default would make the user's old file look obsolete and it would be deleted.
        if (oldDiscordFile.exists() && !newDiscordFile.exists()) {
            try {
                Files.move(oldDiscordFile.toPath(), newDiscordFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                plugin.getLogger().info("Alte discord.yml wurde nach Discord-Configs/discord.yml migriert.");
            } catch (Exception e) {
                plugin.getLogger().warning("Fehler beim Migrieren der discord.yml: " + e.getMessage());
            }
        } else if (oldDiscordFile.exists() && newDiscordFile.exists()) {
            oldDiscordFile.delete();
            plugin.getLogger().info("Alte discord.yml wurde gelöscht (Discord-Configs/discord.yml existiert bereits).");
        }
        
        // Migriere alte discord_rules_bot.yml (falls vorhanden)
        File oldDiscordRulesBotFile = new File(dataFolder, "discord_rules_bot.yml");
        File newDiscordRulesBotFile = new File(discordConfigsFolder, "discord_rules_bot.yml");
        if (oldDiscordRulesBotFile.exists() && !newDiscordRulesBotFile.exists()) {
            try {
                Files.move(oldDiscordRulesBotFile.toPath(), newDiscordRulesBotFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                plugin.getLogger().info("Alte discord_rules_bot.yml wurde nach Discord-Configs/discord_rules_bot.yml migriert.");
            } catch (Exception e) {
                plugin.getLogger().warning("Fehler beim Migrieren der discord_rules_bot.yml: " + e.getMessage());
            }
        } else if (oldDiscordRulesBotFile.exists() && newDiscordRulesBotFile.exists()) {
            oldDiscordRulesBotFile.delete();
            plugin.getLogger().info("Alte discord_rules_bot.yml wurde gelöscht (Discord-Configs/discord_rules_bot.yml existiert bereits).");
        }
        
        // Migriere alte discord_rules_bot_example.yml (falls vorhanden)
        File oldDiscordRulesBotExampleFile = new File(dataFolder, "discord_rules_bot_example.yml");
        File newDiscordRulesBotExampleFile = new File(discordConfigsFolder, "discord_rules_bot_example.yml");
        if (oldDiscordRulesBotExampleFile.exists() && !newDiscordRulesBotExampleFile.exists()) {
            try {
                Files.move(oldDiscordRulesBotExampleFile.toPath(), newDiscordRulesBotExampleFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                plugin.getLogger().info("Alte discord_rules_bot_example.yml wurde nach Discord-Configs/discord_rules_bot_example.yml migriert.");
            } catch (Exception e) {
                plugin.getLogger().warning("Fehler beim Migrieren der discord_rules_bot_example.yml: " + e.getMessage());
            }
        } else if (oldDiscordRulesBotExampleFile.exists() && newDiscordRulesBotExampleFile.exists()) {
            oldDiscordRulesBotExampleFile.delete();
            plugin.getLogger().info("Alte discord_rules_bot_example.yml wurde gelöscht (Discord-Configs/discord_rules_bot_example.yml existiert bereits).");
        }
        
        if (!newDiscordFile.exists()) {
            saveDefaultConfig("Discord-Configs/discord.yml", newDiscordFile);
        }
        // Parsed from the new location only, after any migration and default copy above.
        discordConfig = YamlConfiguration.loadConfiguration(newDiscordFile);
        
        if (!newDiscordRulesBotFile.exists()) {
            saveDefaultConfig("Discord-Configs/discord_rules_bot.yml", newDiscordRulesBotFile);
        }
        discordRulesBotConfig = YamlConfiguration.loadConfiguration(newDiscordRulesBotFile);
        
        // Speichere Beispiel-Datei
        if (!newDiscordRulesBotExampleFile.exists()) {
            // The example file is only copied for users to read; no field holds or parses it.
            saveDefaultConfig("Discord-Configs/discord_rules_bot_example.yml", newDiscordRulesBotExampleFile);
        }
        
        // Speichere discord_role-permissions.yml
        File discordRolePermissionsFile = new File(discordConfigsFolder, "discord_role-permissions.yml");
        if (!discordRolePermissionsFile.exists()) {
            saveDefaultConfig("Discord-Configs/discord_role-permissions.yml", discordRolePermissionsFile);
        }
        discordRolePermissionsConfig = YamlConfiguration.loadConfiguration(discordRolePermissionsFile);
        
        File maintenanceFile = new File(dataFolder, "maintenance.yml");
        if (!maintenanceFile.exists()) {
            saveDefaultConfig("maintenance.yml", maintenanceFile);
        }
        maintenanceConfig = YamlConfiguration.loadConfiguration(maintenanceFile);
        
        File motdFile = new File(dataFolder, "motd.yml");
        if (!motdFile.exists()) {
            saveDefaultConfig("motd.yml", motdFile);
        }
        motdConfig = YamlConfiguration.loadConfiguration(motdFile);
        
        // The order matters. Config.yml values go in first, so unprefixed motd keys written later
        // replace config.yml keys with the same path. Chat and maintenance values get their own
        // prefixes. Messages go to a separate map, and punishment IDs come last.
        loadConfigValues();
        loadChatConfigValues();
        loadMaintenanceConfigValues();
        loadMotdConfigValues();
        loadMessages();
        loadPunishmentIDs();
    }
    
    /**
     * getKeys(true) yields full dotted paths at every depth. Skipping sections keeps only leaves,
     * so a leaf a.b: 5 in maintenance.yml is stored as "maintenance.a.b" with value 5.
     */
    private void loadMaintenanceConfigValues() {
        for (String key : maintenanceConfig.getKeys(true)) {
            Object value = maintenanceConfig.get(key);
            if (value instanceof ConfigurationSection) {
                continue;
            }
            // Speichere mit Präfix "maintenance."
            config.put("maintenance." + key, value);
        }
    }
    
    /**
     * Stored without a prefix, so a motd key can replace a config.yml key of the same path, since
     * this runs after loadConfigValues.
     */
    private void loadMotdConfigValues() {
        for (String key : motdConfig.getKeys(true)) {
            Object value = motdConfig.get(key);
            if (value instanceof ConfigurationSection) {
                continue;
            }
            config.put(key, value);
        }
    }
    
    private void loadConfigValues() {
        for (String key : configFile.getKeys(true)) {
            Object value = configFile.get(key);
            // chat.* paths in config.yml are ignored so that chat values come only from chat.yml
            // through loadChatConfigValues.
            if (value instanceof ConfigurationSection || key.startsWith("chat.")) {
                continue;
            }
            config.put(key, value);
        }
    }
    
    private void loadChatConfigValues() {
        // Clears every chat.* entry already in the map before refilling it. A key deleted from
        // chat.yml therefore does not survive a reload through loadConfigs.
        config.entrySet().removeIf(entry -> entry.getKey().startsWith("chat."));
        
        for (String key : chatConfig.getKeys(true)) {
            Object value = chatConfig.get(key);
            if (value instanceof ConfigurationSection) {
                continue;
            }
            config.put("chat." + key, value);
        }
    }
    
    private void loadMessages() {
        // dc-prefix defaults to the plain prefix. Neither key is stored in messages itself; each
        // is only used to fill placeholders in the other entries.
        String prefix = messagesFile.getString("prefix", "&8[&cBanSystem&8] &7");
        String dcPrefix = messagesFile.getString("dc-prefix", prefix);
        
        for (String key : messagesFile.getKeys(true)) {
            String value = messagesFile.getString(key);
            if (value != null && !key.equals("prefix") && !key.equals("dc-prefix")) {
                // Example: with prefix "&7> " the entry "{prefix}Done" is stored as "&7> Done".
                // The & codes are not translated here; colorize does that when the text is used.
                // If dc-prefix itself contains "{prefix}", the second replace fills that in too.
                value = value.replace("{dc-prefix}", dcPrefix);
                value = value.replace("{prefix}", prefix);
                messages.put(key, value);
            }
        }
    }
    
    /**
     * The five files are read in this order. Each passes the type used for entries that do not
     * name one themselves.
     */
    private void loadPunishmentIDs() {
        loadPunishmentIDsFromConfig(banIDConfig, PunishmentType.BAN);
        loadPunishmentIDsFromConfig(muteConfig, PunishmentType.MUTE);
        loadPunishmentIDsFromConfig(kickConfig, PunishmentType.KICK);
        loadPunishmentIDsFromConfig(unbanConfig, PunishmentType.UNBAN);
        loadPunishmentIDsFromConfig(unmuteConfig, PunishmentType.UNMUTE);
    }
    
    private void loadPunishmentIDsFromConfig(FileConfiguration config, PunishmentType defaultType) {
        // A file without an "ids" section, or where "ids" is not a section, adds no IDs.
        if (!config.contains("ids")) {
            return;
        }
        
        ConfigurationSection idsSection = config.getConfigurationSection("ids");
        if (idsSection == null) {
            return;
        }
        
        // getKeys(false) returns only the direct children, i.e. the ID keys, not their nested
        // settings.
        Set<String> idKeys = idsSection.getKeys(false);
        
        for (String idStr : idKeys) {
            try {
                // A non-numeric key throws NumberFormatException, which the catch below logs; that
                // entry is skipped and the loop goes on. The path is rebuilt from the parsed int,
                // so a key "07" becomes "ids.7", finds nothing there and gets every default.
                int id = Integer.parseInt(idStr);
                String basePath = "ids." + id;
                
                // Lade ID-Konfiguration
                boolean adminOnly = config.getBoolean(basePath + ".admin-only", false);
                String reason = config.getString(basePath + ".reason", "Kein Grund");
                
                // Prüfe ob es eine ID mit Levels ist
                if (config.contains(basePath + ".levels")) {
                    // When levels exist, durations come from each level, and any top-level
                    // duration or type key of the ID is not read here; the file's default type is
                    // used.
                    PunishmentID punishmentID = new PunishmentID(id, defaultType, adminOnly, reason);
                    
                    // Lade Levels
                    loadLevelsForID(config, basePath, punishmentID);
                    
                    addPunishmentID(id, punishmentID);
                } else if (defaultType == PunishmentType.KICK || defaultType == PunishmentType.UNBAN || defaultType == PunishmentType.UNMUTE) {
                    // Kick/Unban/Unmute haben keine Dauer
                    PunishmentID punishmentID = new PunishmentID(id, defaultType, adminOnly, -1L, reason);
                    // Kick, unban and unmute IDs without levels always get duration -1, and any
                    // duration or type key they carry is ignored.
                    addPunishmentID(id, punishmentID);
                } else {
                    // Einfache ID ohne Levels
                    long duration = config.getLong(basePath + ".duration", -1L);
                    // Only ban and mute entries reach here. A type key overrides the file's type
                    // after upper-casing, so "mute" in the ban file yields MUTE. An unknown name
                    // makes valueOf throw, and the entry is skipped by the catch. duration is -1
                    // when absent.
                    String typeStr = config.getString(basePath + ".type");
                    PunishmentType type = typeStr != null ? PunishmentType.valueOf(typeStr.toUpperCase()) : defaultType;
                    
                    PunishmentID punishmentID = new PunishmentID(id, type, adminOnly, duration, reason);
                    addPunishmentID(id, punishmentID);
                }
            } catch (Exception e) {
                plugin.getLogger().warning("Fehler beim Laden der ID " + idStr + ": " + e.getMessage());
                // Besides the warning, the stack trace goes to standard error so the cause of a
                // bad entry can be traced.
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Reads each numeric key under <basePath>.levels into a PunishmentLevelConfig and adds it to
     * the given ID. A level that throws is logged and skipped, and the remaining levels still
     * load.
     */
    private void loadLevelsForID(FileConfiguration config, String basePath, PunishmentID punishmentID) {
        ConfigurationSection levelsSection = config.getConfigurationSection(basePath + ".levels");
        if (levelsSection == null) {
            return;
        }
        
        Set<String> levelKeys = levelsSection.getKeys(false);
        
        for (String levelStr : levelKeys) {
            try {
                int level = Integer.parseInt(levelStr);
                String levelPath = basePath + ".levels." + level;
                
                // A level without a duration key gets -1.
                long duration = config.getLong(levelPath + ".duration", -1L);
                
                if (duration == 0L && !config.contains(levelPath + ".duration")) {
                    continue;
                }
                
                PunishmentLevelConfig levelConfig = new PunishmentLevelConfig(level, duration);
                
                // admin-only is set only when present; otherwise the level keeps whatever the
                // PunishmentLevelConfig constructor set.
                if (config.contains(levelPath + ".admin-only")) {
                    levelConfig.setAdminOnly(config.getBoolean(levelPath + ".admin-only"));
                }
                
                if (config.contains(levelPath + ".ban-at-level")) {
                    levelConfig.setBanAtLevel(config.getBoolean(levelPath + ".ban-at-level"));
                    if (levelConfig.isBanAtLevel()) {
                        // ban-id and ban-level are read only when ban-at-level is true, each
                        // defaulting to 1.
                        levelConfig.setBanId(config.getInt(levelPath + ".ban-id", 1));
                        levelConfig.setBanLevel(config.getInt(levelPath + ".ban-level", 1));
                    }
                }
                
                punishmentID.addLevel(levelConfig);
            } catch (Exception e) {
                plugin.getLogger().warning("Fehler beim Laden des Levels " + levelStr + " für ID " + punishmentID.getId() + ": " + e.getMessage());
            }
        }
    }
    
    /**
     * Writes back config.yml, the language file, the five punishment files and chat.yml; the
     * ticket, history, stats, Discord, maintenance and motd files are not saved here. All writes
     * share one try, so if the mute file fails, the unban, unmute, kick and chat files are not
     * written and only one severe log line appears.
     */
    @Override
    public void saveConfigs() {
        try {
            plugin.saveConfig();
            // Speichere Sprachdatei
            String language = configFile.getString("language", "de_DE");
            File languagesFolder = new File(dataFolder, "languages");
            if (!languagesFolder.exists()) {
                languagesFolder.mkdirs();
            }
            // The target path is rebuilt from the current language key on every save, not taken
            // from the file that loadConfigs parsed.
            File messagesFileObj = new File(languagesFolder, language + ".yml");
            messagesFile.save(messagesFileObj);
            banIDConfig.save(new File(new File(dataFolder, "punishment"), "ban_id_config.yml"));
            muteConfig.save(new File(new File(dataFolder, "punishment"), "mute_config.yml"));
            unbanConfig.save(new File(new File(dataFolder, "punishment"), "unban_config.yml"));
            unmuteConfig.save(new File(new File(dataFolder, "punishment"), "unmute_config.yml"));
            kickConfig.save(new File(new File(dataFolder, "punishment"), "kick_config.yml"));
            chatConfig.save(new File(dataFolder, "chat.yml"));
        } catch (Exception e) {
            plugin.getLogger().severe("Fehler beim Speichern der Configs: " + e.getMessage());
        }
    }
    
    @Override
    protected void saveDefaultConfig(String resource, File target) {
        try {
            if (!target.exists()) {
                target.getParentFile().mkdirs();
                try (InputStream is = plugin.getResource(resource)) {
                    if (is != null) {
                        Files.copy(is, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        } catch (Exception e) {
            plugin.getLogger().severe("Fehler beim Speichern der Standard-Config " + resource + ": " + e.getMessage());
        }
    }
    
    @Override
    public String colorize(String text) {
        // Turns '&' color codes, such as those in the default prefix, into Minecraft's formatting
        // codes; other text passes through unchanged.
        return ChatColor.translateAlternateColorCodes('&', text);
    }
    
    public FileConfiguration getBanIDConfig() {
        return banIDConfig;
    }
    
    public FileConfiguration getMuteConfig() {
        return muteConfig;
    }
    
    public FileConfiguration getUnbanConfig() {
        return unbanConfig;
    }
    
    public FileConfiguration getUnmuteConfig() {
        return unmuteConfig;
    }
    
    public FileConfiguration getKickConfig() {
        return kickConfig;
    }
    
    public FileConfiguration getConfigFile() {
        return configFile;
    }
    
    public FileConfiguration getChatConfig() {
        return chatConfig;
    }
    
    /**
     * The getters return the object currently held. A reload method swaps in a new object, so
     * references fetched earlier keep showing the old contents.
     */
    public FileConfiguration getHistoryConfig() {
        return historyConfig;
    }
    
    /**
     * Re-parses only; unlike loadConfigs it copies no default, so a deleted history.yml yields an
     * empty configuration.
     */
    public void reloadHistoryConfig() {
        File historyFile = new File(dataFolder, "history.yml");
        historyConfig = YamlConfiguration.loadConfiguration(historyFile);
    }
    
    public FileConfiguration getStatsConfig() {
        return statsConfig;
    }
    
    public void reloadStatsConfig() {
        File statsFile = new File(dataFolder, "stats.yml");
        statsConfig = YamlConfiguration.loadConfiguration(statsFile);
    }
    
    /**
     * The raw file still holds {prefix} and {dc-prefix}; the replaced texts are in the messages
     * map.
     */
    public FileConfiguration getMessagesFile() {
        return messagesFile;
    }
    
    public FileConfiguration getDiscordConfig() {
        return discordConfig;
    }
    
    /**
     * Unlike the rules-bot and role-permissions reloads, this neither recreates the folder nor
     * copies a default, so a deleted discord.yml parses as empty.
     */
    public void reloadDiscordConfig() {
        File discordConfigsFolder = new File(dataFolder, "Discord-Configs");
        File discordFile = new File(discordConfigsFolder, "discord.yml");
        discordConfig = YamlConfiguration.loadConfiguration(discordFile);
    }
    
    public FileConfiguration getTicketConfig() {
        return ticketConfig;
    }
    
    public void reloadTicketConfig() {
        File ticketFile = new File(dataFolder, "ticket.yml");
        ticketConfig = YamlConfiguration.loadConfiguration(ticketFile);
    }
    
    public FileConfiguration getDiscordRulesBotConfig() {
        return discordRulesBotConfig;
    }
    
    /**
     * Repeats the folder, default and example-file steps of loadConfigs, so a deleted file is
     * restored from the bundled resource before it is parsed.
     */
    public void reloadDiscordRulesBotConfig() {
        File discordConfigsFolder = new File(dataFolder, "Discord-Configs");
        if (!discordConfigsFolder.exists()) {
            discordConfigsFolder.mkdirs();
        }
        
        File discordRulesBotFile = new File(discordConfigsFolder, "discord_rules_bot.yml");
        if (!discordRulesBotFile.exists()) {
            saveDefaultConfig("Discord-Configs/discord_rules_bot.yml", discordRulesBotFile);
        }
        discordRulesBotConfig = YamlConfiguration.loadConfiguration(discordRulesBotFile);
        
        // Speichere auch die Beispiel-Datei falls sie noch nicht existiert
        File discordRulesBotExampleFile = new File(discordConfigsFolder, "discord_rules_bot_example.yml");
        if (!discordRulesBotExampleFile.exists()) {
            saveDefaultConfig("Discord-Configs/discord_rules_bot_example.yml", discordRulesBotExampleFile);
        }
    }
    
    public FileConfiguration getDiscordRolePermissionsConfig() {
        return discordRolePermissionsConfig;
    }
    
    public void reloadDiscordRolePermissionsConfig() {
        File discordConfigsFolder = new File(dataFolder, "Discord-Configs");
        if (!discordConfigsFolder.exists()) {
            discordConfigsFolder.mkdirs();
        }
        
        File discordRolePermissionsFile = new File(discordConfigsFolder, "discord_role-permissions.yml");
        // Like the rules-bot reload, restores the bundled default when the file was removed, then
        // replaces the held object.
        if (!discordRolePermissionsFile.exists()) {
            saveDefaultConfig("Discord-Configs/discord_role-permissions.yml", discordRolePermissionsFile);
        }
        discordRolePermissionsConfig = YamlConfiguration.loadConfiguration(discordRolePermissionsFile);
    }
}
