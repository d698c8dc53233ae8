/*
 * Mirrors each online player's Minecraft groups to Discord roles through the role sync manager, by
 * comparing the current group list with the last known set. The last known sets live in
 * playerGroups, which is shared by the join handler, a repeating async task per player and the
 * LuckPerms recalculation callback. Each of these paths adds roles for new groups, removes roles
 * for dropped ones and then stores the new set. Joining starts the timer, which cancels itself and
 * forgets the player once they are offline. registerLuckPermsEvents must be called separately to
 * get immediate updates.
 */
package de.torranor.banmenu.spigot.listeners;

import de.torranor.banmenu.spigot.BanMenu;
import de.torranor.banmenu.spigot.DiscordRoleSyncManager;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.scheduler.BukkitTask;

/**
 * Listener für LuckPerms-Gruppenänderungen
 */
public class GroupChangeListener implements Listener {

    private BanMenu plugin;
    private DiscordRoleSyncManager roleSyncManager;
    /**
     * Last synced group set for each player; when a player has no entry, every current group
     * counts as new. It is a concurrent map because several async tasks read and write it.
     */
    private Map<UUID, Set<String>> playerGroups = new ConcurrentHashMap<>();
    /**
     * Repeating check task for each player, keyed by UUID so that a rejoin can find and replace
     * the old task.
     */
    private Map<UUID, BukkitTask> periodicChecks = new ConcurrentHashMap<>();

