/*
 * Keeps Discord roles of members of one guild and Minecraft permission groups in step, and decides
 * whether players or linked Discord users may give or remove those roles. LuckPerms and
 * GroupManager are reached only through reflection, with LuckPerms tried first. loadConfig fills
 * the per-group permission rules and the Minecraft-group-to-Discord-role mappings. Every give or
 * remove path runs the same chain: resolve a group name to its Discord role, check
 * can-give/can-remove, require the role to be mapped, apply the protection rules, queue the JDA
 * change and then mirror it into Minecraft. Two shared timestamp maps, compared against syncDelay,
 * stop a change made in one direction from being echoed straight back.
 */
package de.torranor.banmenu.spigot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.entities.Role;
import net.dv8tion.jda.api.entities.User;
import net.dv8tion.jda.api.events.guild.member.GuildMemberRoleAddEvent;
import net.dv8tion.jda.api.events.guild.member.GuildMemberRoleRemoveEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

/**
 * Extends ListenerAdapter so JDA can take it as an event listener. Both role events it overrides
 * are empty, so role changes made directly in Discord are not mirrored. Syncing happens only when
 * plugin code calls the public methods.
 */
public class DiscordRoleSyncManager extends ListenerAdapter {
    
    private BanMenu plugin;
    /**
     * May be null. isJDAReady then returns false, and every Discord-touching method returns early
     * or returns false.
     */
    private JDA jda;
    /**
     * Set to true only at the end of loadConfig, once both module flags are on. Every public entry
     * point checks it first and returns false or returns early while it is false.
     */
    private boolean enabled;
    /**
     * The discord-role-permissions configuration. It is read only inside loadConfig; the rest of
     * the class works from the maps and fields filled there.
     */
    private FileConfiguration config;
    
    // Gruppen-Konfiguration
    private Map<String, GroupConfig> groups = new HashMap<>(); // Discord-Gruppen basierend
    /**
     * Keys are lowercased at load time, so they match the lowercased names that getMinecraftGroups
     * returns. Values stay as written, either a role ID or a role name, and are resolved against
     * the guild on every use through findDiscordRole.
     */
    private Map<String, String> syncMappings = new HashMap<>(); // Minecraft-Gruppe -> Discord-Rollen-ID
    
    // Sync-Settings
    private boolean syncEnabled;
    /**
     * Defaults to "both". Give and remove mirror into Minecraft only when it equals "both" or
     * "discord", compared case-sensitively. When the sync section is missing it is not reset, but
     * syncEnabled is then false, so the && stops before equals is reached.
     */
    private String syncPriority;
    /**
     * Used only by syncAllMinecraftGroupsToDiscord, when none of the player's groups has a
     * mapping. This role is never in the mapped-ID set unless it is also mapped, so that method
     * never removes it.
     */
    private String defaultRole = null; // Standard Discord-Rollen-ID oder Name (null = deaktiviert)
    /**
     * When true and sync is enabled, giveDiscordRole first strips every other mapped role from the
     * member. This makes mapped roles behave as mutually exclusive on a give.
     */
    private boolean syncOnRoleGive = true; // Andere gemappte Discord-Rollen entfernen, wenn eine Rolle vergeben wird
    /**
     * Window in milliseconds, default 1000. Every throttle check skips work when now minus the
     * stored timestamp is below it. A value of 0 or less disables the throttling.
     */
    private long syncDelay;
    
    // Sync-Schutz gegen Endlosschleifen
    private Map<UUID, Long> lastMinecraftSync = new ConcurrentHashMap<>(); // UUID -> Timestamp
    /**
     * Key is the Discord user ID and the role ID joined by a colon; user 42 with role 7 gives
     * "42:7". It is stamped before each queued Discord role change. syncDiscordToMinecraft and
     * removeDiscordRoleSync skip that exact user and role pair while the stamp is younger than
     * syncDelay.
     */
    private Map<String, Long> lastDiscordSync = new ConcurrentHashMap<>(); // DiscordUserID:RoleID -> Timestamp
    
    /**
     * Holds one YAML group section. The groups map above it is keyed by the section name exactly
     * as written. getPlayerGroupConfig picks a player's config by testing whether any of their
     * Minecraft groups appears in minecraftGroups.
     */
    private static class GroupConfig {
        /**
         * Compared in lowercase against the player's groups. Unlike the lists below, blank entries
         * are not stripped at load.
         */
        List<String> minecraftGroups = new ArrayList<>(); // Minecraft-Gruppen, die zu dieser Gruppe gehören
        /**
         * Stays "" when the YAML value is blank. Callers treat empty as no group role and fall
         * back to the raw identifier the user typed.
         */
        String discordRoleIdOrName = ""; // Discord-Rolle (ID oder Name)
        /**
         * Entries may be group names, role IDs or role names. canGiveRole matches them against the
         * identifier ignoring case.
         */
        List<String> canGive = new ArrayList<>(); // Rollen/Gruppen, die vergeben werden können
        List<String> canRemove = new ArrayList<>(); // Rollen/Gruppen, die entfernt werden können
        /**
         * Checked in canChangeUser against the target's current guild roles, by resolved role ID
         * or by name ignoring case.
         */
        List<String> cantChangeUserWithDiscordRole = new ArrayList<>(); // Discord-Rollen, bei denen nichts geändert werden kann
        /**
         * Checked in canChangeUser against the target's lowercased Minecraft groups.
         */
        List<String> cantChangeUserWithMinecraftRole = new ArrayList<>(); // Minecraft-Rollen, bei denen nichts geändert werden kann
    }
    
    // Nachrichten
    private String messageCantChangeDiscordRole = "&cDu kannst keine Rollen bei {target} ändern, da dieser User eine geschützte Discord-Rolle hat!";
    /**
     * {target} is replaced with the target's name, or with the raw Discord ID when no name is
     * known. Every & is turned into §, so colour codes in the YAML display in chat.
     */
    private String messageCantChangeMinecraftRole = "&cDu kannst keine Rollen bei {target} ändern, da dieser User eine geschützte Minecraft-Gruppe hat!";
    private String messageCantChangeSelf = "&cDu kannst keine Rollen bei dir selbst ändern!";
    
    /**
     * Loads the configuration immediately, so the plugin's config manager must already be usable
     * when this object is built.
     */
    public DiscordRoleSyncManager(BanMenu plugin, JDA jda) {
        this.plugin = plugin;
        this.jda = jda;
        // Discord-JDA Instanz wird für interne Zwecke genutzt (Rollenabruf, Mitgliederabruf usw.)
        loadConfig();
    }
    
    /**
     * If either module flag is off, the method returns before touching the maps. Any groups and
     * mappings from an earlier load then stay in memory, but every entry point sees enabled as
     * false. Otherwise it rebuilds groups, then the sync settings and mappings, then the messages,
     * and finally sets enabled. The cast below throws ClassCastException if the config manager is
     * another implementation.
     */
    public void loadConfig() {
        // Prüfe, ob das Discord-Modul aktiviert ist
        if (!plugin.getConfigManager().getConfigBoolean("modules.discord")) {
            this.enabled = false;
            return;
        }
        
        // Prüfe, ob das discord-role-sync-Modul aktiviert ist
        if (!plugin.getConfigManager().getConfigBoolean("modules.discord-role-sync")) {
            this.enabled = false;
            return;
        }
        
        // Immer discord-role-permissions.yml verwenden (für Gruppen-Konfigurationen)
        SpigotConfigManager spigotConfigManager = (SpigotConfigManager) plugin.getConfigManager();
        // Re-reads the file from disk on every call, so reload() picks up edits without restarting
        // the server.
        spigotConfigManager.reloadDiscordRolePermissionsConfig();
        config = spigotConfigManager.getDiscordRolePermissionsConfig();
        
        // Lade Gruppen-Konfigurationen
        groups.clear();
        // getKeys(false) returns only the direct children, so each child of "groups" becomes one
        // GroupConfig. A missing section leaves groups empty, and then every permission check
        // returns false.
        ConfigurationSection groupsSection = config.getConfigurationSection("groups");
        if (groupsSection != null) {
            for (String groupName : groupsSection.getKeys(false)) {
                GroupConfig groupConfig = new GroupConfig();
                ConfigurationSection groupSection = groupsSection.getConfigurationSection(groupName);
                if (groupSection != null) {
                    // Lade Minecraft-Gruppen (für interne Zwecke)
                    List<String> minecraftGroups = groupSection.getStringList("minecraft-groups");
                    // Stored as read; matching lowercases each entry on every lookup.
                    groupConfig.minecraftGroups = minecraftGroups;
                    
                    // Lade Discord-Gruppe (ID oder Name)
                    String discordRole = groupSection.getString("discord-role-id-or-name", "");
                    // Null or blank values keep the "" default, so a group without a Discord role
                    // never replaces the identifier the user typed.
                    if (discordRole != null && !discordRole.trim().isEmpty()) {
                        groupConfig.discordRoleIdOrName = discordRole.trim();
                    }
                    
                    // Lade can-give
                    List<String> canGive = groupSection.getStringList("can-give");
                    // Null and blank entries are dropped so they can never match an identifier.
                    canGive.removeIf(s -> s == null || s.trim().isEmpty());
                    groupConfig.canGive = canGive;
                    
                    // Lade can-remove
                    List<String> canRemove = groupSection.getStringList("can-remove");
                    canRemove.removeIf(s -> s == null || s.trim().isEmpty());
                    groupConfig.canRemove = canRemove;
                    
                    // Lade cant-change-user-with-discord-role
                    List<String> cantChangeDiscordRole = groupSection.getStringList("cant-change-user-with-discord-role");
                    cantChangeDiscordRole.removeIf(s -> s == null || s.trim().isEmpty());
                    groupConfig.cantChangeUserWithDiscordRole = cantChangeDiscordRole;
                    
                    // Lade cant-change-user-with-minecraft-role
                    List<String> cantChangeMinecraftRole = groupSection.getStringList("cant-change-user-with-minecraft-role");
                    cantChangeMinecraftRole.removeIf(s -> s == null || s.trim().isEmpty());
                    groupConfig.cantChangeUserWithMinecraftRole = cantChangeMinecraftRole;
                    
                    // Added even when all its lists are empty. Such a group still counts as the
                    // player's config, but it grants nothing.
                    groups.put(groupName, groupConfig);
                }
            }
        }
        
        // Lade Sync-Settings
        syncMappings.clear();
        ConfigurationSection syncSection = config.getConfigurationSection("sync");
        if (syncSection != null) {
            // Sync is off unless explicitly enabled. The priority defaults to "both" and the delay
            // to 1000 ms.
            syncEnabled = syncSection.getBoolean("enabled", false);
            syncPriority = syncSection.getString("priority", "both");
            syncDelay = syncSection.getLong("sync-delay", 1000);
            
            // Lade Standard-Discord-Rolle (ID oder Name)
            String defaultRoleValue = syncSection.getString("default-role", "");
            // Blank values become null. That turns the default-role branch of
            // syncAllMinecraftGroupsToDiscord off, because it only runs for a non-null, non-blank
            // value.
            defaultRole = (defaultRoleValue != null && !defaultRoleValue.trim().isEmpty()) ? defaultRoleValue.trim() : null;
            
            // Lade sync-on-role-give
            syncOnRoleGive = syncSection.getBoolean("sync-on-role-give", true);
            
            // Lade Mappings
            ConfigurationSection mappingsSection = syncSection.getConfigurationSection("mappings");
            if (mappingsSection != null) {
                syncMappings.clear();
                for (String minecraftGroup : mappingsSection.getKeys(false)) {
                    String discordRole = mappingsSection.getString(minecraftGroup);
                    if (discordRole != null && !discordRole.trim().isEmpty()) {
                        // Mapping values that are null or blank are skipped. Later code can
                        // therefore call equalsIgnoreCase on every stored value without a null
                        // check.
                        syncMappings.put(minecraftGroup.toLowerCase(), discordRole);
                    }
                }
            }
        } else {
            // With no sync section, both sync directions are off and the mappings stay empty after
            // the clear above. syncPriority keeps its old value.
            syncEnabled = false;
            defaultRole = null;
            syncOnRoleGive = true;
        }
        
        // Lade Nachrichten
        ConfigurationSection messagesSection = config.getConfigurationSection("messages");
        if (messagesSection != null) {
            // Each message falls back to its current value, so a missing key keeps either the
            // built-in text or the text from the previous load.
            messageCantChangeDiscordRole = messagesSection.getString("cant-change-discord-role", messageCantChangeDiscordRole);
            messageCantChangeMinecraftRole = messagesSection.getString("cant-change-minecraft-role", messageCantChangeMinecraftRole);
            messageCantChangeSelf = messagesSection.getString("cant-change-self", messageCantChangeSelf);
        }
        
        // Reached only when both module flags are on. It is set last, after the maps are filled.
        enabled = true;
        plugin.getLogger().info("Discord-Rollen-Synchronisation geladen: " + (enabled ? "aktiviert" : "deaktiviert"));
        if (enabled && syncEnabled) {
            plugin.getLogger().info("Bidirektionale Synchronisation aktiviert (Priorität: " + syncPriority + ")");
        }
    }
    
    /**
     * Returns whether loadConfig found both module flags on during the most recent load.
     */
    public boolean isEnabled() {
        return enabled;
    }
    
