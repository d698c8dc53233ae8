/*
 * Builds the paged six-row chest menus from which a player picks someone to report in a ticket.
 * One view lists online players and the other lists offline players loaded from the database, and
 * both leave out anyone who holds "banmenu.ticket.bypass". Each page fills slots 0 to 44 with
 * player heads and puts controls in the bottom row. The controls are tagged with localized names
 * such as "PAGE:n", "OFFLINE_PLAYERS" and "BACK_ONLINE", which a click handler can read. For
 * offline players the bypass check asks LuckPerms, then GroupManager, then operator status, all
 * through reflection, so the offline view is built off the server thread.
 */
package de.torranor.banmenu.spigot.gui;

import de.torranor.banmenu.common.DatabaseManager;
import de.torranor.banmenu.spigot.BanMenu;
import de.torranor.banmenu.spigot.SpigotConfigManager;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;

public class TicketPlayerSelectionGUI {
    
    private BanMenu plugin;
    /**
     * Number of head slots per page, slots 0 to 44, because the bottom row 45 to 53 holds
     * navigation. With zero-based pages, page 2 shows list entries 90 to 134.
     */
    private static final int PAGE_SIZE = 45;
    
    public TicketPlayerSelectionGUI(BanMenu plugin) {
        this.plugin = plugin;
    }

    /**
     * Reads ticket.yml from the data folder again on every call, so title edits show on the next
     * menu open. If the file is missing, the configuration is empty and the hard-coded default
     * titles are used.
     */
    private FileConfiguration getTicketConfig() {
        File ticketFile = new File(plugin.getDataFolder(), "ticket.yml");
        return YamlConfiguration.loadConfiguration(ticketFile);
    }
    
    /**
     * Page is zero-based, and the returned inventory is not opened here. Both the page range and
     * the total shown on the info item are computed over the filtered list, so players with bypass
     * are not counted.
     */
    @SuppressWarnings("deprecation")
    public Inventory createOnlinePlayerSelection(Player viewer, int page) {
        FileConfiguration ticketConfig = getTicketConfig();
        String titleTemplate = ticketConfig.getString("player-selection.online-players-title", "&8Online Spieler melden &7(Seite {page})");
        // The "{page}" placeholder gets the one-based number, so page 0 is titled with 1.
        String title = titleTemplate.replace("{page}", String.valueOf(page + 1));
        title = plugin.getConfigManager().colorize(title);
        
        // The holder marks this inventory as a player-selection menu and stores its page; the
        // selected UUID is null at this stage. A size of 54 gives six rows of nine.
        Inventory inventory = Bukkit.createInventory(new TicketPlayerSelectionHolder(this, null, page), 54, title);
        
        // Alle Online-Spieler
        List<Player> allOnlinePlayers = new ArrayList<>(Bukkit.getOnlinePlayers());
        // Filtered copy of the online players, and all paging indices refer to this list rather
        // than to the server's full list.
        List<Player> onlinePlayers = new ArrayList<>();
        
        // Filtere Spieler mit Permission "banmenu.ticket.bypass"
        for (Player targetPlayer : allOnlinePlayers) {
            if (targetPlayer.hasPermission("banmenu.ticket.bypass")) {
                continue; // Überspringe Spieler mit Permission
            }
            onlinePlayers.add(targetPlayer);
        }
        
        // Example with 100 eligible players: page 1 gives start 45 and end min(90, 100) = 90, and
        // page 2 gives start 90 and end 100. A page past the end gives start >= end, so no heads
        // are placed.
        int startIndex = page * PAGE_SIZE;
        int endIndex = Math.min(startIndex + PAGE_SIZE, onlinePlayers.size());
        
        int slot = 0;
        for (int i = startIndex; i < endIndex; i++) {
            Player targetPlayer = onlinePlayers.get(i);
            
            List<String> lore = new ArrayList<>();
            lore.add(plugin.getConfigManager().colorize("&7Klicke, um diesen Spieler"));
            lore.add(plugin.getConfigManager().colorize("&7zu melden."));
            
            ItemStack head = PlayerHeadManager.createPlayerHead(
                    targetPlayer.getUniqueId(),
                    targetPlayer.getName(),
                    lore,
                    targetPlayer.getUniqueId().toString()
            );
            
            // The slot advances only when a head is actually placed, so a missing head leaves no
            // gap and heads always fill from slot 0.
            if (head != null && head.getType() != Material.AIR) {
                inventory.setItem(slot, head);
                slot++;
            }
        }
        
        // A next button appears when the players outnumber the slots of all pages so far. With 100
        // players, page 1 checks 100 > 90 (shown) and page 2 checks 100 > 135 (hidden).
        addNavigationItems(inventory, page, 
                onlinePlayers.size() > (page + 1) * PAGE_SIZE, 
                page > 0,
                onlinePlayers.size(),
                true); // true = Offline-Button anzeigen
        
        return inventory;
    }
    
