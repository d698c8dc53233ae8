/*
 * Builds a paged six-row chest view of one player's punishment history, loaded from the database
 * on every build. History entries fill slots 0–44, and the bottom row holds the page arrows, the
 * back button and the delete button. Each entry becomes an item whose material, title and lore
 * depend on its type; ticket and history-deleted entries take materials and labels from YAML
 * configuration. Buttons carry action tags in their localized names (PAGE:n, BACK_MAIN,
 * DELETE_HISTORY, HISTORY:id), and the inventory holder stores this instance and the page number,
 * so both can be read back from the open inventory and a clicked item.
 */
package de.torranor.banmenu.spigot.gui;

import de.torranor.banmenu.common.HistoryEntry;
import de.torranor.banmenu.common.PunishmentType;
import de.torranor.banmenu.spigot.BanMenu;
import de.torranor.banmenu.spigot.SpigotConfigManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class HistoryGUI {

    private BanMenu plugin;
    private UUID selectedPlayerUUID;
    private String selectedPlayerName;
    /**
     * Matches the 45 slots of the top five rows; the sixth row (slots 45–53) is kept free for the
     * control buttons.
     */
    private static final int PAGE_SIZE = 45; // 5 Reihen * 9 Spalten

    public HistoryGUI(BanMenu plugin, UUID selectedPlayerUUID, String selectedPlayerName) {
        this.plugin = plugin;
        this.selectedPlayerUUID = selectedPlayerUUID;
        this.selectedPlayerName = selectedPlayerName;
    }

    /**
     * The page number is zero-based, and the title shows page + 1. If loading or filling throws
     * any exception, it is logged and the partly filled inventory is still returned, possibly
     * without the back and delete buttons.
     */
    public Inventory createInventory(Player viewer, int page) {
        String title = plugin.getConfigManager().colorize(
                "&8Historie - " + this.selectedPlayerName + " &7(Seite " + (page + 1) + ")");
        // Create the inventory first
        Inventory inventory = Bukkit.createInventory(new HistoryGUIHolder(this, page), 54, title);

        try {
            List<HistoryEntry> history = plugin.getDatabaseManager().getHistory(this.selectedPlayerUUID);

            // With no entries, a barrier item goes in slot 22 and no page arrows are added, but
            // the back and delete buttons still are.
            if (history.isEmpty()) {
                // Keine Historie-Einträge gefunden
                ItemStack emptyItem = new ItemStack(Material.BARRIER);
                ItemMeta emptyMeta = emptyItem.getItemMeta();
                if (emptyMeta != null) {
                    emptyMeta.setDisplayName(plugin.getConfigManager().colorize("&cKeine Historie"));
                    List<String> emptyLore = new ArrayList<>();
                    emptyLore.add(plugin.getConfigManager().colorize("&7Dieser Spieler hat keine"));
                    emptyLore.add(plugin.getConfigManager().colorize("&7Historie-Einträge."));
                    emptyMeta.setLore(emptyLore);
                    emptyItem.setItemMeta(emptyMeta);
                }
                // Setze das Item in die Mitte der dritten Reihe
                inventory.setItem(22, emptyItem);
            } else {
                // Berechne Start- und Endindex für die Seite
                int startIndex = page * PAGE_SIZE;
                // Example with 100 entries: page 2 gives start 90 and end min(135, 100) = 100, so
                // 10 items fill slots 0–9. A page past the end gives end < start, so the loop adds
                // nothing.
                int endIndex = Math.min(startIndex + PAGE_SIZE, history.size());
                // Fülle Historie-Items in die ersten 45 Slots (5 Reihen)
                int slot = 0;
                for (int i = startIndex; i < endIndex; i++) {
                    HistoryEntry entry = history.get(i);
                    ItemStack item = createHistoryItem(entry, selectedPlayerUUID);
                    inventory.setItem(slot, item);
                    slot++;
                }

                // Navigation-Buttons
                addNavigationItems(inventory, page, history.size() > (page + 1) * PAGE_SIZE, page > 0, history.size());
            }
            // Zurück-Button in die mittlere Spalte der letzten Reihe (Slot 49)
            ItemStack backButton = new ItemStack(Material.ARROW);
            ItemMeta backMeta = backButton.getItemMeta();
            if (backMeta != null) {
                backMeta.setDisplayName(plugin.getConfigManager().colorize("&7Zurück"));
                // The localized name is not shown to the player; it serves as the action tag for
                // this button.
                backMeta.setLocalizedName("BACK_MAIN");
                backButton.setItemMeta(backMeta);
            }
            inventory.setItem(49, backButton);
            // Lösch-Button in der letzten Reihe (Slot 51)
            ItemStack deleteButton = new ItemStack(Material.LAVA_BUCKET);
            ItemMeta deleteMeta = deleteButton.getItemMeta();
            if (deleteMeta != null) {
                deleteMeta.setDisplayName(plugin.getConfigManager().colorize("&cHistory löschen"));
                List<String> deleteLore = new ArrayList<>();
                deleteLore.add(plugin.getConfigManager().colorize("&7Klicke, um die Historie"));
                deleteLore.add(plugin.getConfigManager().colorize("&7von &e" + selectedPlayerName + " &7zu löschen."));
                deleteLore.add(plugin.getConfigManager().colorize("&8Nach dem Löschen wird"));
                deleteLore.add(plugin.getConfigManager().colorize("&8ein Eintrag hinzugefügt."));
                deleteMeta.setLore(deleteLore);
                deleteMeta.setLocalizedName("DELETE_HISTORY");
                deleteButton.setItemMeta(deleteMeta);
            }
            inventory.setItem(51, deleteButton);

        } catch (Exception e) {
            plugin.getLogger().severe("Fehler beim Laden der Historie: " + e.getMessage());
            e.printStackTrace();
        }

        return inventory;
    }

    /**
     * The item title depends on the type. For tickets, the title depends on whether the entry's
     * player UUID equals its admin UUID, with the text taken from ticket.yml. Deletion entries get
     * a fixed title. Other types get a yellow type name, derived partly from the reason.
     */
    private ItemStack createHistoryItem(HistoryEntry entry, UUID selectedPlayerUUID) {
        Material material = getMaterialForEntry(entry, selectedPlayerUUID);
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();

        if (meta != null) {
            String typeName;
            if (entry.getType() == PunishmentType.TICKET) {
                // ticket.yml is read from disk again for every ticket entry, both here and in
                // getMaterialForEntry.
                FileConfiguration ticketConfig = getTicketConfig();
                if (entry.getUuid().equals(entry.getAdmin())) {
                    typeName = ticketConfig.getString("history.reporter.title", "Ticket hat Gemeldet");
                } else {
                    typeName = ticketConfig.getString("history.reported-player.title", "Ticket wurde Gemeldet");
                }
            } else if (entry.getType() == PunishmentType.HISTORY_DELETED) {
                typeName = "Historie gelöscht";
            } else {
                typeName = getTypeDisplayNameWithReason(entry.getType(), entry.getReason());
                // Only regular punishment titles get the yellow prefix; ticket titles keep
                // whatever colour codes the config text has.
                typeName = "&e" + typeName;
            }
            meta.setDisplayName(plugin.getConfigManager().colorize(typeName));

            List<String> lore = new ArrayList<>();

            if (entry.getType() == PunishmentType.TICKET || entry.getType() == PunishmentType.HISTORY_DELETED) {
                // Ticket and deletion entries show the reason as plain text, without the "Grund:"
                // label.
                lore.add(plugin.getConfigManager().colorize("&7" + entry.getReason()));
            } else {
                lore.add(plugin.getConfigManager().colorize("&7Grund: &e" + entry.getReason()));
            }

            lore.add(plugin.getConfigManager().colorize("&7Von: &e" + entry.getAdminName()));

            // createdAt and expiresAt are epoch milliseconds, formatted in the JVM's default time
            // zone.
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
            String date = sdf.format(new Date(entry.getCreatedAt()));
            lore.add(plugin.getConfigManager().colorize("&7Datum: &e" + date));

            // No expiration for VPN, ticket and history-deleted entries
            if (entry.getType() != PunishmentType.VPN &&
                    entry.getType() != PunishmentType.TICKET &&
                    entry.getType() != PunishmentType.HISTORY_DELETED) {
                // expiresAt > 0 prints a date and -1 prints "Permanent"; 0 or any other negative
                // value adds no expiry line.
                if (entry.getExpiresAt() > 0 && entry.getExpiresAt() != -1) {
                    String expiresDate = sdf.format(new Date(entry.getExpiresAt()));
                    lore.add(plugin.getConfigManager().colorize("&7Ablauf: &e" + expiresDate));
                } else if (entry.getExpiresAt() == -1) {
                    lore.add(plugin.getConfigManager().colorize("&7Ablauf: &cPermanent"));
                }
            }

            meta.setLore(lore);
            // Tags the item with the entry id, for example "HISTORY:17".
            meta.setLocalizedName("HISTORY:" + entry.getId());
            item.setItemMeta(meta);
        }

        return item;
    }

    /**
     * Types not listed fall back to STONE. TICKET and HISTORY_DELETED are resolved earlier in
     * getMaterialForEntry.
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
            case VPN:
                return Material.COMPASS;
            default:
                return Material.STONE;
        }
    }

    /**
     * Deletion entries try a matching reason in history.yml, then default-item.material, then
     * LAVA_BUCKET. Tickets use ticket.yml with fallbacks to WRITABLE_BOOK or BOOK. All other types
     * use the fixed mapping.
     */
    private Material getMaterialForEntry(HistoryEntry entry, UUID selectedPlayerUUID) {
        // Handle HISTORY_DELETED entries
        if (entry.getType() == PunishmentType.HISTORY_DELETED) {
            FileConfiguration historyConfig = getHistoryConfig();

            // Try to get material from reasons list first
            try {
                List<?> reasonsList = historyConfig.getList("reasons");
                if (reasonsList != null) {
                    for (Object reasonObj : reasonsList) {
                        if (reasonObj instanceof Map) {
                            @SuppressWarnings("unchecked")
                            Map<String, Object> reasonMap = (Map<String, Object>) reasonObj;
                            String label = (String) reasonMap.get("label");

                            // Check if the reason matches (after removing color codes)
                            if (label != null && entry.getReason().equals(label.replaceAll("§[0-9a-fk-or]", "").replaceAll("&[0-9a-fk-or]", ""))) {
                                String materialName = (String) reasonMap.get("material");
                                if (materialName != null) {
                                    try {
                                        // An invalid name is logged, and the loop moves on to
                                        // later reasons and then to the default.
                                        return Material.valueOf(materialName.toUpperCase());
                                    } catch (IllegalArgumentException e) {
                                        plugin.getLogger().warning("Ungültiges Material für History-Delete-Grund: " + materialName);
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any other failure, such as a non-String label or a null reason, is logged, and
                // the default item is used instead.
                plugin.getLogger().warning("Fehler beim Laden des History-Delete-Materials: " + e.getMessage());
            }

            // If no matching reason found at all, use default-item
            try {
                String defaultMaterialName = historyConfig.getString("default-item.material", "LAVA_BUCKET");
                return Material.valueOf(defaultMaterialName.toUpperCase());
            } catch (IllegalArgumentException e) {
                plugin.getLogger().warning("Ungültiges default-item.material in history.yml: " + e.getMessage());
                // Used when the configured default name is not a valid Material constant.
                return Material.LAVA_BUCKET;
            }
        }

        if (entry.getType() == PunishmentType.TICKET) {
            // Spezielle Behandlung für Ticket-Items
            FileConfiguration ticketConfig = getTicketConfig();

            // Uses the same UUID test as the title, so a ticket's material and label always come
            // from the same ticket.yml section.
            if (entry.getUuid().equals(entry.getAdmin())) {
                String materialName = ticketConfig.getString("history.reporter.material", "WRITABLE_BOOK");
                try {
                    return Material.valueOf(materialName.toUpperCase());
                } catch (IllegalArgumentException e) {
                    plugin.getLogger().warning("Ungültiges Material für Ticket-Melder-History: " + materialName + ", verwende WRITABLE_BOOK");
                    return Material.WRITABLE_BOOK;
                }
            } else {
                String materialName = ticketConfig.getString("history.reported-player.material", "BOOK");
                try {
                    return Material.valueOf(materialName.toUpperCase());
                } catch (IllegalArgumentException e) {
                    plugin.getLogger().warning("Ungültiges Material für Ticket-Gemeldeter-History: " + materialName + ", verwende BOOK");
                    return Material.BOOK;
                }
            }
        }
        return getMaterialForType(entry.getType());
    }

    private FileConfiguration getTicketConfig() {
        File ticketFile = new File(plugin.getDataFolder(), "ticket.yml");
        // A missing or unreadable file yields an empty configuration, so the callers' default
        // values apply.
        return YamlConfiguration.loadConfiguration(ticketFile);
    }

    private FileConfiguration getHistoryConfig() {
        return ((SpigotConfigManager) plugin.getConfigManager()).getHistoryConfig();
    }

    private String getTypeDisplayName(PunishmentType type) {
        switch (type) {
            case BAN:
                return "Ban";
            case MUTE:
                return "Mute";
            case KICK:
                return "Kick";
            case UNBAN:
                return "Entbannung";
            case UNMUTE:
                return "Entmuten";
            case VPN:
                return "VPN-Erkennung";
            default:
                return "Unbekannt";
        }
    }

    /**
     * UNBAN and UNMUTE are checked first. After that, the reason prefixes override the type: a BAN
     * entry with the reason "Entbannt durch Admin" is titled "Entbannung".
     */
    private String getTypeDisplayNameWithReason(PunishmentType type, String reason) {
        // Wenn der Typ UNBAN ist, zeige "Entbannung" an
        if (type == PunishmentType.UNBAN) {
            return "Entbannung";
        }

        // Wenn der Typ UNMUTE ist, zeige "Entmuten" an
        if (type == PunishmentType.UNMUTE) {
            return "Entmuten";
        }

        // Prüfe auch den Grund
        if (reason != null && reason.startsWith("Entbannt")) {
            return "Entbannung";
        }

        if (reason != null && reason.startsWith("Entmutet")) {
            return "Entmuten";
        }

        // Sonst zeige den normalen Typ
        return getTypeDisplayName(type);
    }


    /**
     * The previous arrow goes in slot 45, tagged PAGE:(current − 1). The next arrow goes in slot
     * 53, tagged PAGE:(current + 1). The target pages are not checked again here.
     */
    private void addNavigationItems(Inventory inventory, int currentPage, boolean hasNext, boolean hasPrev, int totalEntries) {
        if (hasPrev) {
            ItemStack prevButton = new ItemStack(Material.ARROW);
            ItemMeta prevMeta = prevButton.getItemMeta();
            if (prevMeta != null) {
                prevMeta.setDisplayName(plugin.getConfigManager().colorize("&7Vorherige Seite"));
                prevMeta.setLocalizedName("PAGE:" + (currentPage - 1));
                prevButton.setItemMeta(prevMeta);
            }
            inventory.setItem(45, prevButton); // Linke Seite der letzten Reihe
        }

        if (hasNext) {
            ItemStack nextButton = new ItemStack(Material.ARROW);
            ItemMeta nextMeta = nextButton.getItemMeta();
            if (nextMeta != null) {
                nextMeta.setDisplayName(plugin.getConfigManager().colorize("&7Nächste Seite"));
                nextMeta.setLocalizedName("PAGE:" + (currentPage + 1));
                nextButton.setItemMeta(nextMeta);
            }
            inventory.setItem(53, nextButton); // Rechte Seite der letzten Reihe
        }
    }

    /**
     * Rebuilds the inventory on every call, so the history shown reflects the database at opening
     * time.
     */
    public void open(Player player, int page) {
        Inventory inventory = createInventory(player, page);
        player.openInventory(inventory);
    }

    public UUID getSelectedPlayerUUID() {
        return selectedPlayerUUID;
    }

    public String getSelectedPlayerName() {
        return selectedPlayerName;
    }
}
