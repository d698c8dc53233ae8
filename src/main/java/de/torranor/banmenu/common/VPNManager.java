/*
 * Detects VPN or proxy use for an IP by calling a configured HTTP service and scanning its reply
 * text. The API key and base URL are read once in the constructor, while isVPNEnabled reads the
 * module flags on each call and also requires a non-empty key. notifyVPN checks synchronously and
 * sends a formatted message through notifyTeamMembers; checkVPNAsync runs the check on a new
 * thread and reports hits through notifyVPNDetected. Subclasses supply both hooks and the name
 * lookup.
 */
package de.torranor.banmenu.common;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.UUID;

/**
 * Abstrakte Basisklasse für VPN/Proxy-Erkennung.
 * Enthält gemeinsame Logik für alle Plattformen.
 */
public abstract class VPNManager {

    protected ConfigManager configManager;
    /**
     * Cached at construction, so a later change to vpn.api-key or vpn.api-url does not reach this
     * instance.
     */
    protected String apiKey;
    protected String apiUrl;

    public VPNManager(ConfigManager configManager) {
        this.configManager = configManager;
        this.apiKey = configManager.getConfigString("vpn.api-key");
        this.apiUrl = configManager.getConfigString("vpn.api-url");
    }

    /**
     * Prüft, ob VPN-Erkennung aktiviert ist
     */
    public boolean isVPNEnabled() {
        return configManager.getConfigBoolean("modules.vpn-detection") &&
               configManager.getConfigBoolean("vpn.enabled") &&
               apiKey != null && !apiKey.isEmpty();
    }

    /**
     * Prüft, ob eine IP ein VPN/Proxy ist
     */
    public boolean checkVPN(String ip) {
        if (!isVPNEnabled()) {
            return false;
        }

        try {
            // The IP is appended directly, so apiUrl must end where the address belongs, such as
            // with a trailing slash.
            URL url = new URL(apiUrl + ip);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Authorization", "Bearer " + apiKey);
            // Both timeouts are 5000 ms, capping how long a synchronous caller such as notifyVPN
            // can block.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);

            int responseCode = conn.getResponseCode();
            // Any non-200 reply counts as not a VPN, and the body is not read.
            if (responseCode != 200) {
                return false;
            }

            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = in.readLine()) != null) {
                response.append(line);
            }
            in.close();

            String responseStr = response.toString();
            // Plain substring match, so the body must contain "vpn":true with no space after the
            // colon.
            return responseStr.contains("\"security\":{\"vpn\":true") || 
                   responseStr.contains("\"vpn\":true");

        } catch (Exception e) {
            // URL, network or read failures also yield false; the trace is printed only in debug
            // mode.
            if (configManager.getConfigBoolean("debug")) {
                e.printStackTrace();
            }
            return false;
        }
    }

    /**
     * Benachrichtigt Teammitglieder über ein entdecktes VPN
     */
    public void notifyVPN(UUID playerUuid, String ip) {
        if (!isVPNEnabled()) {
            return;
        }

        if (checkVPN(ip)) {
            String playerName = getPlayerName(playerUuid);
            // Map.of rejects null values, so a null name from getPlayerName or a null ip throws
            // here.
            String message = configManager.getMessage("vpn-detected", Map.of(
                "player", playerName,
                "ip", ip
            ));

            // Benachrichtige Teammitglieder
            notifyTeamMembers(message);
        }
    }

    /**
     * Prüft VPN asynchron
     */
    public void checkVPNAsync(UUID playerUuid, String playerName, String ip) {
        if (!isVPNEnabled()) {
            return;
        }

        // Async in eigenem Thread durchführen
        new Thread(() -> {
            // Each call starts a new thread, and notifyVPNDetected runs on it rather than on the
            // caller's thread.
            try {
                if (checkVPN(ip)) {
                    notifyVPNDetected(playerUuid, playerName, ip);
                }
            } catch (Exception e) {
                if (configManager.getConfigBoolean("debug")) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Benachrichtigt über entdecktes VPN (plattformspezifisch)
     */
    protected abstract void notifyVPNDetected(UUID playerUuid, String playerName, String ip);

    /**
     * Gibt den Spielernamen zurück (plattformspezifisch)
     */
    protected abstract String getPlayerName(UUID playerUuid);

    /**
     * Benachrichtigt alle Teammitglieder (plattformspezifisch)
     */
    protected abstract void notifyTeamMembers(String message);
}
