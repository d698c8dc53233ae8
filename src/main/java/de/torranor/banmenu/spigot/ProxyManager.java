package de.torranor.banmenu.spigot;

import de.torranor.banmenu.common.ConfigManager;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Manager für Proxy-Erkennung und Chat-Signatur-Verwaltung.
 * Unterstützt Velocity, BungeeCord und Waterfall.
 */
public class ProxyManager {

    private final Plugin plugin;
    private final ConfigManager configManager;
    private boolean isProxyDetected;
    private String proxyType;
    private boolean signedChatBypass;
    private boolean requireAdapter;

    public ProxyManager(Plugin plugin, ConfigManager configManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        detectProxy();
        loadSettings();
    }

    /**
     * Erkennt, ob der Server hinter einem Proxy läuft
     */
    private void detectProxy() {
        // Checks run in the order Velocity, BungeeCord, Waterfall, and the first hit wins. With no
        // hit, proxyType stays null and getProxyType() reports "Unbekannt".
        boolean hasProxy = false;
        
        // Prüfe auf Velocity
        try {
            // A class lookup rather than a plugin lookup. Only ClassNotFoundException counts as
            // absent; other linkage errors propagate out of the constructor.
            Class.forName("com.velocitypowered.proxy.protocol.ProtocolUtils");
            hasProxy = true;
            proxyType = "Velocity";
        } catch (ClassNotFoundException e) {
            // Velocity nicht gefunden
        }

        // Prüfe auf BungeeCord
        if (!hasProxy) {
            Plugin bungeePlugin = Bukkit.getPluginManager().getPlugin("BungeeCord");
            // A plugin that is installed but not yet enabled when this runs counts as absent.
            if (bungeePlugin != null && bungeePlugin.isEnabled()) {
                proxyType = "BungeeCord";
                hasProxy = true;
            }
        }

        // Prüfe auf Waterfall
        if (!hasProxy) {
            Plugin waterfallPlugin = Bukkit.getPluginManager().getPlugin("Waterfall");
            if (waterfallPlugin != null && waterfallPlugin.isEnabled()) {
                proxyType = "Waterfall";
                hasProxy = true;
            }
        }

        // Detection runs only from the constructor. reload() repeats loadSettings alone, so the
        // proxy result stays fixed until the manager is recreated.
        this.isProxyDetected = hasProxy;
        
        if (isProxyDetected) {
            plugin.getLogger().info("Proxy erkannt: " + (proxyType != null ? proxyType : "Unbekannt"));
        }
    }

    /**
     * Lädt die Proxy-Einstellungen aus der Konfiguration
     */
    private void loadSettings() {
        // Both flags are read again on every reload().
        this.signedChatBypass = configManager.getConfigBoolean("proxy.signed-chat-bypass");
        this.requireAdapter = configManager.getConfigBoolean("proxy.require-adapter");
        
        // Warnung wenn Proxy erkannt aber kein Adapter installiert
        if (isProxyDetected && requireAdapter) {
            // Because loadSettings also runs on reload, the adapter check and its warning repeat
            // on each reload while both conditions hold.
            checkAdapter();
        }
    }

    /**
     * Prüft, ob ein Chat-Adapter-Plugin installiert ist (BanMenuChatAdapter, SpigotChatAdapter, BanMenuAdapter).
     */
    private void checkAdapter() {
        // Adapters are tried in the order BanMenuChatAdapter, SpigotChatAdapter, BanMenuAdapter.
        // The first one that is present and enabled gets logged, and the warning appears only when
        // none is.
        Plugin adapterPlugin = Bukkit.getPluginManager().getPlugin("BanMenuChatAdapter");
        
        if (adapterPlugin != null && adapterPlugin.isEnabled()) {
            plugin.getLogger().info("Chat-Adapter gefunden: " + adapterPlugin.getName() + " v" + adapterPlugin.getDescription().getVersion());
        } else {
            // Alternative: SpigotChatAdapter
            Plugin altAdapter = Bukkit.getPluginManager().getPlugin("SpigotChatAdapter");
            
            if (altAdapter != null && altAdapter.isEnabled()) {
                plugin.getLogger().info("Chat-Adapter gefunden: " + altAdapter.getName());
            } else {
                Plugin banMenuAdapter = Bukkit.getPluginManager().getPlugin("BanMenuAdapter");
                if (banMenuAdapter != null && banMenuAdapter.isEnabled()) {
                    plugin.getLogger().info("Chat-Adapter gefunden: " + banMenuAdapter.getName());
                } else {
                    plugin.getLogger().warning("================================================");
                    plugin.getLogger().warning("WARNUNG: Proxy-Modus erkannt, aber kein Chat-Adapter gefunden!");
                    plugin.getLogger().warning("Bitte installiere einen Chat-Adapter auf diesem Backend-Server:");
                    plugin.getLogger().warning("- BanMenuChatAdapter (empfohlen)");
                    plugin.getLogger().warning("- SpigotChatAdapter");
                    plugin.getLogger().warning("- BanMenuAdapter");
                    plugin.getLogger().warning("================================================");
                }
            }
        }
    }

    /**
     * Gibt zurück, ob ein Proxy erkannt wurde
     * @return true wenn ein Proxy erkannt wurde
     */
    public boolean isProxyDetected() {
        return isProxyDetected;
    }

    /**
     * Gibt den erkannten Proxy-Typ zurück
     * @return Der Proxy-Typ (z.B. "Velocity", "BungeeCord") oder "Unbekannt"
     */
    public String getProxyType() {
        return proxyType != null ? proxyType : "Unbekannt";
    }

    /**
     * Gibt zurück, ob Signed-Chat-Bypass aktiviert ist
     * @return true wenn Signed-Chat-Bypass aktiviert ist
     */
    public boolean isSignedChatBypass() {
        return signedChatBypass;
    }

    /**
     * Gibt zurück, ob ein Adapter erforderlich ist
     * @return true wenn ein Adapter erforderlich ist
     */
    public boolean isRequireAdapter() {
        return requireAdapter;
    }

    /**
     * Prüft, ob Signed-Chat-Bypass tatsächlich aktiv sein sollte
     * (kombiniert Konfiguration und Proxy-Erkennung)
     * @return true wenn Signed-Chat-Bypass aktiviert werden sollte
     */
    public boolean shouldBypassChatSignatures() {
        // The config flag alone has no effect; both conditions must be true. Example:
        // signed-chat-bypass true with no detected proxy returns false.
        return isProxyDetected && signedChatBypass;
    }

    /**
     * Lädt die Konfiguration neu
     */
    public void reload() {
        loadSettings();
    }
}
