/*
 * Builds paged inventories that list open or closed tickets from the database for team members,
 * and opens them. Each create method rereads ticket.yml and asks the database manager for one page
 * of tickets with the given status, plus the total count. It turns each ticket into an item via
 * createTicketItem, then calls addNavigationItems to fill the last row. Items carry localized-name
 * tags: TICKET:<id>, PAGE:<n>:<STATUS>, SWITCH:OPEN or SWITCH:CLOSED, and BACK_TO_MAIN. The
 * TicketTeamHolder records the status and page. Failures during a build are caught, logged and
 * reported to the viewer.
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

/**
 * GUI für Team-Mitglieder zum Verwalten von Tickets
 */
public class TicketTeamGUI {

    private BanMenu plugin;

    public TicketTeamGUI(BanMenu plugin) {
        this.plugin = plugin;
    }

    /**
     * Reloaded from disk on every build, so changes to ticket.yml apply the next time a ticket
     * list is opened.
     */
    private FileConfiguration getTicketConfig() {
        File ticketFile = new File(plugin.getDataFolder(), "ticket.yml");
        return YamlConfiguration.loadConfiguration(ticketFile);
    }

    /**
     * Erstellt das Inventar für offene Tickets
     */
    public Inventory createActiveTicketsInventory(Player viewer, int page) {
        FileConfiguration ticketConfig = getTicketConfig();
        String titleTemplate = ticketConfig.getString("team-gui.active-tickets-title", "&8Aktive Tickets &7(Seite {page})");
        // {page} shows the one-based number, so page index 0 is titled with 1.
        String title = titleTemplate.replace("{page}", String.valueOf(page + 1));
        title = plugin.getConfigManager().colorize(title);

        // With the default of 54 slots, 45 tickets fit on a page. The same number is also the page
        // size passed to the database query.
        int size = ticketConfig.getInt("team-gui.size", 54);
        final int TICKETS_PER_PAGE = size - 9; // letzte Reihe für die Navigation
        // Status OPEN and the page go into the holder, so this inventory can be told apart from
        // the closed view and from other pages.
        Inventory inventory = Bukkit.createInventory(
            new TicketTeamHolder(this, Ticket.TicketStatus.OPEN, page),
            size,
            title
        );

        // Lade offene Tickets
        try {
            // Passes the zero-based page and the per-page count. The items are placed in the order
            // the manager returns them.
            List<Ticket> tickets = plugin.getDatabaseManager().getTickets(Ticket.TicketStatus.OPEN, page, TICKETS_PER_PAGE);
            
            // An empty result shows one barrier item at slot 22, the middle of the third row. The
            // navigation row is still added below.
            if (tickets.isEmpty()) {
                // Zeige "Keine Tickets" Item
                ItemStack emptyItem = new ItemStack(Material.BARRIER);
                ItemMeta emptyMeta = emptyItem.getItemMeta();
                if (emptyMeta != null) {
                    emptyMeta.setDisplayName(plugin.getConfigManager().colorize("&cKeine aktiven Tickets"));
                    List<String> emptyLore = new ArrayList<>();
                    emptyLore.add(plugin.getConfigManager().colorize("&7Es gibt aktuell keine"));
                    emptyLore.add(plugin.getConfigManager().colorize("&7offenen Tickets."));
                    emptyMeta.setLore(emptyLore);
                    emptyItem.setItemMeta(emptyMeta);
                }
                inventory.setItem(22, emptyItem);
            } else {
                // Füge Tickets hinzu
                int slot = 0;
                for (Ticket ticket : tickets) {
                    ItemStack ticketItem = createTicketItem(ticket, ticketConfig, true);
                    // createTicketItem returns null when the item section is missing or meta is
                    // unavailable. Those tickets are skipped without advancing slot, so the shown
                    // items stay contiguous from slot 0. A missing section therefore leaves the
                    // upper area blank with no barrier, because the list itself was not empty.
                    if (ticketItem != null) {
                        inventory.setItem(slot, ticketItem);
                        slot++;
                    }
                }
            }

            // Navigation
            int totalTickets = plugin.getDatabaseManager().getTicketCount(Ticket.TicketStatus.OPEN);
            // The total comes from a second query, so hasNext uses the full OPEN count. With 100
            // tickets and 45 per page, page 1 gets a next button (100 > 90) and page 2 does not
            // (100 > 135 is false).
            addNavigationItems(inventory, page, totalTickets > (page + 1) * TICKETS_PER_PAGE, page > 0, totalTickets, Ticket.TicketStatus.OPEN);
            
        } catch (Exception e) {
            // Any exception from either query or from building items stops filling at that point.
            // The viewer gets the error-database message and still receives the inventory,
            // possibly without tickets or navigation.
            plugin.getLogger().severe("Fehler beim Laden der aktiven Tickets: " + e.getMessage());
            e.printStackTrace();
            viewer.sendMessage(plugin.getConfigManager().getMessage("error-database"));
        }

        return inventory;
    }