    /**
     * Any exception while loading or building is logged, and the partly filled inventory is still
     * returned. The method runs a permission check for every database player, and each check may
     * wait up to five seconds on LuckPerms, which is why openOfflinePlayers calls it
     * asynchronously.
     */
    @SuppressWarnings({"unchecked", "deprecation"})
    public Inventory createOfflinePlayerSelection(Player viewer, int page) {
        FileConfiguration ticketConfig = getTicketConfig();
        String titleTemplate = ticketConfig.getString("player-selection.offline-players-title", "&8Offline Spieler melden &7(Seite {page})");
        String title = titleTemplate.replace("{page}", String.valueOf(page + 1));
        title = plugin.getConfigManager().colorize(title);
        
        Inventory inventory = Bukkit.createInventory(new TicketPlayerSelectionHolder(this, null, page), 54, title);
        
        try {
            // Lade alle Spieler aus der Datenbank
            List<DatabaseManager.PlayerInfo> allPlayers = plugin.getDatabaseManager().getAllPlayers();
            
            // Filtere Online-Spieler und Spieler mit Permission "banmenu.ticket.bypass"
            List<DatabaseManager.PlayerInfo> offlinePlayers = new ArrayList<>();
            // Entries without a UUID are dropped first, because both the online lookup and the
            // permission check need one.
            for (DatabaseManager.PlayerInfo playerInfo : allPlayers) {
                UUID playerUUID = playerInfo.getUuid();
                if (playerUUID == null) {
                    continue;
                }
                
                // Prüfe, ob der Spieler online ist
                Player onlinePlayer = Bukkit.getPlayer(playerUUID);
                // Players currently online are left to the online view.
                if (onlinePlayer != null) {
                    continue; // Überspringe Online-Spieler
                }
                
                // Prüfe, ob der Spieler die Permission hat (offline)
                if (checkOfflinePlayerPermission(playerUUID, "banmenu.ticket.bypass")) {
                    continue; // Überspringe Spieler mit Permission
                }
                
                // Only entries that have a UUID, are not online and lack the bypass permission
                // reach this list, and its size is the total shown on the info item.
                offlinePlayers.add(playerInfo);
            }
            
            // With no eligible players, a barrier item sits in centre slot 22 and no page controls
            // are added, though the back button below is still placed.
            if (!offlinePlayers.isEmpty()) {
                int startIndex = page * PAGE_SIZE;
                int endIndex = Math.min(startIndex + PAGE_SIZE, offlinePlayers.size());
                
                int slot = 0;
                for (int i = startIndex; i < endIndex; i++) {
                    DatabaseManager.PlayerInfo playerInfo = offlinePlayers.get(i);
                    UUID playerUUID = playerInfo.getUuid();
                    String playerName = playerInfo.getName();
                    
                    // Nameless entries are skipped after paging, so such a page can show fewer
                    // than 45 heads while those entries still count toward the total and toward
                    // hasNext.
                    if (playerUUID == null || playerName == null || playerName.isEmpty()) {
                        continue;
                    }
                    
                    List<String> lore = new ArrayList<>();
                    lore.add(plugin.getConfigManager().colorize("&7Klicke, um diesen Spieler"));
                    lore.add(plugin.getConfigManager().colorize("&7zu melden."));
                    lore.add(plugin.getConfigManager().colorize("&8Status: &7Offline"));
                    
                    ItemStack head = PlayerHeadManager.createPlayerHead(
                            playerUUID,
                            playerName,
                            lore,
                            playerUUID.toString()
                    );
                    
                    if (head != null && head.getType() != Material.AIR) {
                        inventory.setItem(slot, head);
                        slot++;
                    }
                }
                
                // Passing false keeps slot 50 empty, since the offline view offers the way back at
                // slot 49 instead.
                addNavigationItems(inventory, page, 
                        offlinePlayers.size() > (page + 1) * PAGE_SIZE, 
                        page > 0,
                        offlinePlayers.size(),
                        false); // false = kein Offline-Button im Offline-Bereich
            } else {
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
            }
            
            ItemStack backButton = new ItemStack(Material.ARROW);
            ItemMeta backMeta = backButton.getItemMeta();
            if (backMeta != null) {
                backMeta.setDisplayName(plugin.getConfigManager().colorize("&7Zurück zu Online-Spielern"));
                // The click handler can recognise this arrow by its "BACK_ONLINE" tag, and it is
                // placed at slot 49 whether or not the list was empty. If the item meta is null,
                // the arrow gets no name or tag.
                backMeta.setLocalizedName("BACK_ONLINE");
                backButton.setItemMeta(backMeta);
            }
            inventory.setItem(49, backButton);
            
        } catch (Exception e) {
            plugin.getLogger().severe("Fehler beim Laden der Offline-Spieler: " + e.getMessage());
            e.printStackTrace();
        }
        
        return inventory;
    }
    
