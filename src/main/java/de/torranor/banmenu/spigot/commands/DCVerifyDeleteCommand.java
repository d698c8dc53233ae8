/*
 * Removes the stored Discord link of one player, identified by UUID or by name. The argument is
 * first parsed as a UUID; if that fails, it is resolved as an online player and then by a database
 * name lookup. The module flags are checked only after the target is resolved. The link check and
 * the delete run in an asynchronous scheduler task, and each reply is handed back to the main
 * thread through runTask.
 */
package de.torranor.banmenu.spigot.commands;

import de.torranor.banmenu.spigot.BanMenu;

import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class DCVerifyDeleteCommand implements CommandExecutor {
    private BanMenu plugin;

    public DCVerifyDeleteCommand(BanMenu plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length < 1) {
            sender.sendMessage(plugin.getConfigManager().getMessage("invalid-usage", Map.of("usage", "/dc-verify-delete <Spielername/UUID>")));
            return true;
        }

        String targetInput = args[0];
        UUID targetUUID = null;
        String targetName = null;

        // Versuche UUID zu parsen
        try {
            // A valid UUID string is accepted even if no such player is known; the name is used
            // only for display and falls back to the raw input when the database has none or the
            // lookup throws.
            targetUUID = UUID.fromString(targetInput);
            // Versuche Name aus Datenbank zu holen
            try {
                targetName = plugin.getDatabaseManager().getPlayerNameFromDatabase(targetUUID);
                if (targetName == null || targetName.isEmpty()) {
                    targetName = targetInput; // Verwende UUID als Fallback
                }
            } catch (Exception e) {
                targetName = targetInput; // Verwende UUID als Fallback
            }
        } catch (IllegalArgumentException e) {
            // Ist kein UUID, versuche als Spielername
            Player targetPlayer = Bukkit.getPlayer(targetInput);
            if (targetPlayer != null) {
                targetUUID = targetPlayer.getUniqueId();
                targetName = targetPlayer.getName();
            } else {
                // Versuche UUID aus Datenbank zu finden
                try {
                    targetUUID = plugin.getDatabaseManager().findUUIDByName(targetInput);
                    if (targetUUID != null) {
                        // When the database returns no UUID, targetUUID stays null and the
                        // not-found message below is sent.
                        targetName = targetInput;
                    }
                } catch (Exception dbError) {
                    // Unlike a player who is simply missing, a database error stops the command
                    // with the database error message.
                    plugin.getLogger().warning("Fehler beim Suchen des Spielers in der Datenbank: " + dbError.getMessage());
                    sender.sendMessage(plugin.getConfigManager().getMessage("error-database"));
                    return true;
                }
            }
        }

        if (targetUUID == null) {
            sender.sendMessage(plugin.getConfigManager().getMessage("player-not-found", Map.of("player", targetInput)));
            return true;
        }

        // Prüfe ob Discord-Modul aktiviert ist
        if (!plugin.getConfigManager().getConfigBoolean("modules.discord")) {
            sender.sendMessage(plugin.getConfigManager().getMessage("discord-disabled"));
            return true;
        }

        // Prüfe ob Discord-Verifikation aktiviert ist
        if (!plugin.getConfigManager().getConfigBoolean("modules.discord-verify")) {
            sender.sendMessage(plugin.getConfigManager().getMessage("discord-verify-disabled"));
            return true;
        }

        // Lösche Discord-Verifikation asynchron
        UUID finalTargetUUID = targetUUID;
        String finalTargetName = targetName;

        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                // Prüfe, ob überhaupt eine Discord-Verknüpfung besteht
                String discordUserId = plugin.getDatabaseManager().getDiscordUserIdByUUID(finalTargetUUID);
                
                // Only null counts as "not linked" here; any non-null id, even an empty one, goes
                // on to deletion.
                if (discordUserId == null) {
                    // Replies are scheduled back onto the main server thread instead of being sent
                    // from the async task.
                    plugin.getServer().getScheduler().runTask(plugin, () -> {
                        sender.sendMessage(plugin.getConfigManager().getMessage("discord-verify-delete-not-linked", Map.of("player", finalTargetName)));
                    });
                    return;
                }

                // Lösche Discord-Verknüpfung
                plugin.getDatabaseManager().deleteDiscordLink(finalTargetUUID);

                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    sender.sendMessage(plugin.getConfigManager().getMessage("discord-verify-delete-success", Map.of("player", finalTargetName)));
                });
            } catch (Exception e) {
                // Any exception from the lookup or the delete ends in the same error message;
                // which step failed is visible only in the log.
                plugin.getLogger().warning("Fehler beim Löschen der Discord-Verifizierung: " + e.getMessage());
                e.printStackTrace();
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    sender.sendMessage(plugin.getConfigManager().getMessage("discord-verify-delete-error"));
                });
            }
        });

        return true;
    }
}
