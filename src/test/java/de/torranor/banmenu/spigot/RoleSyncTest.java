/*
 * Tests pushing Minecraft groups to Discord roles in three ways: the /dc-sync command, a player
 * joining, and a LuckPerms recalculation event. Players are linked with member() from the base
 * class, whose groups map is what the mocked LuckPerms reports. For the event path the test
 * captures the subscriber the plugin registered on the event bus and calls it directly.
 */
package de.torranor.banmenu.spigot;

import net.dv8tion.jda.api.entities.Member;
import net.luckperms.api.event.user.UserDataRecalculateEvent;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

/** Minecraft-Gruppen -> Discord-Rollen: /dc-sync, beim Betreten und bei LuckPerms-Änderungen */
class RoleSyncTest extends RoleSyncTestBase {

    @Test
    void dcSyncPushesMappedRolesRemovesStaleOnesAndFallsBackToDefault() throws Exception {
        // Only Alex receives the sync permission.
        run("join Alex 10.0.0.2", "join Carl 10.0.0.4", "perm Alex banmenu.discord.role.sync.use");
        // Alex holds Admin on Discord but is only in group moderator, so syncing must drop Admin
        // and add Moderator.
        Member alex = member("222", "Alex", List.of(admin), "moderator");
        // Carl's group vip is expected to fall back to the default role, Spieler.
        Member carl = member("444", "Carl", List.of(), "vip");

        assertTrue(run("as Alex /dc-sync").contains("Gruppen wurden erfolgreich synchronisiert!"));
        verify(guild).removeRoleFromMember(alex, admin);
        verify(guild).addRoleToMember(alex, moderator);

        // The plain sync permission does not cover other players, so Carl gets nothing.
        assertTrue(run("as Alex /dc-sync Carl").contains("für andere Spieler"));
        verify(guild, never()).addRoleToMember(carl, spieler);
        // Issued without the as prefix, the same command succeeds and Carl receives Spieler.
        run("/dc-sync Carl");
        verify(guild).addRoleToMember(carl, spieler);
    }

    @Test
    @SuppressWarnings("unchecked")
    void joinAndLuckPermsChangesReachDiscord() throws Exception {
        // Waits for the listener's log line so the join below is not missed.
        await("GroupChangeListener für Rollen-Synchronisation registriert!");
        // The member is linked before joining so the join-time sync can find the Discord account.
        Member dave = member("555", "Dave", List.of(), "moderator");
        run("join Dave 10.0.0.5");
        verify(guild, timeout(5000)).addRoleToMember(dave, moderator);

        ArgumentCaptor<Consumer<UserDataRecalculateEvent>> subscriber = ArgumentCaptor.forClass(Consumer.class);
        verify(luckPerms.getEventBus()).subscribe(eq(UserDataRecalculateEvent.class), subscriber.capture());
        UUID daveId = host.getServer().getPlayer("Dave").getUniqueId();
        // Adding admin makes the next recalculation add the Admin role.
        groups.put(daveId, List.of("moderator", "admin"));
        Thread.sleep(1100); // Schutz gegen Endlosschleifen: höchstens eine Synchronisation je sync-delay
        // Deep stubs allow stubbing getUser().getUniqueId() in one call.
        UserDataRecalculateEvent recalculated = mock(UserDataRecalculateEvent.class, RETURNS_DEEP_STUBS);
        when(recalculated.getUser().getUniqueId()).thenReturn(daveId);
        subscriber.getValue().accept(recalculated);
        verify(guild, timeout(5000)).addRoleToMember(dave, admin);
    }
}
