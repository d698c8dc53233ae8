/*
 * Customises the server list entry on each ping. It sets a two-line MOTD from the MOTD manager,
 * raises the shown maximum player count for fake players outside maintenance, and picks an icon
 * based on the maintenance state. Maintenance is read once at the start and passed to the managers
 * whose output depends on it.
 */
package de.torranor.banmenu.spigot.listeners;

import de.torranor.banmenu.spigot.BanMenu;
import de.torranor.banmenu.spigot.SpigotMOTDManager;
import de.torranor.banmenu.spigot.SpigotServerIconManager;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.server.ServerListPingEvent;
import org.bukkit.util.CachedServerIcon;

/**
 * Listener für Server-List-Ping-Events (MOTD, Fakeplayers, Icon)
 */
public class ServerListPingListener implements Listener {

    private BanMenu plugin;
    private SpigotMOTDManager motdManager;
    private SpigotServerIconManager iconManager;

    public ServerListPingListener(BanMenu plugin, SpigotMOTDManager motdManager, SpigotServerIconManager iconManager) {
        this.plugin = plugin;
        this.motdManager = motdManager;
        this.iconManager = iconManager;
    }

    @EventHandler
    public void onServerListPing(ServerListPingEvent event) {
        // Prüfe Wartungsmodus
        boolean maintenance = plugin.getMaintenanceManager() != null && plugin.getMaintenanceManager().isMaintenanceActive();

        // Setze MOTD wenn aktiviert
        if (motdManager != null && motdManager.isMOTDEnabled()) {
            String line1 = motdManager.getLine1();
            String line2 = motdManager.getLine2();

            // Either line may be null. A newline is added only when both lines are present, and
            // the MOTD is left unchanged if nothing was appended.
            if (line1 != null || line2 != null) {
                StringBuilder motd = new StringBuilder();
                if (line1 != null) {
                    motd.append(plugin.getConfigManager().colorize(line1));
                }
                if (line2 != null) {
                    if (motd.length() > 0) {
                        motd.append("\n");
                    }
                    motd.append(plugin.getConfigManager().colorize(line2));
                }
                if (motd.length() > 0) {
                    event.setMotd(motd.toString());
                }
            }
        }

        // Setze Fakeplayers wenn aktiviert
        if (motdManager != null && motdManager.isMOTDEnabled() && !maintenance) {
            // Fake players apply only outside maintenance, and only when the hover display setting
            // equals "fakeplayers", ignoring case.
            boolean useFakeplayers = motdManager.isFakePlayersEnabled(maintenance);
            String hoverDisplay = plugin.getConfigManager().getConfigString("motd.fakeplayers.normal.hover-display");
            boolean useFakeplayersDisplay = "fakeplayers".equalsIgnoreCase(hoverDisplay);

            if (useFakeplayers && useFakeplayersDisplay) {
                // Setze maxPlayers falls fakeplayers höher sind
                int currentPlayers = Bukkit.getOnlinePlayers().size();
                // Only the maximum changes. With 10 players online, 40 fake and a real maximum of
                // 20, the list shows a maximum of 50. If the sum is not above the real maximum,
                // nothing is set.
                int fakeCount = motdManager.getFakePlayerCount(maintenance);
                if (fakeCount > 0) {
                    int displayMax = currentPlayers + fakeCount;
                    int actualMax = Bukkit.getMaxPlayers();
                    if (displayMax > actualMax) {
                        event.setMaxPlayers(displayMax);
                    }
                }
            }
        }

        // Setze Icon wenn aktiviert
        if (iconManager != null && iconManager.isIconSystemEnabled()) {
            // The icon manager chooses the icon based on the maintenance state. A null icon keeps
            // the default, and errors while setting it are logged rather than failing the ping.
            CachedServerIcon icon = iconManager.getCurrentIcon(maintenance);
            if (icon != null) {
                try {
                    event.setServerIcon(icon);
                } catch (Exception e) {
                    plugin.getLogger().warning("Fehler beim Setzen des Server-Icons: " + e.getMessage());
                }
            }
        }
    }
}
