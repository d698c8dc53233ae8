/*
 * Connects the plugin to a Discord bot through JDA and carries events in both directions between
 * the Minecraft server and Discord. The constructor runs loadConfig, which reads config.yml module
 * flags and discord.yml into fields. Only if that leaves enabled true and the ticket and
 * punishment channels set does initialize log in, wait for readiness, create the role-sync and
 * rules-bot helpers, and schedule delayed slash-command registration, help messages and the bot
 * presence. Outbound calls such as ticket and punishment embeds, maintenance notices and cross-ban
 * or cross-unban check isEnabled and their per-event flags. Inbound Discord events arrive on JDA
 * threads in the two inner listeners, which hand database and Bukkit work to the scheduler. reload
 * takes down the listeners, cleanup timers and connection, then repeats the load and initialize
 * sequence; the slash-command channel maps, the cooldown map and the sending flag are shared by
 * all of these paths.
 */
package de.torranor.banmenu.spigot;

import java.awt.Color;
import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.JDABuilder;
import net.dv8tion.jda.api.entities.Activity;
import net.dv8tion.jda.api.entities.User;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;
import net.dv8tion.jda.api.interactions.commands.build.CommandData;
import net.dv8tion.jda.api.interactions.commands.build.Commands;
import net.dv8tion.jda.api.interactions.commands.build.SlashCommandData;
import net.dv8tion.jda.api.interactions.commands.build.SubcommandData;
import net.dv8tion.jda.api.utils.messages.MessageCreateData;

import org.bukkit.scheduler.BukkitTask;

/**
 * One instance holds at most one JDA client at a time. reload shuts that client down and builds a
 * new one in place, so other code can keep a reference to this object across reloads. loadConfig
 * fills the fields on the calling thread; they are then read from JDA event threads, Bukkit async
 * workers and the main thread.
 */
public class DiscordManager {
    
    /**
     * Gives access to everything outside Discord that this class uses: the config manager (cast to
     * SpigotConfigManager for discord.yml), the database manager for link and code lookups, the
     * maintenance manager, the logger and the Bukkit scheduler that moves work between threads.
     */
    private BanMenu plugin;
    /**
     * Stays null until initialize builds a client. reload and shutdown call shutdown on it but do
     * not set it back to null, which is why isEnabled also tests the connection status instead of
     * relying on a null check.
     */
    private JDA jda;
    /**
     * Every channel ID is a Discord snowflake kept as a string and defaults to the empty string
     * when discord.yml lacks it. The ticket and punishment IDs are mandatory: loadConfig turns the
     * integration off when either one is empty.
     */
    private String ticketChannelId;
    private String punishmentChannelId;
    private String verifyChannelId;
    private String ruleConfigChannelId;
    /**
     * Also serves as the automatic target for the role command's channel restriction when that
     * command has its restriction on but no channel-id of its own.
     */
    private String rolePermissionSetChannelId;
    
    /**
     * Becomes true only as the last step of loadConfig, after the module flag, the token and both
     * mandatory channels pass. initialize resets it to false if connecting throws. The public
     * senders also go through isEnabled, which additionally requires a connected client.
     */
    private boolean enabled;
    
    // Verify-Funktionalität
    private boolean verifyEnabled;
    /**
     * Read from verify.cross-ban. handleCrossBan does nothing unless this is true.
     */
    private boolean crossBanEnabled;
    /**
     * handleCrossUnban requires both this flag and crossBanEnabled, so turning on only this one
     * has no effect.
     */
    private boolean crossUnbanEnabled;
    /**
     * Holds role IDs, not names. The verify command compares them with the invoking member's
     * roles, and an empty list lets any member request a code.
     */
    private List<String> allowedRoles;
    /**
     * Stored in seconds. The public getters and the cleanup tasks multiply by 1000, so the default
     * 300 becomes 300000 milliseconds.
     */
    private long verifyCodeExpirySeconds;
    /**
     * Exposed only through getDefaultCodeExpiryMillis; nothing in this class uses it directly.
     */
    private long defaultCodeExpirySeconds;
    private long unverifyCodeExpirySeconds;
    private String unverifyButtonText;
    /**
     * Once loadConfig reaches the verify section, this list is non-empty, because it falls back to
     * a single default line when discord.yml has none.
     */
    private List<String> unverifyCodeAlreadyExistsMessages;
    
    // Verify-Nachrichten
    private String verifyMessageHeader;
    /**
     * The header, instruction and success texts may contain {code} and {command}. The verify
     * command replaces both before joining the three texts into one ephemeral reply.
     */
    private String verifyMessageInstruction;
    private String verifyMessageSuccess;
    
    // Disabled-Nachrichten
    private String dcVerifyMessage;
    /**
     * Shown instead of any action when a Discord user runs one of the verify-related command names
     * that are meant to be typed in Minecraft.
     */
    private String dcUnverifyMessage;
    private String verifyDisabledMessage;
    private String roleSyncDisabledMessage; // Nachricht wenn Rollen-Verwaltung deaktiviert ist
    
    // Rollen-Synchronisation Manager
    private DiscordRoleSyncManager roleSyncManager;
    
    // Rules Bot Manager
    private DiscordRulesBotManager rulesBotManager;
    /**
     * When true, onMessageReceived deletes every non-bot guild message in the ticket, punishment,
     * verify, rules, rule-config and role-permission-set channels.
     */
    private boolean deleteTextMessages; // Textnachrichten in bestimmten Channels löschen
    
    // Discord Maintenance
    private boolean discordMaintenanceEnabled;
    private List<String> maintenanceEnabledMessages;
    private List<String> maintenanceDisabledMessages;
    /**
     * A ConcurrentHashMap, because entries are written from the main thread and removed by async
     * scheduler tasks. A key looks like "123456789:on-timed", and its value is the epoch
     * millisecond of the last successful use.
     */
    private Map<String, Long> maintenanceDiscordCooldowns; // "Discord-User-ID:Aktion" -> Zeitpunkt der letzten Verwendung
    
    // Channel-Beschränkungen für Slash-Commands (dynamisch aus discord.yml)
    private Map<String, Boolean> slashCommandChannelRestrictions = new HashMap<>(); // Befehl-Name -> restrict-to-channel
    /**
     * Holds either the configured channel-id or, for a restricted command that has none, an
     * automatically chosen one. A command may map to the empty string.
     */
    private Map<String, String> slashCommandChannelIds = new HashMap<>(); // Befehl-Name -> channel-id
    
    // Message-IDs für eine Nachricht pro Channel (automatisch gespeichert)
    private String ruleConfigHelpMessageId;
    private String rolePermissionSetHelpMessageId;
    
    // Status-Update-Task
    private BukkitTask statusUpdateTask;
    /**
     * initialize creates both cleanup timers when verification is on. reload cancels them before a
     * new pair is scheduled.
     */
    private BukkitTask verifyCleanupTask;
    private BukkitTask unverifyCleanupTask;

    
    /**
     * Set while sendMaintenanceStatusMessages runs and cleared one second after it leaves its try
     * block, so overlapping calls are skipped with a warning.
     */
    private boolean sendingMaintenanceMessages = false; // Flag um mehrfache Ausführung zu verhindern
    
    /**
     * Per-event switches read from ticket-events and punishment-events, each defaulting to true.
     * They are read only when the token and both mandatory channels are present.
     */
    private boolean ticketCreatedEnabled;
    private boolean ticketClosedEnabled;
    private boolean ticketReopenedEnabled;
    private boolean ticketDeletedEnabled;
    private boolean banEnabled;
    private boolean muteEnabled;
    private boolean kickEnabled;
    private boolean unbanEnabled;
    private boolean unmuteEnabled;
    private boolean historyDeletedEnabled;
    
    /**
     * Calls loadConfig first because initialize needs the token, flags and channel IDs that it
     * fills in. initialize blocks in awaitReady, so constructing this object waits until Discord
     * reports ready or the connection fails.
     */
    public DiscordManager(BanMenu plugin) {
        this.plugin = plugin;
        this.enabled = false;
        loadConfig();
        
        // Repeats the channel check that loadConfig already made. When it fails, no client exists
        // and every sender returns early through isEnabled.
        if (enabled && ticketChannelId != null && !ticketChannelId.isEmpty() &&
            punishmentChannelId != null && !punishmentChannelId.isEmpty()) {
            initialize();
        }
    }
    
    /**
     * Reads config.yml module flags and discord.yml into fields in a fixed order. Verify,
     * maintenance and slash-command settings are loaded before the token check, so they are set
     * even when the method ends with enabled false. The event switches and help message IDs are
     * read only after that check.
     */
    private void loadConfig() {
        // Prüfe ob Discord-Modul in config.yml aktiviert ist
        if (!plugin.getConfigManager().getConfigBoolean("modules.discord")) {
            // An early return here leaves every other field as it was. After a reload with the
            // module off, the previous channel IDs and maps therefore stay in memory.
            this.enabled = false;
            return;
        }
        
        // discord.yml aus Discord-Configs-Ordner laden
        org.bukkit.configuration.file.FileConfiguration config = 
            ((SpigotConfigManager) plugin.getConfigManager()).getDiscordConfig();
        // Read here only for the presence check. initialize reads the token again from the same
        // config when it builds the client.
        String botToken = config.getString("bot-token", "");
        ticketChannelId = config.getString("channels.ticket-channel-id", "");
        punishmentChannelId = config.getString("channels.punishment-channel-id", "");
        verifyChannelId = config.getString("channels.verify-channel-id", "");
        ruleConfigChannelId = config.getString("channels.rule-config-channel-id", "");
        rolePermissionSetChannelId = config.getString("channels.role-permission-set-channel-id", "");
        
        // Verify-Konfiguration laden
        // Prüfe sowohl ob Discord-Modul als auch Discord-Verify-Modul aktiviert sind
        boolean discordModuleEnabled = plugin.getConfigManager().getConfigBoolean("modules.discord");
        // Verification works only when both the discord module and the discord-verify module are
        // on. For example, discord on and discord-verify off gives verifyEnabled false.
        boolean discordVerifyConfigEnabled = plugin.getConfigManager().getConfigBoolean("modules.discord-verify");
        // Discord-Verify ist nur aktiv wenn BEIDE aktiviert sind
        this.verifyEnabled = discordModuleEnabled && discordVerifyConfigEnabled;
        
        // Warnung für Verifizierung
        if (!discordModuleEnabled && discordVerifyConfigEnabled) {
            plugin.getLogger().warning("Discord-Verifizierung ist in config.yml aktiviert, aber das Discord-Modul ist deaktiviert. Discord-Verifizierung wird nicht funktionieren!");
        }
        // Cross-ban and cross-unban default to off, so a discord.yml without these keys bans
        // nobody on Discord.
        this.crossBanEnabled = config.getBoolean("verify.cross-ban", false);
        this.crossUnbanEnabled = config.getBoolean("verify.cross-unban", false);
        // getStringList returns an empty list for a missing key, and the verify command treats
        // that as no role requirement.
        this.allowedRoles = config.getStringList("verify.allowed-roles");
        // The default expiries are 300 seconds for verify codes, 600 for default codes and 300 for
        // unverify codes.
        this.verifyCodeExpirySeconds = config.getLong("verify.verify-code-expiry", 300);
        this.defaultCodeExpirySeconds = config.getLong("verify.default-code-expiry", 600);
        this.unverifyCodeExpirySeconds = config.getLong("verify.unverify-code-expiry", 300);
        this.unverifyButtonText = config.getString("verify.unverify-button.text", "&a⚡ &lBefehl ausführen");
        
        // Lade unverify-code-already-exists Nachrichten
        // Standard-Fallback, falls nicht in discord.yml definiert
        List<String> defaultMessages = new ArrayList<>();
        defaultMessages.add("&cDu hast schon einen Unverify Code.");
        
        // Bukkit returns an empty list for a missing key. Both null and empty lead to the
        // single-line fallback built above.
        this.unverifyCodeAlreadyExistsMessages = config.getStringList("verify.unverify-code-already-exists");
        if (this.unverifyCodeAlreadyExistsMessages == null || this.unverifyCodeAlreadyExistsMessages.isEmpty()) {
            this.unverifyCodeAlreadyExistsMessages = defaultMessages;
        }
        
        // Verify-Nachrichten
        this.verifyMessageHeader = config.getString("verify.verify-message.header", "🎫 **Dein Verifizierungscode:**");
        // The defaults apply when the verify-message keys are absent; an explicit empty string is
        // kept as it is.
        this.verifyMessageInstruction = config.getString("verify.verify-message.instruction", "📋 *Markiere den Befehl oben (Doppelklick) und kopiere ihn mit STRG+C / CMD+C*");
        this.verifyMessageSuccess = config.getString("verify.verify-message.success", "✅ Nach erfolgreicher Verifizierung bist du mit dem Server verknüpft!");
        
        // Disabled-Nachrichten
        this.dcVerifyMessage = config.getString("verify.dc-verify-message", "❌ `/dc-verify` ist ein Minecraft-Befehl, kein Discord-Befehl!\nVerwende `/dc-verify` ingame in Minecraft, nicht hier in Discord.");
        // The two disabled messages come from the messages section, unlike the two command hints,
        // which live under verify.
        this.dcUnverifyMessage = config.getString("verify.dc-unverify-message", "❌ `/dc-unverify` ist ein Minecraft-Befehl, kein Discord-Befehl!\nVerwende `/dc-unverify` ingame in Minecraft, nicht hier in Discord.");
        this.verifyDisabledMessage = config.getString("messages.verify-disabled", "❌ Die Discord-Verifizierung ist aktuell deaktiviert!");
        this.roleSyncDisabledMessage = config.getString("messages.role-sync-disabled", "❌ Die Rollen-Verwaltung ist aktuell deaktiviert!");
        
        // Discord Maintenance laden
        boolean maintenanceModuleEnabled = plugin.getConfigManager().getConfigBoolean("modules.maintenance");
        boolean discordMaintenanceConfigEnabled = plugin.getConfigManager().getConfigBoolean("modules.discord-maintenance");
        // Example: discord on, maintenance on and discord-maintenance off gives false, which also
        // keeps the maintenance command out of the registered command list.
        this.discordMaintenanceEnabled = discordModuleEnabled && maintenanceModuleEnabled && discordMaintenanceConfigEnabled;
        
        // Standard-Nachrichten für Wartungsmodus
        org.bukkit.configuration.ConfigurationSection maintenanceSection = config.getConfigurationSection("discord.maintenance.messages");
        // These discord.yml lists are only a fallback. sendMaintenanceStatusMessages prefers the
        // lists under maintenance.discord-messages in config.yml.
        if (maintenanceSection != null) {
            this.maintenanceEnabledMessages = maintenanceSection.getStringList("enabled");
            this.maintenanceDisabledMessages = maintenanceSection.getStringList("disabled");
        } else {
            this.maintenanceEnabledMessages = new ArrayList<>();
            this.maintenanceDisabledMessages = new ArrayList<>();
        }
        
        // Discord-Maintenance-Cooldowns initialisieren
        this.maintenanceDiscordCooldowns = new java.util.concurrent.ConcurrentHashMap<>();
        
        // Slash-Befehle mit Channel-Beschränkungen laden
        slashCommandChannelRestrictions.clear();
        // Both maps are cleared before they are refilled, so a command removed from discord.yml
        // loses its old restriction on reload.
        slashCommandChannelIds.clear();
        
        org.bukkit.configuration.ConfigurationSection slashCommandsSection = config.getConfigurationSection("slash-commands");
        if (slashCommandsSection != null) {
            // getKeys(false) returns only the direct children, one per command name. Children that
            // are not sections are skipped.
            for (String commandName : slashCommandsSection.getKeys(false)) {
                org.bukkit.configuration.ConfigurationSection commandSection = slashCommandsSection.getConfigurationSection(commandName);
                if (commandSection != null) {
                    // This local enabled is the command's restrict-to-channel flag and shadows the
                    // class field of the same name.
                    boolean enabled = commandSection.getBoolean("enabled", false);
                    // An empty channel-id with the flag on triggers the automatic channel choice
                    // below. With the flag off, the ID is stored but checkChannelRestriction
                    // ignores it.
                    String channelId = commandSection.getString("channel-id", "");
                    
                    // Automatische Channel-IDs für bestimmte Befehle (nur wenn die Beschränkung aktiviert ist)
                    if ((channelId == null || channelId.isEmpty()) && enabled) {
                        // Für /rule, /question, /answer, /config, /message, /punishment-reason wird rule-config-channel-id verwendet
                        if (commandName.equals("rule") || commandName.equals("question") || 
                            commandName.equals("answer") || commandName.equals("config") ||
                            commandName.equals("message") || commandName.equals("punishment-reason")) {
                            // Example: slash-commands.rule.enabled true with no channel-id makes
                            // the rule command usable only in rule-config-channel-id. If that
                            // channel ID is empty too, the stored ID is empty and
                            // checkChannelRestriction lets the command run anywhere.
                            channelId = (ruleConfigChannelId != null) ? ruleConfigChannelId : "";
                        }
                        // Für /role wird role-permission-set-channel-id verwendet
                        else if (commandName.equals("role")) {
                            channelId = (rolePermissionSetChannelId != null) ? rolePermissionSetChannelId : "";
                        }
                        // Für /maintenance wird maintenance-channel-id verwendet
                        else if (commandName.equals("maintenance")) {
                            // Verwende zuerst den aus Minecraft-Config geladenen Wert, dann den aus discord.yml
                            String maintenanceChannelId = plugin.getConfigManager().getConfigString("maintenance.discord-messages.channel-id");
                            // When both are set, the maintenance channel from config.yml wins over
                            // channels.maintenance-channel-id in discord.yml.
                            if (maintenanceChannelId != null && !maintenanceChannelId.isEmpty()) {
                                channelId = maintenanceChannelId;
                            } else {
                                channelId = config.getString("channels.maintenance-channel-id", "");
                            }
                        }
                    }
                    
                    // Both maps get an entry for every command section, even with the flag off, so
                    // lookups for configured names do not return null.
                    slashCommandChannelRestrictions.put(commandName, enabled);
                    slashCommandChannelIds.put(commandName, channelId);
                }
            }
        }
        
        // The token and both mandatory channels are required. When any of them is missing, the
        // integration stays off even though the verify and maintenance settings above are already
        // loaded.
        if (botToken == null || botToken.isEmpty() || ticketChannelId == null || ticketChannelId.isEmpty() ||
            punishmentChannelId == null || punishmentChannelId.isEmpty()) {
            plugin.getLogger().warning("Discord-Integration ist aktiviert, aber Bot-Token oder Channel-IDs fehlen!");
            this.enabled = false;
            return;
        }
        
        // Event-spezifische Einstellungen
        ticketCreatedEnabled = config.getBoolean("ticket-events.created", true);
        ticketClosedEnabled = config.getBoolean("ticket-events.closed", true);
        ticketReopenedEnabled = config.getBoolean("ticket-events.reopened", true);
        ticketDeletedEnabled = config.getBoolean("ticket-events.deleted", true);
        banEnabled = config.getBoolean("punishment-events.ban", true);
        muteEnabled = config.getBoolean("punishment-events.mute", true);
        kickEnabled = config.getBoolean("punishment-events.kick", true);
        unbanEnabled = config.getBoolean("punishment-events.unban", true);
        unmuteEnabled = config.getBoolean("punishment-events.unmute", true);
        historyDeletedEnabled = config.getBoolean("punishment-events.history-deleted", true);
        
        // Rules Bot Konfiguration laden
        deleteTextMessages = config.getBoolean("delete-text-messages", false);
        
        // Hilfe-Nachrichten IDs laden
        org.bukkit.configuration.ConfigurationSection helpSection = config.getConfigurationSection("help-messages");
        // Help message IDs are optional. Without this section, the two fields keep their previous
        // values.
        if (helpSection != null) {
            org.bukkit.configuration.ConfigurationSection ruleConfigSection = helpSection.getConfigurationSection("rule-config");
            if (ruleConfigSection != null) {
                ruleConfigHelpMessageId = ruleConfigSection.getString("message-id", "");
            }
            org.bukkit.configuration.ConfigurationSection rolePermissionSetSection = helpSection.getConfigurationSection("role-permission-set");
            if (rolePermissionSetSection != null) {
                rolePermissionSetHelpMessageId = rolePermissionSetSection.getString("message-id", "");
            }
        }
        
        // Reached only after every required value is present. This is the only place that turns
        // the integration on.
        enabled = true;
    }
    
