/*
 * Gives or removes one Discord role on a player's linked account through the role sync manager.
 * onCommand checks the same module flags and manager availability as the sync command, then
 * validates the action and resolves the target by online or previously seen name. After that it
 * reads the stored Discord id and, for player senders, checks whether they may handle that role.
 * Only a success message is sent here, and the sender is passed on to the manager's give and
 * remove calls. Tab completion suggests the action, online names or configured group names,
 * depending on the position.
 */
package de.torranor.banmenu.spigot.commands;

import de.torranor.banmenu.spigot.BanMenu;
import de.torranor.banmenu.spigot.DiscordManager;
import de.torranor.banmenu.spigot.DiscordRoleSyncManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class DiscordRoleCommand implements CommandExecutor, TabCompleter {
    private BanMenu plugin;

    public DiscordRoleCommand(BanMenu plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!plugin.getConfigManager().getConfigBoolean("modules.discord")) {
            sender.sendMessage("§cDiscord-Modul ist nicht aktiviert!");
            return true;
        }
        
        if (!plugin.getConfigManager().getConfigBoolean("modules.discord-role-sync")) {
            sender.sendMessage("§cDiscord-Rollen-Synchronisation ist nicht aktiviert!");
            return true;
        }
        
        DiscordManager discordManager = plugin.getDiscordManager();
        if (discordManager == null) {
            sender.sendMessage("§cDiscord-Manager ist nicht verfügbar!");
            return true;
        }
        
        DiscordRoleSyncManager roleSyncManager = discordManager.getRoleSyncManager();
        if (roleSyncManager == null || !roleSyncManager.isEnabled()) {
            sender.sendMessage("§cRollen-Synchronisation ist nicht verfügbar!");
            return true;
        }

        // Format: /discord-role <give|remove> <Spielername> <Rolle-ID|Rollenname>
        if (args.length < 3) {
            sender.sendMessage("§cVerwendung: /discord-role <give|remove> <Spieler> <Rollen-ID|Rollenname>");
            return true;
        }

        // The action is lower-cased, so "GIVE" and "Give" are both accepted as give.
        String action = args[0].toLowerCase();
        if (!action.equals("give") && !action.equals("remove")) {
            sender.sendMessage("§cUngültige Aktion! Verwende 'give' oder 'remove'.");
            return true;
        }

        String targetName = args[1];
        UUID executorUUID = null;
        // Senders that are not players, such as the console, get a fixed UUID instead of a
        // player's, and the permission block below skips them.
        if (sender instanceof Player) {
            executorUUID = ((Player) sender).getUniqueId();
        } else {
            // Console hat keine UUID, verwende die Null-UUID für System-Berechtigungen
            executorUUID = UUID.fromString("00000000-0000-0000-0000-000000000000");
        }

        // Finde Ziel-Spieler
        Player targetPlayer = Bukkit.getPlayer(targetName);
        UUID targetUUID = null;
        String targetDisplayName = targetName;

        if (targetPlayer != null) {
            targetUUID = targetPlayer.getUniqueId();
            targetDisplayName = targetPlayer.getName();
        } else {
            try {
                // Versuche über OfflinePlayer
                OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(targetName);
                // A name never seen on this server leaves targetUUID null; the catch covers
                // lookups that throw and reports the exception message to the sender.
                if (offlinePlayer.hasPlayedBefore()) {
                    targetUUID = offlinePlayer.getUniqueId();
                    targetDisplayName = offlinePlayer.getName() != null ? offlinePlayer.getName() : targetName;
                }
            } catch (Exception e) {
                plugin.getLogger().warning("Fehler beim Suchen des Spielers " + targetName + ": " + e.getMessage());
                sender.sendMessage("§cFehler beim Suchen des Spielers: " + e.getMessage());
                return true;
            }
        }

        if (targetUUID == null) {
            sender.sendMessage("§cSpieler '" + targetName + "' nicht gefunden!");
            return true;
        }

        // Prüfe ob Spieler verifiziert ist
        String discordUserId;
        try {
            discordUserId = plugin.getDatabaseManager().getDiscordUserIdByUUID(targetUUID);
            // An empty stored id counts as unlinked, the same as null.
            if (discordUserId == null || discordUserId.isEmpty()) {
                sender.sendMessage("§cSpieler '" + targetDisplayName + "' hat keinen verknüpften Discord-Account!");
                return true;
            }
        } catch (Exception e) {
            sender.sendMessage("§cFehler beim Abrufen der Discord-User-ID: " + e.getMessage());
            return true;
        }

        // Der dritte Parameter kann ein Rollenname oder eine Discord Rollen-ID sein
        String roleIdentifier = args[2];
        
        // Prüfe Berechtigungen basierend auf dem Gruppennamen
        if (sender instanceof Player && executorUUID != null && !executorUUID.toString().equals("00000000-0000-0000-0000-000000000000")) {
            // Players holding banmenu.discord.role.use may give or remove any role. Everyone else
            // needs the role manager to allow that specific role for the chosen action, checked
            // with the identifier exactly as typed.
            Player player = (Player) sender;
            
            // Prüfe ob der Spieler die Basis-Berechtigung hat (kann dann alle Rollen vergeben)
            boolean hasBasicPermission = player.hasPermission("banmenu.discord.role.use");
            
            // Wenn nicht die Basis-Berechtigung, prüfe auf gruppenspezifische Berechtigung
            if (!hasBasicPermission) {
                // Prüfe ob der Spieler berechtigt ist, diese Rolle zu vergeben/entfernen
                if (action.equals("give") && !roleSyncManager.canGiveRole(executorUUID, roleIdentifier)) {
                    sender.sendMessage("§cDu hast keine Berechtigung, die Rolle '" + roleIdentifier + "' zu vergeben!");
                    return true;
                }
                if (action.equals("remove") && !roleSyncManager.canRemoveRole(executorUUID, roleIdentifier)) {
                    sender.sendMessage("§cDu hast keine Berechtigung, die Rolle '" + roleIdentifier + "' zu entfernen!");
                    return true;
                }
            }
        }
        
        // When the give or remove call returns false, this method sends nothing; the sender object
        // is passed on to the role manager along with the executor UUID.
        boolean success = false;
            
            if (action.equals("give")) {
                success = roleSyncManager.giveDiscordRole(executorUUID, discordUserId, roleIdentifier, sender);
                if (success) {
                    sender.sendMessage("§aRolle '" + roleIdentifier + "' wurde erfolgreich an " + targetDisplayName + " vergeben!");
                }
            } else if (action.equals("remove")) {
                success = roleSyncManager.removeDiscordRole(executorUUID, discordUserId, roleIdentifier, sender);
                if (success) {
                    sender.sendMessage("§aRolle '" + roleIdentifier + "' wurde erfolgreich von " + targetDisplayName + " entfernt!");
                }
            }

        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();
        
        // Suggestions depend on position: the action for the first argument, online names for the
        // second and group names from the role manager for the third; any later argument gets
        // none.
        if (args.length == 1) {
            completions.add("give");
            completions.add("remove");
        } else if (args.length == 2) {
            // Spielername
            for (Player player : Bukkit.getOnlinePlayers()) {
                completions.add(player.getName());
            }
        } else if (args.length == 3) {
            // Gruppennamen aus den Mappings
            DiscordRoleSyncManager roleSyncManager = plugin.getDiscordManager() != null ? plugin.getDiscordManager().getRoleSyncManager() : null;
            if (roleSyncManager != null) {
                completions.addAll(roleSyncManager.getGroupNames());
            }
        }
        
        // The same case-insensitive prefix filter as in the sync command is applied to the
        // argument currently being typed.
        String current = args[args.length - 1].toLowerCase();
        completions.removeIf(completion -> !completion.toLowerCase().startsWith(current));
        
        return completions;
    }
}