    /**
     * Erstellt das Inventar für geschlossene Tickets
     */
    public Inventory createClosedTicketsInventory(Player viewer, int page) {
        FileConfiguration ticketConfig = getTicketConfig();
        String titleTemplate = ticketConfig.getString("team-gui.closed-tickets-title", "&8Geschlossene Tickets &7(Seite {page})");
        String title = titleTemplate.replace("{page}", String.valueOf(page + 1));
        title = plugin.getConfigManager().colorize(title);

        int size = ticketConfig.getInt("team-gui.size", 54);
        final int TICKETS_PER_PAGE = size - 9; // letzte Reihe für die Navigation
        Inventory inventory = Bukkit.createInventory(
            new TicketTeamHolder(this, Ticket.TicketStatus.CLOSED, page),
            size,
            title
        );

        // Lade geschlossene Tickets
        try {
            // Follows the same flow as the open view with CLOSED status. createTicketItem gets
            // false, so the closed material and lore-closed are used.
            List<Ticket> tickets = plugin.getDatabaseManager().getTickets(Ticket.TicketStatus.CLOSED, page, TICKETS_PER_PAGE);
            
            if (tickets.isEmpty()) {
                // Zeige "Keine Tickets" Item
                ItemStack emptyItem = new ItemStack(Material.BARRIER);
                ItemMeta emptyMeta = emptyItem.getItemMeta();
                if (emptyMeta != null) {
                    emptyMeta.setDisplayName(plugin.getConfigManager().colorize("&cKeine geschlossenen Tickets"));
                    List<String> emptyLore = new ArrayList<>();
                    emptyLore.add(plugin.getConfigManager().colorize("&7Es gibt aktuell keine"));
                    emptyLore.add(plugin.getConfigManager().colorize("&7geschlossenen Tickets."));
                    emptyMeta.setLore(emptyLore);
                    emptyItem.setItemMeta(emptyMeta);
                }
                inventory.setItem(22, emptyItem);
            } else {
                // Füge Tickets hinzu
                int slot = 0;
                for (Ticket ticket : tickets) {
                    ItemStack ticketItem = createTicketItem(ticket, ticketConfig, false);
                    if (ticketItem != null) {
                        inventory.setItem(slot, ticketItem);
                        slot++;
                    }
                }
            }

            // Navigation
            int totalTickets = plugin.getDatabaseManager().getTicketCount(Ticket.TicketStatus.CLOSED);
            // The next button appears only when the CLOSED total exceeds what pages 0 through this
            // one hold.
            addNavigationItems(inventory, page, totalTickets > (page + 1) * TICKETS_PER_PAGE, page > 0, totalTickets, Ticket.TicketStatus.CLOSED);
            
        } catch (Exception e) {
            plugin.getLogger().severe("Fehler beim Laden der geschlossenen Tickets: " + e.getMessage());
            e.printStackTrace();
            // The viewer is still handed the partly filled inventory after this message.
            viewer.sendMessage(plugin.getConfigManager().getMessage("error-database"));
        }

        return inventory;
    }

