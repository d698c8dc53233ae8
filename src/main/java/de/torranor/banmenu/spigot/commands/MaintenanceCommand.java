/*
 * Switches maintenance mode on, optionally for a duration, or off, and completes the first
 * argument. Handling goes permission, then whether a maintenance manager exists, then the
 * subcommand. Each branch checks the current state first, so on while active and off while
 * inactive only produce a message. parseTime turns durations into seconds before they reach the
 * manager.
 */
package de.torranor.banmenu.spigot.commands;

import de.torranor.banmenu.common.MaintenanceManager;
import de.torranor.banmenu.spigot.BanMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

/**
 * Befehl zum Ein- und Ausschalten des Wartungsmodus: /maintenance on [zeit] | off
 */
public class MaintenanceCommand implements CommandExecutor, TabCompleter {
    private BanMenu plugin;

    public MaintenanceCommand(BanMenu plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("banmenu.maintenance.use")) {
            sender.sendMessage(plugin.getConfigManager().getMessage("no-permission"));
            return true;
        }
        MaintenanceManager maintenanceManager = plugin.getMaintenanceManager();
        if (maintenanceManager == null) {
            sender.sendMessage(plugin.getConfigManager().getMessage("maintenance-disabled"));
            return true;
        }
        if (args.length >= 1 && args[0].equalsIgnoreCase("on")) {
            // The state is checked before the duration is parsed, so "/maintenance on abc" while
            // maintenance is already active reports already-active, not an invalid time.
            if (maintenanceManager.isMaintenanceActive()) {
                sender.sendMessage(plugin.getConfigManager().getMessage("maintenance-already-active"));
                return true;
            }
            if (args.length < 2) {
                maintenanceManager.enableMaintenance(sender.getName());
                return true;
            }
            try {
                // parseTime's NumberFormatException is a subclass of IllegalArgumentException, so
                // a bad number and a bad unit both land in this catch.
                maintenanceManager.enableMaintenance(parseTime(args[1]), sender.getName());
            } catch (IllegalArgumentException e) {
                sender.sendMessage(plugin.getConfigManager().getMessage("maintenance-invalid-time"));
            }
            return true;
        }
        if (args.length >= 1 && args[0].equalsIgnoreCase("off")) {
            if (!maintenanceManager.isMaintenanceActive()) {
                sender.sendMessage(plugin.getConfigManager().getMessage("maintenance-not-active"));
                return true;
            }
            maintenanceManager.disableMaintenance();
            return true;
        }
        sender.sendMessage(plugin.getConfigManager().getMessage("invalid-usage", Map.of("usage", "/maintenance <on [Zeit]|off>")));
        return true;
    }

    /**
     * Parst eine Zeitangabe wie der Discord-Befehl (z.B. "30s", "5m", "2h", "1d") in Sekunden
     */
    private long parseTime(String timeStr) {
        // Without this check, the substring and charAt below would fail on an empty string with an
        // index exception instead of an IllegalArgumentException.
        if (timeStr.isEmpty()) {
            throw new IllegalArgumentException("Leere Zeitangabe");
        }
        // Everything except the last character must parse as a whole number. "5m" gives 5, while a
        // bare "m" leaves an empty string and "1.5h" leaves a decimal, and both throw
        // NumberFormatException.
        long value = Long.parseLong(timeStr.substring(0, timeStr.length() - 1));
        // The unit letter is matched case-insensitively, so "2H" works like "2h" and gives 7200
        // seconds.
        switch (Character.toLowerCase(timeStr.charAt(timeStr.length() - 1))) {
            case 's':
                return value;
            case 'm':
                return value * 60;
            case 'h':
                return value * 3600;
            case 'd':
                return value * 86400;
            default:
                throw new IllegalArgumentException("Ungültige Zeiteinheit: " + timeStr);
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();
        // Only the first argument is completed. The typed text is lowercased and matched as a
        // prefix, so "O" offers on and off, and "of" offers only off.
        if (args.length == 1) {
            for (String option : List.of("on", "off")) {
                if (option.startsWith(args[0].toLowerCase())) {
                    completions.add(option);
                }
            }
        }
        return completions;
    }
}
