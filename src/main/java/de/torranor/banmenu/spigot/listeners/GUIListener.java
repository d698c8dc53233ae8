/*
 * Routes every inventory click in this plugin's menus to a handler, chosen by the class of the top
 * inventory's holder. Each handler reads the clicked item's localized-name tag first, such as
 * "PAGE:3", "ID:7" or "REASON:x". If there is no tag, it falls back to slot and material checks
 * and then to display names with colour codes stripped. The punishment flow runs from player
 * selection to the main menu with a selected player, then to a sub-menu, then to
 * executePunishment. The ticket flow runs from ticket player selection to a report reason, a
 * cooldown check and ticket creation. Database work runs on async tasks, and results come back to
 * the main thread through runTask. Menu state is held by the holder and GUI objects, not by this
 * listener.
 */
package de.torranor.banmenu.spigot.listeners;

import de.torranor.banmenu.common.DatabaseManager;
import de.torranor.banmenu.common.PunishmentID;
import de.torranor.banmenu.common.PunishmentType;
import de.torranor.banmenu.common.Ticket;
import de.torranor.banmenu.spigot.BanMenu;
import de.torranor.banmenu.spigot.SpigotConfigManager;
import de.torranor.banmenu.spigot.gui.GUIHolder;
import de.torranor.banmenu.spigot.gui.GUIItem;
import de.torranor.banmenu.spigot.gui.HistoryDeleteReasonGUI;
import de.torranor.banmenu.spigot.gui.HistoryGUI;
import de.torranor.banmenu.spigot.gui.HistoryGUIHolder;
import de.torranor.banmenu.spigot.gui.MainGUI;
import de.torranor.banmenu.spigot.gui.PlayerSelectionGUI;
import de.torranor.banmenu.spigot.gui.PlayerSelectionHolder;
import de.torranor.banmenu.spigot.gui.PunishmentIDSelectionGUI;
import de.torranor.banmenu.spigot.gui.PunishmentIDSelectionHolder;
import de.torranor.banmenu.spigot.gui.TicketDetailsGUI;
import de.torranor.banmenu.spigot.gui.TicketPlayerSelectionGUI;
import de.torranor.banmenu.spigot.gui.TicketReportGUI;
import de.torranor.banmenu.spigot.gui.TicketTeamGUI;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Holds only the plugin reference, so every handler builds fresh GUI objects for each click
 * instead of reusing stored ones.
 */
public class GUIListener implements Listener {

	/**
	 * Source of the config, database and punishment managers, the scheduler and the logger used by
	 * all handlers.
	 */
	private BanMenu plugin;

	public GUIListener(BanMenu plugin) {
		this.plugin = plugin;
	}

	/**
	 * Dispatch checks the specific holder types first and the generic GUIHolder last, so a holder
	 * matched earlier never reaches the main-menu code. The event is cancelled before the handler
	 * runs. As a result, even when a handler returns early, the click cannot move items in either
	 * half of the view, including the player's own inventory, because only the top inventory
	 * decides.
	 */
	@EventHandler(priority = EventPriority.HIGH)
	public void onInventoryClick(InventoryClickEvent event) {
		// Only players can open these menus, so any other clicker is ignored and the event is left
		// uncancelled.
		if (!(event.getWhoClicked() instanceof Player)) {
			return;
		}

		Player player = (Player) event.getWhoClicked();
		Inventory topInventory = event.getView().getTopInventory();

		// A view without a top inventory cannot belong to any of these menus.
		if (topInventory == null) {
			return;
		}

		InventoryHolder holder = topInventory.getHolder();

		if (holder instanceof PlayerSelectionHolder) {
			event.setCancelled(true);
			handlePlayerSelectionClick(event, player, (PlayerSelectionHolder) holder);
			return;
		}

		if (holder instanceof PunishmentIDSelectionHolder) {
			event.setCancelled(true);
			handlePunishmentIDSelectionClick(event, player, (PunishmentIDSelectionHolder) holder);
			return;
		}

		if (holder instanceof HistoryGUIHolder) {
			event.setCancelled(true);
			handleHistoryGUIClick(event, player, (HistoryGUIHolder) holder);
			return;
		}

		if (holder instanceof TicketPlayerSelectionGUI.TicketPlayerSelectionHolder) {
			event.setCancelled(true);
			handleTicketPlayerSelectionClick(event, player, (TicketPlayerSelectionGUI.TicketPlayerSelectionHolder) holder);
			return;
		}

		if (holder instanceof TicketReportGUI.TicketReportHolder) {
			event.setCancelled(true);
			handleTicketReportClick(event, player, (TicketReportGUI.TicketReportHolder) holder);
			return;
		}

		if (holder instanceof TicketTeamGUI.TicketTeamHolder) {
			event.setCancelled(true);
			handleTicketTeamClick(event, player, (TicketTeamGUI.TicketTeamHolder) holder);
			return;
		}

		if (holder instanceof TicketDetailsGUI.TicketDetailsHolder) {
			event.setCancelled(true);
			handleTicketDetailsClick(event, player, (TicketDetailsGUI.TicketDetailsHolder) holder);
			return;
		}

		if (holder instanceof HistoryDeleteReasonGUI.HistoryDeleteReasonHolder) {
			event.setCancelled(true);
			handleHistoryDeleteReasonClick(event, player, (HistoryDeleteReasonGUI.HistoryDeleteReasonHolder) holder);
			return;
		}

		// Inventories whose holder is none of the known types belong to something else and pass
		// through uncancelled.
		if (!(holder instanceof GUIHolder)) {
			return;
		}

		event.setCancelled(true);

		GUIHolder guiHolder = (GUIHolder) holder;

		// This page shortcut applies only in list mode, when no target is selected. "PAGE:" is
		// five characters, so "PAGE:2" gives substring "2" and reopens page 2 with no target. A
		// tag whose number does not parse is swallowed and the click continues into
		// handleMainGUIClick.
		if (guiHolder.getSelectedPlayerUUID() == null || guiHolder.getSelectedPlayerName() == null) {
			ItemStack clickedItem = event.getCurrentItem();
			if (clickedItem != null && clickedItem.hasItemMeta()) {
				ItemMeta meta = clickedItem.getItemMeta();
				if (meta != null && meta.getLocalizedName() != null && meta.getLocalizedName().startsWith("PAGE:")) {
					try {
						int newPage = Integer.parseInt(meta.getLocalizedName().substring(5));
						guiHolder.getGUI().open(player, null, null, newPage);
						return;
					} catch (NumberFormatException e) {
					}
				}
			}
		}

		handleMainGUIClick(event, player, guiHolder);
	}

