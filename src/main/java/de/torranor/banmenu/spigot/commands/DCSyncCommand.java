/*
 * Pushes a player's Minecraft groups to their linked Discord account as roles, either for the
 * sender or, with an extra permission, for another named player. onCommand runs a fixed chain of
 * gates: the discord and discord-role-sync module flags, a present DiscordManager and an enabled
 * DiscordRoleSyncManager. After those come sender and permission checks, target resolution and a
 * stored Discord user id, and the first gate that fails sends a message and stops. Messages come
 * from the messages section of the discord_role-permissions configuration through getMessage, with
 * built-in German fallbacks. Tab completion offers online player names only to senders allowed to
 * sync others.
 */
package de.torranor.banmenu.spigot.commands;

import de.torranor.banmenu.spigot.BanMenu;
import de.torranor.banmenu.spigot.DiscordManager;
import de.torranor.banmenu.spigot.DiscordRoleSyncManager;
import de.torranor.banmenu.spigot.SpigotConfigManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public class DCSyncCommand implements CommandExecutor, TabCompleter {
    private BanMenu plugin;

    public DCSyncCommand(BanMenu plugin) {
        this.plugin = plugin;
    }

    // Hilfsmethode zum Abrufen von Nachrichten aus discord_role-permissions.yml
    private String getMessage(String key, Map<String, String> placeholders) {
        // The cast assumes the plugin's config manager is the Spigot implementation, which exposes
        // the role-permissions file.
        SpigotConfigManager configManager = (SpigotConfigManager) plugin.getConfigManager();
        FileConfiguration rolePermsConfig = configManager.getDiscordRolePermissionsConfig();
        String message = rolePermsConfig.getString("messages." + key, "");
        
        // A missing or empty entry yields the built-in default, which is returned as is, with no
        // placeholder substitution or color translation.
        if (message.isEmpty()) {
            return getDefaultMessage(key);
        }
        
        // Ersetze Platzhalter
        if (placeholders != null) {
            for (Map.Entry<String, String> entry : placeholders.entrySet()) {
                // Each placeholder replaces every literal {key} occurrence; for example,
                // player→Steve turns "{player} synced" into "Steve synced".
                message = message.replace("{" + entry.getKey() + "}", entry.getValue());
            }
        }
        
        // Farbcode-Übersetzung
        message = ChatColor.translateAlternateColorCodes('&', message);
        // This second pass also treats § as a prefix, so codes written with either & or § in the
        // file end up as color codes.
        message = ChatColor.translateAlternateColorCodes('§', message);
        
        return message;
    }
    
    // Fallback-Nachrichten falls keine Konfiguration vorhanden ist
    private String getDefaultMessage(String key) {
        // Keys not listed here produce an "unknown message" text that names the key, so a mistyped
        // key still shows up visibly in chat.
        return switch (key) {
            case "discord-disabled" -> "§cDiscord-Modul ist nicht aktiviert!";
            case "sync-disabled" -> "§cDiscord-Rollen-Synchronisation ist nicht aktiviert!";
            case "manager-unavailable" -> "§cDiscord-Manager ist nicht verfügbar!";
            case "player-only" -> "§cDieser Befehl kann nur von Spielern verwendet werden!";
            case "no-permission-use" -> "§cDu hast keine Berechtigung, diesen Befehl zu verwenden!";
            case "no-permission-other" -> "§cDu hast keine Berechtigung, die Synchronisation für andere Spieler durchzuführen!";
            case "player-not-found" -> "§cSpieler nicht gefunden!";
            case "no-discord-account" -> "§cSpieler hat keinen verknüpften Discord-Account!";
            case "no-minecraft-groups" -> "§cSpieler hat keine Minecraft-Gruppen!";
            case "error-discord-id" -> "§cFehler beim Abrufen der Discord-User-ID!";
            case "sync-success" -> "§aGruppen wurden erfolgreich synchronisiert!";
            case "sync-failed" -> "§cKeine Gruppen konnten synchronisiert werden. Prüfe, ob Mappings in discord_role-permissions.yml konfiguriert sind.";
            case "verify-required" -> "§cDer Spieler muss sich zuerst mit '/dc-verify' verifizieren.";
            case "role-sync-unavailable" -> "§cRollen-Synchronisation ist nicht verfügbar!";
            default -> "§cUnbekannte Nachricht: " + key;
        };
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!plugin.getConfigManager().getConfigBoolean("modules.discord")) {
            sender.sendMessage(getMessage("discord-disabled", null));
            return true;
        }
        
        if (!plugin.getConfigManager().getConfigBoolean("modules.discord-role-sync")) {
            sender.sendMessage(getMessage("sync-disabled", null));
            return true;
        }
        
        DiscordManager discordManager = plugin.getDiscordManager();
        if (discordManager == null) {
            sender.sendMessage(getMessage("manager-unavailable", null));
            return true;
        }
        
        DiscordRoleSyncManager roleSyncManager = discordManager.getRoleSyncManager();
        if (roleSyncManager == null || !roleSyncManager.isEnabled()) {
            sender.sendMessage(getMessage("role-sync-unavailable", null));
            return true;
        }
        
        // Bestimme Ziel-Spieler
        UUID targetUUID;
        String targetName;
        
        // No argument means a self-sync, which needs a Player sender and the use permission. Any
        // argument means another player and needs the other permission instead, which the console
        // may hold.
        if (args.length == 0) {
            // /dc-sync ohne Argumente - synchronisiere eigene Gruppen
            if (!(sender instanceof Player player)) {
                sender.sendMessage(getMessage("player-only", null));
                return true;
            }
            
            if (!player.hasPermission("banmenu.discord.role.sync.use")) {
                sender.sendMessage(getMessage("no-permission-use", null));
                return true;
            }
            
            targetUUID = player.getUniqueId();
            targetName = player.getName();
        } else {
            // /dc-sync <Spieler> - synchronisiere für anderen Spieler
            if (!sender.hasPermission("banmenu.discord.role.sync.other")) {
                sender.sendMessage(getMessage("no-permission-other", null));
                return true;
            }
            
            String targetPlayerName = args[0];
            Player targetPlayer = Bukkit.getPlayer(targetPlayerName);
            
            if (targetPlayer != null) {
                targetUUID = targetPlayer.getUniqueId();
                targetName = targetPlayer.getName();
            } else {
                // Versuche den Spieler über OfflinePlayer zu finden
                OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(targetPlayerName);
                // An offline name only resolves if the server has seen that player join; otherwise
                // it is reported as not found. The stored name is preferred over the typed one
                // when it is available.
                if (offlinePlayer.hasPlayedBefore()) {
                    targetUUID = offlinePlayer.getUniqueId();
                    targetName = offlinePlayer.getName() != null ? offlinePlayer.getName() : targetPlayerName;
                } else {
                    sender.sendMessage(getMessage("player-not-found", Map.of("player", targetPlayerName)));
                    return true;
                }
            }
        }
        
        // Prüfe ob Spieler verifiziert ist
        String discordUserId;
        try {
            discordUserId = plugin.getDatabaseManager().getDiscordUserIdByUUID(targetUUID);
            // An empty id is treated like a missing link, and the sender is also told that the
            // player must verify first.
            if (discordUserId == null || discordUserId.isEmpty()) {
                sender.sendMessage(getMessage("no-discord-account", Map.of("player", targetName)));
                sender.sendMessage(getMessage("verify-required", null));
                return true;
            }
        } catch (Exception e) {
            // String.valueOf turns a null exception message into "null", because Map.of rejects
            // null values.
            sender.sendMessage(getMessage("error-discord-id", Map.of("error", String.valueOf(e.getMessage()))));
            return true;
        }
        
        // Hole die Minecraft-Gruppen des Spielers
        List<String> minecraftGroups = roleSyncManager.getMinecraftGroups(targetUUID);
        
        // Groups are checked before syncing, so a player without groups gets this specific message
        // instead of the generic failure further down.
        if (minecraftGroups.isEmpty()) {
            sender.sendMessage(getMessage("no-minecraft-groups", Map.of("player", targetName)));
            return true;
        }
        
        // Synchronisiere alle Gruppen
        boolean synced = roleSyncManager.syncAllMinecraftGroupsToDiscord(targetUUID, discordUserId);
        
        // On success, count is the number of groups found before syncing, not a figure reported
        // back by the sync call.
        if (synced) {
            // Nachricht mit Anzahl der synchronisierten Gruppen
            sender.sendMessage(getMessage("sync-success", Map.of(
                "count", String.valueOf(minecraftGroups.size()),
                "player", targetName
            )));
        } else {
            // Zeige den Grund des Fehlschlags an
            SpigotConfigManager configManager = (SpigotConfigManager) plugin.getConfigManager();
            FileConfiguration rolePermsConfig = configManager.getDiscordRolePermissionsConfig();
            ConfigurationSection mappingsSection = rolePermsConfig.getConfigurationSection("sync.mappings");
            // On failure, the only distinction made is whether sync.mappings has any keys; the
            // group placeholder then carries either a "no mappings" reason or a generic failure
            // text.
            if (mappingsSection == null || mappingsSection.getKeys(false).isEmpty()) {
                sender.sendMessage(getMessage("sync-failed", Map.of("group", "keine Mappings konfiguriert")));
            } else {
                sender.sendMessage(getMessage("sync-failed", Map.of("group", "Synchronisation fehlgeschlagen")));
            }
        }
        
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();
        
        // Only the first argument gets suggestions; any later argument yields an empty list.
        if (args.length == 1) {
            // Erstes Argument: Spielername (nur für Spieler mit other-Berechtigung)
            if (sender.hasPermission("banmenu.discord.role.sync.other")) {
                for (Player player : Bukkit.getOnlinePlayers()) {
                    completions.add(player.getName());
                }
            }
        }
        
        String current = args[args.length - 1].toLowerCase();
        // Suggestions are filtered case-insensitively by the prefix of the argument being typed;
        // for example, "st" keeps "Steve".
        completions.removeIf(completion -> !completion.toLowerCase().startsWith(current));
        
        return completions;
    }
}
