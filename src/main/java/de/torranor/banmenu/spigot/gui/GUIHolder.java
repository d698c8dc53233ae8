/*
 * Carries per-inventory state for the main menu: the owning MainGUI, an optional selected player's
 * UUID and name, and a page index that starts at 0 unless given. Set as an inventory's holder so
 * click handlers can read this state back; getInventory returns null, so it never points to its
 * inventory.
 */
package de.torranor.banmenu.spigot.gui;

import java.util.UUID;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class GUIHolder implements InventoryHolder {
    private MainGUI gui;
    private UUID selectedPlayerUUID;
    private String selectedPlayerName;
    /**
     * The page is the only field that can change after construction.
     */
    private int page;

    public GUIHolder(MainGUI gui) {
        this.gui = gui;
        this.page = 0;
    }

    public GUIHolder(MainGUI gui, UUID selectedPlayerUUID, String selectedPlayerName) {
        this.gui = gui;
        this.selectedPlayerUUID = selectedPlayerUUID;
        this.selectedPlayerName = selectedPlayerName;
        this.page = 0;
    }

    public GUIHolder(MainGUI gui, UUID selectedPlayerUUID, String selectedPlayerName, int page) {
        this.gui = gui;
        this.selectedPlayerUUID = selectedPlayerUUID;
        this.selectedPlayerName = selectedPlayerName;
        this.page = page;
    }

    public MainGUI getGUI() {
        return gui;
    }

    public UUID getSelectedPlayerUUID() {
        return selectedPlayerUUID;
    }

    public String getSelectedPlayerName() {
        return selectedPlayerName;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    @Override
    public Inventory getInventory() {
        return null;
    }
}
