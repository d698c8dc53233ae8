/*
 * Opens the reason-selection menu for deleting a player's punishment history. The checks run in a
 * fixed order: player sender, the banmenu.history.delete permission, and then a name argument.
 * After that the target's UUID is resolved, online first and then from the database.
 */
package de.torranor.banmenu.spigot.commands;

import de.torranor.banmenu.spigot.BanMenu;
import de.torranor.banmenu.spigot.gui.HistoryDeleteReasonGUI;

import java.util.Map;
import java.util.UUID;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Befehl zum Löschen der History eines Spielers (Auswahl des Grundes)
 */
public class DeleteHistoryCommand implements CommandExecutor {
    private BanMenu plugin;

    public DeleteHistoryCommand(BanMenu plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getConfigManager().getMessage("only-players"));
            return true;
        }
        if (!sender.hasPermission("banmenu.history.delete")) {
            sender.sendMessage(plugin.getConfigManager().getMessage("no-permission"));
            return true;
        }
        if (args.length < 1) {
            sender.sendMessage(plugin.getConfigManager().getMessage("invalid-usage", Map.of("usage", "/deletehistory <Spieler>")));
            return true;
        }

        // A null UUID means findPlayerUUID has already told the sender that the player was not
        // found, so nothing more is sent. The menu gets the name exactly as typed, for example
        // "steve" rather than a stored "Steve".
        UUID targetUUID = UnbanCommand.findPlayerUUID(plugin, sender, args[0]);
        if (targetUUID != null) {
            new HistoryDeleteReasonGUI(plugin, targetUUID, args[0]).open((Player) sender);
        }
        return true;
    }
}
