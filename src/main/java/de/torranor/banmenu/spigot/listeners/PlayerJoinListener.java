/*
 * Gates logins and handles tasks after a player joins. Before login, on an async thread, it
 * refuses entry during active maintenance to anyone the maintenance manager does not allow. It
 * then refuses banned players with a ban message, and otherwise records the IP and may start a VPN
 * check. After the join it saves the player's name and IP asynchronously, shows a mute notice if
 * the player is muted, and hands the player to the Spigot maintenance manager.
 */
package de.torranor.banmenu.spigot.listeners;

import de.torranor.banmenu.common.BedrockPlayerHelper;
import de.torranor.banmenu.spigot.BanMenu;
import de.torranor.banmenu.spigot.SpigotMaintenanceManager;
import de.torranor.banmenu.spigot.SpigotPunishmentManager;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;

public class PlayerJoinListener implements Listener {

    private BanMenu plugin;

    public PlayerJoinListener(BanMenu plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onAsyncPlayerPreLogin(AsyncPlayerPreLoginEvent event) {
        // Prüfe Maintenance-Modus
        if (plugin.getMaintenanceManager() != null &&
            plugin.getMaintenanceManager().isMaintenanceEnabled() &&
            plugin.getMaintenanceManager().isMaintenanceActive() &&
            !plugin.getMaintenanceManager().canJoin(event.getUniqueId())) {

            // All four maintenance conditions must hold to reach this point: the manager exists,
            // maintenance is enabled and active, and this UUID may not join.
            boolean isBedrock = BedrockPlayerHelper.isBedrockPlayer(event.getUniqueId());
            String configKey = isBedrock ? "messages.kick-message-bedrock" : "messages.kick-message";
            List<String> kickMessages = plugin.getMaintenanceManager().getMaintenanceConfigList(configKey);

            // Bedrock players use their own message key and fall back to the standard key when
            // theirs is missing or empty.
            if ((kickMessages == null || kickMessages.isEmpty()) && isBedrock) {
                kickMessages = plugin.getMaintenanceManager().getMaintenanceConfigList("messages.kick-message");
            }

            String message;
            // The configured lines are joined with newlines, the {Timer} and {FullTimer}
            // placeholders are filled, and colour codes are applied last. With no lines at all, a
            // built-in notice is used.
            if (kickMessages != null && !kickMessages.isEmpty()) {
                message = String.join("\n", kickMessages);
                String timer = plugin.getMaintenanceManager().formatRemainingTime();
                String fullTimer = plugin.getMaintenanceManager().getFullTimerText();
                message = message.replace("{Timer}", timer);
                message = message.replace("{FullTimer}", fullTimer);
                message = plugin.getConfigManager().colorize(message);
            } else {
                message = plugin.getConfigManager().colorize("&cDer Server befindet sich aktuell im Wartungsmodus.\n&7Bitte versuche es später erneut.");
            }

            // Maintenance is checked before bans, so a banned player sees the maintenance message
            // while it is active. Returning here also skips the IP and VPN handling.
            event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, message);
            return;
        }

        if (plugin.getPunishmentManager().isBanned(event.getUniqueId())) {
            String reason = plugin.getPunishmentManager().getBanReason(event.getUniqueId());
            long expiresAt = plugin.getPunishmentManager().getBanExpiresAt(event.getUniqueId());
            // These fallbacks stay in place unless the punishment manager is the Spigot type; a
            // createdAt of -1 leaves the duration field empty.
            String adminName = "System";
            UUID adminUUID = null;
            long createdAt = -1;

            if (plugin.getPunishmentManager() instanceof SpigotPunishmentManager) {
                SpigotPunishmentManager spm =
                        (SpigotPunishmentManager) plugin.getPunishmentManager();
                adminName = spm.getBanAdminName(event.getUniqueId());
                adminUUID = spm.getBanAdminUUID(event.getUniqueId());
                createdAt = spm.getBanCreatedAt(event.getUniqueId());
            }

            // Formatiere Admin-Name mit Prefix
            String formattedAdmin = adminName;
            if (adminUUID != null && !adminName.equals("System")) {
                formattedAdmin = plugin.getPrefixManager().getFormattedPlayerName(adminUUID, adminName);
            }

            String message;
            // An expiry of -1 marks a permanent ban, which uses a message with only the reason and
            // admin fields.
            if (expiresAt == -1) {
                message = plugin.getConfigManager().getMessage("ban-permanent", Map.of("reason", reason, "admin", formattedAdmin));
            } else {
                // Example: expiring at 7,200,000 ms with the clock at 3,600,000 ms gives 3600
                // seconds, shown as "1h". The duration field is the span from creation to expiry.
                long remaining = (expiresAt - System.currentTimeMillis()) / 1000;
                String durationStr = createdAt != -1 ? formatDuration((expiresAt - createdAt) / 1000) : "";
                message = plugin.getConfigManager().getMessage("ban-message",
                    Map.of("reason", reason, "admin", formattedAdmin, "duration", durationStr, "remaining", formatDuration(remaining)));
            }
            // KICK_OTHER refuses the login and shows the built message as the disconnect text.
            event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, message);
            return;
        }