    /**
     * Builds and connects the client, then wires up the helpers and timers. Everything up to
     * awaitReady runs on the calling thread; work that needs the connected gateway is deferred
     * through the scheduler. Any exception, including a rejected token or an interrupted wait,
     * lands in the outer catch and turns the integration off.
     */
    private void initialize() {
        try {
            // discord.yml aus Discord-Configs-Ordner laden
            org.bukkit.configuration.file.FileConfiguration config = 
                ((SpigotConfigManager) plugin.getConfigManager()).getDiscordConfig();
            // Read without a default. Before this runs from the constructor or reload, loadConfig
            // has already refused an empty or missing token.
            String botToken = config.getString("bot-token");
            
            // MESSAGE_CONTENT is enabled on top of the default intents. Both listeners are added
            // before build, so they receive events from the first gateway dispatch on.
            jda = JDABuilder.createDefault(botToken)
                .enableIntents(net.dv8tion.jda.api.requests.GatewayIntent.MESSAGE_CONTENT)
                .addEventListeners(
                    new DiscordMessageListener(),
                    new DiscordSlashCommandListener()
                )
                .build();
            
            // Blocks until the gateway reports ready. Without this wait, the channel lookups and
            // command registration below would see an empty cache.
            jda.awaitReady();
            
            // Rules Bot Manager initialisieren (MUSS vor Slash-Command-Registrierung passieren)
            rulesBotManager = new DiscordRulesBotManager(plugin, jda);
            
            // Rollen-Synchronisation Manager initialisieren falls aktiviert
            boolean roleSyncEnabled = plugin.getConfigManager().getConfigBoolean("modules.discord-role-sync");
            // The role-sync manager is created whenever the module flag is on, but it is
            // registered as a listener only if it reports itself enabled. handleRoleCommand checks
            // the same isEnabled before using it.
            if (roleSyncEnabled) {
                roleSyncManager = new DiscordRoleSyncManager(plugin, jda);
                if (roleSyncManager.isEnabled()) {
                    jda.addEventListener(roleSyncManager);
                }
            }
            
            // Registriere Slash Commands nach einer Verzögerung
            plugin.getServer().getScheduler().runTaskLaterAsynchronously(plugin, () -> {
                // Runs 40 ticks later, which is two seconds at 20 ticks per second, on an async
                // worker. If the client is not CONNECTED at that point, registration is skipped
                // with only a warning.
                try {
                    plugin.getLogger().info("Registriere Discord Slash Commands (JDA Status: " + jda.getStatus() + ")...");
                    if (jda.getStatus() == JDA.Status.CONNECTED) {
                        registerSlashCommands();
                        
                        // Aktualisiere Hilfe-Nachrichten nach Registrierung
                        plugin.getServer().getScheduler().runTask(plugin, () -> {
                            // Runs back on the main thread after the registration request has been
                            // handed off. It updates the help messages, adds the rules listener
                            // and the permanent rules message, and then sets the initial presence.
                            updateHelpMessages();
                            
                            // Rules Bot Event-Listener registrieren
                            if (rulesBotManager != null && rulesBotManager.isEnabled()) {
                                // The rules listener is added only after registration was handed
                                // off, and only when the rules bot reports itself enabled. reload
                                // and shutdown remove the same listener object.
                                jda.addEventListener(rulesBotManager.getListener());
                                // Sende permanente Regeln-Nachricht falls konfiguriert
                                rulesBotManager.updatePermanentRulesMessage();
                            }
                            
                            // Setze initiale Bot-Status beim Start
                            if (plugin.getMaintenanceManager() != null) {
                                // Presence is set from the current maintenance state, so a restart
                                // during maintenance shows the maintenance status right away.
                                boolean isMaintenanceActive = plugin.getMaintenanceManager().isMaintenanceActive();
                                updateDiscordBotStatus(isMaintenanceActive);
                            }
                        });
                    } else {
                        plugin.getLogger().warning("JDA ist nicht verbunden! Status: " + jda.getStatus());
                    }
                } catch (Exception e) {
                    plugin.getLogger().warning("Fehler beim Registrieren der Slash Commands: " + e.getMessage());
                    e.printStackTrace();
                }
            }, 40L); // 2 Sekunden Verzögerung
            
            // Logged even though slash-command registration is still waiting on the delayed task.
            plugin.getLogger().info("Discord-Bot erfolgreich verbunden!");
            
            // Starte automatische Bereinigung alter Verify-Codes (alle 5 Minuten)
            if (verifyEnabled) {
                // The expiry in milliseconds is passed to the database as the age threshold, so
                // 300 seconds gives 300000. The timer interval is fixed at 6000 ticks, which is
                // five minutes at 20 ticks per second, whatever the expiry is.
                long cleanupIntervalMillis = verifyCodeExpirySeconds * 1000L;
                verifyCleanupTask = plugin.getServer().getScheduler().runTaskTimerAsynchronously(plugin, () -> {
                    try {
                        // Exceptions are caught inside the task so that one failing run does not
                        // end the repeating timer.
                        plugin.getDatabaseManager().cleanupOldVerifyCodes(cleanupIntervalMillis);
                    } catch (Exception e) {
                        plugin.getLogger().warning("Fehler beim Aufräumen alter Verify-Codes: " + e.getMessage());
                    }
                }, 6000L, 6000L); // Alle 5 Minuten
                
                // Sende Info-Nachricht im Verify-Channel (falls aktiviert)
                sendVerifyInfoMessage();
            }
            
            // Starte automatische Bereinigung alter Unverify-Codes (alle 5 Minuten)
            if (verifyEnabled) {
                // Same pattern for unverify codes, with their own expiry and the same fixed
                // 6000-tick period. reload cancels both timers before new ones start.
                long unverifyCleanupIntervalMillis = unverifyCodeExpirySeconds * 1000L;
                unverifyCleanupTask = plugin.getServer().getScheduler().runTaskTimerAsynchronously(plugin, () -> {
                    try {
                        plugin.getDatabaseManager().cleanupOldUnverifyCodes(unverifyCleanupIntervalMillis);
                    } catch (Exception e) {
                        plugin.getLogger().warning("Fehler beim Aufräumen alter Unverify-Codes: " + e.getMessage());
                    }
                }, 6000L, 6000L); // Alle 5 Minuten
            }
            
        } catch (Exception e) {
            // Leaves enabled false, so isEnabled and every sender return early until a reload
            // succeeds. jda may still point at a partly built client.
            plugin.getLogger().severe("Fehler beim Verbinden mit Discord: " + e.getMessage());
            e.printStackTrace();
            enabled = false;
        }
    }
    
    /**
     * Lädt die Konfiguration neu
     */
    public void reload() {
        // Alte Verbindung und Aufräum-Tasks beenden (initialize startet sie neu)
        if (verifyCleanupTask != null) verifyCleanupTask.cancel();
        // Cancels the cleanup timers first, so the restart below does not leave a second pair
        // running beside the new one.
        if (unverifyCleanupTask != null) unverifyCleanupTask.cancel();
        // Listeners are detached before shutdown so that no event reaches the old role-sync or
        // rules objects during teardown. Shutdown errors are swallowed here, unlike in shutdown().
        if (jda != null) {
            if (roleSyncManager != null) {
                jda.removeEventListener(roleSyncManager);
            }
            if (rulesBotManager != null && rulesBotManager.isEnabled()) {
                jda.removeEventListener(rulesBotManager.getListener());
            }
            try {
                jda.shutdown();
            } catch (Exception e) {
                // Ignoriere Fehler beim Shutdown
            }
        }
        // Cleared so that a reload which ends disabled does not keep serving role commands through
        // an old manager.
        roleSyncManager = null;
        rulesBotManager = null;
        
        // Konfiguration neu laden
        loadConfig();
        
        // Neu initialisieren, wenn aktiviert
        if (enabled) {
            // Runs initialize only if loadConfig set enabled. Unlike the constructor, it does not
            // repeat the channel check, which loadConfig already performs.
            initialize();
        }
    }
    
    /**
     * Startet den Task zur periodischen Aktualisierung des Discord-Bot-Status
     * (für den {Timer} Platzhalter)
     */
    private synchronized void startStatusUpdateTask() {
        // Prüfe ob Status-Text {Timer} enthält
        String statusText = plugin.getConfigManager().getConfigString("maintenance.discord-status.maintenance.text");
        // Without {Timer}, the presence text does not change during maintenance, so no refresh
        // timer is needed.
        if (statusText == null || !statusText.contains("{Timer}")) {
            return; // Kein Timer im Text, kein Update-Task nötig
        }
        
        // Stoppe alten Task falls vorhanden
        stopStatusUpdateTask();
        
        // Starte Task, der alle 30 Sekunden läuft
        statusUpdateTask = plugin.getServer().getScheduler().runTaskTimerAsynchronously(plugin, () -> {
            // Each run calls updateDiscordBotStatus(true). That call comes back to
            // startStatusUpdateTask, cancels this task and schedules a fresh one with the same
            // 600-tick delay, so refreshes keep a 30-second spacing while maintenance lasts. Once
            // maintenance ends, the task stops itself.
            if (plugin.getMaintenanceManager() != null && plugin.getMaintenanceManager().isMaintenanceActive()) {
                updateDiscordBotStatus(true);
            } else {
                // Task beenden, wenn Wartungsmodus nicht mehr aktiv
                stopStatusUpdateTask();
            }
        }, 600L, 600L); // 30 Sekunden = 600 Ticks
    }
    
    /**
     * Stoppt den Status-Update-Task
     */
    private synchronized void stopStatusUpdateTask() {
        // Setting the field to null after cancel lets start and stop be called repeatedly without
        // cancelling the same task twice.
        if (statusUpdateTask != null) {
            statusUpdateTask.cancel();
            statusUpdateTask = null;
        }
    }
    
    /**
     * Stops the presence timer before closing the client so it cannot act on a closed connection.
     * It then detaches the same two listeners that reload detaches, asks JDA to shut down and logs
     * any error.
     */
    public void shutdown() {
        stopStatusUpdateTask();
        if (jda != null) {
            if (roleSyncManager != null) {
                jda.removeEventListener(roleSyncManager);
            }
            if (rulesBotManager != null && rulesBotManager.isEnabled()) {
                jda.removeEventListener(rulesBotManager.getListener());
            }
            try {
                jda.shutdown();
            } catch (Exception e) {
                plugin.getLogger().warning("Fehler beim Beenden der Discord-Verbindung: " + e.getMessage());
            }
        }
    }
    
    public boolean isEnabled() {
        // All three conditions must hold. During a gateway reconnect the status is not CONNECTED,
        // so notifications sent at that time are dropped without a log entry.
        return enabled && jda != null && jda.getStatus() == JDA.Status.CONNECTED;
    }
    
    private void sendMessage(String channelId, MessageCreateData message) {
        // The guard is repeated here because sendMessage is the shared exit for all embed senders.
        if (!isEnabled()) {
            return;
        }
        
        try {
            // Resolves the channel through JDA's cache. An ID that names no text channel the bot
            // can see returns null and is logged, and any exception from the lookup or the send is
            // logged instead of reaching the caller.
            TextChannel channel = jda.getTextChannelById(channelId);
            if (channel == null) {
                plugin.getLogger().warning("Discord-Channel mit ID " + channelId + " nicht gefunden!");
                return;
            }
            
            // queue is asynchronous, so this returns before Discord answers. A rejected send is
            // reported only through the failure callback.
            channel.sendMessage(message).queue(
                success -> {},
                failure -> plugin.getLogger().warning("Fehler beim Senden der Discord-Nachricht: " + failure.getMessage())
            );
        } catch (Exception e) {
            plugin.getLogger().warning("Fehler beim Senden der Discord-Nachricht: " + e.getMessage());
        }
    }
    
