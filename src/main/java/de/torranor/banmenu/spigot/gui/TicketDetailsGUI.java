/*
 * Shows one ticket as a chest menu laid out from ticket.yml in the plugin data folder.
 * createInventory reads that file and takes the size and title from it. createInfoItem then fills
 * in the ticket's fields, and createActionItems places the buttons that the ticket's status and
 * the viewer's permission allow. Each button takes its slot, material, name and lore from its own
 * config section and gets a TICKET_ACTION:<id> localized name. The inventory is tagged with a
 * TicketDetailsHolder that carries this object and the ticket ID.
 */
package de.torranor.banmenu.spigot.gui;

import de.torranor.banmenu.common.Ticket;
import de.torranor.banmenu.spigot.BanMenu;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class TicketDetailsGUI {
    
    private BanMenu plugin;
    private Ticket ticket;
    
    public TicketDetailsGUI(BanMenu plugin, Ticket ticket) {
        this.plugin = plugin;
        this.ticket = ticket;
    }
    
    private FileConfiguration getTicketConfig() {
        File ticketFile = new File(plugin.getDataFolder(), "ticket.yml");
        // The file is read from disk on each call, so edits to ticket.yml show the next time a
        // ticket is opened; a missing file gives an empty configuration, so all defaults apply and
        // the info and action items are left out.
        return YamlConfiguration.loadConfiguration(ticketFile);
    }
    
    public Inventory createInventory(Player viewer) {
        FileConfiguration ticketConfig = getTicketConfig();
        
        // Get title and replace placeholders
        String titleTemplate = ticketConfig.getString("ticket-details.title", "&8Ticket #{id}");
        // With the default template, ticket 12 becomes "&8Ticket #12" before colorizing.
        String title = titleTemplate.replace("{id}", String.valueOf(ticket.getTicketId()));
        title = plugin.getConfigManager().colorize(title);
        
        // Bukkit accepts only chest sizes that are multiples of 9 up to 54, so the configured
        // value must stay in that range; action slots are checked against this size.
        int size = ticketConfig.getInt("ticket-details.size", 54);
        Inventory inventory = Bukkit.createInventory(new TicketDetailsHolder(this, ticket.getTicketId()), size, title);
        
        // Create info item
        createInfoItem(inventory, ticketConfig);
        
        // Create action items
        createActionItems(inventory, ticketConfig, viewer);
        
        return inventory;
    }
    
    /**
     * Leaves out the item when the info-item section is absent; the slot defaults to 4, the middle
     * of the top row.
     */
    private void createInfoItem(Inventory inventory, FileConfiguration ticketConfig) {
        ConfigurationSection infoSection = ticketConfig.getConfigurationSection("ticket-details.info-item");
        if (infoSection == null) return;
        
        int slot = infoSection.getInt("slot", 4);
        String materialName = infoSection.getString("material", "PAPER");
        String name = plugin.getConfigManager().colorize(infoSection.getString("name", "&bTicket-Informationen"));
        
        Material material;
        try {
            material = Material.valueOf(materialName.toUpperCase());
        } catch (IllegalArgumentException e) {
            // An unknown material name falls back to paper and does not break the menu.
            material = Material.PAPER;
        }
        
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return;
        
        meta.setDisplayName(name);
        
        // Ticket timestamps are passed to Date as epoch milliseconds and printed day first.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        List<String> rawLore = infoSection.getStringList("lore");
        List<String> lore = new ArrayList<>();
        
        // Create status text
        String statusText = ticket.getStatus() == Ticket.TicketStatus.OPEN ? 
                plugin.getConfigManager().colorize("&aOffen") : 
                plugin.getConfigManager().colorize("&cGeschlossen");
        
        // Create closed info if applicable
        String closedInfo = "";
        // Closer info is filled in only for closed tickets with a known closer, and its date is
        // appended only when present.
        if (ticket.getStatus() == Ticket.TicketStatus.CLOSED && ticket.getGeschlossenVonName() != null) {
            closedInfo = plugin.getConfigManager().colorize("&7Geschlossen von: &e" + ticket.getGeschlossenVonName());
            if (ticket.getGeschlossenAm() != null) {
                closedInfo += plugin.getConfigManager().colorize(" &7(" + sdf.format(new Date(ticket.getGeschlossenAm())) + ")");
            }
        }
        
        // Create reopened info if applicable
        String reopenedInfo = "";
        // This does not depend on status, so the reopener is shown whenever a reopener name is
        // set, whether the ticket is open or closed.
        if (ticket.getWiederGeoeffnetVonName() != null) {
            reopenedInfo = plugin.getConfigManager().colorize("&7Wieder geöffnet von: &e" + ticket.getWiederGeoeffnetVonName());
            if (ticket.getWiederGeoeffnetAm() != null) {
                reopenedInfo += plugin.getConfigManager().colorize(" &7(" + sdf.format(new Date(ticket.getWiederGeoeffnetAm())) + ")");
            }
        }
        
        for (String line : rawLore) {
            // Any lore line may mix any of the placeholders; statusText, closedInfo and
            // reopenedInfo are already colorized when they are inserted.
            String processedLine = line.replace("{id}", String.valueOf(ticket.getTicketId()))
                                     .replace("{melder}", ticket.getMelderName())
                                     .replace("{gemeldeter}", ticket.getGemeldeterName())
                                     .replace("{grund}", ticket.getGrund())
                                     .replace("{created}", sdf.format(new Date(ticket.getErstelltAm())))
                                     .replace("{status}", statusText)
                                     .replace("{closed-info}", closedInfo)
                                     .replace("{reopened-info}", reopenedInfo);
            
            // Only add the line if it's not empty after replacement
            if (!processedLine.trim().isEmpty()) {
                // Because the test runs before colorizing, a config line that holds only
                // {closed-info} disappears for a ticket that was never closed.
                lore.add(plugin.getConfigManager().colorize(processedLine));
            }
        }
        
        meta.setLore(lore);
        
        item.setItemMeta(meta);
        inventory.setItem(slot, item);
    }
    
    private void createActionItems(Inventory inventory, FileConfiguration ticketConfig, Player viewer) {
        ConfigurationSection actionsSection = ticketConfig.getConfigurationSection("ticket-details.actions");
        if (actionsSection == null) return;
        
        // Status and permission decide which optional buttons appear; the others are always
        // attempted and are dropped only when their section or slot is missing.
        boolean isOpen = ticket.getStatus() == Ticket.TicketStatus.OPEN;
        boolean hasAdminPermission = viewer.hasPermission("banmenu.ticket.admin");
        
        // Teleport item (always visible)
        createActionItem(inventory, actionsSection.getConfigurationSection("teleport"), "teleport", viewer);
        
        // Close/Reopen item
        if (isOpen) {
            createActionItem(inventory, actionsSection.getConfigurationSection("close-ticket"), "close-ticket", viewer);
        } else {
            // Close and reopen never appear together, so both may use the same slot in the config.
            createActionItem(inventory, actionsSection.getConfigurationSection("reopen-ticket"), "reopen-ticket", viewer);
        }
        
        // Punish items
        createActionItem(inventory, actionsSection.getConfigurationSection("punish-melder"), "punish-melder", viewer);
        createActionItem(inventory, actionsSection.getConfigurationSection("punish-reported"), "punish-reported", viewer);
        // Delete item (admin only)
        if (hasAdminPermission) {
            // Delete is offered only to viewers with banmenu.ticket.admin.
            createActionItem(inventory, actionsSection.getConfigurationSection("delete-ticket"), "delete-ticket", viewer);
        }
        
        // Back item
        createActionItem(inventory, actionsSection.getConfigurationSection("back"), "back", viewer);
    }
    
    /**
     * Places one configured button, or nothing when the section is missing, the slot is absent
     * (default -1) or outside the inventory, or the item has no meta. Calls run in the order of
     * createActionItems, so if two actions share a slot the later one replaces the earlier, e.g.
     * back over teleport.
     */
    private void createActionItem(Inventory inventory, ConfigurationSection actionSection, String actionId, Player viewer) {
        if (actionSection == null) return;
        
        int slot = actionSection.getInt("slot", -1);
        if (slot < 0 || slot >= inventory.getSize()) return; // Skip if no valid slot defined
        
        String materialName = actionSection.getString("material", "STONE");
        String name = plugin.getConfigManager().colorize(actionSection.getString("name", "&7Unbekannt"));
        List<String> rawLore = actionSection.getStringList("lore");

        
        Material material;
        try {
            material = Material.valueOf(materialName.toUpperCase());
        } catch (IllegalArgumentException e) {
            // Unknown materials fall back to stone.
            material = Material.STONE;
        }
        
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return;
        
        // Localized name identifies the action
        String localizedNameValue = "TICKET_ACTION:" + actionId;
        // The tag carries the action key, e.g. "TICKET_ACTION:close-ticket", apart from the
        // configurable display name.
        meta.setLocalizedName(localizedNameValue);
        
        meta.setDisplayName(name);
        
        List<String> lore = new ArrayList<>();
        
        for (String line : rawLore) {
            lore.add(plugin.getConfigManager().colorize(line));
        }
        
        meta.setLore(lore);
        
        // Double-check that localized name is properly set
        if (!localizedNameValue.equals(meta.getLocalizedName())) {
            // Sets the tag again if the meta does not report it back, so the item keeps its action
            // key.
            meta.setLocalizedName(localizedNameValue);
        }
        
        item.setItemMeta(meta);
        
        inventory.setItem(slot, item);
    }
    
    
    /**
     * Rebuilds the inventory from the current ticket.yml and the viewer's permissions on every
     * call.
     */
    public void open(Player player) {
        Inventory inventory = createInventory(player);
        player.openInventory(inventory);
    }
    
    public Ticket getTicket() {
        return ticket;
    }
    
    /**
     * Tags a ticket details inventory with the GUI that built it and the ticket's ID; getInventory
     * returns null, so the holder cannot be used to reach the inventory itself.
     */
    public static class TicketDetailsHolder implements InventoryHolder {
        private TicketDetailsGUI gui;
        private int ticketId;
        
        public TicketDetailsHolder(TicketDetailsGUI gui, int ticketId) {
            this.gui = gui;
            this.ticketId = ticketId;
        }
        
        public TicketDetailsGUI getGui() {
            return gui;
        }
        
        public int getTicketId() {
            return ticketId;
        }
        
        @Override
        public Inventory getInventory() {
            return null;
        }
    }
}
