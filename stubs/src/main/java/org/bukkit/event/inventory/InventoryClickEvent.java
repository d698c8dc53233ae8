/* Stand-in für den Minecraft-Server (Bukkit-API): nur die Teile, die BanMenu aufruft. */
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends Event {
    private final InventoryView view;
    private final int slot;

    public InventoryClickEvent(InventoryView view, int slot) {
        this.view = view;
        this.slot = slot;
    }

    public HumanEntity getWhoClicked() {
        return view.getPlayer();
    }

    public InventoryView getView() {
        return view;
    }

    /** Das obere Inventar, wenn der Slot darin liegt */
    public Inventory getClickedInventory() {
        // Clicks outside the top inventory give null here, whereas Bukkit returns the bottom
        // inventory for those slots.
        return slot >= 0 && slot < view.getTopInventory().getSize() ? view.getTopInventory() : null;
    }

    public ItemStack getCurrentItem() {
        Inventory clicked = getClickedInventory();
        return clicked != null ? clicked.getItem(slot) : null;
    }

    public int getSlot() {
        return slot;
    }
}