	/**
	 * Turns a click in the player list into either navigation (switching list, paging, going back)
	 * or a chosen target. For a target it then opens the main menu with that player's UUID and a
	 * name resolved as well as possible. The list variant (online, offline or punished) is not
	 * stored in the holder, so it is inferred from the view title.
	 */
	private void handlePlayerSelectionClick(InventoryClickEvent event, Player player,
			PlayerSelectionHolder holder) {
		// Clicks in the player's own lower inventory are already cancelled; they are ignored here
		// so only menu items act.
		if (event.getClickedInventory() == null || !event.getClickedInventory().equals(event.getView().getTopInventory())) {
			return;
		}

		ItemStack clickedItem = event.getCurrentItem();
		if (clickedItem == null || clickedItem.getType().isAir()) {
			return;
		}

		if (!clickedItem.hasItemMeta()) {
			return;
		}

		ItemMeta meta = clickedItem.getItemMeta();
		if (meta == null) {
			return;
		}

		String localizedName = meta.getLocalizedName();
		int slot = event.getSlot();
		String displayName = meta.getDisplayName();
		
		// Buttons in slots 49 and 50 are matched by their visible label with colour codes removed.
		// For example, "§aOffline-Spieler" becomes "Offline-Spieler". Player heads are excluded so
		// a head whose name contains one of these words is still treated as a player.
		if ((slot == 49 || slot == 50) && displayName != null && clickedItem.getType() != Material.PLAYER_HEAD) {
			String cleanDisplayName = displayName.replaceAll("§[0-9a-fk-or]", "");
			if (cleanDisplayName.contains("Offline-Spieler")) {
				new PlayerSelectionGUI(plugin).openOfflinePlayers(player, 0);
				return;
			} else if (cleanDisplayName.contains("Gebannte") || cleanDisplayName.contains("Gemutete")) {
				new PlayerSelectionGUI(plugin).openPunishedPlayers(player, 0);
				return;
			} else if (cleanDisplayName.contains("Zurück")) {
				new MainGUI(plugin).open(player, null, null, 0);
				return;
			}
		}

		// Arrows in slot 45 go back one page, clamped at zero: page 3 gives 2, and page 0 stays 0.
		// Arrows in slot 53 add one with no upper bound applied here. The list to reopen is chosen
		// from title keywords, and any other title falls back to the online list.
		if (clickedItem.getType() == Material.ARROW) {
			if (slot == 45) {
				int currentPage = holder.getPage();
				int newPage = Math.max(0, currentPage - 1);
				PlayerSelectionGUI gui = holder.getGUI();
				if (gui != null) {
					String title = event.getView().getTitle();
					if (title.contains("Offline")) {
						gui.openOfflinePlayers(player, newPage);
					} else if (title.contains("Gebannte") || title.contains("Gemutete")) {
						gui.openPunishedPlayers(player, newPage);
					} else {
						gui.openOnlinePlayers(player, newPage);
					}
				}
				return;
			}
			if (slot == 53) {
				int currentPage = holder.getPage();
				int newPage = currentPage + 1;
				PlayerSelectionGUI gui = holder.getGUI();
				if (gui != null) {
					String title = event.getView().getTitle();
					if (title.contains("Offline")) {
						gui.openOfflinePlayers(player, newPage);
					} else if (title.contains("Gebannte") || title.contains("Gemutete")) {
						gui.openPunishedPlayers(player, newPage);
					} else {
						gui.openOnlinePlayers(player, newPage);
					}
				}
				return;
			}

			if (slot == 49 && displayName != null) {
				String cleanDisplayName = displayName.replaceAll("§[0-9a-fk-or]", "");
				if (cleanDisplayName.contains("Zurück")) {
					new MainGUI(plugin).open(player, null, null, 0);
					return;
				}
			}
		}

		// Tag-based navigation, used when the menu marks its buttons with localized names instead
		// of relying on labels.
		if (localizedName != null && !localizedName.isEmpty()) {
			if ("BACK_ONLINE".equals(localizedName)) {
				new MainGUI(plugin).open(player, null, null, 0);
				return;
			} else if ("OFFLINE_PLAYERS".equals(localizedName)) {
				new PlayerSelectionGUI(plugin).openOfflinePlayers(player, 0);
				return;
			} else if ("PUNISHED_PLAYERS".equals(localizedName)) {
				new PlayerSelectionGUI(plugin).openPunishedPlayers(player, 0);
				return;
			} else if (localizedName.startsWith("PAGE:")) {
				try {
					int page = Integer.parseInt(localizedName.substring(5));
					String title = event.getView().getTitle();
					if (title.contains("Offline")) {
						new PlayerSelectionGUI(plugin).openOfflinePlayers(player, page);
					} else if (title.contains("Gebannte") || title.contains("Gemutete")) {
						new PlayerSelectionGUI(plugin).openPunishedPlayers(player, page);
					} else {
						new PlayerSelectionGUI(plugin).openOnlinePlayers(player, page);
					}
					return;
				} catch (NumberFormatException e) {
				}
			}
		}

		UUID selectedUUID = null;
		String playerName = null;

		// Resolution order for a head: the tag parsed as a UUID, then the skull's owning player,
		// then a name lookup from the display name. Each later step runs only while the UUID is
		// still null.
		if (clickedItem.getType() == Material.PLAYER_HEAD) {
			if (localizedName != null && !localizedName.isEmpty() && 
			    !localizedName.equals("BACK_ONLINE") && 
			    !localizedName.equals("OFFLINE_PLAYERS") && 
			    !localizedName.equals("PUNISHED_PLAYERS") &&
			    !localizedName.startsWith("PAGE:")) {
				
				// Either branch parses the tag the same way. Text that is not a valid UUID makes
				// UUID.fromString throw IllegalArgumentException, which leaves selectedUUID null
				// so the skull fallback runs.
				if (localizedName.contains("-") && localizedName.length() >= 32) {
					try {
						selectedUUID = UUID.fromString(localizedName);
						playerName = meta.getDisplayName();
						if (playerName != null) {
							playerName = playerName.replaceAll("§[0-9a-fk-or]", "");
						} else {
							// "Unbekannt" is a placeholder that the refinement step below treats
							// as no name and replaces.
							playerName = "Unbekannt";
						}
					} catch (IllegalArgumentException e) {
					}
				} else {
					try {
						selectedUUID = UUID.fromString(localizedName);
						playerName = meta.getDisplayName();
						if (playerName != null) {
							playerName = playerName.replaceAll("§[0-9a-fk-or]", "");
						} else {
							playerName = "Unbekannt";
						}
					} catch (IllegalArgumentException e) {
					}
				}
			}
			
			// Exceptions from reading the skull profile are swallowed, so a broken profile simply
			// moves on to the display-name lookup.
			if (selectedUUID == null && meta instanceof SkullMeta) {
				SkullMeta skullMeta = (SkullMeta) meta;
				try {
					if (skullMeta.getOwningPlayer() != null) {
						selectedUUID = skullMeta.getOwningPlayer().getUniqueId();
						if (skullMeta.getOwningPlayer().getName() != null) {
							playerName = skullMeta.getOwningPlayer().getName();
						}
					}
				} catch (Exception e) {
				}
			}

			if (selectedUUID == null) {
				String nameFromDisplay = meta.getDisplayName();
				if (nameFromDisplay != null) {
					nameFromDisplay = nameFromDisplay.replaceAll("§[0-9a-fk-or]", "");
					playerName = nameFromDisplay;
					
					// The placeholder names "Unbekannt" and "Spieler" are never looked up. The
					// hasPlayedBefore check keeps a name that has never joined from being
					// selected, because a lookup by name returns an OfflinePlayer even for such
					// names.
					if (playerName != null && !playerName.isEmpty() && 
					    !playerName.equals("Unbekannt") && !playerName.equals("Spieler")) {
						try {
							OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(playerName);
							if (offlinePlayer != null && offlinePlayer.hasPlayedBefore()) {
								selectedUUID = offlinePlayer.getUniqueId();
							}
						} catch (Exception e) {
						}
					}
				}
			}
		}

		// When the name is still missing or a placeholder, it is refined in this order: the online
		// player's name, the name from the database's ban records (rejecting "null" and
		// "Unbekannt"), the server's offline-player cache, the head's display name, and finally
		// "Spieler".
		if (selectedUUID != null) {
			if (playerName == null || playerName.isEmpty() || "Unbekannt".equals(playerName) || "Spieler".equals(playerName)) {
				Player targetPlayer = Bukkit.getPlayer(selectedUUID);
				if (targetPlayer != null) {
					playerName = targetPlayer.getName();
				} else {
					try {
						String dbName = plugin.getDatabaseManager().getBanPlayerName(selectedUUID);
						if (dbName != null && !dbName.isEmpty() && !dbName.equals("null") && !dbName.equals("Unbekannt")) {
							playerName = dbName;
						} else {
							OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(selectedUUID);
							if (offlinePlayer != null && offlinePlayer.getName() != null) {
								playerName = offlinePlayer.getName();
							} else {
								String nameFromDisplay = meta.getDisplayName();
								if (nameFromDisplay != null) {
									playerName = nameFromDisplay.replaceAll("§[0-9a-fk-or]", "");
								}
								if (playerName == null || playerName.isEmpty() || "Unbekannt".equals(playerName)) {
									playerName = "Spieler";
								}
							}
						}
					} catch (Exception e) {
						// If the database lookup throws, the same chain runs without the database
						// step, so a failing database never blocks selection.
						OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(selectedUUID);
						if (offlinePlayer != null && offlinePlayer.getName() != null) {
							playerName = offlinePlayer.getName();
						} else {
							String nameFromDisplay = meta.getDisplayName();
							if (nameFromDisplay != null) {
								playerName = nameFromDisplay.replaceAll("§[0-9a-fk-or]", "");
							}
							if (playerName == null || playerName.isEmpty() || "Unbekannt".equals(playerName)) {
								playerName = "Spieler";
							}
						}
					}
				}
			}
			
			// After this step the name passed to the main menu is never null or empty.
			if (playerName == null || playerName.isEmpty()) {
				playerName = "Spieler";
			}
			
			// The three-argument open shows the action page for the chosen target. Navigation
			// elsewhere uses the four-argument form with null target and page 0 to show the player
			// list.
			MainGUI mainGUI = new MainGUI(plugin);
			mainGUI.open(player, selectedUUID, playerName);
			return;
		}
	}

	/**
	 * Handles the main menu in two modes. With no selected target it lists players, and a head
	 * click selects one. With a target selected it runs the configured item action: opening a
	 * sub-menu, unban or unmute selection, or a command. Back buttons are checked first so they
	 * work in either mode.
	 */
	private void handleMainGUIClick(InventoryClickEvent event, Player player,
			GUIHolder guiHolder) {
		if (event.getClickedInventory() == null || !event.getClickedInventory().equals(event.getView().getTopInventory())) {
			return;
		}

		ItemStack clickedItemStack = event.getCurrentItem();
		if (clickedItemStack == null || clickedItemStack.getType().isAir()) {
			return;
		}

		int slot = event.getSlot();

		ItemMeta meta = clickedItemStack.getItemMeta();
		if (meta != null) {
			String localizedName = meta.getLocalizedName();
			String displayName = meta.getDisplayName();

			// Both the "BACK_PLAYER_SELECTION" tag and a slot-45 arrow labelled for going back
			// return to the unselected list at page 0.
			if ("BACK_PLAYER_SELECTION".equals(localizedName)) {
				new MainGUI(plugin).open(player, null, null, 0);
				return;
			}

			if (slot == 45 && clickedItemStack.getType() == Material.ARROW && displayName != null) {
				String cleanDisplayName = displayName.replaceAll("§[0-9a-fk-or]", "");
				if (cleanDisplayName.contains("Zurück") || cleanDisplayName.contains("Spielerauswahl")) {
					new MainGUI(plugin).open(player, null, null, 0);
					return;
				}
			}
		}

		MainGUI mainGUI = guiHolder.getGUI();
		UUID selectedPlayerUUID = guiHolder.getSelectedPlayerUUID();
		String selectedPlayerName = guiHolder.getSelectedPlayerName();

		// In list mode, heads in the first 45 slots select a target. The UUID comes from the tag
		// or the skull owner, and a missing name becomes "Unbekannt".
		if (selectedPlayerUUID == null && selectedPlayerName == null && slot < 45) {
			ItemStack headItem = event.getCurrentItem();
			if (headItem != null && headItem.getType() == Material.PLAYER_HEAD) {
				ItemMeta headMeta = headItem.getItemMeta();
				if (headMeta != null) {
					String localizedName = headMeta.getLocalizedName();
					UUID clickedPlayerUUID = null;
					String clickedPlayerName = null;

					if (localizedName != null && !localizedName.isEmpty() && !localizedName.startsWith("PAGE:")) {
						try {
							clickedPlayerUUID = UUID.fromString(localizedName);
							clickedPlayerName = headMeta.getDisplayName();
							if (clickedPlayerName != null) {
								clickedPlayerName = clickedPlayerName.replaceAll("§[0-9a-fk-or]", "");
							}
						} catch (IllegalArgumentException e) {
						}
					}

					if (clickedPlayerUUID == null && headMeta instanceof SkullMeta) {
						SkullMeta skullMeta = (SkullMeta) headMeta;
						try {
							if (skullMeta.getOwningPlayer() != null) {
								clickedPlayerUUID = skullMeta.getOwningPlayer().getUniqueId();
								if (skullMeta.getOwningPlayer().getName() != null) {
									clickedPlayerName = skullMeta.getOwningPlayer().getName();
								}
							}
						} catch (Exception e) {
						}
					}

					if (clickedPlayerUUID != null) {
						if (clickedPlayerName == null || clickedPlayerName.isEmpty()) {
							clickedPlayerName = "Unbekannt";
						}
						mainGUI.open(player, clickedPlayerUUID, clickedPlayerName);
						return;
					}
				}
			}
		}

		// The slot is mapped to a configured item from a different layout depending on the mode,
		// so the same slot can mean different items with and without a target.
		GUIItem clickedItem;
		if (selectedPlayerUUID != null && selectedPlayerName != null) {
			clickedItem = mainGUI.getItemBySlot(slot);
		} else {
			clickedItem = mainGUI.getMainMenuItemBySlot(slot);
		}

		if (clickedItem == null) {
			return;
		}

		// A null or empty permission on the item means anyone may click it.
		if (clickedItem.getPermission() != null
				&& !clickedItem.getPermission().isEmpty()
				&& !player.hasPermission(clickedItem.getPermission())) {
			player.sendMessage(plugin.getConfigManager().getMessage(
					"no-permission"));
			return;
		}

		// In list mode there is no name to put into {player}, so command items that use it are
		// refused with a message instead of dispatching a literal placeholder.
		if (selectedPlayerUUID == null || selectedPlayerName == null) {
			String action = clickedItem.getAction();
			
			if ("command".equals(action) && clickedItem.getCommand() != null) {
				if (clickedItem.getCommand().contains("{player}")) {
					player.sendMessage(plugin.getConfigManager().getMessage("no-player-selected"));
					return;
				}
			}
		}

		String action = clickedItem.getAction();

		// A "gui" item with an empty type matches none of the later actions, so the click does
		// nothing.
		if ("gui".equals(action)) {
			String guiType = clickedItem.getGuiType();
			if (guiType != null && !guiType.isEmpty()) {
				openSubGUI(player, guiType, selectedPlayerUUID,
						selectedPlayerName);
				return;
			}
		}

		// Unban and unmute start at page 0 of the ID list for the current target, and the chosen
		// ID completes the action in executePunishment.
		if ("unban".equals(action)) {
			new PunishmentIDSelectionGUI(plugin, PunishmentType.UNBAN,
					selectedPlayerUUID, selectedPlayerName).open(player, 0);
			return;
		}

		if ("unmute".equals(action)) {
			new PunishmentIDSelectionGUI(plugin, PunishmentType.UNMUTE,
					selectedPlayerUUID, selectedPlayerName).open(player, 0);
			return;
		}

		if ("command".equals(action)) {
			String rawCommand = clickedItem.getCommand();
			if (rawCommand != null && !rawCommand.isEmpty()) {
				// The "custom-command" item is gated on the target's own permission, not the
				// admin's. An online target is checked directly. An offline operator counts as
				// allowed, and otherwise the LuckPerms lookup decides, which returns false when it
				// cannot tell.
				if ("custom-command".equals(clickedItem.getId()) && selectedPlayerUUID != null) {
					Player targetPlayer = Bukkit.getPlayer(selectedPlayerUUID);
					boolean hasUsePermission = false;
					
					if (targetPlayer != null) {
						hasUsePermission = targetPlayer.hasPermission("banmenu.use.customcommand");
					} else {
						OfflinePlayer offlineTarget = Bukkit.getOfflinePlayer(selectedPlayerUUID);
						if (offlineTarget.isOp()) {
							hasUsePermission = true;
						} else {
							hasUsePermission = checkOfflinePlayerPermission(selectedPlayerUUID, "banmenu.use.customcommand");
						}
					}
					
					if (!hasUsePermission) {
						player.sendMessage(plugin.getConfigManager().getMessage("no-permission"));
						return;
					}
				}
				
				String command = rawCommand;

				// dispatchCommand takes a command line without the leading slash, so one is
				// removed if configured.
				if (command.startsWith("/")) {
					command = command.substring(1);
				}

				String finalCommand = command;
				
				// Example: "/kick {player} spam by {admin}" with target Alex and admin Sam becomes
				// "kick Alex spam by Sam". "{admin}" is not a substring of "{admin-uuid}", so the
				// order of these replacements does not matter. {player} and {uuid} stay literal
				// when there is no target.
				if (selectedPlayerName != null) {
					finalCommand = finalCommand.replace("{player}", selectedPlayerName);
				}
				
				if (selectedPlayerUUID != null) {
					finalCommand = finalCommand.replace("{uuid}",
							selectedPlayerUUID.toString());
				}
				
				finalCommand = finalCommand.replace("{admin}", player.getName());
				finalCommand = finalCommand.replace("{admin-uuid}",
						player.getUniqueId().toString());

				String finalCommandToExecute = finalCommand;
				// The command is dispatched on a later tick, after this click event has finished,
				// and it runs as the clicking admin, so their permissions apply. The inventory
				// closes right away, before the command runs.
				plugin.getServer().getScheduler()
						.runTask(plugin, () -> plugin.getServer().dispatchCommand(player, finalCommandToExecute));

				player.closeInventory();
			}
			return;
		}
	}

