/*
 * Lifts a player's ban, either in general or by a numeric unban ID, and holds two helpers that the
 * other commands share. findPlayerUUID resolves a name online first and then from the database,
 * and tells the sender itself when nothing is found. executorUUID gives the UUID recorded as the
 * acting staff member.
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

/**
 * Befehl zum Entbannen eines Spielers (optional mit Unban-ID)
 */
public class UnbanCommand implements CommandExecutor {
    private BanMenu plugin;

    public UnbanCommand(BanMenu plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length < 1) {
            sender.sendMessage(plugin.getConfigManager().getMessage("invalid-usage", Map.of("usage", "/unban <Spieler> [ID]")));
            return true;
        }

        // A null UUID means findPlayerUUID has already sent player-not-found, so the command
        // simply ends.
        UUID targetUUID = findPlayerUUID(plugin, sender, args[0]);
        if (targetUUID == null) {
            return true;
        }

        UUID executorUUID = executorUUID(sender);
        try {
            if (args.length >= 2) {
                // A non-numeric ID such as "abc" throws NumberFormatException in parseInt and is
                // answered with the usage text. Words after the ID are ignored.
                plugin.getPunishmentManager().unbanPlayer(targetUUID, Integer.parseInt(args[1]), executorUUID, sender.getName());
            } else {
                plugin.getPunishmentManager().unbanPlayer(targetUUID, executorUUID, sender.getName());
            }
        } catch (NumberFormatException e) {
            sender.sendMessage(plugin.getConfigManager().getMessage("invalid-usage", Map.of("usage", "/unban <Spieler> [ID]")));
        }
        return true;
    }

    /**
     * Sucht die UUID zu einem Namen: online, sonst in der Datenbank; meldet player-not-found
     */
    static UUID findPlayerUUID(BanMenu plugin, CommandSender sender, String targetName) {
        Player target = Bukkit.getPlayer(targetName);
        UUID targetUUID = target != null ? target.getUniqueId() : null;
        if (targetUUID == null) {
            try {
                // A database error is logged and treated like an unknown name, so the sender sees
                // player-not-found rather than an error.
                targetUUID = plugin.getDatabaseManager().findUUIDByName(targetName);
            } catch (Exception e) {
                plugin.getLogger().warning("Fehler beim Suchen des Spielers in der Datenbank: " + e.getMessage());
            }
        }
        if (targetUUID == null) {
            sender.sendMessage(plugin.getConfigManager().getMessage("player-not-found", Map.of("player", targetName)));
        }
        return targetUUID;
    }

    /**
     * UUID des Ausführenden; die Konsole hat die Null-UUID
     */
    static UUID executorUUID(CommandSender sender) {
        // Every sender that is not a player, such as the console, gets the same fixed UUID, so all
        // such actions are recorded under one executor.
        return sender instanceof Player ? ((Player) sender).getUniqueId() : UUID.fromString("00000000-0000-0000-0000-000000000000");
    }
}
