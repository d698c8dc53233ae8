/*
 * Tests the rules bot: Discord slash commands for admins rewrite discord_rules_bot.yml, and a
 * button flow takes a new member through language choice, rule confirmation and a quiz ending in a
 * role or a punishment. configure rewrites the config files (channel 800, role Verifiziert, one
 * allowed failure, kick as punishment) and stubs the chain from JDA to the rules channel, its
 * guild and member 900. admin() and button() build and fire interaction events; answerQuiz reads
 * each question sent over a hook and clicks an answer. The second test reuses admin() between quiz
 * runs to change settings.
 */
package de.torranor.banmenu.spigot;

import net.dv8tion.jda.api.Permission;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.entities.MessageEmbed;
import net.dv8tion.jda.api.entities.Role;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;
import net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import net.dv8tion.jda.api.events.interaction.component.ButtonInteractionEvent;
import net.dv8tion.jda.api.interactions.InteractionHook;
import net.dv8tion.jda.api.interactions.commands.OptionMapping;
import net.dv8tion.jda.api.interactions.components.LayoutComponent;
import net.dv8tion.jda.api.interactions.components.buttons.Button;
import net.dv8tion.jda.api.requests.restaction.CacheRestAction;
import net.dv8tion.jda.api.requests.restaction.interactions.ReplyCallbackAction;
import net.dv8tion.jda.api.utils.messages.MessageCreateData;
import net.dv8tion.jda.api.utils.messages.MessageEditData;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

/** Rules Bot: Admin-Befehle ändern discord_rules_bot.yml; Regeln mit Sprach-Buttons, Quiz, Rolle oder Bestrafung */
class RulesBotTest extends DiscordTestBase {
    /**
     * Returned by jda for id 800; its guild is the one the bot grants roles in and punishes from.
     */
    private final TextChannel rulesChannel = mock(TextChannel.class, RETURNS_DEEP_STUBS);
    private final Guild guild = mock(Guild.class, RETURNS_DEEP_STUBS);
    private final Role verified = mock(Role.class);
    /**
     * Only ADMINISTRATOR is stubbed true; any other mock member reports no permission.
     */
    private final Member admin = mock(Member.class);
    /**
     * The member behind button user id 900; deep stubs because the bot reads nested data from it.
     */
    private final Member newcomer = mock(Member.class, RETURNS_DEEP_STUBS);

    @Override
    @SuppressWarnings("unchecked")
    void configure() throws Exception {
        super.configure();
        writeResource("config.yml", "  discord-rules-bot: false", "  discord-rules-bot: true");
        writeResource("Discord-Configs/discord.yml", "rules-channel-id: ''", "rules-channel-id: '800'");
        writeResource("Discord-Configs/discord_rules_bot.yml", "role-to-assign: ''", "role-to-assign: 'Verifiziert'");
        // One failed attempt is enough, so a single wrong quiz triggers the punishment.
        writeResource("Discord-Configs/discord_rules_bot.yml", "max-failed-attempts: 3", "max-failed-attempts: 1");
        writeResource("Discord-Configs/discord_rules_bot.yml", "  type: none", "  type: kick");
        // Removes the questionTitle and successTitle lines from the file.
        writeResource("Discord-Configs/discord_rules_bot.yml", "    questionTitle: 'Frage {current} von {total}'\n", "");
        writeResource("Discord-Configs/discord_rules_bot.yml", "    successTitle: 'Bestanden!'\n", "");
        when(jda.getTextChannelById("800")).thenReturn(rulesChannel);
        when(rulesChannel.getGuild()).thenReturn(guild);
        // With no role found by id, the role to assign must be looked up by the name Verifiziert.
        when(guild.getRoleById(anyString())).thenReturn(null);
        when(guild.getRolesByName("Verifiziert", true)).thenReturn(List.of(verified));
        when(admin.hasPermission(Permission.ADMINISTRATOR)).thenReturn(true);
        when(newcomer.getRoles()).thenReturn(List.of());
        // Both complete() and queue(success, failure) deliver newcomer at once on the calling
        // thread.
        CacheRestAction<Member> retrieve = mock(CacheRestAction.class);
        when(retrieve.complete()).thenReturn(newcomer);
        doAnswer(call -> {
            ((Consumer<Member>) call.getArgument(0)).accept(newcomer);
            return null;
        }).when(retrieve).queue(any(), any());
        when(guild.retrieveMemberById("900")).thenReturn(retrieve);
    }

    /** Wartet, bis BanMenu den Listener des Rules Bots bei JDA angemeldet hat */
    private void awaitRulesBot() {
        // any(Object[].class) matches the varargs call however many listeners are passed.
        verify(jda, timeout(5000)).addEventListener(any(Object[].class));
    }

