/* Stand-in für den Minecraft-Server (Bukkit-API): nur die Teile, die BanMenu aufruft. */
package org.bukkit.inventory;

import org.bukkit.inventory.meta.ItemMeta;

/** Ein Inventar mit Besitzer, Titel und Slots */
public class Inventory {
    private final InventoryHolder holder;
    private final String title;
    private final ItemStack[] items;

    public Inventory(InventoryHolder holder, int size, String title) {
        if (size <= 0 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Inventargröße muss ein Vielfaches von 9 bis 54 sein: " + size);
        }
        this.holder = holder;
        this.title = title;
        this.items = new ItemStack[size];
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    public String getTitle() {
        return title;
    }

    public int getSize() {
        return items.length;
    }

    public void setItem(int slot, ItemStack item) {
        items[slot] = item;
    }

    public ItemStack getItem(int slot) {
        return items[slot];
    }

    /** Titel und jeder belegte Slot, für die Ausgabe */
    public String describe(String viewer) {
        StringBuilder text = new StringBuilder("[Inventar -> " + viewer + "] " + title + " (" + items.length + " Slots)");
        for (int slot = 0; slot < items.length; slot++) {
            ItemStack item = items[slot];
            if (item == null || item.getType().isAir()) {
                continue;
            }
            text.append("\n  ").append(slot).append(": ").append(item.getType());
            if (item.hasItemMeta()) {
                ItemMeta meta = item.getItemMeta();
                text.append(" \"").append(meta.getDisplayName()).append("\"");
                if (meta.getLocalizedName() != null) {
                    text.append(" [").append(meta.getLocalizedName()).append("]");
                }
                if (meta.getLore() != null) {
                    text.append(" ").append(String.join(" | ", meta.getLore()));
                }
            }
        }
        return text.toString();
    }
}
