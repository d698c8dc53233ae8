/*
 * Implements /banmenu with the reload, update and stats subcommands, plus tab completion that
 * respects permissions. Each subcommand checks its own permission before acting. stats maps the
 * chosen type to a database column and a message key, fetches the top entries on an async task,
 * and sends header, ranked entries and footer back on the main thread. STAT_TYPES lists the same
 * names as the switch in handleStatsCommand, since completion suggests exactly those names.
 */
package de.torranor.banmenu.spigot.commands;

import de.torranor.banmenu.common.DatabaseManager;
import de.torranor.banmenu.spigot.BanMenu;
import de.torranor.banmenu.spigot.SpigotConfigManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Hauptbefehl fuer BanMenu (reload, update, stats)
 */
public class BanMenuCommand implements CommandExecutor, TabCompleter {
    private BanMenu plugin;
    /**
     * The order here is the order of the tab suggestions.
     */
    private static final List<String> STAT_TYPES = Arrays.asList("mute", "kick", "ban", "ticket-create", "ticket-reported");
    
    public BanMenuCommand(BanMenu plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            sender.sendMessage(plugin.getConfigManager().getMessage("invalid-usage", Map.of("usage", "/banmenu <reload|update|stats>")));
            return true;
        }
        
        // Lower-casing lets RELOAD or Stats match the cases below.
        String subCommand = args[0].toLowerCase();
        
