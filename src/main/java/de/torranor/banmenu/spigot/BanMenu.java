/*
 * Starts the plugin by creating the shared managers in dependency order, connecting the database
 * before anything else, then registering commands, listeners and repeating scheduler tasks.
 * Optional modules (Discord, maintenance, MOTD with server icon) are built only when their config
 * flag is on, and MOTD plus icon also need the maintenance manager, so those fields and getters
 * can be null. A failed database connection disables the plugin and returns early. reload re-reads
 * the configs and then creates, reloads or drops each optional module to match its current flag,
 * while onDisable stops Discord and maintenance before closing the database.
 */
package de.torranor.banmenu.spigot;

import de.torranor.banmenu.common.ChatManager;
import de.torranor.banmenu.common.ConfigManager;
import de.torranor.banmenu.common.DatabaseManager;
import de.torranor.banmenu.common.IPManager;
import de.torranor.banmenu.common.MOTDManager;
import de.torranor.banmenu.common.MaintenanceManager;
import de.torranor.banmenu.common.PunishmentManager;
import de.torranor.banmenu.common.ServerIconManager;
import de.torranor.banmenu.common.VPNManager;
import de.torranor.banmenu.spigot.commands.BanCommand;
import de.torranor.banmenu.spigot.commands.BanMenuCommand;
import de.torranor.banmenu.spigot.commands.CheckCommand;
import de.torranor.banmenu.spigot.commands.DCSyncCommand;
import de.torranor.banmenu.spigot.commands.DCVerifyCommand;
import de.torranor.banmenu.spigot.commands.DCVerifyDeleteCommand;
import de.torranor.banmenu.spigot.commands.DeleteHistoryCommand;
import de.torranor.banmenu.spigot.commands.DiscordRoleCommand;
import de.torranor.banmenu.spigot.commands.GUICommand;
import de.torranor.banmenu.spigot.commands.HistoryCommand;
import de.torranor.banmenu.spigot.commands.KickCommand;
import de.torranor.banmenu.spigot.commands.MaintenanceCommand;
import de.torranor.banmenu.spigot.commands.NotifyCommand;
import de.torranor.banmenu.spigot.commands.TicketCommand;
import de.torranor.banmenu.spigot.commands.UnbanCommand;
import de.torranor.banmenu.spigot.commands.UnmuteCommand;
import de.torranor.banmenu.spigot.commands.UnverifyCommand;
import de.torranor.banmenu.spigot.listeners.ChatListener;
import de.torranor.banmenu.spigot.listeners.GUIListener;
import de.torranor.banmenu.spigot.listeners.GroupChangeListener;
import de.torranor.banmenu.spigot.listeners.PlayerJoinListener;
import de.torranor.banmenu.spigot.listeners.PlayerQuitListener;
import de.torranor.banmenu.spigot.listeners.ServerListPingListener;

import org.bukkit.plugin.java.JavaPlugin;

public class BanMenu extends JavaPlugin {
    /**
     * Static handle for other classes; it is null until onEnable runs and is never cleared
     * afterwards.
     */
    private static BanMenu instance;
    private ConfigManager configManager;
    private DatabaseManager databaseManager;
    private PunishmentManager punishmentManager;
    private IPManager ipManager;
    private ChatManager chatManager;
    private VPNManager vpnManager;
    private PrefixManager prefixManager;
    private ProxyManager proxyManager;
    /**
     * Null whenever modules.discord was off at enable or was switched off by reload.
     */
    private DiscordManager discordManager;
    /**
     * Null when modules.maintenance is off; the MOTD and server icon managers can only be created
     * while this is set.
     */
    private MaintenanceManager maintenanceManager;
    /**
     * Null unless modules.motd is on and a maintenance manager exists at the time of creation.
     */
    private MOTDManager motdManager;
    private ServerIconManager serverIconManager;

