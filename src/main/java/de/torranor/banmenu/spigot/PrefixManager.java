/*
 * Looks up a player's chat prefix from LuckPerms or GroupManager, reaching both only through
 * reflection so neither is needed at compile time. The constructor records once which of the two
 * is installed. getPrefix tries LuckPerms first and GroupManager second, returning the first
 * non-empty prefix with & color codes translated, and an empty string otherwise. Any reflection
 * failure is caught and treated as no prefix, so a failed lookup falls through to the next source
 * instead of throwing.
 */
package de.torranor.banmenu.spigot;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class PrefixManager {

    private BanMenu plugin;
    /**
     * Both flags are set once at construction, so a permission plugin loaded later is not seen.
     */
    private boolean luckPermsEnabled = false;
    private boolean groupManagerEnabled = false;

    public PrefixManager(BanMenu plugin) {
        this.plugin = plugin;
        checkPlugins();
    }

    private void checkPlugins() {
        if (Bukkit.getPluginManager().getPlugin("LuckPerms") != null) {
            luckPermsEnabled = true;
            plugin.getLogger().info("LuckPerms gefunden - Prefix-Unterstützung aktiviert");
        }
        if (Bukkit.getPluginManager().getPlugin("GroupManager") != null) {
            groupManagerEnabled = true;
            plugin.getLogger().info("GroupManager gefunden - Prefix-Unterstützung aktiviert");
        }
    }

    /**
     * Never returns null: a null UUID, no installed plugin or an empty prefix all give an empty
     * string.
     */
    public String getPrefix(UUID uuid) {
        if (uuid == null) {
            return "";
        }

        // Try LuckPerms first
        if (luckPermsEnabled) {
            String prefix = getLuckPermsPrefix(uuid);
            if (prefix != null && !prefix.isEmpty()) {
                return prefix;
            }
        }

        // Try GroupManager
        if (groupManagerEnabled) {
            String prefix = getGroupManagerPrefix(uuid);
            if (prefix != null && !prefix.isEmpty()) {
                return prefix;
            }
        }

        return "";
    }

    public String getPrefixByName(String playerName) {
        if (playerName == null || playerName.isEmpty()) {
            return "";
        }

        // Get UUID from player name
        Player player = Bukkit.getPlayer(playerName);
        // An online player is matched by name first; otherwise the offline lookup supplies the
        // UUID.
        if (player != null) {
            return getPrefix(player.getUniqueId());
        }

        // Try offline player
        OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(playerName);
        if (offlinePlayer != null) {
            return getPrefix(offlinePlayer.getUniqueId());
        }

        return "";
    }

    private String getLuckPermsPrefix(UUID uuid) {
        try {
            Class<?> apiClass = Class.forName("net.luckperms.api.LuckPerms");
            // getRegistration returns null when no LuckPerms service is registered, and calling
            // getProvider on it then throws a NullPointerException, which the catch below turns
            // into null.
            Object luckPerms = Bukkit.getServicesManager().getRegistration(apiClass).getProvider();
            if (luckPerms == null) {
                return null;
            }

            Object userManager = apiClass.getMethod("getUserManager").invoke(luckPerms);
            Object user = userManager.getClass().getMethod("getUser", UUID.class).invoke(userManager, uuid);
            if (user == null) {
                return null;
            }

            Object cachedData = user.getClass().getMethod("getCachedData").invoke(user);
            Class<?> queryOptionsClass = Class.forName("net.luckperms.api.query.QueryOptions");
            // The prefix is read with LuckPerms' default contextual query options.
            Object defaultOptions = queryOptionsClass.getMethod("defaultContextualOptions").invoke(null);
            Object metaData = cachedData.getClass().getMethod("getMetaData", queryOptionsClass).invoke(cachedData, defaultOptions);

            String prefix = (String) metaData.getClass().getMethod("getPrefix").invoke(metaData);
            if (prefix == null || prefix.isEmpty()) {
                return null;
            }

            // Translate color codes
            return ChatColor.translateAlternateColorCodes('&', prefix);
        } catch (Exception e) {
            // LuckPerms not available or error accessing - silently fail
            return null;
        }
    }

    private String getGroupManagerPrefix(UUID uuid) {
        try {
            // GroupManager is queried by player name, so only online players can get a prefix from
            // it; an offline UUID returns null here.
            Player player = Bukkit.getPlayer(uuid);
            if (player == null) {
                return null;
            }

            Plugin gmPlugin = Bukkit.getPluginManager().getPlugin("GroupManager");
            if (gmPlugin == null) {
                return null;
            }

            Object worldsHolder = gmPlugin.getClass().getMethod("getWorldsHolder").invoke(gmPlugin);
            Object worldData = worldsHolder.getClass().getMethod("getWorldDataByPlayerName", String.class).invoke(worldsHolder, player.getName());
            if (worldData == null) {
                return null;
            }

            Object userData = worldData.getClass().getMethod("getUser", String.class).invoke(worldData, player.getName());
            if (userData == null) {
                return null;
            }

            Object variables = userData.getClass().getMethod("getVariables").invoke(userData);
            // Reads the user's own "prefix" variable as stored by GroupManager.
            String prefix = (String) variables.getClass().getMethod("getVarString", String.class).invoke(variables, "prefix");
            if (prefix == null || prefix.isEmpty()) {
                return null;
            }

            // Translate color codes
            return ChatColor.translateAlternateColorCodes('&', prefix);
        } catch (Exception e) {
            // GroupManager not available or error accessing - silently fail
            return null;
        }
    }

    /**
     * Example: a stored prefix "&c[Admin] " is translated to "§c[Admin] ", so for the name Steve
     * the result is "§c[Admin] Steve"; with no prefix the name is returned unchanged.
     */
    public String getFormattedPlayerName(UUID uuid, String playerName) {
        String prefix = getPrefix(uuid);
        if (prefix != null && !prefix.isEmpty()) {
            return prefix + playerName;
        }
        return playerName;
    }
}
