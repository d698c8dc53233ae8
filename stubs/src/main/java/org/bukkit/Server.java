/* Stand-in für den Minecraft-Server (Bukkit-API): nur die Teile, die BanMenu aufruft. */
package org.bukkit;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.util.CachedServerIcon;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

/** Der Server: Spieler, Welten, Befehle, Plug-ins, Scheduler; alles, was Spieler sehen, geht auf die Ausgabe */
public class Server {
    private static final Pattern COLOR_CODES = Pattern.compile("\u00a7[0-9a-fk-orx]", Pattern.CASE_INSENSITIVE);

    private final PrintStream out;
    private final Map<UUID, Player> players = new ConcurrentHashMap<>();
    private final List<Player> onlinePlayers = new CopyOnWriteArrayList<>();
    private final List<World> worlds = List.of(new World("world"));
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ServicesManager servicesManager = new ServicesManager();
    private final ConsoleCommandSender console = new ConsoleCommandSender();

    public Server(PrintStream out) {
        this.out = out;
        Bukkit.setServer(this);
    }

    /** Gibt eine Zeile ohne Farbcodes aus */
    public void print(String line) {
        out.println(COLOR_CODES.matcher(String.valueOf(line)).replaceAll(""));
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    /** Online-Spieler in der Reihenfolge ihres Beitritts */
    public Collection<Player> getOnlinePlayers() {
        return List.copyOf(onlinePlayers);
    }

    public Player getPlayer(UUID uuid) {
        Player player = players.get(uuid);
        return player != null && player.isOnline() ? player : null;
    }

    public Player getPlayer(String name) {
        // This stub returns only an exact, case-insensitive name match, unlike Bukkit, which falls
        // back to an online player whose name starts with the given text.
        return getOnlinePlayers().stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public OfflinePlayer getOfflinePlayer(UUID uuid) {
        return players.getOrDefault(uuid, new Player(null, uuid));
    }

    /** Bekannter Spieler mit dem Namen, sonst die Offline-UUID aus dem Namen */
    public OfflinePlayer getOfflinePlayer(String name) {
        return players.values().stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst()
            .orElseGet(() -> players.computeIfAbsent(offlineUUID(name), uuid -> new Player(name, uuid)));
    }

    public static UUID offlineUUID(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    public int getMaxPlayers() {
        // A fixed 20 in this stub, unlike Bukkit, which returns the maximum set in the server
        // configuration.
        return 20;
    }

    public List<World> getWorlds() {
        return worlds;
    }

    public World getWorld(String name) {
        return worlds.stream().filter(world -> world.getName().equals(name)).findFirst().orElse(null);
    }

    /** Führt "befehl arg1 arg2" als der Absender aus */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.trim().split(" ");
        String label = parts[0].toLowerCase();
        for (Plugin plugin : pluginManager.getPlugins()) {
            PluginCommand command = plugin instanceof JavaPlugin javaPlugin && plugin.isEnabled() ? javaPlugin.getCommand(label) : null;
            if (command != null) {
                command.execute(sender, label, Arrays.copyOfRange(parts, 1, parts.length));
                return true;
            }
        }
        sender.sendMessage("Unbekannter Befehl: /" + commandLine);
        return false;
    }

    public int broadcastMessage(String message) {
        // This stub prints the message once and counts every online player, unlike Bukkit, which
        // sends it to each permitted player and the console and returns the number of receivers.
        print("[Broadcast] " + message);
        return getOnlinePlayers().size();
    }

    public Inventory createInventory(InventoryHolder holder, int size, String title) {
        return new Inventory(holder, size, title);
    }

    public BossBar createBossBar(String title, BarColor color, BarStyle style) {
        return new BossBar(title, color, style);
    }

    /** Lädt ein Server-Icon; es muss 64x64 Pixel groß sein */
    public CachedServerIcon loadServerIcon(File file) throws Exception {
        BufferedImage image = ImageIO.read(file);
        if (image == null) {
            throw new IllegalArgumentException("Kein Bild: " + file);
        }
        if (image.getWidth() != 64 || image.getHeight() != 64) {
            throw new IllegalArgumentException("Server-Icon muss 64x64 Pixel groß sein: " + file);
        }
        return new CachedServerIcon(image);
    }

    /** Anmeldung: AsyncPlayerPreLoginEvent, dann PlayerJoinEvent; null, wenn die Anmeldung abgelehnt wurde */
    public Player join(String name, String ip) throws Exception {
        Player player = (Player) getOfflinePlayer(name);
        AsyncPlayerPreLoginEvent login = new AsyncPlayerPreLoginEvent(name, InetAddress.getByName(ip), player.getUniqueId());
        pluginManager.callEvent(login);
        if (login.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            print("[Login abgelehnt: " + name + "] " + login.getKickMessage());
            return null;
        }
        InetSocketAddress address = new InetSocketAddress(InetAddress.getByName(ip), 25565);
        return scheduler.callSyncMethod(null, () -> {
            player.setOnline(true, address, new Location(worlds.get(0), 0, 64, 0, 0, 0));
            onlinePlayers.add(player);
            print("[Join] " + player.getName() + " (" + ip + ")");
            pluginManager.callEvent(new PlayerJoinEvent(player));
            return player;
        }).get();
    }

    public void quit(Player player) {
        if (player.isOnline()) {
            player.closeInventory();
            pluginManager.callEvent(new PlayerQuitEvent(player));
            player.setOnline(false, null, player.getLocation());
            onlinePlayers.remove(player);
            print("[Quit] " + player.getName());
        }
    }
}