    public void sendTicketCreated(int ticketId, String melder, String reported, String grund, String world, double x, double y, double z) {
        // Returns without a message when disconnected or when ticket-events.created is off. A
        // missing messages.ticket-created section also sends nothing and logs nothing.
        if (!isEnabled() || !ticketCreatedEnabled) {
            return;
        }
        
        org.bukkit.configuration.file.FileConfiguration config = 
            ((SpigotConfigManager) plugin.getConfigManager()).getDiscordConfig();
        org.bukkit.configuration.ConfigurationSection section = 
            config.getConfigurationSection("messages.ticket-created");
        
        if (section == null) {
            return;
        }
        
        // The title and every field name and value go through the same placeholder pass, so each
        // can use {id}, {melder}, {reported}, {grund}, {world}, {x}, {y} and {z}. {admin} becomes
        // Unbekannt here because admin is null.
        String title = replacePlaceholders(section.getString("title", "Neues Ticket erstellt"), 
            ticketId, melder, reported, grund, world, x, y, z, null);
        // Defaults to green when the section has no color. parseColor turns invalid values into
        // gray instead of failing.
        String colorHex = section.getString("color", "#00FF00");
        Color color = parseColor(colorHex);
        
        EmbedBuilder embed = new EmbedBuilder();
        embed.setTitle(title);
        embed.setColor(color);
        
        // Expects a YAML list of maps with name, value and an optional inline key. Entries that
        // are not maps are skipped, and a missing name or value becomes the text "null" through
        // String.valueOf.
        List<?> fields = section.getList("fields");
        if (fields != null) {
            for (Object fieldObj : fields) {
                if (fieldObj instanceof Map) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> field = (Map<String, Object>) fieldObj;
                    String name = replacePlaceholders(String.valueOf(field.get("name")), 
                        ticketId, melder, reported, grund, world, x, y, z, null);
                    String value = replacePlaceholders(String.valueOf(field.get("value")), 
                        ticketId, melder, reported, grund, world, x, y, z, null);
                    // inline defaults to false when the key is absent; when present, its value is
                    // cast to Boolean.
                    boolean inline = field.containsKey("inline") ? (Boolean) field.get("inline") : false;
                    embed.addField(name, value, inline);
                }
            }
        }
        