    /**
     * Places the bottom-row controls: previous at 45, page info at 48, the offline switch at 50
     * and next at 53, leaving slot 49 for the offline view's back button. The previous and next
     * arrows carry their target page as "PAGE:" plus a zero-based number, so page 3 gets "PAGE:2"
     * and "PAGE:4".
     */
    private void addNavigationItems(Inventory inventory, int currentPage, boolean hasNext, boolean hasPrev, int totalPlayers, boolean showOfflineButton) {
        // Navigation - Zurück
        if (hasPrev) {
            ItemStack prevButton = new ItemStack(Material.ARROW);
            ItemMeta prevMeta = prevButton.getItemMeta();
            if (prevMeta != null) {
                prevMeta.setDisplayName(plugin.getConfigManager().colorize("&7Vorherige Seite"));
                // If the item meta is null, the arrow is still placed but carries no page tag for
                // the click handler to read.
                prevMeta.setLocalizedName("PAGE:" + (currentPage - 1));
                prevButton.setItemMeta(prevMeta);
            }
            inventory.setItem(45, prevButton);
        }
        
        // Navigation - Weiter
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
        
        // Navigation - Aktuelle Seite Info
        ItemStack infoItem = new ItemStack(Material.PAPER);
        ItemMeta infoMeta = infoItem.getItemMeta();
        if (infoMeta != null) {
            // The info item shows the one-based page, and its lore shows the filtered total across
            // all pages rather than the count on this page.
            infoMeta.setDisplayName(plugin.getConfigManager().colorize("&7Seite &e" + (currentPage + 1)));
            List<String> infoLore = new ArrayList<>();
            infoLore.add(plugin.getConfigManager().colorize("&7Insgesamt: &e" + totalPlayers + " &7Spieler"));
            infoMeta.setLore(infoLore);
            infoItem.setItemMeta(infoMeta);
        }
        inventory.setItem(48, infoItem);
        
        // Offline-Spieler Button (nur anzeigen, wenn showOfflineButton true ist)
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
            inventory.setItem(50, offlineButton);
        }
    }
    
    /**
     * Builds and opens the menu on the calling thread.
     */
    public void openOnlinePlayers(Player player, int page) {
        Inventory inventory = createOnlinePlayerSelection(player, page);
        player.openInventory(inventory);
    }
    
    public void openOfflinePlayers(Player player, int page) {
        // Asynchron aufbauen: das Laden von LuckPerms-Usern darf den Server-Thread nicht blockieren
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            Inventory inventory = createOfflinePlayerSelection(player, page);
            // The finished inventory is opened back on the main thread through runTask, since
            // Bukkit inventory opening belongs on the server thread.
            Bukkit.getScheduler().runTask(plugin, () -> player.openInventory(inventory));
        });
    }
    
    /**
     * Prüft, ob ein Spieler einen bestimmten Permission hat, unabhängig davon, ob er online oder offline ist.
     * Verwendet den konfigurierten check-method (uuid oder name) für GroupManager.
     */
    @SuppressWarnings({"unchecked", "deprecation"})
    public boolean checkOfflinePlayerPermission(UUID uuid, String permission) {
        // Lade check-method aus der Konfiguration
        String checkMethod = "uuid"; // Default
        // The check method comes from "ticket.permission-check-method", is lower-cased, and falls
        // back to "uuid" when null or empty. It matters only in the GroupManager branch; LuckPerms
        // is always queried by UUID.
        if (plugin.getConfigManager() instanceof SpigotConfigManager) {
            SpigotConfigManager scm = (SpigotConfigManager) plugin.getConfigManager();
            FileConfiguration configFile = scm.getConfigFile();
            if (configFile != null) {
                String method = configFile.getString("ticket.permission-check-method", "uuid");
                if (method != null && !method.isEmpty()) {
                    checkMethod = method.toLowerCase();
                }
            }
        } else {
            String method = plugin.getConfigManager().getConfigString("ticket.permission-check-method");
            if (method != null && !method.isEmpty()) {
                checkMethod = method.toLowerCase();
            }
        }
        
        // Versuche LuckPerms zuerst
        if (Bukkit.getPluginManager().getPlugin("LuckPerms") != null) {
            try {
                Class<?> apiClass = Class.forName("net.luckperms.api.LuckPerms");
                Object luckPerms = Bukkit.getServicesManager().getRegistration(apiClass).getProvider();
                if (luckPerms != null) {
                    Object userManager = apiClass.getMethod("getUserManager").invoke(luckPerms);
                    // LuckPerms' getUser returns only users already loaded, which for an offline
                    // player is often none, hence the explicit load below.
                    Object user = userManager.getClass().getMethod("getUser", UUID.class).invoke(userManager, uuid);
                    if (user == null) {
                        // Versuche User zu laden
                        try {
                            CompletableFuture<?> future = 
                                (CompletableFuture<?>) userManager.getClass()
                                    .getMethod("loadUser", UUID.class)
                                    .invoke(userManager, uuid);
                            if (future != null) {
                                try {
                                    // Waits up to five seconds for the load. A timeout or a failed
                                    // load leaves the user null and moves on without a LuckPerms
                                    // answer; an interrupt is caught by the outer handler.
                                    user = future.get(5, TimeUnit.SECONDS);
                                } catch (TimeoutException te) {
                                    plugin.getLogger().fine("Timeout beim Laden von User " + uuid + " aus LuckPerms");
                                } catch (ExecutionException ee) {
                                    plugin.getLogger().fine("Konnte User " + uuid + " nicht aus LuckPerms laden: " + ee.getCause().getMessage());
                                }
                            }
                        } catch (Exception e) {
                            // Versuche trotzdem weiter
                            plugin.getLogger().fine("Fehler beim Aufruf von loadUser für " + uuid + ": " + e.getMessage());
                        }
                    }
                    if (user != null) {
                        // The permission is read from the user's cached data under the default
                        // contextual options, so no particular world or server context is applied.
                        Object cachedData = user.getClass().getMethod("getCachedData").invoke(user);
                        Class<?> queryOptionsClass = Class.forName("net.luckperms.api.query.QueryOptions");
                        Object defaultOptions = queryOptionsClass.getMethod("defaultContextualOptions").invoke(null);
                        Object permissionData = cachedData.getClass().getMethod("getPermissionData", queryOptionsClass).invoke(cachedData, defaultOptions);
                        Boolean hasPermission = (Boolean) permissionData.getClass().getMethod("checkPermission", String.class).invoke(permissionData, permission);
                        if (hasPermission != null && hasPermission) {
                            return true;
                        }
                    }
                }
            } catch (Exception e) {
                plugin.getLogger().fine("Fehler bei LuckPerms Permission-Prüfung: " + e.getMessage());
            }
        }
        
        // Versuche GroupManager
        Plugin groupManagerPlugin = Bukkit.getPluginManager().getPlugin("GroupManager");
        // GroupManager is consulted only when the plugin is both present and enabled, and it is
        // always queried by player name.
        if (groupManagerPlugin != null && groupManagerPlugin.isEnabled()) {
            try {
                // Hole Spielername basierend auf check-method
                String playerName = null;
                // Under "name" the name is looked up right away. For any other method value, the
                // same lookup (database first, then the Bukkit offline player) runs as the
                // fallback below, so either way a name is resolved.
                if ("name".equals(checkMethod)) {
                    // Versuche Spielername aus der Datenbank zu holen
                    try {
                        DatabaseManager.PlayerData playerData = plugin.getDatabaseManager().getPlayerData(uuid);
                        if (playerData != null && playerData.getName() != null && !playerData.getName().isEmpty()) {
                            playerName = playerData.getName();
                        }
                    } catch (Exception e) {
                        // Ignoriere Datenbank-Fehler
                    }
                    
                    // Fallback auf Bukkit OfflinePlayer
                    if (playerName == null || playerName.isEmpty()) {
                        OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(uuid);
                        if (offlinePlayer != null && offlinePlayer.getName() != null) {
                            playerName = offlinePlayer.getName();
                        }
                    }
                }
                
                // Fallback: Versuche Spielername zu holen
                if (playerName == null || playerName.isEmpty()) {
                    try {
                        DatabaseManager.PlayerData playerData = plugin.getDatabaseManager().getPlayerData(uuid);
                        if (playerData != null && playerData.getName() != null && !playerData.getName().isEmpty()) {
                            playerName = playerData.getName();
                        }
                    } catch (Exception e) {
                        // Ignoriere
                    }
                    
                    if (playerName == null || playerName.isEmpty()) {
                        OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(uuid);
                        if (offlinePlayer != null && offlinePlayer.getName() != null) {
                            playerName = offlinePlayer.getName();
                        }
                    }
                }
                
                // Without a resolvable name, GroupManager is skipped and only the operator check
                // remains.
                if (playerName != null && !playerName.isEmpty()) {
                    Class<?> gmClass = Class.forName("org.anjocaido.groupmanager.GroupManager");
                    Object worldsHolder = gmClass.getMethod("getWorldsHolder").invoke(groupManagerPlugin);
                    
                    // Versuche Permission in allen Welten zu prüfen, startend mit der Standard-Welt
                    World defaultWorld = Bukkit.getWorlds().isEmpty() ? null : Bukkit.getWorlds().get(0);
                    // Starts with the first loaded world, or the name "world" when no world is
                    // loaded.
                    String worldName = defaultWorld != null ? defaultWorld.getName() : "world";
                    
                    Object worldPermissions = worldsHolder.getClass().getMethod("getWorldPermissions", String.class).invoke(worldsHolder, worldName);
                    if (worldPermissions != null) {
                        Object user = worldPermissions.getClass().getMethod("getUser", String.class).invoke(worldPermissions, playerName);
                        // If the user is unknown there, every loaded world is tried in load order,
                        // including the first one again, and the first world that knows the user
                        // is used.
                        if (user == null) {
                            // Versuche in allen anderen Welten
                            for (World world : Bukkit.getWorlds()) {
                                worldPermissions = worldsHolder.getClass().getMethod("getWorldPermissions", String.class).invoke(worldsHolder, world.getName());
                                if (worldPermissions != null) {
                                    user = worldPermissions.getClass().getMethod("getUser", String.class).invoke(worldPermissions, playerName);
                                    if (user != null) {
                                        worldName = world.getName();
                                        break;
                                    }
                                }
                            }
                        }
                        
                        if (user != null) {
                            // Prüfe Permission direkt
                            try {
                                // The user's own hasPermission is preferred. Only when that method
                                // does not exist is the raw permission string list scanned
                                // instead.
                                Method hasPermMethod = user.getClass().getMethod("hasPermission", String.class);
                                Boolean hasPermission = (Boolean) hasPermMethod.invoke(user, permission);
                                if (hasPermission != null && hasPermission) {
                                    return true;
                                }
                            } catch (NoSuchMethodException e) {
                                // Versuche alternative Methode
                                try {
                                    Object permissionsList = user.getClass().getMethod("getPermissionsStringList").invoke(user);
                                    if (permissionsList != null) {
                                        // Prüfe, ob Permission in der Liste enthalten ist
                                        if (permissionsList instanceof List) {
                                            List<?> perms = (List<?>) permissionsList;
                                            for (Object perm : perms) {
                                                String permStr = (String) perm;
                                                // The list is scanned in order and the first
                                                // matching entry decides. An exact "perm" grants and
                                                // "-perm" denies. A wildcard entry drops its ".*"
                                                // and any leading "-" and matches by prefix. For
                                                // example, "banmenu.*" leaves the prefix "banmenu",
                                                // which matches "banmenu.ticket.bypass" and grants,
                                                // while "-banmenu.*" would deny. If no entry
                                                // matches, the scan falls through.
                                                if (permStr.equals(permission) || permStr.equals("-" + permission)) {
                                                    return !permStr.startsWith("-");
                                                }
                                                // Prüfe auch mit Wildcards
                                                if (permStr.endsWith(".*") && permission.startsWith(permStr.substring(permStr.startsWith("-") ? 1 : 0, permStr.length() - 2))) {
                                                    return !permStr.startsWith("-");
                                                }
                                            }
                                        }
                                    }
                                } catch (Exception ex) {
                                    plugin.getLogger().fine("Fehler bei GroupManager Permission-Prüfung (alternativ): " + ex.getMessage());
                                }
                            } catch (Exception e) {
                                plugin.getLogger().fine("Fehler bei GroupManager Permission-Prüfung: " + e.getMessage());
                            }
                        }
                    }
                }
            } catch (Exception e) {
                plugin.getLogger().fine("Fehler bei GroupManager Permission-Prüfung: " + e.getMessage());
            }
        }
        
        // Prüfe OP-Status als letzten Fallback
        OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(uuid);
        if (offlinePlayer != null && offlinePlayer.isOp()) {
            return true;
        }
        
        return false;
    }
    
    /**
     * Tags the menus built here so an inventory event can recognise them and recover the GUI and
     * its zero-based page. In this file the selected-player UUID is always passed as null.
     */
    public static class TicketPlayerSelectionHolder implements InventoryHolder {
        private TicketPlayerSelectionGUI gui;
        private UUID selectedPlayerUUID;
        private int page;
        
        public TicketPlayerSelectionHolder(TicketPlayerSelectionGUI gui, UUID selectedPlayerUUID, int page) {
            this.gui = gui;
            this.selectedPlayerUUID = selectedPlayerUUID;
            this.page = page;
        }
        
        public TicketPlayerSelectionGUI getGui() {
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
}
