/*
 * Builds 54-slot chest inventories that list player heads for three views: players currently
 * online, players stored in the database who are not online, and players the database reports as
 * punished. Each view places up to 45 heads for one page of its list and uses the bottom row for
 * controls. Those controls are marked by localized-name tags such as "PAGE:n", "PUNISHED_PLAYERS",
 * "OFFLINE_PLAYERS" and "BACK_ONLINE". Every inventory gets a PlayerSelectionHolder that carries
 * the page number and no selected player. The create methods only build an inventory, while the
 * open methods build a fresh one from current data and show it to the player.
 */
package de.torranor.banmenu.spigot.gui;

import de.torranor.banmenu.common.DatabaseManager;
import de.torranor.banmenu.spigot.BanMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class PlayerSelectionGUI {
    private BanMenu plugin;
    /**
     * Heads per page fill the first five rows of the 54-slot inventory (slots 0–44), which leaves
     * the bottom row, slots 45–53, for navigation and buttons.
     */
    private static final int PAGE_SIZE = 45;

    public PlayerSelectionGUI(BanMenu plugin) {
        this.plugin = plugin;
    }

    /**
     * Lists online players in the order Bukkit returns them. page is 0-based and must not be
     * negative; a page past the end places no heads but still gets the controls. Example: with 50
     * players, page 1 gives startIndex 45 and endIndex min(90, 50) = 50, so five heads go into
     * slots 0–4.
     */
    public Inventory createOnlinePlayerSelection(Player viewer, int page) {
        String title = plugin.getConfigManager().colorize("&8Spieler auswählen &7(Seite " + (page + 1) + ")");
        Inventory inventory = Bukkit.createInventory(new PlayerSelectionHolder(this, null, page), 54, title);

        // Copies the online collection into a list so entries can be fetched by index for the
        // current page.
        List<Player> onlinePlayers = new ArrayList<>(Bukkit.getOnlinePlayers());
        int startIndex = page * PAGE_SIZE;
        int endIndex = Math.min(startIndex + PAGE_SIZE, onlinePlayers.size());

        int slot = 0;
        for (int i = startIndex; i < endIndex; i++) {
            Player targetPlayer = onlinePlayers.get(i);
            List<String> lore = new ArrayList<>();
            lore.add(plugin.getConfigManager().colorize("&7Klicke, um diesen Spieler"));
            lore.add(plugin.getConfigManager().colorize("&7zu bestrafen."));

            UUID targetUUID = targetPlayer.getUniqueId();
            // Both status lines can appear on one head when a player is banned and muted at the
            // same time.
            boolean isBanned = plugin.getPunishmentManager().isBanned(targetUUID);
            boolean isMuted = plugin.getPunishmentManager().isMuted(targetUUID);

            if (isBanned) {
                lore.add(plugin.getConfigManager().colorize("&c&lStatus: &cGebannt"));
            }
            if (isMuted) {
                lore.add(plugin.getConfigManager().colorize("&e&lStatus: &eGemutet"));
            }

            ItemStack head = PlayerHeadManager.createPlayerHead(targetUUID, targetPlayer.getName(), lore, targetUUID.toString());

            // slot restarts at 0 for every page, so heads fill the top rows from the first slot
            // whatever the page number.
            inventory.setItem(slot, head);
            slot++;
        }

        // hasNext holds when players remain after this page: with 46 players on page 0, 46 > 45 is
        // true. The online view shows both the punished button at 49 and the offline button at 50.
        addNavigationItems(inventory, page, onlinePlayers.size() > (page + 1) * PAGE_SIZE, page > 0, onlinePlayers.size(), true, true);

        return inventory;
    }

    /**
     * Fills the bottom row. The previous arrow goes at 45 only if hasPrev, and the next arrow at
     * 53 only if hasNext. The page info goes at 48 every time, and the optional buttons start at
     * slot 49. Each control's action is stored as a tag in its localized name rather than in its
     * visible text.
     */
    private void addNavigationItems(Inventory inventory, int currentPage, boolean hasNext, boolean hasPrev, int totalPlayers, boolean showOfflineButton, boolean showPunishedButton) {
        if (hasPrev) {
            ItemStack prevButton = new ItemStack(Material.ARROW);
            ItemMeta prevMeta = prevButton.getItemMeta();
            if (prevMeta != null) {
                prevMeta.setDisplayName(plugin.getConfigManager().colorize("&7Vorherige Seite"));
                // The tag holds the 0-based target page, so on page 2 the previous arrow carries
                // "PAGE:1".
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

        ItemStack infoItem = new ItemStack(Material.PAPER);
        ItemMeta infoMeta = infoItem.getItemMeta();
        if (infoMeta != null) {
            // The page is shown 1-based here, while the PAGE tags stay 0-based.
            infoMeta.setDisplayName(plugin.getConfigManager().colorize("&7Seite &e" + (currentPage + 1)));
            List<String> infoLore = new ArrayList<>();
            // totalPlayers is the size of the whole list the caller paged through, not the number
            // of heads on this page.
            infoLore.add(plugin.getConfigManager().colorize("&7Insgesamt: &e" + totalPlayers + " &7Spieler"));
            infoMeta.setLore(infoLore);
            infoItem.setItemMeta(infoMeta);
        }
        inventory.setItem(48, infoItem);

        // Button für gebannte/gemutete Spieler
        int buttonSlot = 49;
        if (showPunishedButton) {
            ItemStack punishedButton = new ItemStack(Material.REDSTONE_BLOCK);
            ItemMeta punishedMeta = punishedButton.getItemMeta();
            if (punishedMeta != null) {
                punishedMeta.setDisplayName(plugin.getConfigManager().colorize("&cGebannte/Gemutete Spieler"));
                List<String> punishedLore = new ArrayList<>();
                punishedLore.add(plugin.getConfigManager().colorize("&7Klicke, um gebannte und"));
                punishedLore.add(plugin.getConfigManager().colorize("&7gemutete Spieler anzuzeigen."));
                punishedMeta.setLore(punishedLore);
                punishedMeta.setLocalizedName("PUNISHED_PLAYERS");
                punishedButton.setItemMeta(punishedMeta);
            }
            inventory.setItem(buttonSlot, punishedButton);
            buttonSlot = 50;
        }

        if (showOfflineButton) {
            ItemStack offlineButton = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
            ItemMeta offlineMeta = offlineButton.getItemMeta();
            if (offlineMeta != null) {
                offlineMeta.setDisplayName(plugin.getConfigManager().colorize("&7Offline-Spieler"));
                List<String> offlineLore = new ArrayList<>();
                offlineLore.add(plugin.getConfigManager().colorize("&7Klicke, um Offline-Spieler"));
                offlineLore.add(plugin.getConfigManager().colorize("&7anzuzeigen."));
                offlineMeta.setLore(offlineLore);
                offlineMeta.setLocalizedName("OFFLINE_PLAYERS");
                offlineButton.setItemMeta(offlineMeta);
            }
            inventory.setItem(buttonSlot, offlineButton);
        }
    }

    /**
     * Leaves the punished button off; the offline view calls this form.
     */
    private void addNavigationItems(Inventory inventory, int currentPage, boolean hasNext, boolean hasPrev, int totalPlayers, boolean showOfflineButton) {
        addNavigationItems(inventory, currentPage, hasNext, hasPrev, totalPlayers, showOfflineButton, false);
    }

    private void addNavigationItems(Inventory inventory, int currentPage, boolean hasNext, boolean hasPrev, int totalPlayers) {
        addNavigationItems(inventory, currentPage, hasNext, hasPrev, totalPlayers, false, false);
    }

    /**
     * Lists database players who are not online at build time, 45 per page, in the order the
     * database returns them. Any exception is logged, and the inventory is returned with whatever
     * was placed before the failure.
     */
    public Inventory createOfflinePlayerSelection(Player viewer, int page) {
        String title = plugin.getConfigManager().colorize("&8Offline-Spieler &7(Seite " + (page + 1) + ")");
        Inventory inventory = Bukkit.createInventory(new PlayerSelectionHolder(this, null, page), 54, title);

        try {
            List<DatabaseManager.PlayerInfo> allPlayers = plugin.getDatabaseManager().getAllPlayers();
            
            List<DatabaseManager.PlayerInfo> offlinePlayers = new ArrayList<>();
            for (DatabaseManager.PlayerInfo playerInfo : allPlayers) {
                // A player counts as offline when the server has no online player for that UUID.
                if (Bukkit.getPlayer(playerInfo.getUuid()) == null) {
                    offlinePlayers.add(playerInfo);
                }
            }

            
            // The emptiness test runs on the filtered list, so a database holding only online
            // players still shows the barrier, centred at slot 22.
            if (offlinePlayers.isEmpty()) {
                ItemStack emptyItem = new ItemStack(Material.BARRIER);
                ItemMeta emptyMeta = emptyItem.getItemMeta();
                if (emptyMeta != null) {
                    emptyMeta.setDisplayName(plugin.getConfigManager().colorize("&cKeine Offline-Spieler"));
                    List<String> emptyLore = new ArrayList<>();
                    emptyLore.add(plugin.getConfigManager().colorize("&7Es wurden keine Offline-Spieler"));
                    emptyLore.add(plugin.getConfigManager().colorize("&7in der Datenbank gefunden."));
                    emptyMeta.setLore(emptyLore);
                    emptyItem.setItemMeta(emptyMeta);
                }
                inventory.setItem(22, emptyItem);
            } else {
                int startIndex = page * PAGE_SIZE;
                int endIndex = Math.min(startIndex + PAGE_SIZE, offlinePlayers.size());

                int slot = 0;
                for (int i = startIndex; i < endIndex; i++) {
                    DatabaseManager.PlayerInfo playerInfo = offlinePlayers.get(i);
                    UUID playerUUID = playerInfo.getUuid();
                    String playerName = playerInfo.getName();

                    
                    // Entries without a UUID or name are skipped and take no slot. A page can then
                    // show fewer than 45 heads, while pagination still counts those entries.
                    if (playerUUID == null || playerName == null || playerName.isEmpty()) {
                        
                        continue;
                    }
                    
                    List<String> lore = new ArrayList<>();
                    lore.add(plugin.getConfigManager().colorize("&7Klicke, um diesen Spieler"));
                    lore.add(plugin.getConfigManager().colorize("&7zu bestrafen."));
                    lore.add(plugin.getConfigManager().colorize("&8Status: &7Offline"));

                    boolean isBanned = plugin.getPunishmentManager().isBanned(playerUUID);
                    boolean isMuted = plugin.getPunishmentManager().isMuted(playerUUID);
                    
                    if (isBanned) {
                        lore.add(plugin.getConfigManager().colorize("&c&lStatus: &cGebannt"));
                    }
                    if (isMuted) {
                        lore.add(plugin.getConfigManager().colorize("&e&lStatus: &eGemutet"));
                    }

                    ItemStack head = PlayerHeadManager.createPlayerHead(playerUUID, playerName, lore, playerUUID.toString());
                    // Only a real head advances slot, which keeps the placed heads contiguous.
                    if (head != null && head.getType() != Material.AIR) {
                        inventory.setItem(slot, head);
                        slot++;
                    }
                }
            }

            // Pagination and the info total use the filtered offline list. Both extra buttons are
            // off here, which leaves slot 49 free for the back arrow placed next.
            addNavigationItems(inventory, page, offlinePlayers.size() > (page + 1) * PAGE_SIZE, page > 0, offlinePlayers.size(), false);

            ItemStack backButton = new ItemStack(Material.ARROW);
            ItemMeta backMeta = backButton.getItemMeta();
            if (backMeta != null) {
                backMeta.setDisplayName(plugin.getConfigManager().colorize("&7Zurück zu Online-Spielern"));
                backMeta.setLocalizedName("BACK_ONLINE");
                backButton.setItemMeta(backMeta);
            }
            // The back arrow is placed even when the list is empty, so the player can return to
            // the online view.
            inventory.setItem(49, backButton);
        } catch (Exception e) {
            plugin.getLogger().severe("Fehler beim Laden der Offline-Spieler: " + e.getMessage());
            e.printStackTrace();
        }

        return inventory;
    }

    /**
     * Each call rebuilds the inventory from current data; nothing is kept between openings.
     */
    public void openOnlinePlayers(Player player, int page) {
        Inventory inventory = createOnlinePlayerSelection(player, page);
        player.openInventory(inventory);
    }

    public void openOfflinePlayers(Player player, int page) {
        Inventory inventory = createOfflinePlayerSelection(player, page);
        player.openInventory(inventory);
    }

    /**
     * Lists players the database reports as punished, including ones who are online, and falls
     * back through several sources for missing names. An empty list shows only the barrier and the
     * back arrow, without page arrows or the info item.
     */
    public Inventory createPunishedPlayerSelection(Player viewer, int page) {
        String title = plugin.getConfigManager().colorize("&8Gebannte/Gemutete Spieler &7(Seite " + (page + 1) + ")");
        Inventory inventory = Bukkit.createInventory(new PlayerSelectionHolder(this, null, page), 54, title);

        try {
            List<DatabaseManager.PlayerInfo> punishedPlayers = plugin.getDatabaseManager().getPunishedPlayers();

            if (punishedPlayers.isEmpty()) {
                ItemStack emptyItem = new ItemStack(Material.BARRIER);
                ItemMeta emptyMeta = emptyItem.getItemMeta();
                if (emptyMeta != null) {
                    emptyMeta.setDisplayName(plugin.getConfigManager().colorize("&cKeine gebannten/gemuteten Spieler"));
                    List<String> emptyLore = new ArrayList<>();
                    emptyLore.add(plugin.getConfigManager().colorize("&7Es wurden keine gebannten oder"));
                    emptyLore.add(plugin.getConfigManager().colorize("&7gemuteten Spieler gefunden."));
                    emptyMeta.setLore(emptyLore);
                    emptyItem.setItemMeta(emptyMeta);
                }
                inventory.setItem(22, emptyItem);

                ItemStack backButton = new ItemStack(Material.ARROW);
                ItemMeta backMeta = backButton.getItemMeta();
                if (backMeta != null) {
                    backMeta.setDisplayName(plugin.getConfigManager().colorize("&7Zurück zu Online-Spielern"));
                    backMeta.setLore(new ArrayList<>());
                    backMeta.setLocalizedName("BACK_ONLINE");
                    backButton.setItemMeta(backMeta);
                }
                inventory.setItem(49, backButton);
            } else {
                int startIndex = page * PAGE_SIZE;
                int endIndex = Math.min(startIndex + PAGE_SIZE, punishedPlayers.size());

                int slot = 0;
                for (int i = startIndex; i < endIndex; i++) {
                    DatabaseManager.PlayerInfo playerInfo = punishedPlayers.get(i);
                    UUID playerUUID = playerInfo.getUuid();
                    String playerName = playerInfo.getName();


                    // Without a UUID no head or status lookup can be made, so the entry is skipped
                    // without using a slot.
                    if (playerUUID == null) {
                        continue;
                    }
                    
                    // Names treated as missing include the literal strings "null" and "Unbekannt".
                    // Resolution runs in order: the name from the ban record, then the server's
                    // cached name for the UUID, then the placeholder "Spieler".
                    if (playerName == null || playerName.isEmpty() || playerName.equals("null") || playerName.equals("Unbekannt")) {
                        try {
                            String banName = plugin.getDatabaseManager().getBanPlayerName(playerUUID);
                            if (banName != null && !banName.isEmpty() && !banName.equals("null")) {
                                playerName = banName;
                            } else {
                                OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(playerUUID);
                                if (offlinePlayer != null && offlinePlayer.getName() != null) {
                                    playerName = offlinePlayer.getName();
                                } else {
                                    playerName = "Spieler";
                                }
                            }
                        } catch (Exception e) {
                            // If the ban-record lookup throws, the cached server name and the
                            // placeholder are still tried, so one bad row does not abort the page.
                            OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(playerUUID);
                            if (offlinePlayer != null && offlinePlayer.getName() != null) {
                                playerName = offlinePlayer.getName();
                            } else {
                                playerName = "Spieler";
                            }
                        }
                    }

                    List<String> lore = new ArrayList<>();
                    lore.add(plugin.getConfigManager().colorize("&7Klicke, um diesen Spieler"));
                    lore.add(plugin.getConfigManager().colorize("&7zu bestrafen."));

                    boolean isBanned = plugin.getPunishmentManager().isBanned(playerUUID);
                    boolean isMuted = plugin.getPunishmentManager().isMuted(playerUUID);
                    // Online state is checked live, so the lore reports Online or Offline as of
                    // this build.
                    boolean isOnline = Bukkit.getPlayer(playerUUID) != null;

                    if (isBanned) {
                        lore.add(plugin.getConfigManager().colorize("&c&lStatus: &cGebannt"));
                    }
                    if (isMuted) {
                        lore.add(plugin.getConfigManager().colorize("&e&lStatus: &eGemutet"));
                    }
                    if (!isOnline) {
                        lore.add(plugin.getConfigManager().colorize("&8Status: &7Offline"));
                    } else {
                        lore.add(plugin.getConfigManager().colorize("&aStatus: &aOnline"));
                    }

                    ItemStack head = PlayerHeadManager.createPlayerHead(playerUUID, playerName, lore, playerUUID.toString());
                    
                    // A missing or AIR head is skipped before slot advances, so the placed heads
                    // stay contiguous.
                    if (head == null || head.getType() == Material.AIR) {
                        continue;
                    }
                    
                    inventory.setItem(slot, head);
                    slot++;
                }

                // Both extra buttons are off, so the back arrow can take slot 49.
                addNavigationItems(inventory, page, punishedPlayers.size() > (page + 1) * PAGE_SIZE, page > 0, punishedPlayers.size(), false, false);

                ItemStack backButton = new ItemStack(Material.ARROW);
                ItemMeta backMeta = backButton.getItemMeta();
                if (backMeta != null) {
                    backMeta.setDisplayName(plugin.getConfigManager().colorize("&7Zurück zu Online-Spielern"));
                    backMeta.setLore(new ArrayList<>());
                    backMeta.setLocalizedName("BACK_ONLINE");
                    backButton.setItemMeta(backMeta);
                }
                inventory.setItem(49, backButton);
            }
        } catch (Exception e) {
            // Failures from the database calls are logged, and the partly built inventory is still
            // returned.
            plugin.getLogger().severe("Fehler beim Laden der gebannten/gemuteten Spieler: " + e.getMessage());
            e.printStackTrace();
        }

        return inventory;
    }

    public void openPunishedPlayers(Player player, int page) {
        Inventory inventory = createPunishedPlayerSelection(player, page);
        player.openInventory(inventory);
    }
}
