/*
 * Checks three housekeeping jobs of the Discord module. The stored verify-info message is fetched
 * by its configured ID and edited. The rule-config and role channels each get one help embed. A
 * user's plain chat message in a bot channel is deleted. configure() turns these options on and
 * maps channel IDs 500, 600 and 700 to their own mocks before the plugin enables, so the
 * assertions only see what the plugin sent to those mocks.
 */
package de.torranor.banmenu.spigot;

import net.dv8tion.jda.api.entities.Message;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;
import net.dv8tion.jda.api.events.message.MessageReceivedEvent;
import net.dv8tion.jda.api.requests.RestAction;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.function.Consumer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.contains;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

/** Aufräumen in den Bot-Channels, Hilfe-Nachrichten und die Verify-Info-Nachricht (neu oder bearbeitet) */
class DiscordHousekeepingTest extends DiscordTestBase {
    /**
     * Deep stubs let the plugin chain calls such as sendMessage(...).queue() on each channel
     * without extra stubbing; the tests only verify the recorded calls.
     */
    private final TextChannel verifyChannel = mock(TextChannel.class, RETURNS_DEEP_STUBS);
    private final TextChannel ruleConfigChannel = mock(TextChannel.class, RETURNS_DEEP_STUBS);
    private final TextChannel roleChannel = mock(TextChannel.class, RETURNS_DEEP_STUBS);
    /**
     * Plays the message already posted under ID 999, which the test expects the plugin to edit in
     * place.
     */
    private final Message oldInfoMessage = mock(Message.class, RETURNS_DEEP_STUBS);

    @Override
    @SuppressWarnings("unchecked")
    void configure() throws Exception {
        super.configure();
        writeResource("Discord-Configs/discord.yml", "delete-text-messages: false", "delete-text-messages: true");
        writeResource("Discord-Configs/discord.yml", "verify-channel-id: ''", "verify-channel-id: '500'");
        writeResource("Discord-Configs/discord.yml", "rule-config-channel-id: ''", "rule-config-channel-id: '600'");
        writeResource("Discord-Configs/discord.yml", "role-permission-set-channel-id: ''", "role-permission-set-channel-id: '700'");
        writeResource("Discord-Configs/discord.yml", "  info-message:\n    enabled: false", "  info-message:\n    enabled: true");
        // Matching the blank line and the following slash-commands key limits the replacement to
        // the one message-id entry just before that section.
        writeResource("Discord-Configs/discord.yml", "    message-id: ''\n\nslash-commands", "    message-id: '999'\n\nslash-commands");
        when(jda.getTextChannelById("500")).thenReturn(verifyChannel);
        when(jda.getTextChannelById("600")).thenReturn(ruleConfigChannel);
        when(jda.getTextChannelById("700")).thenReturn(roleChannel);
        RestAction<Message> retrieve = mock(RestAction.class);
        // Runs the success callback at once with oldInfoMessage, so retrieving message 999
        // succeeds synchronously and the plugin gets an existing message to edit.
        doAnswer(call -> {
            ((Consumer<Message>) call.getArgument(0)).accept(oldInfoMessage);
            return null;
        }).when(retrieve).queue(any(), any());
        when(verifyChannel.retrieveMessageById("999")).thenReturn(retrieve);
    }

    @Test
    void infoAndHelpMessagesArePostedAndTextMessagesDeleted() {
        // The edited text must mention /dc-unverify; the five-second timeout covers work the
        // plugin does outside the test thread.
        verify(oldInfoMessage, timeout(5000)).editMessage(contains("/dc-unverify"));
        assertEquals(List.of("📝 Hilfe: Rules Bot Konfiguration"), embedTitles(ruleConfigChannel, 1));
        assertEquals(List.of("⚙️ Hilfe: Rollen-Verwaltung"), embedTitles(roleChannel, 1));

        MessageReceivedEvent chat = mock(MessageReceivedEvent.class, RETURNS_DEEP_STUBS);
        when(chat.getAuthor().isBot()).thenReturn(false);
        when(chat.isFromGuild()).thenReturn(true);
        // TICKET_CHANNEL is one of the configured bot channels, so a guild message from a non-bot
        // author there falls under delete-text-messages.
        when(chat.getChannel().getId()).thenReturn(TICKET_CHANNEL);
        fire(chat);
        verify(chat.getMessage(), timeout(5000)).delete();
    }
}
