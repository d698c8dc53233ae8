/*
 * Runs a Discord rules-confirmation bot inside the BanMenu plugin. loadConfig copies discord.yml
 * and discord_rules_bot.yml into in-memory fields. The permanent rules message offers two language
 * buttons, and the nested RulesBotListener takes a click through language selection, rule
 * confirmation and a randomized multiple-choice quiz, ending in role assignment or a configured
 * punishment. Every admin slash command that changes settings writes the YAML tree, saves it to
 * disk and calls loadConfig again, so the maps are rebuilt from the saved file and never patched
 * in place. Running quizzes live in activeQuizzes keyed by user id, and failedAttempts counts
 * failed quizzes until a pass or a reload clears it.
 */
package de.torranor.banmenu.spigot;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.entities.MessageEmbed;
import net.dv8tion.jda.api.entities.Role;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;
import net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import net.dv8tion.jda.api.events.interaction.component.ButtonInteractionEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import net.dv8tion.jda.api.interactions.InteractionHook;
import net.dv8tion.jda.api.interactions.commands.build.Commands;
import net.dv8tion.jda.api.interactions.components.ActionRow;
import net.dv8tion.jda.api.interactions.components.buttons.Button;
import net.dv8tion.jda.api.interactions.components.buttons.ButtonStyle;
import net.dv8tion.jda.api.utils.messages.MessageCreateBuilder;
import net.dv8tion.jda.api.utils.messages.MessageCreateData;
import net.dv8tion.jda.api.utils.messages.MessageEditBuilder;
import net.dv8tion.jda.api.utils.messages.MessageEditData;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * DiscordRulesBotManager verwaltet den Discord Regeln Verifizierungs Bot.
 * 
 * Der Bot bietet folgende Features:
 * - Zweisprachiges System (DE/EN) mit configurierbaren Regeln
 * - Interaktives Quiz nach Regelauswahl mit Fragen und Antworten
 * - Automatisches Verzeichnen von falsch beantworteten Fragen
 * - Konfigurierbare Rollenzuweisung bei bestandenem Quiz
 * - Konfigurierbare Bestrafung bei zu vielen Fehlversuchen
 * - Slash-Command-Checks: Alle Rules-Bot Commands sind nur für Administratoren bzw.
 *   Mitglieder mit der konfigurierten Berechtigung nutzbar (isAdmin-Check).
 * 
 * Konfiguration:
 * - discord.yml: channels.rules-channel-id (Regeln-Channel) und slash-commands (Channel-Restrictions)
 * - discord_rules_bot.yml: rules.de/en, welcome-text, questions.de/en, role-to-assign,
 *   required-correct-answers, server-name, punishment, messages u.a.
 * 
 * Slash Commands (nur für Administratoren):
 * - /rule: Verwaltet Serverregeln (add, remove, list, edit, show)
 * - /question: Verwaltet Quiz-Fragen (add, remove, list, edit)
 * - /answer: Verwaltet Antworten zu Fragen (add, remove, edit)
 * - /config: Verwaltet Bot-Einstellungen (u.a. rule-title, rule-welcome, server-name, role, show)
 * - /message: Verwaltet Bot-Nachrichten (set, show, list)
 * - /punishment-reason: Verwaltet den Bestrafungs-Grund (set, show)
 */
public class DiscordRulesBotManager {

    /**
     * Owning plugin. It supplies the config manager, the logger, the data folder used when saving,
     * and the Bukkit scheduler used for delayed punishments.
     */
    private BanMenu plugin;
    /**
     * JDA connection used to look up channels, members, roles and users. registerSlashCommands and
     * updatePermanentRulesMessage check it for null before use; the quiz path does not.
     */
    private JDA jda;
    /**
     * Id of the rules text channel. Besides hosting the permanent message, its guild is the guild
     * in which roles are checked and assigned and punishments are applied.
     */
    private String rulesChannelId;
    /**
     * Becomes true only when loadConfig reaches its last statement. An early return in loadConfig
     * leaves it false, and every slash command then gets the disabled message.
     */
    private boolean enabled;
    
    // Konfiguration
    private String defaultLanguage;
    /**
     * Only read back by /config show; no quiz or rules text shown in this class substitutes it.
     */
    private String serverName; // Servername aus discord_rules_bot.yml
    /**
     * Parsed on every isAdmin call by upper-casing it and looking it up as a JDA Permission
     * constant.
     */
    private String requiredPermission; // Erforderliche Berechtigung für Admin-Befehle
    /**
     * Null when the key is missing, because it is read without a default.
     * updatePermanentRulesMessage then posts a new message and stores the new id.
     */
    private String rulesMessageId; // ID der permanenten Regeln-Nachricht
    private String rulesBotDisabledMessage; // Nachricht wenn Bot deaktiviert ist
    /**
     * Only the keys "de" and "en" are read, by updatePermanentRulesMessage, which has its own
     * built-in text for a missing language.
     */
    private Map<String, String> welcomeTexts; // Willkommens-Text pro Sprache
    /**
     * Language code to rule set. createRulesEmbed, handleLanguageSelection and
     * handleRuleConfirmation fall back to defaultLanguage when a code is missing.
     */
    private Map<String, RuleConfig> rules;
    /**
     * Language code to the full question pool. Each quiz draws a shuffled subset of questions that
     * have answers.
     */
    private Map<String, List<Question>> questions;
    /**
     * Upper bound only: startQuiz asks min(totalQuestions, usable questions), so three configured
     * with two usable questions asks two.
     */
    private int totalQuestions; // Anzahl der Fragen, die pro Quiz gestellt werden
    /**
     * Pass threshold checked with >=. If it is larger than the number of questions actually asked,
     * the quiz cannot be passed.
     */
    private int requiredCorrectAnswers;
    /**
     * Stored as text and read either as a role id or as a role name, first as an id and then by
     * case-insensitive name.
     */
    private String roleToAssign;
    /**
     * Compared with >= against the running failure count in finishQuiz, so with 3 the third failed
     * quiz triggers the punishment.
     */
    private int maxFailedAttempts; // Anzahl der fehlgeschlagenen Versuche vor Bestrafung
    /**
     * Used when a question has no answer-options value of its own; sendQuestion shows at most this
     * many of the shuffled answers.
     */
    private int answerOptionsPerQuestion; // Standard-Anzahl der Antwortmöglichkeiten pro Frage
    /**
     * Always non-null after a full loadConfig. Its field defaults apply when the punishment
     * section is absent.
     */
    private PunishmentConfig punishment; // Bestrafungs-Konfiguration
    /**
     * Language code to message templates. An empty template string makes most callers use a
     * hard-coded German text.
     */
    private Map<String, MessageConfig> messages; // Nachrichtenformate pro Sprache
    
    // Aktive Quiz-Sitzungen
    private Map<String, QuizSession> activeQuizzes = new ConcurrentHashMap<>();
    /**
     * activeQuizzes, above, holds one running QuizSession per user id; both maps are concurrent
     * because button events and finishQuiz touch them. A count here is only removed by a passed
     * quiz or reload, not after a punishment.
     */
    private Map<String, Integer> failedAttempts = new ConcurrentHashMap<>(); // UserId -> Anzahl fehlgeschlagener Versuche
    
    // Slash-Command Channel-Restrictions
    private Map<String, Boolean> slashCommandChannelRestrictions = new HashMap<>();
    /**
     * Both maps are keyed by slash command name and filled from discord.yml.
     * checkChannelRestriction reads them, and they are cleared before each reload so removed
     * commands lose their restriction.
     */
    private Map<String, String> slashCommandChannelIds = new HashMap<>();

    /**
     * Konfiguration für die Regeln in einer bestimmten Sprache.
     */
    public static class RuleConfig {
        /**
         * Empty strings mean "not configured"; createRulesEmbed and the button handlers test
         * isEmpty and use built-in texts instead.
         */
        public String title = "";
        public String welcome = "";
        /**
         * Filled in YAML order, so a section's list position is the index that /rule remove, edit
         * and show accept.
         */
        public List<RuleSection> sections = new ArrayList<>();
        /**
         * Label for the green confirm button shown under the rules; "Regeln bestätigen" is used
         * when empty.
         */
        public String buttonLabel = "";
        public String buttonConfirm = "";
        /**
         * Reply text when a user clicks confirm while a quiz for them is still running.
         */
        public String quizStarted = "";
    }

    /**
     * Einzelner Regelabschnitt.
     */
    public static class RuleSection {
        /**
         * Both values come from String.valueOf on the YAML map, so a missing key yields the
         * literal text "null".
         */
        public String title;
        public String content;

        public RuleSection(String title, String content) {
            this.title = title;
            this.content = content;
        }
    }

    /**
     * Frage mit Antwortmöglichkeiten.
     */
    public static class Question {
        public String question;
        /**
         * Answers in configuration order. Each quiz shuffles a copy, so this list itself is never
         * reordered.
         */
        public List<Answer> answers = new ArrayList<>();
        /**
         * Null when the YAML has no numeric answer-options; sendQuestion then uses
         * answerOptionsPerQuestion.
         */
        public Integer answerOptions; // Optionale Anzahl der Antwortmöglichkeiten für diese Frage

        public Question(String question) {
            this.question = question;
        }
    }

    /**
     * Antwort zu einer Frage (mit Flag ob richtig oder falsch).
     */
    public static class Answer {
        public String text;
        /**
         * Only a YAML boolean true counts; a missing key or any other value loads as false.
         */
        public boolean correct;

        public Answer(String text, boolean correct) {
            this.text = text;
            this.correct = correct;
        }
    }

    /**
     * Aktive Quiz-Sitzung für einen User.
     */
    public static class QuizSession {
        public String userId;
        /**
         * Shuffled subset chosen by startQuiz; indices into this list are the question indices
         * inside button ids.
         */
        public List<Question> questions;
        /**
         * Index of the question whose buttons are live. handleQuizAnswer rejects clicks carrying
         * any other index, which stops a second answer to the same question.
         */
        public int currentQuestionIndex;
        /**
         * Incremented by handleQuizAnswer for each correct pick and compared with
         * requiredCorrectAnswers in finishQuiz.
         */
        public int correctAnswers;
        /**
         * Collects one entry per wrong pick, holding the question text and the first answer
         * flagged correct.
         */
        public List<WrongAnswer> wrongAnswers = new ArrayList<>();
        public long startTime;
        public String language;
        /**
         * startQuiz passes null here; questions and results are sent through hook instead.
         */
        public SlashCommandInteractionEvent interaction;
        /**
         * Hook of the deferred ephemeral reply to the confirm button; each question and the result
         * are sent as follow-ups through it.
         */
        public InteractionHook hook;
        public boolean hasReplied = false;
        // Zufällig gemischte Antworten für jede Frage (Frage-Index -> gemischte Antworten)
        public Map<String, List<Answer>> shuffledAnswers = new HashMap<>();

        /**
         * shuffledAnswers, declared above, maps the question index as a string, such as "0", to
         * the answers actually shown, so a button's answer index resolves to the same answer it
         * displayed.
         */
        public QuizSession(String userId, List<Question> questions, String language, SlashCommandInteractionEvent interaction, InteractionHook hook) {
            this.userId = userId;
            this.questions = questions;
            this.language = language;
            this.interaction = interaction;
            this.hook = hook;
            this.currentQuestionIndex = 0;
            this.correctAnswers = 0;
            this.startTime = System.currentTimeMillis();
        }
    }

    /**
     * Falsch beantwortete Frage mit richtiger Antwort.
     */
    public static class WrongAnswer {
        public String question;
        /**
         * Empty string when no answer of the question is flagged correct.
         */
        public String correctAnswer;

        public WrongAnswer(String question, String correctAnswer) {
            this.question = question;
            this.correctAnswer = correctAnswer;
        }
    }

    /**
     * Konfiguration für Bestrafungen bei zu vielen Fehlversuchen.
     */
    public static class PunishmentConfig {
        /**
         * Matched by exact string in applyPunishment and finishQuiz; any value other than the four
         * handled types does nothing besides sending the message.
         */
        public String type = "none"; // none, timeout, kick, tempban, ban
        /**
         * Seconds. A timeout uses it directly, and a tempban queues the unban this many seconds
         * after the ban.
         */
        public long duration = 3600; // Dauer in Sekunden (für timeout, tempban)
        /**
         * Seconds, turned into server ticks by multiplying by 20 when the Bukkit scheduler delays
         * the punishment.
         */
        public long delay = 0; // Verzögerung in Sekunden vor der Bestrafung
        /**
         * Language code to reason text. applyPunishment tries the user's language, then
         * defaultLanguage, then a built-in German reason.
         */
        public Map<String, String> reason = new HashMap<>(); // Grund pro Sprache
    }

    /**
     * Nachrichtenkonfiguration für eine Sprache.
     */
    public static class MessageConfig {
        /**
         * Flattened keys: loadConfig reads the language section deeply, so a nested YAML key is
         * stored under its dotted path.
         */
        public Map<String, String> messages = new HashMap<>();

        /**
         * Never returns null. Callers treat the empty string as "not set" when they choose a
         * fallback text.
         */
        public String get(String key) {
            return messages.getOrDefault(key, "");
        }
    }

    /**
     * Konstruktor für DiscordRulesBotManager.
     * 
     * @param plugin Die BanMenu Plugin-Instanz
     * @param jda Die JDA-Instanz des Discord Bots
     */
    public DiscordRulesBotManager(BanMenu plugin, JDA jda) {
        // The plugin is stored before loadConfig because loadConfig reads every setting through
        // it.
        this.plugin = plugin;
        this.jda = jda;
        // Starts disabled so that any early return in loadConfig leaves the bot off.
        this.enabled = false;
        
        // Lade Konfiguration
        loadConfig();
    }