    /**
     * Builds an admin slash event: each option becomes an OptionMapping whose getAsString is the
     * value's text, plus getAsLong for numbers and getAsBoolean for booleans; Map.of("index", 0)
     * gives "0" and 0L.
     */
    private SlashCommandInteractionEvent admin(String command, String subcommand, Member member, Map<String, Object> options) {
        SlashCommandInteractionEvent event = slash(command, "1", "600");
        when(event.getMember()).thenReturn(member);
        when(event.getSubcommandName()).thenReturn(subcommand);
        // Stubbed first so names not passed return null; the per-name stubs below are later and
        // take precedence.
        when(event.getOption(anyString())).thenReturn(null);
        options.forEach((name, value) -> {
            OptionMapping option = mock(OptionMapping.class);
            when(option.getAsString()).thenReturn(String.valueOf(value));
            if (value instanceof Number number) {
                when(option.getAsLong()).thenReturn(number.longValue());
            }
            if (value instanceof Boolean bool) {
                when(option.getAsBoolean()).thenReturn(bool);
            }
            when(event.getOption(name)).thenReturn(option);
        });
        fire(event);
        return event;
    }

    private String rulesBotFile() throws Exception {
        return Files.readString(new File(dataFolder, "Discord-Configs/discord_rules_bot.yml").toPath());
    }

    @Test
    void adminCommandsChangeTheConfigAndOthersAreRefused() throws Exception {
        awaitRulesBot();
        Member member = mock(Member.class);
        // A member without ADMINISTRATOR is refused before anything is written.
        assertTrue(reply(admin("rule", "add", member, Map.of("titel", "3. Kein Spam", "inhalt", "Nicht spammen."))).contains("keine Berechtigung"));

        assertTrue(hookMessage(admin("rule", "add", admin, Map.of("titel", "3. Kein Spam", "inhalt", "Nicht spammen."))).startsWith("✅ Regel erfolgreich hinzugefügt"));
        assertTrue(hookMessage(admin("rule", "edit", admin, Map.of("index", 0, "titel", "1. Höflichkeit"))).startsWith("✅ Regel erfolgreich bearbeitet"));
        // Removing index 1 deletes the rule "2. Kein Cheating", which the check at the end
        // confirms is gone from the file.
        assertTrue(hookMessage(admin("rule", "remove", admin, Map.of("index", 1))).startsWith("✅"));
        assertTrue(hookMessage(admin("rule", "list", admin, Map.of())).contains("3. Kein Spam"));
        ArgumentCaptor<MessageEmbed> shown = ArgumentCaptor.forClass(MessageEmbed.class);
        verify(admin("rule", "show", admin, Map.of("index", 0)).getHook(), timeout(5000)).sendMessageEmbeds(shown.capture());
        assertTrue(shown.getValue().toData().toString().contains("1. Höflichkeit"), shown.getValue().toData().toString());
        assertTrue(hookMessage(admin("question", "add", admin, Map.of("frage", "Ist Spam erlaubt?"))).startsWith("✅ Frage erfolgreich hinzugefügt"));
        // richtig is passed as Boolean, so getAsBoolean carries the correct flag.
        assertTrue(hookMessage(admin("answer", "add", admin, Map.of("fragenindex", 2, "antwort", "Nein", "richtig", true))).startsWith("✅"));
        assertTrue(hookMessage(admin("config", "server-name", admin, Map.of("name", "Testserver"))).startsWith("✅ Server-Name erfolgreich gesetzt"));
        assertTrue(hookMessage(admin("message", "set", admin, Map.of("typ", "failTitle", "nachricht", "Leider falsch"))).startsWith("✅ Nachricht erfolgreich gesetzt"));
        assertTrue(hookMessage(admin("punishment-reason", "set", admin, Map.of("grund", "Zu oft falsch"))).startsWith("✅ Bestrafungs-Grund erfolgreich gesetzt"));

        String file = rulesBotFile();
        // Every change must have reached the file; the punishment reason is expected under its de
        // key.
        for (String expected : List.of("1. Höflichkeit", "3. Kein Spam", "Ist Spam erlaubt?", "server-name: Testserver", "failTitle: Leider falsch", "de: Zu oft falsch")) {
            assertTrue(file.contains(expected), "Fehlt: " + expected + "\n" + file);
        }
        assertTrue(!file.contains("2. Kein Cheating"), file);
    }

    /**
     * The user id 900 resolves to newcomer; deferReply(true).queue hands the given hook straight
     * to the bot, so its follow-up messages arrive on that hook.
     */
    private ButtonInteractionEvent button(String id, InteractionHook hook) {
        ButtonInteractionEvent event = mock(ButtonInteractionEvent.class, RETURNS_DEEP_STUBS);
        when(event.getComponentId()).thenReturn(id);
        when(event.getUser().getId()).thenReturn("900");
        when(event.getHook()).thenReturn(hook);
        ReplyCallbackAction deferred = mock(ReplyCallbackAction.class);
        doAnswer(call -> {
            call.<Consumer<InteractionHook>>getArgument(0).accept(hook);
            return null;
        }).when(deferred).queue(any());
        when(event.deferReply(true)).thenReturn(deferred);
        fire(event);
        return event;
    }

