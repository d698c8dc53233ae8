/*
 * Builds the moderation menu from the gui section of config.yml in two modes: a paged player
 * picker that shows the heads of online players, and an action screen for one chosen target. The
 * constructor reads the config once into two maps keyed by slot. createInventory picks a map by
 * whether both target UUID and name are given. In picker mode it first lays out heads and page
 * arrows through addOnlinePlayers, then places config items over them, filtered by context and
 * permission. The GUIHolder stores target and page, and localized names such as "PAGE:n",
 * "BACK_PLAYER_SELECTION" or a UUID mark what each button stands for.
 */
package de.torranor.banmenu.spigot.gui;

import de.torranor.banmenu.common.DatabaseManager;
import de.torranor.banmenu.spigot.BanMenu;
import de.torranor.banmenu.spigot.SpigotConfigManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class MainGUI {

    private BanMenu plugin;
    /**
     * Filled from gui.items and keyed by slot, so two config items with the same slot leave only
     * the one loaded last.
     */
    private Map<Integer, GUIItem> itemsBySlot; // Für Hauptmenü (nach Spielerauswahl)
    /**
     * Filled from gui.main-menu.items; only entries in the last row are ever drawn, since the rows
     * above hold player heads.
     */
    private Map<Integer, GUIItem> mainMenuItemsBySlot; // Für Spielerauswahl
    private String title;
    /**
     * Defaults to 54; used as the upper slot bound when loading and to find the last row as size -
     * 9, so Bukkit expects a multiple of 9 here.
     */
    private int size;

    public MainGUI(BanMenu plugin) {
        this.plugin = plugin;
        this.itemsBySlot = new HashMap<>();
        this.mainMenuItemsBySlot = new HashMap<>();
        // Config is read only here, so later edits to config.yml take effect only in a new
        // MainGUI.
        loadGUIConfig();
    }

    /**
     * Lädt die GUI-Konfiguration aus der config.yml
     */
    private void loadGUIConfig() {
        SpigotConfigManager configManager = (SpigotConfigManager) plugin.getConfigManager();
        
        // Lade config.yml direkt, um sicherzustellen, dass wir die gui-Sektion haben
        java.io.File configFileObj = new java.io.File(plugin.getDataFolder(), "config.yml");
        FileConfiguration configFile;
        // Reading the file from disk gets its current contents; the config manager's copy is used
        // only when the file does not exist.
        if (configFileObj.exists()) {
            configFile = YamlConfiguration.loadConfiguration(configFileObj);
        } else {
            configFile = configManager.getConfigFile();
        }
        
        ConfigurationSection guiSection = configFile.getConfigurationSection("gui");
        
        // Without a gui section both maps stay empty, so the picker shows only heads and arrows
        // and the target screen only the back button.
        if (guiSection == null) {
            // Fallback zu Standard-Werten
            this.title = configManager.colorize("&8BanSystem - Moderation");
            this.size = 54;
            return;
        }

        this.title = configManager.colorize(guiSection.getString("title", "&8BanSystem - Moderation"));
        // Size is set before the item sections are loaded because loadItemsFromSection checks
        // every slot against it.
        this.size = guiSection.getInt("size", 54);

        // Lade Hauptmenü-Items (main-menu.items)
        ConfigurationSection mainMenuItemsSection = guiSection.getConfigurationSection("main-menu.items");
        if (mainMenuItemsSection != null) {
            loadItemsFromSection(mainMenuItemsSection, mainMenuItemsBySlot, configManager, "main-menu");
        }

        // Lade Items aus der items-Sektion (für das Menü nach Spielerauswahl und Spielerinfo-Items)
        ConfigurationSection itemsSection = guiSection.getConfigurationSection("items");
        if (itemsSection != null) {
            loadItemsFromSection(itemsSection, itemsBySlot, configManager, "items");
        }
    }

    /**
     * Lädt Items aus einer ConfigurationSection in eine Map
     */
    private void loadItemsFromSection(ConfigurationSection itemsSection, 
                                     Map<Integer, GUIItem> targetMap, 
                                     SpigotConfigManager configManager,
                                     String sectionName) {
        // getKeys(false) returns only the direct children, so each key is one item id and nested
        // keys are read per item below.
        for (String itemId : itemsSection.getKeys(false)) {
            ConfigurationSection itemSection = itemsSection.getConfigurationSection(itemId);
            if (itemSection == null) {
                continue;
            }

            // Disabled items are dropped here, so every GUIItem built below receives enabled =
            // true.
            boolean enabled = itemSection.getBoolean("enabled", true);
            if (!enabled) {
                continue;
            }

            // A missing slot becomes -1 and fails the check, so slot is effectively required; with
            // size 54, slot 53 is accepted and 54 is rejected with a warning.
            int slot = itemSection.getInt("slot", -1);
            if (slot < 0 || slot >= size) {
                plugin.getLogger().warning("GUI-Item '" + itemId + "' in " + sectionName + " hat ungültigen Slot: " + slot);
                continue;
            }

            String materialName = itemSection.getString("material", "STONE");
            Material material;
            try {
                // Upper-casing lets "diamond_sword" match; an unknown name logs a warning and
                // falls back to STONE instead of dropping the item.
                material = Material.valueOf(materialName.toUpperCase());
            } catch (IllegalArgumentException e) {
                plugin.getLogger().warning("GUI-Item '" + itemId + "' in " + sectionName + " hat ungültiges Material: " + materialName);
                material = Material.STONE;
            }

            String name = configManager.colorize(itemSection.getString("name", "&cUnbenannt"));
            List<String> lore = new ArrayList<>();
            // Each lore line is colorized on its own; an item without lore gets an empty list.
            if (itemSection.contains("lore")) {
                List<String> rawLore = itemSection.getStringList("lore");
                for (String line : rawLore) {
                    lore.add(configManager.colorize(line));
                }
            }

            // An empty permission means createInventory skips the permission check; action
            // defaults to "command".
            String permission = itemSection.getString("permission", "");
            String action = itemSection.getString("action", "command");
            String command = itemSection.getString("command", "");
            String guiType = itemSection.getString("gui-type", "");
            boolean hideIfNoPermission = itemSection.getBoolean("hide-if-no-permission", false);

            GUIItem guiItem = new GUIItem(itemId, slot, material, name, lore, permission, action, command, guiType, hideIfNoPermission, enabled);
            targetMap.put(slot, guiItem);
        }
    }

    /**
     * Erstellt das Inventory für einen Spieler
     */
    public Inventory createInventory(Player player) {
        return createInventory(player, null, null, 0);
    }

    /**
     * Erstellt das Inventory für einen Spieler mit optionaler spezifischer Spieler-Info
     */
    public Inventory createInventory(Player player, java.util.UUID selectedPlayerUUID, String selectedPlayerName) {
        return createInventory(player, selectedPlayerUUID, selectedPlayerName, 0);
    }

    /**
     * Erstellt das Inventory für einen Spieler mit optionaler spezifischer Spieler-Info und Seitennummer
     * 
     * @param player Der Spieler, für den das Inventory erstellt wird
     * @param selectedPlayerUUID UUID des ausgewählten Spielers (optional)
     * @param selectedPlayerName Name des ausgewählten Spielers (optional)
     * @param page Seitennummer für Spielerauswahl (0-basiert)
     * @return Inventory
     */
    public Inventory createInventory(Player player, java.util.UUID selectedPlayerUUID, String selectedPlayerName, int page) {
        String displayTitle = title;
        // A target name takes precedence over the page suffix; page is 0-based, so page 1 shows
        // "(Seite 2)" and page 0 shows no suffix.
        if (selectedPlayerName != null) {
            displayTitle = plugin.getConfigManager().colorize(title + " - " + selectedPlayerName);
        } else if (page > 0) {
            displayTitle = plugin.getConfigManager().colorize(title + " &7(Seite " + (page + 1) + ")");
        }
        
        // The holder records this GUI, target and page, so the open inventory carries the context
        // it was built for.
        Inventory inventory = Bukkit.createInventory(new GUIHolder(this, selectedPlayerUUID, selectedPlayerName, page), size, displayTitle);
        
        // Bestimme welche Items angezeigt werden sollen
        Map<Integer, GUIItem> itemsToShow;
        // The target screen needs both UUID and name; if either is null the picker is built
        // instead.
        if (selectedPlayerUUID != null && selectedPlayerName != null) {
            // Hauptmenü nach Spielerauswahl - verwende items-Sektion
            itemsToShow = itemsBySlot;
        } else {
            // Spielerauswahl - verwende main-menu.items-Sektion
            addOnlinePlayers(inventory, player, page);
            itemsToShow = mainMenuItemsBySlot;
        }

        // Füge alle Items hinzu
        for (Map.Entry<Integer, GUIItem> entry : itemsToShow.entrySet()) {
            GUIItem guiItem = entry.getValue();
            
            // Überspringe Items im Spielerliste-Bereich (alle Reihen außer der letzten) wenn keine Spielerauswahl
            if (selectedPlayerUUID == null && selectedPlayerName == null && entry.getKey() < size - 9) {
                continue;
            }

            // Überspringe "player-info" Items wenn keine Spieler-Info verfügbar
            if ("player-info".equals(guiItem.getAction()) && (selectedPlayerUUID == null || selectedPlayerName == null)) {
                continue;
            }

            // Überspringe "custom-command" Items wenn keine Spieler ausgewählt wurde
            if ("custom-command".equals(guiItem.getId()) && (selectedPlayerUUID == null || selectedPlayerName == null)) {
                continue;
            }

            // Prüfe Berechtigung
            if (guiItem.getPermission() != null && !guiItem.getPermission().isEmpty()) {
                if (!player.hasPermission(guiItem.getPermission())) {
                    if (guiItem.shouldHideIfNoPermission()) {
                        continue; // Überspringe dieses Item
                    }
                    // Item wird trotzdem angezeigt
                }
            }

            ItemStack itemStack;
            // player-info items are built from stored player data; all others come from the
            // GUIItem's own builder.
            if ("player-info".equals(guiItem.getAction()) && selectedPlayerUUID != null) {
                // Spezielle Behandlung für Spielerinformations-Items
                itemStack = createPlayerInfoItem(guiItem, selectedPlayerUUID);
            } else {
                itemStack = guiItem.createItemStack();
            }
            
            // createPlayerInfoItem returns null when there is no data or loading fails, and the
            // slot then stays empty.
            if (itemStack != null) {
                inventory.setItem(entry.getKey(), itemStack);
            }
        }

        // Füge Zurück-Button hinzu, wenn es ein zweiter Screen ist
        if (selectedPlayerUUID != null && selectedPlayerName != null) {
            ItemStack backButton = new ItemStack(Material.ARROW);
            ItemMeta backMeta = backButton.getItemMeta();
            if (backMeta != null) {
                backMeta.setDisplayName(plugin.getConfigManager().colorize("&7Zurück zur Spielerauswahl"));
                List<String> backLore = new ArrayList<>();
                backLore.add(plugin.getConfigManager().colorize("&7Klicke, um zurück zur"));
                backLore.add(plugin.getConfigManager().colorize("&7Spielerauswahl zu gehen."));
                backMeta.setLore(backLore);
                backMeta.setLocalizedName("BACK_PLAYER_SELECTION");
                backButton.setItemMeta(backMeta);
            }
            inventory.setItem(size - 9, backButton);
        }

        return inventory;
    }

    /**
     * Öffnet die GUI für einen Spieler
     */
    public void open(Player player) {
        open(player, null, null);
    }

    /**
     * Öffnet die GUI für einen Spieler mit optionaler spezifischer Spieler-Info
     */
    public void open(Player player, java.util.UUID selectedPlayerUUID, String selectedPlayerName) {
        open(player, selectedPlayerUUID, selectedPlayerName, 0);
    }

    /**
     * Öffnet die GUI für einen Spieler mit optionaler spezifischer Spieler-Info und Seitennummer
     */
    public void open(Player player, java.util.UUID selectedPlayerUUID, String selectedPlayerName, int page) {
        // Builds a new inventory on every call, so head status and player data are read fresh each
        // time the menu opens.
        Inventory inventory = createInventory(player, selectedPlayerUUID, selectedPlayerName, page);
        player.openInventory(inventory);
    }

    /**
     * Fügt Online-Spieler zum Inventory hinzu (alle Reihen außer der letzten, bei 54 Slots 0-44)
     * Unterstützt Pagination für mehr Spieler
     */
    private void addOnlinePlayers(Inventory inventory, Player viewer, int page) {
        // All rows but the last hold heads: 45 per page when size is 54.
        final int PAGE_SIZE = size - 9;
        // Pages index into a copy of the current online list, so the heads on a given page can
        // shift between openings as players join or leave.
        List<Player> onlinePlayers = new ArrayList<>(Bukkit.getOnlinePlayers());
        // Example with 100 players and size 54: page 2 gives start 90 and end min(135, 100) = 100,
        // so 10 heads fill slots 0 to 9. For a page past the end, end is below start and the loop
        // adds nothing.
        int startIndex = page * PAGE_SIZE;
        int endIndex = Math.min(startIndex + PAGE_SIZE, onlinePlayers.size());
        int slot = 0;

        // Füge Spielerköpfe für die aktuelle Seite hinzu
        for (int i = startIndex; i < endIndex; i++) {
            Player targetPlayer = onlinePlayers.get(i);

            List<String> lore = new ArrayList<>();
            lore.add(plugin.getConfigManager().colorize("&7Klicke, um diesen Spieler"));
            lore.add(plugin.getConfigManager().colorize("&7zu bestrafen."));

            // Prüfe Status
            java.util.UUID targetUUID = targetPlayer.getUniqueId();
            // Each head costs one ban lookup and one mute lookup; a player can show both status
            // lines.
            boolean isBanned = plugin.getPunishmentManager().isBanned(targetUUID);
            boolean isMuted = plugin.getPunishmentManager().isMuted(targetUUID);

            if (isBanned) {
                lore.add(plugin.getConfigManager().colorize("&c&lStatus: &cGebannt"));
            }
            if (isMuted) {
                lore.add(plugin.getConfigManager().colorize("&e&lStatus: &eGemutet"));
            }

            // The target's UUID string is set as the localized name, so the head itself identifies
            // the player.
            ItemStack head = PlayerHeadManager.createPlayerHead(targetUUID, targetPlayer.getName(), lore, targetUUID.toString());
            inventory.setItem(slot, head);
            slot++;
        }

        // Füge Navigation-Items hinzu, wenn es mehr als eine Seite gibt
        boolean hasPrev = page > 0;
        // Example with 45 players: page 0 gives 45 > 45, which is false, so a full last page gets
        // no arrow to an empty next page.
        boolean hasNext = onlinePlayers.size() > (page + 1) * PAGE_SIZE;

        if (hasPrev) {
            // Vorherige Seite Button
            ItemStack prevButton = new ItemStack(Material.ARROW);
            ItemMeta prevMeta = prevButton.getItemMeta();
            if (prevMeta != null) {
                prevMeta.setDisplayName(plugin.getConfigManager().colorize("&7Vorherige Seite"));
                // "PAGE:" plus the target page index. The previous arrow sits at size - 9 and the
                // next arrow at size - 1.
                prevMeta.setLocalizedName("PAGE:" + (page - 1));
                prevButton.setItemMeta(prevMeta);
            }
            inventory.setItem(size - 9, prevButton);
        }

        if (hasNext) {
            // Nächste Seite Button
            ItemStack nextButton = new ItemStack(Material.ARROW);
            ItemMeta nextMeta = nextButton.getItemMeta();
            if (nextMeta != null) {
                nextMeta.setDisplayName(plugin.getConfigManager().colorize("&7Nächste Seite"));
                nextMeta.setLocalizedName("PAGE:" + (page + 1));
                nextButton.setItemMeta(nextMeta);
            }
            inventory.setItem(size - 1, nextButton);
        }
    }

    /**
     * Holt ein GUI-Item bei einem bestimmten Slot (für Hauptmenü nach Spielerauswahl)
     */
    public GUIItem getItemBySlot(int slot) {
        // Returns null for an empty slot.
        return itemsBySlot.get(slot);
    }

    /**
     * Holt ein GUI-Item bei einem bestimmten Slot (für Spielerauswahl)
     */
    public GUIItem getMainMenuItemBySlot(int slot) {
        return mainMenuItemsBySlot.get(slot);
    }

    /**
     * Holt alle GUI-Items (für Hauptmenü nach Spielerauswahl)
     */
    public Map<Integer, GUIItem> getItemsBySlot() {
        // Returns the map itself rather than a copy, so changes made by a caller show up in later
        // inventories.
        return itemsBySlot;
    }

    /**
     * Holt alle GUI-Items (für Spielerauswahl)
     */
    public Map<Integer, GUIItem> getMainMenuItemsBySlot() {
        return mainMenuItemsBySlot;
    }

    /**
     * Erstellt ein Spielerinformations-Item
     */
    private ItemStack createPlayerInfoItem(GUIItem guiItem, java.util.UUID playerUUID) {
        try {
            // No stored data gives null, and the caller then leaves the slot empty.
            DatabaseManager.PlayerData playerData = plugin.getDatabaseManager().getPlayerData(playerUUID);
            if (playerData == null) {
                return null;
            }

            ItemStack item = new ItemStack(guiItem.getMaterial());
            ItemMeta meta = item.getItemMeta();
            if (meta == null) {
                return item;
            }

            // Setze Item-Name
            meta.setDisplayName(guiItem.getName());

            // Formatiere Daten
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
            String firstJoinDate = sdf.format(new Date(playerData.getFirstJoin()));
            String lastSeenDate = sdf.format(new Date(playerData.getLastSeen()));

            // Erstelle Lore mit Platzhaltern
            List<String> lore = new ArrayList<>();
            if (guiItem.getLore() != null) {
                for (String line : guiItem.getLore()) {
                    // Only these two placeholders are filled; any other text in the configured
                    // lore stays unchanged.
                    line = line.replace("{first-join}", firstJoinDate);
                    line = line.replace("{last-seen}", lastSeenDate);
                    lore.add(line);
                }
            }
            meta.setLore(lore);

            item.setItemMeta(meta);
            return item;
        } catch (Exception e) {
            plugin.getLogger().warning("Fehler beim Laden der Spielerdaten für Info-Item: " + e.getMessage());
            return null;
        }
    }
}
