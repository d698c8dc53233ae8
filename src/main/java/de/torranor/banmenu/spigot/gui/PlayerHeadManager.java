package de.torranor.banmenu.spigot.gui;

import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Static helpers that build player head items whose localized name identifies the player.
 */
public class PlayerHeadManager {

    /**
     * Erstellt einen Spielerkopf-ItemStack für einen Offline-Spieler
     * 
     * @param uuid UUID des Spielers
     * @param playerName Name des Spielers
     * @param lore Lore-Liste für das Item
     * @return ItemStack mit Spielertextur
     */
    public static ItemStack createPlayerHead(UUID uuid, String playerName, List<String> lore) {
        // The localized name defaults to the UUID string.
        return createPlayerHead(uuid, playerName, lore, uuid.toString());
    }

    /**
     * Erstellt einen Spielerkopf-ItemStack für einen Offline-Spieler mit localizedName
     * 
     * @param uuid UUID des Spielers
     * @param playerName Name des Spielers
     * @param lore Lore-Liste für das Item
     * @param localizedName LocalizedName für identifikation (optional)
     * @return ItemStack mit Spielertextur
     */
    public static ItemStack createPlayerHead(UUID uuid, String playerName, List<String> lore, String localizedName) {
        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        
        try {
            // The cast is inside the try block, so a failure here falls through to the catch block
            // and yields a head with no owner set.
            SkullMeta meta = (SkullMeta) head.getItemMeta();
            if (meta != null) {
                // WICHTIG: Hole OfflinePlayer über UUID (nicht Name, um Konflikte zu vermeiden)
                OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(uuid);
                if (offlinePlayer != null) {
                    // Verwende setOwningPlayer mit OfflinePlayer für korrektes UUID-Mapping
                    try {
                        meta.setOwningPlayer(offlinePlayer);
                    } catch (Exception e) {
                        // Fallback: Versuche über Namen
                        try {
                            if (playerName != null && !playerName.isEmpty()) {
                                OfflinePlayer byName = Bukkit.getOfflinePlayer(playerName);
                                if (byName != null) {
                                    meta.setOwningPlayer(byName);
                                }
                            }
                        } catch (Exception ignored) {
                            // Ignoriere Fehler
                        }
                    }
                }
                
                // Setze Namen
                meta.setDisplayName("§e" + playerName);
                
                // Setze Lore
                if (lore != null && !lore.isEmpty()) {
                    meta.setLore(lore);
                }
                
                // Setze LocalizedName für Identifikation
                if (localizedName != null && !localizedName.isEmpty()) {
                    meta.setLocalizedName(localizedName);
                } else {
                    meta.setLocalizedName(uuid.toString());
                }
                
                head.setItemMeta(meta);
            }
        } catch (Exception e) {
            // Fallback: Erstelle normales Item, wenn SkullMeta nicht verfügbar
            ItemMeta meta = head.getItemMeta();
            if (meta != null) {
                meta.setDisplayName("§e" + playerName);
                if (lore != null && !lore.isEmpty()) {
                    meta.setLore(lore);
                }
                if (localizedName != null && !localizedName.isEmpty()) {
                    meta.setLocalizedName(localizedName);
                } else {
                    meta.setLocalizedName(uuid.toString());
                }
                head.setItemMeta(meta);
            }
        }
        
        return head;
    }

    /**
     * Erstellt einen Spielerkopf-ItemStack für einen Online-Spieler
     * 
     * @param player Der Spieler
     * @param lore Lore-Liste für das Item
     * @return ItemStack mit Spielertextur
     */
    public static ItemStack createPlayerHead(Player player, List<String> lore) {
        return createPlayerHead(player.getUniqueId(), player.getName(), lore);
    }
}
