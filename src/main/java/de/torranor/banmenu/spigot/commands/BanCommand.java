/*
 * Handles /ban <player> <ID>. It resolves the target and refuses operators and online players
 * holding the bypass permission. It then hands the numeric punishment ID, the target's details and
 * the executor's details to the punishment manager.
 */
package de.torranor.banmenu.spigot.commands;

import de.torranor.banmenu.spigot.BanMenu;

import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Befehl zum schnellen Bannen eines Spielers
 */
public class BanCommand implements CommandExecutor {
    private BanMenu plugin;
    
    public BanCommand(BanMenu plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(plugin.getConfigManager().getMessage("invalid-usage", Map.of("usage", "/ban <Spieler> <ID>")));
            return true;
        }
        
        String targetName = args[0];
        Player targetPlayer = Bukkit.getPlayer(targetName);
        // The UUID comes from UnbanCommand's shared lookup, which also accepts offline names; a
        // null result ends the command here without another message from this class.
        UUID targetUUID = UnbanCommand.findPlayerUUID(plugin, sender, targetName);
        
        if (targetUUID == null) {
            return true;
        }
        
        // Offline players can only be checked for operator status, since OfflinePlayer offers no
        // permission check; the bypass permission counts only when the target is online.
        OfflinePlayer bypassTarget = Bukkit.getOfflinePlayer(targetUUID);
        if (bypassTarget.isOp() || (targetPlayer != null && targetPlayer.hasPermission("banmenu.ban.bypass"))) {
            sender.sendMessage(plugin.getConfigManager().getMessage("no-permission"));
            return true;
        }
        
        try {
            // A non-numeric ID such as abc lands in the catch below and shows the usage text, and
            // nothing is banned.
            int punishmentId = Integer.parseInt(args[1]);
            // Console and other non-player senders are recorded with a fixed UUID as executor.
            UUID executorUUID = sender instanceof Player ? ((Player) sender).getUniqueId() : UUID.fromString("00000000-0000-0000-0000-000000000000");
            String executorName = sender.getName();
            // The IP is only known for online targets; bans of offline players pass null.
            String targetIP = targetPlayer != null ? targetPlayer.getAddress().getAddress().getHostAddress() : null;
            
            plugin.getPunishmentManager().banPlayer(targetUUID, targetName, targetIP, punishmentId, executorUUID, executorName);
        } catch (NumberFormatException e) {
            sender.sendMessage(plugin.getConfigManager().getMessage("invalid-usage", Map.of("usage", "/ban <Spieler> <ID>")));
        }
        
        return true;
    }
}
