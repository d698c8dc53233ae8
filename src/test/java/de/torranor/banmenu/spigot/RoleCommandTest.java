/*
 * Tests the role command from both sides: the in-game /discord-role command and the Discord /role
 * slash command. Each test scripts joins and permissions through run, links Discord members to
 * players with member(), then checks the reply text and verifies calls on the mocked guild or
 * LuckPerms user manager. The test that needs the static LuckPermsProvider registers the mock by
 * reflection and always unregisters it in finally, so no later test sees it.
 */
package de.torranor.banmenu.spigot;

import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.entities.User;
import net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

/** /role auf Discord und /discord-role im Spiel nach den Regeln aus discord_role-permissions.yml */
class RoleCommandTest extends RoleSyncTestBase {

    @Test
    void inGameRoleCommandFollowsGroupRulesAndSyncsMinecraftGroup() throws Exception {
        // Only Steve and Bob get the use permission; Alex never does, which the refusal checked
        // further down relies on.
        run("join Steve", "join Alex 10.0.0.2", "join Bob 10.0.0.3", "perm Steve banmenu.discord.role.use", "perm Bob banmenu.discord.role.use");
        // Steve holds the Discord Moderator role and sits in the Minecraft group moderator; Alex
        // has neither roles nor groups; Bob is an Admin in group admin.
        member("111", "Steve", List.of(moderator), "moderator");
        Member alex = member("222", "Alex", List.of());
        member("333", "Bob", List.of(admin), "admin");

        // Bob, as admin, may hand out moderator; the await below expects the matching LuckPerms
        // console command to follow the Discord change.
        assertTrue(run("as Bob /discord-role give Alex moderator").contains("Rolle 'moderator' wurde erfolgreich an Alex vergeben!"));
        verify(guild).addRoleToMember(alex, moderator);
        await("lp user Alex parent add moderator");

        assertTrue(run("as Steve /discord-role give Alex Spieler").contains("Rolle 'Spieler' wurde erfolgreich an Alex vergeben!"));
        verify(guild).addRoleToMember(alex, spieler);

        // A moderator may not grant Admin, so the command must neither report success nor call
        // addRoleToMember with admin.
        assertFalse(run("as Steve /discord-role give Alex Admin").contains("erfolgreich"));
        verify(guild, never()).addRoleToMember(alex, admin);
        // Bob holds the Admin role, so even the harmless Spieler role is refused because the
        // target is protected on Discord.
        assertTrue(run("as Steve /discord-role give Bob Spieler").contains("geschützte Discord-Rolle"));
        assertTrue(run("as Steve /discord-role give Steve Spieler").contains("bei dir selbst"));
        run("join Dave 10.0.0.5");
        member("444", "Dave", List.of(), "moderator");
        // Dave has no Discord roles, only the Minecraft group moderator, so this refusal comes
        // from the Minecraft side.
        assertTrue(run("as Steve /discord-role give Dave Spieler").contains("geschützte Minecraft-Gruppe"));

        assertTrue(run("as Steve /discord-role remove Alex Spieler").contains("erfolgreich von Alex entfernt"));
        verify(guild).removeRoleFromMember(alex, spieler);
        assertTrue(run("as Alex /discord-role give Steve Spieler").contains("keine Berechtigung"));

        // Eve is never given the use permission yet succeeds, because holding the Moderator role
        // is enough here; Alex, with neither, was refused.
        run("join Eve 10.0.0.6");
        member("555", "Eve", List.of(moderator), "moderator");
        assertTrue(run("as Eve /discord-role give Alex Spieler").contains("erfolgreich an Alex vergeben"));

        // Keeps Dave's LuckPerms user from while he is online, then makes getUser return null and
        // loadUser return that user, so the group check must load the offline player and still
        // refuse.
        UUID daveId = host.getServer().getOfflinePlayer("Dave").getUniqueId();
        net.luckperms.api.model.user.User dave = luckPerms.getUserManager().getUser(daveId);
        run("quit Dave");
        when(luckPerms.getUserManager().getUser(daveId)).thenReturn(null);
        when(luckPerms.getUserManager().loadUser(daveId)).thenReturn(CompletableFuture.completedFuture(dave));
        assertTrue(run("as Steve /discord-role give Dave Spieler").contains("geschützte Minecraft-Gruppe"));
    }

    @Test
    void roleWithoutGroupConfigSyncsTheMappedMinecraftGroup() throws Exception {
        // register is not public, hence setAccessible; without this step LuckPermsProvider.get
        // would have no instance for the plugin to use.
        Method register = LuckPermsProvider.class.getDeclaredMethod("register", LuckPerms.class);
        register.setAccessible(true);
        register.invoke(null, luckPerms);
        try {
            run("join Steve", "join Alex 10.0.0.2", "perm Steve banmenu.discord.role.use");
            member("111", "Steve", List.of(moderator), "moderator");
            member("222", "Alex", List.of());
            UUID alexId = host.getServer().getOfflinePlayer("Alex").getUniqueId();

            assertTrue(run("as Steve /discord-role give Alex Spieler").contains("erfolgreich an Alex vergeben"));
            // modifyUser runs asynchronously, so verify waits up to 5000 ms instead of checking at
            // once.
            verify(luckPerms.getUserManager(), timeout(5000)).modifyUser(eq(alexId), any());
            // Alex is now reported only in group default, so the remove step has a changed group
            // set to sync.
            groups.put(alexId, List.of("default"));
            Thread.sleep(1100); // sync-delay
            assertTrue(run("as Steve /discord-role remove Alex Spieler").contains("erfolgreich von Alex entfernt"));
            // times(2) counts both calls, the one from give and the one from remove.
            verify(luckPerms.getUserManager(), timeout(5000).times(2)).modifyUser(eq(alexId), any());
        } finally {
            // Runs in finally so a failed assertion still clears the static provider.
            Method unregister = LuckPermsProvider.class.getDeclaredMethod("unregister");
            unregister.setAccessible(true);
            unregister.invoke(null);
        }
    }

    @Test
    void discordRoleCommandUsesTheExecutorsLinkedAccount() throws Exception {
        run("join Steve", "join Alex 10.0.0.2");
        member("111", "Steve", List.of(moderator), "moderator");
        Member alex = member("222", "Alex", List.of());

        // The event carries Steve's Discord id 111, so the executor is found through the account
        // linked by member().
        SlashCommandInteractionEvent give = slash("role", "111", "300");
        User target = mock(User.class);
        when(target.getId()).thenReturn("222");
        when(give.getSubcommandName()).thenReturn("give");
        // The chained stub works because the event returns deep stubs for getOption.
        when(give.getOption("benutzer").getAsUser()).thenReturn(target);
        when(give.getOption("rolle").getAsString()).thenReturn("Spieler");
        fire(give);
        assertTrue(reply(give).startsWith("✅ Rolle 'Spieler' wurde erfolgreich"));
        verify(guild, timeout(5000)).addRoleToMember(alex, spieler);

        // Same target, but sent by Alex's id 222, who has no roles, and asking for Admin; the
        // reply must report failure.
        SlashCommandInteractionEvent refused = slash("role", "222", "300");
        when(refused.getSubcommandName()).thenReturn("give");
        when(refused.getOption("benutzer").getAsUser()).thenReturn(target);
        when(refused.getOption("rolle").getAsString()).thenReturn("Admin");
        fire(refused);
        assertTrue(reply(refused).startsWith("❌ Fehler beim Vergeben der Rolle!"));
    }
}
