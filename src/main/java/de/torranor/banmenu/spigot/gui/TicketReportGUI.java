/*
 * Builds a paged chest inventory that lists report reasons read from ticket.yml for one reported
 * player, and opens it for a viewer. createInventory rereads the file on each call and fills the
 * upper slots with one item per reason for the requested page; addNavigationItems then fills the
 * last row. Each reason item carries a REASON:<id> localized-name tag, and the page buttons carry
 * REASON_PAGE:<n>. The TicketReportHolder attached to the inventory records the reported player's
 * UUID, name and page. open always builds a fresh inventory, so config edits appear on the next
 * open.
 */
package de.torranor.banmenu.spigot.gui;

import de.torranor.banmenu.spigot.BanMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * GUI zur Auswahl des Grundes beim Melden eines Spielers
 */
public class TicketReportGUI {

    private BanMenu plugin;
    /**
     * The target of the report is fixed at construction and copied into every holder, so every
     * page of this GUI refers to the same player.
     */
    private UUID reportedPlayerUUID;
    private String reportedPlayerName;

    public TicketReportGUI(BanMenu plugin, UUID reportedPlayerUUID, String reportedPlayerName) {
        this.plugin = plugin;
        this.reportedPlayerUUID = reportedPlayerUUID;
        this.reportedPlayerName = reportedPlayerName;
    }

    /**
     * Loads ticket.yml from the plugin's data folder anew on every call, so nothing is cached
     * between openings. A missing file yields an empty configuration, and every lookup then falls
     * back to its default.
     */
    private FileConfiguration getTicketConfig() {
        File ticketFile = new File(plugin.getDataFolder(), "ticket.yml");
        return YamlConfiguration.loadConfiguration(ticketFile);
    }

    /**
     * Erstellt das Inventar für den Spieler
     */
    public Inventory createInventory(Player reporter, int page) {
        FileConfiguration ticketConfig = getTicketConfig();
        String titleTemplate = ticketConfig.getString("report-gui.title", "&8Spieler melden | {player}");
        // {player} is replaced with the stored name before colour codes are translated, so '&'
        // codes in a player name would be translated too.
        String title = titleTemplate.replace("{player}", reportedPlayerName);
        title = plugin.getConfigManager().colorize(title);

        // Must be a multiple of 9, which Bukkit requires for chest inventories. With the default
        // of 54, 45 slots remain for reasons on each page.
        int size = ticketConfig.getInt("report-gui.size", 54);
        final int REASONS_PER_PAGE = size - 9; // letzte Reihe für die Navigation
        // The holder keeps the zero-based page, so the view that produced a click can be
        // identified later.
        Inventory inventory = Bukkit.createInventory(
            new TicketReportHolder(this, reportedPlayerUUID, reportedPlayerName, page),
            size,
            title
        );

        // Lade alle Gründe aus der Config
        List<Map<String, Object>> allReasons = new ArrayList<>();
        // Entries that are not maps, such as plain strings in the list, are dropped. They neither
        // appear nor count toward the total shown on the info item.
        List<?> reasonsList = ticketConfig.getList("report-gui.reasons");
        if (reasonsList != null) {
            for (Object reasonObj : reasonsList) {
                if (reasonObj instanceof Map) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> reasonMap = (Map<String, Object>) reasonObj;
                    allReasons.add(reasonMap);
                }
            }
        }

        // Paginierung
        int startIndex = page * REASONS_PER_PAGE;
        // page is zero-based and must be non-negative. Example with 50 reasons and 45 per page:
        // page 0 covers indices 0 to 44. Page 1 starts at 45 and ends at min(90, 50) = 50, so it
        // shows five items. Page 2 starts at 90 and shows none.
        int endIndex = Math.min(startIndex + REASONS_PER_PAGE, allReasons.size());

