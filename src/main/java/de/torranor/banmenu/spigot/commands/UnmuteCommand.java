/*
 * Lifts a mute the same way UnbanCommand lifts a ban: a player name, an optional numeric unmute
 * ID, the target resolved through UnbanCommand.findPlayerUUID and the executor through
 * UnbanCommand.executorUUID.
 */
package de.torranor.banmenu.spigot.commands;

import de.torranor.banmenu.spigot.BanMenu;

import java.util.Map;
import java.util.UUID;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

/**
 * Befehl zum Entmuten eines Spielers (optional mit Unmute-ID)
 */
public class UnmuteCommand implements CommandExecutor {
    private BanMenu plugin;

    public UnmuteCommand(BanMenu plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length < 1) {
            sender.sendMessage(plugin.getConfigManager().getMessage("invalid-usage", Map.of("usage", "/unmute <Spieler> [ID]")));
            return true;
        }

        UUID targetUUID = UnbanCommand.findPlayerUUID(plugin, sender, args[0]);
        if (targetUUID == null) {
            return true;
        }

        UUID executorUUID = UnbanCommand.executorUUID(sender);
        try {
            if (args.length >= 2) {
                // With an ID, the number is passed on as parsed. "/unmute Steve x" fails in
                // parseInt and produces the usage message instead of an unmute.
                plugin.getPunishmentManager().unmutePlayer(targetUUID, Integer.parseInt(args[1]), executorUUID, sender.getName());
            } else {
                plugin.getPunishmentManager().unmutePlayer(targetUUID, executorUUID, sender.getName());
            }
        } catch (NumberFormatException e) {
            sender.sendMessage(plugin.getConfigManager().getMessage("invalid-usage", Map.of("usage", "/unmute <Spieler> [ID]")));
        }
        return true;
    }
}
