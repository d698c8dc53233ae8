/*
 * Shows a player's punishment history in a menu. It first checks for a player sender, the
 * banmenu.history.show permission and a name argument. It then resolves the target UUID through
 * UnbanCommand.findPlayerUUID and opens the history view with 0 as its second argument.
 */
package de.torranor.banmenu.spigot.commands;

import de.torranor.banmenu.spigot.BanMenu;
import de.torranor.banmenu.spigot.gui.HistoryGUI;

import java.util.Map;
import java.util.UUID;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Befehl zum Öffnen der History eines Spielers
 */
public class HistoryCommand implements CommandExecutor {
    private BanMenu plugin;

    public HistoryCommand(BanMenu plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getConfigManager().getMessage("only-players"));
            return true;
        }
        if (!sender.hasPermission("banmenu.history.show")) {
            sender.sendMessage(plugin.getConfigManager().getMessage("no-permission"));
            return true;
        }
        if (args.length < 1) {
            sender.sendMessage(plugin.getConfigManager().getMessage("invalid-usage", Map.of("usage", "/history <Spieler>")));
            return true;
        }

        // Arguments after the name are ignored. On a failed lookup the not-found message has
        // already been sent, so the method only returns true.
        UUID targetUUID = UnbanCommand.findPlayerUUID(plugin, sender, args[0]);
        if (targetUUID != null) {
            new HistoryGUI(plugin, targetUUID, args[0]).open((Player) sender, 0);
        }
        return true;
    }
}
