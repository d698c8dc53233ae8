/*
 * Handles the unverify command for players in two steps: with no arguments it issues or reuses a
 * six-character confirmation code kept in the database and shows the matching "confirm" command,
 * and with "confirm <code>" it checks that code, deletes it and the player's account link, then
 * triggers the Discord manager's unverify action. Database calls run in asynchronous scheduler
 * tasks, and each reply to the player is handed back through runTask so it is sent on the main
 * server thread. A static map remembers the latest code per player UUID for tab completion only.
 * The code expiry falls back to five minutes when no Discord manager exists.
 */
package de.torranor.banmenu.spigot.commands;

import de.torranor.banmenu.common.BedrockPlayerHelper;
import de.torranor.banmenu.spigot.BanMenu;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class UnverifyCommand implements CommandExecutor, TabCompleter {

    private BanMenu plugin;
    /**
     * Static, so one map is shared by every instance; a code is stored when issued or reused and
     * removed only on a valid confirm, and because the map lives in memory it starts empty after a
     * restart.
     */
    private static final Map<UUID, String> activeCodeCache = new ConcurrentHashMap<>();

    public UnverifyCommand(BanMenu plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getConfigManager().getMessage("only-players"));
            return true;
        }

        Player player = (Player) sender;

        // Both module switches must be on; the general one is checked first, so with both off the
        // player sees "discord-disabled".
        if (!plugin.getConfigManager().getConfigBoolean("modules.discord")) {
            sender.sendMessage(plugin.getConfigManager().getMessage("discord-disabled"));
            return true;
        }

        if (!plugin.getConfigManager().getConfigBoolean("modules.discord-unverify")) {
            sender.sendMessage(plugin.getConfigManager().getMessage("discord-unverify-disabled"));
            return true;
        }

        if (args.length == 0) {
            // Read on the calling thread before scheduling so the lambda captures a fixed value;
            // the fallback 5 * 60 * 1000 is 300000 ms, five minutes.
            long unverifyCodeExpiryMillis;
            if (plugin.getDiscordManager() != null) {
                unverifyCodeExpiryMillis = plugin.getDiscordManager().getUnverifyCodeExpiryMillis();
            } else {
                unverifyCodeExpiryMillis = 5 * 60 * 1000;
            }

            plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
                try {
                    // An unexpired code is reused instead of creating another, so repeating the
                    // command shows the same code until it expires.
                    String existingCode = plugin.getDatabaseManager().getActiveUnverifyCode(player.getUniqueId(), unverifyCodeExpiryMillis);

                    if (existingCode != null) {
                        // Refills the tab-completion cache, which may lack the code if it was
                        // issued before a restart.
                        activeCodeCache.put(player.getUniqueId(), existingCode);

                        plugin.getServer().getScheduler().runTask(plugin, () -> {
                            String hintMessage = plugin.getConfigManager().getMessage("unverify-confirm-required",
                                    Map.of("code", existingCode));

                            if (plugin.getDiscordManager() != null) {
                                // Optional extra lines from the Discord manager, each with {code}
                                // replaced, are sent before the standard hint.
                                List<String> alreadyExistsMessages = plugin.getDiscordManager().getUnverifyCodeAlreadyExistsMessages();
                                if (alreadyExistsMessages != null && !alreadyExistsMessages.isEmpty()) {
                                    for (String message : alreadyExistsMessages) {
                                        message = message.replace("{code}", existingCode);
                                        player.sendMessage(plugin.getConfigManager().colorize(message));
                                    }
                                }
                            }

                            player.sendMessage(hintMessage);

                            String unverifyCommand = "/dc-unverify confirm " + existingCode;
                            String buttonText = "&a⚡ Befehl ausführen";

                            if (plugin.getDiscordManager() != null) {
                                buttonText = plugin.getDiscordManager().getUnverifyButtonText();
                            }

                            // Bedrock players get the command as plain text plus a note to type it
                            // by hand; everyone else gets the clickable button.
                            boolean isBedrock = BedrockPlayerHelper.isBedrockPlayer(player.getUniqueId());

                            if (isBedrock) {
                                String formattedText = plugin.getConfigManager().colorize(buttonText);
                                player.sendMessage(formattedText + " §7→ §e" + unverifyCommand);
                                player.sendMessage("§7Tippe den Befehl manuell in den Chat ein.");
                            } else {
                                sendButtonMessage(player, buttonText, unverifyCommand);
                            }
                        });
                        // Leaves only the async lambda, skipping creation of a new code.
                        return;
                    }

                    // The code is saved before it is cached; if saving throws, the cache is not
                    // updated and the catch block reports the error.
                    String confirmCode = generateConfirmCode();
                    plugin.getDatabaseManager().saveUnverifyCode(confirmCode, player.getUniqueId(), player.getName());
                    activeCodeCache.put(player.getUniqueId(), confirmCode);

                    plugin.getServer().getScheduler().runTask(plugin, () -> {
                        String message = plugin.getConfigManager().getMessage("unverify-confirm-required",
                                Map.of("code", confirmCode));
                        player.sendMessage(message);

                        String unverifyCommand = "/dc-unverify confirm " + confirmCode;
                        String buttonText = "&a⚡ Befehl ausführen";

                        if (plugin.getDiscordManager() != null) {
                            buttonText = plugin.getDiscordManager().getUnverifyButtonText();
                        }

                        boolean isBedrock = BedrockPlayerHelper.isBedrockPlayer(player.getUniqueId());

                        if (isBedrock) {
                            String formattedText = plugin.getConfigManager().colorize(buttonText);
                            player.sendMessage(formattedText + " §7→ §e" + unverifyCommand);
                            player.sendMessage("§7Tippe den Befehl manuell in den Chat ein.");
                        } else {
                            sendButtonMessage(player, buttonText, unverifyCommand);
                        }
                    });
                } catch (Exception e) {
                    // Any failure while looking up or saving a code is logged, and the player gets
                    // a generic error line on the main thread.
                    plugin.getLogger().warning("Fehler beim Abrufen/Speichern des Unverify-Codes: " + e.getMessage());
                    e.printStackTrace();
                    plugin.getServer().getScheduler().runTask(plugin, () -> {
                        player.sendMessage(plugin.getConfigManager().colorize("&cFehler beim Verarbeiten des Befehls!"));
                    });
                }
            });

            // Returns at once; the player's reply arrives later from the scheduled tasks.
            return true;
        }

        // Needs exactly two arguments, with "confirm" matched case-insensitively; the code is
        // passed on as typed. A bare "confirm" or extra arguments fall through to the usage
        // message.
        if (args.length == 2 && args[0].equalsIgnoreCase("confirm")) {
            String providedCode = args[1];

            long unverifyCodeExpiryMillis;
            if (plugin.getDiscordManager() != null) {
                unverifyCodeExpiryMillis = plugin.getDiscordManager().getUnverifyCodeExpiryMillis();
            } else {
                unverifyCodeExpiryMillis = 5 * 60 * 1000;
            }

            plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
                try {
                    // Validity is checked against this player's UUID and the expiry, so a code
                    // issued to another player does not match.
                    boolean isValid = plugin.getDatabaseManager().isValidUnverifyCode(providedCode, player.getUniqueId(), unverifyCodeExpiryMillis);

                    // Tells expired from wrong: no active code left means it expired, otherwise
                    // the typed code was wrong; a failing lookup is reported as invalid.
                    if (!isValid) {
                        plugin.getServer().getScheduler().runTask(plugin, () -> {
                            try {
                                String activeCode = plugin.getDatabaseManager().getActiveUnverifyCode(player.getUniqueId(), unverifyCodeExpiryMillis);
                                if (activeCode == null) {
                                    sender.sendMessage(plugin.getConfigManager().getMessage("discord-unverify-code-expired"));
                                } else {
                                    sender.sendMessage(plugin.getConfigManager().getMessage("unverify-invalid-code"));
                                }
                            } catch (Exception e) {
                                sender.sendMessage(plugin.getConfigManager().getMessage("unverify-invalid-code"));
                            }
                        });
                        return;
                    }

                    // The code is used up and uncached before the link check, so it cannot be
                    // confirmed again even when the player turns out to be unlinked.
                    plugin.getDatabaseManager().deleteUnverifyCode(providedCode);
                    activeCodeCache.remove(player.getUniqueId());

                    String discordUserId = plugin.getDatabaseManager().getDiscordUserIdByUUID(player.getUniqueId());
                    if (discordUserId == null) {
                        plugin.getServer().getScheduler().runTask(plugin, () -> {
                            player.sendMessage(plugin.getConfigManager().getMessage("unverify-not-linked"));
                        });
                        return;
                    }

                    // The link is removed in the database before the main-thread task runs the
                    // unverify action; without a Discord manager only the database link goes and
                    // success is still reported.
                    plugin.getDatabaseManager().deleteDiscordLink(player.getUniqueId());

                    plugin.getServer().getScheduler().runTask(plugin, () -> {
                        if (plugin.getDiscordManager() != null) {
                            plugin.getDiscordManager().executeUnverifyCommand(player.getName(), player.getUniqueId().toString());
                        }
                        player.sendMessage(plugin.getConfigManager().getMessage("unverify-success"));
                    });
                } catch (Exception e) {
                    plugin.getLogger().warning("Fehler bei der Entverifizierung: " + e.getMessage());
                    e.printStackTrace();
                    plugin.getServer().getScheduler().runTask(plugin, () -> {
                        player.sendMessage(plugin.getConfigManager().getMessage("unverify-error"));
                    });
                }
            });

            return true;
        }

        // Reached for any other argument shape, such as a single argument other than nothing.
        sender.sendMessage(plugin.getConfigManager().getMessage("invalid-usage",
                Map.of("usage", "/dc-unverify [confirm <code>]")));
        return true;
    }

    /**
     * Builds a clickable "[text]" button: & codes become § codes, the legacy text is parsed into
     * components and framed by brackets. Example: "&aGo" becomes "§aGo", giving "[", a green "Go",
     * then "]".
     */
    private void sendButtonMessage(Player player, String buttonText, String command) {
        // Replaces every '&', including one meant as a literal character in the text.
        String textWithSection = buttonText.replace('&', '§');

        BaseComponent[] textComponents = TextComponent.fromLegacyText(textWithSection);

        ComponentBuilder builder = new ComponentBuilder("[");
        for (BaseComponent component : textComponents) {
            builder.append(component);
        }
        // FormatRetention.NONE keeps the closing bracket from inheriting the button text's last
        // colour.
        builder.append("]", ComponentBuilder.FormatRetention.NONE);

        BaseComponent[] components = builder.create();

        // SUGGEST_COMMAND only puts the command in the chat box, so the player still has to send
        // it; click and hover are set on every component, brackets included, so the whole button
        // reacts.
        ClickEvent clickEvent = new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, command);
        BaseComponent[] hoverText = TextComponent.fromLegacyText("Klicke, um '" + command + "' in den Chat einzufügen");
        HoverEvent hoverEvent = new HoverEvent(HoverEvent.Action.SHOW_TEXT, hoverText);

        for (BaseComponent component : components) {
            component.setClickEvent(clickEvent);
            component.setHoverEvent(hoverEvent);
        }

        player.spigot().sendMessage(components);
    }

    /**
     * Six characters from a 36-symbol uppercase alphabet give 36^6 = 2,176,782,336 possible codes;
     * a new SecureRandom is created on each call.
     */
    private String generateConfirmCode() {
        String characters = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        SecureRandom random = new SecureRandom();
        StringBuilder code = new StringBuilder(6);
        for (int i = 0; i < 6; i++) {
            code.append(characters.charAt(random.nextInt(characters.length())));
        }
        return code.toString();
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();

        if (!(sender instanceof Player)) {
            return completions;
        }

        Player player = (Player) sender;

        if (args.length == 1) {
            if ("confirm".startsWith(args[0].toLowerCase())) {
                completions.add("confirm");
            }
        } else if (args.length == 2 && args[0].equalsIgnoreCase("confirm")) {
            String activeCode = activeCodeCache.get(player.getUniqueId());
            if (activeCode != null && activeCode.toLowerCase().startsWith(args[1].toLowerCase())) {
                completions.add(activeCode);
            }
        }

        return completions;
    }
}