    /**
     * Builds one item from the team-gui.ticket-item section. The material depends on status, with
     * wool defaults. The tag is TICKET:<id>, the display name shows the id, and the lore lines
     * come from lore-open or lore-closed with placeholders filled. Returns null when the section
     * is missing or the item has no meta.
     */
    private ItemStack createTicketItem(Ticket ticket, FileConfiguration ticketConfig, boolean isOpen) {
        ConfigurationSection ticketItemSection = ticketConfig.getConfigurationSection("team-gui.ticket-item");
        if (ticketItemSection == null) return null;

        // Material basierend auf Status
        String materialName = isOpen ? 
            ticketItemSection.getString("open-status-material", "GREEN_WOOL") :
            ticketItemSection.getString("closed-status-material", "RED_WOOL");
        
        Material material;
        try {
            // Upper-cased for the enum lookup. An unknown name silently falls back to the status
            // default, with no log line.
            material = Material.valueOf(materialName.toUpperCase());
        } catch (IllegalArgumentException e) {
            material = isOpen ? Material.GREEN_WOOL : Material.RED_WOOL;
        }

        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return null;

        // Setze LocalizedName für Identifikation
        meta.setLocalizedName("TICKET:" + ticket.getTicketId());

        // Setze Display Name
        meta.setDisplayName(plugin.getConfigManager().colorize("&eTicket #" + ticket.getTicketId()));

        // Lade Lore basierend auf Status
        List<String> rawLore = isOpen ?
            ticketItemSection.getStringList("lore-open") :
            ticketItemSection.getStringList("lore-closed");

        List<String> lore = new ArrayList<>();
        // Formats day.month.year with 24-hour time in the JVM's default time zone. Timestamps are
        // read as epoch milliseconds through new Date(long).
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

        // getStringList returns an empty list when the key is absent, so the item then has no lore
        // lines.
        for (String line : rawLore) {
            // Placeholders are replaced literally. Each replace needs a non-null value, so a
            // ticket with a null name or reason throws NullPointerException here.
            String processedLine = line
                .replace("{id}", String.valueOf(ticket.getTicketId()))
                .replace("{melder}", ticket.getMelderName())
                .replace("{gemeldeter}", ticket.getGemeldeterName())
                .replace("{grund}", ticket.getGrund())
                .replace("{created}", sdf.format(new Date(ticket.getErstelltAm())));

            // {closed-by} and {closed-at} are filled only in the closed view, and only when a
            // closer name exists; otherwise they remain as literal text. A missing close time
            // becomes Unbekannt.
            if (!isOpen && ticket.getGeschlossenVonName() != null) {
                processedLine = processedLine
                    .replace("{closed-by}", ticket.getGeschlossenVonName())
                    .replace("{closed-at}", ticket.getGeschlossenAm() != null ? 
                        sdf.format(new Date(ticket.getGeschlossenAm())) : "Unbekannt");
            }

            // Colour codes are translated after substitution, so '&' codes typed into names or
            // reasons are translated as well.
            lore.add(plugin.getConfigManager().colorize(processedLine));
        }

        meta.setLore(lore);
        // Verifiziere, dass der LocalizedName gesetzt wurde
        if (!meta.getLocalizedName().equals("TICKET:" + ticket.getTicketId())) {
            meta.setLocalizedName("TICKET:" + ticket.getTicketId());
        }
        // The meta is written back only after the tag check, so the stored item carries the final
        // tag, name and lore together.
        item.setItemMeta(meta);

        return item;
    }

