/* Stand-in für den Minecraft-Server (Bukkit-API): nur die Teile, die BanMenu aufruft. */
package org.bukkit.host;

import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.server.ServerListPingEvent;
import org.bukkit.inventory.InventoryView;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

/**
 * Konsolen-Host: lädt das Plug-in wie ein Server (plugin.yml, Hauptklasse, Datenordner, onEnable)
 * und liest danach Zeilen von der Standardeingabe bis "stop".
 */
public class ConsoleHost {
    private static final String HELP = "Befehle: /<befehl> [args] | as <spieler> /<befehl> [args] | join <spieler> [ip] | quit <spieler> | "
        + "chat <spieler> <text> | click <spieler> <slot> | close <spieler> | op <spieler> | perm <spieler> <node> | ping | wait <sekunden> | stop";

    private final Server server;
    private final JavaPlugin plugin;

    /** Lädt das Plug-in aus dem ClassLoader (plugin.yml); start() aktiviert es */
    public ConsoleHost(ClassLoader loader, File dataFolder, PrintStream out) throws Exception {
        server = new Server(out);
        YamlConfiguration yaml = new YamlConfiguration();
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IllegalArgumentException("Keine plugin.yml gefunden");
            }
            yaml.loadFromString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        PluginDescriptionFile description = new PluginDescriptionFile(yaml);
        // Loads the main class through the given loader, unlike a real server, which gives each
        // plugin jar a class loader of its own; init then passes server, description and data
        // folder before start enables it.
        plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        plugin.init(server, description, dataFolder);
        server.getPluginManager().addPlugin(plugin);
    }

    /** Aktiviert das Plug-in im Haupt-Thread (onEnable) */
    public void start() throws Exception {
        onMain(() -> {
            server.getPluginManager().enablePlugin(plugin);
            return null;
        });
    }

    public Server getServer() {
        return server;
    }

    public JavaPlugin getPlugin() {
        return plugin;
    }

    private <T> T onMain(Callable<T> action) throws Exception {
        return server.getScheduler().callSyncMethod(null, action).get();
    }

    private Player online(String name) {
        Player player = server.getPlayer(name);
        if (player == null) {
            server.print("Spieler ist nicht online: " + name);
        }
        return player;
    }

    /** Führt eine Zeile aus; false bei "stop" */
    public boolean execute(String line) throws Exception {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) {
            return true;
        }
        if (line.startsWith("/")) {
            String commandLine = line.substring(1);
            onMain(() -> server.dispatchCommand(server.getConsoleSender(), commandLine));
            return true;
        }
        String[] parts = line.split("\\s+", 3);
        String target = parts.length > 1 ? parts[1] : "";
        String rest = parts.length > 2 ? parts[2] : "";
        Player player;
        switch (parts[0]) {
            case "as" -> {
                if ((player = online(target)) != null && rest.startsWith("/")) {
                    Player sender = player;
                    onMain(() -> server.dispatchCommand(sender, rest.substring(1)));
                }
            }
            case "join" -> server.join(target, rest.isEmpty() ? "127.0.0.1" : rest);
            case "quit" -> {
                if ((player = online(target)) != null) {
                    Player quitting = player;
                    onMain(() -> {
                        server.quit(quitting);
                        return null;
                    });
                }
            }
            case "chat" -> {
                if ((player = online(target)) != null) {
                    // Fires the chat event on the input thread, off the main thread as a real
                    // server does, but if no listener cancels it, the raw text is printed instead
                    // of being formatted and sent to recipients.
                    AsyncPlayerChatEvent chat = new AsyncPlayerChatEvent(player, rest);
                    server.getPluginManager().callEvent(chat);
                    if (!chat.isCancelled()) {
                        server.print("[Chat] <" + player.getName() + "> " + rest);
                    }
                }
            }
            case "click" -> {
                if ((player = online(target)) != null) {
                    InventoryView view = player.getOpenInventory();
                    if (view == null) {
                        server.print(player.getName() + " hat kein Inventar offen");
                    } else {
                        int slot = Integer.parseInt(rest.trim());
                        onMain(() -> {
                            server.getPluginManager().callEvent(new InventoryClickEvent(view, slot));
                            return null;
                        });
                    }
                }
            }
            case "close" -> {
                if ((player = online(target)) != null) {
                    Player closing = player;
                    onMain(() -> {
                        closing.closeInventory();
                        return null;
                    });
                }
            }
            case "op" -> ((Player) server.getOfflinePlayer(target)).setOp(true);
            case "perm" -> ((Player) server.getOfflinePlayer(target)).addPermission(rest.trim());
            case "ping" -> {
                // Starts from the fixed vanilla default MOTD, where a real server reads its MOTD
                // from server.properties.
                ServerListPingEvent ping = new ServerListPingEvent("A Minecraft Server", server.getOnlinePlayers().size(), server.getMaxPlayers());
                server.getPluginManager().callEvent(ping);
                server.print("[Ping] MOTD: " + ping.getMotd().replace("\n", " | "));
                server.print("[Ping] Spieler: " + ping.getNumPlayers() + "/" + ping.getMaxPlayers()
                    + ", Icon: " + (ping.getServerIcon() != null ? "gesetzt" : "keins"));
            }
            case "wait" -> Thread.sleep((long) (Double.parseDouble(target) * 1000));
            case "stop" -> {
                stop();
                return false;
            }
            default -> server.print("Unbekannte Eingabe. " + HELP);
        }
        return true;
    }

    /** Deaktiviert das Plug-in und hält den Server an */
    public void stop() throws Exception {
        onMain(() -> {
            server.getPluginManager().disablePlugin(plugin);
            return null;
        });
        server.getScheduler().shutdown();
    }

    /** Aufruf: ConsoleHost [plugin.jar] [datenordner] */
    public static void main(String[] args) throws Exception {
        File jar = new File(args.length > 0 ? args[0] : "plugin/target/BanMenu.jar");
        File dataFolder = new File(args.length > 1 ? args[1] : "run/plugins/BanMenu");
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, ConsoleHost.class.getClassLoader());
        ConsoleHost host = new ConsoleHost(loader, dataFolder, System.out);
        host.start();
        System.out.println(HELP);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            try {
                if (!host.execute(line)) {
                    return;
                }
            } catch (Exception e) {
                System.out.println("Fehler: " + e);
            }
        }
        host.stop();
    }
}