	/**
	 * Opens the sub-menu named by an item's guiType for the given target. It checks the ticket
	 * module switch first, then a per-type permission, then opens the menu at page 0. The type is
	 * lowercased, so "Ban-IDs" matches "ban-ids". An unknown type has no permission and no case,
	 * so nothing opens and no message is sent.
	 */
	private void openSubGUI(Player player, String guiType,
			UUID targetUUID, String targetName) {
		// When the ticket module is switched off in config, the player gets the no-permission
		// message, the same as a missing permission.
		if ("tickets".equals(guiType.toLowerCase()) && !plugin.getConfigManager().getConfigBoolean("modules.ticket")) {
			player.sendMessage(plugin.getConfigManager().getMessage("no-permission"));
			return;
		}

		String requiredPermission = null;
		switch (guiType.toLowerCase()) {
			case "ban-ids":
				requiredPermission = "banmenu.gui.ban";
				break;
			case "mute-ids":
				requiredPermission = "banmenu.gui.mute";
				break;
			case "kick-ids":
				requiredPermission = "banmenu.gui.kick";
				break;
			case "unban-ids":
				requiredPermission = "banmenu.gui.unban";
				break;
			case "unmute-ids":
				requiredPermission = "banmenu.gui.unmute";
				break;
			case "history":
				requiredPermission = "banmenu.history.show";
				break;
			case "player-selection-online":
			case "player-selection-punished":
			case "player-selection-offline":
				requiredPermission = "banmenu.gui";
				break;
			case "tickets":
				requiredPermission = "banmenu.ticket.team";
				break;
		}

		if (requiredPermission != null && !player.hasPermission(requiredPermission)) {
			player.sendMessage(plugin.getConfigManager().getMessage("no-permission"));
			return;
		}

		switch (guiType.toLowerCase()) {
			case "ban-ids":
				new PunishmentIDSelectionGUI(plugin, PunishmentType.BAN,
						targetUUID, targetName).open(player, 0);
				break;
			case "mute-ids":
				new PunishmentIDSelectionGUI(plugin, PunishmentType.MUTE,
						targetUUID, targetName).open(player, 0);
				break;
			case "kick-ids":
				new PunishmentIDSelectionGUI(plugin, PunishmentType.KICK,
						targetUUID, targetName).open(player, 0);
				break;
			case "unban-ids":
				new PunishmentIDSelectionGUI(plugin, PunishmentType.UNBAN,
						targetUUID, targetName).open(player, 0);
				break;
			case "unmute-ids":
				new PunishmentIDSelectionGUI(plugin, PunishmentType.UNMUTE,
						targetUUID, targetName).open(player, 0);
				break;
			case "history":
				new HistoryGUI(plugin, targetUUID, targetName).open(player, 0);
				break;
			case "player-selection-online":
				new PlayerSelectionGUI(plugin).openOnlinePlayers(player, 0);
				break;
			case "player-selection-punished":
				new PlayerSelectionGUI(plugin).openPunishedPlayers(player, 0);
				break;
			case "player-selection-offline":
				new PlayerSelectionGUI(plugin).openOfflinePlayers(player, 0);
				break;
			case "tickets":
				new TicketTeamGUI(plugin).openActiveTickets(player, 0);
				break;
		}
	}

	/**
	 * Handles the punishment-ID list. The target, name and punishment type are read from the GUI
	 * object, not the holder; the holder supplies only the current page. Tags are tried first,
	 * then arrow slots, then labels. A chosen ID is passed to executePunishment and the inventory
	 * closes.
	 */
	private void handlePunishmentIDSelectionClick(InventoryClickEvent event, Player player,
			PunishmentIDSelectionHolder holder) {
		if (event.getClickedInventory() == null || !event.getClickedInventory().equals(event.getView().getTopInventory())) {
			return;
		}

		ItemStack clickedItem = event.getCurrentItem();
		if (clickedItem == null || clickedItem.getType().isAir()) {
			return;
		}

		int slot = event.getSlot();

		ItemMeta meta = clickedItem.getItemMeta();
		if (meta == null) {
			return;
		}
		
		String localizedName = meta.getLocalizedName();
		String displayName = meta.getDisplayName();

		PunishmentIDSelectionGUI gui = holder.getGUI();
		if (gui == null) {
			return;
		}

		UUID selectedUUID = gui.getSelectedPlayerUUID();
		String selectedName = gui.getSelectedPlayerName();
		PunishmentType type = gui.getType();

		if (localizedName != null && !localizedName.isEmpty()) {
			// "PAGE:" is five characters and "ID:" is three, so "ID:12" gives 12. A tag whose
			// number fails to parse is logged as a warning and ends the click without trying the
			// label fallbacks.
			if (localizedName.startsWith("PAGE:")) {
				try {
					int page = Integer.parseInt(localizedName.substring(5));
					gui.open(player, page);
				} catch (NumberFormatException e) {
					plugin.getLogger().warning("Ungültige Seitennummer in PunishmentIDSelection-GUI: " + localizedName);
				}
				return;
			} else if ("BACK_MAIN".equals(localizedName)) {
				new MainGUI(plugin).open(player, selectedUUID, selectedName);
				return;
			} else if (localizedName.startsWith("ID:")) {
				try {
					int id = Integer.parseInt(localizedName.substring(3));
					executePunishment(player, selectedUUID, selectedName, type, id);
					// executePunishment only schedules the punishment for the next tick, so the
					// inventory closes before the punishment is applied.
					player.closeInventory();
				} catch (NumberFormatException e) {
					plugin.getLogger().warning("Ungültige ID in PunishmentIDSelection-GUI: " + localizedName);
				}
				return;
			}
		}

		// Paging by arrow slot uses the holder's page: slot 45 gives max(0, page - 1) and slot 53
		// gives page + 1. The bounds are left to the GUI's open.
		if (slot == 45 && clickedItem.getType() == Material.ARROW) {
			int currentPage = holder.getPage();
			int newPage = Math.max(0, currentPage - 1);
			gui.open(player, newPage);
			return;
		}
		if (slot == 53 && clickedItem.getType() == Material.ARROW) {
			int currentPage = holder.getPage();
			int newPage = currentPage + 1;
			gui.open(player, newPage);
			return;
		}

		if (slot == 49 && clickedItem.getType() == Material.ARROW) {
			new MainGUI(plugin).open(player, selectedUUID, selectedName);
			return;
		}
		
		// Label fallbacks for menus whose items carry no tags, matched after colour codes are
		// stripped.
		if (displayName != null) {
			String cleanDisplayName = displayName.replaceAll("§[0-9a-fk-or]", "");
			if (cleanDisplayName.contains("Zurück")) {
				new MainGUI(plugin).open(player, selectedUUID, selectedName);
				return;
			} else if (cleanDisplayName.contains("Vorherige Seite")) {
				int currentPage = holder.getPage();
				int newPage = Math.max(0, currentPage - 1);
				gui.open(player, newPage);
				return;
			} else if (cleanDisplayName.contains("Nächste Seite")) {
				int currentPage = holder.getPage();
				int newPage = currentPage + 1;
				gui.open(player, newPage);
				return;
			}
			
			// "ID: 12" splits on ":" into "ID" and " 12", giving 12. The digit-only retry runs
			// only when that parse throws: for "ID: 12 (Spam)", " 12 (Spam)" fails, and stripping
			// non-digits from the whole label leaves "12". A label with no colon gives one part
			// and leaves the block without acting.
			if (cleanDisplayName.startsWith("ID:") || cleanDisplayName.startsWith("ID ")) {
				try {
					String[] parts = cleanDisplayName.split(":");
					if (parts.length >= 2) {
						String idString = parts[1].trim();
						int id = Integer.parseInt(idString);
						executePunishment(player, selectedUUID, selectedName, type, id);
						player.closeInventory();
						return;
					}
				} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
					try {
						String idString = cleanDisplayName.replaceAll("[^0-9]", "");
						if (!idString.isEmpty()) {
							int id = Integer.parseInt(idString);
							executePunishment(player, selectedUUID, selectedName, type, id);
							player.closeInventory();
							return;
						}
					} catch (NumberFormatException ex) {
						plugin.getLogger().warning("Ungültige ID in DisplayName: " + cleanDisplayName);
					}
				}
			}
		}

