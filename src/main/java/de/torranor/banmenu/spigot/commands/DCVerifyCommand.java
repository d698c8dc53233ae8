/*
 * Links a player's Minecraft account to a Discord user through a code the player types in. The
 * sender type, both Discord module switches and the argument are checked on the calling thread.
 * The database work is then handed to an async task, and every message to the player and the final
 * verify action are scheduled back onto the main thread. A code is consumed only after the link
 * has been written.
 */
package de.torranor.banmenu.spigot.commands;

import de.torranor.banmenu.spigot.BanMenu;

import java.util.Map;
import java.util.UUID;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Befehl zum Verknüpfen des Minecraft-Accounts mit Discord über den Code aus /verify
 */
public class DCVerifyCommand implements CommandExecutor {
    private BanMenu plugin;

    public DCVerifyCommand(BanMenu plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getConfigManager().getMessage("only-players"));
            return true;
        }

        if (!plugin.getConfigManager().getConfigBoolean("modules.discord")) {
            sender.sendMessage(plugin.getConfigManager().getMessage("discord-disabled"));
            return true;
        }

        if (!plugin.getConfigManager().getConfigBoolean("modules.discord-verify")) {
            sender.sendMessage(plugin.getConfigManager().getMessage("discord-verify-disabled"));
            return true;
        }

        if (args.length < 1) {
            sender.sendMessage(plugin.getConfigManager().getMessage("invalid-usage", Map.of("usage", "/dc-verify <Code>")));
            return true;
        }

        Player player = (Player) sender;
        UUID uuid = player.getUniqueId();
        String code = args[0];
        // Read before the async task starts, so the task uses the expiry value that is current
        // when the command is run.
        long verifyCodeExpiryMillis = plugin.getDiscordManager().getVerifyCodeExpiryMillis();

        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            // The existing-link check comes first, so an already-linked player is stopped before
            // the code is looked up and the code stays unused.
            try {
                // Prüfe, ob bereits eine Verknüpfung besteht
                if (plugin.getDatabaseManager().getDiscordUserIdByUUID(uuid) != null) {
                    plugin.getServer().getScheduler().runTask(plugin, () ->
                        player.sendMessage(plugin.getConfigManager().getMessage("dc-verify-already-linked")));
                    return;
                }

                // Any null result from this lookup produces the invalid-code message, and nothing
                // is written.
                String discordUserId = plugin.getDatabaseManager().getDiscordUserIdByVerifyCode(code, verifyCodeExpiryMillis);
                if (discordUserId == null) {
                    plugin.getServer().getScheduler().runTask(plugin, () ->
                        player.sendMessage(plugin.getConfigManager().getMessage("dc-verify-invalid-code")));
                    return;
                }

                plugin.getDatabaseManager().linkDiscordAccount(uuid, discordUserId);
                // Deletion comes after linking, so if linking throws, the code is still stored and
                // the player can try again.
                plugin.getDatabaseManager().deleteVerifyCode(code);

                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    player.sendMessage(plugin.getConfigManager().getMessage("dc-verify-success"));
                    plugin.getDiscordManager().executeVerifyCommand(player.getName(), uuid.toString());
                });
            } catch (Exception e) {
                // Any exception from the lookups, the link or the delete is logged with its
                // message, and the player gets a generic error message on the main thread.
                plugin.getLogger().warning("Fehler bei der Discord-Verifizierung: " + e.getMessage());
                plugin.getServer().getScheduler().runTask(plugin, () ->
                    player.sendMessage(plugin.getConfigManager().getMessage("dc-verify-error")));
            }
        });

        return true;
    }
}
