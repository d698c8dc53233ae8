/*
 * Lets a player report another player by opening a menu of online players to choose from. Only
 * players can use it; arguments are ignored, and the menu is opened with 0 as its second argument.
 */
package de.torranor.banmenu.spigot.commands;

import de.torranor.banmenu.spigot.BanMenu;
import de.torranor.banmenu.spigot.gui.TicketPlayerSelectionGUI;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Befehl zum Melden eines Spielers (Spielerauswahl)
 */
public class TicketCommand implements CommandExecutor {
    private BanMenu plugin;

    public TicketCommand(BanMenu plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getConfigManager().getMessage("only-players"));
            return true;
        }
        new TicketPlayerSelectionGUI(plugin).openOnlinePlayers((Player) sender, 0);
        return true;
    }
}
