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
        java.util.UUID[] targetUUID = new java.util.UUID[1];
        String[] targetName = new String[1];

        // Versuche UUID zu parsen
        try {
            targetUUID[0] = java.util.UUID.fromString(targetInput);
            // Versuche Name aus Datenbank zu holen
            try {
                targetName[0] = plugin.getDatabaseManager().getPlayerNameFromDatabase(targetUUID[0]);
                if (targetName[0] == null || targetName[0].isEmpty()) {
                    targetName[0] = targetInput; // Verwende UUID als Fallback
                }
            } catch (Exception e) {
                targetName[0] = targetInput; // Verwende UUID als Fallback
            }
        } catch (IllegalArgumentException e) {
            // Ist kein UUID, versuche als Spielername
            Player targetPlayer = Bukkit.getPlayer(targetInput);
            if (targetPlayer != null) {
                targetUUID[0] = targetPlayer.getUniqueId();
                targetName[0] = targetPlayer.getName();
            } else {
                // Versuche UUID aus Datenbank zu finden
                try {
                    targetUUID[0] = plugin.getDatabaseManager().findUUIDByName(targetInput);
                    if (targetUUID[0] != null) {
                        targetName[0] = targetInput;
                    }
                } catch (Exception dbError) {
                    plugin.getLogger().warning("Fehler beim Suchen des Spielers in der Datenbank: " + dbError.getMessage());
                    sender.sendMessage(plugin.getConfigManager().getMessage("error-database"));
                    return true;
                }
            }
        }

        if (targetUUID[0] == null) {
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
        java.util.UUID finalTargetUUID = targetUUID[0];
        String finalTargetName = targetName[0];

        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                // Prüfe, ob überhaupt eine Discord-Verknüpfung besteht
                String discordUserId = plugin.getDatabaseManager().getDiscordUserIdByUUID(finalTargetUUID);
                
                if (discordUserId == null) {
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