		if (slot < 45) {
			Material material = clickedItem.getType();
			if (material == Material.AIR) {
				return;
			}
		}
	}

	/**
	 * Handles the history page for the target stored in the GUI. It supports paging, going back to
	 * the main menu with the same target, and a delete request. Deletion is never done here; it
	 * goes through deleteHistory, which checks permission and opens the reason menu.
	 */
	private void handleHistoryGUIClick(InventoryClickEvent event, Player player,
			HistoryGUIHolder holder) {
		if (event.getClickedInventory() == null || !event.getClickedInventory().equals(event.getView().getTopInventory())) {
			return;
		}

		ItemStack clickedItem = event.getCurrentItem();
		if (clickedItem == null || clickedItem.getType().isAir()) {
			return;
		}

		int slot = event.getSlot();

		ItemMeta meta = clickedItem.getItemMeta();
		if (meta == null) {
			return;
		}
		String localizedName = meta.getLocalizedName();
		String displayName = meta.getDisplayName();

		HistoryGUI gui = holder.getGUI();
		if (gui == null) {
			return;
		}

		UUID selectedUUID = gui.getSelectedPlayerUUID();
		String selectedName = gui.getSelectedPlayerName();

		if (localizedName != null && !localizedName.isEmpty()) {
			// A bad page number in a "PAGE:" tag is logged and ends the click; the later arrow and
			// label checks are not tried.
			if (localizedName.startsWith("PAGE:")) {
				try {
					int page = Integer.parseInt(localizedName.substring(5));
					gui.open(player, page);
				} catch (NumberFormatException e) {
					plugin.getLogger().warning("Ungültige Seitennummer in History-GUI: " + localizedName);
				}
				return;
			} else if ("BACK_MAIN".equals(localizedName)) {
				new MainGUI(plugin).open(player, selectedUUID, selectedName);
				return;
			} else if ("DELETE_HISTORY".equals(localizedName)) {
				deleteHistory(player, selectedUUID, selectedName);
				return;
			}
		}

		if (slot == 45 && clickedItem.getType() == Material.ARROW) {
			int currentPage = holder.getPage();
			int newPage = Math.max(0, currentPage - 1);
			gui.open(player, newPage);
			return;
		}
		if (slot == 53 && clickedItem.getType() == Material.ARROW) {
			int currentPage = holder.getPage();
			int newPage = currentPage + 1;
			gui.open(player, newPage);
			return;
		}

		if (slot == 49 && clickedItem.getType() == Material.ARROW) {
			new MainGUI(plugin).open(player, selectedUUID, selectedName);
			return;
		}

		// The lava-bucket button in slot 51 is another way to request deletion, beside the
		// "DELETE_HISTORY" tag and the "History löschen" label.
		if (slot == 51 && clickedItem.getType() == Material.LAVA_BUCKET) {
			deleteHistory(player, selectedUUID, selectedName);
			return;
		}
		
		if (displayName != null) {
			String cleanDisplayName = displayName.replaceAll("§[0-9a-fk-or]", "");
			if (cleanDisplayName.contains("Zurück")) {
				new MainGUI(plugin).open(player, selectedUUID, selectedName);
				return;
			} else if (cleanDisplayName.contains("History löschen")) {
				deleteHistory(player, selectedUUID, selectedName);
				return;
			} else if (cleanDisplayName.contains("Vorherige Seite")) {
				int currentPage = holder.getPage();
				int newPage = Math.max(0, currentPage - 1);
				gui.open(player, newPage);
				return;
			} else if (cleanDisplayName.contains("Nächste Seite")) {
				int currentPage = holder.getPage();
				int newPage = currentPage + 1;
				gui.open(player, newPage);
				return;
			}
		}
	}

	/**
	 * Checks the target's protection for BAN, MUTE and KICK only. UNBAN and UNMUTE skip the check.
	 * An operator target is always protected. A non-operator is protected only when online and
	 * holding the matching bypass permission, since offline permissions are not looked up here. A
	 * protected target gets the admin the no-permission message and closes the menu.
	 */
	private void executePunishment(Player player, UUID targetUUID,
			String targetName, PunishmentType type, int id) {
		// The admin's identity is read now, so the scheduled task does not depend on state that
		// may change later.
		final UUID adminUUID = player.getUniqueId();
		final String adminName = player.getName();
		
		OfflinePlayer offlineTarget = Bukkit.getOfflinePlayer(targetUUID);
		Player targetPlayer = Bukkit.getPlayer(targetUUID);
		String bypassPermission = null;
		if (type == PunishmentType.BAN) {
			bypassPermission = "banmenu.ban.bypass";
		} else if (type == PunishmentType.MUTE) {
			bypassPermission = "banmenu.mute.bypass";
		} else if (type == PunishmentType.KICK) {
			bypassPermission = "banmenu.kick.bypass";
		}
		
		if (bypassPermission != null) {
			boolean hasBypass = offlineTarget.isOp();
			if (!hasBypass && targetPlayer != null) {
				hasBypass = targetPlayer.hasPermission(bypassPermission);
			}
			if (hasBypass) {
				player.sendMessage(plugin.getConfigManager().getMessage("no-permission"));
				player.closeInventory();
				return;
			}
		}

		// The punishment itself runs on the next main-thread tick. A ban records an IP only when
		// the target is online, read from the live connection; offline bans pass null. A kick
		// needs the configured ID to resolve to a KICK entry, and otherwise nothing happens. Unban
		// and unmute pass the chosen ID through.
		plugin.getServer().getScheduler()
				.runTask(plugin, () -> {
					switch (type) {
					case BAN:
						String ip = targetPlayer != null ? targetPlayer.getAddress().getAddress().getHostAddress() : null;
						plugin.getPunishmentManager().banPlayer(targetUUID, targetName, ip, id, adminUUID, adminName);
						break;
					case MUTE:
						plugin.getPunishmentManager().mutePlayer(targetUUID, targetName, id, adminUUID, adminName);
						break;
					case KICK:
						PunishmentID kickID = plugin.getConfigManager()
								.getPunishmentID(id, PunishmentType.KICK);
						if (kickID != null && kickID.getType() == PunishmentType.KICK) {
							plugin.getPunishmentManager().kickPlayer(targetUUID,
									targetName, kickID.getReason(), adminUUID,
									adminName);
						}
						break;
					case UNBAN:
						plugin.getPunishmentManager().unbanPlayer(targetUUID,
								id, adminUUID, adminName);
						break;
					case UNMUTE:
						plugin.getPunishmentManager().unmutePlayer(targetUUID,
								id, adminUUID, adminName);
						break;
				}
			});
	}

	/**
	 * Only checks the delete permission and opens the reason menu. The actual deletion happens
	 * later in executeHistoryDelete, after a reason has been clicked.
	 */
	private void deleteHistory(Player player, UUID targetUUID, String targetName) {
		if (!player.hasPermission("banmenu.history.delete")) {
			player.sendMessage(plugin.getConfigManager().getMessage("no-permission"));
			return;
		}
		
		new HistoryDeleteReasonGUI(plugin, targetUUID, targetName).open(player);
	}
	
	/**
	 * Runs the whole deletion on an async task. The ban and mute state is read before the records
	 * are removed, then the history is deleted. Active punishments are lifted on the main thread.
	 * A HISTORY_DELETED entry is written after the delete so it remains as the only record.
	 * Finally the admin sees a message and the history page reopens. Any exception is logged and
	 * reported as a database error.
	 */
	private void executeHistoryDelete(Player player, UUID targetUUID, String targetName, String reasonLabel) {
		plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
			try {
				// The state must be read before deleteHistory, because afterwards it could no
				// longer be told whether the player was punished.
				boolean wasBanned = plugin.getPunishmentManager().isBanned(targetUUID);
				boolean wasMuted = plugin.getPunishmentManager().isMuted(targetUUID);
				
				plugin.getDatabaseManager().deleteHistory(targetUUID);
				
				final UUID adminUUID = player.getUniqueId();
				final String adminName = player.getName();
				// Lifting punishments is handed to the main thread, while the rest of this task
				// continues async without waiting for it.
				plugin.getServer().getScheduler().runTask(plugin, () -> {
					if (wasBanned) {
						plugin.getPunishmentManager().unbanPlayer(targetUUID, adminUUID, adminName);
					}
					if (wasMuted) {
						plugin.getPunishmentManager().unmutePlayer(targetUUID, adminUUID, adminName);
					}
				});
				
				// A null reason falls back to "History gelöscht". The -1 is passed through
				// unchanged as the last argument, as it is for ticket entries.
				plugin.getDatabaseManager().addHistory(targetUUID, targetName, 
					PunishmentType.HISTORY_DELETED, reasonLabel != null ? reasonLabel : "History gelöscht", 
					adminUUID, adminName, -1);
				
				// The external notifier is optional and is called only when the plugin supplies
				// one.
				if (plugin.getDiscordManager() != null) {
					plugin.getDiscordManager().sendPunishment("history-deleted", targetName, 
						reasonLabel != null ? reasonLabel : "History gelöscht", adminName, null);
				}
				
				// The confirmation and the reopened history page go through runTask because
				// inventories and messages are handled on the main thread.
				plugin.getServer().getScheduler().runTask(plugin, () -> {
					player.sendMessage(plugin.getConfigManager().getMessage("history-deleted", 
						Map.of("player", targetName)));
					
					new HistoryGUI(plugin, targetUUID, targetName).open(player, 0);
				});
			} catch (Exception e) {
				plugin.getLogger().severe("Fehler beim Löschen der Historie: " + e.getMessage());
				e.printStackTrace();
				plugin.getServer().getScheduler().runTask(plugin, () -> {
					player.sendMessage(plugin.getConfigManager().getMessage("error-database"));
				});
			}
		});
	}

	@EventHandler
	public void onInventoryClose(InventoryCloseEvent event) {
	}
	
	/**
	 * Looks up a permission for a player who may be offline, using LuckPerms through reflection,
	 * so the plugin has no compile-time dependency on it. It returns false when LuckPerms is not
	 * installed, when the user object is null, when the result is null, or when any reflective
	 * call throws. Callers therefore treat an unknown result as no permission. The check uses
	 * LuckPerms' default contextual query options.
	 */
	private boolean checkOfflinePlayerPermission(UUID uuid, String permission) {
		if (Bukkit.getPluginManager().getPlugin("LuckPerms") != null) {
			try {
				Class<?> apiClass = Class.forName("net.luckperms.api.LuckPerms");
				Object luckPerms = Bukkit.getServicesManager().getRegistration(apiClass).getProvider();
				if (luckPerms == null) return false;
				
				Object userManager = apiClass.getMethod("getUserManager").invoke(luckPerms);
				Object user = userManager.getClass().getMethod("getUser", UUID.class).invoke(userManager, uuid);
				if (user == null) return false;
				
				Object cachedData = user.getClass().getMethod("getCachedData").invoke(user);
				Class<?> queryOptionsClass = Class.forName("net.luckperms.api.query.QueryOptions");
				Object defaultOptions = queryOptionsClass.getMethod("defaultContextualOptions").invoke(null);
				Object permissionData = cachedData.getClass().getMethod("getPermissionData", queryOptionsClass).invoke(cachedData, defaultOptions);
				Boolean hasPermission = (Boolean) permissionData.getClass().getMethod("checkPermission", String.class).invoke(permissionData, permission);
				
				if (hasPermission != null) {
					return hasPermission;
				}
			} catch (Exception e) {
			}
		}
		return false;
	}

	/**
	 * Handles the ticket target list: switching between online and offline lists, paging, and
	 * picking a head. Resolution mirrors the punishment player list. The reporter then needs the
	 * ticket-use permission, and the target must not hold the ticket bypass permission, before the
	 * report reason menu opens.
	 */
	private void handleTicketPlayerSelectionClick(InventoryClickEvent event, Player player, TicketPlayerSelectionGUI.TicketPlayerSelectionHolder holder) {
		if (event.getClickedInventory() == null || !event.getClickedInventory().equals(event.getView().getTopInventory())) {
			return;
		}

		ItemStack clickedItem = event.getCurrentItem();
		if (clickedItem == null || clickedItem.getType().isAir()) {
			return;
		}

		ItemMeta meta = clickedItem.getItemMeta();
		if (meta == null) {
			return;
		}

		String localizedName = meta.getLocalizedName();
		int slot = event.getSlot();
		String displayName = meta.getDisplayName();
		
		// The list is inferred from the view title: "Offline" reopens the offline list and
		// anything else reopens the online list. A bad page number falls through to the checks
		// below.
		if (localizedName != null && !localizedName.isEmpty()) {
			if ("BACK_ONLINE".equals(localizedName)) {
				new TicketPlayerSelectionGUI(plugin).openOnlinePlayers(player, 0);
				return;
			} else if ("OFFLINE_PLAYERS".equals(localizedName)) {
				new TicketPlayerSelectionGUI(plugin).openOfflinePlayers(player, 0);
				return;
			} else if (localizedName.startsWith("PAGE:")) {
				try {
					int page = Integer.parseInt(localizedName.substring(5));
					String title = event.getView().getTitle();
					if (title.contains("Offline")) {
						new TicketPlayerSelectionGUI(plugin).openOfflinePlayers(player, page);
					} else {
						new TicketPlayerSelectionGUI(plugin).openOnlinePlayers(player, page);
					}
					return;
				} catch (NumberFormatException e) {
				}
			}
		}

		// The grey pane in slot 50 opens the offline list, and the arrow in slot 49 returns to the
		// online list at page 0.
		if (slot == 50 && clickedItem.getType() == Material.GRAY_STAINED_GLASS_PANE) {
			new TicketPlayerSelectionGUI(plugin).openOfflinePlayers(player, 0);
			return;
		}
		if (slot == 49 && clickedItem.getType() == Material.ARROW) {
			new TicketPlayerSelectionGUI(plugin).openOnlinePlayers(player, 0);
			return;
		}
		if ((slot == 45 || slot == 53) && clickedItem.getType() == Material.ARROW) {
			if (localizedName != null && localizedName.startsWith("PAGE:")) {
				try {
					int page = Integer.parseInt(localizedName.substring(5));
					String title = event.getView().getTitle();
					if (title.contains("Offline")) {
						new TicketPlayerSelectionGUI(plugin).openOfflinePlayers(player, page);
					} else {
						new TicketPlayerSelectionGUI(plugin).openOnlinePlayers(player, page);
					}
					return;
				} catch (NumberFormatException e) {
				}
			}
		}

		// Anything that is not a head ends here, so only player heads can start a report.
		if (clickedItem.getType() != Material.PLAYER_HEAD) {
			return;
		}

		UUID selectedUUID = null;
		String playerName = null;

		// The UUID is taken from the tag first, then from the skull owner, and last from a name
		// lookup limited to players who have joined before. Each step runs only while the UUID is
		// still null.
		if (localizedName != null && !localizedName.isEmpty() &&
		    !localizedName.equals("BACK_ONLINE") &&
		    !localizedName.equals("OFFLINE_PLAYERS") &&
		    !localizedName.startsWith("PAGE:")) {
			try {
				selectedUUID = UUID.fromString(localizedName);
				if (displayName != null) {
					playerName = displayName.replaceAll("§[0-9a-fk-or]", "");
				}
			} catch (IllegalArgumentException e) {
			}
		}

		if (selectedUUID == null && meta instanceof SkullMeta) {
			SkullMeta skullMeta = (SkullMeta) meta;
			try {
				if (skullMeta.getOwningPlayer() != null) {
					selectedUUID = skullMeta.getOwningPlayer().getUniqueId();
					if (skullMeta.getOwningPlayer().getName() != null) {
						playerName = skullMeta.getOwningPlayer().getName();
					} else if (displayName != null) {
						playerName = displayName.replaceAll("§[0-9a-fk-or]", "");
					}
				}
			} catch (Exception e) {
			}
		}

		if (selectedUUID == null && displayName != null) {
			String nameFromDisplay = displayName.replaceAll("§[0-9a-fk-or]", "");
			if (nameFromDisplay != null && !nameFromDisplay.isEmpty()) {
				if (!nameFromDisplay.equals("Unbekannt") && !nameFromDisplay.equals("Spieler")) {
					try {
						OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(nameFromDisplay);
						if (offlinePlayer != null && offlinePlayer.hasPlayedBefore()) {
							selectedUUID = offlinePlayer.getUniqueId();
							playerName = nameFromDisplay;
						}
					} catch (Exception e) {
					}
				}
			}
		}

		// A missing name is filled from the display name, then from the server's offline-player
		// cache. "Spieler" is the last resort, so the report menu always gets some name.
		if (selectedUUID != null) {
			if (playerName == null || playerName.isEmpty()) {
				if (displayName != null) {
					playerName = displayName.replaceAll("§[0-9a-fk-or]", "");
				}
				if (playerName == null || playerName.isEmpty() || playerName.equals("Unbekannt")) {
					try {
						OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(selectedUUID);
						if (offlinePlayer != null && offlinePlayer.getName() != null) {
							playerName = offlinePlayer.getName();
						} else {
							playerName = "Spieler";
						}
					} catch (Exception e) {
						playerName = "Spieler";
					}
				}
			}
			
			// This permission is checked only after a target has been resolved, so navigation
			// works without it.
			if (!player.hasPermission("banmenu.ticket.use")) {
				player.sendMessage(plugin.getConfigManager().getMessage("no-permission"));
				return;
			}
			
			// An online target's bypass is read live. For an offline target it goes through the
			// LuckPerms lookup, which gives false when unknown.
			Player targetPlayer = Bukkit.getPlayer(selectedUUID);
			boolean hasBypass = false;
			if (targetPlayer != null) {
				hasBypass = targetPlayer.hasPermission("banmenu.ticket.bypass");
			} else {
				hasBypass = checkOfflinePlayerPermission(selectedUUID, "banmenu.ticket.bypass");
			}
			
			if (hasBypass) {
				// This name is used only for the protection message. If it is empty or still
				// "Spieler", a real name is looked up from the offline cache and then from stored
				// player data, with "Spieler" as the fallback.
				String reportedName = playerName;
				if (reportedName == null || reportedName.isEmpty() || reportedName.equals("Spieler")) {
					try {
						OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(selectedUUID);
						if (offlinePlayer != null && offlinePlayer.getName() != null) {
							reportedName = offlinePlayer.getName();
						} else {
							DatabaseManager.PlayerData playerData = plugin.getDatabaseManager().getPlayerData(selectedUUID);
							if (playerData != null && playerData.getName() != null && !playerData.getName().isEmpty()) {
								reportedName = playerData.getName();
							}
						}
					} catch (Exception e) {
					}
					if (reportedName == null || reportedName.isEmpty()) {
						reportedName = "Spieler";
					}
				}
				player.sendMessage(plugin.getConfigManager().getMessage("ticket-bypass-protected", Map.of("player", reportedName)));
				return;
			}
			
			new TicketReportGUI(plugin, selectedUUID, playerName).open(player, 0);
		}
	}

	/**
	 * Handles the report-reason menu. It works out a reason ID from the item, resolves its label
	 * from ticket.yml, and then checks the reporter's cooldown off the main thread before creating
	 * the ticket. The reported player comes from the holder. Each click is logged at info level.
	 */
	private void handleTicketReportClick(InventoryClickEvent event, Player player, TicketReportGUI.TicketReportHolder holder) {
		if (event.getClickedInventory() == null || !event.getClickedInventory().equals(event.getView().getTopInventory())) {
			return;
		}

		ItemStack clickedItem = event.getCurrentItem();
		if (clickedItem == null || clickedItem.getType().isAir()) {
			return;
		}

		ItemMeta meta = clickedItem.getItemMeta();
		if (meta == null) {
			return;
		}

		String localizedName = meta.getLocalizedName();
		String displayName = meta.getDisplayName();
		int slot = event.getSlot();
		
		plugin.getLogger().info("Ticket-Report Click: Slot=" + slot + ", LocalizedName=" + localizedName + 
			", DisplayName=" + displayName + ", Material=" + clickedItem.getType());

		// "REASON_PAGE:" is twelve characters, so "REASON_PAGE:2" opens page 2. The
		// "BACK_TO_SELECTION" tag returns to the online target list.
		if (localizedName != null && !localizedName.isEmpty()) {
			if ("BACK_TO_SELECTION".equals(localizedName)) {
				new TicketPlayerSelectionGUI(plugin).openOnlinePlayers(player, 0);
				return;
			} else if (localizedName.startsWith("REASON_PAGE:")) {
				try {
					int page = Integer.parseInt(localizedName.substring(12));
					holder.getGui().open(player, page);
					return;
				} catch (NumberFormatException e) {
				}
			}
		}

		// The raw display name is searched here, which still finds "Zurück" because colour codes
		// only add characters around it.
		if (slot == 49 && clickedItem.getType() == Material.ARROW) {
			if (displayName != null && displayName.contains("Zurück")) {
				new TicketPlayerSelectionGUI(plugin).openOnlinePlayers(player, 0);
				return;
			}
		}
		if ((slot == 45 || slot == 53) && clickedItem.getType() == Material.ARROW) {
			if (localizedName != null && localizedName.startsWith("REASON_PAGE:")) {
				try {
					int page = Integer.parseInt(localizedName.substring(12));
					holder.getGui().open(player, page);
					return;
				} catch (NumberFormatException e) {
				}
			}
		}

		String reasonId = null;
		
		// "REASON:" is seven characters, so "REASON:spam" gives "spam". Without that tag,
		// ticket.yml is read from disk on each click. The display name, stripped of both § and &
		// codes, is compared with each configured label after that label is colourised and
		// stripped the same way. The first equal label supplies the ID.
		if (localizedName != null && localizedName.startsWith("REASON:")) {
			reasonId = localizedName.substring(7);
			plugin.getLogger().info("Ticket-Report: Reason-ID via localizedName gefunden: " + reasonId);
		} else {
			plugin.getLogger().info("Ticket-Report: localizedName enthält keinen REASON:-Prefix. Versuche Fallback-Methode...");
			try {
				File ticketFile = new File(plugin.getDataFolder(), "ticket.yml");
				YamlConfiguration ticketConfig = YamlConfiguration.loadConfiguration(ticketFile);
				List<?> reasonsList = ticketConfig.getList("report-gui.reasons");
				if (reasonsList != null && displayName != null) {
					String cleanDisplayName = displayName.replaceAll("§[0-9a-fk-or]", "").replaceAll("&[0-9a-fk-or]", "");
					for (Object reasonObj : reasonsList) {
						if (reasonObj instanceof Map) {
							@SuppressWarnings("unchecked")
							Map<String, Object> reasonMap = (Map<String, Object>) reasonObj;
							String label = (String) reasonMap.get("label");
							if (label != null) {
								String cleanLabel = plugin.getConfigManager().colorize(label).replaceAll("§[0-9a-fk-or]", "").replaceAll("&[0-9a-fk-or]", "");
								if (cleanDisplayName.equals(cleanLabel)) {
									reasonId = (String) reasonMap.get("id");
									plugin.getLogger().info("Ticket-Report: Reason-ID via Fallback-Methode gefunden: " + reasonId);
									break;
								}
							}
						}
					}
				}
			} catch (Exception e) {
				plugin.getLogger().warning("Fehler beim Ermitteln der Reason-ID via Fallback: " + e.getMessage());
			}
		}
		
		if (reasonId != null) {
			final UUID reportedUUID = holder.getReportedPlayerUUID();
			final String reportedName = holder.getReportedPlayerName();
			
			plugin.getLogger().info("Ticket-Report: Reason geklickt - ID: " + reasonId + ", UUID: " + reportedUUID + ", Name: " + reportedName);
			plugin.getLogger().info("Ticket-Report: Melder UUID: " + player.getUniqueId() + ", Melder Name: " + player.getName());
			
			// Without a target stored in the holder no ticket can be created, so the reporter gets
			// an error line instead.
			if (reportedUUID == null || reportedName == null) {
				plugin.getLogger().warning("Ticket-Report: reportedUUID oder reportedName ist null! UUID: " + reportedUUID + ", Name: " + reportedName);
				player.sendMessage(plugin.getConfigManager().colorize("&cFehler: Spielerdaten fehlen!"));
				return;
			}
		
			// The label defaults to the reason ID and is replaced by the configured label, with
			// colour codes stripped, when an entry with that ID is found. The label, not the ID,
			// is stored on the ticket.
			String reasonLabelTemp = reasonId;
			try {
				File ticketFile = new File(plugin.getDataFolder(), "ticket.yml");
				YamlConfiguration ticketConfig = YamlConfiguration.loadConfiguration(ticketFile);
				List<?> reasonsList = ticketConfig.getList("report-gui.reasons");
				if (reasonsList != null) {
					for (Object reasonObj : reasonsList) {
						if (reasonObj instanceof Map) {
							@SuppressWarnings("unchecked")
							Map<String, Object> reasonMap = (Map<String, Object>) reasonObj;
							String id = (String) reasonMap.get("id");
							if (reasonId.equals(id)) {
								String label = (String) reasonMap.get("label");
								if (label != null && !label.isEmpty()) {
									reasonLabelTemp = label.replaceAll("§[0-9a-fk-or]", "").replaceAll("&[0-9a-fk-or]", "");
								}
								break;
							}
						}
					}
				}
			} catch (Exception e) {
				plugin.getLogger().warning("Fehler beim Laden des Reason-Labels: " + e.getMessage());
			}
			final String reasonLabel = reasonLabelTemp;
			
			// The cooldown check runs async because it reads the database. callSyncMethod asks the
			// main thread for the permission check, and get() blocks this async task until that
			// check has run. Reporters with the delay-bypass permission skip the cooldown
			// entirely.
			plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
				try {
					boolean hasBypass = plugin.getServer().getScheduler().callSyncMethod(plugin, () -> {
						return player.hasPermission("banmenu.ticket.delaybypass");
					}).get();
					
					if (!hasBypass) {
						SpigotConfigManager configManager = (SpigotConfigManager) plugin.getConfigManager();
						FileConfiguration ticketConfig = configManager.getTicketConfig();
						// The cooldown comes from the config manager's ticket config and defaults
						// to 300 seconds. A value of zero or less turns it off.
						int cooldownSeconds = ticketConfig.getInt("cooldown", 300);
						
						if (cooldownSeconds > 0) {
							long lastTicketTime = plugin.getDatabaseManager().getLastTicketCreationTime(player.getUniqueId());
							// A last-creation time of zero or less means no earlier ticket is
							// recorded, so no wait applies.
							if (lastTicketTime > 0) {
								long currentTime = System.currentTimeMillis();
								long timeSinceLastTicket = (currentTime - lastTicketTime) / 1000;
								// Example: a 300 s cooldown with the last ticket 100 s ago gives
								// 200 s remaining. That is 3 minutes and 20 seconds, shown as "3
								// Minuten und 20 Sekunden". With 45 s left only "45 Sekunden" is
								// shown.
								long remainingCooldown = cooldownSeconds - timeSinceLastTicket;
								
								if (remainingCooldown > 0) {
									plugin.getServer().getScheduler().runTask(plugin, () -> {
										long minutes = remainingCooldown / 60;
										long seconds = remainingCooldown % 60;
										String timeStr;
										if (minutes > 0) {
											timeStr = minutes + " Minute" + (minutes > 1 ? "n" : "") + " und " + seconds + " Sekunde" + (seconds != 1 ? "n" : "");
										} else {
											timeStr = seconds + " Sekunde" + (seconds != 1 ? "n" : "");
										}
										player.sendMessage(plugin.getConfigManager().getMessage("ticket-cooldown-active", Map.of("time", timeStr)));
									});
									return;
								}
							}
						}
					}
					
					// The ticket is created from the main thread, and createTicketInternal then
					// moves the database work back to an async task. An error in the cooldown
					// check still leads to a ticket being created.
					plugin.getServer().getScheduler().runTask(plugin, () -> {
						createTicketInternal(player, reportedUUID, reportedName, reasonLabel);
					});
				} catch (Exception e) {
					plugin.getLogger().warning("Fehler beim Cooldown-Check für Ticket: " + e.getMessage());
					e.printStackTrace();
					plugin.getServer().getScheduler().runTask(plugin, () -> {
						createTicketInternal(player, reportedUUID, reportedName, reasonLabel);
					});
				}
			});
		}
	}

	/**
	 * Creates the ticket on an async task. It inserts the ticket with the reporter's current
	 * location, treats an ID of zero or less as failure, notifies the external manager when
	 * present, and writes one history entry for each side. Then, on the main thread, it alerts
	 * staff and shows the reporter the success lines. A failure in the history entries is only
	 * logged, so the ticket still stands.
	 */
	private void createTicketInternal(Player player, UUID reportedUUID, String reportedName, String reasonLabel) {
		plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
			try {
				org.bukkit.Location loc = player.getLocation();
				plugin.getLogger().info("Erstelle Ticket: Melder=" + player.getName() + " (" + player.getUniqueId() + 
					"), Gemeldeter=" + reportedName + " (" + reportedUUID + "), Grund=" + reasonLabel);
				
				// The reporter's world, position, yaw and pitch are stored so staff can later
				// teleport to where the report was made.
				int ticketId = plugin.getDatabaseManager().createTicket(player.getUniqueId(), player.getName(), reportedUUID, reportedName, reasonLabel, 
					loc.getWorld().getName(), loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch());
				
				if (ticketId <= 0) {
					plugin.getLogger().severe("Ticket wurde nicht erstellt! createTicket gab " + ticketId + " zurück.");
					plugin.getServer().getScheduler().runTask(plugin, () -> {
						player.sendMessage(plugin.getConfigManager().getMessage("error-database"));
					});
					return;
				}
				
				plugin.getLogger().info("Ticket erfolgreich erstellt mit ID: " + ticketId);
				
				if (plugin.getDiscordManager() != null) {
					plugin.getDiscordManager().sendTicketCreated(ticketId, player.getName(), reportedName, reasonLabel,
						loc.getWorld().getName(), loc.getX(), loc.getY(), loc.getZ());
				}
				
				try {
					// Two entries are written: one on the reported player's history and one on the
					// reporter's own history, both recorded as made by the reporter.
					plugin.getDatabaseManager().addHistory(reportedUUID, reportedName, PunishmentType.TICKET, 
						"Gemeldet: " + reasonLabel, player.getUniqueId(), player.getName(), -1);
					plugin.getLogger().info("History-Eintrag für gemeldeten Spieler (Ticket #" + ticketId + ") hinzugefügt");
					
					plugin.getDatabaseManager().addHistory(player.getUniqueId(), player.getName(), PunishmentType.TICKET,
						"Gemeldet: " + reportedName + " (" + reasonLabel + ")", player.getUniqueId(), player.getName(), -1);
					plugin.getLogger().info("History-Eintrag für Melder (Ticket #" + ticketId + ") hinzugefügt");
				} catch (Exception e) {
					plugin.getLogger().warning("Fehler beim Hinzufügen der History-Einträge für Ticket #" + ticketId + ": " + e.getMessage());
				}
				
				plugin.getServer().getScheduler().runTask(plugin, () -> {
					sendTicketNotifications(ticketId, player.getName(), reportedName, reasonLabel);
					
					SpigotConfigManager configManager = (SpigotConfigManager) plugin.getConfigManager();
					FileConfiguration messagesFile = configManager.getMessagesFile();
					List<String> successMessages;
					// The success message may be configured as a list of lines or as a single
					// string, with a default. Each line has {id}, {melder}, {reported} and {grund}
					// replaced before it is colourised.
					if (messagesFile.isList("ticket-notifications.ticket-created-success")) {
						successMessages = messagesFile.getStringList("ticket-notifications.ticket-created-success");
					} else {
						String successMessageTemplate = messagesFile.getString("ticket-notifications.ticket-created-success", "&aTicket erfolgreich erstellt! (#{id})");
						successMessages = Arrays.asList(successMessageTemplate);
					}
					for (String successLine : successMessages) {
						String processedLine = successLine.replace("{id}", String.valueOf(ticketId))
							.replace("{melder}", player.getName())
							.replace("{reported}", reportedName)
							.replace("{grund}", reasonLabel);
						player.sendMessage(plugin.getConfigManager().colorize(processedLine));
					}
					player.closeInventory();
				});
			} catch (Exception e) {
				plugin.getLogger().severe("Fehler beim Erstellen des Tickets: " + e.getMessage());
				e.printStackTrace();
				plugin.getServer().getScheduler().runTask(plugin, () -> {
					player.sendMessage(plugin.getConfigManager().getMessage("error-database"));
				});
			}
		});
	}

	/**
	 * Handles the staff ticket list, showing active or closed tickets. It supports going back to
	 * the main menu, paging while keeping the list's status, switching between lists, and opening
	 * a ticket's details. Tags are tried first, then label fallbacks. Anything unrecognised is
	 * only logged.
	 */
	private void handleTicketTeamClick(InventoryClickEvent event, Player player, TicketTeamGUI.TicketTeamHolder holder) {
		if (event.getClickedInventory() == null || !event.getClickedInventory().equals(event.getView().getTopInventory())) {
			return;
		}

		ItemStack clickedItem = event.getCurrentItem();
		if (clickedItem == null || clickedItem.getType().isAir()) {
			return;
		}

		ItemMeta meta = clickedItem.getItemMeta();
		if (meta == null) {
			return;
		}

		String localizedName = meta.getLocalizedName();
		int slot = event.getSlot();
		String displayName = meta.getDisplayName();
		Ticket.TicketStatus currentStatus = holder.getStatus();

		if (slot == 46 && clickedItem.getType() == Material.ARROW) {
			if (displayName != null && (displayName.contains("Haupt-Menu") || displayName.contains("Zurück"))) {
				new MainGUI(plugin).open(player, null, null, 0);
				return;
			}
		}

		if (localizedName != null && !localizedName.isEmpty()) {
			if ("BACK_TO_MAIN".equals(localizedName)) {
				new MainGUI(plugin).open(player, null, null, 0);
				return;
			} else if (localizedName.startsWith("PAGE:")) {
				// "PAGE:2:CLOSED" gives page 2 and status CLOSED. Without a second part, the
				// holder's status is used. Any status other than OPEN opens the closed list. A bad
				// number or unknown status name is swallowed, and the fallbacks below run.
				String[] parts = localizedName.substring(5).split(":");
				try {
					int page = Integer.parseInt(parts[0]);
					Ticket.TicketStatus status = parts.length > 1 ? Ticket.TicketStatus.valueOf(parts[1]) : currentStatus;
					if (status == Ticket.TicketStatus.OPEN) {
						new TicketTeamGUI(plugin).openActiveTickets(player, page);
					} else {
						new TicketTeamGUI(plugin).openClosedTickets(player, page);
					}
					return;
				} catch (Exception e) {
				}
			} else if ("SWITCH:OPEN".equals(localizedName)) {
				new TicketTeamGUI(plugin).openActiveTickets(player, 0);
				return;
			} else if ("SWITCH:CLOSED".equals(localizedName)) {
				new TicketTeamGUI(plugin).openClosedTickets(player, 0);
				return;
			} else if (localizedName.startsWith("TICKET:")) {
				try {
					int ticketId = Integer.parseInt(localizedName.substring(7));
					plugin.getLogger().info("TicketTeamGUI: Ticket geklickt - ID: " + ticketId);
					Ticket ticket = plugin.getDatabaseManager().getTicket(ticketId);
					if (ticket != null) {
						plugin.getLogger().info("TicketTeamGUI: Ticket gefunden, öffne Details-GUI");
						new TicketDetailsGUI(plugin, ticket).open(player);
					} else {
						plugin.getLogger().warning("TicketTeamGUI: Ticket mit ID " + ticketId + " nicht gefunden!");
						player.sendMessage(plugin.getConfigManager().colorize("&cTicket nicht gefunden!"));
					}
					return;
				} catch (Exception e) {
					plugin.getLogger().severe("Fehler beim Öffnen des Ticket-Details-GUIs: " + e.getMessage());
					e.printStackTrace();
				}
			}
		}

		// The switch button in slot 49 is matched by its label when it carries no "SWITCH:" tag.
		if (slot == 49 && displayName != null) {
			String displayNamePlain = displayName.replaceAll("§[0-9a-fk-or]", "").replaceAll("&[0-9a-fk-or]", "");
			plugin.getLogger().info("TicketTeamGUI Fallback: Slot 49 geklickt, DisplayName: " + displayNamePlain + ", CurrentStatus: " + currentStatus);
			if (displayNamePlain.contains("Geschlossene Tickets") || displayNamePlain.contains("geschlossene")) {
				plugin.getLogger().info("TicketTeamGUI Fallback: Wechsle zu geschlossenen Tickets");
				new TicketTeamGUI(plugin).openClosedTickets(player, 0);
				return;
			} else if (displayNamePlain.contains("Aktive Tickets") || displayNamePlain.contains("aktive")) {
				plugin.getLogger().info("TicketTeamGUI Fallback: Wechsle zu aktiven Tickets");
				new TicketTeamGUI(plugin).openActiveTickets(player, 0);
				return;
			}
		}

		// "Ticket #15" splits on "#" into "Ticket " and "15", giving 15. Any text after the number
		// makes the parse throw, and that is logged as a warning.
		if (displayName != null && displayName.contains("Ticket #")) {
			try {
				String cleanDisplayName = displayName.replaceAll("§[0-9a-fk-or]", "").replaceAll("&[0-9a-fk-or]", "");
				String[] parts = cleanDisplayName.split("#");
				if (parts.length > 1) {
					int ticketId = Integer.parseInt(parts[1].trim());
					plugin.getLogger().info("TicketTeamGUI: Ticket-ID via Fallback aus DisplayName extrahiert: " + ticketId);
					Ticket ticket = plugin.getDatabaseManager().getTicket(ticketId);
					if (ticket != null) {
						plugin.getLogger().info("TicketTeamGUI: Ticket gefunden via Fallback, öffne Details-GUI");
						new TicketDetailsGUI(plugin, ticket).open(player);
						return;
					}
				}
			} catch (Exception e) {
				plugin.getLogger().warning("Fehler beim Extrahieren der Ticket-ID aus DisplayName: " + e.getMessage());
			}
		}

		plugin.getLogger().info("TicketTeamGUI: Kein Ticket erkannt. LocalizedName=" + localizedName + ", DisplayName=" + displayName + ", Slot=" + slot);
	}

	/**
	 * Handles the detail view of one ticket. It works out an action name from a "TICKET_ACTION:"
	 * tag or from the label. The action then runs on an async task, which does database and
	 * notifier calls there and hands inventory, teleport and message work to the main thread. The
	 * ticket is the snapshot stored in the GUI when the details opened.
	 */
	private void handleTicketDetailsClick(InventoryClickEvent event, Player player, TicketDetailsGUI.TicketDetailsHolder holder) {
		if (event.getClickedInventory() == null || !event.getClickedInventory().equals(event.getView().getTopInventory())) {
			return;
		}

		ItemStack clickedItem = event.getCurrentItem();
		if (clickedItem == null || clickedItem.getType().isAir()) {
			return;
		}

		ItemMeta meta = clickedItem.getItemMeta();
		if (meta == null) {
			return;
		}

		String localizedName = meta.getLocalizedName();
		String displayName = meta.getDisplayName();
		int slot = event.getSlot();

		plugin.getLogger().info("TicketDetailsGUI Click: Slot=" + slot + ", LocalizedName=" + localizedName + ", DisplayName=" + displayName);

		String action = null;

		// "TICKET_ACTION:" is fourteen characters, so "TICKET_ACTION:teleport" gives "teleport".
		if (localizedName != null && localizedName.startsWith("TICKET_ACTION:")) {
			action = localizedName.substring(14);
			plugin.getLogger().info("TicketDetailsGUI: Action via localizedName gefunden: " + action);
		} else {
			plugin.getLogger().info("TicketDetailsGUI: localizedName enthält keinen TICKET_ACTION:-Prefix. Versuche Fallback...");
			if (displayName != null) {
				String cleanDisplayName = displayName.replaceAll("§[0-9a-fk-or]", "").replaceAll("&[0-9a-fk-or]", "");
				Ticket currentTicket = holder.getGui().getTicket();
				
				// Labels are tested in a fixed order and the first match wins. A label containing
				// "schließen" becomes close or reopen depending on the ticket's current status,
				// before "wieder öffnen" is tested. "löschen" is tested only after both punish
				// labels.
				if (cleanDisplayName.contains("teleportieren") || cleanDisplayName.contains("Teleport")) {
					action = "teleport";
				} else if (cleanDisplayName.contains("schließen") || cleanDisplayName.contains("Schließen")) {
					action = currentTicket.getStatus() == Ticket.TicketStatus.OPEN ? "close-ticket" : "reopen-ticket";
				} else if (cleanDisplayName.contains("wieder öffnen") || cleanDisplayName.contains("Wieder öffnen")) {
					action = "reopen-ticket";
				} else if (cleanDisplayName.contains("Melder bestrafen") || cleanDisplayName.contains("melder bestrafen")) {
					action = "punish-melder";
				} else if (cleanDisplayName.contains("Gemeldeten bestrafen") || cleanDisplayName.contains("gemeldeten bestrafen")) {
					action = "punish-reported";
				} else if (cleanDisplayName.contains("löschen") || cleanDisplayName.contains("Löschen")) {
					action = "delete-ticket";
				} else if (cleanDisplayName.contains("Zurück") || cleanDisplayName.contains("zurück")) {
					action = "back";
				}
				
				if (action != null) {
					plugin.getLogger().info("TicketDetailsGUI: Action via Fallback-Methode gefunden: " + action);
				}
			}
		}

		if (action == null) {
			plugin.getLogger().warning("TicketDetailsGUI: Keine Action erkannt. LocalizedName=" + localizedName + ", DisplayName=" + displayName + ", Slot=" + slot);
			return;
		}

		Ticket ticket = holder.getGui().getTicket();

		final String finalAction = action;
		// Returning from inside this lambda ends only the async task. The permission checks for
		// the changing actions are made inside it.
		plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
			try {
				switch (finalAction) {
					case "back":
						plugin.getServer().getScheduler().runTask(plugin, () -> {
							Ticket.TicketStatus status = ticket.getStatus();
							if (status == Ticket.TicketStatus.OPEN) {
								new TicketTeamGUI(plugin).openActiveTickets(player, 0);
							} else {
								new TicketTeamGUI(plugin).openClosedTickets(player, 0);
							}
						});
						break;

					// The world is looked up by the name stored on the ticket. The teleport and
					// its message happen on the main thread.
					case "teleport":
						org.bukkit.Location loc = new org.bukkit.Location(
							Bukkit.getWorld(ticket.getWorld()),
							ticket.getX(), ticket.getY(), ticket.getZ(),
							ticket.getYaw(), ticket.getPitch()
						);
						plugin.getServer().getScheduler().runTask(plugin, () -> {
							player.teleport(loc);
							player.sendMessage(plugin.getConfigManager().colorize("&aDu wurdest zur Position des Melders teleportiert!"));
						});
						break;

					// Closing needs the team permission. After the database update and the
					// optional notification, the active list reopens at page 0.
					case "close-ticket":
						if (!player.hasPermission("banmenu.ticket.team")) {
							player.sendMessage(plugin.getConfigManager().getMessage("no-permission"));
							return;
						}
						plugin.getDatabaseManager().closeTicket(ticket.getTicketId(), player.getUniqueId(), player.getName());
						if (plugin.getDiscordManager() != null) {
							plugin.getDiscordManager().sendTicketClosed(ticket.getTicketId(), player.getName());
						}
						plugin.getServer().getScheduler().runTask(plugin, () -> {
							player.sendMessage(plugin.getConfigManager().colorize("&aTicket geschlossen!"));
							new TicketTeamGUI(plugin).openActiveTickets(player, 0);
						});
						break;

					// Reopening uses the same permission and flow as closing and also returns to
					// the active list.
					case "reopen-ticket":
						if (!player.hasPermission("banmenu.ticket.team")) {
							player.sendMessage(plugin.getConfigManager().getMessage("no-permission"));
							return;
						}
						plugin.getDatabaseManager().reopenTicket(ticket.getTicketId(), player.getUniqueId(), player.getName());
						if (plugin.getDiscordManager() != null) {
							plugin.getDiscordManager().sendTicketReopened(ticket.getTicketId(), player.getName());
						}
						plugin.getServer().getScheduler().runTask(plugin, () -> {
							player.sendMessage(plugin.getConfigManager().colorize("&aTicket wieder geöffnet!"));
							new TicketTeamGUI(plugin).openActiveTickets(player, 0);
						});
						break;

					// Both punish actions need the ban-menu permission. They open the main menu
					// already targeted at the reporter or at the reported player, built with
					// createInventory and shown with openInventory.
					case "punish-melder":
						if (!player.hasPermission("banmenu.gui.ban")) {
							player.sendMessage(plugin.getConfigManager().getMessage("no-permission"));
							return;
						}
						plugin.getServer().getScheduler().runTask(plugin, () -> {
							player.openInventory(new MainGUI(plugin).createInventory(player, ticket.getMelderUuid(), ticket.getMelderName()));
						});
						break;

					case "punish-reported":
						if (!player.hasPermission("banmenu.gui.ban")) {
							player.sendMessage(plugin.getConfigManager().getMessage("no-permission"));
							return;
						}
						plugin.getServer().getScheduler().runTask(plugin, () -> {
							player.openInventory(new MainGUI(plugin).createInventory(player, ticket.getGemeldeterUuid(), ticket.getGemeldeterName()));
						});
						break;

					// Deleting needs the admin permission. The list to return to is chosen from
					// the in-memory snapshot's status, since the database row no longer exists.
					case "delete-ticket":
						if (!player.hasPermission("banmenu.ticket.admin")) {
							player.sendMessage(plugin.getConfigManager().getMessage("no-permission"));
							return;
						}
						int ticketId = ticket.getTicketId();
						plugin.getDatabaseManager().deleteTicket(ticketId);
						if (plugin.getDiscordManager() != null) {
							plugin.getDiscordManager().sendTicketDeleted(ticketId, player.getName());
						}
						plugin.getServer().getScheduler().runTask(plugin, () -> {
							player.sendMessage(plugin.getConfigManager().colorize("&aTicket gelöscht!"));
							Ticket.TicketStatus status = ticket.getStatus();
							if (status == Ticket.TicketStatus.OPEN) {
								new TicketTeamGUI(plugin).openActiveTickets(player, 0);
							} else {
								new TicketTeamGUI(plugin).openClosedTickets(player, 0);
							}
						});
						break;
				}
			} catch (Exception e) {
				plugin.getLogger().severe("Fehler bei Ticket-Aktion: " + e.getMessage());
				e.printStackTrace();
				plugin.getServer().getScheduler().runTask(plugin, () -> {
					player.sendMessage(plugin.getConfigManager().getMessage("error-database"));
				});
			}
		});
	}

	/**
	 * Builds the new-ticket alert once and sends it to each online player who has the notify
	 * permission and for whom NotifyCommand.shouldReceiveNotifications returns true. The template
	 * may be a list of lines or a single string, with a default. {id}, {melder}, {reported} and
	 * {grund} are replaced in each line. The caller invokes it from the main thread.
	 */
	private void sendTicketNotifications(int ticketId, String melderName, String reportedName, String grundLabel) {
		SpigotConfigManager configManager = (SpigotConfigManager) plugin.getConfigManager();
		FileConfiguration messagesFile = configManager.getMessagesFile();
		List<String> messageLines;
		if (messagesFile.isList("ticket-notifications.ticket-created")) {
			messageLines = messagesFile.getStringList("ticket-notifications.ticket-created");
		} else {
			String messageTemplate = messagesFile.getString("ticket-notifications.ticket-created", 
				"&7Neues Ticket #{id} von &e{melder} &7gegen &c{reported} &7(Grund: &7{grund}&7)");
			messageLines = Arrays.asList(messageTemplate);
		}
		
		List<String> processedLines = new ArrayList<>();
		for (String line : messageLines) {
			String processedLine = line.replace("{id}", String.valueOf(ticketId))
				.replace("{melder}", melderName)
				.replace("{reported}", reportedName)
				.replace("{grund}", grundLabel);
			processedLine = plugin.getConfigManager().colorize(processedLine);
			processedLines.add(processedLine);
		}

		for (Player p : Bukkit.getOnlinePlayers()) {
			if (p.hasPermission("banmenu.notify") && de.torranor.banmenu.spigot.commands.NotifyCommand.shouldReceiveNotifications(p.getUniqueId())) {
				for (String message : processedLines) {
					p.sendMessage(message);
				}
			}
		}
	}

	/**
	 * Loads ticket.yml from the plugin's data folder each time it is called, so any edits on disk
	 * are seen.
	 */
	private FileConfiguration getTicketConfig() {
		File ticketFile = new File(plugin.getDataFolder(), "ticket.yml");
		return YamlConfiguration.loadConfiguration(ticketFile);
	}
	
	/**
	 * Handles the reason menu shown before a history deletion. It supports going back to the
	 * history page or picking a reason. The reason ID comes from a tag or from a loose label match
	 * against the history config's "reasons" list. The configured label is resolved and passed to
	 * executeHistoryDelete for the target stored in the GUI.
	 */
	private void handleHistoryDeleteReasonClick(InventoryClickEvent event, Player player,
			HistoryDeleteReasonGUI.HistoryDeleteReasonHolder holder) {
		if (event.getClickedInventory() == null || !event.getClickedInventory().equals(event.getView().getTopInventory())) {
			return;
		}

		ItemStack clickedItem = event.getCurrentItem();
		if (clickedItem == null || clickedItem.getType().isAir()) {
			return;
		}

		ItemMeta meta = clickedItem.getItemMeta();
		if (meta == null) {
			return;
		}

		String localizedName = meta.getLocalizedName();
		String displayName = meta.getDisplayName();
		int slot = event.getSlot();

		// The "BACK_HISTORY" tag or the arrow in slot 49 returns to page 0 of the same target's
		// history without deleting anything.
		if ("BACK_HISTORY".equals(localizedName) || (slot == 49 && clickedItem.getType() == Material.ARROW)) {
			UUID targetUUID = holder.getGui().getSelectedPlayerUUID();
			String targetName = holder.getGui().getSelectedPlayerName();
			new HistoryGUI(plugin, targetUUID, targetName).open(player, 0);
			return;
		}

		String reasonId = null;
		// "HISTORY_DELETE_REASON:" is twenty-two characters, so "HISTORY_DELETE_REASON:spam" gives
		// "spam".
		if (localizedName != null && localizedName.startsWith("HISTORY_DELETE_REASON:")) {
			reasonId = localizedName.substring(22);
			plugin.getLogger().info("HistoryDeleteReason: Reason-ID aus LocalizedName: " + reasonId);
		} else if (displayName != null) {
			String cleanDisplayName = displayName.replaceAll("§[0-9a-fk-or]", "").replaceAll("&[0-9a-fk-or]", "");
			plugin.getLogger().info("HistoryDeleteReason: Fallback - LocalizedName nicht verfügbar, versuche DisplayName: " + cleanDisplayName);
			
			try {
				FileConfiguration historyConfig = ((SpigotConfigManager) plugin.getConfigManager()).getHistoryConfig();
				List<?> reasonsList = historyConfig.getList("reasons");
				if (reasonsList != null) {
					for (Object reasonObj : reasonsList) {
						if (reasonObj instanceof Map) {
							@SuppressWarnings("unchecked")
							Map<String, Object> reasonMap = (Map<String, Object>) reasonObj;
							String id = (String) reasonMap.get("id");
							String label = (String) reasonMap.get("label");
							if (label != null) {
								String cleanLabel = label.replaceAll("§[0-9a-fk-or]", "").replaceAll("&[0-9a-fk-or]", "");
								// The match is loose: equality, or either string containing the
								// other. The first reason in list order that matches wins, so a
								// short label can claim a longer display name. An empty stripped
								// display name matches the first reason that has a label.
								if (cleanDisplayName.equals(cleanLabel) || cleanDisplayName.equals("&e" + cleanLabel) ||
									cleanDisplayName.contains(cleanLabel) || cleanLabel.contains(cleanDisplayName)) {
									reasonId = id;
									plugin.getLogger().info("HistoryDeleteReason: Reason-ID durch DisplayName-Match gefunden: " + reasonId);
									break;
								}
							}
						}
					}
				}
			} catch (Exception e) {
				plugin.getLogger().warning("Fehler beim Suchen der History-Delete-Reason-ID aus DisplayName: " + e.getMessage());
			}
		}
		
		// The label defaults to the ID and is replaced by the configured label, with colour codes
		// stripped, when an entry with that ID exists. That label becomes the reason recorded for
		// the deletion.
		if (reasonId != null && !reasonId.isEmpty()) {
			String reasonLabel = reasonId;
			try {
				FileConfiguration historyConfig = ((SpigotConfigManager) plugin.getConfigManager()).getHistoryConfig();
				List<?> reasonsList = historyConfig.getList("reasons");
				if (reasonsList != null) {
					for (Object reasonObj : reasonsList) {
						if (reasonObj instanceof Map) {
							@SuppressWarnings("unchecked")
							Map<String, Object> reasonMap = (Map<String, Object>) reasonObj;
							String id = (String) reasonMap.get("id");
							if (reasonId.equals(id)) {
								String label = (String) reasonMap.get("label");
								if (label != null && !label.isEmpty()) {
									reasonLabel = label.replaceAll("§[0-9a-fk-or]", "").replaceAll("&[0-9a-fk-or]", "");
								}
								break;
							}
						}
					}
				}
			} catch (Exception e) {
				plugin.getLogger().warning("Fehler beim Laden des History-Delete-Reason-Labels: " + e.getMessage());
			}
			
			UUID targetUUID = holder.getGui().getSelectedPlayerUUID();
			String targetName = holder.getGui().getSelectedPlayerName();
			executeHistoryDelete(player, targetUUID, targetName, reasonLabel);
		} else {
			// When no reason could be resolved, nothing is deleted and the click is only logged.
			plugin.getLogger().warning("HistoryDeleteReason: Konnte Reason-ID nicht ermitteln. LocalizedName=" + localizedName + ", DisplayName=" + displayName);
		}
	}

}
