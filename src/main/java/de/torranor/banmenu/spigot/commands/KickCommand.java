/*
 * Kicks an online player with no reason, with free text, or with the reason stored under a
 * numbered kick ID. The sender needs banmenu.gui.kick. No player check is made, so the console can
 * use it too and then acts under the fixed executor UUID from UnbanCommand.
 */
package de.torranor.banmenu.spigot.commands;

import de.torranor.banmenu.common.PunishmentID;
import de.torranor.banmenu.common.PunishmentType;
import de.torranor.banmenu.spigot.BanMenu;

import java.util.Arrays;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Befehl zum Kicken eines Spielers mit Kick-ID oder Grund
 */
public class KickCommand implements CommandExecutor {
    private BanMenu plugin;

    public KickCommand(BanMenu plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("banmenu.gui.kick")) {
            sender.sendMessage(plugin.getConfigManager().getMessage("no-permission"));
            return true;
        }
        if (args.length < 1) {
            sender.sendMessage(plugin.getConfigManager().getMessage("invalid-usage", Map.of("usage", "/kick <Spieler> [ID|Grund]")));
            return true;
        }

        // Only online players are found here; there is no database fallback as in unban, so the
        // name of a player who is offline ends with player-not-found.
        Player target = Bukkit.getPlayer(args[0]);
        if (target == null) {
            sender.sendMessage(plugin.getConfigManager().getMessage("player-not-found", Map.of("player", args[0])));
            return true;
        }

        UUID executorUUID = UnbanCommand.executorUUID(sender);
        if (args.length < 2) {
            plugin.getPunishmentManager().kickPlayer(target.getUniqueId(), target.getName(), executorUUID, sender.getName());
            return true;
        }

        // Every word after the name is joined with single spaces, so "/kick Steve spam in chat"
        // gives the reason "spam in chat".
        String reason = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        // An ID is used only when exactly one all-digit word follows the name. "/kick Steve 3"
        // looks up kick ID 3, while "/kick Steve 3 times" keeps "3 times" as the reason text.
        if (args.length == 2 && args[1].matches("\\d+")) {
            PunishmentID kickID = plugin.getConfigManager().getPunishmentID(Integer.parseInt(args[1]), PunishmentType.KICK);
            // The type is checked here as well as passed to the lookup, so an ID of another type
            // is reported as not found.
            if (kickID == null || kickID.getType() != PunishmentType.KICK) {
                sender.sendMessage(plugin.getConfigManager().getMessage("id-not-found", Map.of("id", args[1])));
                return true;
            }
            reason = kickID.getReason();
        }
        plugin.getPunishmentManager().kickPlayer(target.getUniqueId(), target.getName(), reason, executorUUID, sender.getName());
        return true;
    }
}