    /**
     * Fills the bottom row at offsets from the size: previous at size-9, back at size-8, info at
     * size-6, switch at size-5 and next at size-1. Page tags include the status, as PAGE:<n>:OPEN
     * or PAGE:<n>:CLOSED, so a page button also names which list it belongs to.
     */
    private void addNavigationItems(Inventory inventory, int currentPage, boolean hasNext, boolean hasPrev, 
                                   int totalTickets, Ticket.TicketStatus status) {
        // Vorherige Seite (letzte Reihe, bei 54 Slots 45)
        if (hasPrev) {
            ItemStack prevButton = new ItemStack(Material.ARROW);
            ItemMeta prevMeta = prevButton.getItemMeta();
            if (prevMeta != null) {
                prevMeta.setDisplayName(plugin.getConfigManager().colorize("&7Vorherige Seite"));
                // On page index 2 of the closed list, this becomes PAGE:1:CLOSED.
                prevMeta.setLocalizedName("PAGE:" + (currentPage - 1) + ":" + status.name());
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
                nextMeta.setLocalizedName("PAGE:" + (currentPage + 1) + ":" + status.name());
                nextButton.setItemMeta(nextMeta);
            }
            inventory.setItem(inventory.getSize() - 1, nextButton);
        }

        // Info (bei 54 Slots 48)
        ItemStack infoItem = new ItemStack(Material.PAPER);
        ItemMeta infoMeta = infoItem.getItemMeta();
        if (infoMeta != null) {
            infoMeta.setDisplayName(plugin.getConfigManager().colorize("&7Seite &e" + (currentPage + 1)));
            List<String> infoLore = new ArrayList<>();
            infoLore.add(plugin.getConfigManager().colorize("&7Insgesamt: &e" + totalTickets + " &7Tickets"));
            infoMeta.setLore(infoLore);
            infoItem.setItemMeta(infoMeta);
        }
        // The info item has no tag. It shows the one-based page and the total for this status, not
        // the number of items on the page.
        inventory.setItem(inventory.getSize() - 6, infoItem);

        // Zurück-Button (bei 54 Slots 46)
        ItemStack backButton = new ItemStack(Material.ARROW);
        ItemMeta backMeta = backButton.getItemMeta();
        if (backMeta != null) {
            backMeta.setDisplayName(plugin.getConfigManager().colorize("&7Zurück zum Haupt-Menu"));
            List<String> backLore = new ArrayList<>();
            backLore.add(plugin.getConfigManager().colorize("&7Klicke, um zurück zum"));
            backLore.add(plugin.getConfigManager().colorize("&7Haupt-Menu zu gehen."));
            backMeta.setLore(backLore);
            backMeta.setLocalizedName("BACK_TO_MAIN");
            backButton.setItemMeta(backMeta);
        }
        // Back and info are placed on every page, whether or not paging buttons exist.
        inventory.setItem(inventory.getSize() - 8, backButton);

        // Switch-Button (bei 54 Slots 49) - Wechsel zwischen offenen und geschlossenen Tickets
        ItemStack switchButton = new ItemStack(status == Ticket.TicketStatus.OPEN ? 
            Material.RED_WOOL : Material.GREEN_WOOL);
        // The switch uses the other view's colour. Red wool in the open list leads to closed
        // tickets, and green wool in the closed list leads to open ones, matching the default
        // ticket materials.
        ItemMeta switchMeta = switchButton.getItemMeta();
        if (switchMeta != null) {
            if (status == Ticket.TicketStatus.OPEN) {
                switchMeta.setLocalizedName("SWITCH:CLOSED");
                switchMeta.setDisplayName(plugin.getConfigManager().colorize("&cGeschlossene Tickets"));
                List<String> switchLore = new ArrayList<>();
                switchLore.add(plugin.getConfigManager().colorize("&7Klicke, um geschlossene"));
                switchLore.add(plugin.getConfigManager().colorize("&7Tickets anzuzeigen."));
                switchMeta.setLore(switchLore);
            } else {
                switchMeta.setLocalizedName("SWITCH:OPEN");
                switchMeta.setDisplayName(plugin.getConfigManager().colorize("&aAktive Tickets"));
                List<String> switchLore = new ArrayList<>();
                switchLore.add(plugin.getConfigManager().colorize("&7Klicke, um aktive"));
                switchLore.add(plugin.getConfigManager().colorize("&7Tickets anzuzeigen."));
                switchMeta.setLore(switchLore);
            }
            // Verifiziere, dass der LocalizedName gesetzt wurde
            if (status == Ticket.TicketStatus.OPEN && !switchMeta.getLocalizedName().equals("SWITCH:CLOSED")) {
                switchMeta.setLocalizedName("SWITCH:CLOSED");
            } else if (status == Ticket.TicketStatus.CLOSED && !switchMeta.getLocalizedName().equals("SWITCH:OPEN")) {
                switchMeta.setLocalizedName("SWITCH:OPEN");
            }
            switchButton.setItemMeta(switchMeta);
        }
        inventory.setItem(inventory.getSize() - 5, switchButton);
    }

    /**
     * Öffnet das GUI für aktive Tickets
     */
    public void openActiveTickets(Player player, int page) {
        // Builds a new inventory on every call, so each page change or reopen queries the database
        // again.
        Inventory inventory = createActiveTicketsInventory(player, page);
        player.openInventory(inventory);
    }

    /**
     * Öffnet das GUI für geschlossene Tickets
     */
    public void openClosedTickets(Player player, int page) {
        // Same flow for the closed list; the page index is zero-based.
        Inventory inventory = createClosedTicketsInventory(player, page);
        player.openInventory(inventory);
    }

    /**
     * InventoryHolder für Ticket-Team GUI
     */
    public static class TicketTeamHolder implements InventoryHolder {
        /**
         * Holds a snapshot of which list and zero-based page this inventory shows, plus the GUI
         * that built it. These are set once in the constructor and read through the getters.
         */
        private TicketTeamGUI gui;
        private Ticket.TicketStatus status;
        private int page;

        public TicketTeamHolder(TicketTeamGUI gui, Ticket.TicketStatus status, int page) {
            this.gui = gui;
            this.status = status;
            this.page = page;
        }

        public TicketTeamGUI getGui() { return gui; }
        public Ticket.TicketStatus getStatus() { return status; }
        public int getPage() { return page; }

        @Override
        public Inventory getInventory() {
            return null;
        }
    }
}