        // The timestamp is the moment of sending, not the time the ticket was created.
        embed.setTimestamp(java.time.Instant.now());
        sendMessage(ticketChannelId, MessageCreateData.fromEmbeds(embed.build()));
    }
    
    public void sendTicketClosed(int ticketId, String admin) {
        // Only the ticket ID and the admin name are known for a closed ticket, so the other
        // placeholder arguments are passed as null or zero.
        if (!isEnabled() || !ticketClosedEnabled) {
            return;
        }
        
        org.bukkit.configuration.file.FileConfiguration config = 
            ((SpigotConfigManager) plugin.getConfigManager()).getDiscordConfig();
        org.bukkit.configuration.ConfigurationSection section = 
            config.getConfigurationSection("messages.ticket-closed");
        
        if (section == null) {
            return;
        }
        
        // Example: the title "Ticket #{id} by {admin} in {world}" with id 7 and admin "Mod"
        // renders as "Ticket #7 by Mod in Unbekannt", and {x} would render as 0.0.
        String title = replacePlaceholders(section.getString("title", "Ticket geschlossen"), 
            ticketId, null, null, null, null, 0, 0, 0, admin);
        // Red is the default here. The closed, reopened and deleted embeds differ only in section
        // key, default title and default color.
        String colorHex = section.getString("color", "#FF0000");
        Color color = parseColor(colorHex);
        
        EmbedBuilder embed = new EmbedBuilder();
        embed.setTitle(title);
        embed.setColor(color);
        
        List<?> fields = section.getList("fields");
        if (fields != null) {
            for (Object fieldObj : fields) {
                if (fieldObj instanceof Map) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> field = (Map<String, Object>) fieldObj;
                    String name = replacePlaceholders(String.valueOf(field.get("name")), 
                        ticketId, null, null, null, null, 0, 0, 0, admin);
                    String value = replacePlaceholders(String.valueOf(field.get("value")), 
                        ticketId, null, null, null, null, 0, 0, 0, admin);
                    boolean inline = field.containsKey("inline") ? (Boolean) field.get("inline") : false;
                    embed.addField(name, value, inline);
                }
            }
        }
        
        embed.setTimestamp(java.time.Instant.now());
        sendMessage(ticketChannelId, MessageCreateData.fromEmbeds(embed.build()));
    }
    
    public void sendTicketReopened(int ticketId, String admin) {
        if (!isEnabled() || !ticketReopenedEnabled) {
            return;
        }
        
        org.bukkit.configuration.file.FileConfiguration config = 
            ((SpigotConfigManager) plugin.getConfigManager()).getDiscordConfig();
        org.bukkit.configuration.ConfigurationSection section = 
            config.getConfigurationSection("messages.ticket-reopened");
        
        if (section == null) {
            return;
        }
        
        String title = replacePlaceholders(section.getString("title", "Ticket wiedereröffnet"), 
            ticketId, null, null, null, null, 0, 0, 0, admin);
        // Yellow is the default color for reopened tickets.
        String colorHex = section.getString("color", "#FFFF00");
        Color color = parseColor(colorHex);
        
        EmbedBuilder embed = new EmbedBuilder();
        embed.setTitle(title);
        embed.setColor(color);
        
        List<?> fields = section.getList("fields");
        if (fields != null) {
            for (Object fieldObj : fields) {
                if (fieldObj instanceof Map) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> field = (Map<String, Object>) fieldObj;
                    String name = replacePlaceholders(String.valueOf(field.get("name")), 
                        ticketId, null, null, null, null, 0, 0, 0, admin);
                    String value = replacePlaceholders(String.valueOf(field.get("value")), 
                        ticketId, null, null, null, null, 0, 0, 0, admin);
                    boolean inline = field.containsKey("inline") ? (Boolean) field.get("inline") : false;
                    embed.addField(name, value, inline);
                }
            }
        }
        
        embed.setTimestamp(java.time.Instant.now());
        sendMessage(ticketChannelId, MessageCreateData.fromEmbeds(embed.build()));
    }
    
    public void sendTicketDeleted(int ticketId, String admin) {
        if (!isEnabled() || !ticketDeletedEnabled) {
            return;
        }
        
        org.bukkit.configuration.file.FileConfiguration config = 
            ((SpigotConfigManager) plugin.getConfigManager()).getDiscordConfig();
        org.bukkit.configuration.ConfigurationSection section = 
            config.getConfigurationSection("messages.ticket-deleted");
        
        if (section == null) {
            return;
        }
        
        String title = replacePlaceholders(section.getString("title", "Ticket gelöscht"), 
            ticketId, null, null, null, null, 0, 0, 0, admin);
        // Black is the default for deleted tickets; #000000 decodes normally through parseColor.
        String colorHex = section.getString("color", "#000000");
        Color color = parseColor(colorHex);
        
        EmbedBuilder embed = new EmbedBuilder();
        embed.setTitle(title);
        embed.setColor(color);
        
        List<?> fields = section.getList("fields");
        if (fields != null) {
            for (Object fieldObj : fields) {
                if (fieldObj instanceof Map) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> field = (Map<String, Object>) fieldObj;
                    String name = replacePlaceholders(String.valueOf(field.get("name")), 
                        ticketId, null, null, null, null, 0, 0, 0, admin);
                    String value = replacePlaceholders(String.valueOf(field.get("value")), 
                        ticketId, null, null, null, null, 0, 0, 0, admin);
                    boolean inline = field.containsKey("inline") ? (Boolean) field.get("inline") : false;
                    embed.addField(name, value, inline);
                }
            }
        }
        
        embed.setTimestamp(java.time.Instant.now());
        sendMessage(ticketChannelId, MessageCreateData.fromEmbeds(embed.build()));
    }
    
    public void sendPunishment(String type, String player, String reason, String admin, String duration) {
        // Unlike the ticket senders, this method picks the per-event switch by type below instead
        // of checking it up front.
        if (!isEnabled()) {
            return;
        }
        
        // A local flag that shadows the isEnabled method name. It holds the switch for the chosen
        // punishment type.
        boolean isEnabled = false;
        String messageKey = null;
        
        // type is matched case-insensitively, so "Ban" selects banEnabled and the messages.ban
        // section. Any other value returns without sending or logging.
        switch (type.toLowerCase()) {
            case "ban":
                isEnabled = banEnabled;
                messageKey = "ban";
                break;
            case "mute":
                isEnabled = muteEnabled;
                messageKey = "mute";
                break;
            case "kick":
                isEnabled = kickEnabled;
                messageKey = "kick";
                break;
            case "unban":
                isEnabled = unbanEnabled;
                messageKey = "unban";
                break;
            case "unmute":
                isEnabled = unmuteEnabled;
                messageKey = "unmute";
                break;
            case "history-deleted":
                isEnabled = historyDeletedEnabled;
                messageKey = "history-deleted";
                break;
            default:
                return;
        }
        
        if (!isEnabled || messageKey == null) {
            return;
        }
        
        org.bukkit.configuration.file.FileConfiguration config = 
            ((SpigotConfigManager) plugin.getConfigManager()).getDiscordConfig();
        org.bukkit.configuration.ConfigurationSection section = 
            config.getConfigurationSection("messages." + messageKey);
        
        if (section == null) {
            return;
        }
        
        // Punishment embeds use their own placeholder set ({player}, {reason}, {admin},
        // {duration}) instead of the ticket placeholders.
        String title = replacePunishmentPlaceholders(section.getString("title", "Bestrafung"), 
            player, reason, admin, duration);
        // Gray is the default color for every punishment type.
        String colorHex = section.getString("color", "#808080");
        Color color = parseColor(colorHex);
        
        EmbedBuilder embed = new EmbedBuilder();
        embed.setTitle(title);
        embed.setColor(color);
        
        List<?> fields = section.getList("fields");
        if (fields != null) {
            for (Object fieldObj : fields) {
                if (fieldObj instanceof Map) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> field = (Map<String, Object>) fieldObj;
                    String name = replacePunishmentPlaceholders(String.valueOf(field.get("name")), 
                        player, reason, admin, duration);
                    String value = replacePunishmentPlaceholders(String.valueOf(field.get("value")), 
                        player, reason, admin, duration);
                    boolean inline = field.containsKey("inline") ? (Boolean) field.get("inline") : false;
                    embed.addField(name, value, inline);
                }
            }
        }
        
        embed.setTimestamp(java.time.Instant.now());
        // Sent to the punishment channel, which is separate from the ticket channel.
        sendMessage(punishmentChannelId, MessageCreateData.fromEmbeds(embed.build()));
    }
    
    /**
     * Replaces each placeholder in turn on the running result. Null arguments become Unbekannt or
     * Kein Grund, so absent values show a fallback word instead of null.
     */
    private String replacePlaceholders(String text, int ticketId, String melder, String reported, 
                                      String grund, String world, double x, double y, double z, String admin) {
        // Guards callers that pass section values directly. Field texts arrive as the string
        // "null" rather than a null reference, because String.valueOf converts them first.
        if (text == null) return "";
        
        text = text.replace("{id}", String.valueOf(ticketId));
        text = text.replace("{melder}", melder != null ? melder : "Unbekannt");
        text = text.replace("{reported}", reported != null ? reported : "Unbekannt");
        text = text.replace("{grund}", grund != null ? grund : "Kein Grund");
        text = text.replace("{world}", world != null ? world : "Unbekannt");
        // String.format without a Locale uses the JVM default, so 12.34 renders as 12.3 on an
        // English locale and as 12,3 on a German one.
        text = text.replace("{x}", String.format("%.1f", x));
        text = text.replace("{y}", String.format("%.1f", y));
        text = text.replace("{z}", String.format("%.1f", z));
        text = text.replace("{admin}", admin != null ? admin : "Unbekannt");
        
        return text;
    }
    
    private String replacePunishmentPlaceholders(String text, String player, String reason, 
                                                String admin, String duration) {
        // Null text becomes an empty string, the same as in replacePlaceholders.
        if (text == null) return "";
        
        text = text.replace("{player}", player != null ? player : "Unbekannt");
        text = text.replace("{reason}", reason != null ? reason : "Kein Grund");
        text = text.replace("{admin}", admin != null ? admin : "Unbekannt");
        // Both a null and an empty duration render as Permanent, so a ban without a duration
        // string shows Permanent.
        text = text.replace("{duration}", duration != null && !duration.isEmpty() ? duration : "Permanent");
        
        return text;
    }
    
    /**
     * Accepts hex with or without a leading '#': "00FF00" becomes "#00FF00" and decodes to green.
     * Anything Color.decode cannot parse, such as "blue", ends in the catch and gives gray with a
     * warning.
     */
    private Color parseColor(String colorHex) {
        try {
            // Wenn es eine Hex-Farbe ist
            if (colorHex.startsWith("#")) {
                return Color.decode(colorHex);
            }
            // Versuche als Hex ohne # zu parsen
            return Color.decode("#" + colorHex);
        } catch (Exception e) {
            plugin.getLogger().warning("Ungültige Farbe in discord.yml: " + colorHex + ". Verwende Standardfarbe.");
            return new Color(0x808080); // Grau als Fallback
        }
    }
    
    /**
     * Discord Message Listener für den Verify-Channel
     */
    private class DiscordMessageListener extends net.dv8tion.jda.api.hooks.ListenerAdapter {
        
        /**
         * Runs on JDA's event threads for every message the bot can see. It only deletes messages
         * and does not reply. Bot authors and direct messages are ignored, so the bot's own posts
         * in these channels stay.
         */
        @Override
        public void onMessageReceived(net.dv8tion.jda.api.events.message.MessageReceivedEvent event) {
            // Ignoriere Bot-Nachrichten
            if (event.getAuthor().isBot()) {
                return;
            }
            
            // Ignoriere DMs
            if (!event.isFromGuild()) {
                return;
            }
            
            String channelId = event.getChannel().getId();
            
            // Prüfe ob Textnachrichten in bestimmten Channels gelöscht werden sollen
            if (deleteTextMessages) {
                // The rules channel ID is read from discord.yml on every message, because it is
                // not cached in a field like the other channel IDs.
                org.bukkit.configuration.file.FileConfiguration config = 
                    ((SpigotConfigManager) plugin.getConfigManager()).getDiscordConfig();
                String rulesChannelId = config.getString("channels.rules-channel-id", "");
                
                // Lösche Nachrichten in Ticket-Channel, Punishment-Channel, Verify-Channel, Rules-Channel, Rule-Config-Channel, Role-Permission-Set-Channel
                if ((ticketChannelId != null && !ticketChannelId.isEmpty() && channelId.equals(ticketChannelId)) ||
                    (punishmentChannelId != null && !punishmentChannelId.isEmpty() && channelId.equals(punishmentChannelId)) ||
                    (verifyChannelId != null && !verifyChannelId.isEmpty() && channelId.equals(verifyChannelId)) ||
                    (rulesChannelId != null && !rulesChannelId.isEmpty() && channelId.equals(rulesChannelId)) ||
                    (ruleConfigChannelId != null && !ruleConfigChannelId.isEmpty() && channelId.equals(ruleConfigChannelId)) ||
                    (rolePermissionSetChannelId != null && !rolePermissionSetChannelId.isEmpty() && channelId.equals(rolePermissionSetChannelId))) {
                    // Deletion is queued asynchronously. A failure, for example from missing
                    // permissions, is logged only at FINE level.
                    event.getMessage().delete().queue(
                        success -> {},
                        failure -> plugin.getLogger().fine("Konnte Nachricht nicht löschen: " + failure.getMessage())
                    );
                    // Returning here keeps the verify-only branch below from queuing a second
                    // delete for the same message.
                    return;
                }
            }
            
            // Nachrichten im Verify-Channel löschen
            // ABER: Nur wenn deleteTextMessages false ist (sonst wurde es bereits oben gelöscht)
            if (!deleteTextMessages && verifyEnabled && verifyChannelId != null && !verifyChannelId.isEmpty() && 
                channelId.equals(verifyChannelId)) {
                // Reached only when blanket deletion is off, so user text in the verify channel is
                // still removed while verification is on. No failure callback is attached.
                event.getMessage().delete().queue();
                return;
            }
        }
    }
    
    /**
     * Discord Slash Command Listener
     */
    private class DiscordSlashCommandListener extends net.dv8tion.jda.api.hooks.ListenerAdapter {
        
        /**
         * Runs on JDA's event threads. role and maintenance are routed before the generic chain
         * and skip its handling. The verify-related names get hint replies, verify issues a code,
         * and any other name is logged at FINE and left unanswered here.
         */
        @Override
        public void onSlashCommandInteraction(net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent event) {
            String commandName = event.getName();
            
            plugin.getLogger().info("Discord Slash Command empfangen: " + commandName + " von " + event.getUser().getName());
            
            // Prüfe zuerst Bot-spezifische Commands (/role, /maintenance)
            if (commandName.equalsIgnoreCase("role")) {
                handleRoleCommand(event);
                return;
            }
            
            // Prüfe auf /maintenance (Bot-spezifischer Befehl)
            if (commandName.equalsIgnoreCase("maintenance")) {
                handleMaintenanceCommand(event);
                return;
            }
            
            // Nur die konfigurierten Slash-Commands behandeln
            if (commandName.equalsIgnoreCase("dc-verify") || commandName.equalsIgnoreCase("dcverify")) {
                // Both spellings share the dc-verify restriction entry, so only
                // slash-commands.dc-verify in discord.yml governs either name.
                if (!checkChannelRestriction("dc-verify", event.getChannel().getId())) {
                    String channelId = slashCommandChannelIds.get("dc-verify");
                    // Replies are ephemeral, so only the invoking user sees them. <#id> renders as
                    // a channel mention in Discord.
                    event.reply("❌ Dieser Befehl kann nur im Channel <#" + channelId + "> verwendet werden!")
                        .setEphemeral(true).queue();
                    return;
                }
                plugin.getLogger().info("dc-verify Slash Command empfangen (ist Minecraft-Befehl)");
                // loadConfig fills a default when the key is missing, so the inline text applies
                // only while the field is still null.
                event.reply(dcVerifyMessage != null ? dcVerifyMessage : 
                    "❌ `/dc-verify` ist ein Minecraft-Befehl!\nVerwende `/dc-verify <Code>` ingame in Minecraft, nicht hier in Discord.")
                    .setEphemeral(true).queue();
            } else if (commandName.equalsIgnoreCase("dc-unverify") || commandName.equalsIgnoreCase("unverify")) {
                // The aliases dc-unverify and unverify share the dc-unverify restriction entry.
                if (!checkChannelRestriction("dc-unverify", event.getChannel().getId())) {
                    String channelId = slashCommandChannelIds.get("dc-unverify");
                    event.reply("❌ Dieser Befehl kann nur im Channel <#" + channelId + "> verwendet wird!")
                        .setEphemeral(true).queue();
                    return;
                }
                plugin.getLogger().info("dc-unverify Slash Command empfangen (ist Minecraft-Befehl)");
                event.reply(dcUnverifyMessage != null ? dcUnverifyMessage : 
                    "❌ `/dc-unverify` ist ein Minecraft-Befehl!\nVerwende `/dc-unverify` ingame in Minecraft, nicht hier in Discord.")
                    .setEphemeral(true).queue();
            } else if (commandName.equalsIgnoreCase("maintenance")) {
                handleMaintenanceCommand(event);
            } else if (commandName.equalsIgnoreCase("role")) {
                handleRoleCommand(event);
            } else if (commandName.equals("verify")) {
                // This name match is case-sensitive, unlike the other branches.
                plugin.getLogger().info("Verarbeite /verify Slash Command");
                
            // The disabled check comes before the channel check, so users outside the verify
            // channel see the disabled notice, not the channel hint.
            if (!verifyEnabled) {
                event.reply(verifyDisabledMessage != null ? verifyDisabledMessage : 
                    "❌ Die Discord-Verifizierung ist aktuell deaktiviert!")
                    .setEphemeral(true).queue();
                return;
            }
                
                // Prüfe Channel-Beschränkung
                if (!checkChannelRestriction("verify", event.getChannel().getId())) {
                    String channelId = slashCommandChannelIds.get("verify");
                    event.reply("❌ Dieser Befehl kann nur im Channel <#" + channelId + "> verwendet werden!")
                        .setEphemeral(true).queue();
                    return;
                }
                
                // Prüfe ob Benutzer die erlaubten Rollen hat
                if (allowedRoles != null && !allowedRoles.isEmpty()) {
                    // A member exists only for guild interactions. In a direct message getMember
                    // is null, so when allowed roles are configured the user is refused.
                    boolean hasRole = false;
                    if (event.getMember() != null) {
                        for (net.dv8tion.jda.api.entities.Role role : event.getMember().getRoles()) {
                            if (allowedRoles.contains(role.getId())) {
                                hasRole = true;
                                break;
                            }
                        }
                    }
                    
                    if (!hasRole) {
                        event.reply("❌ Du hast keine Berechtigung, diesen Befehl zu verwenden!")
                            .setEphemeral(true).queue();
                    return;
                }
            }
                
                // The user ID is captured here for the async task. From this point, replies go
                // through the interaction hook because of the deferral below.
                String discordUserId = event.getUser().getId();
                plugin.getLogger().info("Starte Verify-Code-Generierung für " + event.getUser().getName());
                
                // Sofortige Antwort
                event.deferReply(true).queue();
                
                // The reply is deferred first because database calls may take longer than
                // Discord's three-second reply window. After deferring, every answer is a
                // follow-up sent through event.getHook().
                plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
                    try {
                        // Prüfe ob bereits ein Account verknüpft ist
                        java.util.UUID existingUUID = plugin.getDatabaseManager().getUUIDByDiscordUserId(discordUserId);
                        // An existing link ends the flow with a warning; no code is created or
                        // shown.
                        if (existingUUID != null) {
                            plugin.getLogger().info("Discord-Account bereits verknüpft: " + discordUserId);
                            
                            event.getHook().sendMessage("⚠️ Du hast bereits einen Minecraft-Account verknüpft!\n" +
                                "Verwende `/dc-unverify` ingame, um die Verknüpfung zu löschen, falls nötig.")
                                .setEphemeral(true).queue();
                        return;
                    }
                
                        // Prüfe ob bereits ein gültiger Code existiert (innerhalb der Ablaufzeit)
                        long verifyExpiryMillis = verifyCodeExpirySeconds * 1000L;
                        // A code still inside the expiry window is shown again instead of creating
                        // another. With a 300-second expiry, a second request after two minutes
                        // returns the same code.
                        String existingCode = plugin.getDatabaseManager().getActiveVerifyCode(discordUserId, verifyExpiryMillis);
                        
                        String code;
                        // A new code is stored together with the Discord user ID. The link itself
                        // is made later, when the player enters the code in Minecraft.
                        if (existingCode != null) {
                            // Aktiver Code existiert bereits - verwende diesen erneut
                            plugin.getLogger().info("Aktiver Verify-Code existiert bereits für Discord-User: " + discordUserId + ", zeige Code erneut an");
                            code = existingCode;
                        } else {
                            // Generiere einen neuen 20-stelligen alphanumerischen Code
                            code = generateVerifyCode();
                            plugin.getLogger().info("Verify-Code generiert für Discord-User: " + discordUserId);
                            
                            // Speichere den Code in der Datenbank
                            plugin.getDatabaseManager().saveVerifyCode(code, discordUserId);
                        }
                        
                        // Baue die Nachricht aus der Konfiguration (immer anzeigen, auch bei bestehendem Code)
                        String commandText = "/dc-verify " + code;
                        // Example: with code ABC and the header "Code: {code}", the header becomes
                        // "Code: ABC", and {command} would become "/dc-verify ABC".
                        String headerMsg = verifyMessageHeader.replace("{code}", code).replace("{command}", commandText);
                        String instructionMsg = verifyMessageInstruction.replace("{code}", code).replace("{command}", commandText);
                        String successMsg = verifyMessageSuccess.replace("{code}", code).replace("{command}", commandText);
                        
                        // Baue die vollständige Nachricht
                        // Der Befehl wird in einem Code-Block angezeigt für einfaches Markieren und Kopieren
                        String message = headerMsg + "\n" + "```\n" + commandText + "\n```\n" + instructionMsg + "\n\n" + successMsg;
                        
                        // The message consists of the header, the command inside a fenced code
                        // block so it can be copied, the instruction, a blank line and then the
                        // success line.
                        plugin.getLogger().info("Sende Ephemeral Message mit Verify-Code");
                        event.getHook().sendMessage(message)
                            .setEphemeral(true)
                            .queue(
                                msg -> plugin.getLogger().info("Ephemeral Message erfolgreich gesendet!"),
                                failure -> {
                                    plugin.getLogger().warning("Fehler beim Senden der Ephemeral Message: " + failure.getMessage());
                                    failure.printStackTrace();
                                }
                            );
                    } catch (Exception e) {
                        // Any exception in the lookup, generation or save path gets a generic
                        // follow-up, so the deferred interaction does not stay in its loading
                        // state.
                        plugin.getLogger().warning("Fehler beim Generieren des Verify-Codes: " + e.getMessage());
                        e.printStackTrace();
                        event.getHook().sendMessage("❌ Ein Fehler ist aufgetreten. Bitte versuche es später erneut.")
                            .setEphemeral(true).queue();
                    }
                    });
            } else {
                // Ignoriere Commands die nicht konfiguriert sind
                plugin.getLogger().fine("Ignoriere unbekannten Slash Command: " + commandName);
                // Unknown names get no reply, so Discord eventually shows the interaction as not
                // answered to the user.
                return;
            }
        }
        
        /**
         * Behandelt den /role Slash-Command (Rollen-Verwaltung)
         */
        private void handleRoleCommand(net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent event) {
            // Runs its checks in order: feature enabled, channel, subcommand, options, target not
            // the bot, target linked. Only then is the role change handed to the role-sync
            // manager, which also receives the invoking user. Everything runs on the JDA event
            // thread, including the database lookup.
            plugin.getLogger().info("Verarbeite /role Slash Command");
            
            // null covers a module flag that is off, the time before initialize runs and the state
            // after reload clears the manager.
            if (roleSyncManager == null || !roleSyncManager.isEnabled()) {
                event.reply(roleSyncDisabledMessage != null ? roleSyncDisabledMessage : 
                    "❌ Die Rollen-Verwaltung ist aktuell deaktiviert!")
                    .setEphemeral(true).queue();
                return;
            }
            
            // Prüfe Channel-Beschränkung
            if (!checkChannelRestriction("role", event.getChannel().getId())) {
                String channelId = slashCommandChannelIds.get("role");
                event.reply("❌ Dieser Befehl kann nur im Channel <#" + channelId + "> verwendet werden!")
                    .setEphemeral(true).queue();
                return;
            }
            
            // Only give and remove are registered, but the null and unknown cases are still
            // answered.
            String subcommand = event.getSubcommandName();
            if (subcommand == null) {
                event.reply("❌ Ungültiger Subcommand!")
                    .setEphemeral(true).queue();
                return;
            }
            
            // The option names benutzer and rolle must match those registered in
            // registerSlashCommands. Otherwise getOption returns null and the user sees the
            // missing-argument reply.
            User targetUser = event.getOption("benutzer") != null ? 
                event.getOption("benutzer").getAsUser() : null;
            String roleIdentifier = event.getOption("rolle") != null ? 
                event.getOption("rolle").getAsString() : null;
            
            if (targetUser == null || roleIdentifier == null || roleIdentifier.isEmpty()) {
                event.reply("❌ Benutzer oder Rolle fehlt!")
                    .setEphemeral(true).queue();
                return;
            }
            
            // Prüfe ob Ziel-Benutzer nicht der Bot selbst ist
            if (targetUser.getId().equals(jda.getSelfUser().getId())) {
                // Compared by ID with the bot's own user.
                event.reply("❌ Du kannst dem Bot keine Rollen zuweisen oder entfernen!")
                    .setEphemeral(true).queue();
                return;
            }
            
            // Prüfe ob Ziel-Benutzer einen verknüpften Minecraft-Account hat
            String targetDiscordUserId = targetUser.getId();
            // A database error is logged and treated like a missing link, so the user sees the
            // verify hint instead of an error.
            java.util.UUID targetMinecraftUUID = null;
            try {
                targetMinecraftUUID = plugin.getDatabaseManager().getUUIDByDiscordUserId(targetDiscordUserId);
            } catch (Exception e) {
                plugin.getLogger().warning("Fehler beim Abrufen der Minecraft-UUID für Discord-User " + targetDiscordUserId + ": " + e.getMessage());
            }
            
            if (targetMinecraftUUID == null) {
                event.reply("❌ Dieser Benutzer hat keinen verknüpften Minecraft-Account! Der Benutzer muss sich zuerst mit `/verify` verifizieren.")
                    .setEphemeral(true).queue();
                return;
            }
            
            // success depends only on the role-sync manager's return value. The failure reply
            // points the user to direct messages for details.
            boolean success = false;
            if (subcommand.equalsIgnoreCase("give")) {
                // /role give - vergibt Rolle an einen Discord-Benutzer
                success = roleSyncManager.giveDiscordRoleByDiscord(targetUser.getId(), roleIdentifier, event.getUser());
                if (success) {
                    // The role appears in the reply exactly as typed, whether it was given as an
                    // ID or a name.
                    event.reply("✅ Rolle '" + roleIdentifier + "' wurde erfolgreich an " + targetUser.getAsMention() + " vergeben!")
                        .setEphemeral(true).queue();
                } else {
                    event.reply("❌ Fehler beim Vergeben der Rolle! Prüfe deine DMs für weitere Details.")
                        .setEphemeral(true).queue();
                }
            } else if (subcommand.equalsIgnoreCase("remove")) {
                // /role remove - entfernt Rolle von einem Discord-Benutzer
                success = roleSyncManager.removeDiscordRoleByDiscord(targetUser.getId(), roleIdentifier, event.getUser());
                if (success) {
                    event.reply("✅ Rolle '" + roleIdentifier + "' wurde erfolgreich von " + targetUser.getAsMention() + " entfernt!")
                        .setEphemeral(true).queue();
                } else {
                    event.reply("❌ Fehler beim Entfernen der Rolle! Prüfe deine DMs für weitere Details.")
                        .setEphemeral(true).queue();
                }
            } else {
                event.reply("❌ Ungültiger Subcommand! Verwende 'give' oder 'remove'.")
                    .setEphemeral(true).queue();
            }
        }
        
        /**
         * Behandelt den /maintenance Slash-Command (Wartungsmodus verwalten)
         */
        private void handleMaintenanceCommand(net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent event) {
            // The feature flag and channel restriction are answered directly. After that the reply
            // is deferred, and the permission and cooldown checks run on an async worker because
            // they may hit the database and Vault. The actual state change hops back to the main
            // thread through runTask.
            plugin.getLogger().info("Verarbeite /maintenance Slash Command");
            
            if (!discordMaintenanceEnabled) {
                event.reply("❌ Die Discord-Maintenance-Integration ist aktuell deaktiviert!")
                    .setEphemeral(true).queue();
                return;
            }
            
            // Prüfe Channel-Beschränkung
            if (!checkChannelRestriction("maintenance", event.getChannel().getId())) {
                String channelId = slashCommandChannelIds.get("maintenance");
                event.reply("❌ Dieser Befehl kann nur im Channel <#" + channelId + "> verwendet werden!")
                    .setEphemeral(true).queue();
                return;
            }
            
            // on and off are the registered subcommands. A missing subcommand is answered
            // directly, before deferring.
            String subcommand = event.getSubcommandName();
            if (subcommand == null) {
                event.reply("❌ Ungültiger Subcommand! Verwende 'on' oder 'off'.")
                    .setEphemeral(true).queue();
                return;
            }
            
            String discordUserId = event.getUser().getId();
            
            // Antwort zurückstellen und Berechtigungen asynchron prüfen
            event.deferReply(true).queue();
            
            plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
                try {
                    // Prüfe Berechtigung
                    if (!hasMaintenancePermission(discordUserId, event.getGuild(), event)) {
                        event.getHook().sendMessage("❌ Du hast keine Berechtigung, diesen Befehl zu verwenden!")
                            .setEphemeral(true).queue();
                        return;
                    }
                    
                    // The action names the cooldown bucket and the config key
                    // maintenance.cooldowns.<action>. It is "off", "on", or "on-timed" when a zeit
                    // option is present, so /maintenance on zeit:2h uses
                    // maintenance.cooldowns.on-timed.
                    String action = subcommand.toLowerCase();
                    if (event.getOption("zeit") != null) {
                        action = "on-timed"; // Für Cooldown-Checks bei Verwendung mit Zeit
                    }
                
                    // Prüfe Bypass-Berechtigung für Cooldown
                    if (!hasCooldownBypass(discordUserId, event.getGuild(), event)) {
                        // Prüfe Cooldown
                        if (!checkDiscordCooldown(discordUserId, action)) {
                            // Recomputes the remaining wait for the message. With a 60-second
                            // cooldown and a last use 45 seconds ago, it gives 15. If the entry
                            // has disappeared in the meantime, or the remaining time is not
                            // positive, the flow falls through and the command runs.
                            Long lastUsed = maintenanceDiscordCooldowns.get(discordUserId + ":" + action);
                            if (lastUsed != null) {
                                Object cooldownObj = plugin.getConfigManager().getConfig("maintenance.cooldowns." + action);
                                long cooldownDuration = cooldownObj instanceof Number ? ((Number) cooldownObj).longValue() : 0;
                                if (cooldownDuration > 0) {
                                    long elapsedSeconds = (System.currentTimeMillis() - lastUsed) / 1000;
                                    long remainingSeconds = cooldownDuration - elapsedSeconds;
                                    if (remainingSeconds > 0) {
                                        event.getHook().sendMessage("❌ Du musst noch " + remainingSeconds + " Sekunden warten, bevor du diesen Befehl erneut verwenden kannst!")
                                            .setEphemeral(true).queue();
                                        return;
                                    }
                                }
                            }
                        }
                    }
                    
                    // Führe Befehl synchron aus (zurück zum Hauptthread für Maintenance-Manager)
                    plugin.getServer().getScheduler().runTask(plugin, () -> {
                        if (subcommand.equalsIgnoreCase("on")) {
                            // /maintenance on [zeit]
                            String timeStr = event.getOption("zeit") != null ? 
                                event.getOption("zeit").getAsString() : null;
                            
                            // Prüfe ob Wartungsmodus bereits aktiv ist
                            if (plugin.getMaintenanceManager().isMaintenanceActive()) {
                                // When maintenance is already active, the user gets an answer and
                                // the cooldown is not touched, so a refused attempt does not block
                                // them.
                                event.getHook().sendMessage("❌ Der Wartungsmodus ist bereits aktiv!")
                                    .setEphemeral(true).queue();
                                return;
                            }
                            
                            // -1 is passed to enableMaintenance when no zeit option is given; a
                            // parsed value replaces it.
                            long durationSeconds = -1;
                            if (timeStr != null && !timeStr.isEmpty()) {
                                try {
                                    // Example: "2h" gives 7200 seconds, while "2x" or "h" throw
                                    // IllegalArgumentException and produce the format hint.
                                    durationSeconds = parseMaintenanceTime(timeStr);
                                } catch (IllegalArgumentException e) {
                                    event.getHook().sendMessage("❌ Ungültiges Zeitformat! Verwende z.B. 30s, 5m, 2h, 1d.")
                                        .setEphemeral(true).queue();
                                    return;
                                }
                            }
                            
                            // Passes the source "discord" to the maintenance manager together with
                            // the duration.
                            plugin.getMaintenanceManager().enableMaintenance(durationSeconds, "discord");
                            // The cooldown starts only after a successful enable. The bucket is
                            // worked out again from timeStr and matches the action chosen for the
                            // check.
                            setDiscordCooldown(discordUserId, timeStr != null ? "on-timed" : "on");
                            
                            String successMessage = "✅ Wartungsmodus wurde erfolgreich aktiviert!";
                            if (durationSeconds > 0) {
                                // Example: 7200 seconds appends "2 Stunden"; maintenance without a
                                // time shows no duration line.
                                successMessage += "\n⏰ Dauer: " + formatMaintenanceTime(durationSeconds);
                            }
                            
                            // The user's confirmation is queued before the channel announcements
                            // go out.
                            event.getHook().sendMessage(successMessage).setEphemeral(true).queue();
                            
                            // Sende Discord-Nachrichten
                            sendMaintenanceStatusMessages(true);
                        } else if (subcommand.equalsIgnoreCase("off")) {
                            // /maintenance off
                            
                            // Prüfe ob Wartungsmodus aktiv ist
                            if (!plugin.getMaintenanceManager().isMaintenanceActive()) {
                                event.getHook().sendMessage("❌ Der Wartungsmodus ist nicht aktiv!")
                                    .setEphemeral(true).queue();
                                return;
                            }
                            
                            // Mirrors the on branch in reverse: refused when nothing is active,
                            // otherwise disable, start the off cooldown, confirm and then
                            // announce.
                            plugin.getMaintenanceManager().disableMaintenance();
                            setDiscordCooldown(discordUserId, "off");
                            
                            event.getHook().sendMessage("✅ Wartungsmodus wurde erfolgreich deaktiviert!")
                                .setEphemeral(true).queue();
                            
                            // Sende Discord-Nachrichten
                            sendMaintenanceStatusMessages(false);
                        } else {
                            event.getHook().sendMessage("❌ Ungültiger Subcommand! Verwende 'on' oder 'off'.")
                                .setEphemeral(true).queue();
                        }
                    });
                } catch (Exception e) {
                    // Covers only the async part. The runTask body runs later on the main thread,
                    // outside this try.
                    plugin.getLogger().warning("Fehler beim Verarbeiten des Maintenance-Befehls: " + e.getMessage());
                    e.printStackTrace();
                    event.getHook().sendMessage("❌ Ein Fehler ist aufgetreten. Bitte versuche es später erneut.")
                        .setEphemeral(true).queue();
                }
            });
        }
        
        /**
         * Prüft ob ein Discord-Benutzer Berechtigung für den Maintenance-Befehl hat
         */
        private boolean hasMaintenancePermission(String discordUserId, net.dv8tion.jda.api.entities.Guild guild, net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent event) {
            // Prüfe zuerst Minecraft-Berechtigung (banmenu.maintenance.use)
            java.util.UUID minecraftUUID = null;
            // Grants access if the linked Minecraft account holds banmenu.maintenance.use, checked
            // live for an online player or through Vault otherwise. It also grants access if the
            // member has one of the roles in slash-commands.maintenance.allowed-roles. Every
            // lookup failure is swallowed and counts as not granted.
            try {
                minecraftUUID = plugin.getDatabaseManager().getUUIDByDiscordUserId(discordUserId);
            } catch (Exception e) {
                // Ignoriere Fehler
            }
            
            if (minecraftUUID != null) {
                org.bukkit.OfflinePlayer offlinePlayer = plugin.getServer().getOfflinePlayer(minecraftUUID);
                // An online player who lacks the permission goes straight to the role check; Vault
                // is asked only about offline players.
                if (offlinePlayer != null && offlinePlayer.isOnline()) {
                    if (offlinePlayer.getPlayer().hasPermission("banmenu.maintenance.use")) {
                        return true;
                    }
                } else {
                    // Versuche offline Vault-Prüfung
                    try {
                        // Vault is reached through reflection, so the plugin needs no compile-time
                        // Vault dependency. If no Permission provider is registered,
                        // getRegistration returns null. The exception that follows is swallowed,
                        // and the check falls through to roles.
                        if (plugin.getServer().getPluginManager().isPluginEnabled("Vault")) {
                            Class<?> permClass = Class.forName("net.milkbowl.vault.permission.Permission");
                            Object perm = plugin.getServer().getServicesManager().getRegistration(permClass).getProvider();
                            if (perm != null) {
                                java.lang.reflect.Method hasMethod = permClass.getMethod("has", String.class, String.class, String.class);
                                // Calls has(world, player, permission) with a null world and the
                                // UUID text as the player argument.
                                Boolean result = (Boolean) hasMethod.invoke(perm, null, minecraftUUID.toString(), "banmenu.maintenance.use");
                                if (result != null && result) {
                                    return true;
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Ignoriere Fehler
                    }
                }
            }
            
            // Prüfe Discord-Rollen
            if (guild != null && event.getMember() != null) {
                // This local allowedRoles shadows the verify field. It comes from
                // slash-commands.maintenance.allowed-roles and is read fresh on each call.
                org.bukkit.configuration.file.FileConfiguration config = 
                    ((SpigotConfigManager) plugin.getConfigManager()).getDiscordConfig();
                List<String> allowedRoles = config.getStringList("slash-commands.maintenance.allowed-roles");
                if (allowedRoles != null && !allowedRoles.isEmpty()) {
                    for (String roleIdOrName : allowedRoles) {
                        net.dv8tion.jda.api.entities.Role role = null;
                        try {
                            // Each entry is tried as a role ID first. A value that is not a valid
                            // ID throws here; the exception is swallowed so the name lookup below
                            // runs.
                            role = guild.getRoleById(roleIdOrName);
                        } catch (Exception e) {
                            // Versuche über Name
                        }
                        if (role == null) {
                            // Name matching ignores case and takes the first role with that name,
                            // so "admin" matches a role named Admin.
                            List<net.dv8tion.jda.api.entities.Role> roles = guild.getRolesByName(roleIdOrName, true);
                            if (!roles.isEmpty()) {
                                role = roles.get(0);
                            }
                        }
                        
                        // Membership is checked with the Role object, and the first matching entry
                        // grants access.
                        if (role != null && event.getMember().getRoles().contains(role)) {
                            return true;
                        }
                    }
                }
            }
            
            return false;
        }
        
        /**
         * Prüft ob ein Discord-Benutzer Cooldown-Bypass hat
         */
        private boolean hasCooldownBypass(String discordUserId, net.dv8tion.jda.api.entities.Guild guild, net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent event) {
            // Prüfe Minecraft-Berechtigung (banmenu.maintenance.cooldownbypass)
            java.util.UUID minecraftUUID = null;
            // Uses the same two-stage check as hasMaintenancePermission, with
            // banmenu.maintenance.cooldownbypass and cooldown-bypass-roles. There is no Vault
            // fallback, so an offline linked player can bypass the cooldown only through a Discord
            // role.
            try {
                minecraftUUID = plugin.getDatabaseManager().getUUIDByDiscordUserId(discordUserId);
            } catch (Exception e) {
                // Ignoriere Fehler
            }
            
            if (minecraftUUID != null) {
                org.bukkit.OfflinePlayer offlinePlayer = plugin.getServer().getOfflinePlayer(minecraftUUID);
                if (offlinePlayer != null && offlinePlayer.isOnline()) {
                    if (offlinePlayer.getPlayer().hasPermission("banmenu.maintenance.cooldownbypass")) {
                        return true;
                    }
                }
            }
            
            // Prüfe Discord-Rollen für cooldown-bypass-roles
            if (guild != null && event.getMember() != null) {
                org.bukkit.configuration.file.FileConfiguration config = 
                    ((SpigotConfigManager) plugin.getConfigManager()).getDiscordConfig();
                List<String> bypassRoles = config.getStringList("slash-commands.maintenance.cooldown-bypass-roles");
                if (bypassRoles != null && !bypassRoles.isEmpty()) {
                    for (String roleIdOrName : bypassRoles) {
                        net.dv8tion.jda.api.entities.Role role = null;
                        try {
                            role = guild.getRoleById(roleIdOrName);
                        } catch (Exception e) {
                            // Versuche über Name
                        }
                        if (role == null) {
                            List<net.dv8tion.jda.api.entities.Role> roles = guild.getRolesByName(roleIdOrName, true);
                            if (!roles.isEmpty()) {
                                role = roles.get(0);
                            }
                        }
                        
                        if (role != null && event.getMember().getRoles().contains(role)) {
                            return true;
                        }
                    }
                }
            }
            
            return false;
        }
        
        /**
         * Prüft ob ein Wartungsbefehl noch im Cooldown ist
         */
        private boolean checkDiscordCooldown(String discordUserId, String action) {
            // Returns true when the action may run now. The cooldown length comes from config.yml,
            // and a missing or non-numeric value counts as zero, which means no cooldown.
            String cooldownKey = discordUserId + ":" + action;
            
            // Get cooldown configuration
            Object cooldownObj = plugin.getConfigManager().getConfig("maintenance.cooldowns." + action);
            long cooldownSeconds = cooldownObj instanceof Number ? ((Number) cooldownObj).longValue() : 0;
            
            if (cooldownSeconds <= 0) {
                return true; // No cooldown configured
            }
            
            Long lastUsed = maintenanceDiscordCooldowns.get(cooldownKey);
            if (lastUsed == null) {
                return true; // No cooldown active
            }
            
            long currentTime = System.currentTimeMillis();
            // Elapsed time is cut down to whole seconds. With a 120-second cooldown and a last use
            // 119.9 seconds ago, elapsed is 119 and the action stays blocked; at 120 seconds it
            // passes.
            long elapsedSeconds = (currentTime - lastUsed) / 1000;
            
            if (elapsedSeconds >= cooldownSeconds) {
                return true; // Cooldown expired
            }
            
            return false; // Still in cooldown
        }
        
        /**
         * Setzt einen Cooldown für einen Discord-Benutzer
         */
        private void setDiscordCooldown(String discordUserId, String action) {
            // Get cooldown configuration
            Object cooldownObj = plugin.getConfigManager().getConfig("maintenance.cooldowns." + action);
            // Records the use only when a positive cooldown is configured, so actions without a
            // cooldown leave no entries.
            long cooldownSeconds = cooldownObj instanceof Number ? ((Number) cooldownObj).longValue() : 0;
            
            if (cooldownSeconds > 0) {
                String cooldownKey = discordUserId + ":" + action;
                // Setze den Cooldown
                maintenanceDiscordCooldowns.put(cooldownKey, System.currentTimeMillis());
                
                // Schedule cleanup
                plugin.getServer().getScheduler().runTaskLaterAsynchronously(plugin, () -> {
                    // Removal is scheduled after cooldownSeconds * 20 ticks, so 60 seconds gives
                    // 1200 ticks, which keeps the map from growing. checkDiscordCooldown compares
                    // timestamps anyway, so the removal only matters for memory.
                    maintenanceDiscordCooldowns.remove(cooldownKey);
                }, cooldownSeconds * 20L);
            }
        }
        
        /**
         * Parst eine Zeitangabe für Maintenance (z.B. "30m", "2h", "1d")
         */
        private long parseMaintenanceTime(String timeStr) throws IllegalArgumentException {
            // The last character is the unit, and everything before it must parse as a long. "30s"
            // gives 30, "5m" gives 300 and "1d" gives 86400. "45" fails because '5' is not a unit,
            // and "m" fails because the number part is empty.
            if (timeStr == null || timeStr.isEmpty()) {
                throw new IllegalArgumentException("Leere Zeitangabe");
            }
            
            char unit = timeStr.charAt(timeStr.length() - 1);
            String numberPart = timeStr.substring(0, timeStr.length() - 1);
            
            long value;
            try {
                value = Long.parseLong(numberPart);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Ungültige Zahl: " + numberPart);
            }
            
            // Units are accepted in upper or lower case.
            switch (unit) {
                case 's':
                case 'S':
                    return value; // Sekunden
                case 'm':
                case 'M':
                    return value * 60; // Minuten
                case 'h':
                case 'H':
                    return value * 3600; // Stunden
                case 'd':
                case 'D':
                    return value * 86400; // Tage
                default:
                    throw new IllegalArgumentException("Ungültige Zeiteinheit: " + unit + " (erlaubt: s, m, h, d)");
            }
        }
        
        /**
         * Formatiert Sekunden in lesbares Format
         */
        private String formatMaintenanceTime(long seconds) {
            // Picks the largest unit below the next boundary and truncates: 59 gives "59
            // Sekunden", 5400 gives "90 Minuten" and 90000 gives "1 Tage".
            if (seconds < 60) {
                return seconds + " Sekunden";
            } else if (seconds < 3600) {
                return (seconds / 60) + " Minuten";
            } else if (seconds < 86400) {
                return (seconds / 3600) + " Stunden";
            } else {
                return (seconds / 86400) + " Tage";
            }
        }
        
    }
    
    /**
     * Aktualisiert den Discord-Bot-Status (Activity/Presence) basierend auf dem Wartungsstatus
     * 
     * @param maintenanceActive ob der Wartungsmodus aktiv ist (false = normaler Modus, true = Wartungsmodus)
     */
    public void updateDiscordBotStatus(boolean maintenanceActive) {
        // Checks only that a client object exists, not that it is connected. Inside this class it
        // is called from initialize, the refresh timer and sendMaintenanceStatusMessages.
        if (jda == null || !discordMaintenanceEnabled) {
            return;
        }
        
        // Prüfe ob Bot-Status in der Config aktiviert ist
        Object statusEnabledObj = plugin.getConfigManager().getConfig("maintenance.discord-status.enabled");
        // The flag may come back as a Boolean, as text such as "false", or not at all. A missing
        // value means enabled.
        boolean statusEnabled = statusEnabledObj instanceof Boolean ? (Boolean) statusEnabledObj : 
                               (statusEnabledObj != null ? Boolean.parseBoolean(statusEnabledObj.toString()) : true); // Default: aktiviert
        
        if (!statusEnabled) {
            return; // Bot-Status ist deaktiviert, nicht ändern
        }
        
        try {
            Activity activity = null;
            String statusType;
            String statusText;
            
            // Each mode reads its type and text from its own subsection. Maintenance falls back to
            // playing "Wartung", and normal mode falls back to playing with empty text.
            if (maintenanceActive) {
                // Lade Discord-Bot-Status für Wartungsmodus
                statusType = plugin.getConfigManager().getConfigString("maintenance.discord-status.maintenance.type");
                statusText = plugin.getConfigManager().getConfigString("maintenance.discord-status.maintenance.text");
                if (statusType == null || statusType.isEmpty()) {
                    statusType = "playing";
                }
                if (statusText == null || statusText.isEmpty()) {
                    statusText = "Wartung";
                }
                
                // Ersetze {Timer} Platzhalter mit verbleibender Zeit (nur kurz als Differenz)
                if (statusText.contains("{Timer}") && plugin.getMaintenanceManager() != null) {
                    // {Timer} is filled with the maintenance manager's remaining-time text at this
                    // moment. startStatusUpdateTask below keeps it current, and it decides from
                    // config whether a timer is needed at all.
                    String remainingTimer = plugin.getMaintenanceManager().formatRemainingTime();
                    statusText = statusText.replace("{Timer}", remainingTimer);
                }
                
                // Starte Update-Task für {Timer}, falls dieser Platzhalter verwendet wird
                startStatusUpdateTask();
            } else {
                // Lade Discord-Bot-Status für normalen Modus (Standard)
                statusType = plugin.getConfigManager().getConfigString("maintenance.discord-status.normal.type");
                statusText = plugin.getConfigManager().getConfigString("maintenance.discord-status.normal.text");
                if (statusType == null || statusType.isEmpty()) {
                    statusType = "playing";
                }
                // An empty normal text reaches the early return below, which leaves the current
                // activity unchanged instead of clearing it.
                if (statusText == null) {
                    statusText = "";
                }
                
                // Stoppe Update-Task, da nicht mehr verwendet wird
                stopStatusUpdateTask();
            }
            
            // Wenn Status-Text leer ist, nicht setzen
            if (statusText == null || statusText.isEmpty()) {
                return;
            }
            
            // Erstelle Activity basierend auf dem Typ
            switch (statusType.toLowerCase()) {
                // Type names match case-insensitively, and an unknown type falls back to playing.
                // For example, "Watching" gives a watching activity and "gaming" gives a playing
                // one.
                case "playing":
                    activity = Activity.playing(statusText);
                    break;
                case "watching":
                    activity = Activity.watching(statusText);
                    break;
                case "listening":
                    activity = Activity.listening(statusText);
                    break;
                case "streaming":
                    // Streaming mit leerer URL
                    activity = Activity.streaming(statusText, "");
                    break;
                case "competing":
                    activity = Activity.competing(statusText);
                    break;
                default:
                    activity = Activity.playing(statusText);
                    break;
            }
            
            // The log shows the final text after {Timer} replacement, which helps check what
            // Discord will display.
            String statusMode = maintenanceActive ? "Wartungsmodus" : "Normal";
            plugin.getLogger().info("Discord Bot-Status (" + statusMode + ") auf '" + statusText + "' (" + statusType + ") gesetzt.");
            
            // Setze den Bot-Status
            if (activity != null) {
                // Presence belongs to the bot session as a whole, so the activity shows in every
                // guild the bot is in.
                jda.getPresence().setActivity(activity);
            }
            
        } catch (Exception e) {
            plugin.getLogger().warning("Fehler beim Aktualisieren des Discord Bot-Status: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Sendet Statusnachrichten in Discord-Channels für Wartungsmodus
     */
    public void sendMaintenanceStatusMessages(boolean enabled) {
        // Announces a maintenance change. It updates the bot presence, finds the target channels
        // through a chain of fallbacks, builds one message from the configured lines and sends it
        // to each channel. The re-entry flag is set before the try and cleared by its finally
        // block, including after early returns inside it.
        if (!discordMaintenanceEnabled || jda == null) {
            return;
        }
        
        // Verhindere mehrfache gleichzeitige Ausführung
        if (sendingMaintenanceMessages) {
            // A second call within about a second of the previous one lands here and is dropped,
            // so switching on and then off within that second announces only the first change.
            plugin.getLogger().warning("Maintenance-Statusnachrichten werden bereits gesendet, überspringe Aufruf!");
            return;
        }
        
        sendingMaintenanceMessages = true;
        
        // Presence is updated before any channel lookup, so it changes even when no channel or
        // message is configured.
        try {
            // Aktualisiere auch den Discord Bot-Status (Activity/Presence)
            updateDiscordBotStatus(enabled);
        
        // Lade Channel-IDs (kann eine Liste oder einzelne ID sein)
        Object channelIdsValue = plugin.getConfigManager().getConfig("maintenance.discord-messages.channel-ids");
        // maintenance.discord-messages.channel-ids may be a list or a single value, and each
        // element is turned into text. A list of two numbers becomes two strings, and a single
        // value becomes a one-element list.
        List<String> channelIds = channelIdsValue instanceof List ? ((List<?>) channelIdsValue).stream().map(String::valueOf).collect(java.util.stream.Collectors.toCollection(ArrayList::new))
            : channelIdsValue != null ? new ArrayList<>(List.of(channelIdsValue.toString())) : null;
        // If nothing usable has been found so far, the fallbacks are tried in this order:
        // channel-id in config.yml, then channels.maintenance-channel-id in discord.yml, then the
        // channel stored for the maintenance slash command.
        if (channelIds == null || channelIds.isEmpty()) {
            // Fallback auf einzelne Channel-ID
            String singleChannelId = plugin.getConfigManager().getConfigString("maintenance.discord-messages.channel-id");
            if (singleChannelId != null && !singleChannelId.isEmpty()) {
                channelIds = new ArrayList<>();
                channelIds.add(singleChannelId);
            }
        }
        
        // Fallback auf discord.yml Channel-ID
        if (channelIds == null || channelIds.isEmpty()) {
            org.bukkit.configuration.file.FileConfiguration discordConfig = 
                ((SpigotConfigManager) plugin.getConfigManager()).getDiscordConfig();
            String channelId = discordConfig.getString("channels.maintenance-channel-id", "");
            if (channelId != null && !channelId.isEmpty()) {
                channelIds = new ArrayList<>();
                channelIds.add(channelId);
            }
        }
        
        // Weitere Fallback auf Slash-Command Channel-ID
        if (channelIds == null || channelIds.isEmpty()) {
            String channelId = slashCommandChannelIds.get("maintenance");
            if (channelId != null && !channelId.isEmpty()) {
                channelIds = new ArrayList<>();
                channelIds.add(channelId);
            }
        }
        
        // Entferne Duplikate aus der Channel-ID-Liste
        if (channelIds != null && !channelIds.isEmpty()) {
            // Trims the entries, drops blank ones and keeps the first occurrence in order, so ["
            // 1", "1", "", "2"] becomes ["1", "2"].
            List<String> uniqueChannelIds = new ArrayList<>();
            Set<String> seenIds = new HashSet<>();
            for (String id : channelIds) {
                if (id != null && !id.trim().isEmpty()) {
                    String trimmedId = id.trim();
                    if (!seenIds.contains(trimmedId)) {
                        seenIds.add(trimmedId);
                        uniqueChannelIds.add(trimmedId);
                    }
                }
            }
            channelIds = uniqueChannelIds;
            
            // A list made only of blanks ends here, without trying the later fallbacks.
            if (channelIds.isEmpty()) {
                plugin.getLogger().warning("Keine gültigen Channel-IDs für Maintenance-Statusnachrichten gefunden!");
                return;
            }
        }
        
        if (channelIds == null || channelIds.isEmpty()) {
            plugin.getLogger().warning("Keine Channel-IDs für Maintenance-Statusnachrichten konfiguriert!");
            return;
        }
        
        // Lade Nachrichten basierend auf Status
        @SuppressWarnings("unchecked")
        List<String> messages = (List<String>) plugin.getConfigManager().getConfig(
            enabled ? "maintenance.discord-messages.enabled" : "maintenance.discord-messages.disabled");
        // Lines in config.yml take precedence; the discord.yml lists loaded by loadConfig are the
        // fallback.
        if (messages == null || messages.isEmpty()) {
            // Fallback auf maintenanceEnabledMessages/maintenanceDisabledMessages aus discord.yml
            messages = enabled ? maintenanceEnabledMessages : maintenanceDisabledMessages;
        }
        
        if (messages == null || messages.isEmpty()) {
            plugin.getLogger().warning("Keine Nachrichten für Maintenance-Statusnachrichten konfiguriert!");
            return;
        }
        
        // Verbinde alle Nachrichten zu einer
        StringBuilder combinedMessage = new StringBuilder();
        // Blank lines are skipped entirely, so they cannot add spacing inside the message.
        for (String message : messages) {
            if (message == null || message.trim().isEmpty()) {
                continue;
            }
            
            // Ersetze Platzhalter
            if (plugin.getMaintenanceManager() != null) {
                // With maintenance on, {Timer} gets the short remaining-time text and {FullTimer}
                // the long form; with maintenance off, both are removed. Without a maintenance
                // manager, the placeholders stay in the text.
                if (enabled) {
                    // Für aktiven Wartungsmodus: ersetze {Timer} mit verbleibender Zeit (nur kurz als Differenz)
                    String remainingTimer = plugin.getMaintenanceManager().formatRemainingTime();
                    message = message.replace("{Timer}", remainingTimer);
                    
                    // Ersetze {FullTimer} mit vollständiger Timer-Anzeige (lang)
                    String fullTimer = plugin.getMaintenanceManager().getFullTimerText();
                    message = message.replace("{FullTimer}", fullTimer);
                } else {
                    // Für inaktiven Wartungsmodus: entferne {Timer} und {FullTimer} Platzhalter
                    message = message.replace("{Timer}", "");
                    message = message.replace("{FullTimer}", "");
                }
            }
            
            // Lines are joined with newlines. The trim below removes the last newline and any
            // surrounding blank space.
            combinedMessage.append(message).append("\n");
        }
        
        if (combinedMessage.length() == 0) {
            return;
        }
        
        // Entferne führende/nachfolgende Leerzeilen
        String finalMessage = combinedMessage.toString().trim();
        
        plugin.getLogger().info("Sende Maintenance-Statusnachricht in " + channelIds.size() + " Channel(s): " + channelIds);
        
        // Sende die Nachricht in alle konfigurierten Channels
        int successCount = 0;
        int failCount = 0;
        
        // Each ID is tried as a text channel first and as an announcement (news) channel second.
        // Every channel is attempted even if an earlier one failed.
        for (String channelId : channelIds) {
            if (channelId == null || channelId.trim().isEmpty()) {
                continue;
            }
            
            try {
                // Versuche zuerst als TextChannel zu laden
                net.dv8tion.jda.api.entities.channel.middleman.MessageChannel channel = null;
                TextChannel textChannel = jda.getTextChannelById(channelId.trim());
                if (textChannel != null) {
                    channel = textChannel;
                } else {
                    // Falls nicht gefunden, versuche als NewsChannel zu laden
                    net.dv8tion.jda.api.entities.channel.concrete.NewsChannel newsChannel = jda.getNewsChannelById(channelId.trim());
                    if (newsChannel != null) {
                        channel = newsChannel;
                    }
                }
                
                if (channel == null) {
                    plugin.getLogger().warning("Maintenance-Discord-Channel mit ID " + channelId + " nicht gefunden! (Weder TextChannel noch NewsChannel)");
                    failCount++;
                    continue;
                }
                
                // Sende die Nachricht (funktioniert für TextChannel und NewsChannel)
                final net.dv8tion.jda.api.entities.channel.middleman.MessageChannel finalChannel = channel;
                // Every channel gets the same text. Sending is queued, so the callbacks report the
                // outcome.
                channel.sendMessage(finalMessage).queue(
                    success -> {
                        String channelType = finalChannel instanceof net.dv8tion.jda.api.entities.channel.concrete.NewsChannel ? "Announcement Channel" : "TextChannel";
                        plugin.getLogger().info("Maintenance-Statusnachricht erfolgreich gesendet (" + channelType + " " + channelId + ", aktiviert: " + enabled + ")");
                    },
                    failure -> {
                        plugin.getLogger().warning("Fehler beim Senden der Maintenance-Statusnachricht in Channel " + channelId + ": " + failure.getMessage());
                    }
                );
                
                // Counts sends that were queued, not confirmed deliveries. A later rejection shows
                // only in the failure callback's warning.
                successCount++;
                
            } catch (Exception e) {
                plugin.getLogger().warning("Fehler beim Senden der Maintenance-Statusnachricht in Channel " + channelId + ": " + e.getMessage());
                e.printStackTrace();
                failCount++;
            }
        }
        
        // The summary therefore reflects channel lookup and queuing errors, not Discord's
        // responses.
        if (successCount > 0) {
            plugin.getLogger().info("Maintenance-Statusnachrichten gesendet: " + successCount + " erfolgreich, " + failCount + " fehlgeschlagen");
        } else if (failCount > 0) {
            plugin.getLogger().warning("Alle Maintenance-Statusnachrichten fehlgeschlagen! (" + failCount + " Channels)");
        }
        } finally {
            // Stelle sicher, dass das Flag immer zurückgesetzt wird, auch bei einem Fehler
            // Kleine Verzögerung, um sicherzustellen, dass alle asynchronen Tasks abgeschlossen sind
            plugin.getServer().getScheduler().runTaskLaterAsynchronously(plugin, () -> {
                // Runs 20 ticks (one second) after the try block ends, so the guard above also
                // spaces out announcements that follow each other closely.
                sendingMaintenanceMessages = false;
            }, 20L); // 1 Sekunde Verzögerung
        }
    }
    
    /**
     * Registriert Commands GLOBAL (in allen Servern, Kanälen und Direktnachrichten)
     * Globale Commands funktionieren überall, wo der Bot hinzugefügt wird
     * WICHTIG: Globale Commands können bis zu 1 Stunde benötigen, um in allen Clients sichtbar zu werden!
     */
    private void registerCommandsGlobally(List<CommandData> commands, int retryCount) {
        // Registriere Commands asynchron
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            // updateCommands replaces the bot's whole global command set with this list in one
            // request, so any command left out disappears from Discord. complete blocks this async
            // worker until Discord answers.
            try {
                // Registriere Commands im globalen Scope (funktioniert in allen Servern, Kanälen und DMs)
                // Sende ALLE Commands in einer Request - Discord überschreibt dann alle vorhandenen
                jda.updateCommands()
                    .addCommands(commands)
                    .complete(); // Blockiere bis Fertig (asynchron, daher blockiert es keinen Server)
            
                plugin.getLogger().info("Discord Slash Commands erfolgreich global registriert!");
                // The logged list is built from the same flags used to assemble the commands, not
                // read back from Discord.
                String registeredCommands = "/verify, /dc-verify, /dc-unverify, /role";
                if (discordMaintenanceEnabled) {
                    registeredCommands += ", /maintenance";
                }
                // Rules Bot Commands
                if (rulesBotManager != null) {
                    registeredCommands += ", /rule, /question, /answer, /config, /message, /punishment-reason";
                }
                plugin.getLogger().info("Registrierte Commands: " + registeredCommands);
                plugin.getLogger().info("Hinweis: Globale Discord Slash Commands können bis zu 1 Stunde benötigen, um in allen Clients sichtbar zu werden!");
                
            } catch (Exception e) {
                plugin.getLogger().severe("Fehler beim globalen Registrieren der Slash Commands: " + e.getMessage());
                e.printStackTrace();
                
                // Prüfe ob Retry Versuche übrig sind
                if (retryCount < 3) {
                    // retryCount starts at 0, and each failure reschedules after 200 ticks (ten
                    // seconds) with the count raised by one. That allows at most four attempts:
                    // the first one plus three retries.
                    plugin.getServer().getScheduler().runTaskLaterAsynchronously(plugin, () -> {
                        plugin.getLogger().info("Wiederhole globale Slash Command Registrierung...");
                        registerCommandsGlobally(commands, retryCount + 1);
                    }, 200L); // 10 Sekunden Verzögerung
                } else {
                    // After the last retry fails, the global set that Discord already held is left
                    // as it was, since no update went through.
                    plugin.getLogger().severe("Maximale Anzahl von Retry-Versuchen erreicht (3). Slash Commands werden beim nächsten Server-Neustart automatisch registriert.");
                }
            }
        });
    }
    
    private void registerSlashCommands() {
        // Stelle sicher, dass JDA initialisiert ist
        if (jda == null) {
            plugin.getLogger().warning("Kann Slash Commands nicht registrieren: jda=" + (jda != null));
            return;
        }
        
        try {
            // Sammle alle Commands zuerst, dann registriere sie global (in allen Servern)
            // Globale Commands funktionieren überall, wo der Bot hinzugefügt wird
            List<CommandData> allCommands = new ArrayList<>();
            
            // Registriere die Slash-Commands: /verify, /dc-verify, /dc-unverify
            // Falls /maintenance aktiviert ist, wird dieser ebenfalls registriert
            SlashCommandData verifyCommand = Commands.slash("verify", "Verknüpfe deinen Discord-Account mit deinem Minecraft-Account");
            
            SlashCommandData dcVerifyCommand = Commands.slash("dc-verify", "Minecraft-Befehl für die Account-Verknüpfung");
            
            SlashCommandData dcUnverifyCommand = Commands.slash("dc-unverify", "Minecraft-Befehl zum Aufheben der Account-Verknüpfung");
            
            // verify, dc-verify and dc-unverify are registered whatever the verify flags say. The
            // handler answers them with hints or the disabled notice, so the commands exist even
            // when the feature is off.
            allCommands.add(verifyCommand);
            allCommands.add(dcVerifyCommand);
            allCommands.add(dcUnverifyCommand);
            
            // /role Command (Rollen-Verwaltung)
            SlashCommandData roleCommand = Commands.slash("role", "Discord-Rollen verwalten");
            // Both subcommands take a required user option benutzer and a required text option
            // rolle. handleRoleCommand reads these names back.
            roleCommand.addSubcommands(
                new SubcommandData("give", "Vergibt einem Benutzer eine Discord-Rolle")
                    .addOption(net.dv8tion.jda.api.interactions.commands.OptionType.USER, "benutzer", "Der Discord-Benutzer", true)
                    .addOption(net.dv8tion.jda.api.interactions.commands.OptionType.STRING, "rolle", "Rollen-ID oder Rollenname", true),
                new SubcommandData("remove", "Entfernt einem Benutzer eine Discord-Rolle")
                    .addOption(net.dv8tion.jda.api.interactions.commands.OptionType.USER, "benutzer", "Der Discord-Benutzer", true)
                    .addOption(net.dv8tion.jda.api.interactions.commands.OptionType.STRING, "rolle", "Rollen-ID oder Rollenname", true)
            );
            allCommands.add(roleCommand);
            
            // Falls Maintenance-Modus aktiviert ist, registriere auch /maintenance
            if (discordMaintenanceEnabled) {
                // Registered only when Discord maintenance is on. The optional zeit text, such as
                // 30m, is parsed by parseMaintenanceTime.
                SlashCommandData maintenanceCommand = Commands.slash("maintenance", "Server-Wartungsmodus verwalten");
                maintenanceCommand.addSubcommands(
                    new SubcommandData("on", "Aktiviert den Wartungsmodus")
                        .addOption(net.dv8tion.jda.api.interactions.commands.OptionType.STRING, "zeit", "Dauer (z.B. 30m, 2h, 1d)", false),
                    new SubcommandData("off", "Deaktiviert den Wartungsmodus")
                );
                allCommands.add(maintenanceCommand);
            }
            
            // Rules Bot Commands hinzufügen
            if (rulesBotManager != null) {
                // The rules bot supplies its own command definitions. initialize creates it before
                // this delayed task is scheduled.
                allCommands.addAll(rulesBotManager.getSlashCommandDataList());
            }
            
            // Registriere ALLE Slash Commands GLOBAL (funktioniert in allen Servern, Kanälen und DMs)
            plugin.getLogger().info("Registriere Slash Commands global (für alle Guilds)...");
            // Sent as a single list, which matters because each registration replaces the whole
            // global set.
            registerCommandsGlobally(allCommands, 0);
            
        } catch (Exception e) {
            // Fehler beim Registrieren sind nicht kritisch - die Plugin-Initialisierung geht weiter
            plugin.getLogger().warning("Fehler beim Registrieren der Slash Commands: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Draws 20 characters uniformly from 36 symbols with SecureRandom, which gives 36^20 possible
     * codes, about 1.3 × 10^31.
     */
    private String generateVerifyCode() {
        // 20-stelliger alphanumerischer Code (A-Z und 0-9)
        String characters = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        // A new SecureRandom is created on each call. nextInt(36) returns 0 to 35, which is always
        // a valid index into the alphabet.
        SecureRandom random = new SecureRandom();
        StringBuilder code = new StringBuilder(20);
        
        for (int i = 0; i < 20; i++) {
            code.append(characters.charAt(random.nextInt(characters.length())));
        }
        
        return code.toString();
    }
    
    /**
     * Gibt den Rollen-Synchronisation-Manager zurück
     */
    public DiscordRoleSyncManager getRoleSyncManager() {
        // Null when the role-sync module is off, when initialize failed before creating it, or
        // after reload cleared it.
        return roleSyncManager;
    }
    
    /**
     * Prüft ob Cross-Ban aktiviert ist
     */
    public boolean isCrossBanEnabled() {
        // Returns the discord.yml value as loaded; it does not check whether the client is
        // connected.
        return crossBanEnabled;
    }
    
    /**
     * Führt einen Cross-Ban durch, wenn ein Spieler auf MC gebannt wird
     */
    public void handleCrossBan(java.util.UUID minecraftUUID, String minecraftName, String reason) {
        // Does nothing unless cross-ban is on and the client is connected. The work then moves to
        // an async worker because the link lookup and the user retrieval block.
        if (!crossBanEnabled || !isEnabled()) {
            return;
        }
        
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                String discordUserId = plugin.getDatabaseManager().getDiscordUserIdByUUID(minecraftUUID);
                if (discordUserId == null) {
                    return; // Account nicht verknüpft
                }
                
                // complete blocks until Discord returns the user. An unknown ID throws and ends in
                // the outer catch.
                User discordUser = jda.retrieveUserById(discordUserId).complete();
                if (discordUser != null) {
                    // Ban aussprechen (über alle Guilds wo der Bot ist)
                    jda.getGuilds().forEach(guild -> {
                        try {
                            // Bans the user in every guild the bot is in and deletes zero days of
                            // message history. The reason is built from the Minecraft name and the
                            // ban reason, for example "Cross-Ban: Name - Spam".
                            guild.ban(discordUser, 0, java.util.concurrent.TimeUnit.DAYS)
                                .reason("Cross-Ban: " + minecraftName + " - " + reason)
                                .queue(
                                    success -> plugin.getLogger().info("Discord-Account " + discordUserId + " wurde gebannt (Cross-Ban für " + minecraftName + ")"),
                                    failure -> plugin.getLogger().warning("Fehler beim Cross-Ban auf Discord für " + minecraftName + ": " + failure.getMessage())
                                );
                        } catch (Exception e) {
                            plugin.getLogger().warning("Fehler beim Cross-Ban auf Discord: " + e.getMessage());
                        }
                    });
                }
            } catch (Exception e) {
                plugin.getLogger().warning("Fehler bei Cross-Ban-Verarbeitung: " + e.getMessage());
            }
        });
    }
    
    /**
     * Prüft ob Cross-Unban aktiviert ist
     */
    public boolean isCrossUnbanEnabled() {
        return crossUnbanEnabled;
    }
    
    /**
     * Führt einen Cross-Unban durch, wenn ein Spieler auf MC entbannt wird
     */
    public void handleCrossUnban(java.util.UUID minecraftUUID, String minecraftName) {
        // Requires cross-unban, cross-ban and a live connection. It follows the same structure as
        // handleCrossBan, with an inner try that keeps user-retrieval errors apart from
        // link-lookup errors in the log.
        if (!crossUnbanEnabled || !crossBanEnabled || !isEnabled()) {
            return;
        }
        
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                String discordUserId = plugin.getDatabaseManager().getDiscordUserIdByUUID(minecraftUUID);
                if (discordUserId == null) {
                    return;
                }
                
                try {
                    User discordUser = jda.retrieveUserById(discordUserId).complete();
                    
                    if (discordUser != null) {
                        // Unban aussprechen (über alle Guilds wo der Bot ist)
                        jda.getGuilds().forEach(guild -> {
                            try {
                                // Unbans in every guild the bot is in, and each guild's result is
                                // logged separately.
                                guild.unban(discordUser)
                                    .reason("Cross-Unban: " + minecraftName)
                                    .queue(
                                        success -> plugin.getLogger().info("Discord-Account " + discordUserId + " wurde entbannt (Cross-Unban für " + minecraftName + ")"),
                                        failure -> plugin.getLogger().warning("Fehler beim Cross-Unban auf Discord für " + minecraftName + ": " + failure.getMessage())
                                    );
                            } catch (Exception e) {
                                plugin.getLogger().warning("Fehler beim Cross-Unban auf Discord: " + e.getMessage());
                            }
                        });
                    }
                } catch (Exception e) {
                    plugin.getLogger().warning("Fehler beim Abrufen des Discord-Users für Cross-Unban: " + e.getMessage());
                }
            } catch (Exception e) {
                plugin.getLogger().warning("Fehler bei Cross-Unban-Verarbeitung: " + e.getMessage());
            }
        });
    }
    
    /**
     * Führt Befehle aus, nachdem ein Spieler verifiziert wurde
     */
    public void executeVerifyCommand(String playerName, String uuid) {
        // Runs the console commands listed under verify.verify-commands.list after a successful
        // verification, when verification and verify-commands.enabled are both on. Bukkit's
        // dispatchCommand belongs on the main thread, so callers need to invoke this from there.
        if (!verifyEnabled) {
            return;
        }
        
        org.bukkit.configuration.file.FileConfiguration config = 
            ((SpigotConfigManager) plugin.getConfigManager()).getDiscordConfig();
        
        // The local enabled shadows the class field and holds only the verify-commands switch.
        boolean enabled = config.getBoolean("verify.verify-commands.enabled", false);
        if (!enabled) {
            return;
        }
        
        List<String> commands = config.getStringList("verify.verify-commands.list");
        if (commands == null || commands.isEmpty()) {
            return;
        }
        
        // Führe jeden Befehl aus
        for (String command : commands) {
            if (command == null || command.trim().isEmpty()) {
                continue;
            }
            
            // Ersetze Platzhalter
            String processedCommand = command.replace("{player}", playerName);
            // {player} and {uuid} are replaced in every line, so "say {player} joined" with the
            // player Name becomes "say Name joined". Blank lines are skipped.
            processedCommand = processedCommand.replace("{uuid}", uuid);
            
            // Führe den Befehl als Konsole aus
            plugin.getServer().dispatchCommand(plugin.getServer().getConsoleSender(), processedCommand);
            // Each dispatched command is logged with its substituted text.
            plugin.getLogger().info("Verify-Befehl ausgeführt für " + playerName + ": " + processedCommand);
        }
    }
    
    /**
     * Führt Befehle aus, nachdem ein Spieler unverifiziert wurde
     */
    public void executeUnverifyCommand(String playerName, String uuid) {
        // Works like executeVerifyCommand but for unverification, reading verify.unverify-commands
        // instead.
        if (!verifyEnabled) {
            return;
        }
        
        org.bukkit.configuration.file.FileConfiguration config = 
            ((SpigotConfigManager) plugin.getConfigManager()).getDiscordConfig();
        
        boolean enabled = config.getBoolean("verify.unverify-commands.enabled", false);
        if (!enabled) {
            return;
        }
        
        List<String> commands = config.getStringList("verify.unverify-commands.list");
        if (commands == null || commands.isEmpty()) {
            return;
        }
        
        // Führe jeden Befehl aus
        for (String command : commands) {
            if (command == null || command.trim().isEmpty()) {
                continue;
            }
            
            // Ersetze Platzhalter
            String processedCommand = command.replace("{player}", playerName);
            processedCommand = processedCommand.replace("{uuid}", uuid);
            
            // Führe den Befehl als Konsole aus
            plugin.getServer().dispatchCommand(plugin.getServer().getConsoleSender(), processedCommand);
            plugin.getLogger().info("Unverify-Befehl ausgeführt für " + playerName + ": " + processedCommand);
        }
    }
    
    /**
     * Sendet oder bearbeitet die Verify-Info-Nachricht im Verify-Channel
     */
    private void sendVerifyInfoMessage() {
        // Posts or refreshes one information message in the verify channel. initialize calls it on
        // the calling thread after the verify cleanup timer starts. The edit or send is
        // asynchronous, and a new message's ID is written back to discord.yml so the next start
        // edits that message instead of posting again.
        if (!verifyEnabled || verifyChannelId == null || verifyChannelId.isEmpty()) {
            return;
        }
        
        org.bukkit.configuration.file.FileConfiguration config = 
            ((SpigotConfigManager) plugin.getConfigManager()).getDiscordConfig();
        
        boolean enabled = config.getBoolean("verify.info-message.enabled", false);
        if (!enabled) {
            return;
        }
        
        // Prüfe, ob discord-unverify aktiviert ist
        boolean unverifyEnabled = plugin.getConfigManager().getConfigBoolean("modules.discord-unverify");
        
        // Wähle die richtige Nachricht basierend darauf, ob unverify aktiviert ist
        String message;
        // With modules.discord-unverify on, the message-with-unverify text is preferred, and the
        // plain message is used when it is blank.
        if (unverifyEnabled) {
            // Versuche die Version mit Unverify-Hinweis zu laden
            String messageWithUnverify = config.getString("verify.info-message.message-with-unverify", "");
            if (messageWithUnverify != null && !messageWithUnverify.trim().isEmpty()) {
                message = messageWithUnverify;
            } else {
                // Fallback auf die normale Nachricht
                message = config.getString("verify.info-message.message", "");
            }
        } else {
            // Wenn unverify deaktiviert ist, verwende die normale Nachricht
            message = config.getString("verify.info-message.message", "");
        }
        // A blank message means nothing is posted or edited.
        if (message == null || message.trim().isEmpty()) {
            return;
        }
        
        try {
            TextChannel channel = jda.getTextChannelById(verifyChannelId);
            if (channel == null) {
                plugin.getLogger().warning("Verify-Channel mit ID " + verifyChannelId + " nicht gefunden!");
                return;
            }
            
            // Prüfe, ob bereits eine Nachricht gespeichert ist
            String savedMessageId = config.getString("verify.info-message.message-id", "");
            
            // A stored ID leads to an edit attempt. If the message is gone or the edit fails, a
            // new message is sent and its ID replaces the old one.
            if (savedMessageId != null && !savedMessageId.isEmpty()) {
                // Versuche die alte Nachricht zu bearbeiten
                try {
                    // Both outcomes arrive later on JDA threads. The catch here only covers
                    // exceptions raised while the request is being queued.
                    channel.retrieveMessageById(savedMessageId).queue(
                        oldMessage -> {
                            oldMessage.editMessage(message).queue(
                                success -> plugin.getLogger().info("Verify-Info-Nachricht erfolgreich bearbeitet."),
                                failure -> {
                                    plugin.getLogger().warning("Fehler beim Bearbeiten der Verify-Info-Nachricht: " + failure.getMessage() + ". Sende neue Nachricht.");
                                    // Falls das Bearbeiten fehlschlägt, sende eine neue Nachricht
                                    sendNewInfoMessage(channel, message, config);
                                }
                            );
                        },
                        failure -> {
                            plugin.getLogger().info("Verify-Info-Nachricht existiert nicht mehr. Sende neue Nachricht.");
                            // Nachricht existiert nicht mehr, sende neue
                            sendNewInfoMessage(channel, message, config);
                        }
                    );
                } catch (Exception e) {
                    plugin.getLogger().warning("Fehler beim Abrufen der Verify-Info-Nachricht: " + e.getMessage() + ". Sende neue Nachricht.");
                    // Falls etwas schiefgeht, sende eine neue Nachricht
                    sendNewInfoMessage(channel, message, config);
                }
            } else {
                // Keine gespeicherte Nachricht, sende neue
                sendNewInfoMessage(channel, message, config);
            }
            
        } catch (Exception e) {
            plugin.getLogger().warning("Fehler beim Senden der Verify-Info-Nachricht: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Sendet eine neue Info-Nachricht und speichert deren ID
     */
    private void sendNewInfoMessage(TextChannel channel, String message, org.bukkit.configuration.file.FileConfiguration config) {
        // On success, the new message's ID is saved to the config; on failure, only a warning is
        // logged and no ID is stored.
        channel.sendMessage(message).queue(
            success -> {
                plugin.getLogger().info("Verify-Info-Nachricht erfolgreich im Channel gesendet.");
                // Speichere die Message-ID in der Config
                saveInfoMessageId(success.getId(), config);
            },
            failure -> {
                plugin.getLogger().warning("Fehler beim Senden der Verify-Info-Nachricht: " + failure.getMessage());
            }
        );
    }
    
    /**
     * Speichert die Message-ID der Verify-Info-Nachricht in der Config
     */
    private void saveInfoMessageId(String messageId, org.bukkit.configuration.file.FileConfiguration config) {
        // Updates the in-memory config first, then writes discord.yml back to Discord-Configs in
        // the plugin folder. The folder is created if it is missing, but the file is written only
        // if it already exists; otherwise the ID is kept for this run only.
        try {
            config.set("verify.info-message.message-id", messageId);
            
            // Speichere die Config-Datei
            File discordConfigsFolder = new File(plugin.getDataFolder(), "Discord-Configs");
            if (!discordConfigsFolder.exists()) {
                discordConfigsFolder.mkdirs();
            }
            // Writes the whole configuration object, so any other in-memory change to discord.yml
            // is saved together with the ID.
            File discordFile = new File(discordConfigsFolder, "discord.yml");
            if (discordFile.exists()) {
                config.save(discordFile);
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Fehler beim Speichern der Verify-Info-Nachrichten-ID: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Gibt die Ablaufzeit für Verify-Codes in Millisekunden zurück
     */
    public long getVerifyCodeExpiryMillis() {
        // Converts seconds to milliseconds with long arithmetic, so 300 gives 300000.
        return verifyCodeExpirySeconds * 1000L;
    }
    
    /**
     * Gibt die Ablaufzeit für default-code in Millisekunden zurück
     */
    public long getDefaultCodeExpiryMillis() {
        // Example: the default 600 seconds gives 600000 milliseconds.
        return defaultCodeExpirySeconds * 1000L;
    }
    
    /**
     * Gibt die Ablaufzeit für Unverify-Codes in Millisekunden zurück
     */
    public long getUnverifyCodeExpiryMillis() {
        // Same conversion for unverify codes; the default 300 gives 300000.
        return unverifyCodeExpirySeconds * 1000L;
    }
    
    /**
     * Gibt den Button-Text für die Unverify-Nachricht zurück
     */
    public String getUnverifyButtonText() {
        // Returned unchanged, including the & color codes; this method does not translate them.
        return unverifyButtonText;
    }
    
    /**
     * Gibt die Nachrichten zurück, die angezeigt werden sollen, wenn bereits ein Unverify-Code existiert
     */
    public List<String> getUnverifyCodeAlreadyExistsMessages() {
        // Non-empty once loadConfig has reached its verify section, thanks to the default line.
        return unverifyCodeAlreadyExistsMessages;
    }
    
    /**
     * Gibt den Header für die Verify-Nachricht zurück
     */
    public String getVerifyMessageHeader() {
        // Like the instruction and success getters, this returns the raw template with {code} and
        // {command} still in place.
        return verifyMessageHeader;
    }
    
    /**
     * Gibt die Anweisung für die Verify-Nachricht zurück
     */
    public String getVerifyMessageInstruction() {
        return verifyMessageInstruction;
    }
    
    /**
     * Gibt die Erfolgsnachricht für die Verify-Nachricht zurück
     */
    public String getVerifyMessageSuccess() {
        return verifyMessageSuccess;
    }
    
    /**
     * Prüft, ob ein Befehl im erlaubten Channel ausgeführt wurde
     * @param commandName Name des Slash-Commands
     * @param channelId ID des Channels, in dem der Befehl ausgeführt wird
     * @return true wenn erlaubt, false wenn nicht
     */
    private boolean checkChannelRestriction(String commandName, String channelId) {
        // Allows the command unless its restriction flag is on and a non-empty channel is stored
        // for it. A verify command restricted to 111 and run in 222 gives false; a name missing
        // from the map gives true.
        Boolean restrictToChannel = slashCommandChannelRestrictions.get(commandName);
        if (restrictToChannel == null || !restrictToChannel) {
            // Kein Channel-Restriction für diesen Befehl
            return true;
        }
        
        // The stored ID may be one chosen automatically by loadConfig, such as the rule-config
        // channel for rule.
        String requiredChannelId = slashCommandChannelIds.get(commandName);
        if (requiredChannelId == null || requiredChannelId.isEmpty()) {
            // Keine Channel-ID konfiguriert, Befehl ist überall erlaubt
            return true;
        }
        
        // Prüfe ob der Befehl im richtigen Channel ausgeführt wurde
        return channelId.equals(requiredChannelId);
    }
    
    /**
     * Prüft Channel-Beschränkungen für Rules-Bot Commands
     * @param commandName Name des Slash-Commands
     * @param channelId ID des Channels, in dem der Befehl ausgeführt wird
     * @return true wenn erlaubt, false wenn nicht
     */
    public boolean checkRulesBotCommandChannelRestriction(String commandName, String channelId) {
        // A public entry point, so code outside this class can apply the same restriction maps.
        // These include the rule-config channel filled in automatically for rule, question,
        // answer, config, message and punishment-reason.
        return checkChannelRestriction(commandName, channelId);
    }
    
    /**
     * Aktualisiert die Hilfe-Nachrichten in den Channels
     */
    public void updateHelpMessages() {
        // Checks the enabled flag and the client object but not the connection status. initialize
        // calls it on the main thread after handing off command registration.
        if (!enabled || jda == null) {
            return;
        }
        
        // Each updater handles its own missing channel or config and logs separately, so a failure
        // in one does not stop the other.
        updateRuleConfigHelpMessage();
        updateRolePermissionSetHelpMessage();
    }
    
    /**
     * Aktualisiert die Hilfe-Nachricht für den Rule-Config-Channel
     */
    private void updateRuleConfigHelpMessage() {
        // Keeps a single help embed in the rule-config channel. It edits the stored message if
        // that still exists; otherwise it posts a new one and saves its ID through
        // saveHelpMessageId.
        if (ruleConfigChannelId == null || ruleConfigChannelId.isEmpty()) {
            return;
        }
        
        try {
            TextChannel channel = jda.getTextChannelById(ruleConfigChannelId);
            if (channel == null) {
                plugin.getLogger().warning("Rule-Config-Channel nicht gefunden!");
                return;
            }
            
            org.bukkit.configuration.file.FileConfiguration config = 
                ((SpigotConfigManager) plugin.getConfigManager()).getDiscordConfig();
            
            // Without help-messages.rule-config nothing is posted, even if the channel exists.
            org.bukkit.configuration.ConfigurationSection helpSection = 
                config.getConfigurationSection("help-messages.rule-config");
            if (helpSection == null) {
                return;
            }
            
            String title = helpSection.getString("title", "📝 Hilfe: Rules Bot Konfiguration");
            String description = helpSection.getString("description", "In diesem Channel kannst du die folgenden Befehle verwenden:");
            List<String> lines = helpSection.getStringList("lines");
            
            StringBuilder descriptionBuilder = new StringBuilder();
            descriptionBuilder.append(description);
            // Example: the description "Commands:" with lines ["/rule add", ""] gives
            // "Commands:\n\n• /rule add\n"; blank lines are dropped.
            if (!lines.isEmpty()) {
                descriptionBuilder.append("\n\n");
                for (String line : lines) {
                    if (line != null && !line.trim().isEmpty()) {
                        descriptionBuilder.append("• ").append(line).append("\n");
                    }
                }
            }
            
            // The color 0x5865F2 is fixed in code, not configurable. The timestamp shows when the
            // embed was last rebuilt.
            EmbedBuilder embed = new EmbedBuilder()
                .setTitle(title)
                .setDescription(descriptionBuilder.toString())
                .setColor(0x5865F2)
                .setTimestamp(java.time.Instant.now());
            
            MessageCreateData message = MessageCreateData.fromEmbeds(embed.build());
            
            // Prüfe, ob bereits eine Nachricht existiert
            String messageId = helpSection.getString("message-id", "");
            if (messageId != null && !messageId.isEmpty()) {
                // Versuche, die existierende Nachricht zu aktualisieren
                try {
                    // Retrieval is asynchronous. If it fails, for example because the message was
                    // deleted, a fresh embed is sent and its ID stored. The edit itself has no
                    // failure callback.
                    channel.retrieveMessageById(messageId).queue(
                        msg -> {
                            // The edit replaces the embeds of the existing message with the
                            // rebuilt one and keeps its ID.
                            net.dv8tion.jda.api.utils.messages.MessageEditBuilder editBuilder = 
                                new net.dv8tion.jda.api.utils.messages.MessageEditBuilder();
                            editBuilder.setEmbeds(embed.build());
                            msg.editMessage(editBuilder.build()).queue();
                            plugin.getLogger().info("Hilfe-Nachricht für Rule-Config-Channel aktualisiert!");
                        },
                        failure -> {
                            // Nachricht existiert nicht mehr, sende neue
                            channel.sendMessage(message).queue(
                                newMessage -> {
                                    // The new ID is written to discord.yml so the next start edits
                                    // this message.
                                    saveHelpMessageId("rule-config", newMessage.getId());
                                    plugin.getLogger().info("Neue Hilfe-Nachricht für Rule-Config-Channel erstellt!");
                                }
                            );
                        }
                    );
                } catch (Exception e) {
                    plugin.getLogger().warning("Fehler beim Aktualisieren der Hilfe-Nachricht: " + e.getMessage());
                }
            } else {
                // Keine Nachricht vorhanden, sende neue
                channel.sendMessage(message).queue(
                    newMessage -> {
                        saveHelpMessageId("rule-config", newMessage.getId());
                        plugin.getLogger().info("Hilfe-Nachricht für Rule-Config-Channel erstellt!");
                    }
                );
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Fehler beim Aktualisieren der Rule-Config-Hilfe-Nachricht: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Aktualisiert die Hilfe-Nachricht für den Role-Permission-Set-Channel
     */
    private void updateRolePermissionSetHelpMessage() {
        // Same flow as the rule-config help, but for the role-permission-set channel and the
        // help-messages.role-permission-set section, with its own default title.
        if (rolePermissionSetChannelId == null || rolePermissionSetChannelId.isEmpty()) {
            return;
        }
        
        try {
            TextChannel channel = jda.getTextChannelById(rolePermissionSetChannelId);
            if (channel == null) {
                plugin.getLogger().warning("Role-Permission-Set-Channel nicht gefunden!");
                return;
            }
            
            org.bukkit.configuration.file.FileConfiguration config = 
                ((SpigotConfigManager) plugin.getConfigManager()).getDiscordConfig();
            
            org.bukkit.configuration.ConfigurationSection helpSection = 
                config.getConfigurationSection("help-messages.role-permission-set");
            if (helpSection == null) {
                return;
            }
            
            String title = helpSection.getString("title", "⚙️ Hilfe: Rollen-Verwaltung");
            String description = helpSection.getString("description", "In diesem Channel kannst du die folgenden Befehle verwenden:");
            List<String> lines = helpSection.getStringList("lines");
            
            StringBuilder descriptionBuilder = new StringBuilder();
            descriptionBuilder.append(description);
            // Uses the same bullet formatting as the rule-config help.
            if (!lines.isEmpty()) {
                descriptionBuilder.append("\n\n");
                for (String line : lines) {
                    if (line != null && !line.trim().isEmpty()) {
                        descriptionBuilder.append("• ").append(line).append("\n");
                    }
                }
            }
            
            EmbedBuilder embed = new EmbedBuilder()
                .setTitle(title)
                .setDescription(descriptionBuilder.toString())
                .setColor(0x5865F2)
                .setTimestamp(java.time.Instant.now());
            
            MessageCreateData message = MessageCreateData.fromEmbeds(embed.build());
            
            // Prüfe, ob bereits eine Nachricht existiert
            String messageId = helpSection.getString("message-id", "");
            // With a stored ID, the message is edited in place, falling back to a new post;
            // without one, a new message is posted and its ID stored.
            if (messageId != null && !messageId.isEmpty()) {
                // Versuche, die existierende Nachricht zu aktualisieren
                try {
                    channel.retrieveMessageById(messageId).queue(
                        msg -> {
                            net.dv8tion.jda.api.utils.messages.MessageEditBuilder editBuilder = 
                                new net.dv8tion.jda.api.utils.messages.MessageEditBuilder();
                            editBuilder.setEmbeds(embed.build());
                            msg.editMessage(editBuilder.build()).queue();
                            plugin.getLogger().info("Hilfe-Nachricht für Role-Permission-Set-Channel aktualisiert!");
                        },
                        failure -> {
                            // Nachricht existiert nicht mehr, sende neue
                            channel.sendMessage(message).queue(
                                newMessage -> {
                                    saveHelpMessageId("role-permission-set", newMessage.getId());
                                    plugin.getLogger().info("Neue Hilfe-Nachricht für Role-Permission-Set-Channel erstellt!");
                                }
                            );
                        }
                    );
                } catch (Exception e) {
                    plugin.getLogger().warning("Fehler beim Aktualisieren der Hilfe-Nachricht: " + e.getMessage());
                }
            } else {
                // Keine Nachricht vorhanden, sende neue
                channel.sendMessage(message).queue(
                    newMessage -> {
                        saveHelpMessageId("role-permission-set", newMessage.getId());
                        plugin.getLogger().info("Hilfe-Nachricht für Role-Permission-Set-Channel erstellt!");
                    }
                );
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Fehler beim Aktualisieren der Role-Permission-Set-Hilfe-Nachricht: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Speichert eine Hilfe-Nachrichten-ID in der discord.yml
     */
    private void saveHelpMessageId(String helpType, String messageId) {
        // Writes the ID into help-messages.<helpType>.message-id and saves discord.yml, creating
        // the folder if needed. Unlike saveInfoMessageId, it writes the file even if the file did
        // not exist. It then copies the ID into the matching field.
        try {
            org.bukkit.configuration.file.FileConfiguration config = 
                ((SpigotConfigManager) plugin.getConfigManager()).getDiscordConfig();
            config.set("help-messages." + helpType + ".message-id", messageId);
            
            File discordConfigsFolder = new File(plugin.getDataFolder(), "Discord-Configs");
            if (!discordConfigsFolder.exists()) {
                discordConfigsFolder.mkdirs();
            }
            config.save(new File(discordConfigsFolder, "discord.yml"));
            
            // Aktualisiere die lokalen IDs
            if (helpType.equals("rule-config")) {
                // Only the two known help types update a field; any other type is saved to the
                // file alone.
                ruleConfigHelpMessageId = messageId;
            } else if (helpType.equals("role-permission-set")) {
                rolePermissionSetHelpMessageId = messageId;
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Fehler beim Speichern der Hilfe-Nachrichten-ID: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