        // Speichere IP beim Login
        String ip = event.getAddress().getHostAddress();
        // Only players who passed both the maintenance check and the ban check reach this point,
        // and their IP and name are recorded before they join.
        String playerName = event.getName();
        plugin.getIPManager().trackIP(event.getUniqueId(), ip, playerName);

        // VPN-Check (asynchron)
        if (plugin.getVPNManager().isVPNEnabled()) {
            // The VPN check starts only when it is enabled; its result is handled inside the VPN
            // manager, not in this listener.
            plugin.getVPNManager().checkVPNAsync(event.getUniqueId(), playerName, ip);
        }
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        // Speichere Spielerdaten
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            // The player record is saved on an async task, and any failure is only logged.
            try {
                String playerName = event.getPlayer().getName();
                // getAddress can be null, in which case null is saved as the IP.
                String ip = event.getPlayer().getAddress() != null
                    ? event.getPlayer().getAddress().getAddress().getHostAddress()
                    : null;
                plugin.getDatabaseManager().saveOrUpdatePlayer(event.getPlayer().getUniqueId(), playerName, ip);
            } catch (Exception e) {
                plugin.getLogger().warning("Fehler beim Speichern der Spielerdaten: " + e.getMessage());
            }
        });

        // A muted player is only told about the mute at join; nothing is blocked here.
        if (plugin.getPunishmentManager().isMuted(event.getPlayer().getUniqueId())) {
            String reason = plugin.getPunishmentManager().getMuteReason(event.getPlayer().getUniqueId());
            long expiresAt = plugin.getPunishmentManager().getMuteExpiresAt(event.getPlayer().getUniqueId());
            String adminName = "System";
            UUID adminUUID = null;
            long createdAt = -1;

            // Admin details and the creation time come only from the Spigot manager; otherwise
            // "System", null and -1 remain.
            if (plugin.getPunishmentManager() instanceof SpigotPunishmentManager) {
                SpigotPunishmentManager spm =
                        (SpigotPunishmentManager) plugin.getPunishmentManager();
                adminName = spm.getMuteAdminName(event.getPlayer().getUniqueId());
                adminUUID = spm.getMuteAdminUUID(event.getPlayer().getUniqueId());
                createdAt = spm.getMuteCreatedAt(event.getPlayer().getUniqueId());
            }

            // Formatiere Admin-Name mit Prefix
            String formattedAdmin = adminName;
            if (adminUUID != null && !adminName.equals("System")) {
                formattedAdmin = plugin.getPrefixManager().getFormattedPlayerName(adminUUID, adminName);
            }

            String message;
            if (expiresAt == -1) {
                message = plugin.getConfigManager().getMessage("mute-permanent", Map.of("reason", reason, "admin", formattedAdmin));
            } else {
                long originalDuration = -1;
                if (createdAt != -1 && expiresAt != -1) {
                    originalDuration = (expiresAt - createdAt) / 1000; // in Sekunden
                }
                long remaining = (expiresAt - System.currentTimeMillis()) / 1000;
                // Clamped so that an expired mute shows as zero time left.
                if (remaining < 0) remaining = 0;

                String durationStr = originalDuration != -1 ? formatDuration(originalDuration) : "";
                String remainingStr = formatDuration(remaining);
                message = plugin.getConfigManager().getMessage("mute-message",
                    Map.of("reason", reason, "admin", formattedAdmin, "duration", durationStr, "remaining", remainingStr));
            }

            event.getPlayer().sendMessage(message);
        }

        // Prüfe Maintenance nach Join
        if (plugin.getMaintenanceManager() != null && plugin.getMaintenanceManager() instanceof SpigotMaintenanceManager) {
            // Only the Spigot maintenance manager gets the join hook; any other implementation is
            // skipped.
            SpigotMaintenanceManager smm =
                    (SpigotMaintenanceManager) plugin.getMaintenanceManager();
            smm.onPlayerJoin(event.getPlayer());
        }
    }

    /**
     * Formatiert Zeit in Sekunden zu einem lesbaren String (d h m s)
     */
    private String formatDuration(long seconds) {
        // Uses the same split as the chat listener. For example, 3661 gives "1h 1m 1s" and 0 gives
        // an empty string. A negative input makes every part zero or below, so the result is also
        // empty.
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