        switch (subCommand) {
            case "reload":
                if (!sender.hasPermission("banmenu.reload")) {
                    sender.sendMessage(plugin.getConfigManager().getMessage("no-permission"));
                    return true;
                }
                // The success message is only sent after plugin.reload() returns, so a reload that
                // throws never reports success.
                plugin.reload();
                sender.sendMessage(plugin.getConfigManager().getMessage("reload-success"));
                return true;
                
            case "update":
                if (!sender.hasPermission("banmenu.checkupdate")) {
                    sender.sendMessage(plugin.getConfigManager().getMessage("no-permission"));
                    return true;
                }
                // After the permission check this only replies with the update-latest message.
                sender.sendMessage(plugin.getConfigManager().getMessage("update-latest"));
                return true;
                
            case "stats":
                // The argument count is checked before the permission, so a bare /banmenu stats
                // shows the usage text even to senders lacking banmenu.stats.all.
                if (args.length < 2) {
                    sender.sendMessage(plugin.getConfigManager().getMessage("invalid-usage", Map.of("usage", "/banmenu stats <mute|kick|ban|ticket-create|ticket-reported>")));
                    return true;
                }
                if (!sender.hasPermission("banmenu.stats.all")) {
                    sender.sendMessage(plugin.getConfigManager().getMessage("no-permission"));
                    return true;
                }
                // The type is lower-cased, so BAN matches ban.
                handleStatsCommand(sender, args[1].toLowerCase());
                return true;
                
            default:
                sender.sendMessage(plugin.getConfigManager().getMessage("invalid-usage", Map.of("usage", "/banmenu <reload|update|stats>")));
                return true;
        }
    }
    
    /**
     * Behandelt den /banmenu stats <typ> Befehl
     */
    private void handleStatsCommand(CommandSender sender, String statType) {
        // Stats settings come from the stats file that only SpigotConfigManager exposes; with any
        // other config manager the command ends silently.
        if (!(plugin.getConfigManager() instanceof SpigotConfigManager)) {
            return;
        }
        
        SpigotConfigManager configManager = (SpigotConfigManager) plugin.getConfigManager();
        FileConfiguration statsConfig = configManager.getStatsConfig();
        
        // Hole Spieleranzahl aus Config
        int playerCount = statsConfig.getInt("stats." + statType + ".players", statsConfig.getInt("players-per-stats", 10));
        
        String columnName;
        String messageKey;
        
        // Each accepted type selects a column and a message key prefix; the entry and footer keys
        // are that prefix plus -entry and -footer, for example stats-top-bans-entry.
        switch (statType) {
            case "mute":
                columnName = "mutes";
                messageKey = "stats-top-mutes";
                break;
            case "kick":
                columnName = "kicks";
                messageKey = "stats-top-kicks";
                break;
            case "ban":
                columnName = "bans";
                messageKey = "stats-top-bans";
                break;
            case "ticket-create":
                columnName = "ticket_created";
                messageKey = "stats-top-ticket-created";
                break;
            case "ticket-reported":
                columnName = "ticket_reported";
                messageKey = "stats-top-ticket-reported";
                break;
            // Unknown types are rejected here, before any database call.
            default:
                sender.sendMessage(plugin.getConfigManager().getMessage("invalid-usage", Map.of("usage", "/banmenu stats <mute|kick|ban|ticket-create|ticket-reported>")));
                return;
        }
        
        // Hole Top Spieler asynchron
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                // getTopPlayersByStat receives the column name and the limit; the order of the
                // returned list sets the ranks below.
                List<DatabaseManager.PlayerStat> topPlayers = plugin.getDatabaseManager().getTopPlayersByStat(columnName, playerCount);
                
                // Sende Nachricht im Main-Thread
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    // Header
                    String header = plugin.getConfigManager().getMessage(messageKey);
                    // Messages may span several lines; each line is sent separately, and a null or
                    // empty header is skipped.
                    if (header != null && !header.isEmpty()) {
                        for (String line : header.split("\n")) {
                            sender.sendMessage(line);
                        }
                    }
                    
                    // Spieler-Eintraege
                    for (int i = 0; i < topPlayers.size(); i++) {
                        DatabaseManager.PlayerStat stat = topPlayers.get(i);
                        // Ranks start at 1: the first list element is rank 1, the second rank 2.
                        int rank = i + 1;
                        
                        String entryKey = messageKey + "-entry";
                        // stat.getName() must not be null here, because Map.of rejects null
                        // values.
                        String entryMessage = plugin.getConfigManager().getMessage(entryKey, Map.of(
                            "rank", String.valueOf(rank),
                            "player", stat.getName(),
                            "value", String.valueOf(stat.getValue())
                        ));
                        
                        if (entryMessage != null && !entryMessage.isEmpty()) {
                            for (String line : entryMessage.split("\n")) {
                                sender.sendMessage(line);
                            }
                        }
                    }
                    
                    // Footer
                    String footerKey = messageKey + "-footer";
                    String footer = plugin.getConfigManager().getMessage(footerKey);
                    if (footer != null && !footer.isEmpty()) {
                        for (String line : footer.split("\n")) {
                            sender.sendMessage(line);
                        }
                    }
                });
            } catch (Exception e) {
                // This catch covers the query only; the messaging task runs later on the main
                // thread outside this try, and the error message here is sent from the async
                // thread.
                plugin.getLogger().severe("Fehler beim Abrufen der Stats: " + e.getMessage());
                e.printStackTrace();
                sender.sendMessage(plugin.getConfigManager().getMessage("error-database"));
            }
        });
    }
    
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();
        
        // For the first argument, only subcommands that start with the typed text and that the
        // sender may use are suggested, so s gives stats only with banmenu.stats.all.
        if (args.length == 1) {
            String input = args[0].toLowerCase();
            
            // /banmenu reload - nur wenn Berechtigung
            if ("reload".startsWith(input) && sender.hasPermission("banmenu.reload")) {
                completions.add("reload");
            }
            
            // /banmenu update - nur wenn Berechtigung
            if ("update".startsWith(input) && sender.hasPermission("banmenu.checkupdate")) {
                completions.add("update");
            }
            
            // /banmenu stats - nur wenn Berechtigung
            if ("stats".startsWith(input) && sender.hasPermission("banmenu.stats.all")) {
                completions.add("stats");
            }
        } else if (args.length == 2 && args[0].equalsIgnoreCase("stats")) {
            // /banmenu stats <typ> - nur wenn Berechtigung
            if (!sender.hasPermission("banmenu.stats.all")) {
                return completions; // Keine Berechtigung, keine Vorschlaege
            }
            
            // For the second argument after stats, the typed text is prefix-matched against
            // STAT_TYPES, so ticket yields ticket-create and ticket-reported; any other argument
            // position yields an empty list.
            String input = args[1].toLowerCase();
            
            for (String statType : STAT_TYPES) {
                if (statType.startsWith(input)) {
                    completions.add(statType);
                }
            }
        }
        
        return completions;
    }
}
