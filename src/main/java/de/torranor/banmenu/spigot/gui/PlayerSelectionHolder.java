/*
 * Holds the GUI, an optional selected player UUID and a page number for an inventory, so the
 * inventory can be recognised by its holder type and its page read back.
 */
package de.torranor.banmenu.spigot.gui;

import java.util.UUID;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class PlayerSelectionHolder implements InventoryHolder {
    private PlayerSelectionGUI gui;
    private UUID selectedPlayerUUID;
    private int page;

    /**
     * PlayerSelectionGUI passes null for the UUID in every call shown.
     */
    public PlayerSelectionHolder(PlayerSelectionGUI gui, UUID selectedPlayerUUID, int page) {
        this.gui = gui;
        this.selectedPlayerUUID = selectedPlayerUUID;
        this.page = page;
    }

    public PlayerSelectionGUI getGUI() {
        return gui;
    }

    public UUID getSelectedPlayerUUID() {
        return selectedPlayerUUID;
    }

    public int getPage() {
        return page;
    }

    @Override
    public Inventory getInventory() {
        return null;
    }
}