    /**
     * Lädt die Konfiguration aus discord.yml und discord_rules_bot.yml.
     */
    private void loadConfig() {
        // Prüfe ob Discord-Bot-Modul aktiviert ist
        if (!plugin.getConfigManager().getConfigBoolean("modules.discord")) {
            // Both module switches must be on; with either off, nothing else is read and the
            // fields keep their previous or null values.
            this.enabled = false;
            return;
        }

        // Prüfe ob Discord-Rules-Bot aktiviert ist
        if (!plugin.getConfigManager().getConfigBoolean("modules.discord-rules-bot")) {
            this.enabled = false;
            return;
        }

        // Assumes the config manager is a SpigotConfigManager; the cast fails with
        // ClassCastException otherwise.
        FileConfiguration discordConfig = ((SpigotConfigManager) plugin.getConfigManager()).getDiscordConfig();
        // The empty default makes a missing key fall into the warning branch below.
        this.rulesChannelId = discordConfig.getString("channels.rules-channel-id", "");
        // Read before the channel check so the disabled reply text is known even when loading
        // stops there.
        this.rulesBotDisabledMessage = discordConfig.getString("messages.rules-bot-disabled", "❌ Der Rules Bot ist aktuell deaktiviert!");

        // Prüfe ob Rules-Channel-ID konfiguriert ist
        if (rulesChannelId == null || rulesChannelId.isEmpty()) {
            // Without a channel id nothing else is loaded and the bot stays disabled.
            plugin.getLogger().warning("Discord Rules Bot ist aktiviert, aber rules-channel-id fehlt in discord.yml!");
            this.enabled = false;
            return;
        }

        // Lade Konfiguration aus discord_rules_bot.yml
        FileConfiguration rulesBotConfig = ((SpigotConfigManager) plugin.getConfigManager()).getDiscordRulesBotConfig();
        
        // The language used whenever a requested language has no rules, questions or messages.
        this.defaultLanguage = rulesBotConfig.getString("default-language", "de");
        this.serverName = rulesBotConfig.getString("server-name", "Server");
        this.requiredPermission = rulesBotConfig.getString("required-permission", "Administrator");
        // No default, so the field is null when the key is missing.
        this.rulesMessageId = rulesBotConfig.getString("rules-message-id");

        // Lade Willkommens-Text
        welcomeTexts = new HashMap<>();
        // Each direct child key of welcome-text is a language code; the value is read by its full
        // path.
        ConfigurationSection welcomeSection = rulesBotConfig.getConfigurationSection("welcome-text");
        if (welcomeSection != null) {
            for (String lang : welcomeSection.getKeys(false)) {
                // A language key whose value is not text is read as the empty string.
                welcomeTexts.put(lang, rulesBotConfig.getString("welcome-text." + lang, ""));
            }
        }

        // Lade Regeln
        rules = new HashMap<>();
        // Each direct child of rules is a language code holding title, welcome, button texts and a
        // sections list.
        ConfigurationSection rulesSection = rulesBotConfig.getConfigurationSection("rules");
        if (rulesSection != null) {
            for (String lang : rulesSection.getKeys(false)) {
                // A fresh RuleConfig per language, so a reload drops anything removed from the
                // file.
                RuleConfig ruleConfig = new RuleConfig();
                ruleConfig.title = rulesBotConfig.getString("rules." + lang + ".title", "");
                ruleConfig.welcome = rulesBotConfig.getString("rules." + lang + ".welcome", "");
                ruleConfig.buttonLabel = rulesBotConfig.getString("rules." + lang + ".button-label", "");
                ruleConfig.buttonConfirm = rulesBotConfig.getString("rules." + lang + ".button-confirm", "");
                ruleConfig.quizStarted = rulesBotConfig.getString("rules." + lang + ".quiz-started", "");

                // Sections are a YAML list of maps with title and content; list entries that are
                // not maps are skipped.
                List<?> sectionsList = rulesBotConfig.getList("rules." + lang + ".sections");
                if (sectionsList != null) {
                    for (Object sectionObj : sectionsList) {
                        if (sectionObj instanceof Map) {
                            // Unchecked cast; the instanceof test above only guarantees a Map, not
                            // its key and value types.
                            Map<String, Object> sectionMap = (Map<String, Object>) sectionObj;
                            String title = String.valueOf(sectionMap.get("title"));
                            String content = String.valueOf(sectionMap.get("content"));
                            ruleConfig.sections.add(new RuleSection(title, content));
                        }
                    }
                }

                // Stored even with zero sections; createRulesEmbed then shows a placeholder field.
                rules.put(lang, ruleConfig);
            }
        }

        // Lade Fragen
        questions = new HashMap<>();
        // questions.<lang> is a list of maps holding question, optional answer-options and an
        // answers list.
        ConfigurationSection questionsSection = rulesBotConfig.getConfigurationSection("questions");
        if (questionsSection != null) {
            for (String lang : questionsSection.getKeys(false)) {
                List<Question> questionList = new ArrayList<>();
                // A language key that is not a list loads as an empty question list.
                List<?> questionsList = rulesBotConfig.getList("questions." + lang);
                if (questionsList != null) {
                    for (Object questionObj : questionsList) {
                        if (questionObj instanceof Map) {
                            Map<String, Object> questionMap = (Map<String, Object>) questionObj;
                            // A missing question key becomes the literal text "null" through
                            // String.valueOf.
                            String questionText = String.valueOf(questionMap.get("question"));
                            Question question = new Question(questionText);
                            
                            // Lade optionale answer-options für diese Frage
                            if (questionMap.containsKey("answer-options")) {
                                // Only numeric values are taken, cut to int; handleQuestionAdd
                                // stores a long, which is accepted the same way.
                                Object answerOptionsObj = questionMap.get("answer-options");
                                if (answerOptionsObj instanceof Number) {
                                    question.answerOptions = ((Number) answerOptionsObj).intValue();
                                }
                            }

                            // The answers value is cast to a list, and a missing key yields null,
                            // so the question keeps no answers.
                            List<?> answersList = (List<?>) questionMap.get("answers");
                            if (answersList != null) {
                                for (Object answerObj : answersList) {
                                    if (answerObj instanceof Map) {
                                        Map<String, Object> answerMap = (Map<String, Object>) answerObj;
                                        String answerText = String.valueOf(answerMap.get("text"));
                                        // Boolean.TRUE.equals treats a missing or non-boolean
                                        // correct value as false without throwing.
                                        boolean correct = Boolean.TRUE.equals(answerMap.get("correct"));
                                        question.answers.add(new Answer(answerText, correct));
                                    }
                                }
                            }

                            // Questions without answers are kept here; startQuiz filters them out
                            // when it picks questions.
                            questionList.add(question);
                        }
                    }
                }
                // Every language key gets an entry, even an empty list, which makes startQuiz fall
                // back to defaultLanguage.
                questions.put(lang, questionList);
            }
        }

        // Defaults: 3 questions asked, 3 correct required, 3 failures allowed and 4 answer options
        // shown.
        this.totalQuestions = rulesBotConfig.getInt("total-questions", 3);
        this.requiredCorrectAnswers = rulesBotConfig.getInt("required-correct-answers", 3);
        this.roleToAssign = rulesBotConfig.getString("role-to-assign", "");
        this.maxFailedAttempts = rulesBotConfig.getInt("max-failed-attempts", 3);
        this.answerOptionsPerQuestion = rulesBotConfig.getInt("answer-options-per-question", 4);

        // Lade Bestrafungs-Konfiguration
        punishment = new PunishmentConfig();
        // Without a punishment section, the PunishmentConfig defaults apply: type none, 3600
        // seconds and no delay.
        ConfigurationSection punishmentSection = rulesBotConfig.getConfigurationSection("punishment");
        if (punishmentSection != null) {
            this.punishment.type = rulesBotConfig.getString("punishment.type", "none");
            this.punishment.duration = rulesBotConfig.getLong("punishment.duration", 3600);
            this.punishment.delay = rulesBotConfig.getLong("punishment.delay", 0);
            // Lade Grund pro Sprache
            ConfigurationSection reasonSection = rulesBotConfig.getConfigurationSection("punishment.reason");
            if (reasonSection != null) {
                for (String lang : reasonSection.getKeys(false)) {
                    // Reasons per language, read by full path so that a non-text value becomes the
                    // empty string.
                    this.punishment.reason.put(lang, rulesBotConfig.getString("punishment.reason." + lang, ""));
                }
            }
        }

        // Lade Nachrichtenkonfiguration
        messages = new HashMap<>();
        // Each child of messages is a language code whose keys become the template names read
        // through MessageConfig.get.
        ConfigurationSection messagesSection = rulesBotConfig.getConfigurationSection("messages");
        if (messagesSection != null) {
            for (String lang : messagesSection.getKeys(false)) {
                MessageConfig messageConfig = new MessageConfig();
                ConfigurationSection langMessages = messagesSection.getConfigurationSection(lang);
                if (langMessages != null) {
                    // getKeys(true) walks nested keys too; a key whose getString is null is
                    // skipped.
                    for (String key : langMessages.getKeys(true)) {
                        String value = langMessages.getString(key);
                        if (value != null) {
                            messageConfig.messages.put(key, value);
                        }
                    }
                }
                // An empty MessageConfig still shadows the default-language one, because callers
                // only fall back when the map lookup returns null.
                messages.put(lang, messageConfig);
            }
        }

        // Lade Slash-Command-Channel-Restrictions
        slashCommandChannelRestrictions.clear();
        slashCommandChannelIds.clear();
        ConfigurationSection slashCommandsSection = discordConfig.getConfigurationSection("slash-commands");
        if (slashCommandsSection != null) {
            for (String commandName : slashCommandsSection.getKeys(false)) {
                ConfigurationSection commandSection = slashCommandsSection.getConfigurationSection(commandName);
                if (commandSection != null) {
                    // This local is the per-command restriction flag and shadows the field that
                    // switches the whole bot.
                    boolean enabled = commandSection.getBoolean("enabled", false);
                    // An empty channel id with the flag on leaves the command usable everywhere,
                    // as checkChannelRestriction shows.
                    String channelId = commandSection.getString("channel-id", "");
                    slashCommandChannelRestrictions.put(commandName, enabled);
                    slashCommandChannelIds.put(commandName, channelId);
                }
            }
        }

        // Reached only after all settings have loaded; this is the one place that enables the bot.
        this.enabled = true;
    }

    /**
     * Prüft ob der Discord Rules Bot aktiviert ist.
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Lädt die Konfiguration neu.
     */
    public void reload() {
        // Clearing drops running quizzes, so a later answer click from such a user gets the "no
        // active quiz" reply.
        this.activeQuizzes.clear();
        this.failedAttempts.clear(); // Fehlversuche zurücksetzen
        // Both maps are cleared before loadConfig so that stale counts never meet changed limits
        // such as maxFailedAttempts.
        loadConfig();
        
        // A reload that ends disabled neither logs commands nor touches the permanent rules
        // message.
        if (enabled) {
            // Slash Commands protokollieren
            registerSlashCommands();
            // Permanente Regel-Nachricht aktualisieren
            updatePermanentRulesMessage();
        }
    }

    /**
     * Prüft ob ein User Administrator-Rechte hat.
     * 
     * Berechtigung wird geprüft:
     * 1. User ist Server-Administrator (hasPermission(ADMINISTRATOR))
     * 2. User hat die konfigurierte Berechtigung (z.B. MANAGE_SERVER)
     * 
     * Diese Prüfung wird vor ALLEN Rules-Bot Slash Commands verwendet!
     */
    private boolean isAdmin(Member member) {
        // getMember is null for interactions outside a guild, so such commands are refused.
        if (member == null) return false;
        
        // Prüfe ob User Administrator ist
        if (member.hasPermission(net.dv8tion.jda.api.Permission.ADMINISTRATOR)) {
            return true;
        }
        
        // Prüfe ob User die konfigurierte Berechtigung hat
        net.dv8tion.jda.api.Permission permission = getPermissionFromString(requiredPermission);
        if (permission != null && member.hasPermission(permission)) {
            return true;
        }
        
        return false;
    }