        int slot = 0;
        for (int i = startIndex; i < endIndex; i++) {
            Map<String, Object> reasonMap = allReasons.get(i);
            // Missing keys fall back to defaults: id becomes unknown and label becomes a grey
            // placeholder. The values are cast to String, so a non-text value in the YAML throws
            // ClassCastException.
            String reasonId = (String) reasonMap.getOrDefault("id", "unknown");
            String label = (String) reasonMap.getOrDefault("label", "&7Unbekannt");
            label = plugin.getConfigManager().colorize(label);

            String materialName = (String) reasonMap.getOrDefault("material", "PAPER");
            Material material;
            // Die letzte Reihe ist für die Navigation reserviert
            if (slot >= REASONS_PER_PAGE) {
                break;
            }
            try {
                // Material.valueOf needs the exact enum constant name, so the name is upper-cased
                // first; diamond_sword works. A name that is still unknown logs a warning and
                // falls back to PAPER.
                material = Material.valueOf(materialName.toUpperCase());
            } catch (IllegalArgumentException e) {
                plugin.getLogger().warning("Ungültiges Material für Ticket-Grund: " + materialName);
                material = Material.PAPER;
            }

            ItemStack item = new ItemStack(material);
            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                // Wichtig: LocalizedName muss gesetzt werden für Identifikation
                String localizedNameValue = "REASON:" + reasonId;
                // The tag is built from the config id, not the label. Two reasons with the same
                // label therefore still carry distinct tags if their ids differ.
                meta.setLocalizedName(localizedNameValue);
                meta.setDisplayName(label);

                List<String> lore = new ArrayList<>();
                @SuppressWarnings("unchecked")
                List<String> rawLore = (List<String>) reasonMap.get("lore");
                if (rawLore != null) {
                    for (String line : rawLore) {
                        lore.add(plugin.getConfigManager().colorize(line));
                    }
                }
                meta.setLore(lore);
                item.setItemMeta(meta);
                
                // Verifiziere, dass der LocalizedName korrekt gesetzt wurde
                ItemMeta verifyMeta = item.getItemMeta();
                // Reads the meta back from the stack after setItemMeta and compares the tag. A
                // mismatch is logged as severe and the tag is written once more. A match logs an
                // info line for every reason item built.
                if (verifyMeta != null) {
                    String verifyLocalizedName = verifyMeta.getLocalizedName();
                    if (!localizedNameValue.equals(verifyLocalizedName)) {
                        plugin.getLogger().severe("TicketReportGUI: LocalizedName wurde nicht korrekt gesetzt! Erwartet: " + 
                            localizedNameValue + ", Gefunden: " + verifyLocalizedName + " (DisplayName: " + label + ")");
                        // Erneut versuchen
                        verifyMeta.setLocalizedName(localizedNameValue);
                        item.setItemMeta(verifyMeta);
                    } else {
                        plugin.getLogger().info("TicketReportGUI: LocalizedName korrekt gesetzt: " + localizedNameValue);
                    }
                }
            }
            // slot counts only placed items and starts at 0, so reasons always fill from the
            // top-left slot, whatever the page.
            inventory.setItem(slot, item);
            slot++;
        }

        // Navigation
        addNavigationItems(inventory, page, allReasons.size() > (page + 1) * REASONS_PER_PAGE, page > 0, allReasons.size());

        return inventory;
    }

    /**
     * Fills the bottom row using offsets from the inventory size, so the layout follows any
     * configured size. The back button goes at size-5, previous at size-9, next at size-1 and info
     * at size-6. hasNext is true when more reasons exist than pages 0 through this one hold. With
     * 50 reasons and 45 per page, page 0 gets a next button (50 > 45) and page 1 does not (50 > 90
     * is false).
     */
    private void addNavigationItems(Inventory inventory, int currentPage, boolean hasNext, boolean hasPrev, int totalReasons) {
        // Zurück-Button (letzte Reihe, bei 54 Slots in Slot 49)
        ItemStack backButton = new ItemStack(Material.ARROW);
        ItemMeta backMeta = backButton.getItemMeta();
        if (backMeta != null) {
            backMeta.setDisplayName(plugin.getConfigManager().colorize("&7Zurück zur Spieler-Auswahl"));
            List<String> backLore = new ArrayList<>();
            backLore.add(plugin.getConfigManager().colorize("&7Klicke, um zurück zur"));
            backLore.add(plugin.getConfigManager().colorize("&7Spieler-Auswahl zu gehen."));
            backMeta.setLore(backLore);
            backMeta.setLocalizedName("BACK_TO_SELECTION");
            backButton.setItemMeta(backMeta);
        }
        // The back button is placed on every page, including the first.
        inventory.setItem(inventory.getSize() - 5, backButton);

        // Vorherige Seite (bei 54 Slots 45)
        if (hasPrev) {
            ItemStack prevButton = new ItemStack(Material.ARROW);
            ItemMeta prevMeta = prevButton.getItemMeta();
            if (prevMeta != null) {
                prevMeta.setDisplayName(plugin.getConfigManager().colorize("&7Vorherige Seite"));
                // Page buttons carry the target page itself; on page 1 this tag is REASON_PAGE:0.
                prevMeta.setLocalizedName("REASON_PAGE:" + (currentPage - 1));
                prevButton.setItemMeta(prevMeta);
            }
            inventory.setItem(inventory.getSize() - 9, prevButton);
        }

        // Nächste Seite (bei 54 Slots 53)
        if (hasNext) {
            ItemStack nextButton = new ItemStack(Material.ARROW);
            ItemMeta nextMeta = nextButton.getItemMeta();
            if (nextMeta != null) {
                nextMeta.setDisplayName(plugin.getConfigManager().colorize("&7Nächste Seite"));
                nextMeta.setLocalizedName("REASON_PAGE:" + (currentPage + 1));
                nextButton.setItemMeta(nextMeta);
            }
            inventory.setItem(inventory.getSize() - 1, nextButton);
        }

        // Info (bei 54 Slots 48)
        ItemStack infoItem = new ItemStack(Material.PAPER);
        ItemMeta infoMeta = infoItem.getItemMeta();
        if (infoMeta != null) {
            // Shows a one-based page number and the total count of loaded map entries, not just
            // the reasons on this page. The info item gets no tag.
            infoMeta.setDisplayName(plugin.getConfigManager().colorize("&7Seite &e" + (currentPage + 1)));
            List<String> infoLore = new ArrayList<>();
            infoLore.add(plugin.getConfigManager().colorize("&7Insgesamt: &e" + totalReasons + " &7Gründe"));
            infoMeta.setLore(infoLore);
            infoItem.setItemMeta(infoMeta);
        }
        inventory.setItem(inventory.getSize() - 6, infoItem);
    }

    /**
     * Öffnet das GUI für den Spieler
     */
    public void open(Player player) {
        // Starts at the first page, index 0.
        open(player, 0);
    }

    public void open(Player player, int page) {
        Inventory inventory = createInventory(player, page);
        player.openInventory(inventory);
    }

    public UUID getReportedPlayerUUID() {
        return reportedPlayerUUID;
    }

    public String getReportedPlayerName() {
        return reportedPlayerName;
    }

    /**
     * InventoryHolder für Ticket-Report GUI
     */
    public static class TicketReportHolder implements InventoryHolder {
        /**
         * Holds a snapshot of the view's context: the GUI instance, the target and the zero-based
         * page. These are set once in the constructor and read through the getters.
         */
        private TicketReportGUI gui;
        private UUID reportedPlayerUUID;
        private String reportedPlayerName;
        private int page;

        public TicketReportHolder(TicketReportGUI gui, UUID reportedPlayerUUID, String reportedPlayerName, int page) {
            this.gui = gui;
            this.reportedPlayerUUID = reportedPlayerUUID;
            this.reportedPlayerName = reportedPlayerName;
            this.page = page;
        }

        public TicketReportGUI getGui() { return gui; }
        public UUID getReportedPlayerUUID() { return reportedPlayerUUID; }
        public String getReportedPlayerName() { return reportedPlayerName; }
        public int getPage() { return page; }

        @Override
        public Inventory getInventory() {
            return null;
        }
    }
}
