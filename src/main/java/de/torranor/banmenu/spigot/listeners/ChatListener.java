/*
 * Blocks chat from muted players and passes all other chat to the chat manager's check. A muted
 * sender who has neither the bypass permission nor op status has the message cancelled and gets a
 * mute notice built from the punishment manager's data. Admin details and the creation time are
 * read only when the manager is the Spigot implementation. Durations are handled in seconds and
 * rendered by formatDuration.
 */
package de.torranor.banmenu.spigot.listeners;

import de.torranor.banmenu.spigot.BanMenu;
import de.torranor.banmenu.spigot.SpigotPunishmentManager;

import java.util.Map;
import java.util.UUID;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

public class ChatListener implements Listener {

    private BanMenu plugin;

    public ChatListener(BanMenu plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onAsyncPlayerChat(AsyncPlayerChatEvent event) {
        // Holders of the bypass permission and operators skip the mute check entirely, but their
        // messages still go through the chat check at the end.
        if (!event.getPlayer().hasPermission("banmenu.mute.bypass") && !event.getPlayer().isOp()) {
            if (plugin.getPunishmentManager().isMuted(event.getPlayer().getUniqueId())) {
                event.setCancelled(true);

                String reason = plugin.getPunishmentManager().getMuteReason(event.getPlayer().getUniqueId());
                long expiresAt = plugin.getPunishmentManager().getMuteExpiresAt(event.getPlayer().getUniqueId());
                // These defaults stay in place when the manager is not the Spigot type: the admin
                // shows as "System", and a createdAt of -1 means no original duration is shown.
                String adminName = "System";
                UUID adminUUID = null;
                long createdAt = -1;

                if (plugin.getPunishmentManager() instanceof SpigotPunishmentManager) {
                    SpigotPunishmentManager spm =
                            (SpigotPunishmentManager) plugin.getPunishmentManager();
                    adminName = spm.getMuteAdminName(event.getPlayer().getUniqueId());
                    adminUUID = spm.getMuteAdminUUID(event.getPlayer().getUniqueId());
                    createdAt = spm.getMuteCreatedAt(event.getPlayer().getUniqueId());
                }

                // Formatiere Admin-Name mit Prefix
                String formattedAdmin = adminName;
                // Only an admin with a known UUID gets the prefixed display name; the "System"
                // fallback is shown as it is.
                if (adminUUID != null && !adminName.equals("System")) {
                    formattedAdmin = plugin.getPrefixManager().getFormattedPlayerName(adminUUID, adminName);
                }

                String message;
                // An expiry of -1 marks a permanent mute, which uses a message with only the
                // reason and admin fields.
                if (expiresAt == -1) {
                    message = plugin.getConfigManager().getMessage("mute-permanent", Map.of("reason", reason, "admin", formattedAdmin));
                } else {
                    long originalDuration = -1;
                    if (createdAt != -1 && expiresAt != -1) {
                        // Example: created at 1,000,000 ms and expiring at 4,600,000 ms gives 3600
                        // seconds, shown as "1h".
                        originalDuration = (expiresAt - createdAt) / 1000; // in Sekunden
                    }
                    long remaining = (expiresAt - System.currentTimeMillis()) / 1000;
                    // Clamped so that a mute which has just run out shows as zero time left rather
                    // than a negative value.
                    if (remaining < 0) remaining = 0;

                    String durationStr = originalDuration != -1 ? formatDuration(originalDuration) : "";
                    String remainingStr = formatDuration(remaining);
                    message = plugin.getConfigManager().getMessage("mute-message",
                        Map.of("reason", reason, "admin", formattedAdmin, "duration", durationStr, "remaining", remainingStr));
                }

                event.getPlayer().sendMessage(message);
                // Returning here keeps a muted player's message from also reaching the chat check.
                return;
            }
        }

        // When the chat manager returns false, the message is cancelled; its rules live in that
        // manager.
        if (!plugin.getChatManager().checkChat(event.getPlayer().getUniqueId(), event.getMessage())) {
            event.setCancelled(true);
        }
    }

    /**
     * Formatiert Zeit in Sekunden zu einem lesbaren String (d h m s)
     */
    private String formatDuration(long seconds) {
        // Splits the seconds into days, hours, minutes and seconds and drops the zero parts. For
        // example, 90061 gives "1d 1h 1m 1s", 3600 gives "1h", and 0 gives an empty string after
        // the trim.
        if (seconds < 0) seconds = 0;
        long days = seconds / 86400;
        seconds %= 86400;
        long hours = seconds / 3600;
        seconds %= 3600;
        long minutes = seconds / 60;
        seconds %= 60;

        StringBuilder sb = new StringBuilder();
        if (days > 0) sb.append(days).append("d ");
        if (hours > 0) sb.append(hours).append("h ");
        if (minutes > 0) sb.append(minutes).append("m ");
        if (seconds > 0) sb.append(seconds).append("s");
        return sb.toString().trim();
    }
}
