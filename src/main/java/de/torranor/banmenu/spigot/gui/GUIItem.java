/*
 * Describes one entry of the main menu: its material, its display text, and the settings that
 * decide its visibility and what a click does. The constructor only stores values, and
 * createItemStack builds a new ItemStack from them on each call. Permission, action, command, GUI
 * type and the hide flag are kept for callers to read.
 */
package de.torranor.banmenu.spigot.gui;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Ein Item der Haupt-GUI aus der config.yml (gui.items / gui.main-menu.items)
 */
public class GUIItem {
    private String id;
    private Material material;
    private String name;
    private List<String> lore;
    private String permission;
    private String action;
    private String command;
    private String guiType;
    private boolean hideIfNoPermission;

    public GUIItem(String id, int slot, Material material, String name, List<String> lore, String permission,
                   String action, String command, String guiType, boolean hideIfNoPermission, boolean enabled) {
        this.id = id;
        this.material = material;
        this.name = name;
        this.lore = lore;
        this.permission = permission;
        this.action = action;
        this.command = command;
        this.guiType = guiType;
        this.hideIfNoPermission = hideIfNoPermission;
    }

    /**
     * Erstellt den ItemStack mit Name und Lore
     */
    public ItemStack createItemStack() {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        // getItemMeta returns null for air, and then the stack is returned with no name or lore
        // set.
        if (meta != null) {
            meta.setDisplayName(name);
            // Name and lore go in exactly as stored; this method does not translate colour codes
            // or fill in placeholders.
            meta.setLore(lore);
            item.setItemMeta(meta);
        }
        return item;
    }

    public String getId() {
        return id;
    }

    public Material getMaterial() {
        return material;
    }

    public String getName() {
        return name;
    }

    public List<String> getLore() {
        return lore;
    }

    public String getPermission() {
        return permission;
    }

    public String getAction() {
        return action;
    }

    public String getCommand() {
        return command;
    }

    public String getGuiType() {
        return guiType;
    }

    public boolean shouldHideIfNoPermission() {
        return hideIfNoPermission;
    }
}
