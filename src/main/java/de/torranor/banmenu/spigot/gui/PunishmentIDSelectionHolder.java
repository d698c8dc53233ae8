/*
 * Tags a punishment ID selection inventory with the GUI object that built it and the zero-based
 * page it shows; getInventory returns null, so it works only as a marker and cannot lead back to
 * the inventory.
 */
package de.torranor.banmenu.spigot.gui;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class PunishmentIDSelectionHolder implements InventoryHolder {
    
    private PunishmentIDSelectionGUI gui;
    private int page;
    
    public PunishmentIDSelectionHolder(PunishmentIDSelectionGUI gui, int page) {
        this.gui = gui;
        this.page = page;
    }
    
    public PunishmentIDSelectionGUI getGUI() {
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
