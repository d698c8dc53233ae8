/*
 * Opens the main menu for the player who runs the command. Console and other non-player senders
 * get the only-players message instead; beyond that, this method checks no permission and reads no
 * arguments.
 */
package de.torranor.banmenu.spigot.commands;

import de.torranor.banmenu.spigot.BanMenu;
import de.torranor.banmenu.spigot.gui.MainGUI;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Befehl zum Öffnen des Hauptmenüs
 */
public class GUICommand implements CommandExecutor {
    private BanMenu plugin;

    public GUICommand(BanMenu plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getConfigManager().getMessage("only-players"));
            return true;
        }
        new MainGUI(plugin).open((Player) sender);
        return true;
    }
}
