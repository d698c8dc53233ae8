/*
 * Tests linking a Discord user to a Minecraft player. A /verify slash command issues a
 * 20-character code, the player redeems it with /dc-verify, and the link is read back through
 * getDiscordUserIdByUUID. The second test links two players directly in the database, then removes
 * one link with the two-step /dc-unverify confirm flow and the other with /dc-verify-delete. A
 * separate class limits /verify to channel 300 and role 42 and checks both refusals. Every
 * configure() override edits discord.yml before the plugin enables.
 */
package de.torranor.banmenu.spigot;

import net.dv8tion.jda.api.entities.Role;
import net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

/** Verknüpfung Minecraft <-> Discord: /verify auf Discord, /dc-verify, /dc-unverify und /dc-verify-delete im Spiel */
class DiscordLinkTest extends DiscordTestBase {

    @Override
    void configure() throws Exception {
        super.configure();
        // Replaces the default say command with check {player} for both verify and unverify, so
        // waiting for 'Info über Steve' later shows that these command lists ran.
        writeResource("Discord-Configs/discord.yml", "  verify-commands:\n    enabled: false\n    list:\n      - 'say {player} hat sich mit Discord verknüpft'",
            "  verify-commands:\n    enabled: true\n    list:\n      - 'check {player}'");
        writeResource("Discord-Configs/discord.yml", "  unverify-commands:\n    enabled: false\n    list:\n      - 'say {player} hat die Discord-Verknüpfung aufgehoben'",
            "  unverify-commands:\n    enabled: true\n    list:\n      - 'check {player}'");
    }

    private DatabaseAccess db() {
        return new DatabaseAccess(((BanMenu) host.getPlugin()).getDatabaseManager());
    }

    /**
     * Reads the stored Discord user ID for a player straight from the database manager; the tests
     * expect null once a link is removed.
     */
    private record DatabaseAccess(de.torranor.banmenu.common.DatabaseManager manager) {
        String linkOf(UUID uuid) throws Exception {
            return manager.getDiscordUserIdByUUID(uuid);
        }
    }

    @Test
    void verifyCodeFromDiscordLinksAccountInGame() throws Exception {
        // User 555 in channel 300; the code comes back through the hook message rather than a
        // direct reply.
        SlashCommandInteractionEvent first = slash("verify", "555", "300");
        fire(first);
        Matcher code = Pattern.compile("/dc-verify ([A-Z0-9]{20})").matcher(hookMessage(first));
        assertTrue(code.find());
        SlashCommandInteractionEvent again = slash("verify", "555", "300");
        fire(again);
        assertTrue(hookMessage(again).contains(code.group(1)), "gleicher Code, solange er gültig ist");

        // A wrong code is rejected first, and the real code still works afterwards, so a failed
        // attempt does not use it up.
        run("join Steve", "as Steve /dc-verify FALSCH");
        await("Der Code ist ungültig oder abgelaufen!");
        run("as Steve /dc-verify " + code.group(1));
        String linked = await("Info über Steve");
        assertTrue(linked.contains("Dein Account wurde mit Discord verknüpft!"), linked);
        UUID steve = host.getServer().getPlayer("Steve").getUniqueId();
        assertEquals("555", db().linkOf(steve));

        // Redeeming the same code again is refused because Steve is already linked, and Discord
        // user 555 cannot request a new code either.
        run("as Steve /dc-verify " + code.group(1));
        await("Dein Account ist bereits mit Discord verknüpft!");
        SlashCommandInteractionEvent linkedUser = slash("verify", "555", "300");
        fire(linkedUser);
        assertTrue(hookMessage(linkedUser).contains("bereits einen Minecraft-Account verknüpft"));
    }

    @Test
    void unverifyWithConfirmCodeAndVerifyDeleteRemoveLinks() throws Exception {
        run("join Steve", "join Alex 10.0.0.2");
        UUID steve = host.getServer().getPlayer("Steve").getUniqueId();
        UUID alex = host.getServer().getPlayer("Alex").getUniqueId();
        ((BanMenu) host.getPlugin()).getDatabaseManager().linkDiscordAccount(steve, "555");
        ((BanMenu) host.getPlugin()).getDatabaseManager().linkDiscordAccount(alex, "666");

        run("as Steve /dc-unverify");
        // The first /dc-unverify answers with a confirm code, and the second call has to send it
        // back after 'confirm'.
        Matcher code = Pattern.compile("dc-unverify confirm ([A-Z0-9]+)").matcher(await("dc-unverify confirm"));
        assertTrue(code.find());
        run("as Steve /dc-unverify confirm " + code.group(1));
        await("Die Verknüpfung mit Discord wurde aufgehoben.");
        // The configured unverify command check {player} runs after the link is removed.
        await("Info über Steve");
        assertNull(db().linkOf(steve));

        run("/dc-verify-delete Alex");
        await("Die Discord-Verknüpfung von Alex wurde gelöscht.");
        assertNull(db().linkOf(alex));

        // In-game command names used as Discord slash commands get a direct reply that points to
        // Minecraft, not a hook message.
        SlashCommandInteractionEvent dcVerify = slash("dc-verify", "555", "300");
        fire(dcVerify);
        assertTrue(reply(dcVerify).contains("ist ein Minecraft-Befehl"));
        SlashCommandInteractionEvent dcUnverify = slash("dc-unverify", "555", "300");
        fire(dcUnverify);
        assertTrue(reply(dcUnverify).contains("`/dc-unverify` ist ein Minecraft-Befehl"));
    }
}

/** /verify nur im eingestellten Channel und mit einer erlaubten Rolle */
class DiscordVerifyRestrictionTest extends DiscordTestBase {

    @Override
    void configure() throws Exception {
        super.configure();
        // Only role ID 42 may use /verify; having verify-code-expiry in the search text aims the
        // replacement at this allowed-roles entry.
        writeResource("Discord-Configs/discord.yml", "  allowed-roles: []\n  verify-code-expiry", "  allowed-roles: ['42']\n  verify-code-expiry");
        writeResource("Discord-Configs/discord.yml", "  verify:\n    enabled: false\n    channel-id: ''", "  verify:\n    enabled: true\n    channel-id: '300'");
    }

    @Test
    void verifyRefusesWrongChannelAndMissingRole() {
        // Channel 301 is not the configured 300, and the reply names the allowed channel as a
        // Discord channel mention.
        SlashCommandInteractionEvent wrongChannel = slash("verify", "555", "301");
        fire(wrongChannel);
        assertTrue(reply(wrongChannel).contains("nur im Channel <#300>"));

        SlashCommandInteractionEvent noRole = slash("verify", "555", "300");
        // The channel is right, but the member only has role 7, which is not in the allowed list
        // ['42'].
        Role other = mock(Role.class);
        when(other.getId()).thenReturn("7");
        when(noRole.getMember().getRoles()).thenReturn(List.of(other));
        fire(noRole);
        assertTrue(reply(noRole).contains("keine Berechtigung"));
    }
}