    /**
     * Konvertiert einen String in eine Permission.
     */
    private net.dv8tion.jda.api.Permission getPermissionFromString(String permissionStr) {
        try {
            // Upper-casing lets the config use any case: "manage_server" and "MANAGE_SERVER" both
            // give Permission.MANAGE_SERVER.
            return net.dv8tion.jda.api.Permission.valueOf(permissionStr.toUpperCase());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Normalisiert eine Antwort für den Vergleich (lowercase, trim, ohne Satzzeichen, einfache Leerzeichen).
     */
    private String normalizeAnswer(String answer) {
        // Lowercases, trims, strips the characters . , ! ? and collapses whitespace runs; "Keine
        // Werbung!" becomes "keine werbung".
        return answer.toLowerCase().trim().replaceAll("[.,!?]", "").replaceAll("\\s+", " ");
    }

    /**
     * Vergleicht zwei Antworten (normalisiert).
     * 
     * @param userAnswer Antwort des Benutzers
     * @param correctAnswer Korrekte Antwort
     * @return true wenn die Antworten übereinstimmen, false sonst
     */
    private boolean isAnswerCorrect(String userAnswer, String correctAnswer) {
        // Both sides go through the same normalization, so only case, these punctuation marks and
        // spacing differences are ignored.
        return normalizeAnswer(userAnswer).equals(normalizeAnswer(correctAnswer));
    }

    /**
     * Fisher-Yates Shuffle für Listen (mischt Antworten zufällig).
     * 
     * @param list Quelle-Liste
     * @param <T> Typ der Liste
     * @return Neue gemischte Liste
     */
    private <T> List<T> shuffleList(List<T> list) {
        // Works on a copy, so the question's own answer list keeps its configured order.
        List<T> shuffled = new ArrayList<>(list);
        java.util.Random random = new java.util.Random();
        // Walks from the last position down to 1 and swaps each with a random position at or
        // before it; for three items i takes 2 then 1, j is drawn from 0..2 and then from 0..1.
        for (int i = shuffled.size() - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            T temp = shuffled.get(i);
            shuffled.set(i, shuffled.get(j));
            shuffled.set(j, temp);
        }
        return shuffled;
    }

    /**
     * Gibt die Slash Command Data für alle Rules-Bot Commands zurück.
     * 
     * Die Administrator-Prüfung erfolgt im Handler via isAdmin()-Check.
     */
    public List<net.dv8tion.jda.api.interactions.commands.build.SlashCommandData> getSlashCommandDataList() {
        // Builds the six command definitions; handleConfigSet and the other handlers look up
        // options by the option names chosen here, so a rename must change both sides.
        List<net.dv8tion.jda.api.interactions.commands.build.SlashCommandData> commands = new ArrayList<>();
        
        // /rule Command
        net.dv8tion.jda.api.interactions.commands.build.OptionData spracheOption = new net.dv8tion.jda.api.interactions.commands.build.OptionData(
                net.dv8tion.jda.api.interactions.commands.OptionType.STRING, "sprache", "Sprache (de oder en)", true)
                .addChoice("Deutsch", "de")
                .addChoice("English", "en");
        
        // spracheOption is required and limited to de and en, so the handlers' fallback to
        // defaultLanguage is not reached for these subcommands.
        net.dv8tion.jda.api.interactions.commands.build.SlashCommandData ruleCommand = Commands.slash("rule", "Verwaltet Serverregeln")
            .addSubcommands(
                new net.dv8tion.jda.api.interactions.commands.build.SubcommandData("add", "Fügt eine neue Regel hinzu")
                    .addOptions(spracheOption)
                    .addOption(net.dv8tion.jda.api.interactions.commands.OptionType.STRING, "titel", "Titel der Regel", true)
                    .addOption(net.dv8tion.jda.api.interactions.commands.OptionType.STRING, "inhalt", "Inhalt der Regel", true),
                new net.dv8tion.jda.api.interactions.commands.build.SubcommandData("remove", "Entfernt eine Regel")
                    .addOptions(spracheOption)
                    .addOption(net.dv8tion.jda.api.interactions.commands.OptionType.INTEGER, "index", "Index der Regel (beginnend bei 0)", true),
                new net.dv8tion.jda.api.interactions.commands.build.SubcommandData("list", "Listet alle Regeln auf")
                    .addOptions(spracheOption),
                new net.dv8tion.jda.api.interactions.commands.build.SubcommandData("edit", "Bearbeitet eine Regel")
                    .addOptions(spracheOption)
                    .addOption(net.dv8tion.jda.api.interactions.commands.OptionType.INTEGER, "index", "Index der Regel (beginnend bei 0)", true)
                    .addOption(net.dv8tion.jda.api.interactions.commands.OptionType.STRING, "titel", "Neuer Titel der Regel (optional)", false)
                    .addOption(net.dv8tion.jda.api.interactions.commands.OptionType.STRING, "inhalt", "Neuer Inhalt der Regel (optional)", false),
                new net.dv8tion.jda.api.interactions.commands.build.SubcommandData("show", "Zeigt den Inhalt einer Regel an")
                    .addOptions(spracheOption)
                    .addOption(net.dv8tion.jda.api.interactions.commands.OptionType.INTEGER, "index", "Index der Regel (beginnend bei 0)", true)
            );
        
        // /question Command
        net.dv8tion.jda.api.interactions.commands.build.OptionData answerOptionsOption = new net.dv8tion.jda.api.interactions.commands.build.OptionData(
                net.dv8tion.jda.api.interactions.commands.OptionType.INTEGER, "answeroptions", "Anzahl der Antwortmöglichkeiten (optional)", false)
                .setMinValue(2);
        
        // answeroptions has a minimum of 2 and is optional; when it is absent, handleQuestionAdd
        // stores no answer-options key.
        net.dv8tion.jda.api.interactions.commands.build.SlashCommandData questionCommand = Commands.slash("question", "Verwaltet Quiz-Fragen")
            .addSubcommands(
                new net.dv8tion.jda.api.interactions.commands.build.SubcommandData("add", "Fügt eine neue Frage hinzu")
                    .addOptions(spracheOption)
                    .addOption(net.dv8tion.jda.api.interactions.commands.OptionType.STRING, "frage", "Die Frage", true)
                    .addOptions(answerOptionsOption),
                new net.dv8tion.jda.api.interactions.commands.build.SubcommandData("remove", "Entfernt eine Frage")
                    .addOptions(spracheOption)
                    .addOption(net.dv8tion.jda.api.interactions.commands.OptionType.INTEGER, "index", "Index der Frage (beginnend bei 0)", true),
                new net.dv8tion.jda.api.interactions.commands.build.SubcommandData("list", "Listet alle Fragen auf")
                    .addOptions(spracheOption),
                new net.dv8tion.jda.api.interactions.commands.build.SubcommandData("edit", "Bearbeitet eine Frage")
                    .addOptions(spracheOption)
                    .addOption(net.dv8tion.jda.api.interactions.commands.OptionType.INTEGER, "index", "Index der Frage (beginnend bei 0)", true)
                    .addOption(net.dv8tion.jda.api.interactions.commands.OptionType.STRING, "frage", "Neue Frage (optional)", false)
                    .addOptions(answerOptionsOption)
            );
        
        // /answer Command
        net.dv8tion.jda.api.interactions.commands.build.SlashCommandData answerCommand = Commands.slash("answer", "Verwaltet Antworten zu Fragen")
            .addSubcommands(
                new net.dv8tion.jda.api.interactions.commands.build.SubcommandData("add", "Fügt eine Antwort zu einer Frage hinzu")
                    .addOptions(spracheOption)
                    .addOption(net.dv8tion.jda.api.interactions.commands.OptionType.INTEGER, "fragenindex", "Index der Frage (beginnend bei 0)", true)
                    .addOption(net.dv8tion.jda.api.interactions.commands.OptionType.STRING, "antwort", "Die Antwort", true)
                    .addOption(net.dv8tion.jda.api.interactions.commands.OptionType.BOOLEAN, "richtig", "Ist diese Antwort richtig?", true),
                new net.dv8tion.jda.api.interactions.commands.build.SubcommandData("remove", "Entfernt eine Antwort von einer Frage")
                    .addOptions(spracheOption)
                    .addOption(net.dv8tion.jda.api.interactions.commands.OptionType.INTEGER, "fragenindex", "Index der Frage (beginnend bei 0)", true)
                    .addOption(net.dv8tion.jda.api.interactions.commands.OptionType.INTEGER, "antwortindex", "Index der Antwort (beginnend bei 0)", true),
                new net.dv8tion.jda.api.interactions.commands.build.SubcommandData("edit", "Bearbeitet eine Antwort")
                    .addOptions(spracheOption)
                    .addOption(net.dv8tion.jda.api.interactions.commands.OptionType.INTEGER, "fragenindex", "Index der Frage (beginnend bei 0)", true)
                    .addOption(net.dv8tion.jda.api.interactions.commands.OptionType.INTEGER, "antwortindex", "Index der Antwort (beginnend bei 0)", true)
                    .addOption(net.dv8tion.jda.api.interactions.commands.OptionType.STRING, "antwort", "Neue Antwort (optional)", false)
                    .addOption(net.dv8tion.jda.api.interactions.commands.OptionType.BOOLEAN, "richtig", "Ist diese Antwort richtig? (optional)", false)
            );
        
        // /config Command
        net.dv8tion.jda.api.interactions.commands.build.OptionData requiredAnswersOption = new net.dv8tion.jda.api.interactions.commands.build.OptionData(
                net.dv8tion.jda.api.interactions.commands.OptionType.INTEGER, "anzahl", "Anzahl der benötigten richtigen Antworten", true)
                .setMinValue(1);
        
        // Several subcommands share the option name "anzahl"; each subcommand carries only one of
        // them, so handleConfigSet reads it by that name.
        net.dv8tion.jda.api.interactions.commands.build.OptionData maxFailedAttemptsOption = new net.dv8tion.jda.api.interactions.commands.build.OptionData(
                net.dv8tion.jda.api.interactions.commands.OptionType.INTEGER, "anzahl", "Anzahl der fehlgeschlagenen Versuche vor Bestrafung", true)
                .setMinValue(1);
        
        // A minimum of 1 keeps every quiz asking at least one question as long as usable questions
        // exist.
        net.dv8tion.jda.api.interactions.commands.build.OptionData totalQuestionsOption = new net.dv8tion.jda.api.interactions.commands.build.OptionData(
                net.dv8tion.jda.api.interactions.commands.OptionType.INTEGER, "anzahl", "Anzahl der gestellten Fragen", true)
                .setMinValue(1);
        
        // At least two answer buttons per question by default.
        net.dv8tion.jda.api.interactions.commands.build.OptionData answerOptionsPerQuestionOption = new net.dv8tion.jda.api.interactions.commands.build.OptionData(
                net.dv8tion.jda.api.interactions.commands.OptionType.INTEGER, "anzahl", "Anzahl der Antwortmöglichkeiten", true)
                .setMinValue(2);
        
        // The choice values must match the case labels in applyPunishment and the "none" checks in
        // finishQuiz and handleConfigShow.
        net.dv8tion.jda.api.interactions.commands.build.OptionData punishmentTypeOption = new net.dv8tion.jda.api.interactions.commands.build.OptionData(
                net.dv8tion.jda.api.interactions.commands.OptionType.STRING, "typ", "Art der Bestrafung", true)
                .addChoice("Keine", "none")
                .addChoice("Timeout", "timeout")
                .addChoice("Kick", "kick")
                .addChoice("Tempban", "tempban")
                .addChoice("Ban", "ban");
        
        // Optional, so handleConfigSet keeps the stored duration when it is absent.
        net.dv8tion.jda.api.interactions.commands.build.OptionData punishmentDurationOption = new net.dv8tion.jda.api.interactions.commands.build.OptionData(
                net.dv8tion.jda.api.interactions.commands.OptionType.INTEGER, "dauer", "Dauer in Sekunden (für Timeout/Tempban)", false)
                .setMinValue(1);
        
        // Option name with an umlaut; handleConfigSet reads it with exactly the same spelling.
        net.dv8tion.jda.api.interactions.commands.build.OptionData punishmentDelayOption = new net.dv8tion.jda.api.interactions.commands.build.OptionData(
                net.dv8tion.jda.api.interactions.commands.OptionType.INTEGER, "verzögerung", "Verzögerung in Sekunden vor der Bestrafung", false)
                .setMinValue(0);
        
        // Only show has no options; every other subcommand is routed to handleConfigSet by name.
        net.dv8tion.jda.api.interactions.commands.build.SlashCommandData configCommand = Commands.slash("config", "Verwaltet Bot-Einstellungen")
            .addSubcommands(
                new net.dv8tion.jda.api.interactions.commands.build.SubcommandData("rule-title", "Setzt den Titel der Regeln")
                    .addOptions(spracheOption)
                    .addOption(net.dv8tion.jda.api.interactions.commands.OptionType.STRING, "titel", "Titel der Regeln", true),
                new net.dv8tion.jda.api.interactions.commands.build.SubcommandData("rule-welcome", "Setzt die Willkommensnachricht")
                    .addOptions(spracheOption)
                    .addOption(net.dv8tion.jda.api.interactions.commands.OptionType.STRING, "nachricht", "Willkommensnachricht", true),
                new net.dv8tion.jda.api.interactions.commands.build.SubcommandData("welcome-text", "Setzt den Willkommens-Text für die permanente Regel-Nachricht")
                    .addOptions(spracheOption)
                    .addOption(net.dv8tion.jda.api.interactions.commands.OptionType.STRING, "text", "Willkommens-Text", true),
                new net.dv8tion.jda.api.interactions.commands.build.SubcommandData("server-name", "Setzt den Server-Namen")
                    .addOption(net.dv8tion.jda.api.interactions.commands.OptionType.STRING, "name", "Name des Servers", true),
                new net.dv8tion.jda.api.interactions.commands.build.SubcommandData("role", "Setzt die Rolle, die nach erfolgreichem Quiz zugewiesen wird")
                    .addOption(net.dv8tion.jda.api.interactions.commands.OptionType.STRING, "rolle", "Name der Rolle", true),
                new net.dv8tion.jda.api.interactions.commands.build.SubcommandData("required-answers", "Setzt die Anzahl der benötigten richtigen Antworten")
                    .addOptions(requiredAnswersOption),
                new net.dv8tion.jda.api.interactions.commands.build.SubcommandData("max-failed-attempts", "Setzt die maximale Anzahl fehlgeschlagener Versuche vor Bestrafung")
                    .addOptions(maxFailedAttemptsOption),
                new net.dv8tion.jda.api.interactions.commands.build.SubcommandData("total-questions", "Setzt die Anzahl der gestellten Fragen")
                    .addOptions(totalQuestionsOption),
                new net.dv8tion.jda.api.interactions.commands.build.SubcommandData("answer-options", "Setzt die Standard-Anzahl der Antwortmöglichkeiten pro Frage")
                    .addOptions(answerOptionsPerQuestionOption),
                new net.dv8tion.jda.api.interactions.commands.build.SubcommandData("punishment", "Konfiguriert die Bestrafung bei zu vielen Fehlversuchen")
                    .addOptions(punishmentTypeOption)
                    .addOptions(punishmentDurationOption)
                    .addOptions(punishmentDelayOption)
                    .addOption(net.dv8tion.jda.api.interactions.commands.OptionType.STRING, "grund", "Grund für die Bestrafung", false),
                new net.dv8tion.jda.api.interactions.commands.build.SubcommandData("default-language", "Setzt die Standard-Sprache")
                    .addOptions(spracheOption),
                new net.dv8tion.jda.api.interactions.commands.build.SubcommandData("show", "Zeigt alle aktuellen Einstellungen")
            );
        
        // /message Command
        net.dv8tion.jda.api.interactions.commands.build.OptionData messageTypeOption = new net.dv8tion.jda.api.interactions.commands.build.OptionData(
                net.dv8tion.jda.api.interactions.commands.OptionType.STRING, "typ", "Typ der Nachricht", true)
                .addChoice("Willkommensnachricht", "welcomeMessage")
                .addChoice("Fragen-Titel", "questionTitle")
                .addChoice("Fragen-Footer", "questionFooter")
                .addChoice("Richtige Antwort (Titel)", "correctAnswer")
                .addChoice("Richtige Antwort (Beschreibung)", "correctDescription")
                .addChoice("Falsche Antwort (Titel)", "wrongAnswer")
                .addChoice("Falsche Antwort (Beschreibung)", "wrongDescription")
                .addChoice("Erfolg (Titel)", "successTitle")
                .addChoice("Erfolg (Beschreibung)", "successDescription")
                .addChoice("Fehlschlag (Titel)", "failTitle")
                .addChoice("Fehlschlag (Beschreibung)", "failDescription")
                .addChoice("Bestrafung (Titel)", "punishmentTitle")
                .addChoice("Bestrafung Timeout", "punishmentTimeout")
                .addChoice("Bestrafung Kick", "punishmentKick")
                .addChoice("Bestrafung Tempban", "punishmentTempban")
                .addChoice("Bestrafung Ban", "punishmentBan")
                .addChoice("Bestrafung Grund", "punishmentReason");
        
        // The choice values become keys under messages.<lang>, the same template names
        // sendQuestion, finishQuiz and applyPunishment read.
        net.dv8tion.jda.api.interactions.commands.build.SlashCommandData messageCommand = Commands.slash("message", "Verwaltet Bot-Nachrichten")
            .addSubcommands(
                new net.dv8tion.jda.api.interactions.commands.build.SubcommandData("set", "Setzt eine Nachricht")
                    .addOptions(spracheOption)
                    .addOptions(messageTypeOption)
                    .addOption(net.dv8tion.jda.api.interactions.commands.OptionType.STRING, "nachricht", "Die Nachricht (Platzhalter verfügbar)", true),
                new net.dv8tion.jda.api.interactions.commands.build.SubcommandData("show", "Zeigt eine Nachricht an")
                    .addOptions(spracheOption)
                    .addOptions(messageTypeOption),
                new net.dv8tion.jda.api.interactions.commands.build.SubcommandData("list", "Listet alle Nachrichten auf")
                    .addOptions(spracheOption)
            );
        
        // /punishment-reason Command
        net.dv8tion.jda.api.interactions.commands.build.OptionData spracheOptionOptional = new net.dv8tion.jda.api.interactions.commands.build.OptionData(
                net.dv8tion.jda.api.interactions.commands.OptionType.STRING, "sprache", "Sprache (de oder en)", false)
                .addChoice("Deutsch", "de")
                .addChoice("English", "en");
        
        // show takes an optional language, unlike set, so handlePunishmentReasonCommand falls back
        // to defaultLanguage there.
        net.dv8tion.jda.api.interactions.commands.build.SlashCommandData punishmentReasonCommand = Commands.slash("punishment-reason", "Verwaltet den Bestrafungs-Grund")
            .addSubcommands(
                new net.dv8tion.jda.api.interactions.commands.build.SubcommandData("set", "Setzt den Bestrafungs-Grund")
                    .addOptions(spracheOption)
                    .addOption(net.dv8tion.jda.api.interactions.commands.OptionType.STRING, "grund", "Grund für die Bestrafung", true),
                new net.dv8tion.jda.api.interactions.commands.build.SubcommandData("show", "Zeigt den Bestrafungs-Grund an")
                    .addOptions(spracheOptionOptional)
            );
        
        // The order here is the order in which the commands are listed and logged.
        commands.add(ruleCommand);
        commands.add(questionCommand);
        commands.add(answerCommand);
        commands.add(configCommand);
        commands.add(messageCommand);
        commands.add(punishmentReasonCommand);
        
        return commands;
    }

    /**
     * Veraltet und ohne Funktion.
     * 
     * @param guild Die Guild
     * @param commands Die zu registrierenden Commands
     * @param retryCount Anzahl der verbleibenden Versuche
     */
    @Deprecated
    private void registerRulesBotCommandsForGuild(Guild guild, List<? extends net.dv8tion.jda.api.interactions.commands.build.CommandData> commands, int retryCount) {
        // Diese Methode ist veraltet und wird nicht mehr verwendet.
    }

    /**
     * Protokolliert die Rules-Bot Slash Commands.
     * 
     * Diese Methode registriert NICHTS selbst; die Commands werden zusammen
     * mit allen anderen Commands registriert. Die isAdmin()-Prüfung in den
     * Handlern stellt sicher, dass nur Admins die Commands nutzen können.
     */
    public void registerSlashCommands() {
        // The bot runs without these log lines when JDA is missing.
        if (jda == null) {
            plugin.getLogger().warning("Rules Bot Slash Commands können nicht registriert werden: jda=" + (jda != null));
            return;
        }
        
        plugin.getLogger().info("Starte Registrierung der Rules Bot Slash Commands...");
        
        try {
            // Guild list as currently cached by JDA; an empty list only produces a warning.
            List<Guild> guilds = jda.getGuilds();
            if (guilds.isEmpty()) {
                plugin.getLogger().warning("Bot ist in keiner Guild!");
                return;
            }
            
            // Builds the command definitions only to log their count and names; no command is sent
            // to Discord here.
            List<net.dv8tion.jda.api.interactions.commands.build.SlashCommandData> commands = getSlashCommandDataList();
            plugin.getLogger().info("Registriere " + commands.size() + " Rules Bot Slash Commands: " + 
                commands.stream().map(c -> c.getName()).collect(java.util.stream.Collectors.joining(", ")));
            plugin.getLogger().info("Rules Bot Slash Commands werden zusammen mit allen anderen Commands global registriert.");
            plugin.getLogger().info("Die folgenden Commands werden registriert: /rule, /question, /answer, /config, /message, /punishment-reason");
        } catch (Exception e) {
            plugin.getLogger().warning("Fehler beim Registrieren der Slash Commands: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Aktualisiert die permanente Regel-Nachricht im Rules-Channel.
     */
    public void updatePermanentRulesMessage() {
        // Needs a complete configuration and a live connection, otherwise it does nothing.
        if (!enabled || jda == null) return;

        // Looked up from JDA's cache by id; an id of an unknown or non-text channel gives null.
        TextChannel channel = jda.getTextChannelById(rulesChannelId);
        if (channel == null) {
            plugin.getLogger().warning("Rules-Channel nicht gefunden!");
            return;
        }

        // Erstelle Willkommensnachricht
        String welcomeTextDe = welcomeTexts.getOrDefault("de", "Willkommen auf dem Server!\n\nBitte lies die Regeln sorgfältig durch und bestätige sie, indem du unten auf den entsprechenden Button klickst.");
        String welcomeTextEn = welcomeTexts.getOrDefault("en", "Welcome to the server!\n\nPlease read the rules carefully and confirm them by clicking the corresponding button below.");
        
        // One embed shows both languages, so a single public message serves every user.
        EmbedBuilder embed = new EmbedBuilder()
                .setTitle("📜 Serverregeln / Server Rules")
                .setDescription("**🇩🇪 Deutsch**\n" + welcomeTextDe + "\n\n**🇬🇧 English**\n" + welcomeTextEn)
                .setColor(0x5865F2)
                .setTimestamp(Instant.now());

        // Erstelle Buttons für beide Sprachen
        List<Button> buttons = Arrays.asList(
                Button.of(ButtonStyle.PRIMARY, "select_lang_de", "🇩🇪 Deutsche Regeln"),
                Button.of(ButtonStyle.PRIMARY, "select_lang_en", "🇬🇧 English Rules")
        );

        // The two buttons carry ids select_lang_de and select_lang_en, which onButtonInteraction
        // matches exactly; the same embed and buttons are reused for editing and for creating.
        MessageCreateBuilder messageBuilder = new MessageCreateBuilder();
        messageBuilder.setEmbeds(embed.build());
        messageBuilder.setComponents(ActionRow.of(buttons));
        MessageCreateData message = messageBuilder.build();

        // Versuche bestehende Nachricht zu aktualisieren
        if (rulesMessageId != null && !rulesMessageId.isEmpty()) {
            // Only a synchronous exception lands in the catch; a failed lookup is handled by the
            // failure callback of queue.
            try {
                // Existing message found: edit it in place. Not found or deleted: send a new one
                // and store its id so later updates edit it.
                channel.retrieveMessageById(rulesMessageId).queue(
                    msg -> {
                        // A separate edit payload is built because an existing message is edited
                        // with MessageEditData, not MessageCreateData.
                        MessageEditBuilder editBuilder = new MessageEditBuilder();
                        editBuilder.setEmbeds(embed.build());
                        editBuilder.setComponents(ActionRow.of(buttons));
                        msg.editMessage(editBuilder.build()).queue();
                        plugin.getLogger().info("Permanente Regel-Nachricht aktualisiert!");
                    },
                    failure -> {
                        // Nachricht nicht gefunden, erstelle neue
                        channel.sendMessage(message).queue(newMsg -> {
                            // The id is stored only after Discord confirms the send, inside the
                            // async callback.
                            saveRulesMessageId(newMsg.getId());
                            plugin.getLogger().info("Neue permanente Regel-Nachricht erstellt!");
                        });
                    }
                );
            } catch (Exception e) {
                plugin.getLogger().warning("Fehler beim Aktualisieren der permanenten Regel-Nachricht: " + e.getMessage());
            }
        } else {
            // Erstelle neue Nachricht
            channel.sendMessage(message).queue(newMsg -> {
                // First run, or an empty id: the new message id is stored so that the next update
                // edits this message.
                saveRulesMessageId(newMsg.getId());
                plugin.getLogger().info("Permanente Regel-Nachricht erstellt!");
            });
        }
    }

    /**
     * Speichert die Regeln-Nachricht-ID in die discord_rules_bot.yml.
     */
    private void saveRulesMessageId(String messageId) {
        // Writes into the in-memory YAML tree and saves; the field is updated directly because
        // loadConfig is not called here.
        FileConfiguration rulesBotConfig = ((SpigotConfigManager) plugin.getConfigManager()).getDiscordRulesBotConfig();
        rulesBotConfig.set("rules-message-id", messageId);
        saveRulesBotConfig();
        this.rulesMessageId = messageId;
    }

    /**
     * Speichert die Rules-Bot-Konfiguration.
     */
    protected void saveRulesBotConfig() {
        // Failures are logged but not rethrown, so callers report success to the admin even when
        // writing the file failed.
        try {
            FileConfiguration rulesBotConfig = ((SpigotConfigManager) plugin.getConfigManager()).getDiscordRulesBotConfig();
            // The file is written to Discord-Configs/discord_rules_bot.yml inside the plugin's
            // data folder; the folder is created if needed.
            java.io.File discordConfigsFolder = new java.io.File(plugin.getDataFolder(), "Discord-Configs");
            if (!discordConfigsFolder.exists()) {
                discordConfigsFolder.mkdirs();
            }
            rulesBotConfig.save(new java.io.File(discordConfigsFolder, "discord_rules_bot.yml"));
        } catch (Exception e) {
            plugin.getLogger().warning("Fehler beim Speichern der discord_rules_bot.yml: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Erstellt ein Embed mit den Regeln in der gewählten Sprache.
     */
    private EmbedBuilder createRulesEmbed(String language) {
        // Falls back to the default language's rules when the requested language has none.
        RuleConfig ruleConfig = rules.getOrDefault(language, rules.get(defaultLanguage));
        // Retrying the same default lookup gives null again when the default language is missing
        // too, and the next statement then dereferences null; handleLanguageSelection checks this
        // case before calling.
        if (ruleConfig == null) {
            plugin.getLogger().warning("Regeln für Sprache " + language + " nicht gefunden, verwende Standard-Sprache");
            ruleConfig = rules.get(defaultLanguage);
        }

        // Empty title or welcome text is replaced by built-in German text.
        EmbedBuilder embed = new EmbedBuilder()
                .setTitle(ruleConfig.title.isEmpty() ? "📜 Serverregeln" : ruleConfig.title)
                .setDescription(ruleConfig.welcome.isEmpty() ? "Bitte lies die folgenden Regeln sorgfältig durch." : ruleConfig.welcome)
                .setColor(0x5865F2)
                .setTimestamp(Instant.now());

        // Each section becomes one full-width field, in configured order.
        if (ruleConfig.sections != null && !ruleConfig.sections.isEmpty()) {
            for (RuleSection section : ruleConfig.sections) {
                embed.addField(section.title, section.content, false);
            }
        } else {
            // A field needs a name, so a zero-width space stands in when no section exists.
            embed.addField("\u200b", "Noch keine Regeln vorhanden. Bitte kontaktiere einen Administrator.", false);
        }

        return embed;
    }

    /**
     * Event-Listener für den Rules-Bot.
     */
    public class RulesBotListener extends ListenerAdapter {

        /**
         * JDA sends every slash command to every registered listener, so commands owned by other
         * parts of the plugin are skipped here without a reply.
         */
        @Override
        public void onSlashCommandInteraction(SlashCommandInteractionEvent event) {
            String commandName = event.getName();
            
            // Überspringe Commands, die nicht zum Rules Bot gehören
            if (commandName.equals("verify") || 
                commandName.equals("dc-verify") || 
                commandName.equals("dc-unverify") ||
                commandName.equals("role")) {
                return;
            }
            
            // The disabled reply reaches every other command name, including ones this class does
            // not define.
            if (!enabled) {
                event.reply(rulesBotDisabledMessage != null ? rulesBotDisabledMessage : "❌ Der Rules Bot ist aktuell deaktiviert!")
                        .setEphemeral(true).queue();
                return;
            }

            // Prüfe Channel-Restrictions für Slash-Commands
            String channelId = event.getChannel().getId();
            // The channel check runs before the permission check, so a non-admin in the wrong
            // channel sees the channel error.
            if (!checkChannelRestriction(commandName, channelId)) {
                // The reply names the allowed channel when one is configured, using Discord's
                // channel mention syntax.
                String restrictedChannelId = slashCommandChannelIds.get(commandName);
                if (restrictedChannelId != null && !restrictedChannelId.isEmpty()) {
                    event.reply("❌ Dieser Befehl kann nur im Channel <#" + restrictedChannelId + "> verwendet werden!")
                            .setEphemeral(true).queue();
                } else {
                    event.reply("❌ Dieser Befehl kann nicht in diesem Channel verwendet werden!")
                            .setEphemeral(true).queue();
                }
                return;
            }

            // WICHTIG: Prüfe Admin-Berechtigung für ALLE Slash-Commands
            if (!isAdmin(event.getMember())) {
                // Every remaining command is admin-only; the handlers below do no permission check
                // of their own.
                event.reply("❌ Du hast keine Berechtigung, diesen Befehl zu verwenden!")
                        .setEphemeral(true).queue();
                return;
            }

            // Names other than the six defined commands get an "unknown command" reply.
            switch (commandName) {
                case "rule" -> handleRuleCommand(event);
                case "question" -> handleQuestionCommand(event);
                case "answer" -> handleAnswerCommand(event);
                case "config" -> handleConfigCommand(event);
                case "message" -> handleMessageCommand(event);
                case "punishment-reason" -> handlePunishmentReasonCommand(event);
                default -> event.reply("❌ Unbekannter Befehl: " + commandName).setEphemeral(true).queue();
            }
        }

        /**
         * Each button click reaches this one method; the component id alone selects the handler.
         */
        @Override
        public void onButtonInteraction(ButtonInteractionEvent event) {
            String buttonId = event.getComponentId();

            // Ids from the permanent rules message, built in updatePermanentRulesMessage.
            if (buttonId.equals("select_lang_de")) {
                handleLanguageSelection(event, "de");
            } else if (buttonId.equals("select_lang_en")) {
                handleLanguageSelection(event, "en");
            } else if (buttonId.startsWith("confirm_rules_")) {
                // The language comes straight from the button id and is not checked against the
                // loaded languages.
                String language = buttonId.substring("confirm_rules_".length());
                handleRuleConfirmation(event, language);
            } else if (buttonId.startsWith("answer_")) {
                // Quiz answer ids have the form answer_{question}_{answer}; ids with no known
                // prefix get no response from this listener.
                handleQuizAnswer(event);
            }
        }

        /**
         * Handler für /rule Commands (nur für Administratoren mit konfigurierte Berechtigung).
         * 
         * Subcommands:
         * - add: Neue Regel hinzufügen
         * - remove: Regel entfernen
         * - list: Regeln auflisten
         * - edit: Regel bearbeiten
         * - show: Regelinhalt anzeigen
         */
        private void handleRuleCommand(SlashCommandInteractionEvent event) {
            // isAdmin() wurde bereits in onSlashCommandInteraction() geprüft! 

            String subcommand = event.getSubcommandName();
            // A missing subcommand is answered instead of being passed on as null.
            if (subcommand == null) {
                event.reply("❌ Kein Subbefehl angegeben!").setEphemeral(true).queue();
                return;
            }

            // The live YAML tree is handed to the subcommand handlers, which edit it, save it and
            // then reload.
            FileConfiguration rulesBotConfig = ((SpigotConfigManager) plugin.getConfigManager()).getDiscordRulesBotConfig();
            // Sprache immer für alle Subcommands auswählen und an Handler weitergeben
            String language = event.getOption("sprache") != null ? event.getOption("sprache").getAsString() : defaultLanguage;
            
            // list and show read the loaded maps and do not need the YAML tree.
            switch (subcommand) {
                case "add" -> handleRuleAdd(event, language, rulesBotConfig);
                case "remove" -> handleRuleRemove(event, language, rulesBotConfig);
                case "list" -> handleRuleList(event, language);
                case "edit" -> handleRuleEdit(event, language, rulesBotConfig);
                case "show" -> handleRuleShow(event, language);
                default -> event.reply("❌ Unbekanntes Subkommando: " + subcommand).setEphemeral(true).queue();
            }
        }

        /**
         * Handler für /question Commands (nur für Administratoren mit konfigurierte Berechtigung).
         * 
         * Subcommands:
         * - add: Neue Frage hinzufügen
         * - remove: Frage entfernen
         * - list: Fragen auflisten
         * - edit: Frage bearbeiten
         */
        private void handleQuestionCommand(SlashCommandInteractionEvent event) {
            // isAdmin() wurde bereits in onSlashCommandInteraction() geprüft!

            String subcommand = event.getSubcommandName();
            // Same structure as handleRuleCommand: check the subcommand, read the language, then
            // dispatch.
            if (subcommand == null) {
                event.reply("❌ Kein Subbefehl angegeben!").setEphemeral(true).queue();
                return;
            }

            // The add, remove and edit handlers change the questions.<lang> list inside this tree.
            FileConfiguration rulesBotConfig = ((SpigotConfigManager) plugin.getConfigManager()).getDiscordRulesBotConfig();
            // Sprache immer für alle Subcommands auswählen und an Handler weitergeben
            String language = event.getOption("sprache") != null ? event.getOption("sprache").getAsString() : defaultLanguage;

            // list reads the in-memory questions map instead of the YAML file.
            switch (subcommand) {
                case "add" -> handleQuestionAdd(event, language, rulesBotConfig);
                case "remove" -> handleQuestionRemove(event, language, rulesBotConfig);
                case "list" -> handleQuestionList(event, language);
                case "edit" -> handleQuestionEdit(event, language, rulesBotConfig);
                default -> event.reply("❌ Unbekanntes Subkommando: " + subcommand).setEphemeral(true).queue();
            }
        }

        /**
         * Handler für /answer Commands (nur für Administratoren mit konfigurierte Berechtigung).
         * 
         * Subcommands:
         * - add: Antwort zu einer Frage hinzufügen
         * - remove: Antwort entfernen
         * - edit: Antwort bearbeiten
         */
        private void handleAnswerCommand(SlashCommandInteractionEvent event) {
            // isAdmin() wurde bereits in onSlashCommandInteraction() geprüft!

            String subcommand = event.getSubcommandName();
            // Same dispatch structure as the other command handlers.
            if (subcommand == null) {
                event.reply("❌ Kein Subbefehl angegeben!").setEphemeral(true).queue();
                return;
            }

            // Answers are stored inside their question's map, so every answer handler rewrites the
            // whole questions.<lang> list.
            FileConfiguration rulesBotConfig = ((SpigotConfigManager) plugin.getConfigManager()).getDiscordRulesBotConfig();
            // Sprache immer für alle Subcommands auswählen und an Handler weitergeben
            String language = event.getOption("sprache") != null ? event.getOption("sprache").getAsString() : defaultLanguage;

            // /answer has no list subcommand.
            switch (subcommand) {
                case "add" -> handleAnswerAdd(event, language, rulesBotConfig);
                case "remove" -> handleAnswerRemove(event, language, rulesBotConfig);
                case "edit" -> handleAnswerEdit(event, language, rulesBotConfig);
                default -> event.reply("❌ Unbekanntes Subkommando: " + subcommand).setEphemeral(true).queue();
            }
        }

        /**
         * Handler für /config Commands (nur für Administratoren mit konfigurierte Berechtigung).
         * 
         * Subcommands:
         * - rule-title: Regel-Titel setzen
         * - rule-welcome: Willkommensnachricht setzen
         * - welcome-text: Willkommens-Text für permanente Nachricht setzen
         * - server-name: Server-Namen setzen
         * - role: Zu vergebende Rolle setzen
         * - required-answers: Anzahl benötigter richtiger Antworten setzen
         * - max-failed-attempts: Max. Fehlversuche setzen
         * - total-questions: Anzahl gestellter Fragen setzen
         * - answer-options: Standard-Anzahl der Antwortmöglichkeiten setzen
         * - punishment: Bestrafungs-Konfiguration setzen
         * - default-language: Standard-Sprache setzen
         * - show: Alle Einstellungen anzeigen
         */
        private void handleConfigCommand(SlashCommandInteractionEvent event) {
            // isAdmin() wurde bereits in onSlashCommandInteraction() geprüft!

            String subcommand = event.getSubcommandName();
            // Same subcommand check as the other handlers.
            if (subcommand == null) {
                event.reply("❌ Kein Subbefehl angegeben!").setEphemeral(true).queue();
                return;
            }

            // No language is read here; the setters that need one read the sprache option
            // themselves.
            FileConfiguration rulesBotConfig = ((SpigotConfigManager) plugin.getConfigManager()).getDiscordRulesBotConfig();

            switch (subcommand) {
                // All setters share one handler that switches on the subcommand name again.
                case "rule-title", "rule-welcome", "server-name", "role", "required-answers",
                     "max-failed-attempts", "punishment", "default-language", "total-questions", "answer-options", "welcome-text" -> 
                    handleConfigSet(event, subcommand, rulesBotConfig);
                case "show" -> handleConfigShow(event, rulesBotConfig);
                default -> event.reply("❌ Unbekanntes Subkommando: " + subcommand).setEphemeral(true).queue();
            }
        }

        /**
         * Handler für /message Commands (nur für Administratoren mit konfigurierte Berechtigung).
         * 
         * Subcommands:
         * - set: Nachricht setzen
         * - show: Nachricht anzeigen
         * - list: Alle Nachrichten auflisten
         */
        private void handleMessageCommand(SlashCommandInteractionEvent event) {
            // isAdmin() wurde bereits in onSlashCommandInteraction() geprüft!

            String subcommand = event.getSubcommandName();
            // Same dispatch structure as the other command handlers.
            if (subcommand == null) {
                event.reply("❌ Kein Subbefehl angegeben!").setEphemeral(true).queue();
                return;
            }

            // Messages are stored under messages.<language>.<type>.
            FileConfiguration rulesBotConfig = ((SpigotConfigManager) plugin.getConfigManager()).getDiscordRulesBotConfig();
            // Sprache immer für alle Subcommands auswählen und an Handler weitergeben
            String language = event.getOption("sprache") != null ? event.getOption("sprache").getAsString() : defaultLanguage;

            // show and list read the YAML tree directly, so they show saved values even for keys
            // MessageConfig would ignore.
            switch (subcommand) {
                case "set" -> handleMessageSet(event, language, rulesBotConfig);
                case "show" -> handleMessageShow(event, language, rulesBotConfig);
                case "list" -> handleMessageList(event, language, rulesBotConfig);
                default -> event.reply("❌ Unbekanntes Subkommando: " + subcommand).setEphemeral(true).queue();
            }
        }

        /**
         * Handler für /punishment-reason Commands.
         */
        private void handlePunishmentReasonCommand(SlashCommandInteractionEvent event) {
            // isAdmin() wurde bereits in onSlashCommandInteraction() geprüft!

            String subcommand = event.getSubcommandName();
            // Same subcommand check as the other handlers.
            if (subcommand == null) {
                event.reply("❌ Kein Subbefehl angegeben!").setEphemeral(true).queue();
                return;
            }

            // Reasons live under punishment.reason.<language> in this tree.
            FileConfiguration rulesBotConfig = ((SpigotConfigManager) plugin.getConfigManager()).getDiscordRulesBotConfig();

            switch (subcommand) {
                case "set" -> {
                    // For set the option is required, so the default-language fallback is not
                    // reached.
                    String language = event.getOption("sprache") != null ? event.getOption("sprache").getAsString() : defaultLanguage;
                    handlePunishmentReasonSet(event, language, rulesBotConfig);
                }
                case "show" -> {
                    // For show the option is optional, so the default language applies when it is
                    // omitted.
                    String language = event.getOption("sprache") != null ? event.getOption("sprache").getAsString() : defaultLanguage;
                    handlePunishmentReasonShow(event, language, rulesBotConfig);
                }
                default -> event.reply("❌ Unbekanntes Subkommando: " + subcommand).setEphemeral(true).queue();
            }
        }

        /**
         * Handler für Sprachauswahl-Buttons.
         */
        private void handleLanguageSelection(ButtonInteractionEvent event, String language) {
            // The ephemeral reply is deferred first so the interaction is acknowledged in time;
            // the rules then go only to the clicking user.
            event.deferReply(true).queue();
            // Falls back to the default language when the clicked language has no rule set.
            RuleConfig ruleConfig = rules.get(language);
            if (ruleConfig == null) {
                ruleConfig = rules.get(defaultLanguage);
            }

            // Guard for both languages missing; createRulesEmbed needs a non-null RuleConfig.
            if (ruleConfig == null) {
                event.getHook().sendMessage("❌ Regeln für Sprache " + language + " nicht gefunden!").setEphemeral(true).queue();
                return;
            }

            // Erstelle Regeln-Embed
            EmbedBuilder embed = createRulesEmbed(language);

            // Erstelle Bestätigungs-Button
            String buttonLabel = ruleConfig.buttonLabel.isEmpty() ? "Regeln bestätigen" : ruleConfig.buttonLabel;
            // The language is built into the confirm button's id and read back in
            // onButtonInteraction.
            Button confirmButton = Button.of(ButtonStyle.SUCCESS, "confirm_rules_" + language, buttonLabel);

            // An edit payload is needed because the deferred reply is filled by editing it, not by
            // sending a message.
            MessageEditData editData = new MessageEditBuilder()
                    .setEmbeds(embed.build())
                    .setComponents(ActionRow.of(confirmButton))
                    .build();

            // Replaces the deferred ephemeral reply with the rules and the confirm button; the
            // public rules message is unchanged.
            event.getHook().editOriginal(editData).queue();
        }

        /**
         * Handler für Regelbestätigung (startet Quiz).
         */
        private void handleRuleConfirmation(ButtonInteractionEvent event, String language) {
            // Quiz state, role checks and punishments are all keyed by this user id.
            String userId = event.getUser().getId();

            // Prüfe ob für den Benutzer bereits ein Quiz läuft
            if (activeQuizzes.containsKey(userId)) {
                // A running quiz blocks a second one; the reply text comes from the clicked
                // language, else the default language, else a built-in text.
                RuleConfig ruleConfig = rules.get(language);
                if (ruleConfig == null) {
                    ruleConfig = rules.get(defaultLanguage);
                }
                String quizStartedMsg = ruleConfig != null && !ruleConfig.quizStarted.isEmpty() 
                    ? ruleConfig.quizStarted 
                    : "Du hast bereits ein Quiz gestartet! Bitte beantworte die Fragen im Regelkanal.";

                // No defer here, so the direct reply acknowledges the click.
                event.reply(quizStartedMsg).setEphemeral(true).queue();
                return;
            }

            // Versuche Rolle zu prüfen
            if (roleToAssign != null && !roleToAssign.isEmpty()) {
                // The role check only runs when a role is configured; with none, every confirm
                // click starts a quiz.
                try {
                    // The rules channel's guild is the guild whose roles are checked.
                    TextChannel channel = jda.getTextChannelById(rulesChannelId);
                    if (channel != null && channel.getGuild() != null) {
                        Guild guild = channel.getGuild();
                        // complete() blocks the event thread until the member is fetched; an
                        // unknown member ends in the catch below.
                        Member member = guild.retrieveMemberById(userId).complete();
                        if (member != null) {
                            // roleToAssign kann als ID oder Name sein
                            Role role = null;
                            // JDA's getRoleById throws NumberFormatException for text that is not
                            // a numeric id, so role names land in the empty catch.
                            try {
                                // Versuche als ID
                                role = guild.getRoleById(roleToAssign);
                            } catch (Exception e) {
                                // Nicht als ID gefunden, versuche als Name
                            }
                            
                            if (role == null) {
                                // Versuche als Name
                                List<Role> roles = guild.getRolesByName(roleToAssign, true);
                                // With several roles of the same name, ignoring case, the first
                                // one JDA returns is used.
                                if (!roles.isEmpty()) {
                                    role = roles.get(0);
                                }
                            }
                            
                            // Members who already have the role get a notice instead of a quiz;
                            // without the role, or when no role resolves, the quiz starts.
                            if (role != null && member.getRoles().contains(role)) {
                                // Benutzer hat bereits die Rolle
                                MessageConfig msgConfig = messages.get(language);
                                if (msgConfig == null) {
                                    msgConfig = messages.get(defaultLanguage);
                                }
                                // These template keys are not among the /message choices, so they
                                // can only be set in the YAML file; built-in English or German
                                // texts apply otherwise.
                                String title = (msgConfig != null && !msgConfig.get("already-verified-title").isEmpty()) 
                                    ? msgConfig.get("already-verified-title") 
                                    : (language.equals("en") ? "✅ Already verified" : "✅ Bereits verifiziert");
                                String description = (msgConfig != null && !msgConfig.get("already-verified-description").isEmpty()) 
                                    ? msgConfig.get("already-verified-description") 
                                    : (language.equals("en") 
                                        ? "✅ You have already confirmed the rules and received the role!" + "\n\n" + "You can view the rules again at any time, but don't need to take the quiz again."
                                        : "✅ Du hast die Regeln bereits bestätigt und die Rolle erhalten!" + "\n\n" + "Du kannst die Regeln jederzeit erneut anschauen, aber musst das Quiz nicht erneut durchführen.");
                                
                                EmbedBuilder embed = new EmbedBuilder()
                                        .setTitle(title)
                                        .setDescription(description)
                                        .setColor(0x00FF00)
                                        .setTimestamp(Instant.now());
                                
                                // replyEmbeds acknowledges the click; the early return prevents
                                // the deferReply below.
                                event.replyEmbeds(embed.build()).setEphemeral(true).queue();
                                return;
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any failure during the role check is logged and the quiz starts anyway.
                    plugin.getLogger().warning("Fehler beim Prüfen der Rolle: " + e.getMessage());
                }
            }

            // Starte Quiz
            event.deferReply(true).queue(hook -> {
                // Runs inside the defer callback, so the hook given to the session is the
                // acknowledged ephemeral reply used for all follow-ups.
                startQuiz(event, language, hook);
            });
        }

        /**
         * Handler für Quiz-Antworten.
         */
        private void handleQuizAnswer(ButtonInteractionEvent event) {
            // Answers are accepted only from the user who owns the session, because the session is
            // looked up by the clicker's id.
            String userId = event.getUser().getId();
            QuizSession session = activeQuizzes.get(userId);

            // Also reached after finishQuiz or reload removed the session.
            if (session == null) {
                event.reply("❌ Kein aktives Quiz gefunden!").setEphemeral(true).queue();
                return;
            }

            // Parse Button-ID: answer_{questionIndex}_{answerIndex}
            String buttonId = event.getComponentId();
            // "answer_2_1" splits into ["answer", "2", "1"]: question index 2, answer index 1.
            String[] parts = buttonId.split("_");
            if (parts.length < 3) {
                event.reply("❌ Ungültige Button-ID!").setEphemeral(true).queue();
                return;
            }

            try {
                // Non-numeric parts throw NumberFormatException, handled by the catch at the end.
                int questionIndex = Integer.parseInt(parts[1]);
                int answerIndex = Integer.parseInt(parts[2]);

                // Prüfe ob die Frage noch aktuell ist
                if (questionIndex != session.currentQuestionIndex) {
                    // A click on buttons of an earlier question after it was answered is refused.
                    event.reply("❌ Diese Frage wurde bereits beantwortet!").setEphemeral(true).queue();
                    return;
                }

                // currentQuestionIndex always points inside the question list while the session
                // exists, because finishQuiz removes the session once the index passes the end.
                Question currentQuestion = session.questions.get(questionIndex);
                // Hole die gemischten Antworten für diese Frage
                List<Answer> shuffledAnswers = session.shuffledAnswers.get(String.valueOf(questionIndex));
                // The answer index must fall within the answers actually shown for this question.
                if (shuffledAnswers == null || answerIndex < 0 || answerIndex >= shuffledAnswers.size()) {
                    event.reply("❌ Ungültige Antwort!").setEphemeral(true).queue();
                    return;
                }
                // The index refers to the shuffled, trimmed list shown on the buttons, not to the
                // question's configured order.
                Answer selectedAnswer = shuffledAnswers.get(answerIndex);
                
                // Disable all buttons in the message to prevent multiple answers
                event.deferEdit().queue(hook -> {
                    // deferEdit acknowledges the click; the callback greys out this question's
                    // buttons so the message shows it was answered.
                    disableQuestionButtons(hook, questionIndex, shuffledAnswers);
                });

                // Scoring uses the flag of the picked answer; normalizeAnswer and isAnswerCorrect
                // play no part here.
                if (!selectedAnswer.correct) {
                    // Find correct answer
                    String correctAnswerText = "";
                    // The correct answer is searched in all configured answers, so it is found
                    // even when it was not among the shown buttons.
                    for (Answer answer : currentQuestion.answers) {
                        if (answer.correct) {
                            correctAnswerText = answer.text;
                            break;
                        }
                    }
                    // The mistake is recorded before the next question is sent or the quiz
                    // finishes.
                    session.wrongAnswers.add(new WrongAnswer(currentQuestion.question, correctAnswerText));
                    handleWrongAnswer(event, session, currentQuestion, selectedAnswer, correctAnswerText);
                } else {
                    // Counted before handleCorrectAnswer, so finishQuiz sees the updated total
                    // when this was the last question.
                    session.correctAnswers++;
                    handleCorrectAnswer(event, session, currentQuestion, selectedAnswer);
                }

            } catch (NumberFormatException e) {
                event.reply("❌ Fehler beim Verarbeiten der Antwort!").setEphemeral(true).queue();
                plugin.getLogger().warning("Fehler beim Parsen der Button-ID: " + buttonId);
            }
        }

        /**
         * Deaktiviert alle Antwort-Buttons einer bereits beantworteten Frage.
         */
        private void disableQuestionButtons(InteractionHook hook, int questionIndex, List<Answer> answers) {
            // Rebuilds the buttons with the same ids, texts and order as sendQuestion, all
            // disabled.
            List<Button> disabledButtons = new ArrayList<>();
            
            // Create disabled buttons for all answers (maintain original structure)
            for (int i = 0; i < answers.size(); i++) {
                Answer answer = answers.get(i);
                // Same id scheme as sendQuestion, so the layout matches the original buttons.
                String buttonId = "answer_" + questionIndex + "_" + i;
                // Button labels are limited to 80 characters: a 100-character answer becomes its
                // first 77 characters plus "...".
                String buttonText = answer.text.length() > 80 ? answer.text.substring(0, 77) + "..." : answer.text;
                // Disable all buttons to prevent multiple answers
                disabledButtons.add(Button.of(ButtonStyle.SECONDARY, buttonId, buttonText).asDisabled());
            }

            // Group buttons into rows (max 5 per row)
            List<ActionRow> actionRows = new ArrayList<>();
            // Five buttons per row; seven buttons give rows for 0..4 and 5..6.
            for (int i = 0; i < disabledButtons.size(); i += 5) {
                int end = Math.min(i + 5, disabledButtons.size());
                // After this loop, editOriginalComponents below swaps only the components and
                // leaves the question embed as it was.
                actionRows.add(ActionRow.of(disabledButtons.subList(i, end)));
            }

            // Edit the interaction response with disabled buttons
            // Using editOriginalComponents to only update components without changing the embed
            hook.editOriginalComponents(actionRows).queue();
        }
        
        /**
         * Deferred first because saving and reloading the config can take longer than the
         * interaction's reply window.
         */
        private void handleRuleAdd(SlashCommandInteractionEvent event, String language, FileConfiguration config) {
            event.deferReply(true).queue();
            // titel and inhalt are required options, so getOption is not null here.
            String title = event.getOption("titel").getAsString();
            String content = event.getOption("inhalt").getAsString();

            try {
                // Hole die bestehende Liste oder erstelle eine neue
                List<?> sectionsList = config.getList("rules." + language + ".sections");
                
                // Erstelle die neuen sections
                if (sectionsList == null) {
                    // First rule of a language: start from an empty list.
                    sectionsList = new ArrayList<>();
                }
                
                // Stored as a plain map with title and content, the shape loadConfig reads back.
                Map<String, Object> newSection = new HashMap<>();
                newSection.put("title", title);
                newSection.put("content", content);
                
                // Erstelle eine neue Liste und füge die neue Section hinzu
                List<Object> newSectionsList = new ArrayList<>(sectionsList);
                // The new rule is appended, so its index is the old list size.
                newSectionsList.add(newSection);
                
                // Setze die aktualisierte Liste zurück
                config.set("rules." + language + ".sections", newSectionsList);
                // Saved before reloading so the file and the in-memory rules agree.
                saveRulesBotConfig();
                // loadConfig rebuilds the rules map; the permanent message is not refreshed here.
                loadConfig();

                // The reply reports success once the code gets here, including when saving only
                // logged an error.
                event.getHook().sendMessage("✅ Regel erfolgreich hinzugefügt! (Sprache: " + language + ")").setEphemeral(true).queue();
            } catch (Exception e) {
                plugin.getLogger().warning("Fehler beim Hinzufügen der Regel: " + e.getMessage());
                e.printStackTrace();
                event.getHook().sendMessage("❌ Fehler beim Hinzufügen der Regel: " + e.getMessage()).setEphemeral(true).queue();
            }
        }

        private void handleRuleRemove(SlashCommandInteractionEvent event, String language, FileConfiguration config) {
            event.deferReply(true).queue();
            // Discord delivers integers as long; the cast narrows to int.
            int index = (int) event.getOption("index").getAsLong();

            try {
                List<?> sectionsList = config.getList("rules." + language + ".sections");
                // The index is checked against the saved list, which matches the numbering /rule
                // list shows after a reload.
                if (sectionsList == null || index < 0 || index >= sectionsList.size()) {
                    // The message shows the valid range; with three rules it reads "0-2".
                    event.getHook().sendMessage("❌ Ungültiger Index! Verfügbare Indizes: 0-" + (sectionsList != null ? sectionsList.size() - 1 : -1)).setEphemeral(true).queue();
                    return;
                }
                
                List<Object> newSectionsList = new ArrayList<>(sectionsList);
                // Removing shifts every later rule down one index.
                newSectionsList.remove(index);
                config.set("rules." + language + ".sections", newSectionsList);
                saveRulesBotConfig();
                // Reloaded so /rule list and the quiz embed show the new numbering.
                loadConfig();

                event.getHook().sendMessage("✅ Regel erfolgreich entfernt! (Index: " + index + ", Sprache: " + language + ")").setEphemeral(true).queue();
            } catch (Exception e) {
                plugin.getLogger().warning("Fehler beim Entfernen der Regel: " + e.getMessage());
                e.printStackTrace();
                event.getHook().sendMessage("❌ Fehler beim Entfernen der Regel: " + e.getMessage()).setEphemeral(true).queue();
            }
        }

        private void handleRuleList(SlashCommandInteractionEvent event, String language) {
            event.deferReply(true).queue();
            // Reads the loaded map, so it shows the state after the last loadConfig.
            RuleConfig ruleConfig = rules.get(language);
            // A language with no rule set and one with zero sections get the same message.
            if (ruleConfig == null || ruleConfig.sections.isEmpty()) {
                event.getHook().sendMessage("❌ Keine Regeln vorhanden für Sprache: " + language).setEphemeral(true).queue();
                return;
            }

            StringBuilder response = new StringBuilder("📜 Regeln (" + language + "):\n\n");
            for (int i = 0; i < ruleConfig.sections.size(); i++) {
                RuleSection section = ruleConfig.sections.get(i);
                // Shows index and title only; /rule show displays the content.
                response.append("**").append(i).append(".** ").append(section.title).append("\n");
            }
            event.getHook().sendMessage(response.toString()).setEphemeral(true).queue();
        }

        private void handleRuleEdit(SlashCommandInteractionEvent event, String language, FileConfiguration config) {
            event.deferReply(true).queue();
            int index = (int) event.getOption("index").getAsLong();

            try {
                List<?> sectionsList = config.getList("rules." + language + ".sections");
                if (sectionsList == null || index < 0 || index >= sectionsList.size()) {
                    event.getHook().sendMessage("❌ Ungültiger Index!").setEphemeral(true).queue();
                    return;
                }

                // The section map is copied before editing; this unchecked cast expects each list
                // entry to be a map.
                Map<String, Object> sectionMap = new HashMap<>((Map<String, Object>) sectionsList.get(index));

                // Options left out keep their old values.
                if (event.getOption("titel") != null) {
                    sectionMap.put("title", event.getOption("titel").getAsString());
                }
                if (event.getOption("inhalt") != null) {
                    sectionMap.put("content", event.getOption("inhalt").getAsString());
                }
                
                List<Object> newSectionsList = new ArrayList<>(sectionsList);
                // The list is replaced as a whole, so the section keeps its index.
                newSectionsList.set(index, sectionMap);
                config.set("rules." + language + ".sections", newSectionsList);

                saveRulesBotConfig();
                // Reloaded so the edit appears in the next rules embed.
                loadConfig();

                event.getHook().sendMessage("✅ Regel erfolgreich bearbeitet! (Index: " + index + ", Sprache: " + language + ")").setEphemeral(true).queue();
            } catch (Exception e) {
                plugin.getLogger().warning("Fehler beim Bearbeiten der Regel: " + e.getMessage());
                e.printStackTrace();
                event.getHook().sendMessage("❌ Fehler beim Bearbeiten der Regel: " + e.getMessage()).setEphemeral(true).queue();
            }
        }

        private void handleRuleShow(SlashCommandInteractionEvent event, String language) {
            event.deferReply(true).queue();
            // index is a required option on show.
            int index = (int) event.getOption("index").getAsLong();

            RuleConfig ruleConfig = rules.get(language);
            // Checked against the loaded sections, the same numbering /rule list shows.
            if (ruleConfig == null || ruleConfig.sections.isEmpty() || index < 0 || index >= ruleConfig.sections.size()) {
                event.getHook().sendMessage("❌ Ungültiger Index!").setEphemeral(true).queue();
                return;
            }

            RuleSection section = ruleConfig.sections.get(index);
            // The index is shown in the title so the admin can confirm which rule was displayed.
            EmbedBuilder embed = new EmbedBuilder()
                .setTitle("📜 Regel #" + index + " (" + language + ")")
                .addField(section.title, section.content, false)
                .setColor(0x5865F2)
                .setTimestamp(Instant.now());

            event.getHook().sendMessageEmbeds(embed.build()).setEphemeral(true).queue();
        }

        private void handleQuestionAdd(SlashCommandInteractionEvent event, String language, FileConfiguration config) {
            event.deferReply(true).queue();
            // frage is required; answeroptions is optional.
            String questionText = event.getOption("frage").getAsString();

            try {
                // Hole die bestehende Liste oder erstelle eine neue
                List<?> questionsList = config.getList("questions." + language);
                
                // Erstelle die neue question
                if (questionsList == null) {
                    questionsList = new ArrayList<>();
                }
                
                // Same map shape that loadConfig reads: question, optional answer-options,
                // answers.
                Map<String, Object> newQuestion = new HashMap<>();
                newQuestion.put("question", questionText);
                
                // Füge optionale answer-options hinzu, wenn sie angegeben wurden
                if (event.getOption("answeroptions") != null) {
                    // Stored as a long; loadConfig accepts any Number and narrows it to int.
                    newQuestion.put("answer-options", event.getOption("answeroptions").getAsLong());
                }
                
                // Starts with no answers; startQuiz skips such questions until /answer add
                // supplies some.
                newQuestion.put("answers", new ArrayList<>());

                // Erstelle eine neue Liste und füge die neue Question hinzu
                List<Object> newQuestionsList = new ArrayList<>(questionsList);
                // The new question is appended, so its index is the old list size, for use with
                // /answer.
                newQuestionsList.add(newQuestion);
                
                // Setze die aktualisierte Liste zurück
                config.set("questions." + language, newQuestionsList);
                saveRulesBotConfig();
                // Reloaded so the new question is in the pool for the next quiz.
                loadConfig();

                event.getHook().sendMessage("✅ Frage erfolgreich hinzugefügt! (Sprache: " + language + ")").setEphemeral(true).queue();
            } catch (Exception e) {
                plugin.getLogger().warning("Fehler beim Hinzufügen der Frage: " + e.getMessage());
                e.printStackTrace();
                event.getHook().sendMessage("❌ Fehler beim Hinzufügen der Frage: " + e.getMessage()).setEphemeral(true).queue();
            }
        }

        private void handleQuestionRemove(SlashCommandInteractionEvent event, String language, FileConfiguration config) {
            event.deferReply(true).queue();
            // Index into the saved questions.<lang> list.
            int index = (int) event.getOption("index").getAsLong();

            try {
                List<?> questionsList = config.getList("questions." + language);
                // A missing list and an out-of-range index get the same message.
                if (questionsList == null || index < 0 || index >= questionsList.size()) {
                    event.getHook().sendMessage("❌ Ungültiger Index!").setEphemeral(true).queue();
                    return;
                }

                List<Object> newQuestionsList = new ArrayList<>(questionsList);
                // Later questions shift down by one, which changes the indices /answer expects.
                newQuestionsList.remove(index);
                config.set("questions." + language, newQuestionsList);
                saveRulesBotConfig();
                // Quizzes already running keep their own question list and are not affected.
                loadConfig();

                event.getHook().sendMessage("✅ Frage erfolgreich entfernt! (Index: " + index + ", Sprache: " + language + ")").setEphemeral(true).queue();
            } catch (Exception e) {
                plugin.getLogger().warning("Fehler beim Entfernen der Frage: " + e.getMessage());
                e.printStackTrace();
                event.getHook().sendMessage("❌ Fehler beim Entfernen der Frage: " + e.getMessage()).setEphemeral(true).queue();
            }
        }

        private void handleQuestionList(SlashCommandInteractionEvent event, String language) {
            event.deferReply(true).queue();
            // Reads the loaded map, including questions that have no answers yet.
            List<Question> questionList = questions.get(language);
            if (questionList == null || questionList.isEmpty()) {
                event.getHook().sendMessage("❌ Keine Fragen vorhanden für Sprache: " + language).setEphemeral(true).queue();
                return;
            }

            StringBuilder response = new StringBuilder("❓ Fragen (" + language + "):\n\n");
            for (int i = 0; i < questionList.size(); i++) {
                Question question = questionList.get(i);
                // Shows index and text; the index is what /question and /answer subcommands
                // expect.
                response.append("**").append(i).append(".** ").append(question.question).append("\n");
            }
            event.getHook().sendMessage(response.toString()).setEphemeral(true).queue();
        }

        private void handleQuestionEdit(SlashCommandInteractionEvent event, String language, FileConfiguration config) {
            event.deferReply(true).queue();
            // Index into the saved questions list.
            int index = (int) event.getOption("index").getAsLong();

            try {
                List<?> questionsList = config.getList("questions." + language);
                if (questionsList == null || index < 0 || index >= questionsList.size()) {
                    event.getHook().sendMessage("❌ Ungültiger Index!").setEphemeral(true).queue();
                    return;
                }

                // Copying the whole map keeps its answers list when only the text or option count
                // changes.
                Map<String, Object> questionMap = new HashMap<>((Map<String, Object>) questionsList.get(index));

                if (event.getOption("frage") != null) {
                    questionMap.put("question", event.getOption("frage").getAsString());
                }

                // answer-options can be set or changed here but not removed.
                if (event.getOption("answeroptions") != null) {
                    questionMap.put("answer-options", event.getOption("answeroptions").getAsLong());
                }
                
                List<Object> newQuestionsList = new ArrayList<>(questionsList);
                // The question stays at its index.
                newQuestionsList.set(index, questionMap);
                config.set("questions." + language, newQuestionsList);

                saveRulesBotConfig();
                // Reloaded so later quizzes use the edited question.
                loadConfig();

                event.getHook().sendMessage("✅ Frage erfolgreich bearbeitet! (Index: " + index + ", Sprache: " + language + ")").setEphemeral(true).queue();
            } catch (Exception e) {
                plugin.getLogger().warning("Fehler beim Bearbeiten der Frage: " + e.getMessage());
                e.printStackTrace();
                event.getHook().sendMessage("❌ Fehler beim Bearbeiten der Frage: " + e.getMessage()).setEphemeral(true).queue();
            }
        }

        private void handleAnswerAdd(SlashCommandInteractionEvent event, String language, FileConfiguration config) {
            event.deferReply(true).queue();
            // fragenindex, antwort and richtig are all required on add.
            int questionIndex = (int) event.getOption("fragenindex").getAsLong();
            String answerText = event.getOption("antwort").getAsString();
            boolean correct = event.getOption("richtig").getAsBoolean();

            try {
                List<?> questionsList = config.getList("questions." + language);
                // The question index is checked against the saved list for the chosen language.
                if (questionsList == null || questionIndex < 0 || questionIndex >= questionsList.size()) {
                    event.getHook().sendMessage("❌ Ungültiger Fragen-Index!").setEphemeral(true).queue();
                    return;
                }

                // The question map is copied so the edited version can be written back as a new
                // list entry.
                Map<String, Object> questionMap = new HashMap<>((Map<String, Object>) questionsList.get(questionIndex));
                
                // A question saved without an answers key gets a fresh list.
                List<?> answersList = (List<?>) questionMap.get("answers");
                if (answersList == null) {
                    answersList = new ArrayList<>();
                }
                
                // Same answer map shape loadConfig reads: text and correct.
                Map<String, Object> newAnswer = new HashMap<>();
                newAnswer.put("text", answerText);
                newAnswer.put("correct", correct);
                
                List<Object> newAnswersList = new ArrayList<>(answersList);
                // Appended, so the new answer's index is the old answer count.
                newAnswersList.add(newAnswer);
                questionMap.put("answers", newAnswersList);
                
                // Both the answer list and the question list are rebuilt and written back as a
                // whole under questions.<lang>.
                List<Object> newQuestionsList = new ArrayList<>(questionsList);
                newQuestionsList.set(questionIndex, questionMap);
                config.set("questions." + language, newQuestionsList);
                
                saveRulesBotConfig();
                // Reloaded so the answer is offered in the next quiz.
                loadConfig();

                event.getHook().sendMessage("✅ Antwort erfolgreich hinzugefügt! (Frage #" + questionIndex + ", Sprache: " + language + ")").setEphemeral(true).queue();
            } catch (Exception e) {
                plugin.getLogger().warning("Fehler beim Hinzufügen der Antwort: " + e.getMessage());
                e.printStackTrace();
                event.getHook().sendMessage("❌ Fehler beim Hinzufügen der Antwort: " + e.getMessage()).setEphemeral(true).queue();
            }
        }

        private void handleAnswerRemove(SlashCommandInteractionEvent event, String language, FileConfiguration config) {
            event.deferReply(true).queue();
            int questionIndex = (int) event.getOption("fragenindex").getAsLong();
            // Both indices come from required options.
            int answerIndex = (int) event.getOption("antwortindex").getAsLong();

            try {
                List<?> questionsList = config.getList("questions." + language);
                if (questionsList == null || questionIndex < 0 || questionIndex >= questionsList.size()) {
                    event.getHook().sendMessage("❌ Ungültiger Fragen-Index!").setEphemeral(true).queue();
                    return;
                }

                Map<String, Object> questionMap = new HashMap<>((Map<String, Object>) questionsList.get(questionIndex));
                
                List<?> answersList = (List<?>) questionMap.get("answers");
                // The answer index is checked only after the question index is known to be valid.
                if (answersList == null || answerIndex < 0 || answerIndex >= answersList.size()) {
                    event.getHook().sendMessage("❌ Ungültiger Antwort-Index!").setEphemeral(true).queue();
                    return;
                }
                
                List<Object> newAnswersList = new ArrayList<>(answersList);
                // Later answers shift down by one index.
                newAnswersList.remove(answerIndex);
                questionMap.put("answers", newAnswersList);
                
                List<Object> newQuestionsList = new ArrayList<>(questionsList);
                newQuestionsList.set(questionIndex, questionMap);
                config.set("questions." + language, newQuestionsList);
                
                saveRulesBotConfig();
                // Running quizzes keep the Question objects they already hold; later quizzes use
                // the reloaded ones.
                loadConfig();

                event.getHook().sendMessage("✅ Antwort erfolgreich entfernt! (Frage #" + questionIndex + ", Antwort #" + answerIndex + ", Sprache: " + language + ")").setEphemeral(true).queue();
            } catch (Exception e) {
                plugin.getLogger().warning("Fehler beim Entfernen der Antwort: " + e.getMessage());
                e.printStackTrace();
                event.getHook().sendMessage("❌ Fehler beim Entfernen der Antwort: " + e.getMessage()).setEphemeral(true).queue();
            }
        }

        private void handleAnswerEdit(SlashCommandInteractionEvent event, String language, FileConfiguration config) {
            event.deferReply(true).queue();
            int questionIndex = (int) event.getOption("fragenindex").getAsLong();
            // Both indices come from required options; text and flag are optional.
            int answerIndex = (int) event.getOption("antwortindex").getAsLong();

            try {
                List<?> questionsList = config.getList("questions." + language);
                if (questionsList == null || questionIndex < 0 || questionIndex >= questionsList.size()) {
                    event.getHook().sendMessage("❌ Ungültiger Fragen-Index!").setEphemeral(true).queue();
                    return;
                }

                Map<String, Object> questionMap = new HashMap<>((Map<String, Object>) questionsList.get(questionIndex));
                
                List<?> answersList = (List<?>) questionMap.get("answers");
                if (answersList == null || answerIndex < 0 || answerIndex >= answersList.size()) {
                    event.getHook().sendMessage("❌ Ungültiger Antwort-Index!").setEphemeral(true).queue();
                    return;
                }
                
                // The answer map is copied so fields left out keep their values.
                Map<String, Object> answerMap = new HashMap<>((Map<String, Object>) answersList.get(answerIndex));
                
                if (event.getOption("antwort") != null) {
                    // Only options that are present overwrite a field.
                    answerMap.put("text", event.getOption("antwort").getAsString());
                }
                if (event.getOption("richtig") != null) {
                    answerMap.put("correct", event.getOption("richtig").getAsBoolean());
                }
                
                List<Object> newAnswersList = new ArrayList<>(answersList);
                // The edited answer keeps its index; the list is written back through the question
                // map.
                newAnswersList.set(answerIndex, answerMap);
                questionMap.put("answers", newAnswersList);
                
                List<Object> newQuestionsList = new ArrayList<>(questionsList);
                newQuestionsList.set(questionIndex, questionMap);
                config.set("questions." + language, newQuestionsList);

                saveRulesBotConfig();
                // Reloaded so later quizzes use the edited answer.
                loadConfig();

                event.getHook().sendMessage("✅ Antwort erfolgreich bearbeitet! (Frage #" + questionIndex + ", Antwort #" + answerIndex + ", Sprache: " + language + ")").setEphemeral(true).queue();
            } catch (Exception e) {
                plugin.getLogger().warning("Fehler beim Bearbeiten der Antwort: " + e.getMessage());
                e.printStackTrace();
                event.getHook().sendMessage("❌ Fehler beim Bearbeiten der Antwort: " + e.getMessage()).setEphemeral(true).queue();
            }
        }

        private void handleConfigSet(SlashCommandInteractionEvent event, String subcommand, FileConfiguration config) {
            // One deferred reply serves every setter; each case sends its own follow-up.
            event.deferReply(true).queue();
            try {
                // No default case: handleConfigCommand only sends names listed here, apart from
                // show.
                switch (subcommand) {
                    case "rule-title" -> {
                        // Sprache immer für alle Subcommands auswählen
                        String lang = event.getOption("sprache").getAsString();
                        // Rule set texts live under rules.<lang>.
                        String title = event.getOption("titel").getAsString();
                        // Only the title is changed; sections and button texts stay as they are.
                        config.set("rules." + lang + ".title", title);
                        saveRulesBotConfig();
                        loadConfig();
                        event.getHook().sendMessage("✅ Regel-Titel erfolgreich gesetzt! (Sprache: " + lang + ")").setEphemeral(true).queue();
                    }
                    case "rule-welcome" -> {
                        // Sprache immer für alle Subcommands auswählen
                        String welcomeLang = event.getOption("sprache").getAsString();
                        String welcome = event.getOption("nachricht").getAsString();
                        // The welcome text inside the language-specific rules embed, not the text
                        // of the permanent message.
                        config.set("rules." + welcomeLang + ".welcome", welcome);
                        saveRulesBotConfig();
                        loadConfig();
                        event.getHook().sendMessage("✅ Regel-Willkommensnachricht erfolgreich gesetzt! (Sprache: " + welcomeLang + ")").setEphemeral(true).queue();
                    }
                    case "welcome-text" -> {
                        String textLang = event.getOption("sprache").getAsString();
                        String text = event.getOption("text").getAsString();
                        // The text shown in the permanent rules message, under
                        // welcome-text.<lang>.
                        config.set("welcome-text." + textLang, text);
                        saveRulesBotConfig();
                        // loadConfig must run before the permanent message is updated, because
                        // updatePermanentRulesMessage reads welcomeTexts.
                        loadConfig();
                        // Aktualisiere die permanente Regel-Nachricht
                        updatePermanentRulesMessage();
                        event.getHook().sendMessage("✅ Willkommens-Text erfolgreich gesetzt! (Sprache: " + textLang + ")").setEphemeral(true).queue();
                    }
                    case "server-name" -> {
                        String name = event.getOption("name").getAsString();
                        // Only shown by /config show.
                        config.set("server-name", name);
                        saveRulesBotConfig();
                        loadConfig();
                        event.getHook().sendMessage("✅ Server-Name erfolgreich gesetzt!").setEphemeral(true).queue();
                    }
                    case "role" -> {
                        String role = event.getOption("rolle").getAsString();
                        // Stored as given; whether it is an id or a name is decided each time the
                        // role is used.
                        config.set("role-to-assign", role);
                        saveRulesBotConfig();
                        loadConfig();
                        event.getHook().sendMessage("✅ Rolle erfolgreich gesetzt!").setEphemeral(true).queue();
                    }
                    case "required-answers" -> {
                        // The option's minimum of 1 is enforced by Discord.
                        int required = (int) event.getOption("anzahl").getAsLong();
                        config.set("required-correct-answers", required);
                        saveRulesBotConfig();
                        loadConfig();
                        event.getHook().sendMessage("✅ Benötigte richtige Antworten erfolgreich gesetzt! (" + required + ")").setEphemeral(true).queue();
                    }
                    case "total-questions" -> {
                        int total = (int) event.getOption("anzahl").getAsLong();
                        // The real count per quiz is also capped by the usable questions
                        // available.
                        config.set("total-questions", total);
                        saveRulesBotConfig();
                        loadConfig();
                        event.getHook().sendMessage("✅ Anzahl der gestellten Fragen erfolgreich gesetzt! (" + total + ")").setEphemeral(true).queue();
                    }
                    case "answer-options" -> {
                        int options = (int) event.getOption("anzahl").getAsLong();
                        // Questions with their own answer-options value ignore this default.
                        config.set("answer-options-per-question", options);
                        saveRulesBotConfig();
                        loadConfig();
                        event.getHook().sendMessage("✅ Standard-Anzahl der Antwortmöglichkeiten erfolgreich gesetzt! (" + options + ")").setEphemeral(true).queue();
                    }
                    case "max-failed-attempts" -> {
                        int max = (int) event.getOption("anzahl").getAsLong();
                        // Applies to counts already stored in failedAttempts, which are compared
                        // at each quiz end.
                        config.set("max-failed-attempts", max);
                        saveRulesBotConfig();
                        loadConfig();
                        event.getHook().sendMessage("✅ Maximale Fehlversuche erfolgreich gesetzt! (" + max + ")").setEphemeral(true).queue();
                    }
                    case "punishment" -> {
                        // The type is always overwritten; the other options change only when
                        // given.
                        String type = event.getOption("typ").getAsString();
                        config.set("punishment.type", type);
                        
                        if (event.getOption("dauer") != null) {
                            long duration = event.getOption("dauer").getAsLong();
                            config.set("punishment.duration", duration);
                        }
                        if (event.getOption("verzögerung") != null) {
                            long delay = event.getOption("verzögerung").getAsLong();
                            config.set("punishment.delay", delay);
                        }
                        if (event.getOption("grund") != null) {
                            String reason = event.getOption("grund").getAsString();
                            // A reason given here is stored under the current default language;
                            // /punishment-reason set targets a specific language.
                            config.set("punishment.reason." + defaultLanguage, reason);
                        }
                        
                        saveRulesBotConfig();
                        // A type change takes effect for the next failed quiz.
                        loadConfig();
                        event.getHook().sendMessage("✅ Bestrafung erfolgreich konfiguriert!").setEphemeral(true).queue();
                    }
                    case "default-language" -> {
                        String defLang = event.getOption("sprache").getAsString();
                        // Changes the fallback language for rules, questions, messages and reasons
                        // after the reload.
                        config.set("default-language", defLang);
                        saveRulesBotConfig();
                        loadConfig();
                        event.getHook().sendMessage("✅ Standard-Sprache erfolgreich gesetzt! (" + defLang + ")").setEphemeral(true).queue();
                    }
                }
            } catch (Exception e) {
                plugin.getLogger().warning("Fehler beim Setzen der Config: " + e.getMessage());
                e.printStackTrace();
                event.getHook().sendMessage("❌ Fehler beim Setzen der Config: " + e.getMessage()).setEphemeral(true).queue();
            }
        }

        private void handleConfigShow(SlashCommandInteractionEvent event, FileConfiguration config) {
            // Shows the loaded fields, not the raw YAML, so it reflects the state after the last
            // loadConfig.
            event.deferReply(true).queue();
            EmbedBuilder embed = new EmbedBuilder()
                .setTitle("⚙️ Bot-Einstellungen")
                .setColor(0x5865F2)
                .setTimestamp(Instant.now());

            // Inline fields place up to three values side by side.
            embed.addField("Server-Name", serverName, true);
            embed.addField("Standard-Sprache", defaultLanguage, true);
            embed.addField("Rolle", roleToAssign, true);
            embed.addField("Benötigte richtige Antworten", String.valueOf(requiredCorrectAnswers), true);
            embed.addField("Max. Fehlversuche", String.valueOf(maxFailedAttempts), true);
            embed.addField("Anzahl gestellter Fragen", String.valueOf(totalQuestions), true);
            embed.addField("Antwortmöglichkeiten pro Frage", String.valueOf(answerOptionsPerQuestion), true);
            embed.addField("Bestrafung", punishment.type, true);
            
            // Duration and delay are shown only when a punishment type is active.
            if (!punishment.type.equals("none")) {
                embed.addField("Bestrafungs-Dauer", punishment.duration + " Sekunden", true);
                embed.addField("Bestrafungs-Verzögerung", punishment.delay + " Sekunden", true);
            }

            event.getHook().sendMessageEmbeds(embed.build()).setEphemeral(true).queue();
        }

        private void handleMessageSet(SlashCommandInteractionEvent event, String language, FileConfiguration config) {
            event.deferReply(true).queue();
            // The type is one of the /message choice values and becomes the last part of the key.
            String type = event.getOption("typ").getAsString();
            String message = event.getOption("nachricht").getAsString();

            try {
                // Stored under messages.<language>.<type>, where loadConfig picks it up as a
                // template.
                config.set("messages." + language + "." + type, message);
                saveRulesBotConfig();
                // After the reload the new template is used by MessageConfig.get.
                loadConfig();
                event.getHook().sendMessage("✅ Nachricht erfolgreich gesetzt! (Typ: " + type + ", Sprache: " + language + ")").setEphemeral(true).queue();
            } catch (Exception e) {
                plugin.getLogger().warning("Fehler beim Setzen der Nachricht: " + e.getMessage());
                e.printStackTrace();
                event.getHook().sendMessage("❌ Fehler beim Setzen der Nachricht: " + e.getMessage()).setEphemeral(true).queue();
            }
        }

        private void handleMessageShow(SlashCommandInteractionEvent event, String language, FileConfiguration config) {
            event.deferReply(true).queue();
            String type = event.getOption("typ").getAsString();
            // Read from the YAML tree with "Nicht gesetzt" shown when the key is missing.
            String message = config.getString("messages." + language + "." + type, "Nicht gesetzt");

            EmbedBuilder embed = new EmbedBuilder()
                .setTitle("💬 Nachricht: " + type)
                .setDescription(message)
                .addField("Sprache", language, true)
                .setColor(0x5865F2)
                .setTimestamp(Instant.now());

            event.getHook().sendMessageEmbeds(embed.build()).setEphemeral(true).queue();
        }

        private void handleMessageList(SlashCommandInteractionEvent event, String language, FileConfiguration config) {
            event.deferReply(true).queue();
            // A language without a messages section gets an error instead of an empty list.
            ConfigurationSection messagesSection = config.getConfigurationSection("messages." + language);
            if (messagesSection == null) {
                event.getHook().sendMessage("❌ Keine Nachrichten vorhanden für Sprache: " + language).setEphemeral(true).queue();
                return;
            }

            StringBuilder response = new StringBuilder("💬 Nachrichten (" + language + "):\n\n");
            // Deep keys are listed, but those containing a dot are skipped, so only direct keys of
            // the language appear.
            for (String key : messagesSection.getKeys(true)) {
                String value = messagesSection.getString(key);
                if (value != null && !key.contains(".")) {
                    // Values longer than 50 characters are cut to 50 characters plus "...".
                    response.append("**").append(key).append(":** ").append(value.length() > 50 ? value.substring(0, 50) + "..." : value).append("\n");
                }
            }
            event.getHook().sendMessage(response.toString()).setEphemeral(true).queue();
        }

        private void handlePunishmentReasonSet(SlashCommandInteractionEvent event, String language, FileConfiguration config) {
            event.deferReply(true).queue();
            String reason = event.getOption("grund").getAsString();

            try {
                // Stored per language and read back by applyPunishment after the reload.
                config.set("punishment.reason." + language, reason);
                saveRulesBotConfig();
                loadConfig();
                event.getHook().sendMessage("✅ Bestrafungs-Grund erfolgreich gesetzt! (Sprache: " + language + ")").setEphemeral(true).queue();
            } catch (Exception e) {
                plugin.getLogger().warning("Fehler beim Setzen des Bestrafungs-Grundes: " + e.getMessage());
                e.printStackTrace();
                event.getHook().sendMessage("❌ Fehler beim Setzen des Bestrafungs-Grundes: " + e.getMessage()).setEphemeral(true).queue();
            }
        }

        private void handlePunishmentReasonShow(SlashCommandInteractionEvent event, String language, FileConfiguration config) {
            event.deferReply(true).queue();
            // Read from the YAML tree; "Nicht gesetzt" is shown when the key is missing.
            String reason = config.getString("punishment.reason." + language, "Nicht gesetzt");

            EmbedBuilder embed = new EmbedBuilder()
                .setTitle("⚠️ Bestrafungs-Grund")
                .setDescription(reason)
                .addField("Sprache", language, true)
                .setColor(0x5865F2)
                .setTimestamp(Instant.now());

            event.getHook().sendMessageEmbeds(embed.build()).setEphemeral(true).queue();
        }

        /**
         * Startet ein neues Quiz für einen Benutzer.
         */
        private void startQuiz(ButtonInteractionEvent event, String language, InteractionHook hook) {
            // The session is keyed by this id, the same id handleQuizAnswer looks up.
            String userId = event.getUser().getId();

            // Hole Fragen für die Sprache
            List<Question> availableQuestions = questions.get(language);
            // An empty question list for the chosen language falls back to the default language.
            if (availableQuestions == null || availableQuestions.isEmpty()) {
                availableQuestions = questions.get(defaultLanguage);
            }

            // Neither language has questions: the user is told and no session is created.
            if (availableQuestions == null || availableQuestions.isEmpty()) {
                hook.sendMessage("❌ Keine Fragen für Sprache " + language + " gefunden!").setEphemeral(true).queue();
                return;
            }

            // Wähle zufällige Fragen
            List<Question> selectedQuestions = new ArrayList<>(availableQuestions);
            selectedQuestions.removeIf(q -> q.answers.isEmpty()); // Fragen ohne Antworten lassen sich nicht beantworten
            // The shuffled copy decides which questions are asked and in what order.
            Collections.shuffle(selectedQuestions);
            // With totalQuestions 3 and five usable questions, three are asked; with two usable
            // questions, two.
            int questionsToAsk = Math.min(totalQuestions, selectedQuestions.size());
            // subList is a view of the shuffled copy, so the pool in the questions map is
            // untouched.
            selectedQuestions = selectedQuestions.subList(0, questionsToAsk);

            QuizSession session = new QuizSession(userId, selectedQuestions, language, null, hook);
            // Registered before the first question is sent, so a second confirm click already sees
            // a running quiz.
            activeQuizzes.put(userId, session);

            // Sende erste Frage
            sendQuestion(session, 0);
        }

        /**
         * Sendet eine Quiz-Frage.
         */
        private void sendQuestion(QuizSession session, int questionIndex) {
            // With no usable questions the first call lands here and finishes at once with zero
            // correct answers.
            if (questionIndex >= session.questions.size()) {
                // Quiz beendet
                finishQuiz(session);
                return;
            }

            Question question = session.questions.get(questionIndex);
            // Setting the index here makes this question the only one whose buttons
            // handleQuizAnswer accepts.
            session.currentQuestionIndex = questionIndex;

            // Bestimme Anzahl der Antwortmöglichkeiten (Frage-spezifisch oder Standard)
            int answerOptions = question.answerOptions != null ? question.answerOptions : answerOptionsPerQuestion;
            
            // Mische Antworten zufällig
            List<Answer> shuffled = shuffleList(question.answers);
            
            // Wähle nur die konfigurierten Antwortmöglichkeiten
            int answersToShow = Math.min(answerOptions, shuffled.size());
            // With six answers and four options, four randomly chosen answers are shown; with
            // fewer answers, all of them.
            List<Answer> selectedAnswers = shuffled.subList(0, answersToShow);
            // Stored under the question index as a string, matching the lookup in
            // handleQuizAnswer.
            session.shuffledAnswers.put(String.valueOf(questionIndex), selectedAnswers);

            // Hole Nachrichtenkonfiguration
            MessageConfig msgConfig = messages.get(session.language);
            // Falls back to the default language's templates when the session's language has none.
            if (msgConfig == null) {
                msgConfig = messages.get(defaultLanguage);
            }

            // Built-in title when no template exists; placeholders follow in the next step.
            String questionTitle = msgConfig != null && !msgConfig.get("questionTitle").isEmpty() ? msgConfig.get("questionTitle") : "❓ Frage {current} von {total}";
            // The first of three questions gives current 1 and total 3, because the index is
            // zero-based.
            questionTitle = questionTitle.replace("{current}", String.valueOf(questionIndex + 1))
                                        .replace("{total}", String.valueOf(session.questions.size()));

            // The built-in footer is used only when no MessageConfig exists; a config without
            // questionFooter gives an empty footer.
            String questionFooter = msgConfig != null ? msgConfig.get("questionFooter") : "Wähle eine Antwort aus.";

            EmbedBuilder embed = new EmbedBuilder()
                .setTitle(questionTitle)
                .setDescription(question.question)
                .setFooter(questionFooter)
                .setColor(0x5865F2)
                .setTimestamp(Instant.now());

            // Erstelle Buttons für Antworten
            List<Button> answerButtons = new ArrayList<>();
            for (int i = 0; i < selectedAnswers.size(); i++) {
                Answer answer = selectedAnswers.get(i);
                // Button ids carry the question index and the position in the shown list, which
                // handleQuizAnswer parses back.
                String buttonId = "answer_" + questionIndex + "_" + i;
                
                // Begrenze Button-Text auf 80 Zeichen
                String buttonText = answer.text.length() > 80 ? answer.text.substring(0, 77) + "..." : answer.text;
                
                // Gray buttons give no hint which answer is correct.
                answerButtons.add(Button.of(ButtonStyle.SECONDARY, buttonId, buttonText));
            }

            // Gruppiere Buttons in Reihen (max 5 pro Reihe)
            List<ActionRow> actionRows = new ArrayList<>();
            // Discord allows at most five buttons per action row, so the buttons are split into
            // rows of five.
            for (int i = 0; i < answerButtons.size(); i += 5) {
                int end = Math.min(i + 5, answerButtons.size());
                actionRows.add(ActionRow.of(answerButtons.subList(i, end)));
            }

            // Sende die Frage als neue Ephemeral-Nachricht
            MessageCreateData message = new MessageCreateBuilder()
                .setEmbeds(embed.build())
                .setComponents(actionRows)
                .build();

            if (session.hook != null) {
                // Each question is a new ephemeral follow-up on the confirm interaction's hook, so
                // earlier questions stay visible with greyed-out buttons.
                session.hook.sendMessage(message).setEphemeral(true).queue();
            } else {
                // Without a hook nothing can be sent, so the session is dropped and the user can
                // start over.
                plugin.getLogger().warning("Konnte Frage nicht senden - kein Hook verfügbar für User " + session.userId);
                activeQuizzes.remove(session.userId);
            }
        }

        /**
         * Handler für richtige Antworten.
         */
        private void handleCorrectAnswer(ButtonInteractionEvent event, QuizSession session, Question question, Answer answer) {
            // Next question (buttons already disabled via deferEdit hook)
            session.currentQuestionIndex++;
            // The caller already updated the score; this only moves on to the next question or to
            // the result.
            if (session.currentQuestionIndex >= session.questions.size()) {
                finishQuiz(session);
            } else {
                sendQuestion(session, session.currentQuestionIndex);
            }
        }

        /**
         * Handler für falsche Antworten.
         */
        private void handleWrongAnswer(ButtonInteractionEvent event, QuizSession session, Question question, Answer selectedAnswer, String correctAnswer) {
            // Next question (buttons already disabled via deferEdit hook)
            session.currentQuestionIndex++;
            // Same flow as handleCorrectAnswer; the wrong answer was already recorded by the
            // caller.
            if (session.currentQuestionIndex >= session.questions.size()) {
                finishQuiz(session);
            } else {
                sendQuestion(session, session.currentQuestionIndex);
            }
        }

        /**
         * Beendet das Quiz und zeigt das Ergebnis.
         */
        private void finishQuiz(QuizSession session) {
            // Removed first so the user can start a new quiz right after seeing the result.
            activeQuizzes.remove(session.userId);

            // Hole Nachrichtenkonfiguration
            MessageConfig msgConfig = messages.get(session.language);
            if (msgConfig == null) {
                msgConfig = messages.get(defaultLanguage);
            }

            // With 2 correct and 3 required the quiz fails; the number of questions asked is not
            // part of the test.
            boolean passed = session.correctAnswers >= requiredCorrectAnswers;

            String title, description;

            if (passed) {
                // Empty or missing templates fall back to built-in German text.
                title = msgConfig != null && !msgConfig.get("successTitle").isEmpty() ? msgConfig.get("successTitle") : "🎉 Herzlichen Glückwunsch!";
                // Setze Statistiken in Beschreibung
                String descriptionTemplate = msgConfig != null ? msgConfig.get("successDescription") : "Du hast {correct} von {total} Fragen richtig beantwortet!\n\nDu hast die Serverregeln erfolgreich bestätigt und wurdest freigeschaltet!";
                // {correct} and {total} are replaced; with a MessageConfig present but no
                // successDescription the description is empty.
                description = descriptionTemplate
                    .replace("{correct}", String.valueOf(session.correctAnswers))
                    .replace("{total}", String.valueOf(session.questions.size()));
                
                EmbedBuilder embed = new EmbedBuilder()
                    .setTitle(title)
                    .setDescription(description)
                    .setColor(0x00FF00)
                    .setTimestamp(Instant.now());

                // The result is sent first; assignRole then works asynchronously, and a pass
                // clears the user's failure count.
                if (session.hook != null) {
                    session.hook.sendMessageEmbeds(embed.build()).setEphemeral(true).queue();
                }

                // Weise Rolle zu
                assignRole(session.userId);
                
                // Setze fehlgeschlagene Versuche zurück
                failedAttempts.remove(session.userId);
            } else {
                // Erhöhe Anzahl fehlgeschlagener Versuche
                int failedCount = failedAttempts.getOrDefault(session.userId, 0) + 1;
                // The count grows by one per failed quiz and is kept across quizzes until a pass
                // or reload.
                failedAttempts.put(session.userId, failedCount);
                
                // Empty or missing templates fall back to built-in German text.
                title = msgConfig != null && !msgConfig.get("failTitle").isEmpty() ? msgConfig.get("failTitle") : "❌ Quiz nicht bestanden";
                // Setze Statistiken in Beschreibung
                String descriptionTemplate = msgConfig != null ? msgConfig.get("failDescription") : "Du hast nur {correct} von {total} Fragen richtig beantwortet.\n\nDu musst mindestens {required} Fragen richtig beantworten.\n\nBitte versuche es erneut, indem du den Button im Regelkanal erneut klickst.";
                // {required} is also available in the failure text.
                description = descriptionTemplate
                    .replace("{correct}", String.valueOf(session.correctAnswers))
                    .replace("{total}", String.valueOf(session.questions.size()))
                    .replace("{required}", String.valueOf(requiredCorrectAnswers));
                
                EmbedBuilder embed = new EmbedBuilder()
                    .setTitle(title)
                    .setDescription(description)
                    .setColor(0xFF0000)
                    .setTimestamp(Instant.now());

                // The failure result is sent before any punishment is applied.
                if (session.hook != null) {
                    session.hook.sendMessageEmbeds(embed.build()).setEphemeral(true).queue();
                }
                
                // Prüfe ob Bestrafung angewendet werden soll
                if (failedCount >= maxFailedAttempts && !punishment.type.equals("none")) {
                    // Fires whenever the count has reached the limit and a type is set, so with a
                    // limit of 3 the third and every later failure punish again.
                    applyPunishment(session.userId, session.language);
                }
            }
        }

        /**
         * Weist die konfigurierte Rolle einem Benutzer zu.
         */
        private void assignRole(String userId) {
            // Logs and returns when no role is configured, so a pass then grants nothing.
            if (roleToAssign == null || roleToAssign.isEmpty()) {
                plugin.getLogger().warning("assignRole aufgerufen, aber role-to-assign ist leer!");
                return;
            }

            try {
                // Roles are assigned in the rules channel's guild.
                TextChannel channel = jda.getTextChannelById(rulesChannelId);
                if (channel == null || channel.getGuild() == null) {
                    plugin.getLogger().warning("assignRole: Rules-Channel oder Guild nicht gefunden!");
                    return;
                }

                Guild guild = channel.getGuild();
                // Resolved the same way as in handleRuleConfirmation: numeric id first, then name.
                Role role = null;

                // roleToAssign kann als ID oder Name sein
                try {
                    // Versuche als ID
                    role = guild.getRoleById(roleToAssign);
                } catch (Exception e) {
                    // Nicht als ID gefunden, versuche als Name
                }

                if (role == null) {
                    // Versuche als Name
                    List<Role> roles = guild.getRolesByName(roleToAssign, true);
                    if (!roles.isEmpty()) {
                        // First case-insensitive name match.
                        role = roles.get(0);
                    }
                }

                // An unresolved role ends with a log message; the user still saw the success
                // message.
                if (role == null) {
                    plugin.getLogger().warning("Rolle '" + roleToAssign + "' (als ID oder Name) nicht gefunden für User " + userId);
                    return;
                }

                // Finale Kopie für die Lambdas
                final Role finalRole = role;
                // The member is fetched asynchronously; both the lookup and the role grant report
                // failures only in the log.
                guild.retrieveMemberById(userId).queue(
                    member -> {
                        if (member != null) {
                            // Adding a role the member already has is simply requested again.
                            guild.addRoleToMember(member, finalRole).queue(
                                success -> plugin.getLogger().info("Rolle '" + roleToAssign + "' wurde User " + userId + " (" + member.getUser().getName() + ") zugewiesen."),
                                failure -> {
                                    plugin.getLogger().warning("Fehler beim Zuweisen der Rolle '" + roleToAssign + "' an User " + userId + ": " + failure.getMessage());
                                    failure.printStackTrace();
                                }
                            );
                        } else {
                            plugin.getLogger().warning("Member " + userId + " nicht gefunden in Guild " + guild.getName());
                        }
                    },
                    failure -> {
                        plugin.getLogger().warning("Fehler beim Abrufen des Members " + userId + ": " + failure.getMessage());
                        failure.printStackTrace();
                    }
                );
            } catch (Exception e) {
                plugin.getLogger().warning("Fehler beim Zuweisen der Rolle: " + e.getMessage());
                e.printStackTrace();
            }
        }

        /**
         * Wendet eine Bestrafung bei zu vielen Fehlversuchen an.
         */
        private void applyPunishment(String userId, String language) {
            // Repeats the caller's check so the method is inert for type none wherever it is
            // called from.
            if (punishment.type.equals("none")) {
                return;
            }

            try {
                // Punishments act in the rules channel's guild; without it the method silently
                // returns.
                TextChannel channel = jda.getTextChannelById(rulesChannelId);
                if (channel == null || channel.getGuild() == null) {
                    return;
                }

                Guild guild = channel.getGuild();
                // complete() blocks the calling thread until the member is fetched; failures end
                // in the catch below.
                Member member = guild.retrieveMemberById(userId).complete();
                if (member == null) {
                    return;
                }

                // Hole Grund für die Bestrafung
                String reason = punishment.reason.getOrDefault(language, punishment.reason.getOrDefault(defaultLanguage, "Zu viele Fehlversuche beim Regelquiz."));

                // Hole Nachrichtenkonfiguration
                MessageConfig msgConfig = messages.get(language);
                // Message templates fall back to the default language like everywhere else.
                if (msgConfig == null) {
                    msgConfig = messages.get(defaultLanguage);
                }

                // Built-in title when no template exists.
                String title = msgConfig != null && !msgConfig.get("punishmentTitle").isEmpty() ? msgConfig.get("punishmentTitle") : "⚠️ Zu viele Fehlversuche!";
                String description = "";
                // Orange by default; only a permanent ban switches to red.
                int color = 0xFF9900;

                // Wende Bestrafung an
                switch (punishment.type) {
                    case "timeout" -> {
                        long timeoutDuration = punishment.duration;
                        // Whole hours and leftover minutes: 5400 seconds gives 1 hour and 30
                        // minutes.
                        long hours = timeoutDuration / 3600;
                        long minutes = (timeoutDuration % 3600) / 60;
                        
                        // The built-in text is used only without a MessageConfig; a config without
                        // punishmentTimeout gives an empty description.
                        String timeoutMsg = msgConfig != null ? msgConfig.get("punishmentTimeout") : "Du wurdest für {hours}h {minutes}min in Timeout gesetzt.";
                        description = timeoutMsg
                            .replace("{hours}", String.valueOf(hours))
                            .replace("{minutes}", String.valueOf(minutes));
                        
                        // A delay schedules the action on the Bukkit scheduler, off the main
                        // server thread.
                        if (punishment.delay > 0) {
                            // Verzögerte Bestrafung
                            plugin.getServer().getScheduler().runTaskLaterAsynchronously(plugin, () -> {
                                // The lambda reads punishment.duration when it runs, so a config
                                // change during the delay uses the new value.
                                guild.timeoutFor(member, java.time.Duration.ofSeconds(punishment.duration)).reason(reason).queue();
                            }, punishment.delay * 20L);
                        } else {
                            guild.timeoutFor(member, java.time.Duration.ofSeconds(punishment.duration)).reason(reason).queue();
                        }
                    }
                    case "kick" -> {
                        // No placeholders are replaced in the kick text.
                        description = msgConfig != null ? msgConfig.get("punishmentKick") : "Du wurdest vom Server gekickt.";
                        
                        if (punishment.delay > 0) {
                            plugin.getServer().getScheduler().runTaskLaterAsynchronously(plugin, () -> {
                                guild.kick(member).reason(reason).queue();
                            }, punishment.delay * 20L);
                        } else {
                            guild.kick(member).reason(reason).queue();
                        }
                    }
                    case "tempban" -> {
                        // Whole hours only: 5400 seconds is shown as 1 hour.
                        long tempbanHours = punishment.duration / 3600;
                        String tempbanMsg = msgConfig != null ? msgConfig.get("punishmentTempban") : "Du wurdest für {hours} Stunden gebannt.";
                        description = tempbanMsg.replace("{hours}", String.valueOf(tempbanHours));
                        
                        if (punishment.delay > 0) {
                            plugin.getServer().getScheduler().runTaskLaterAsynchronously(plugin, () -> {
                                // Ban without deleting past messages (0 days); the unban is queued
                                // through JDA to run after duration seconds.
                                guild.ban(member, 0, TimeUnit.DAYS).reason(reason).queue();
                                guild.unban(member).reason(reason).queueAfter(punishment.duration, TimeUnit.SECONDS);
                            }, punishment.delay * 20L);
                        } else {
                            // Same ban and queued unban as the delayed branch, without waiting.
                            guild.ban(member, 0, TimeUnit.DAYS).reason(reason).queue();
                            guild.unban(member).reason(reason).queueAfter(punishment.duration, TimeUnit.SECONDS);
                        }
                    }
                    case "ban" -> {
                        description = msgConfig != null ? msgConfig.get("punishmentBan") : "Du wurdest permanent vom Server gebannt.";
                        // Only the permanent ban uses the red color.
                        color = 0xFF0000;
                        
                        if (punishment.delay > 0) {
                            plugin.getServer().getScheduler().runTaskLaterAsynchronously(plugin, () -> {
                                guild.ban(member, 0, TimeUnit.DAYS).reason(reason).queue();
                            }, punishment.delay * 20L);
                        } else {
                            guild.ban(member, 0, TimeUnit.DAYS).reason(reason).queue();
                        }
                    }
                }

                // Sende Nachricht an Benutzer
                String reasonLabel = msgConfig != null ? msgConfig.get("punishmentReason") : "Grund";
                // The embed tells the user what happened and why; it is built after the action was
                // queued.
                EmbedBuilder embed = new EmbedBuilder()
                    .setTitle(title)
                    .setDescription(description)
                    .addField(reasonLabel, reason, false)
                    .setColor(color)
                    .setTimestamp(Instant.now());

                // Versuche private Nachricht zu senden
                sendDMToUser(userId, embed.build());
            } catch (Exception e) {
                plugin.getLogger().warning("Fehler beim Anwenden der Bestrafung: " + e.getMessage());
                e.printStackTrace();
            }
        }

        /**
         * Sendet eine private Nachricht an einen Benutzer.
         */
        private void sendDMToUser(String userId, MessageEmbed embed) {
            try {
                // complete() blocks until the user is fetched; failures end in the catch.
                net.dv8tion.jda.api.entities.User user = jda.retrieveUserById(userId).complete();
                if (user != null) {
                    // Opening the DM channel and sending happen asynchronously; a refused DM only
                    // produces a log entry.
                    user.openPrivateChannel().queue(channel -> {
                        channel.sendMessageEmbeds(embed).queue();
                    }, failure -> {
                        plugin.getLogger().warning("Konnte private Nachricht nicht an User " + userId + " senden: " + failure.getMessage());
                    });
                }
            } catch (Exception e) {
                plugin.getLogger().warning("Fehler beim Senden der DM: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Gibt den Event-Listener zurück.
     */
    public RulesBotListener getListener() {
        // Each call creates a new listener; every instance shares this manager's maps and
        // settings.
        return new RulesBotListener();
    }
    
    /**
     * Prüft ob ein Slash-Command in einem bestimmten Channel verwendet werden darf.
     * 
     * @param commandName Der Name des Slash-Commands
     * @param channelId Die Channel-ID, in der der Command verwendet wird
     * @return true wenn der Command in diesem Channel verwendet werden darf, false sonst
     */
    private boolean checkChannelRestriction(String commandName, String channelId) {
        // A command with no entry, or with its flag off, may be used in any channel.
        Boolean restrictionEnabled = slashCommandChannelRestrictions.get(commandName);
        if (restrictionEnabled != null && restrictionEnabled) {
            String requiredChannelId = slashCommandChannelIds.get(commandName);
            if (requiredChannelId != null && !requiredChannelId.isEmpty()) {
                // With the restriction on and an id set, only that exact channel id passes; "rule"
                // limited to channel X fails in every other channel.
                return channelId.equals(requiredChannelId);
            }
        }
        // The restriction is on but without a channel id, so the command stays usable everywhere.
        return true; // Keine Restriction oder keine Channel-ID konfiguriert
    }
}