    @Override
    public void onEnable() {
        // Assigned before anything else, so getInstance already returns this plugin while the
        // managers and commands below are being built.
        instance = this;
        
        // Initialize managers
        configManager = new SpigotConfigManager(this);
        // The database manager is given the config manager, so the config manager must exist
        // first; connect is attempted right after.
        databaseManager = new DatabaseManager(configManager);
        
        // Verbinde mit Datenbank
        try {
            databaseManager.connect();
            getLogger().info("Datenbank erfolgreich verbunden!");
        } catch (Exception e) {
            getLogger().severe("Fehler beim Verbinden mit der Datenbank: " + e.getMessage());
            e.printStackTrace();
            // Disabling and returning here skips every later step, so apart from config and
            // database no manager exists, no command gets an executor and no task is scheduled;
            // onDisable still sees a non-null databaseManager and calls disconnect.
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        punishmentManager = new SpigotPunishmentManager(databaseManager, configManager, null, this);
        // Built after punishmentManager because it receives that instance; swapping the two lines
        // would pass null.
        ipManager = new SpigotIPManager(databaseManager, configManager, punishmentManager, this);
        chatManager = new SpigotChatManager(configManager, databaseManager, this);
        vpnManager = new SpigotVPNManager(configManager, this);
        prefixManager = new PrefixManager(this);
        proxyManager = new ProxyManager(this, configManager);
        
        // Initialize Discord Manager (only if module is enabled)
        if (configManager.getConfigBoolean("modules.discord")) {
            // When modules.discord is false the field stays null, so callers of getDiscordManager
            // must handle null.
            discordManager = new DiscordManager(this);
        }
        
        // Initialize Wartungsmanager (only if module is enabled)
        if (configManager.getConfigBoolean("modules.maintenance")) {
            maintenanceManager = new SpigotMaintenanceManager(databaseManager, configManager, this);
            maintenanceManager.initialize();
        }
        
        // Initialize MOTD und Servericon Manager (only if module is enabled)
        if (configManager.getConfigBoolean("modules.motd") && maintenanceManager != null) {
            // Both managers receive the maintenance manager, so with modules.maintenance off they
            // stay null even when modules.motd is true; only the icon manager gets an initialize
            // call.
            motdManager = new SpigotMOTDManager(configManager, maintenanceManager, this);
            serverIconManager = new SpigotServerIconManager(configManager, maintenanceManager, this);
            serverIconManager.initialize();
        }
        
        // Registriere Befehle (prüfe ob Module aktiviert sind)
        registerCommands();
        
        // Registriere Listener (prüfe ob Module aktiviert sind)
        registerListeners();
        
        // Starte auto-unban Task
        startAutoUnbanTask();
        
        // Starte Timer-Aktualisierungs-Task für MOTD und Servericon (jede Sekunde)
        if (configManager.getConfigBoolean("modules.motd") && motdManager != null && serverIconManager != null) {
            // Same condition that registerListeners uses for the ping listener, so the animation
            // timer and the listener are set up together.
            startMOTDAnimationTask();
        }

        getLogger().info("BanMenu wurde erfolgreich aktiviert!");
    }

    @Override
    public void onDisable() {
        // Disconnect Discord bot
        if (discordManager != null) {
            discordManager.shutdown();
        }
        
        // Only the Spigot implementation has onDisable, so the manager is cast after the type
        // check, which is also false for null.
        if (maintenanceManager != null && maintenanceManager instanceof SpigotMaintenanceManager) {
            SpigotMaintenanceManager smm = (SpigotMaintenanceManager) maintenanceManager;
            smm.onDisable();
        }
        
        if (databaseManager != null) {
            // Runs after the Discord and maintenance shutdown, so the connection is still open
            // while they stop.
            databaseManager.disconnect();
        }
        
        getLogger().info("BanMenu wurde deaktiviert!");
    }

    private void registerCommands() {
        // BanMenu Hauptbefehl
        BanMenuCommand banMenuCommand = new BanMenuCommand(this);
        // getCommand returns null for a name not declared in the plugin description, so every
        // command name used here must be declared there or setExecutor throws a
        // NullPointerException during enable.
        getCommand("banmenu").setExecutor(banMenuCommand);
        getCommand("banmenu").setTabCompleter(banMenuCommand);
        
        getCommand("ban").setExecutor(new BanCommand(this));
        getCommand("unban").setExecutor(new UnbanCommand(this));
        getCommand("unmute").setExecutor(new UnmuteCommand(this));
        getCommand("kick").setExecutor(new KickCommand(this));
        getCommand("check").setExecutor(new CheckCommand(this));
        getCommand("history").setExecutor(new HistoryCommand(this));
        getCommand("deletehistory").setExecutor(new DeleteHistoryCommand(this));
        
        getCommand("gui").setExecutor(new GUICommand(this));
        getCommand("ticket").setExecutor(new TicketCommand(this));
        getCommand("notify").setExecutor(new NotifyCommand(this));
        getCommand("dc-verify").setExecutor(new DCVerifyCommand(this));
        getCommand("dc-verify-delete").setExecutor(new DCVerifyDeleteCommand(this));
        
        // Register unverify command
        UnverifyCommand unverifyCommand = new UnverifyCommand(this);
        getCommand("dc-unverify").setExecutor(unverifyCommand);
        getCommand("dc-unverify").setTabCompleter(unverifyCommand);
        
        // Register Discord Role command
        getCommand("discord-role").setExecutor(new DiscordRoleCommand(this));
        getCommand("discord-role").setTabCompleter(new DiscordRoleCommand(this));
        
        // Register Discord Sync command
        getCommand("dc-sync").setExecutor(new DCSyncCommand(this));
        getCommand("dc-sync").setTabCompleter(new DCSyncCommand(this));
        
        // Register Maintenance command (if module is enabled)
        if (configManager.getConfigBoolean("modules.maintenance")) {
            // The flag is only checked here at enable; reload does not call registerCommands, so
            // turning maintenance on later does not wire this command.
            MaintenanceCommand maintenanceCommand = new MaintenanceCommand(this);
            getCommand("maintenance").setExecutor(maintenanceCommand);
            getCommand("maintenance").setTabCompleter(maintenanceCommand);
        }
    }

    private void registerListeners() {
        // Each listener is registered with this plugin as owner, so Bukkit unregisters them when
        // the plugin is disabled.
        getServer().getPluginManager().registerEvents(new PlayerJoinListener(this), this);
        getServer().getPluginManager().registerEvents(new PlayerQuitListener(this), this);
        getServer().getPluginManager().registerEvents(new ChatListener(this), this);
        getServer().getPluginManager().registerEvents(new GUIListener(this), this);
        
        // Register ServerListPingListener for MOTD and Server Icon (if module is enabled)
        if (configManager.getConfigBoolean("modules.motd") && motdManager != null && serverIconManager != null) {
            // The casts hold because both managers are only ever created as their Spigot
            // implementations.
            getServer().getPluginManager().registerEvents(
                new ServerListPingListener(this, (SpigotMOTDManager) motdManager, (SpigotServerIconManager) serverIconManager),
                this
            );
        }
        
        // Register GroupChangeListener for role-game sync (if Discord and role sync are enabled)
        if (configManager.getConfigBoolean("modules.discord") && 
            configManager.getConfigBoolean("modules.discord-role-sync")) {
            // Registriere verzögert
            getServer().getScheduler().runTaskLater(this, () -> {
                // Checked when the task runs, 40 ticks (2 seconds at 20 ticks per second) after
                // enable, because the Discord manager or its role sync manager may be missing or
                // disabled by then; in that case the listener is never registered.
                if (discordManager != null && discordManager.getRoleSyncManager() != null) {
                    DiscordRoleSyncManager roleSyncManager = discordManager.getRoleSyncManager();
                    if (roleSyncManager.isEnabled()) {
                        GroupChangeListener groupChangeListener = new GroupChangeListener(this, roleSyncManager);
                        getServer().getPluginManager().registerEvents(groupChangeListener, this);
                        // Besides the Bukkit events registered just above, the listener hooks into
                        // LuckPerms events itself.
                        groupChangeListener.registerLuckPermsEvents();
                        getLogger().info("GroupChangeListener für Rollen-Synchronisation registriert!");
                    }
                }
            }, 40); // 2 Sekunden Verzögerung
        }
    }

    private void startAutoUnbanTask() {
        // Asynchronous timer with delay 0 and period 20 * 60 = 1200 ticks, about one minute at the
        // normal 20 ticks per second; it runs off the main server thread.
        getServer().getScheduler().runTaskTimerAsynchronously(this, () -> {
        }, 0, 20 * 60); // 1 minute in ticks (20 ticks = 1 second)
    }
    
    private void startMOTDAnimationTask() {
        // Timer-Aktualisierungs-Task (läuft jede Sekunde)
        getServer().getScheduler().runTaskTimer(this, () -> {
            // The null checks matter because reload can clear both fields while this task keeps
            // running; the timer then skips the update.
            if (motdManager != null) {
                motdManager.updateTimerStates();
            }
            if (serverIconManager != null) {
                serverIconManager.updateTimerStates();
            }
        }, 0, 20L); // 1 Sekunde in Ticks (20 Ticks = 1 Sekunde)
    }

    public void reload() {
        // The main config is reloaded first so every module flag read below reflects the new file.
        configManager.loadConfigs();
        if (chatManager != null) {
            // Chat and proxy managers are created only once in onEnable, so here they are only
            // asked to re-read their settings.
            chatManager.reloadFilters();
        }
        if (proxyManager != null) {
            proxyManager.reload();
        }
        // The history, stats and Discord files can only be reloaded through the Spigot config
        // manager, so other implementations skip this block.
        if (configManager instanceof SpigotConfigManager) {
            SpigotConfigManager scm = (SpigotConfigManager) configManager;
            scm.reloadHistoryConfig();
            scm.reloadStatsConfig();
            scm.reloadDiscordConfig();
            scm.reloadDiscordRulesBotConfig();
            scm.reloadDiscordRolePermissionsConfig();
        }
        
        // Initialize Discord Manager if module is newly enabled
        boolean discordEnabled = configManager.getConfigBoolean("modules.discord");
        if (discordEnabled) {
            // Flag on: create the manager if it did not exist, otherwise reload the existing one;
            // flag off: shut it down and drop it so getDiscordManager returns null.
            if (discordManager == null) {
                discordManager = new DiscordManager(this);
            } else {
                discordManager.reload();
            }
        } else {
            if (discordManager != null) {
                discordManager.shutdown();
                discordManager = null;
            }
        }
        
        // Initialize/Reload Wartungsmanager if module state changed
        boolean maintenanceEnabled = configManager.getConfigBoolean("modules.maintenance");
        if (maintenanceEnabled) {
            if (maintenanceManager == null) {
                maintenanceManager = new SpigotMaintenanceManager(databaseManager, configManager, this);
                maintenanceManager.initialize();
            } else {
                maintenanceManager.reload();
            }
        } else {
            if (maintenanceManager != null) {
                // Clearing the field makes getMaintenanceManager return null and stops the MOTD
                // block below from creating new MOTD or icon managers, since that requires a
                // maintenance manager.
                maintenanceManager = null;
            }
        }
        
        // Initialize/Reload MOTD und Servericon Manager if module state changed
        boolean motdEnabled = configManager.getConfigBoolean("modules.motd");
        if (motdEnabled) {
            // Creation needs the maintenance manager and also registers a ping listener and starts
            // an animation timer for the new managers.
            if (motdManager == null && maintenanceManager != null) {
                motdManager = new SpigotMOTDManager(configManager, maintenanceManager, this);
                serverIconManager = new SpigotServerIconManager(configManager, maintenanceManager, this);
                serverIconManager.initialize();
                getServer().getPluginManager().registerEvents(
                    new ServerListPingListener(this, (SpigotMOTDManager) motdManager, (SpigotServerIconManager) serverIconManager), this);
                startMOTDAnimationTask();
            } else if (motdManager != null && serverIconManager != null) {
                // For existing managers only the server icon manager is reloaded; the MOTD manager
                // keeps its current instance.
                serverIconManager.reload();
            }
        } else {
            // Clearing both makes their getters return null and makes the animation timer skip its
            // updates.
            motdManager = null;
            serverIconManager = null;
        }
        
        getLogger().info("Config wurde neu geladen!");
    }

    /**
     * Returns null before the first onEnable.
     */
    public static BanMenu getInstance() {
        return instance;
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public DatabaseManager getDatabaseManager() {
        return databaseManager;
    }

    public PunishmentManager getPunishmentManager() {
        return punishmentManager;
    }

    public IPManager getIPManager() {
        return ipManager;
    }

    public ChatManager getChatManager() {
        return chatManager;
    }

    public VPNManager getVPNManager() {
        return vpnManager;
    }

    public PrefixManager getPrefixManager() {
        return prefixManager;
    }

    public ProxyManager getProxyManager() {
        return proxyManager;
    }

    public DiscordManager getDiscordManager() {
        // May be null; see the modules.discord checks in onEnable and reload.
        return discordManager;
    }

    public MaintenanceManager getMaintenanceManager() {
        return maintenanceManager;
    }

    public MOTDManager getMOTDManager() {
        return motdManager;
    }

    public ServerIconManager getServerIconManager() {
        return serverIconManager;
    }
}
