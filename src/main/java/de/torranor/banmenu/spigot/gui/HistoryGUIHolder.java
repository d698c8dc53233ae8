/*
 * Marks an inventory as a history view and remembers the HistoryGUI that built it and its
 * zero-based page. getInventory returns null.
 */
package de.torranor.banmenu.spigot.gui;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class HistoryGUIHolder implements InventoryHolder {

    private HistoryGUI gui;
    private int page;

    public HistoryGUIHolder(HistoryGUI gui, int page) {
        this.gui = gui;
        this.page = page;
    }

    public HistoryGUI getGUI() {
        return gui;
    }

    public int getPage() {
        return page;
    }

    @Override
    public Inventory getInventory() {
        return null;
    }
}