    public GroupChangeListener(BanMenu plugin, DiscordRoleSyncManager roleSyncManager) {
        this.plugin = plugin;
        this.roleSyncManager = roleSyncManager;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerJoin(PlayerJoinEvent event) {
        // With a null or disabled sync manager, the join handler does nothing and no timer is
        // started.
        if (roleSyncManager == null || !roleSyncManager.isEnabled()) {
            return;
        }

        UUID playerUUID = event.getPlayer().getUniqueId();
        // The group lookup and the Discord calls run on an async task, off the main thread.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                List<String> currentGroups = roleSyncManager.getMinecraftGroups(playerUUID);
                Set<String> previousGroups = playerGroups.get(playerUUID);

                // With no stored set, all current groups are synced. Example of the diff: previous
                // {a, b} and current {b, c} syncs c, removes a and stores {b, c}.
                if (previousGroups == null) {
                    previousGroups = new HashSet<>();
                }

                Set<String> currentGroupsSet = new HashSet<>(currentGroups);

                // Synchronisiere neue Gruppen
                for (String group : currentGroupsSet) {
                    if (!previousGroups.contains(group)) {
                        roleSyncManager.syncMinecraftToDiscord(playerUUID, group);
                    }
                }

                // Entferne alte Gruppen
                for (String group : previousGroups) {
                    if (!currentGroupsSet.contains(group)) {
                        roleSyncManager.removeMinecraftGroup(playerUUID, group);
                    }
                }

                // The set is stored before the timer starts, so the timer's first run compares
                // against it.
                playerGroups.put(playerUUID, currentGroupsSet);

                // Starte periodische Überprüfung für diesen Spieler
                startPeriodicCheck(playerUUID);
            } catch (Exception e) {
                plugin.getLogger().warning("Fehler bei Gruppen-Synchronisation: " + e.getMessage());
            }
        });
    }

    /**
     * Startet periodische Überprüfung für einen Spieler
     */
    private void startPeriodicCheck(UUID playerUUID) {
        // The first run comes after 100 ticks, then one every 600 ticks. put returns any task
        // already registered for this player, and that task is cancelled below.
        BukkitTask previous = periodicChecks.put(playerUUID, Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, () -> {
            // A disabled sync manager skips this run but leaves the timer running, so checks
            // continue if syncing is enabled again.
            if (!roleSyncManager.isEnabled()) {
                return;
            }

            Player player = Bukkit.getPlayer(playerUUID);
            // An offline player loses both the stored groups and the timer, so the next join
            // starts again from an empty set.
            if (player == null || !player.isOnline()) {
                playerGroups.remove(playerUUID);
                BukkitTask task = periodicChecks.remove(playerUUID);
                if (task != null) task.cancel(); // Spieler ist gegangen, beim nächsten Join startet eine neue Prüfung
                return;
            }

            try {
                List<String> currentGroups = roleSyncManager.getMinecraftGroups(playerUUID);
                // getOrDefault supplies an empty set if the entry was removed, which treats every
                // current group as new.
                Set<String> previousGroups = playerGroups.getOrDefault(playerUUID, new HashSet<>());
                Set<String> currentGroupsSet = new HashSet<>(currentGroups);

                // Prüfe auf Änderungen
                for (String group : currentGroupsSet) {
                    if (!previousGroups.contains(group)) {
                        roleSyncManager.syncMinecraftToDiscord(playerUUID, group);
                    }
                }

                for (String group : previousGroups) {
                    if (!currentGroupsSet.contains(group)) {
                        roleSyncManager.removeMinecraftGroup(playerUUID, group);
                    }
                }

                playerGroups.put(playerUUID, currentGroupsSet);
            } catch (Exception e) {
                plugin.getLogger().warning("Fehler bei periodischer Gruppen-Überprüfung: " + e.getMessage());
            }
        }, 100L, 600L)); // Prüfe alle 30 Sekunden (600 Ticks)
        // Cancelling the task returned by put keeps a single timer per player when the join
        // handler runs again.
        if (previous != null) {
            previous.cancel(); // höchstens eine Prüfung je Spieler
        }
    }

    /**
     * Registriert Event-Listener für LuckPerms
     */
    public void registerLuckPermsEvents() {
        // Reaches LuckPerms only through reflection, so any failure, including the classes being
        // absent, ends in the silent catch at the bottom.
        try {
            Class<?> luckPermsClass = Class.forName("net.luckperms.api.LuckPerms");
            Object luckPerms = Bukkit.getServicesManager().load(luckPermsClass);
            // If no LuckPerms service is registered, nothing is subscribed and only the join and
            // periodic checks run.
            if (luckPerms == null) {
                return;
            }

            Object eventBus = luckPermsClass.getMethod("getEventBus").invoke(luckPerms);

            // Registriere UserDataRecalculateEvent
            Class<?> eventClass = Class.forName("net.luckperms.api.event.user.UserDataRecalculateEvent");
            // Subscribes a Consumer to UserDataRecalculateEvent. The user's UUID is read from the
            // event by reflection and passed to checkGroupChanges on an async Bukkit task.
            eventBus.getClass().getMethod("subscribe", Class.class, Consumer.class)
                .invoke(eventBus, eventClass, (Consumer<Object>) event -> {
                    try {
                        Object target = event.getClass().getMethod("getUser").invoke(event);
                        UUID uuid = (UUID) target.getClass().getMethod("getUniqueId").invoke(target);

                        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                            checkGroupChanges(uuid);
                        });
                    } catch (Exception e) {
                        plugin.getLogger().warning("Fehler bei LuckPerms-Event: " + e.getMessage());
                    }
                });

            plugin.getLogger().info("LuckPerms-Events erfolgreich registriert!");
        } catch (Exception e) {
            // LuckPerms nicht verfügbar oder nicht im Classpath
            // Das ist okay, wir nutzen dann nur die periodische Prüfung
        }
    }

    /**
     * Prüft Gruppenänderungen für einen Spieler
     */
    private void checkGroupChanges(UUID playerUUID) {
        // Runs the same diff as the join and timer paths, but triggered by a LuckPerms
        // recalculation instead of on a schedule.
        if (roleSyncManager == null || !roleSyncManager.isEnabled()) {
            return;
        }

        try {
            List<String> currentGroups = roleSyncManager.getMinecraftGroups(playerUUID);
            Set<String> previousGroups = playerGroups.getOrDefault(playerUUID, new HashSet<>());
            Set<String> currentGroupsSet = new HashSet<>(currentGroups);

            // Synchronisiere Änderungen
            for (String group : currentGroupsSet) {
                if (!previousGroups.contains(group)) {
                    roleSyncManager.syncMinecraftToDiscord(playerUUID, group);
                }
            }

            for (String group : previousGroups) {
                if (!currentGroupsSet.contains(group)) {
                    roleSyncManager.removeMinecraftGroup(playerUUID, group);
                }
            }

            // Storing the new set means a repeated event with unchanged groups makes no further
            // Discord calls.
            playerGroups.put(playerUUID, currentGroupsSet);
        } catch (Exception e) {
            plugin.getLogger().warning("Fehler beim Prüfen von Gruppenänderungen: " + e.getMessage());
        }
    }
}
