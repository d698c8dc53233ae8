/*
 * Answers a staff lookup for one player by name and sends a block of configured messages. The
 * block holds a header, ban and mute status, the IP when the player is online, the size of the
 * punishment history, stored statistics and a multi-line footer. The UUID comes from the online
 * player first and falls back to a database lookup by name, so offline players can be checked too.
 * The lookup, history and statistics queries each catch their own failures and log them, so one
 * failing query does not stop the remaining lines. Every path returns true, so Bukkit never prints
 * the command's usage text.
 */
package de.torranor.banmenu.spigot.commands;

import de.torranor.banmenu.common.DatabaseManager;
import de.torranor.banmenu.spigot.BanMenu;

import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class CheckCommand implements CommandExecutor {
    private BanMenu plugin;

    public CheckCommand(BanMenu plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length < 1) {
            sender.sendMessage(plugin.getConfigManager().getMessage("invalid-usage", Map.of("usage", "/check <Spieler>")));
            return true;
        }

        String targetName = args[0];
        Player target = Bukkit.getPlayer(targetName);
        // targetUUID is null here whenever the player is not online; the next block tries to fill
        // it from the database.
        UUID targetUUID = target != null ? target.getUniqueId() : null;

        // Wenn Spieler nicht online ist, suche in der Datenbank
        if (targetUUID == null) {
            try {
                targetUUID = plugin.getDatabaseManager().findUUIDByName(targetName);
            } catch (Exception e) {
                // A failed lookup is only logged, so targetUUID stays null and the sender gets the
                // player-not-found message below rather than a database error.
                plugin.getLogger().warning("Fehler beim Suchen des Spielers in der Datenbank: " + e.getMessage());
            }
        }

        if (targetUUID == null) {
            sender.sendMessage(plugin.getConfigManager().getMessage("player-not-found", Map.of("player", targetName)));
            return true;
        }

        // The header shows the name exactly as typed, not a stored spelling.
        sender.sendMessage(plugin.getConfigManager().getMessage("check-header", Map.of("player", targetName)));
        
        if (plugin.getPunishmentManager().isBanned(targetUUID)) {
            sender.sendMessage(plugin.getConfigManager().getMessage("check-banned"));
        } else {
            sender.sendMessage(plugin.getConfigManager().getMessage("check-not-banned"));
        }

        if (plugin.getPunishmentManager().isMuted(targetUUID)) {
            sender.sendMessage(plugin.getConfigManager().getMessage("check-muted"));
        } else {
            sender.sendMessage(plugin.getConfigManager().getMessage("check-not-muted"));
        }

        // The IP line is only sent for online players, because only a connected Player carries a
        // socket address.
        if (target != null) {
            String ip = target.getAddress().getAddress().getHostAddress();
            sender.sendMessage(plugin.getConfigManager().getMessage("check-ip", Map.of("ip", ip)));
        }

        try {
            // Only the number of history entries is shown; for example, three stored entries give
            // the count "3".
            int historyCount = plugin.getDatabaseManager().getHistory(targetUUID).size();
            sender.sendMessage(plugin.getConfigManager().getMessage("check-history-count", Map.of("count", String.valueOf(historyCount))));
        } catch (Exception e) {
            plugin.getLogger().warning("Fehler beim Laden der History von " + targetName + ": " + e.getMessage());
            sender.sendMessage(plugin.getConfigManager().getMessage("error-database"));
        }

        // Statistiken anzeigen
        try {
            DatabaseManager.PlayerData playerData = plugin.getDatabaseManager().getPlayerData(targetUUID);
            // A null result means no stored statistics, and the five statistic lines are skipped
            // without any message to the sender.
            if (playerData != null) {
                sender.sendMessage(plugin.getConfigManager().getMessage("check-stats-bans", Map.of("bans", String.valueOf(playerData.getBans()))));
                sender.sendMessage(plugin.getConfigManager().getMessage("check-stats-mutes", Map.of("mutes", String.valueOf(playerData.getMutes()))));
                sender.sendMessage(plugin.getConfigManager().getMessage("check-stats-kicks", Map.of("kicks", String.valueOf(playerData.getKicks()))));
                sender.sendMessage(plugin.getConfigManager().getMessage("check-stats-tickets-created", Map.of("tickets_created", String.valueOf(playerData.getTicketCreated()))));
                sender.sendMessage(plugin.getConfigManager().getMessage("check-stats-tickets-reported", Map.of("tickets_reported", String.valueOf(playerData.getTicketReported()))));
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Fehler beim Laden der Statistiken von " + targetName + ": " + e.getMessage());
            sender.sendMessage(plugin.getConfigManager().getMessage("error-database"));
        }

        // Footer mit weiteren Details
        String footer = plugin.getConfigManager().getMessage("check-footer");
        if (footer != null && !footer.isEmpty()) {
            // The footer is one configured string; splitting on "\n" sends each part as its own
            // chat message, so "a\nb" becomes two lines.
            String[] footerLines = footer.split("\n");
            for (String line : footerLines) {
                sender.sendMessage(line);
            }
        }

        return true;
    }
}
