/*
 * Builds a chest inventory listing the history-delete reasons from the history config's "reasons"
 * list, one item per usable entry, plus a back arrow. Each reason item carries
 * "HISTORY_DELETE_REASON:<id>" and the arrow "BACK_HISTORY" in its localized name, and the
 * inventory's holder is a HistoryDeleteReasonHolder pointing back to this object, so a click
 * handler can recover the chosen reason and the selected player's UUID and name. The inventory
 * size comes from "gui.size", defaulting to 54.
 */
package de.torranor.banmenu.spigot.gui;

import de.torranor.banmenu.spigot.BanMenu;
import de.torranor.banmenu.spigot.SpigotConfigManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class HistoryDeleteReasonGUI {

    private BanMenu plugin;
    private UUID selectedPlayerUUID;
    private String selectedPlayerName;

    public HistoryDeleteReasonGUI(BanMenu plugin, UUID selectedPlayerUUID, String selectedPlayerName) {
        this.plugin = plugin;
        this.selectedPlayerUUID = selectedPlayerUUID;
        this.selectedPlayerName = selectedPlayerName;
    }

    public Inventory createInventory(Player viewer) {
        String title = plugin.getConfigManager().colorize("&8Historie löschen - " + selectedPlayerName);
        FileConfiguration historyConfig = ((SpigotConfigManager) plugin.getConfigManager()).getHistoryConfig();

        // The size is used as-is both for the inventory and for the slot bounds below.
        int size = historyConfig.getInt("gui.size", 54);
        Inventory inv = Bukkit.createInventory(new HistoryDeleteReasonHolder(this), size, title);

        List<?> reasons = historyConfig.getList("reasons");
        // A missing or empty list shows one barrier item at slot 22, which lies inside the
        // inventory only when the size is at least 27.
        if (reasons == null || reasons.isEmpty()) {
            ItemStack emptyItem = new ItemStack(Material.BARRIER);
            ItemMeta emptyMeta = emptyItem.getItemMeta();
            if (emptyMeta != null) {
                emptyMeta.setDisplayName(plugin.getConfigManager().colorize("&cKeine Gründe konfiguriert"));
                List<String> lore = new ArrayList<>();
                lore.add(plugin.getConfigManager().colorize("&7Bitte konfiguriere Gründe in history.yml"));
                emptyMeta.setLore(lore);
                emptyItem.setItemMeta(emptyMeta);
            }
            inv.setItem(22, emptyItem);
        } else {
            int slot = 0;
            for (Object reasonObj : reasons) {
                // Entries that are not maps, or lack an id or label, are skipped without advancing
                // the running slot counter.
                if (reasonObj instanceof Map) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> reason = (Map<String, Object>) reasonObj;
                    String id = (String) reason.get("id");
                    String label = (String) reason.get("label");
                    String materialName = (String) reason.get("material");
                    Object slotObj = reason.get("slot");

                    if (id == null || label == null) {
                        continue;
                    }

                    // Defaults to a lava bucket; the name is upper-cased before lookup, e.g.
                    // "paper" becomes PAPER, and an unknown name logs a warning and keeps the
                    // default.
                    Material material = Material.LAVA_BUCKET;
                    try {
                        if (materialName != null) {
                            material = Material.valueOf(materialName.toUpperCase());
                        }
                    } catch (IllegalArgumentException e) {
                        plugin.getLogger().warning("Ungültiges Material für History-Delete-Grund '" + id + "': " + materialName);
                    }

                    // An explicit slot is used only when it lies in 0..size-1; otherwise the
                    // running counter is used. The counter counts placed items, not positions, so
                    // an explicit slot and a later counter value can meet and the later item
                    // replaces the earlier one: if the first entry has slot 1 and the second has
                    // none, both land on slot 1.
                    int itemSlot = slot;
                    if (slotObj instanceof Number) {
                        itemSlot = ((Number) slotObj).intValue();
                        if (itemSlot >= size || itemSlot < 0) {
                            itemSlot = slot;
                        }
                    }

                    ItemStack item = createReasonItem(id, label, material);
                    inv.setItem(itemSlot, item);
                    slot++;

                    // Stops once size - 9 items are placed, so with 54 slots at most 45 reasons
                    // appear; explicit slots may still fall in the bottom row.
                    if (slot >= size - 9) break;
                }
            }
        }

        ItemStack backButton = new ItemStack(Material.ARROW);
        ItemMeta backMeta = backButton.getItemMeta();
        if (backMeta != null) {
            backMeta.setDisplayName(plugin.getConfigManager().colorize("&7Zurück"));
            backMeta.setLocalizedName("BACK_HISTORY");
            backButton.setItemMeta(backMeta);
        }
        // Size - 5 is the middle of the last row, slot 49 for 54.
        inv.setItem(size - 5, backButton);

        return inv;
    }

    private ItemStack createReasonItem(String id, String label, Material material) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(plugin.getConfigManager().colorize("&e" + label));
            List<String> lore = new ArrayList<>();
            lore.add(plugin.getConfigManager().colorize("&7Klicke, um die Historie"));
            lore.add(plugin.getConfigManager().colorize("&7mit diesem Grund zu löschen."));
            meta.setLore(lore);

            meta.setLocalizedName("HISTORY_DELETE_REASON:" + id);
            item.setItemMeta(meta);

            // Reads the meta back and, if the stored tag differs from the one just set, logs a
            // warning and writes the tag again.
            ItemMeta verifyMeta = item.getItemMeta();
            if (verifyMeta != null && !verifyMeta.getLocalizedName().equals("HISTORY_DELETE_REASON:" + id)) {
                plugin.getLogger().warning("HistoryDeleteReasonGUI: LocalizedName wurde überschrieben! Erwartet: HISTORY_DELETE_REASON:" + id + ", Gefunden: " + verifyMeta.getLocalizedName());
                verifyMeta.setLocalizedName("HISTORY_DELETE_REASON:" + id);
                item.setItemMeta(verifyMeta);
            }
        }
        return item;
    }

    public void open(Player player) {
        Inventory inv = createInventory(player);
        player.openInventory(inv);
    }

    public UUID getSelectedPlayerUUID() {
        return selectedPlayerUUID;
    }

    public String getSelectedPlayerName() {
        return selectedPlayerName;
    }

    /**
     * Holder type that marks an inventory as this menu and leads back to its
     * HistoryDeleteReasonGUI; getInventory returns null.
     */
    public static class HistoryDeleteReasonHolder implements InventoryHolder {
        private HistoryDeleteReasonGUI gui;

        public HistoryDeleteReasonHolder(HistoryDeleteReasonGUI gui) {
            this.gui = gui;
        }

        public HistoryDeleteReasonGUI getGui() {
            return gui;
        }

        @Override
        public Inventory getInventory() {
            return null;
        }
    }
}
