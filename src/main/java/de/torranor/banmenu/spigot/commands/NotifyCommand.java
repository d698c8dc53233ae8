/*
 * Toggles whether a player receives ticket notifications and answers whether a given player should
 * get them. The state is one static set of opted-out UUIDs, shared by every instance and held only
 * in memory.
 */
package de.torranor.banmenu.spigot.commands;

import de.torranor.banmenu.spigot.BanMenu;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Befehl zum Ein- und Ausschalten der Ticket-Benachrichtigungen
 */
public class NotifyCommand implements CommandExecutor {
    private static final Set<UUID> disabledNotifications = ConcurrentHashMap.newKeySet();
    private BanMenu plugin;

    public NotifyCommand(BanMenu plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getConfigManager().getMessage("only-players"));
            return true;
        }
        UUID uuid = ((Player) sender).getUniqueId();
        // remove returns true only if the UUID was in the set, so this one call both tests and
        // clears it, and a second /notify turns notifications back on.
        if (disabledNotifications.remove(uuid)) {
            sender.sendMessage(plugin.getConfigManager().getMessage("notify-enabled"));
        } else {
            disabledNotifications.add(uuid);
            sender.sendMessage(plugin.getConfigManager().getMessage("notify-disabled"));
        }
        return true;
    }

    /**
     * Ob der Spieler Ticket-Benachrichtigungen erhält (Standard: ja)
     */
    public static boolean shouldReceiveNotifications(UUID uuid) {
        // A UUID that was never toggled counts as receiving notifications.
        return !disabledNotifications.contains(uuid);
    }
}
