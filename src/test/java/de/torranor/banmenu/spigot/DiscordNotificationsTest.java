/*
 * Checks that each ticket and punishment event posts one embed, in order, to the ticket or the
 * punishment channel. With cross-ban and cross-unban on, banning or unbanning a player whose
 * account is linked also bans or unbans that Discord user in the guild JDA returns. A second class
 * turns the ban event off and expects no message for a ban but still an embed for the following
 * unban. Embed titles are collected from the mocked channels once the expected number of messages
 * has arrived.
 */
package de.torranor.banmenu.spigot;

import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.User;
import net.dv8tion.jda.api.utils.messages.MessageCreateData;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.after;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

/** Ticket- und Strafen-Meldungen als Embeds in die Discord-Channels, Cross-Ban und Cross-Unban */
class DiscordNotificationsTest extends DiscordTestBase {

    @Override
    void configure() throws Exception {
        super.configure();
        writeResource("Discord-Configs/discord.yml", "  cross-ban: false\n  cross-unban: false", "  cross-ban: true\n  cross-unban: true");
    }

    @Test
    void ticketEventsArePostedToTheTicketChannel() throws Exception {
        // Bob files a ticket; Steve then opens it in the team GUI, closes it, reopens it from the
        // closed list and deletes it, which gives four ticket events.
        run("join Steve", "op Steve", "join Alex 10.0.0.2", "join Bob 10.0.0.3", "perm Bob banmenu.ticket.use",
            "as Bob /ticket", "click Bob 0", "click Bob 0");
        await("Ticket erfolgreich erstellt!");
        run("as Steve /gui", "click Steve 49", "click Steve 0");
        await("Ticket #1 (54 Slots)");
        run("click Steve 21");
        await("Keine aktiven Tickets");
        run("click Steve 49", "click Steve 0");
        await("Ticket #1 (54 Slots)");
        run("click Steve 21");
        await("\"Ticket #1\" [TICKET:1]");
        run("click Steve 0");
        await("Ticket #1 (54 Slots)");
        run("click Steve 40");
        await("Ticket gelöscht!");
        assertEquals(List.of("Neues Ticket erstellt", "Ticket geschlossen", "Ticket wiedereröffnet", "Ticket gelöscht"),
            embedTitles(ticketChannel, 4));
    }

    @Test
    void punishmentsArePostedAndLinkedAccountsCrossBanned() throws Exception {
        run("join Steve", "op Steve", "join Alex 10.0.0.2");
        ((BanMenu) host.getPlugin()).getDatabaseManager().linkDiscordAccount(host.getServer().getPlayer("Alex").getUniqueId(), "666");
        User discordUser = mock(User.class);
        Guild guild = mock(Guild.class, RETURNS_DEEP_STUBS);
        // The deep-stubbed retrieveUserById chain returns this user from complete(), so the
        // cross-ban can turn Discord ID 666 into a user object.
        when(jda.retrieveUserById("666").complete()).thenReturn(discordUser);
        when(jda.getGuilds()).thenReturn(List.of(guild));

        run("as Steve /gui", "click Steve 1", "click Steve 21", "click Steve 0");
        await("Alex wurde gemutet.");
        run("as Steve /unmute Alex", "as Steve /ban Alex 3");
        // The ban with ID 3 has to reach the guild as a Discord ban with a deletion timeframe of
        // zero days.
        verify(guild, timeout(5000)).ban(discordUser, 0, TimeUnit.DAYS);
        // Alex joins again after the unban because the ban had kicked him, so the later kick finds
        // him online.
        run("as Steve /unban Alex", "join Alex 10.0.0.2", "as Steve /kick Alex 20");
        verify(guild, timeout(5000)).unban(discordUser);
        run("as Steve /deletehistory Alex", "click Steve 20");
        await("Die History von Alex wurde gelöscht.");
        assertEquals(List.of("Mute: Alex", "Entmutung: Alex", "Bann: Alex", "Entbannung: Alex", "Kick: Alex", "History gelöscht: Alex"),
            embedTitles(punishmentChannel, 6));
    }
}

/** Ist ein Ereignis in discord.yml abgeschaltet, wird nichts gesendet */
class DiscordNotificationSwitchTest extends DiscordTestBase {

    @Override
    void configure() throws Exception {
        super.configure();
        writeResource("Discord-Configs/discord.yml", "punishment-events:\n  ban: true", "punishment-events:\n  ban: false");
    }

    @Test
    void switchedOffEventSendsNothing() throws Exception {
        run("join Steve", "op Steve", "join Alex 10.0.0.2", "as Steve /ban Alex 2");
        // after(500).never() waits the full half second and fails on any sendMessage, whereas
        // timeout returns at the first match.
        verify(punishmentChannel, after(500).never()).sendMessage(any(MessageCreateData.class));
        run("as Steve /unban Alex");
        assertEquals(List.of("Entbannung: Alex"), embedTitles(punishmentChannel, 1));
    }
}