    /** Beantwortet die Fragen, die über den Hook kommen: richtig oder falsch */
    private void answerQuiz(InteractionHook hook, boolean right) {
        // Answers two questions; times(asked) counts cumulatively, so the second pass waits for
        // the second question and getValue returns the newest one.
        ArgumentCaptor<MessageCreateData> questions = ArgumentCaptor.forClass(MessageCreateData.class);
        for (int asked = 1; asked <= 2; asked++) {
            verify(hook, timeout(5000).times(asked)).sendMessage(questions.capture());
            MessageCreateData question = questions.getValue();
            List<Button> answers = question.getComponents().stream().map(LayoutComponent.class::cast)
                .flatMap(row -> row.getButtons().stream()).toList();
            String description = question.getEmbeds().get(0).getDescription();
            // A question whose text mentions Hacks has Nein as its right answer, any other has
            // Freundlich.
            String correct = description.contains("Hacks") ? "Nein" : "Freundlich";
            // With right false the filter picks the first label that is not the correct one.
            Button chosen = answers.stream().filter(b -> b.getLabel().equals(correct) == right).findFirst().orElseThrow();
            // Each click gets its own hook; the next question still comes on the quiz hook passed
            // in.
            button(chosen.getId(), mock(InteractionHook.class, RETURNS_DEEP_STUBS));
        }
    }

    @Test
    void rulesMessageLanguageQuizRoleAndPunishment() throws Exception {
        awaitRulesBot();
        ArgumentCaptor<MessageCreateData> posted = ArgumentCaptor.forClass(MessageCreateData.class);
        // The bot posts the rules message on startup, offering exactly the German and English
        // buttons.
        verify(rulesChannel, timeout(5000)).sendMessage(posted.capture());
        assertEquals(List.of("select_lang_de", "select_lang_en"), posted.getValue().getComponents().stream()
            .map(LayoutComponent.class::cast).flatMap(row -> row.getButtons().stream()).map(Button::getId).toList());

        InteractionHook languageHook = mock(InteractionHook.class, RETURNS_DEEP_STUBS);
        button("select_lang_de", languageHook);
        ArgumentCaptor<MessageEditData> rules = ArgumentCaptor.forClass(MessageEditData.class);
        verify(languageHook, timeout(5000)).editOriginal(rules.capture());
        MessageEmbed shown = rules.getValue().getEmbeds().get(0);
        // Accepts the rule either as an embed field name or inside the description.
        assertTrue(shown.getFields().stream().anyMatch(field -> "2. Kein Cheating".equals(field.getName()))
            || String.valueOf(shown.getDescription()).contains("2. Kein Cheating"), String.valueOf(shown));

        // Adds a question without answers and raises total-questions to 3, yet the quiz still ends
        // after two answered questions for the role to be granted.
        assertTrue(hookMessage(admin("question", "add", admin, Map.of("frage", "Noch ohne Antworten"))).startsWith("✅"));
        assertTrue(hookMessage(admin("config", "total-questions", admin, Map.of("anzahl", 3))).startsWith("✅"));
        InteractionHook quiz = mock(InteractionHook.class, RETURNS_DEEP_STUBS);
        button("confirm_rules_de", quiz);
        answerQuiz(quiz, true);
        // Passing grants the role found by name in configure.
        verify(guild, timeout(5000)).addRoleToMember(newcomer, verified);

        InteractionHook secondQuiz = mock(InteractionHook.class, RETURNS_DEEP_STUBS);
        button("confirm_rules_de", secondQuiz);
        answerQuiz(secondQuiz, false);
        // With one allowed failure and type kick, a failed quiz kicks the newcomer.
        verify(guild, timeout(5000)).kick(newcomer);

        // Switches to tempban with dauer 7200; the failed quiz must then ban with 0 days of
        // deleted messages, and an unban call is expected as well.
        assertTrue(hookMessage(admin("config", "punishment", admin, Map.of("typ", "tempban", "dauer", 7200))).startsWith("✅"));
        InteractionHook thirdQuiz = mock(InteractionHook.class, RETURNS_DEEP_STUBS);
        button("confirm_rules_de", thirdQuiz);
        answerQuiz(thirdQuiz, false);
        verify(guild, timeout(5000)).ban(newcomer, 0, TimeUnit.DAYS);
        verify(guild, timeout(5000)).unban(newcomer);
    }
}
