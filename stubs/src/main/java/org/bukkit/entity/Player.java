/* Stand-in für den Minecraft-Server (Bukkit-API): nur die Teile, die BanMenu aufruft. */
package org.bukkit.entity;

import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

import java.net.InetSocketAddress;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Ein Spieler; auch als OfflinePlayer, solange er nicht online ist */
public class Player implements CommandSender, OfflinePlayer, HumanEntity {
    private final String name;
    private final UUID uuid;
    private final Set<String> permissions = ConcurrentHashMap.newKeySet();
    private volatile InetSocketAddress address;
    private volatile boolean online;
    private volatile boolean playedBefore;
    private volatile boolean op;
    private volatile Location location;
    private volatile InventoryView openInventory;

    public Player(String name, UUID uuid) {
        this.name = name;
        this.uuid = uuid;
    }

    /** Vom Server beim Betreten und Verlassen gesetzt */
    public void setOnline(boolean online, InetSocketAddress address, Location location) {
        this.online = online;
        this.address = address;
        this.location = location;
        if (online) {
            playedBefore = true;
        }
    }

    @Override
    public void sendMessage(String message) {
        Bukkit.getServer().print("[-> " + name + "] " + message);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public boolean hasPermission(String permission) {
        // A null name throws NullPointerException here, whereas Bukkit throws
        // IllegalArgumentException.
        Objects.requireNonNull(permission, "Permission darf nicht null sein");
        // Op grants every permission here, and otherwise only added ones count; Bukkit applies
        // each registered permission's default instead, so ops can lack some and anyone can hold
        // others.
        return op || permissions.contains(permission);
    }

    public void addPermission(String permission) {
        permissions.add(permission);
    }

    @Override
    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public boolean hasPlayedBefore() {
        return playedBefore;
    }

    @Override
    public Player getPlayer() {
        return online ? this : null;
    }

    public InetSocketAddress getAddress() {
        return address;
    }

    public void kickPlayer(String message) {
        if (online) {
            Bukkit.getServer().print("[Kick " + name + "] " + message);
            Bukkit.getServer().quit(this);
        }
    }

    public InventoryView openInventory(Inventory inventory) {
        // Any open view is replaced without a close event, whereas Bukkit closes it first and
        // fires InventoryCloseEvent.
        openInventory = new InventoryView(this, inventory);
        Bukkit.getServer().print(inventory.describe(name));
        return openInventory;
    }

    public InventoryView getOpenInventory() {
        return openInventory;
    }

    public void closeInventory() {
        InventoryView view = openInventory;
        if (view != null) {
            openInventory = null;
            Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(view));
        }
    }

    public Location getLocation() {
        return location;
    }

    public boolean teleport(Location location) {
        this.location = location;
        Bukkit.getServer().print("[Teleport " + name + "] " + location);
        return true;
    }

    public Spigot spigot() {
        return new Spigot();
    }

    /** Zugang zu Chat-Komponenten */
    public class Spigot {
        public void sendMessage(BaseComponent... components) {
            Player.this.sendMessage(BaseComponent.toLegacyText(components));
        }
    }
}
