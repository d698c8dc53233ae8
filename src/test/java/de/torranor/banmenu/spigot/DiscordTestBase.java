package de.torranor.banmenu.spigot;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.JDABuilder;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;
import net.dv8tion.jda.api.events.GenericEvent;
import net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import net.dv8tion.jda.api.hooks.EventListener;
import net.dv8tion.jda.api.interactions.InteractionHook;
import net.dv8tion.jda.api.utils.messages.MessageCreateData;
import org.mockito.ArgumentCaptor;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.RETURNS_SELF;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

/**
 * BanMenu mit Discord-Modul im Stand-in-Server; nur Discords Seite ist gemockt:
 * JDABuilder.createDefault gibt einen gemockten Builder, dessen build() ein gemocktes JDA liefert.
 */
abstract class DiscordTestBase extends ServerTestBase {
    static final String TICKET_CHANNEL = "100";
    static final String PUNISHMENT_CHANNEL = "200";

    final JDA jda = mock(JDA.class, RETURNS_DEEP_STUBS);
    final TextChannel ticketChannel = mock(TextChannel.class, RETURNS_DEEP_STUBS);
    final TextChannel punishmentChannel = mock(TextChannel.class, RETURNS_DEEP_STUBS);
    /**
     * Listeners may be added on the server thread while fire iterates on the test thread. A
     * copy-on-write list avoids concurrent modification errors.
     */
    final List<Object> listeners = new CopyOnWriteArrayList<>();

    /** Ersetzungen in den Konfigurationen vor dem Start; Standard: Discord an, Token und zwei Channels gesetzt */
    void configure() throws Exception {
        // Subclasses call super.configure() first, so their replacements apply on top of these
        // defaults.
        writeResource("config.yml", "  discord: false", "  discord: true");
        writeResource("Discord-Configs/discord.yml", "bot-token: ''", "bot-token: 'test-token'");
        writeResource("Discord-Configs/discord.yml", "ticket-channel-id: ''", "ticket-channel-id: '" + TICKET_CHANNEL + "'");
        writeResource("Discord-Configs/discord.yml", "punishment-channel-id: ''", "punishment-channel-id: '" + PUNISHMENT_CHANNEL + "'");
    }

    @Override
    void beforeEnable() throws Exception {
        // Runs inside beforeEnable so the files are changed before onEnable reads them.
        configure();
        // Statische Mocks gelten je Thread: im Haupt-Thread des Servers anlegen, wo onEnable läuft
        host.getServer().getScheduler().callSyncMethod(null, () -> {
            // RETURNS_SELF makes every chained builder call return this builder, so the plugin
            // always reaches build().
            JDABuilder builder = mock(JDABuilder.class, RETURNS_SELF);
            // Any token, including 'test-token', yields the mocked builder.
            mockStatic(JDABuilder.class).when(() -> JDABuilder.createDefault(anyString())).thenReturn(builder);
            // Listeners passed to the builder are collected so fire can reach them.
            doAnswer(call -> {
                addListeners(call.getArguments());
                return builder;
            }).when(builder).addEventListeners(any(Object[].class));
            when(builder.build()).thenReturn(jda);
            return null;
        }).get();
        // Tiefe Stubs legen sich beim ersten Aufruf an; das geschieht hier, bevor mehrere Threads JDA benutzen
        jda.awaitReady();
        jda.updateCommands();
        jda.getPresence();
        jda.getSelfUser();
        // The status is stubbed explicitly as CONNECTED rather than left to the deep stub.
        when(jda.getStatus()).thenReturn(JDA.Status.CONNECTED);
        when(jda.getTextChannelById(TICKET_CHANNEL)).thenReturn(ticketChannel);
        when(jda.getTextChannelById(PUNISHMENT_CHANNEL)).thenReturn(punishmentChannel);
        // Listeners registered later on the JDA object itself are collected the same way.
        doAnswer(call -> addListeners(call.getArguments())).when(jda).addEventListener(any(Object[].class));
    }

    private Object addListeners(Object[] arguments) {
        for (Object argument : arguments) {
            // A varargs call may reach the answer as one Object[] or as single objects; both are
            // flattened. For example, addEventListeners(a, b) gives [a, b].
            listeners.addAll(argument instanceof Object[] array ? Arrays.asList(array) : List.of(argument));
        }
        // Returns null so it can serve directly as the Answer for the void addEventListener.
        return null;
    }

    /** Gibt ein Discord-Ereignis an alle Listener, die BanMenu an JDA übergeben hat */
    void fire(GenericEvent event) {
        // Every collected object is cast to EventListener; any other type fails with
        // ClassCastException.
        for (Object listener : listeners) {
            ((EventListener) listener).onEvent(event);
        }
    }

    /** Ein Slash-Befehl eines Discord-Benutzers in einem Channel */
    SlashCommandInteractionEvent slash(String name, String userId, String channelId) {
        // Deep stubs let getUser(), getChannel() and getMember() chains be stubbed without
        // creating separate mocks.
        SlashCommandInteractionEvent event = mock(SlashCommandInteractionEvent.class, RETURNS_DEEP_STUBS);
        when(event.getName()).thenReturn(name);
        when(event.getUser().getId()).thenReturn(userId);
        when(event.getUser().getName()).thenReturn("user" + userId);
        when(event.getChannel().getId()).thenReturn(channelId);
        // One fixed hook is returned, so hookMessage verifies against the same object the plugin
        // used.
        InteractionHook hook = mock(InteractionHook.class, RETURNS_DEEP_STUBS);
        when(event.getHook()).thenReturn(hook);
        return event;
    }

    /** Die direkte Antwort auf einen Slash-Befehl */
    static String reply(SlashCommandInteractionEvent event) {
        ArgumentCaptor<String> text = ArgumentCaptor.forClass(String.class);
        // Waits up to 5 s and expects exactly one reply call; two replies fail.
        verify(event, timeout(5000)).reply(text.capture());
        return text.getValue();
    }

    /** Die Nachricht über den Hook nach deferReply */
    static String hookMessage(SlashCommandInteractionEvent event) {
        ArgumentCaptor<String> text = ArgumentCaptor.forClass(String.class);
        verify(event.getHook(), timeout(5000)).sendMessage(text.capture());
        return text.getValue();
    }

    /** Titel der Embeds, die in einen Channel gesendet wurden, sobald es count Nachrichten sind */
    static List<String> embedTitles(TextChannel channel, int count) {
        ArgumentCaptor<MessageCreateData> data = ArgumentCaptor.forClass(MessageCreateData.class);
        // Waits up to 5 s until exactly count sends are recorded; more sends fail the check.
        verify(channel, timeout(5000).times(count)).sendMessage(data.capture());
        // Titles come from all messages in send order; a message without embeds contributes no
        // title.
        return data.getAllValues().stream().flatMap(message -> message.getEmbeds().stream()).map(embed -> embed.getTitle()).toList();
    }
}