    /**
     * Ruft die Minecraft-Gruppen eines Spielers ab
     */
    public List<String> getMinecraftGroups(UUID playerUUID) {
        // LuckPerms is queried first. Its user is loaded with a 5-second wait if not cached, and
        // every node key starting with "group." is collected in lowercase. GroupManager is asked
        // only if that yields nothing, using the first world and the player's last known name.
        // Every reflection failure is swallowed, so the worst case is an empty list. The call can
        // block its thread for up to 5 seconds while waiting for LuckPerms.
        List<String> groups = new ArrayList<>();
        
        // Versuche LuckPerms über Reflection zu verwenden
        try {
            Class<?> luckPermsClass = Class.forName("net.luckperms.api.LuckPerms");
            Object luckPerms = Bukkit.getServicesManager().load(luckPermsClass);
            if (luckPerms != null) {
                Object userManager = luckPermsClass.getMethod("getUserManager").invoke(luckPerms);
                Object user = userManager.getClass().getMethod("getUser", UUID.class).invoke(userManager, playerUUID);
                if (user == null) {
                    // Offline-Spieler sind nicht geladen: aus LuckPerms laden, damit auch ihre Gruppen zählen
                    user = ((java.util.concurrent.CompletableFuture<?>) userManager.getClass().getMethod("loadUser", UUID.class).invoke(userManager, playerUUID)).get(5, java.util.concurrent.TimeUnit.SECONDS);
                }
                if (user != null) {
                    // Every node is scanned without looking at its value. addMinecraftGroup, in
                    // contrast, counts a group only when the node's value is true.
                    Object nodes = user.getClass().getMethod("getNodes").invoke(user);
                    if (nodes instanceof Iterable) {
                        for (Object node : (Iterable<?>) nodes) {
                            String key = (String) node.getClass().getMethod("getKey").invoke(node);
                            if (key != null && key.startsWith("group.")) {
                                // "group." is six characters long, so "group.Admin" becomes
                                // "Admin" and is then stored as "admin".
                                String group = key.substring(6); // "group." entfernen
                                if (!groups.contains(group)) {
                                    groups.add(group.toLowerCase());
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // LuckPerms nicht verfügbar oder Reflection fehlgeschlagen
        }
        
        // Fallback: Versuche GroupManager über Reflection zu verwenden
        if (groups.isEmpty()) {
            try {
                org.bukkit.plugin.Plugin gmPlugin = Bukkit.getPluginManager().getPlugin("GroupManager");
                if (gmPlugin != null) {
                    Object worldsHolder = gmPlugin.getClass().getMethod("getWorldsHolder").invoke(gmPlugin);
                    // Only the first loaded world is consulted. With no world loaded, the
                    // GroupManager lookup is skipped.
                    World world = Bukkit.getWorlds().isEmpty() ? null : Bukkit.getWorlds().get(0);
                    if (world != null) {
                        Object worldHolder = worldsHolder.getClass().getMethod("getWorldData", String.class).invoke(worldsHolder, world.getName());
                        if (worldHolder != null) {
                            Object handler = worldHolder.getClass().getMethod("getPermissionsHandler").invoke(worldHolder);
                            // Spielername über den OfflinePlayer der UUID ermitteln
                            String playerName = Bukkit.getOfflinePlayer(playerUUID).getName();
                            String[] userGroups = (String[]) handler.getClass().getMethod("getGroups", String.class).invoke(handler, playerName);
                            if (userGroups != null) {
                                for (String group : userGroups) {
                                    if (!groups.contains(group)) {
                                        groups.add(group.toLowerCase());
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // GroupManager nicht verfügbar oder Reflection fehlgeschlagen
            }
        }
        
        return groups;
    }
    
    /**
     * Prüft, ob ein Spieler eine bestimmte Minecraft-Gruppe hat
     */
    private boolean hasMinecraftGroup(UUID playerUUID, String groupName) {
        // Performs a full group lookup per call, including the possible 5-second LuckPerms wait.
        // The name is lowercased to match the stored form.
        List<String> playerGroups = getMinecraftGroups(playerUUID);
        return playerGroups.contains(groupName.toLowerCase());
    }
    
    /**
     * Ruft die Gruppennamen aus der discord-role-permissions.yml ab
     */
    public List<String> getGroupNames() {
        // Returns a new list, so callers cannot change the map through it. The order follows the
        // HashMap and is not the YAML order.
        return new ArrayList<>(groups.keySet());
    }
    
    /**
     * Findet die Gruppenkonfiguration eines Spielers basierend auf seinen Minecraft-Rollen
     */
    private GroupConfig getPlayerGroupConfig(UUID playerUUID) {
        // Returns the first config whose minecraftGroups shares an entry with the player's groups.
        // HashMap iteration order is unspecified, so with several matching configs the YAML order
        // does not decide which one applies. Null means the player matches no group, which denies
        // every give and remove.
        List<String> playerGroups = getMinecraftGroups(playerUUID);
        
        for (Map.Entry<String, GroupConfig> entry : groups.entrySet()) {
            GroupConfig groupConfig = entry.getValue();
            for (String minecraftGroup : groupConfig.minecraftGroups) {
                if (playerGroups.contains(minecraftGroup.toLowerCase())) {
                    return groupConfig;
                }
            }
        }
        
        return null; // Keine passende Gruppe gefunden
    }
    
    /**
     * Findet eine Discord-Rolle anhand von ID oder Name
     */
    private Role findDiscordRole(Guild guild, String roleIdentifier) {
        // Null or empty input yields null without touching the guild.
        if (roleIdentifier == null || roleIdentifier.isEmpty()) {
            return null;
        }
        
        // Versuche zuerst als ID
        try {
            // JDA parses the string as a snowflake here. A name such as "VIP" can make that throw;
            // the exception is caught and the name lookup runs instead.
            Role role = guild.getRoleById(roleIdentifier);
            if (role != null) {
                return role;
            }
        } catch (Exception e) {
            // Nicht gültig als ID, versuche als Name
        }
        
        // Versuche als Name (ohne Beachtung der Groß-/Kleinschreibung)
        List<Role> roles = guild.getRolesByName(roleIdentifier, true);
        if (!roles.isEmpty()) {
            return roles.get(0);
        }
        
        return null;
    }
    
    /**
     * Prüft, ob ein Spieler eine bestimmte Rolle/Gruppe vergeben darf
     * @param playerUUID UUID des Spielers
     * @param roleIdentifier Rollenname, Rollen-ID oder Gruppenname
     */
    public boolean canGiveRole(UUID playerUUID, String roleIdentifier) {
        // Denies when the module is disabled or the player matches no configured group.
        if (!enabled) return false;
        
        GroupConfig groupConfig = getPlayerGroupConfig(playerUUID);
        if (groupConfig == null) return false;
        
        // Prüfe exakte Übereinstimmung
        if (groupConfig.canGive.contains(roleIdentifier)) {
            return true;
        }
        
        // Prüfe case-insensitive
        return groupConfig.canGive.stream().anyMatch(r -> r.equalsIgnoreCase(roleIdentifier));
    }
    
    /**
     * Prüft, ob ein Spieler eine bestimmte Rolle/Gruppe entfernen darf
     * @param playerUUID UUID des Spielers
     * @param roleIdentifier Rollenname, Rollen-ID oder Gruppenname
     */
    public boolean canRemoveRole(UUID playerUUID, String roleIdentifier) {
        // Same rules as canGiveRole, applied to the can-remove list.
        if (!enabled) return false;
        
        GroupConfig groupConfig = getPlayerGroupConfig(playerUUID);
        if (groupConfig == null) return false;
        
        // Prüfe exakte Übereinstimmung
        if (groupConfig.canRemove.contains(roleIdentifier)) {
            return true;
        }
        
        // Prüfe case-insensitive
        return groupConfig.canRemove.stream().anyMatch(r -> r.equalsIgnoreCase(roleIdentifier));
    }
    
    /**
     * Prüft, ob eine Rolle in den Synchronisations-Mappings definiert ist
     */
    private boolean isRoleInSyncMappings(Guild guild, String roleIdentifier) {
        // A group name is first replaced by its Discord role, then the role must exist in the
        // guild. It counts as mapped when some mapping value equals the role's ID, equals its name
        // ignoring case, or resolves to the same role. Example: mapping "vip: Supporter" and a
        // guild role named "supporter" with ID 5; asking for "5" resolves the role, compares
        // "Supporter" with its name, and returns true. The group lookup uses the lowercased
        // identifier, so only groups whose YAML key is lowercase are found.
        if (!syncEnabled || syncMappings.isEmpty()) {
            return false;
        }
        
        // Wenn roleIdentifier ein Gruppenname ist, hole die Discord-Rolle-ID aus der Gruppe
        GroupConfig groupConfigByName = groups.get(roleIdentifier.toLowerCase());
        String actualRoleIdentifier;
        if (groupConfigByName != null && groupConfigByName.discordRoleIdOrName != null && !groupConfigByName.discordRoleIdOrName.isEmpty()) {
            actualRoleIdentifier = groupConfigByName.discordRoleIdOrName;
        } else {
            // roleIdentifier ist bereits eine Rolle-ID oder Rollenname
            actualRoleIdentifier = roleIdentifier;
        }
        
        // Finde die Rolle, um sicherzustellen dass es eine gültige Discord-Rolle ist
        Role role = findDiscordRole(guild, actualRoleIdentifier);
        if (role == null) {
            return false;
        }
        
        // Prüfe, ob diese Rolle in den Mappings verwendet wird
        for (String mappedDiscordRole : syncMappings.values()) {
            if (mappedDiscordRole == null || mappedDiscordRole.trim().isEmpty()) {
                continue;
            }
            
            // Prüfe direkte Übereinstimmung
            if (mappedDiscordRole.equals(role.getId()) || mappedDiscordRole.equalsIgnoreCase(role.getName())) {
                return true;
            }
            
            // Prüfe, ob die Rolle-ID über den Namen gefunden wird
            Role mappedRole = findDiscordRole(guild, mappedDiscordRole);
            if (mappedRole != null && mappedRole.getId().equals(role.getId())) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Prüft, ob ein Spieler einen anderen Benutzer ändern kann
     * @param executorUUID UUID des Spielers, der die Aktion ausführt
     * @param targetUUID UUID des Zielbenutzers (kann null sein, wenn nicht verfügbar)
     * @param targetDiscordUserId Discord-User-ID des Zielbenutzers
     * @param action "give" oder "remove" (für Nachrichten)
     * @return Fehlermeldung oder null, wenn erlaubt
     */
    private String canChangeUser(UUID executorUUID, UUID targetUUID, String targetDiscordUserId, String action) {
        // Prüfe, ob der Spieler sich selbst ändert
        if (executorUUID != null && targetUUID != null && executorUUID.equals(targetUUID)) {
            // Prüfe, ob der Spieler die Berechtigung "banmenu.discord.role.change.ignore" hat
            Player executor = Bukkit.getPlayer(executorUUID);
            // Returns a ready-to-send message when the change is blocked and null when it is
            // allowed. A self-change is blocked unless the executor is online and holds the ignore
            // permission. Because of the online requirement, a Discord-side executor acting on
            // their own linked account is always refused. The self rule runs only when both UUIDs
            // are known.
            if (executor == null || !executor.hasPermission("banmenu.discord.role.change.ignore")) {
                return messageCantChangeSelf.replace("&", "§");
            }
        }
        
        // An executor with no group config gets null, meaning not blocked. The callers'
        // canGiveRole or canRemoveRole checks have already required a config.
        GroupConfig executorGroupConfig = getPlayerGroupConfig(executorUUID);
        if (executorGroupConfig == null) return null; // Kein Fehler, aber keine Berechtigung
        
        // Prüfe Discord-Rollen des Zielbenutzers
        // Kann die Prüfung nicht durchgeführt werden, obwohl geschützte Discord-Rollen konfiguriert sind, wird die Änderung abgelehnt
        boolean hasBlockedDiscordRoles = !executorGroupConfig.cantChangeUserWithDiscordRole.isEmpty();
        // Prepared in advance for the fail-closed cases below. It uses the raw Discord ID for
        // {target} because no member name is available when Discord cannot be queried.
        String discordRoleCheckUnavailable = messageCantChangeDiscordRole.replace("&", "§").replace("{target}", String.valueOf(targetDiscordUserId));
        // When protected Discord roles are configured, an unready JDA, a missing guild or a failed
        // member fetch all block the change. With none configured, those failures let the check
        // continue to the Minecraft rules.
        try {
            if (!isJDAReady()) return hasBlockedDiscordRoles ? discordRoleCheckUnavailable : null;
            Guild guild = getGuild();
            if (guild == null) return hasBlockedDiscordRoles ? discordRoleCheckUnavailable : null;
            
            // complete() blocks this thread on a REST call. A failure, such as an unknown member,
            // is thrown and handled by the catch below.
            Member targetMember = guild.retrieveMemberById(targetDiscordUserId).complete();
            if (targetMember != null) {
                List<Role> targetRoles = targetMember.getRoles();
                for (Role role : targetRoles) {
                    String roleId = role.getId();
                    String roleName = role.getName();
                    for (String blockedRole : executorGroupConfig.cantChangeUserWithDiscordRole) {
                        if (blockedRole == null || blockedRole.trim().isEmpty()) continue;
                        // Finde die blockierte Rolle in der Guild, um zu wissen, ob sie dieselbe ist
                        Role blockedRoleObj = findDiscordRole(guild, blockedRole);
                        // A blocked entry must resolve to a guild role before either test applies.
                        // It then matches a target role by that role's ID, or by the target role's
                        // name ignoring case.
                        if (blockedRoleObj != null && (roleId.equals(blockedRoleObj.getId()) || roleName.equalsIgnoreCase(blockedRole))) {
                            String targetName = targetMember.getEffectiveName();
                            return messageCantChangeDiscordRole.replace("&", "§").replace("{target}", targetName);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Fehler beim Abrufen: ablehnen, wenn geschützte Discord-Rollen konfiguriert sind
            if (hasBlockedDiscordRoles) {
                return discordRoleCheckUnavailable;
            }
        }
        
        // Prüfe Minecraft-Rollen des Zielbenutzers
        List<String> targetGroups = getMinecraftGroups(targetUUID);
        for (String blockedGroup : executorGroupConfig.cantChangeUserWithMinecraftRole) {
            if (blockedGroup == null || blockedGroup.trim().isEmpty()) continue;
            if (targetGroups.contains(blockedGroup.toLowerCase())) {
                // getName is null for players the server has never seen; the Discord ID stands in
                // as the display name in that case.
                String targetName = Bukkit.getOfflinePlayer(targetUUID).getName();
                if (targetName == null) {
                    targetName = targetDiscordUserId;
                }
                return messageCantChangeMinecraftRole.replace("&", "§").replace("{target}", targetName);
            }
        }
        
        return null; // Keine Blockade
    }
    
    /**
     * Vergibt eine Discord-Rolle basierend auf Berechtigungen
     * @param playerUUID UUID des Spielers, der den Befehl ausführt
     * @param discordUserId Discord-User-ID des Zielbenutzers
     * @param roleIdentifier Rollenname, Rollen-ID oder Gruppenname
     */
    public boolean giveDiscordRole(UUID playerUUID, String discordUserId, String roleIdentifier) {
        // Passes a null sender, so denial reasons go only to the server log.
        return giveDiscordRole(playerUUID, discordUserId, roleIdentifier, null);
    }
    
    /**
     * Vergibt eine Discord-Rolle basierend auf Berechtigungen mit Fehlerausgabe an Sender
     * @param playerUUID UUID des Spielers, der den Befehl ausführt
     * @param discordUserId Discord-User-ID des Zielbenutzers
     * @param roleIdentifier Rollenname, Rollen-ID oder Gruppenname
     * @param sender CommandSender für Fehlerausgaben (kann null sein)
     */
    public boolean giveDiscordRole(UUID playerUUID, String discordUserId, String roleIdentifier, org.bukkit.command.CommandSender sender) {
        // Steps run in a fixed order, so nothing reaches Discord before the permission check
        // passes: resolve the group, check permission, check the role is mapped and exists, fetch
        // the member, check protections, optionally strip other mapped roles, stamp, add, mirror
        // to Minecraft. It returns true once the add is queued, before Discord confirms it.
        // Failures return false, and only the mapping and protection failures are reported to the
        // sender.
        if (!enabled) return false;
        
        // Wenn roleIdentifier ein Gruppenname ist, hole die Discord-Rolle-ID/Name aus der Gruppe
        // (für Synchronisation)
        GroupConfig groupConfigByName = groups.get(roleIdentifier.toLowerCase());
        // Holds the group's Discord role when the lowercased identifier names a group with one,
        // otherwise the identifier exactly as typed.
        String actualRoleIdentifier;
        if (groupConfigByName != null && groupConfigByName.discordRoleIdOrName != null && !groupConfigByName.discordRoleIdOrName.isEmpty()) {
            actualRoleIdentifier = groupConfigByName.discordRoleIdOrName;
        } else {
            // roleIdentifier ist bereits eine Rolle-ID oder Rollenname
            actualRoleIdentifier = roleIdentifier;
        }
        
        // Prüfe Berechtigung: Prüfe sowohl die ursprüngliche roleIdentifier als auch die actualRoleIdentifier,
        // um sicherzustellen, dass die Berechtigung funktioniert
        if (!canGiveRole(playerUUID, actualRoleIdentifier) && !canGiveRole(playerUUID, roleIdentifier)) {
            // Reached only when neither form is in can-give. Example: group "vip" with
            // discord-role "123" is allowed when can-give lists either "vip" or "123".
            return false;
        }
        
        try {
            if (!isJDAReady()) {
                plugin.getLogger().warning("giveDiscordRole: JDA ist nicht bereit!");
                return false;
            }
            Guild guild = getGuild();
            if (guild == null) {
                plugin.getLogger().warning("giveDiscordRole: Keine Guild gefunden!");
                return false;
            }
            
            // Prüfe, ob die Rolle in den Synchronisations-Mappings definiert ist (für Gruppennamen)
            if (!isRoleInSyncMappings(guild, roleIdentifier)) {
                // The original identifier is tested here; isRoleInSyncMappings resolves a group
                // name to its role on its own.
                String errorMsg = "&cDie Rolle/Gruppe '" + roleIdentifier + "' ist nicht in den Synchronisations-Mappings definiert!";
                if (sender != null) {
                    sender.sendMessage(errorMsg.replace("&", "§"));
                }
                plugin.getLogger().warning("giveDiscordRole: Rolle '" + roleIdentifier + "' (actual: '" + actualRoleIdentifier + "') ist nicht in den syncMappings!");
                return false;
            }
            
            // Prüfe, ob die Rolle in der Guild existiert
            Role role = findDiscordRole(guild, actualRoleIdentifier);
            if (role == null) {
                plugin.getLogger().warning("giveDiscordRole: Discord-Rolle '" + actualRoleIdentifier + "' (Gruppe: '" + roleIdentifier + "') konnte nicht gefunden werden in Guild " + guild.getName() + "!");
                return false;
            }
            
            // Blocks on a REST fetch. If the member is not in the guild, this throws into the
            // outer catch rather than producing null.
            Member member = guild.retrieveMemberById(discordUserId).complete();
            if (member == null) {
                plugin.getLogger().warning("giveDiscordRole: Discord-Member " + discordUserId + " konnte nicht gefunden werden in Guild " + guild.getName() + "!");
                return false;
            }
            
            // Prüfe, ob der Executor den Ziel-Benutzer ändern darf
            UUID targetUUID = null;
            // A failed account lookup leaves the target UUID null. canChangeUser then skips the
            // self rule, and its Minecraft check works without a UUID.
            try {
                targetUUID = plugin.getDatabaseManager().getUUIDByDiscordUserId(discordUserId);
            } catch (Exception e) {
                // Ignorieren
            }
            // The action argument is passed along but does not change the outcome.
            String errorMessage = canChangeUser(playerUUID, targetUUID, discordUserId, "give");
            if (errorMessage != null) {
                if (sender != null) {
                    sender.sendMessage(errorMessage);
                }
                return false;
            }
            
            // Wenn sync-on-role-give aktiviert ist, entferne alle bereits vorhandenen gemappten Discord-Rollen
            if (syncOnRoleGive && syncEnabled) {
                // Hole alle aktuellen Discord-Rollen des Benutzers (vor dem Hinzufügen der neuen Rolle)
                List<Role> currentDiscordRoles = new ArrayList<>(member.getRoles());
                
                // Sammle alle gemappten Discord-Rollen-IDs aus den Synchronisations-Mappings
                java.util.Set<String> mappedDiscordRoleIds = new java.util.HashSet<>();
                // Builds the set of role IDs that any mapping resolves to. Mapping values that
                // match no guild role are left out.
                for (String discordRoleMapping : syncMappings.values()) {
                    if (discordRoleMapping != null && !discordRoleMapping.trim().isEmpty()) {
                        Role mappedRole = findDiscordRole(guild, discordRoleMapping.trim());
                        if (mappedRole != null) {
                            mappedDiscordRoleIds.add(mappedRole.getId());
                        }
                    }
                }
                
                // Finde die Rolle, die gegeben werden soll (für den Vergleich)
                String roleToGiveId = role.getId();
                
                // Entferne alle gemappten Discord-Rollen, die der Benutzer bereits hat, AUSSER der Rolle, die gegeben werden soll
                for (Role currentRole : currentDiscordRoles) {
                    String roleId = currentRole.getId();
                    // Every mapped role except the one being given is removed. Example: mappings
                    // vip→RoleA and mod→RoleB; giving RoleA to a member who holds RoleB queues
                    // RoleB's removal and keeps RoleA if already present.
                    if (mappedDiscordRoleIds.contains(roleId) && !roleId.equals(roleToGiveId)) {
                        // Setze Sync-Key, um Bukkit-Rolle nicht automatisch zu entfernen
                        String syncKey = discordUserId + ":" + roleId;
                        // Stamped before the removal is queued, so syncDiscordToMinecraft and
                        // removeDiscordRoleSync ignore this user and role pair for syncDelay.
                        lastDiscordSync.put(syncKey, System.currentTimeMillis());
                        
                        // Entferne die gemappte Discord-Rolle
                        guild.removeRoleFromMember(member, currentRole).queue();
                        plugin.getLogger().info("Gemappte Discord-Rolle " + currentRole.getName() + " (" + roleId + ") wurde von " + discordUserId + " entfernt (role give mit sync-on-role-give).");
                    }
                }
                
                // Erneuere das Member-Objekt, um sicherzustellen, dass die Änderungen sichtbar sind
                member = guild.retrieveMemberById(discordUserId).complete();
                // The removals above were only queued, so this fresh copy may still list the old
                // roles. It is used only as the target of the add below.
                if (member == null) {
                    plugin.getLogger().warning("giveDiscordRole: Discord-Member " + discordUserId + " konnte nach Entfernen nicht mehr gefunden werden!");
                    return false;
                }
            }
            
            // Setze Sync-Key, um Bukkit-Rolle nicht automatisch zu setzen
            String syncKey = discordUserId + ":" + role.getId();
            // Stamped before queuing the add, for the same reason as the removal stamps above.
            lastDiscordSync.put(syncKey, System.currentTimeMillis());
            
            // Vergebe die neue Discord-Rolle
            guild.addRoleToMember(member, role).queue();
            
            // Bidirektionale Synchronisation: Discord -> Minecraft
            if (syncEnabled && (syncPriority.equals("both") || syncPriority.equals("discord"))) {
                // Mirroring requires the target to have a linked Minecraft account. Any failure
                // here is swallowed, so the give still returns true.
                try {
                    UUID targetMinecraftUUID = plugin.getDatabaseManager().getUUIDByDiscordUserId(discordUserId);
                    if (targetMinecraftUUID != null) {
                        // Füge die in der Gruppe definierten Minecraft-Gruppen hinzu, falls vorhanden
                        if (groupConfigByName != null && !groupConfigByName.minecraftGroups.isEmpty()) {
                            // A group identifier mirrors all of its Minecraft groups through
                            // addMinecraftGroup, which runs asynchronously and is throttled by
                            // lastMinecraftSync.
                            for (String minecraftGroup : groupConfigByName.minecraftGroups) {
                                addMinecraftGroup(targetMinecraftUUID, minecraftGroup);
                            }
                        } else {
                            // Fallback: Verwende die syncMappings (ohne den eben gesetzten eigenen Sync-Key)
                            lastDiscordSync.remove(syncKey);
                            // syncDiscordToMinecraft would skip this user and role pair because of
                            // the stamp set above. The stamp is therefore lifted just for this
                            // call and restored right after, keeping the protection against the
                            // echo.
                            syncDiscordToMinecraft(discordUserId, actualRoleIdentifier);
                            lastDiscordSync.put(syncKey, System.currentTimeMillis());
                        }
                    }
                } catch (Exception e) {
                    // Ignorieren wenn kein Minecraft-Account verknüpft
                }
            }
            
            // Logs the resolved role, the original identifier, the Discord target and the
            // executing player UUID.
            plugin.getLogger().info("Rolle " + actualRoleIdentifier + " (Gruppe: " + roleIdentifier + ") wurde Discord-Benutzer " + discordUserId + " von Minecraft-Spieler " + playerUUID + " gegeben.");
            return true;
        } catch (Exception e) {
            // Errors caused by a stopped JDA requester return false without logging. Every other
            // error is logged with its stack trace.
            if (isShutdownException(e)) {
                return false;
            }
            plugin.getLogger().warning("Fehler beim Vergeben der Discord-Rolle: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Entfernt eine Discord-Rolle basierend auf Berechtigungen
     * @param playerUUID UUID des Spielers, der den Befehl ausführt
     * @param discordUserId Discord-User-ID des Zielbenutzers
     * @param roleIdentifier Rollenname, Rollen-ID oder Gruppenname
     */
    public boolean removeDiscordRole(UUID playerUUID, String discordUserId, String roleIdentifier) {
        // Passes a null sender, so denial reasons go only to the server log.
        return removeDiscordRole(playerUUID, discordUserId, roleIdentifier, null);
    }
    
    /**
     * Entfernt eine Discord-Rolle basierend auf Berechtigungen mit Fehlerausgabe an Sender
     * @param playerUUID UUID des Spielers, der den Befehl ausführt
     * @param discordUserId Discord-User-ID des Zielbenutzers
     * @param roleIdentifier Rollenname, Rollen-ID oder Gruppenname
     * @param sender CommandSender für Fehlerausgaben (kann null sein)
     */
    public boolean removeDiscordRole(UUID playerUUID, String discordUserId, String roleIdentifier, org.bukkit.command.CommandSender sender) {
        // Mirrors giveDiscordRole step for step, without the strip-other-roles phase, and uses
        // canRemoveRole and the removal helpers instead. Returns true once the removal is queued.
        if (!enabled) return false;
        
        // Wenn roleIdentifier ein Gruppenname ist, hole die Discord-Rolle-ID/Name aus der Gruppe
        // (für Synchronisation)
        GroupConfig groupConfigByName = groups.get(roleIdentifier.toLowerCase());
        String actualRoleIdentifier;
        if (groupConfigByName != null && groupConfigByName.discordRoleIdOrName != null && !groupConfigByName.discordRoleIdOrName.isEmpty()) {
            actualRoleIdentifier = groupConfigByName.discordRoleIdOrName;
        } else {
            // roleIdentifier ist bereits eine Rolle-ID oder Rollenname
            actualRoleIdentifier = roleIdentifier;
        }
        
        // Prüfe Berechtigung: Prüfe sowohl die ursprüngliche roleIdentifier als auch die actualRoleIdentifier,
        // um sicherzustellen, dass die Berechtigung funktioniert
        if (!canRemoveRole(playerUUID, actualRoleIdentifier) && !canRemoveRole(playerUUID, roleIdentifier)) {
            // Reached only when neither the resolved role nor the typed identifier is in
            // can-remove.
            return false;
        }
        
        try {
            if (!isJDAReady()) return false;
            Guild guild = getGuild();
            if (guild == null) return false;
            
            // Prüfe, ob die Rolle in den Synchronisations-Mappings definiert ist (für Gruppennamen)
            if (!isRoleInSyncMappings(guild, roleIdentifier)) {
                // Same mapping requirement as for giving. The sender gets the text with its colour
                // codes converted.
                String errorMsg = "&cDie Rolle/Gruppe '" + roleIdentifier + "' ist nicht in den Synchronisations-Mappings definiert!";
                if (sender != null) {
                    sender.sendMessage(errorMsg.replace("&", "§"));
                }
                plugin.getLogger().warning("removeDiscordRole: Rolle '" + roleIdentifier + "' (actual: '" + actualRoleIdentifier + "') ist nicht in den syncMappings!");
                return false;
            }
            
            Role role = findDiscordRole(guild, actualRoleIdentifier);
            if (role == null) return false;
            
            // Blocks on a REST fetch; an unknown member throws into the outer catch.
            Member member = guild.retrieveMemberById(discordUserId).complete();
            if (member == null) return false;
            
            // Prüfe, ob der Executor den Ziel-Benutzer ändern darf
            UUID targetUUID = null;
            // A failed account lookup leaves the target UUID null, which turns off the self rule
            // in canChangeUser.
            try {
                targetUUID = plugin.getDatabaseManager().getUUIDByDiscordUserId(discordUserId);
            } catch (Exception e) {
                // Ignorieren
            }
            String errorMessage = canChangeUser(playerUUID, targetUUID, discordUserId, "remove");
            if (errorMessage != null) {
                if (sender != null) {
                    sender.sendMessage(errorMessage);
                }
                return false;
            }
            
            // Setze Sync-Key, um Bukkit-Rolle nicht automatisch zu entfernen
            String syncKey = discordUserId + ":" + role.getId();
            // Stamped before the removal is queued, so reverse-sync calls for this user and role
            // pair are skipped for syncDelay.
            lastDiscordSync.put(syncKey, System.currentTimeMillis());
            
            guild.removeRoleFromMember(member, role).queue();
            
            // Bidirektionale Synchronisation: Discord -> Minecraft (Entfernen)
            if (syncEnabled && (syncPriority.equals("both") || syncPriority.equals("discord"))) {
                try {
                    UUID targetMinecraftUUID = plugin.getDatabaseManager().getUUIDByDiscordUserId(discordUserId);
                    if (targetMinecraftUUID != null) {
                        // Entferne die in der Gruppe definierten Minecraft-Gruppen, falls vorhanden
                        if (groupConfigByName != null && !groupConfigByName.minecraftGroups.isEmpty()) {
                            // A group identifier mirrors all of its Minecraft groups through
                            // removeMinecraftGroupSync, which runs asynchronously.
                            for (String minecraftGroup : groupConfigByName.minecraftGroups) {
                                removeMinecraftGroupSync(targetMinecraftUUID, minecraftGroup);
                            }
                        } else {
                            // Fallback: Verwende die syncMappings (ohne den eben gesetzten eigenen Sync-Key)
                            lastDiscordSync.remove(syncKey);
                            // The stamp is lifted only around this call, because
                            // removeDiscordRoleSync would otherwise skip the pair just stamped
                            // above.
                            removeDiscordRoleSync(discordUserId, actualRoleIdentifier);
                            lastDiscordSync.put(syncKey, System.currentTimeMillis());
                        }
                    }
                } catch (Exception e) {
                    // Ignorieren wenn kein Minecraft-Account verknüpft
                }
            }
            
            plugin.getLogger().info("Rolle " + actualRoleIdentifier + " (Gruppe: " + roleIdentifier + ") wurde Discord-Benutzer " + discordUserId + " von Minecraft-Spieler " + playerUUID + " entfernt.");
            return true;
        } catch (Exception e) {
            if (isShutdownException(e)) {
                return false;
            }
            plugin.getLogger().warning("Fehler beim Entfernen der Discord-Rolle: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Vergibt eine Discord-Rolle basierend auf Berechtigungen (mit Discord-Benutzer als Executor)
     */
    public boolean giveDiscordRoleByDiscord(String discordUserId, String roleIdentifier, User executor) {
        // A Discord user acts with the rights of their linked Minecraft account. Both the executor
        // and the target must be linked. Denials are sent to the executor by direct message before
        // delegating to giveDiscordRole, which runs the permission, mapping and protection checks
        // again.
        if (!enabled) {
            plugin.getLogger().warning("giveDiscordRoleByDiscord: RoleSyncManager ist nicht aktiviert!");
            return false;
        }
        
        try {
            // Finde Minecraft-UUID des Executors
            UUID executorMinecraftUUID = plugin.getDatabaseManager().getUUIDByDiscordUserId(executor.getId());
            // Without a linked account there is no Minecraft identity to match against any group
            // config, so the request fails.
            if (executorMinecraftUUID == null) {
                plugin.getLogger().warning("giveDiscordRoleByDiscord: Executor " + executor.getId() + " hat keinen verknüpften Minecraft-Account!");
                return false;
            }
            
            // Wenn roleIdentifier ein Gruppenname ist, hole die Discord-Rolle-ID/Name aus der Gruppe
            // (für Synchronisation)
            GroupConfig groupConfigByName = groups.get(roleIdentifier.toLowerCase());
            // Same group-to-role resolution as in giveDiscordRole, here also logged when a group
            // name was found.
            String actualRoleIdentifier;
            if (groupConfigByName != null && groupConfigByName.discordRoleIdOrName != null && !groupConfigByName.discordRoleIdOrName.isEmpty()) {
                actualRoleIdentifier = groupConfigByName.discordRoleIdOrName;
                plugin.getLogger().info("giveDiscordRoleByDiscord: Gruppenname '" + roleIdentifier + "' gefunden, verwende Discord-Rolle: " + actualRoleIdentifier);
            } else {
                // roleIdentifier ist bereits eine Rolle-ID oder Rollenname
                actualRoleIdentifier = roleIdentifier;
            }
            
            // Prüfe Berechtigung: Prüfe sowohl die ursprüngliche roleIdentifier als auch die actualRoleIdentifier,
            // um sicherzustellen, dass die Berechtigung funktioniert
            boolean hasPermission = canGiveRole(executorMinecraftUUID, roleIdentifier) || 
                                   (actualRoleIdentifier != roleIdentifier && canGiveRole(executorMinecraftUUID, actualRoleIdentifier));
            // The != is a reference comparison. actualRoleIdentifier is the very same object when
            // no group matched, so the second canGiveRole call runs only when a group's Discord
            // role replaced the identifier.
            if (!hasPermission) {
                plugin.getLogger().warning("giveDiscordRoleByDiscord: Executor " + executorMinecraftUUID + " hat keine Berechtigung für Rolle/Gruppe '" + roleIdentifier + "' oder '" + actualRoleIdentifier + "'!");
                return false;
            }
            
            if (!isJDAReady()) {
                plugin.getLogger().warning("giveDiscordRoleByDiscord: JDA ist nicht bereit!");
                return false;
            }
            Guild guild = getGuild();
            if (guild == null) {
                plugin.getLogger().warning("giveDiscordRoleByDiscord: Keine Guild gefunden!");
                return false;
            }
            
            // Prüfe, ob die Rolle in den Synchronisations-Mappings definiert ist (für Gruppennamen)
            if (!isRoleInSyncMappings(guild, roleIdentifier)) {
                String errorMsg = "Die Rolle/Gruppe '" + roleIdentifier + "' ist nicht in den Synchronisations-Mappings definiert!";
                try {
                    // The try covers only queuing the DM request. Sending happens later in JDA's
                    // callback, outside this try.
                    executor.openPrivateChannel().queue(channel -> {
                        channel.sendMessage("❌ " + errorMsg).queue();
                    });
                } catch (Exception e) {
                    // Ignorieren
                }
                plugin.getLogger().warning("giveDiscordRoleByDiscord: Rolle '" + roleIdentifier + "' (actual: '" + actualRoleIdentifier + "') ist nicht in den syncMappings!");
                return false;
            }
            
            // Finde Minecraft-UUID des Ziel-Benutzers
            UUID targetMinecraftUUID = plugin.getDatabaseManager().getUUIDByDiscordUserId(discordUserId);
            // Unlike the Minecraft-side command, an unlinked target is refused here before any
            // Discord call.
            if (targetMinecraftUUID == null) {
                plugin.getLogger().warning("giveDiscordRoleByDiscord: Ziel-Benutzer " + discordUserId + " hat keinen verknüpften Minecraft-Account!");
                return false;
            }
            
            // Prüfe, ob der Executor den Ziel-Benutzer ändern darf
            String errorMessage = canChangeUser(executorMinecraftUUID, targetMinecraftUUID, discordUserId, "give");
            if (errorMessage != null) {
                // Sende Fehlermeldung an Discord-Benutzer
                try {
                    executor.openPrivateChannel().queue(channel -> {
                        // Removes the § markers that canChangeUser inserted, since Discord shows
                        // them as plain characters.
                        channel.sendMessage(errorMessage.replace("§", "")).queue();
                    });
                } catch (Exception e) {
                    // Ignorieren
                }
                return false;
            }
            
            // Verwende bestehende Methode (sie prüft nochmal, aber das ist OK)
            boolean result = giveDiscordRole(executorMinecraftUUID, discordUserId, roleIdentifier, null);
            // Because giveDiscordRole receives a null sender, any reason it finds for refusing
            // appears only in the log, not in a DM.
            if (!result) {
                plugin.getLogger().warning("giveDiscordRoleByDiscord: giveDiscordRole hat false zurückgegeben für Rolle '" + roleIdentifier + "' (actual: '" + actualRoleIdentifier + "')");
            }
            return result;
        } catch (Exception e) {
            // Any unexpected exception from the lookups or checks is logged here, and the method
            // returns false.
            plugin.getLogger().warning("Fehler beim Abrufen des Minecraft-UUID für Discord-Benutzer: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Entfernt eine Discord-Rolle basierend auf Berechtigungen (mit Discord-Benutzer als Executor)
     */
    public boolean removeDiscordRoleByDiscord(String discordUserId, String roleIdentifier, User executor) {
        // Mirror of giveDiscordRoleByDiscord for removals. It checks can-remove, DMs any denial,
        // then delegates to removeDiscordRole.
        if (!enabled) {
            plugin.getLogger().warning("removeDiscordRoleByDiscord: RoleSyncManager ist nicht aktiviert!");
            return false;
        }
        
        try {
            // Finde Minecraft-UUID des Executors
            UUID executorMinecraftUUID = plugin.getDatabaseManager().getUUIDByDiscordUserId(executor.getId());
            if (executorMinecraftUUID == null) {
                plugin.getLogger().warning("removeDiscordRoleByDiscord: Executor " + executor.getId() + " hat keinen verknüpften Minecraft-Account!");
                return false;
            }
            
            // Wenn roleIdentifier ein Gruppenname ist, hole die Discord-Rolle-ID/Name aus der Gruppe
            // (für Synchronisation)
            GroupConfig groupConfigByName = groups.get(roleIdentifier.toLowerCase());
            String actualRoleIdentifier;
            if (groupConfigByName != null && groupConfigByName.discordRoleIdOrName != null && !groupConfigByName.discordRoleIdOrName.isEmpty()) {
                actualRoleIdentifier = groupConfigByName.discordRoleIdOrName;
                plugin.getLogger().info("removeDiscordRoleByDiscord: Gruppenname '" + roleIdentifier + "' gefunden, verwende Discord-Rolle: " + actualRoleIdentifier);
            } else {
                // roleIdentifier ist bereits eine Rolle-ID oder Rollenname
                actualRoleIdentifier = roleIdentifier;
            }
            
            // Prüfe Berechtigung: Prüfe sowohl die ursprüngliche roleIdentifier als auch die actualRoleIdentifier,
            // um sicherzustellen, dass die Berechtigung funktioniert
            boolean hasPermission = canRemoveRole(executorMinecraftUUID, roleIdentifier) || 
                                   (actualRoleIdentifier != roleIdentifier && canRemoveRole(executorMinecraftUUID, actualRoleIdentifier));
            // The second canRemoveRole call runs only when a group mapping produced a different
            // identifier object, as in the give variant.
            if (!hasPermission) {
                plugin.getLogger().warning("removeDiscordRoleByDiscord: Executor " + executorMinecraftUUID + " hat keine Berechtigung für Rolle/Gruppe '" + roleIdentifier + "' oder '" + actualRoleIdentifier + "'!");
                return false;
            }
            
            if (!isJDAReady()) {
                plugin.getLogger().warning("removeDiscordRoleByDiscord: JDA ist nicht bereit!");
                return false;
            }
            Guild guild = getGuild();
            if (guild == null) {
                plugin.getLogger().warning("removeDiscordRoleByDiscord: Keine Guild gefunden!");
                return false;
            }
            
            // Prüfe, ob die Rolle in den Synchronisations-Mappings definiert ist (für Gruppennamen)
            if (!isRoleInSyncMappings(guild, roleIdentifier)) {
                String errorMsg = "Die Rolle/Gruppe '" + roleIdentifier + "' ist nicht in den Synchronisations-Mappings definiert!";
                try {
                    // Only the queuing of the DM is inside the try; sending happens later from
                    // JDA's callback.
                    executor.openPrivateChannel().queue(channel -> {
                        channel.sendMessage("❌ " + errorMsg).queue();
                    });
                } catch (Exception e) {
                    // Ignorieren
                }
                plugin.getLogger().warning("removeDiscordRoleByDiscord: Rolle '" + roleIdentifier + "' (actual: '" + actualRoleIdentifier + "') ist nicht in den syncMappings!");
                return false;
            }
            
            // Finde Minecraft-UUID des Ziel-Benutzers
            UUID targetMinecraftUUID = plugin.getDatabaseManager().getUUIDByDiscordUserId(discordUserId);
            // An unlinked target is refused before any removal.
            if (targetMinecraftUUID == null) {
                plugin.getLogger().warning("removeDiscordRoleByDiscord: Ziel-Benutzer " + discordUserId + " hat keinen verknüpften Minecraft-Account!");
                return false;
            }
            
            // Prüfe, ob der Executor den Ziel-Benutzer ändern darf
            String errorMessage = canChangeUser(executorMinecraftUUID, targetMinecraftUUID, discordUserId, "remove");
            if (errorMessage != null) {
                // Sende Fehlermeldung an Discord-Benutzer
                try {
                    // The § markers from canChangeUser are stripped before the text goes to
                    // Discord.
                    executor.openPrivateChannel().queue(channel -> {
                        channel.sendMessage(errorMessage.replace("§", "")).queue();
                    });
                } catch (Exception e) {
                    // Ignorieren
                }
                return false;
            }
            
            // Verwende bestehende Methode (sie prüft nochmal, aber das ist OK)
            boolean result = removeDiscordRole(executorMinecraftUUID, discordUserId, roleIdentifier, null);
            // A false result has already been explained in the log by removeDiscordRole; this adds
            // which call failed.
            if (!result) {
                plugin.getLogger().warning("removeDiscordRoleByDiscord: removeDiscordRole hat false zurückgegeben für Rolle '" + roleIdentifier + "' (actual: '" + actualRoleIdentifier + "')");
            }
            return result;
        } catch (Exception e) {
            plugin.getLogger().warning("Fehler beim Abrufen des Minecraft-UUID für Discord-Benutzer: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Synchronisiert ALLE Minecraft-Gruppen zu Discord-Rollen (vollständige Synchronisation)
     * Entfernt gemappte Discord-Rollen, die nicht mehr den Gruppen entsprechen, und fügt die passenden hinzu
     * Wenn keine gemappten Gruppen vorhanden sind, wird die Standard-Discord-Rolle vergeben
     * @return true wenn mindestens eine Rolle hinzugefügt oder entfernt wurde, false sonst
     */
    public boolean syncAllMinecraftGroupsToDiscord(UUID playerUUID, String discordUserId) {
        // Full reconciliation in one call. Mapped roles the player should no longer have are
        // removed, mapped roles matching their groups are added, and the default role is given
        // only when none of their groups is mapped. Roles that no mapping covers are never
        // touched. Example: mappings vip→RoleA and mod→RoleB, player groups [vip], member holds
        // RoleB; RoleB is removed, RoleA is added if missing, and the result is true.
        if (!enabled || !syncEnabled) {
            return false;
        }
        
        try {
            if (!isJDAReady()) return false;
            Guild guild = getGuild();
            if (guild == null) return false;
            
            // Blocks on a REST fetch; an unknown member throws into the catch below.
            Member member = guild.retrieveMemberById(discordUserId).complete();
            if (member == null) return false;
            
            // Hole alle aktuellen Discord-Rollen des Benutzers
            List<Role> currentDiscordRoles = new ArrayList<>(member.getRoles());
            
            // Hole alle Minecraft-Gruppen des Spielers
            List<String> minecraftGroups = getMinecraftGroups(playerUUID);
            
            // Sammle alle gemappten Discord-Rollen-IDs aus den Synchronisations-Mappings
            java.util.Set<String> mappedDiscordRoleIds = new java.util.HashSet<>();
            // Mapping values that resolve to no guild role drop out, so they are neither removed
            // nor added.
            for (String discordRoleMapping : syncMappings.values()) {
                if (discordRoleMapping != null && !discordRoleMapping.trim().isEmpty()) {
                    Role mappedRole = findDiscordRole(guild, discordRoleMapping.trim());
                    if (mappedRole != null) {
                        mappedDiscordRoleIds.add(mappedRole.getId());
                    }
                }
            }
            
            // Sammle alle Discord-Rollen-IDs, die der Spieler besitzen sollte
            java.util.Set<String> rolesToKeep = new java.util.HashSet<>();
            // Builds the target state: the role IDs resolved from the mappings of the player's
            // current groups.
            for (String minecraftGroup : minecraftGroups) {
                String discordRole = syncMappings.get(minecraftGroup.toLowerCase());
                if (discordRole != null && !discordRole.trim().isEmpty()) {
                    Role role = findDiscordRole(guild, discordRole);
                    if (role != null) {
                        rolesToKeep.add(role.getId());
                    }
                }
            }
            
            // Entferne gemappte Discord-Rollen, die der Spieler nicht mehr besitzen sollte
            int removedCount = 0;
            // Iterates over a snapshot copy, so the queued removals cannot change the list while
            // it is being walked.
            for (Role role : currentDiscordRoles) {
                String roleId = role.getId();
                // Entferne nur gemappte Rollen
                if (mappedDiscordRoleIds.contains(roleId)) {
                    // Entferne, wenn der Spieler diese Rolle nicht mehr besitzen sollte
                    if (!rolesToKeep.contains(roleId)) {
                        // Setze Sync-Key, um Bukkit-Rolle nicht automatisch zu entfernen
                        String syncKey = discordUserId + ":" + roleId;
                        // Stamped per removed role, so reverse syncs ignore the echo of this
                        // removal for syncDelay.
                        lastDiscordSync.put(syncKey, System.currentTimeMillis());
                        
                        // Entferne die Discord-Rolle
                        guild.removeRoleFromMember(member, role).queue();
                        plugin.getLogger().info("Gemappte Discord-Rolle " + role.getName() + " (" + roleId + ") wurde von " + discordUserId + " entfernt (dc-sync).");
                        removedCount++;
                    } else {
                        plugin.getLogger().info("Gemappte Discord-Rolle " + role.getName() + " (" + roleId + ") wurde beibehalten, da Spieler die entsprechende Minecraft-Gruppe hat (dc-sync).");
                    }
                }
            }
            
            // Prüfe, ob es gemappte Minecraft-Gruppen gibt
            boolean hasMappedGroups = false;
            // A single mapped group is enough to choose the add branch and skip the default role.
            for (String minecraftGroup : minecraftGroups) {
                if (syncMappings.containsKey(minecraftGroup.toLowerCase())) {
                    hasMappedGroups = true;
                    break;
                }
            }
            
            // Füge alle Discord-Rollen hinzu, die den Minecraft-Gruppen entsprechen
            int addedCount = 0;
            if (hasMappedGroups) {
                for (String minecraftGroup : minecraftGroups) {
                    String discordRole = syncMappings.get(minecraftGroup.toLowerCase());
                    if (discordRole != null && !discordRole.trim().isEmpty()) {
                        Role role = findDiscordRole(guild, discordRole);
                        if (role != null) {
                            // Prüfe ob Spieler diese Rolle bereits hat
                            member = guild.retrieveMemberById(discordUserId).complete();
                            // Re-fetched for every mapped group to skip roles already held. Adds
                            // queued in earlier iterations may not show up yet.
                            if (member != null && !member.getRoles().contains(role)) {
                                // Setze Sync-Key, um Bukkit-Rolle nicht automatisch zu setzen
                                String syncKey = discordUserId + ":" + role.getId();
                                lastDiscordSync.put(syncKey, System.currentTimeMillis());
                                // Also stamps the player, which pauses every throttled sync for
                                // this player for syncDelay.
                                lastMinecraftSync.put(playerUUID, System.currentTimeMillis());
                                
                                guild.addRoleToMember(member, role).queue();
                                plugin.getLogger().info("Minecraft-Gruppe " + minecraftGroup + " wurde zu Discord-Rolle " + discordRole + " synchronisiert für Spieler " + playerUUID + " (dc-sync).");
                                addedCount++;
                            }
                        }
                    }
                }
            } else {
                // Keine gemappten Gruppen vorhanden - vergebe Standard-Discord-Rolle, falls konfiguriert
                if (defaultRole != null && !defaultRole.trim().isEmpty()) {
                    // A configured default role that is not in the guild is only logged; nothing
                    // is added.
                    Role defaultDiscordRole = findDiscordRole(guild, defaultRole);
                    if (defaultDiscordRole != null) {
                        // Prüfe ob Spieler diese Rolle bereits hat
                        member = guild.retrieveMemberById(discordUserId).complete();
                        if (member != null && !member.getRoles().contains(defaultDiscordRole)) {
                            // Setze Sync-Key, um Bukkit-Rolle nicht automatisch zu setzen
                            String syncKey = discordUserId + ":" + defaultDiscordRole.getId();
                            lastDiscordSync.put(syncKey, System.currentTimeMillis());
                            lastMinecraftSync.put(playerUUID, System.currentTimeMillis());
                            
                            guild.addRoleToMember(member, defaultDiscordRole).queue();
                            plugin.getLogger().info("Standard-Discord-Rolle " + defaultRole + " wurde für Spieler " + playerUUID + " vergeben (dc-sync, keine gemappten Gruppen).");
                            addedCount++;
                        }
                    } else {
                        plugin.getLogger().warning("Standard-Discord-Rolle '" + defaultRole + "' konnte nicht gefunden werden in Guild " + guild.getName() + "!");
                    }
                }
            }
            
            // True when any removal or add was queued, even though none has been confirmed by
            // Discord yet.
            return removedCount > 0 || addedCount > 0;
        } catch (Exception e) {
            if (isShutdownException(e)) {
                return false;
            }
            plugin.getLogger().warning("Fehler bei vollständiger Synchronisation Minecraft->Discord: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Synchronisiert Minecraft-Gruppe zu Discord-Rolle (nur hinzufügen, nicht entfernen)
     * @return true wenn die Rolle hinzugefügt wurde oder bereits vorhanden ist, false sonst
     */
    public boolean syncMinecraftGroupToDiscord(UUID playerUUID, String minecraftGroup) {
        // Adds only, never removes. It returns true when the role was queued or is already held.
        // It returns false on throttling, a missing mapping, an unlinked account, an unready JDA
        // or a missing role or member.
        if (!enabled || !syncEnabled) return false;
        
        // Verhindere Endlosschleifen
        Long lastSync = lastMinecraftSync.get(playerUUID);
        // Example: syncDelay 1000, player stamped at t=5000, call at t=5600; 600 is below 1000, so
        // the call returns false.
        if (lastSync != null && System.currentTimeMillis() - lastSync < syncDelay) {
            return false;
        }
        
        String discordRole = syncMappings.get(minecraftGroup.toLowerCase());
        if (discordRole == null || discordRole.isEmpty()) return false;
        
        String discordUserId;
        try {
            // The player must have a linked Discord account; a failed lookup is logged and treated
            // as not linked.
            discordUserId = plugin.getDatabaseManager().getDiscordUserIdByUUID(playerUUID);
            if (discordUserId == null || discordUserId.isEmpty()) return false;
        } catch (Exception e) {
            plugin.getLogger().warning("Fehler beim Abrufen der Discord-User-ID: " + e.getMessage());
            return false;
        }
        
        try {
            if (!isJDAReady()) return false;
            Guild guild = getGuild();
            if (guild == null) return false;
            
            Role role = findDiscordRole(guild, discordRole);
            if (role == null) return false;
            
            // Blocks on a REST fetch. An unknown member throws and is logged in the catch below.
            Member member = guild.retrieveMemberById(discordUserId).complete();
            if (member == null) return false;
            
            // Prüfe, ob Spieler bereits diese Rolle hat
            if (member.getRoles().contains(role)) {
                // No stamps are written in this case, so a later call can act again without
                // waiting for syncDelay.
                return true; // Bereits vorhanden, also Erfolg
            }
            
            // Setze Sync-Key
            String syncKey = discordUserId + ":" + role.getId();
            lastDiscordSync.put(syncKey, System.currentTimeMillis());
            // Both stamps are set before queuing, so an echo in either direction is skipped for
            // syncDelay.
            lastMinecraftSync.put(playerUUID, System.currentTimeMillis());
            
            // Füge Discord-Rolle hinzu
            guild.addRoleToMember(member, role).queue();
            
            plugin.getLogger().info("Minecraft-Gruppe " + minecraftGroup + " wurde zu Discord-Rolle " + discordRole + " synchronisiert für Spieler " + playerUUID);
            return true;
        } catch (Exception e) {
            if (isShutdownException(e)) {
                return false;
            }
            plugin.getLogger().warning("Fehler bei Synchronisation Minecraft->Discord: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Synchronisiert Minecraft-Gruppe zu Discord-Rolle
     */
    public void syncMinecraftToDiscord(UUID playerUUID, String minecraftGroup) {
        // When the call above queues a role, it stamps lastMinecraftSync, so the throttle below
        // returns at once. The remaining steps get past the throttle only when no fresh stamp
        // exists for this player. They then repeat the same lookups and add the role only if it is
        // still missing.
        syncMinecraftGroupToDiscord(playerUUID, minecraftGroup);
        if (!enabled || !syncEnabled) return;
        
        // Verhindere Endlosschleifen
        Long lastSync = lastMinecraftSync.get(playerUUID);
        if (lastSync != null && System.currentTimeMillis() - lastSync < syncDelay) {
            return;
        }
        
        String discordRole = syncMappings.get(minecraftGroup.toLowerCase());
        if (discordRole == null || discordRole.isEmpty()) return;
        
        // Hole Discord-User-ID aus der Datenbank
        String discordUserId;
        try {
            discordUserId = plugin.getDatabaseManager().getDiscordUserIdByUUID(playerUUID);
            if (discordUserId == null || discordUserId.isEmpty()) return;
        } catch (Exception e) {
            plugin.getLogger().warning("Fehler beim Abrufen der Discord-User-ID: " + e.getMessage());
            return;
        }
        
        try {
            if (!isJDAReady()) return;
            Guild guild = getGuild();
            if (guild == null) return;
            
            Role role = findDiscordRole(guild, discordRole);
            if (role == null) return;
            
            Member member = guild.retrieveMemberById(discordUserId).complete();
            if (member == null) return;
            
            // Prüfe, ob Spieler bereits diese Rolle hat
            if (member.getRoles().contains(role)) {
                return;
            }
            
            // Setze Sync-Key
            String syncKey = discordUserId + ":" + role.getId();
            lastDiscordSync.put(syncKey, System.currentTimeMillis());
            lastMinecraftSync.put(playerUUID, System.currentTimeMillis());
            
            // Füge Discord-Rolle hinzu
            guild.addRoleToMember(member, role).queue();
            
            plugin.getLogger().info("Minecraft-Gruppe " + minecraftGroup + " wurde zu Discord-Rolle " + discordRole + " synchronisiert für Spieler " + playerUUID);
        } catch (Exception e) {
            if (isShutdownException(e)) {
                return;
            }
            plugin.getLogger().warning("Fehler bei Synchronisation Minecraft->Discord: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Synchronisiert Discord-Rolle zu Minecraft-Gruppe
     */
    public void syncDiscordToMinecraft(String discordUserId, String discordRoleId) {
        // Reverse direction: finds the Minecraft group mapped to the given Discord role and adds
        // it to the linked player. LuckPerms is used when its user is cached. Otherwise
        // GroupManager is tried. Two throttles apply, one per player and one per user and role
        // pair.
        if (!enabled || !syncEnabled) return;
        
        // Finde Minecraft-Gruppe für diese Discord-Rolle
        String minecraftGroup = null;
        // getGuild already returns null when JDA is not ready, so no separate readiness check is
        // needed.
        Guild guild = getGuild();
        if (guild == null) return;
        
        Role role = findDiscordRole(guild, discordRoleId);
        if (role == null) return;
        
        // Suche Mapping für diese Rolle
        for (Map.Entry<String, String> entry : syncMappings.entrySet()) {
            // A mapping value matches when it equals the passed identifier or the resolved role's
            // name, ignoring case. A mapping that holds a role ID therefore matches only when the
            // caller also passed that ID. The first match in HashMap order wins.
            if (entry.getValue().equalsIgnoreCase(discordRoleId) || 
                entry.getValue().equalsIgnoreCase(role.getName())) {
                minecraftGroup = entry.getKey();
                break;
            }
        }
        
        if (minecraftGroup == null) return;
        
        UUID playerUUID;
        try {
            // An unlinked Discord account ends the sync; a failed lookup is logged.
            playerUUID = plugin.getDatabaseManager().getUUIDByDiscordUserId(discordUserId);
            if (playerUUID == null) return;
        } catch (Exception e) {
            plugin.getLogger().warning("Fehler beim Abrufen des Minecraft-UUID für Discord-Benutzer: " + e.getMessage());
            return;
        }
        
        // Verhindere Endlosschleifen
        Long lastSync = lastMinecraftSync.get(playerUUID);
        if (lastSync != null && System.currentTimeMillis() - lastSync < syncDelay) {
            return;
        }
        
        // The pair key uses the resolved role ID, the same form that the give, remove and
        // full-sync methods stamp.
        String syncKey = discordUserId + ":" + role.getId();
        Long discordSync = lastDiscordSync.get(syncKey);
        if (discordSync != null && System.currentTimeMillis() - discordSync < syncDelay) {
            return;
        }
        
        try {
            // Prüfe ob Spieler bereits diese Gruppe hat
            try {
                // Versuche LuckPerms über Reflection
                Class<?> luckPermsClass = Class.forName("net.luckperms.api.LuckPerms");
                Object luckPerms = Bukkit.getServicesManager().load(luckPermsClass);
                if (luckPerms != null) {
                    Object userManager = luckPermsClass.getMethod("getUserManager").invoke(luckPerms);
                    // getUser returns only users LuckPerms has loaded. For an offline user it
                    // yields null, and the code falls through to GroupManager.
                    Object user = userManager.getClass().getMethod("getUser", UUID.class).invoke(userManager, playerUUID);
                    if (user != null) {
                        boolean hasGroup = false;
                        Object nodes = user.getClass().getMethod("getNodes").invoke(user);
                        if (nodes instanceof Iterable) {
                            for (Object node : (Iterable<?>) nodes) {
                                String key = (String) node.getClass().getMethod("getKey").invoke(node);
                                // The mapping key is lowercase, so for "vip" this matches the node
                                // key "group.vip" exactly.
                                if (key != null && key.equals("group." + minecraftGroup)) {
                                    hasGroup = true;
                                    break;
                                }
                            }
                        }
                        // The player is stamped before the group is added, so Minecraft-to-Discord
                        // syncs for this player pause for syncDelay.
                        if (!hasGroup) {
                            // Setze Sync-Key
                            lastMinecraftSync.put(playerUUID, System.currentTimeMillis());
                            
                            // Füge Minecraft-Gruppe hinzu
                            Class<?> nodeClass = Class.forName("net.luckperms.api.node.Node");
                            Object nodeBuilder = nodeClass.getMethod("builder", String.class).invoke(null, "group." + minecraftGroup);
                            Object node = nodeBuilder.getClass().getMethod("build").invoke(nodeBuilder);
                            
                            Class<?> consumerClass = java.util.function.Consumer.class;
                            // A dynamic proxy implements Consumer because the LuckPerms types are
                            // only reachable through reflection. Only its accept call does work,
                            // adding the built node to the user's data.
                            Object consumer = java.lang.reflect.Proxy.newProxyInstance(
                                consumerClass.getClassLoader(),
                                new Class[]{consumerClass},
                                (proxy, method, args) -> {
                                    if (method.getName().equals("accept")) {
                                        Object u = args[0];
                                        Object data = u.getClass().getMethod("data").invoke(u);
                                        data.getClass().getMethod("add", nodeClass).invoke(data, node);
                                    }
                                    return null;
                                }
                            );
                            // The future that modifyUser returns is not waited on here, so the
                            // change may land after this method returns.
                            userManager.getClass().getMethod("modifyUser", UUID.class, consumerClass).invoke(userManager, playerUUID, consumer);
                            
                            plugin.getLogger().info("Discord-Rolle " + discordRoleId + " wurde zu Minecraft-Gruppe " + minecraftGroup + " synchronisiert für Spieler " + playerUUID);
                        }
                        // Returns whether or not a node was added, so GroupManager is not
                        // consulted when LuckPerms has the user cached.
                        return;
                    }
                }
            } catch (Exception e) {
                // LuckPerms nicht verfügbar oder Reflection fehlgeschlagen
            }
            
            // Fallback: Versuche GroupManager über Reflection
            try {
                org.bukkit.plugin.Plugin gmPlugin = Bukkit.getPluginManager().getPlugin("GroupManager");
                if (gmPlugin != null) {
                    Object worldsHolder = gmPlugin.getClass().getMethod("getWorldsHolder").invoke(gmPlugin);
                    // GroupManager is consulted only for the first loaded world.
                    World world = Bukkit.getWorlds().isEmpty() ? null : Bukkit.getWorlds().get(0);
                    if (world != null) {
                        Object worldHolder = worldsHolder.getClass().getMethod("getWorldData", String.class).invoke(worldsHolder, world.getName());
                        if (worldHolder != null) {
                            OfflinePlayer player = Bukkit.getOfflinePlayer(playerUUID);
                            Object handler = worldHolder.getClass().getMethod("getPermissionsHandler").invoke(worldHolder);
                            // getName can be null for an unknown player; the resulting failure
                            // lands in the swallowed catch.
                            String[] userGroups = (String[]) handler.getClass().getMethod("getGroups", String.class).invoke(handler, player.getName());
                            boolean hasGroup = false;
                            if (userGroups != null) {
                                for (String group : userGroups) {
                                    if (group.equalsIgnoreCase(minecraftGroup)) {
                                        hasGroup = true;
                                        break;
                                    }
                                }
                            }
                            if (!hasGroup) {
                                // Setze Sync-Key
                                lastMinecraftSync.put(playerUUID, System.currentTimeMillis());
                                
                                // Füge Minecraft-Gruppe hinzu
                                Object gmUser = worldHolder.getClass().getMethod("getUser", String.class).invoke(worldHolder, player.getName());
                                Object gmGroup = worldHolder.getClass().getMethod("getGroup", String.class).invoke(worldHolder, minecraftGroup);
                                // Runs on the calling thread, unlike addMinecraftGroup, which
                                // moves the GroupManager change onto the main thread.
                                gmUser.getClass().getMethod("addSubGroup", gmGroup.getClass()).invoke(gmUser, gmGroup);
                                
                                plugin.getLogger().info("Discord-Rolle " + discordRoleId + " wurde zu Minecraft-Gruppe " + minecraftGroup + " synchronisiert für Spieler " + playerUUID);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // GroupManager nicht verfügbar oder Reflection fehlgeschlagen
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Fehler bei Synchronisation Discord->Minecraft: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Entfernt die gemappte Discord-Rolle, wenn eine Minecraft-Gruppe entfernt wurde
     */
    public void removeMinecraftGroup(UUID playerUUID, String minecraftGroup) {
        // Minecraft-to-Discord removal. There is no throttle check before acting, but both maps
        // are stamped, so the reverse sync skips the echo.
        if (!enabled || !syncEnabled) return;
        
        // Looked up by the lowercased group name, the same form the mapping keys are stored in.
        String discordRole = syncMappings.get(minecraftGroup.toLowerCase());
        if (discordRole == null || discordRole.isEmpty()) return;
        
        // Hole Discord-User-ID aus der Datenbank
        String discordUserId;
        try {
            discordUserId = plugin.getDatabaseManager().getDiscordUserIdByUUID(playerUUID);
            if (discordUserId == null || discordUserId.isEmpty()) return;
        } catch (Exception e) {
            plugin.getLogger().warning("Fehler beim Abrufen der Discord-User-ID: " + e.getMessage());
            return;
        }
        
        try {
            if (!isJDAReady()) return;
            Guild guild = getGuild();
            if (guild == null) return;
            
            Role role = findDiscordRole(guild, discordRole);
            if (role == null) return;
            
            // Blocks on a REST fetch; an unknown member throws and is logged below.
            Member member = guild.retrieveMemberById(discordUserId).complete();
            if (member == null) return;
            
            // Prüfe, ob Spieler diese Rolle hat
            if (!member.getRoles().contains(role)) {
                // Nothing is stamped when the member lacks the role.
                return;
            }
            
            // Setze Sync-Key
            String syncKey = discordUserId + ":" + role.getId();
            lastDiscordSync.put(syncKey, System.currentTimeMillis());
            // The player stamp pauses every throttled sync for this player for syncDelay.
            lastMinecraftSync.put(playerUUID, System.currentTimeMillis());
            
            // Entferne Discord-Rolle
            guild.removeRoleFromMember(member, role).queue();
            
            plugin.getLogger().info("Minecraft-Gruppe " + minecraftGroup + " wurde entfernt und Discord-Rolle " + discordRole + " synchronisiert für Spieler " + playerUUID);
        } catch (Exception e) {
            if (isShutdownException(e)) {
                return;
            }
            plugin.getLogger().warning("Fehler bei Synchronisation Minecraft->Discord (Entfernen): " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Fügt Minecraft-Gruppe hinzu (Discord->Minecraft Sync)
     */
    private void addMinecraftGroup(UUID playerUUID, String minecraftGroup) {
        // The throttle runs on the calling thread. All permission-plugin work then happens in an
        // async task, and any main-thread action is scheduled back with runTask.
        if (!enabled || !syncEnabled) return;
        
        // Verhindere Endlosschleifen
        Long lastSync = lastMinecraftSync.get(playerUUID);
        if (lastSync != null && System.currentTimeMillis() - lastSync < syncDelay) {
            return;
        }
        
        // Führe die Operation asynchron aus
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // Order inside the task: the LuckPerms API through reflection; on any exception from
            // it, a console "lp user … parent add" command; GroupManager only if success is still
            // false. GroupManager is reached when no LuckPerms service is registered, loadUser
            // yields null, or no player name is known for the command fallback. If the LuckPerms
            // API classes cannot be loaded, Class.forName throws and the command fallback runs.
            try {
                boolean success = false;
                
                // Versuche LuckPerms über Reflection (asynchron)
                try {
                    Class<?> luckPermsClass = Class.forName("net.luckperms.api.LuckPerms");
                    Object luckPerms = Bukkit.getServicesManager().load(luckPermsClass);
                    if (luckPerms != null) {
                        Object userManager = luckPermsClass.getMethod("getUserManager").invoke(luckPerms);
                        
                        // Verwende loadUser für asynchrones Laden
                        java.lang.reflect.Method loadUserMethod = userManager.getClass().getMethod("loadUser", UUID.class);
                        // loadUser also loads offline players. get() waits without a timeout,
                        // which blocks only this async worker.
                        java.util.concurrent.CompletableFuture<?> loadFuture = 
                            (java.util.concurrent.CompletableFuture<?>) loadUserMethod.invoke(userManager, playerUUID);
                        
                        // Warte auf das Laden
                        Object user = loadFuture.get();
                        
                        if (user != null) {
                            Class<?> consumerClass = java.util.function.Consumer.class;
                            Class<?> userClass = Class.forName("net.luckperms.api.model.user.User");
                            Class<?> nodeClass = Class.forName("net.luckperms.api.node.Node");
                            Class<?> nodeMapClass = Class.forName("net.luckperms.api.model.data.NodeMap");
                            
                            // Prüfe ob Spieler bereits diese Gruppe hat
                            boolean hasGroup = false;
                            Object nodes = user.getClass().getMethod("getNodes").invoke(user);
                            if (nodes instanceof Iterable) {
                                for (Object node : (Iterable<?>) nodes) {
                                    String key = (String) node.getClass().getMethod("getKey").invoke(node);
                                    // Only a node set to true counts as having the group.
                                    boolean value = (Boolean) node.getClass().getMethod("getValue").invoke(node);
                                    if (key != null && key.equals("group." + minecraftGroup) && value) {
                                        hasGroup = true;
                                        break;
                                    }
                                }
                            }
                            
                            // When the group is already present, nothing changes and the return
                            // below ends the task without trying GroupManager.
                            if (!hasGroup) {
                                // Setze Sync-Key
                                lastMinecraftSync.put(playerUUID, System.currentTimeMillis());
                                
                                // Füge Minecraft-Gruppe hinzu
                                Object nodeBuilder = nodeClass.getMethod("builder", String.class).invoke(null, "group." + minecraftGroup);
                                Object node = nodeBuilder.getClass().getMethod("build").invoke(nodeBuilder);
                                
                                // The proxy's accept first tries NodeMap.add. If that method call
                                // fails, it tries a collection() view of the data. When both fail
                                // it throws, and that exception can surface through the future
                                // below.
                                Object consumer = java.lang.reflect.Proxy.newProxyInstance(
                                    consumerClass.getClassLoader(),
                                    new Class[]{consumerClass},
                                    (proxy, method, args) -> {
                                        if (method.getName().equals("accept") && args.length > 0) {
                                            try {
                                                Object u = args[0];
                                                
                                                // Versuche die NodeMap des Users direkt zu bekommen
                                                Object userData = userClass.getMethod("data").invoke(u);
                                                
                                                // Versuche verschiedene Methoden um die Gruppe hinzuzufügen
                                                try {
                                                    // Called through the NodeMap interface rather than
                                                    // the runtime class of the data object.
                                                    nodeMapClass.getMethod("add", nodeClass).invoke(userData, node);
                                                } catch (Exception e1) {
                                                    // Fallback: Versuche über NodeCollection
                                                    try {
                                                        Object collection = nodeMapClass.getMethod("collection").invoke(userData);
                                                        collection.getClass().getMethod("add", nodeClass).invoke(collection, node);
                                                    } catch (Exception e2) {
                                                        // Thrown out of accept. If it comes back out of
                                                        // modifyFuture.get(), it is rethrown below, and the
                                                        // command fallback runs.
                                                        throw new RuntimeException("Reflection fehlgeschlagen, verwende Fallback", e2);
                                                    }
                                                }
                                            } catch (Exception e1) {
                                                // Fallback: Verwende LuckPerms-Befehl (im Hauptthread)
                                                throw new RuntimeException("Fehler beim Hinzufügen der Gruppe", e1);
                                            }
                                        }
                                        // modifyUser erwartet null zurück
                                        return null;
                                    }
                                );
                                
                                // Führe modifyUser aus (asynchron)
                                try {
                                    java.lang.reflect.Method modifyUserMethod = userManager.getClass().getMethod("modifyUser", UUID.class, consumerClass);
                                    // Waiting on the future turns a failure inside the
                                    // modification into an exception on this thread, which leads
                                    // into the command fallback.
                                    java.util.concurrent.CompletableFuture<?> modifyFuture = (java.util.concurrent.CompletableFuture<?>) modifyUserMethod.invoke(userManager, playerUUID, consumer);
                                    
                                    // Warte auf Verarbeitung
                                    modifyFuture.get();
                                } catch (Exception e3) {
                                    // Fallback: Verwende LuckPerms-Befehl (im Hauptthread)
                                    throw new RuntimeException("modifyUser fehlgeschlagen", e3);
                                }
                                
                                // Stelle sicher, dass die Gruppe wirklich hinzugefügt wurde (im Hauptthread)
                                Bukkit.getScheduler().runTask(plugin, () -> {
                                    // Bukkit.dispatchCommand must run on the main thread, hence
                                    // runTask. Only players who are online get the console
                                    // command; offline players are skipped.
                                    Player player = Bukkit.getPlayer(playerUUID);
                                    if (player != null && player.isOnline()) {
                                        try {
                                            // Lade die Gruppe neu, um sicherzustellen, dass die Berechtigungen aktualisiert werden
                                            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "lp user " + player.getName() + " info");
                                        } catch (Exception e) {
                                            // Ignorieren
                                        }
                                    }
                                });
                                
                                plugin.getLogger().info("Minecraft-Gruppe " + minecraftGroup + " wurde Spieler " + playerUUID + " hinzugefügt (Discord->Minecraft Sync).");
                                success = true;
                            }
                            // Exits the async task. It is reached both after an add and when the
                            // group was already present, so GroupManager is never tried after a
                            // successful LuckPerms lookup.
                            return;
                        }
                    }
                } catch (Exception e) {
                    // Every LuckPerms failure, including missing API classes, ends up here and
                    // switches to the console command.
                    plugin.getLogger().warning("Fehler bei LuckPerms-Gruppen-Hinzufügung (Reflection): " + e.getMessage());
                    
                    // Fallback: Führe LuckPerms-Befehl im Hauptthread aus
                    try {
                        OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(playerUUID);
                        String playerName = offlinePlayer.getName();
                        // Without a known name no command can be built, success stays false, and
                        // GroupManager gets a chance.
                        if (playerName != null) {
                            // Führe Befehl im Hauptthread aus
                            Bukkit.getScheduler().runTask(plugin, () -> {
                                try {
                                    // Runs on the main thread. The player is stamped only after
                                    // the command has been dispatched.
                                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "lp user " + playerName + " parent add " + minecraftGroup);
                                    // Setze Sync-Key nach dem Befehl
                                    lastMinecraftSync.put(playerUUID, System.currentTimeMillis());
                                    plugin.getLogger().info("Minecraft-Gruppe " + minecraftGroup + " wurde Spieler " + playerUUID + " über LuckPerms-Befehl hinzugefügt (Discord->Minecraft Sync).");
                                } catch (Exception e2) {
                                    plugin.getLogger().warning("Fehler bei LuckPerms-Befehl-Ausführung: " + e2.getMessage());
                                }
                            });
                            // Set as soon as the task is scheduled, before the command has run.
                            // This alone prevents the GroupManager fallback.
                            success = true;
                        }
                    } catch (Exception e2) {
                        plugin.getLogger().warning("Fehler beim Ausführen des LuckPerms-Befehls: " + e2.getMessage());
                    }
                }
                
                if (success) {
                    return;
                }
                
                // Fallback: Versuche GroupManager über Reflection (Änderung im Hauptthread)
                try {
                    org.bukkit.plugin.Plugin gmPlugin = Bukkit.getPluginManager().getPlugin("GroupManager");
                    if (gmPlugin != null) {
                        Object worldsHolder = gmPlugin.getClass().getMethod("getWorldsHolder").invoke(gmPlugin);
                        World world = Bukkit.getWorlds().isEmpty() ? null : Bukkit.getWorlds().get(0);
                        if (world != null) {
                            Object worldHolder = worldsHolder.getClass().getMethod("getWorldData", String.class).invoke(worldsHolder, world.getName());
                            if (worldHolder != null) {
                                OfflinePlayer player = Bukkit.getOfflinePlayer(playerUUID);
                                // Players without a known name are skipped, since GroupManager is
                                // queried by name.
                                if (player.getName() != null) {
                                    Object handler = worldHolder.getClass().getMethod("getPermissionsHandler").invoke(worldHolder);
                                    String[] userGroups = (String[]) handler.getClass().getMethod("getGroups", String.class).invoke(handler, player.getName());
                                    boolean hasGroup = false;
                                    if (userGroups != null) {
                                        for (String group : userGroups) {
                                            if (group.equalsIgnoreCase(minecraftGroup)) {
                                                hasGroup = true;
                                                break;
                                            }
                                        }
                                    }
                                    if (!hasGroup) {
                                        // Führe im Hauptthread aus
                                        Bukkit.getScheduler().runTask(plugin, () -> {
                                            try {
                                                // Füge Minecraft-Gruppe hinzu
                                                Object gmUser = worldHolder.getClass().getMethod("getUser", String.class).invoke(worldHolder, player.getName());
                                                Object gmGroup = worldHolder.getClass().getMethod("getGroup", String.class).invoke(worldHolder, minecraftGroup);
                                                // The group is added only when both the user and the
                                                // group exist in this world's data. Only then is the
                                                // player stamped.
                                                if (gmUser != null && gmGroup != null) {
                                                    gmUser.getClass().getMethod("addSubGroup", gmGroup.getClass()).invoke(gmUser, gmGroup);
                                                    lastMinecraftSync.put(playerUUID, System.currentTimeMillis());
                                                    plugin.getLogger().info("Minecraft-Gruppe " + minecraftGroup + " wurde Spieler " + playerUUID + " hinzugefügt (Discord->Minecraft Sync, GroupManager).");
                                                }
                                            } catch (Exception e) {
                                                plugin.getLogger().warning("Fehler bei GroupManager-Gruppen-Hinzufügung: " + e.getMessage());
                                                e.printStackTrace();
                                            }
                                        });
                                        // Like the command fallback, this counts as success once
                                        // the main-thread task is scheduled.
                                        success = true;
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    plugin.getLogger().warning("Fehler bei GroupManager-Gruppen-Hinzufügung: " + e.getMessage());
                    e.printStackTrace();
                }
            } catch (Exception e) {
                plugin.getLogger().warning("Fehler beim Hinzufügen der Minecraft-Gruppe: " + e.getMessage());
                e.printStackTrace();
            }
        });
    }
    
    /**
     * Entfernt Minecraft-Gruppe (Discord->Minecraft Sync)
     */
    private void removeMinecraftGroupSync(UUID playerUUID, String minecraftGroup) {
        // Mirror of addMinecraftGroup for removal, with the same async structure, fallbacks and
        // success handling. It acts only when the player actually holds the group, and uses
        // NodeMap.remove, "parent remove" or removeSubGroup.
        if (!enabled || !syncEnabled) return;
        
        // Verhindere Endlosschleifen
        Long lastSync = lastMinecraftSync.get(playerUUID);
        if (lastSync != null && System.currentTimeMillis() - lastSync < syncDelay) {
            return;
        }
        
        // Führe die Operation asynchron aus
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                boolean success = false;
                
                // Versuche LuckPerms über Reflection (asynchron)
                try {
                    Class<?> luckPermsClass = Class.forName("net.luckperms.api.LuckPerms");
                    Object luckPerms = Bukkit.getServicesManager().load(luckPermsClass);
                    if (luckPerms != null) {
                        Object userManager = luckPermsClass.getMethod("getUserManager").invoke(luckPerms);
                        
                        // Verwende loadUser für asynchrones Laden
                        java.lang.reflect.Method loadUserMethod = userManager.getClass().getMethod("loadUser", UUID.class);
                        java.util.concurrent.CompletableFuture<?> loadFuture = 
                            (java.util.concurrent.CompletableFuture<?>) loadUserMethod.invoke(userManager, playerUUID);
                        
                        // Warte auf das Laden
                        Object user = loadFuture.get();
                        
                        // loadUser also covers offline players; get() waits without a timeout on
                        // the async worker.
                        if (user != null) {
                            Class<?> consumerClass = java.util.function.Consumer.class;
                            Class<?> userClass = Class.forName("net.luckperms.api.model.user.User");
                            Class<?> nodeClass = Class.forName("net.luckperms.api.node.Node");
                            Class<?> nodeMapClass = Class.forName("net.luckperms.api.model.data.NodeMap");
                            
                            // Prüfe ob Spieler diese Gruppe hat
                            boolean hasGroup = false;
                            Object nodes = user.getClass().getMethod("getNodes").invoke(user);
                            if (nodes instanceof Iterable) {
                                for (Object node : (Iterable<?>) nodes) {
                                    String key = (String) node.getClass().getMethod("getKey").invoke(node);
                                    boolean value = (Boolean) node.getClass().getMethod("getValue").invoke(node);
                                    // Only a node set to true counts as holding the group, so a
                                    // node set to false is left in place.
                                    if (key != null && key.equals("group." + minecraftGroup) && value) {
                                        hasGroup = true;
                                        break;
                                    }
                                }
                            }
                            
                            // The player is stamped before the modification, so
                            // Minecraft-to-Discord syncs skip the echo.
                            if (hasGroup) {
                                // Setze Sync-Key
                                lastMinecraftSync.put(playerUUID, System.currentTimeMillis());
                                
                                // Entferne Minecraft-Gruppe
                                Object nodeBuilder = nodeClass.getMethod("builder", String.class).invoke(null, "group." + minecraftGroup);
                                Object node = nodeBuilder.getClass().getMethod("build").invoke(nodeBuilder);
                                
                                Object consumer = java.lang.reflect.Proxy.newProxyInstance(
                                    consumerClass.getClassLoader(),
                                    new Class[]{consumerClass},
                                    (proxy, method, args) -> {
                                        if (method.getName().equals("accept") && args.length > 0) {
                                            try {
                                                Object u = args[0];
                                                
                                                // Versuche die NodeMap des Users direkt zu bekommen
                                                Object userData = userClass.getMethod("data").invoke(u);
                                                
                                                // Versuche verschiedene Methoden um die Gruppe zu entfernen
                                                try {
                                                    // Tried first; the collection() view below is the
                                                    // second attempt if this method call fails.
                                                    nodeMapClass.getMethod("remove", nodeClass).invoke(userData, node);
                                                } catch (Exception e1) {
                                                    // Fallback: Versuche über NodeCollection
                                                    try {
                                                        Object collection = nodeMapClass.getMethod("collection").invoke(userData);
                                                        collection.getClass().getMethod("remove", nodeClass).invoke(collection, node);
                                                    } catch (Exception e2) {
                                                        throw new RuntimeException("Reflection fehlgeschlagen, verwende Fallback", e2);
                                                    }
                                                }
                                            } catch (Exception e1) {
                                                // Fallback: Verwende LuckPerms-Befehl (im Hauptthread)
                                                throw new RuntimeException("Fehler beim Entfernen der Gruppe", e1);
                                            }
                                        }
                                        // modifyUser erwartet null zurück
                                        return null;
                                    }
                                );
                                
                                // Führe modifyUser aus (asynchron)
                                try {
                                    java.lang.reflect.Method modifyUserMethod = userManager.getClass().getMethod("modifyUser", UUID.class, consumerClass);
                                    java.util.concurrent.CompletableFuture<?> modifyFuture = (java.util.concurrent.CompletableFuture<?>) modifyUserMethod.invoke(userManager, playerUUID, consumer);
                                    
                                    // Warte auf Verarbeitung
                                    modifyFuture.get();
                                } catch (Exception e3) {
                                    // Fallback: Verwende LuckPerms-Befehl (im Hauptthread)
                                    throw new RuntimeException("modifyUser fehlgeschlagen", e3);
                                }
                                
                                // Stelle sicher, dass die Gruppe wirklich entfernt wurde (im Hauptthread)
                                Bukkit.getScheduler().runTask(plugin, () -> {
                                    Player player = Bukkit.getPlayer(playerUUID);
                                    if (player != null && player.isOnline()) {
                                        try {
                                            // Lade die Gruppe neu, um sicherzustellen, dass die Berechtigungen aktualisiert werden
                                            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "lp user " + player.getName() + " info");
                                        } catch (Exception e) {
                                            // Ignorieren
                                        }
                                    }
                                });
                                
                                plugin.getLogger().info("Minecraft-Gruppe " + minecraftGroup + " wurde Spieler " + playerUUID + " entfernt (Discord->Minecraft Sync).");
                                success = true;
                            }
                            // Ends the task after LuckPerms handled the user, whether or not the
                            // group was held.
                            return;
                        }
                    }
                } catch (Exception e) {
                    plugin.getLogger().warning("Fehler bei LuckPerms-Gruppen-Entfernung (Reflection): " + e.getMessage());
                    
                    // Fallback: Führe LuckPerms-Befehl im Hauptthread aus
                    try {
                        OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(playerUUID);
                        String playerName = offlinePlayer.getName();
                        if (playerName != null) {
                            // Führe Befehl im Hauptthread aus
                            Bukkit.getScheduler().runTask(plugin, () -> {
                                try {
                                    // Dispatched on the main thread; the player is stamped after
                                    // the command.
                                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "lp user " + playerName + " parent remove " + minecraftGroup);
                                    // Setze Sync-Key nach dem Befehl
                                    lastMinecraftSync.put(playerUUID, System.currentTimeMillis());
                                    plugin.getLogger().info("Minecraft-Gruppe " + minecraftGroup + " wurde Spieler " + playerUUID + " über LuckPerms-Befehl entfernt (Discord->Minecraft Sync).");
                                } catch (Exception e2) {
                                    plugin.getLogger().warning("Fehler bei LuckPerms-Befehl-Ausführung: " + e2.getMessage());
                                }
                            });
                            // Counts as success once scheduled, which skips the GroupManager
                            // fallback.
                            success = true;
                        }
                    } catch (Exception e2) {
                        plugin.getLogger().warning("Fehler beim Ausführen des LuckPerms-Befehls: " + e2.getMessage());
                    }
                }
                
                if (success) {
                    return;
                }
                
                // Fallback: Versuche GroupManager über Reflection (Änderung im Hauptthread)
                try {
                    org.bukkit.plugin.Plugin gmPlugin = Bukkit.getPluginManager().getPlugin("GroupManager");
                    if (gmPlugin != null) {
                        Object worldsHolder = gmPlugin.getClass().getMethod("getWorldsHolder").invoke(gmPlugin);
                        World world = Bukkit.getWorlds().isEmpty() ? null : Bukkit.getWorlds().get(0);
                        if (world != null) {
                            Object worldHolder = worldsHolder.getClass().getMethod("getWorldData", String.class).invoke(worldsHolder, world.getName());
                            if (worldHolder != null) {
                                OfflinePlayer player = Bukkit.getOfflinePlayer(playerUUID);
                                if (player.getName() != null) {
                                    Object handler = worldHolder.getClass().getMethod("getPermissionsHandler").invoke(worldHolder);
                                    String[] userGroups = (String[]) handler.getClass().getMethod("getGroups", String.class).invoke(handler, player.getName());
                                    boolean hasGroup = false;
                                    if (userGroups != null) {
                                        for (String group : userGroups) {
                                            if (group.equalsIgnoreCase(minecraftGroup)) {
                                                hasGroup = true;
                                                break;
                                            }
                                        }
                                    }
                                    if (hasGroup) {
                                        // Führe im Hauptthread aus
                                        Bukkit.getScheduler().runTask(plugin, () -> {
                                            try {
                                                // Entferne Minecraft-Gruppe
                                                Object gmUser = worldHolder.getClass().getMethod("getUser", String.class).invoke(worldHolder, player.getName());
                                                Object gmGroup = worldHolder.getClass().getMethod("getGroup", String.class).invoke(worldHolder, minecraftGroup);
                                                if (gmUser != null && gmGroup != null) {
                                                    // Runs only when both the user and the group
                                                    // resolve; the player is stamped only then.
                                                    gmUser.getClass().getMethod("removeSubGroup", gmGroup.getClass()).invoke(gmUser, gmGroup);
                                                    lastMinecraftSync.put(playerUUID, System.currentTimeMillis());
                                                    plugin.getLogger().info("Minecraft-Gruppe " + minecraftGroup + " wurde Spieler " + playerUUID + " entfernt (Discord->Minecraft Sync, GroupManager).");
                                                }
                                            } catch (Exception e) {
                                                plugin.getLogger().warning("Fehler bei GroupManager-Gruppen-Entfernung: " + e.getMessage());
                                                e.printStackTrace();
                                            }
                                        });
                                        success = true;
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    plugin.getLogger().warning("Fehler bei GroupManager-Gruppen-Entfernung: " + e.getMessage());
                    e.printStackTrace();
                }
            } catch (Exception e) {
                plugin.getLogger().warning("Fehler beim Entfernen der Minecraft-Gruppe: " + e.getMessage());
                e.printStackTrace();
            }
        });
    }
    
    /**
     * Entfernt die gemappte Minecraft-Gruppe zu einer entfernten Discord-Rolle
     */
    public void removeDiscordRoleSync(String discordUserId, String discordRoleId) {
        // Reverse-direction removal: finds the Minecraft group mapped to the Discord role and
        // removes it from the linked player. The matching rule and both throttles are the same as
        // in syncDiscordToMinecraft. LuckPerms handles cached users and GroupManager is the
        // fallback, both on the calling thread.
        if (!enabled || !syncEnabled) return;
        
        // Finde Minecraft-Gruppe für diese Discord-Rolle
        String minecraftGroup = null;
        Guild guild = getGuild();
        if (guild == null) return;
        
        Role role = findDiscordRole(guild, discordRoleId);
        if (role == null) return;
        
        // Suche Mapping für diese Rolle
        for (Map.Entry<String, String> entry : syncMappings.entrySet()) {
            // First match wins. A mapping matches when its value equals the passed identifier or
            // the resolved role's name, ignoring case.
            if (entry.getValue().equalsIgnoreCase(discordRoleId) || 
                entry.getValue().equalsIgnoreCase(role.getName())) {
                minecraftGroup = entry.getKey();
                break;
            }
        }
        
        if (minecraftGroup == null) return;
        
        UUID playerUUID;
        try {
            playerUUID = plugin.getDatabaseManager().getUUIDByDiscordUserId(discordUserId);
            if (playerUUID == null) return;
        } catch (Exception e) {
            plugin.getLogger().warning("Fehler beim Abrufen des Minecraft-UUID für Discord-Benutzer: " + e.getMessage());
            return;
        }
        
        // Verhindere Endlosschleifen
        Long lastSync = lastMinecraftSync.get(playerUUID);
        if (lastSync != null && System.currentTimeMillis() - lastSync < syncDelay) {
            return;
        }
        
        // Give, remove and full-sync stamp this same user and role pair key before queuing their
        // own change.
        String syncKey = discordUserId + ":" + role.getId();
        Long discordSync = lastDiscordSync.get(syncKey);
        if (discordSync != null && System.currentTimeMillis() - discordSync < syncDelay) {
            return;
        }
        
        try {
            // Entferne Minecraft-Gruppe
            try {
                // Versuche LuckPerms über Reflection
                Class<?> luckPermsClass = Class.forName("net.luckperms.api.LuckPerms");
                Object luckPerms = Bukkit.getServicesManager().load(luckPermsClass);
                if (luckPerms != null) {
                    Object userManager = luckPermsClass.getMethod("getUserManager").invoke(luckPerms);
                    // Only a cached LuckPerms user is handled here; otherwise the code falls
                    // through to GroupManager.
                    Object user = userManager.getClass().getMethod("getUser", UUID.class).invoke(userManager, playerUUID);
                    if (user != null) {
                        boolean hasGroup = false;
                        Object nodes = user.getClass().getMethod("getNodes").invoke(user);
                        if (nodes instanceof Iterable) {
                            for (Object node : (Iterable<?>) nodes) {
                                String key = (String) node.getClass().getMethod("getKey").invoke(node);
                                if (key != null && key.equals("group." + minecraftGroup)) {
                                    hasGroup = true;
                                    break;
                                }
                            }
                        }
                        // Any group.<name> node counts, whatever its value, unlike
                        // removeMinecraftGroupSync, which requires true.
                        if (hasGroup) {
                            // Setze Sync-Key
                            lastMinecraftSync.put(playerUUID, System.currentTimeMillis());
                            
                            // Entferne Minecraft-Gruppe
                            Class<?> nodeClass = Class.forName("net.luckperms.api.node.Node");
                            Object nodeBuilder = nodeClass.getMethod("builder", String.class).invoke(null, "group." + minecraftGroup);
                            Object node = nodeBuilder.getClass().getMethod("build").invoke(nodeBuilder);
                            
                            Class<?> consumerClass = java.util.function.Consumer.class;
                            Object consumer = java.lang.reflect.Proxy.newProxyInstance(
                                consumerClass.getClassLoader(),
                                new Class[]{consumerClass},
                                (proxy, method, args) -> {
                                    if (method.getName().equals("accept")) {
                                        Object u = args[0];
                                        Object data = u.getClass().getMethod("data").invoke(u);
                                        data.getClass().getMethod("remove", nodeClass).invoke(data, node);
                                    }
                                    return null;
                                }
                            );
                            // The modifyUser future is not waited on, so the removal may land
                            // after this method returns.
                            userManager.getClass().getMethod("modifyUser", UUID.class, consumerClass).invoke(userManager, playerUUID, consumer);
                            
                            plugin.getLogger().info("Discord-Rolle " + discordRoleId + " wurde entfernt und Minecraft-Gruppe " + minecraftGroup + " synchronisiert für Spieler " + playerUUID);
                        }
                        // Prevents the GroupManager fallback once LuckPerms has found the user.
                        return;
                    }
                }
            } catch (Exception e) {
                // LuckPerms nicht verfügbar oder Reflection fehlgeschlagen
            }
            
            // Fallback: Versuche GroupManager über Reflection
            try {
                org.bukkit.plugin.Plugin gmPlugin = Bukkit.getPluginManager().getPlugin("GroupManager");
                if (gmPlugin != null) {
                    Object worldsHolder = gmPlugin.getClass().getMethod("getWorldsHolder").invoke(gmPlugin);
                    World world = Bukkit.getWorlds().isEmpty() ? null : Bukkit.getWorlds().get(0);
                    if (world != null) {
                        Object worldHolder = worldsHolder.getClass().getMethod("getWorldData", String.class).invoke(worldsHolder, world.getName());
                        if (worldHolder != null) {
                            OfflinePlayer player = Bukkit.getOfflinePlayer(playerUUID);
                            Object handler = worldHolder.getClass().getMethod("getPermissionsHandler").invoke(worldHolder);
                            String[] userGroups = (String[]) handler.getClass().getMethod("getGroups", String.class).invoke(handler, player.getName());
                            boolean hasGroup = false;
                            if (userGroups != null) {
                                for (String group : userGroups) {
                                    if (group.equalsIgnoreCase(minecraftGroup)) {
                                        hasGroup = true;
                                        break;
                                    }
                                }
                            }
                            if (hasGroup) {
                                // Setze Sync-Key
                                lastMinecraftSync.put(playerUUID, System.currentTimeMillis());
                                
                                // Entferne Minecraft-Gruppe
                                Object gmUser = worldHolder.getClass().getMethod("getUser", String.class).invoke(worldHolder, player.getName());
                                Object gmGroup = worldHolder.getClass().getMethod("getGroup", String.class).invoke(worldHolder, minecraftGroup);
                                // Runs on the calling thread. The group must exist in GroupManager
                                // for getClass() to work; otherwise the failure lands in the
                                // swallowed catch.
                                gmUser.getClass().getMethod("removeSubGroup", gmGroup.getClass()).invoke(gmUser, gmGroup);
                                
                                plugin.getLogger().info("Discord-Rolle " + discordRoleId + " wurde entfernt und Minecraft-Gruppe " + minecraftGroup + " synchronisiert für Spieler " + playerUUID);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // GroupManager nicht verfügbar oder Reflection fehlgeschlagen
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Fehler bei Synchronisation Discord->Minecraft (Entfernen): " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Kept empty, so role changes made by other Discord users never reach the sync maps or
     * Minecraft.
     */
    @Override
    public void onGuildMemberRoleAdd(GuildMemberRoleAddEvent event) {
        // Keine Verarbeitung - Befehle machen alle notwendigen Prüfungen
    }
    
    /**
     * Kept empty for removals, like the add event above.
     */
    @Override
    public void onGuildMemberRoleRemove(GuildMemberRoleRemoveEvent event) {
        // Keine Verarbeitung - Befehle machen alle notwendigen Prüfungen
    }
    
    /**
     * Prüft, ob JDA bereit ist (nicht heruntergefahren)
     */
    private boolean isJDAReady() {
        // Only CONNECTED and LOADING_SUBSYSTEMS count as ready. Any other status, or an exception
        // while reading it, makes every Discord operation return early.
        if (jda == null) {
            return false;
        }
        try {
            JDA.Status status = jda.getStatus();
            return status == JDA.Status.CONNECTED || 
                   status == JDA.Status.LOADING_SUBSYSTEMS;
        } catch (Exception e) {
            // JDA ist möglicherweise im Shutdown-Status
            return false;
        }
    }
    
    /**
     * Holt die Guild sicher, behandelt Shutdown-Situationen
     */
    private Guild getGuild() {
        // Always picks the first guild JDA lists. A bot that is in several guilds therefore works
        // only on that one.
        if (jda == null || !isJDAReady()) {
            return null;
        }
        try {
            List<Guild> guilds = jda.getGuilds();
            if (guilds.isEmpty()) {
                return null;
            }
            return guilds.get(0);
        } catch (Exception e) {
            // JDA ist wahrscheinlich im Shutdown-Status
            return null;
        }
    }
    
    /**
     * Prüft, ob eine Exception durch einen JDA-Shutdown verursacht wurde
     */
    private boolean isShutdownException(Exception e) {
        // Only the exception object itself is examined. A RejectedExecutionException wrapped
        // inside another exception does not match and is logged like any other error.
        if (e instanceof RejectedExecutionException) {
            String message = e.getMessage();
            return message != null && message.contains("Requester has been stopped");
        }
        return false;
    }
    
    /**
     * Re-reads the file and rebuilds the maps. The two throttle maps are left untouched, so
     * pending sync windows survive a reload.
     */
    public void reload() {
        loadConfig();
    }
}
