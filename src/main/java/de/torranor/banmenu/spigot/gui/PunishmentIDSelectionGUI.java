/*
 * Builds a six-row chest menu that lists the configured punishment IDs of one punishment type for
 * a chosen target player, 45 per page. createInventory sorts the IDs by number and cuts out the
 * requested page. It drops admin-only IDs for viewers without banmenu.admin and renders the rest
 * through createIDItem; then addNavigationItems and the back button fill the bottom row. The type
 * and target set at construction are shared by every page. Each inventory is tagged with a
 * PunishmentIDSelectionHolder that holds this object and the page, so the same GUI can be rebuilt
 * for another page.
 */
package de.torranor.banmenu.spigot.gui;

import de.torranor.banmenu.common.PunishmentID;
import de.torranor.banmenu.common.PunishmentType;
import de.torranor.banmenu.spigot.BanMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class PunishmentIDSelectionGUI {
    
    private BanMenu plugin;
    private PunishmentType type;
    private UUID selectedPlayerUUID;
    private String selectedPlayerName;
    /**
     * Slots 0-44 hold IDs and the sixth row (45-53) is kept for the previous-page, back and
     * next-page buttons, so this value must not go above 45.
     */
    private static final int PAGE_SIZE = 45; // 5 Reihen für IDs
    
    public PunishmentIDSelectionGUI(BanMenu plugin, PunishmentType type, UUID selectedPlayerUUID, String selectedPlayerName) {
        this.plugin = plugin;
        this.type = type;
        this.selectedPlayerUUID = selectedPlayerUUID;
        this.selectedPlayerName = selectedPlayerName;
    }
    
    public Inventory createInventory(Player viewer, int page) {
        String typeName = getTypeDisplayName();
        // The page is zero-based in code and one-based in the title, e.g. page 0 reads "Seite 1".
        String title = plugin.getConfigManager().colorize("&8" + typeName + " IDs - " + selectedPlayerName + " &7(Seite " + (page + 1) + ")");
        // 54 slots give the six rows that slots 45, 49 and 53 rely on; the holder records this GUI
        // and the page, so the inventory can later be traced back to both.
        Inventory inventory = Bukkit.createInventory(new PunishmentIDSelectionHolder(this, page), 54, title);
        
        // Get all punishment IDs for this type
        Map<Integer, PunishmentID> typeIDs = plugin.getConfigManager().getPunishmentIDs(type);
        // Sorting by key gives a stable ascending order, so a given page covers the same ID range
        // as long as the config does not change.
        List<Map.Entry<Integer, PunishmentID>> filteredIDs = typeIDs.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .collect(Collectors.toList());
        
        // Handle pagination
        int startIndex = page * PAGE_SIZE;
        // Clamping to the list size makes the last page partial, e.g. 100 IDs on page 2 give start
        // 90 and end 100; a page past the end gives a start above the end and an empty loop.
        int endIndex = Math.min(startIndex + PAGE_SIZE, filteredIDs.size());
        
        int slot = 0;
        for (int i = startIndex; i < endIndex; i++) {
            Map.Entry<Integer, PunishmentID> entry = filteredIDs.get(i);
            int id = entry.getKey();
            PunishmentID punishmentID = entry.getValue();
            
            // Check admin permission
            if (punishmentID.isAdminOnly() && !viewer.hasPermission("banmenu.admin")) {
                // Hidden IDs still count toward the page range, so a page can show fewer than 45
                // items while the next page begins after them.
                continue;
            }
            
            ItemStack item = createIDItem(id, punishmentID);
            inventory.setItem(slot, item);
            // The slot only advances for shown items, so skipped admin-only IDs leave no gaps in
            // the grid.
            slot++;
        }
        
        // Navigation items
        addNavigationItems(inventory, page, filteredIDs.size() > (page + 1) * PAGE_SIZE, page > 0, filteredIDs.size());
        
        // Back to main GUI button
        ItemStack backButton = new ItemStack(Material.ARROW);
        ItemMeta backMeta = backButton.getItemMeta();
        if (backMeta != null) {
            backMeta.setDisplayName(plugin.getConfigManager().colorize("&7Zurück"));
            backMeta.setLocalizedName("BACK_MAIN");
            backButton.setItemMeta(backMeta);
        }
        // Slot 49 is the middle of the bottom row, between the previous (45) and next (53)
        // buttons; the BACK_MAIN tag tells it apart from the page arrows, which use the same
        // material.
        inventory.setItem(49, backButton);
        
        return inventory;
    }
    
    /**
     * Renders one ID as a block whose material shows the GUI's type; the raw ID is stored in the
     * localized name as "ID:<id>", so it can be read without parsing the colored display name.
     */
    private ItemStack createIDItem(int id, PunishmentID punishmentID) {
        Material material = getMaterialForType(type);
        
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;
        
        meta.setDisplayName(plugin.getConfigManager().colorize("&eID: &f" + id));
        
        List<String> lore = new ArrayList<>();
        lore.add(plugin.getConfigManager().colorize("&7Grund: &e" + punishmentID.getReason()));
        
        // Kick, unban and unmute have no duration
        if (type != PunishmentType.KICK && type != PunishmentType.UNBAN && type != PunishmentType.UNMUTE) {
            // Only types that last for a time list a duration, and it comes already formatted from
            // the PunishmentID.
            lore.add(plugin.getConfigManager().colorize("&7Dauer: &e" + punishmentID.getFormattedDuration()));
        }
        
        if (punishmentID.isAdminOnly()) {
            lore.add(plugin.getConfigManager().colorize("&8[&cNur Admins&8]"));
        }
        
        lore.add("");
        lore.add(plugin.getConfigManager().colorize("&7Klicke, um diese ID"));
        lore.add(plugin.getConfigManager().colorize("&7anzuwenden."));
        
        meta.setLore(lore);
        meta.setLocalizedName("ID:" + id);
        item.setItemMeta(meta);
        
        return item;
    }
    
    /**
     * Gives each type its own block, and any other type falls back to stone.
     */
    private Material getMaterialForType(PunishmentType type) {
        switch (type) {
            case BAN:
                return Material.REDSTONE_BLOCK;
            case MUTE:
                return Material.GOLD_BLOCK;
            case KICK:
                return Material.ORANGE_WOOL;
            case UNBAN:
                return Material.EMERALD_BLOCK;
            case UNMUTE:
                return Material.LIME_WOOL;
            default:
                return Material.STONE;
        }
    }
    
    private String getTypeDisplayName() {
        switch (type) {
            case BAN: return "Ban";
            case MUTE: return "Mute";
            case KICK: return "Kick";
            case UNBAN: return "Unban";
            case UNMUTE: return "Unmute";
            default: return "Unbekannt";
        }
    }
    
    /**
     * hasNext is true only when IDs remain beyond this page, e.g. 45 IDs on page 0 give 45 > 45,
     * which is false, while 46 give true; each arrow stores its target page in its localized name
     * as "PAGE:<n>".
     */
    private void addNavigationItems(Inventory inventory, int currentPage, boolean hasNext, boolean hasPrev, int totalIDs) {
        if (hasPrev) {
            ItemStack prevButton = new ItemStack(Material.ARROW);
            ItemMeta prevMeta = prevButton.getItemMeta();
            if (prevMeta != null) {
                prevMeta.setDisplayName(plugin.getConfigManager().colorize("&7Vorherige Seite"));
                prevMeta.setLocalizedName("PAGE:" + (currentPage - 1));
                prevButton.setItemMeta(prevMeta);
            }
            inventory.setItem(45, prevButton);
        }
        
        if (hasNext) {
            ItemStack nextButton = new ItemStack(Material.ARROW);
            ItemMeta nextMeta = nextButton.getItemMeta();
            if (nextMeta != null) {
                nextMeta.setDisplayName(plugin.getConfigManager().colorize("&7Nächste Seite"));
                nextMeta.setLocalizedName("PAGE:" + (currentPage + 1));
                nextButton.setItemMeta(nextMeta);
            }
            inventory.setItem(53, nextButton);
        }
    }
    
    /**
     * Builds a fresh inventory on each call, so config changes and the viewer's current
     * permissions apply every time a page is opened.
     */
    public void open(Player player, int page) {
        Inventory inventory = createInventory(player, page);
        player.openInventory(inventory);
    }
    
    public PunishmentType getType() {
        return type;
    }
    
    public UUID getSelectedPlayerUUID() {
        return selectedPlayerUUID;
    }
    
    public String getSelectedPlayerName() {
        return selectedPlayerName;
    }
}
