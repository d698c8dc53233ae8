/*
 * Runs the plugin's in-game features end to end. Each test drives players and console commands
 * through run and checks the returned output for the expected messages, menus, kicks and refused
 * logins. Config variants are set with restartWith, or with writeResource between host.stop and
 * startServer. Time-based behaviour such as ban expiry, chat delay and the end of maintenance uses
 * shortened durations and short sleeps, and await waits for output that arrives later. A local
 * HTTP server answers the VPN lookups.
 */
package de.torranor.banmenu.spigot;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Die Jobs im Spiel, über den Stand-in-Server wie im Konsolen-Host */
class InGameJobsTest extends ServerTestBase {

    /**
     * Checks every expected piece and, on failure, prints the whole output so the missing line can
     * be seen in context.
     */
    private static void assertContains(String out, String... expected) {
        for (String text : expected) {
            assertTrue(out.contains(text), "Fehlt: " + text + "\n--- Ausgabe ---\n" + out);
        }
    }

    @Test
    void banmenuReloadUpdateAndStats() throws Exception {
        // Alex is kicked twice, with a rejoin in between, and Bob once, which sets the expected
        // ranking Alex 2, Bob 1.
        run("join Steve", "op Steve", "join Alex 10.0.0.2", "join Bob 10.0.0.3",
            "as Steve /kick Alex", "as Steve /kick Bob", "join Alex 10.0.0.2", "as Steve /kick Alex");
        assertContains(run("/banmenu reload", "/banmenu update"), "Die Konfiguration wurde neu geladen!", "neueste Version");
        run("/banmenu stats kick");
        // Waiting for the dashed separator gives the stats output time to arrive before it is
        // checked.
        String out = await("------------------");
        assertContains(out, "Top Kicks", "1. Alex - 2", "2. Bob - 1");
    }

    @Test
    void banEscalatesRefusesLoginAndExpires() throws Exception {
        run("join Steve", "op Steve", "join Alex 10.0.0.2");
        // The first ban with ID 1 lasts one day; after an unban, the second ban with the same ID
        // lasts seven days, which shows the escalation.
        assertContains(run("as Steve /ban Alex 1"), "[Kick Alex] Du wurdest gebannt!", "Dauer: 1d");
        assertContains(run("join Alex 10.0.0.2"), "[Login abgelehnt: Alex] Du wurdest gebannt!", "Grund: Hacking");
        run("/unban Alex", "join Alex 10.0.0.2");
        assertContains(run("as Steve /ban Alex 1"), "Dauer: 7d");

        // Cutting a 3600-second duration to 1 second lets Bob's ban with ID 2 expire; the sleep of
        // just over a second then lets him join.
        restartWith("punishment/ban_id_config.yml", "duration: 3600", "duration: 1");
        run("join Steve", "op Steve", "join Bob 10.0.0.3", "as Steve /ban Bob 2");
        assertContains(run("join Bob 10.0.0.3"), "[Login abgelehnt: Bob]");
        Thread.sleep(1100);
        assertContains(run("join Bob 10.0.0.3"), "[Join] Bob");
    }

    @Test
    void unbanUnmuteAndKickWithIdOrReason() throws Exception {
        run("join Steve", "op Steve", "join Alex 10.0.0.2", "as Steve /ban Alex 2");
        // /unban and /unmute take an ID (30 and 40 here); /kick takes either an ID such as 21,
        // shown as AFK, or free text used as the reason word for word.
        assertContains(run("as Steve /unban Alex 30"), "Alex wurde entbannt.");
        assertContains(run("join Alex 10.0.0.2"), "[Join] Alex");
        // Muting goes through the GUI: Alex's entry at slot 1, then the mute list at slot 21, then
        // its first entry.
        run("as Steve /gui", "click Steve 1", "click Steve 21", "click Steve 0");
        await("Alex wurde gemutet.");
        assertContains(run("as Steve /unmute Alex"), "Alex wurde entmutet.");
        assertContains(run("as Steve /kick Alex 21"), "[Kick Alex] Du wurdest gekickt!", "Grund: AFK");
        run("join Alex 10.0.0.2");
        assertContains(run("as Steve /kick Alex Bitte ruhig"), "Grund: Bitte ruhig", "Alex wurde gekickt.");
        assertContains(run("as Steve /ban Alex 2"), "Alex wurde gebannt.");
        run("/unban Alex 30");
        assertContains(run("join Alex 10.0.0.2"), "[Join] Alex");
        run("as Steve /gui", "click Steve 1", "click Steve 21", "click Steve 0");
        await("Alex wurde gemutet.");
        run("/unmute Alex 40");
        assertContains(run("chat Alex hallo"), "<Alex> hallo");
    }

    @Test
    void checkShowsStatusIpHistoryAndStats() throws Exception {
        run("join Steve", "op Steve", "join Alex 10.0.0.2", "as Steve /kick Alex 20", "join Alex 10.0.0.2");
        // Only one kick was recorded, so the history count and the kick count are both 1, and the
        // IP is the address of the last join.
        assertContains(run("/check Alex"), "Info über Alex", "Gebannt: Nein", "Gemutet: Nein", "IP: 10.0.0.2",
            "History-Einträge: 1", "Kicks: 1");
    }

    @Test
    void mainMenuPicksPlayerAndAppliesIdsAndLists() throws Exception {
        run("join Steve", "op Steve", "join Alex 10.0.0.2", "join Bob 10.0.0.3");
        // Slot 1 of the main menu shows Alex's head; clicking it opens his moderation menu with a
        // player-info item.
        String menu = run("as Steve /gui", "click Steve 1");
        assertContains(menu, "1: PLAYER_HEAD \"Alex\"", "BanSystem - Moderation - Alex", "Spieler-Info\" Erster Join:");
        // Slot 19 lists the ban IDs; clicking ID 1 at slot 0 bans Alex and kicks him.
        assertContains(run("click Steve 19"), "Ban IDs - Alex", "\"ID: 1\" [ID:1]");
        run("click Steve 0");
        await("[Kick Alex] Du wurdest gebannt!");
        // Slot 47 lists banned and muted players; from there Alex's menu offers unban IDs at slot
        // 29, with ID 30 among them.
        assertContains(run("as Steve /gui", "click Steve 47"), "Gebannte/Gemutete Spieler", "\"Alex\"");
        run("click Steve 0");
        await("BanSystem - Moderation - Alex");
        assertContains(run("click Steve 29"), "Unban IDs - Alex", "[ID:30]");
        run("click Steve 0");
        await("Alex wurde entbannt.");
        assertContains(run("as Steve /gui", "click Steve 46"), "Offline", "\"Alex\"");
        assertContains(run("as Steve /gui", "click Steve 45"), "Spieler auswählen", "\"Bob\"");
        // After Bob gets banmenu.use.customcommand, slot 33 in his moderation menu produces the
        // check info for Bob.
        run("perm Bob banmenu.use.customcommand", "as Steve /gui", "click Steve 1", "click Steve 33");
        assertContains(await("Info über Bob"), "Info über Bob");
    }

    @Test
    void menusFitASmallerConfiguredSize() throws Exception {
        // The server is stopped first, so the edits to several files all apply at the next
        // startServer.
        host.stop();
        writeResource("config.yml", "  size: 54", "  size: 27");
        // Slot 49 lies outside a 27-slot menu (slots 0 to 26), so the configured slot moves to 22
        // in the last row.
        writeResource("config.yml", "        slot: 49", "        slot: 22");
        // Including the titles in the search text aims the replacement at the size under team-gui
        // and not at other size keys in ticket.yml.
        writeResource("ticket.yml", "team-gui:\n  active-tickets-title: '&8Aktive Tickets &7(Seite {page})'\n  closed-tickets-title: '&8Geschlossene Tickets &7(Seite {page})'\n  size: 54",
            "team-gui:\n  active-tickets-title: '&8Aktive Tickets &7(Seite {page})'\n  closed-tickets-title: '&8Geschlossene Tickets &7(Seite {page})'\n  size: 27");
        writeResource("history.yml", "  size: 54", "  size: 27");
        writeResource("ticket.yml", "report-gui:\n  title: '&8Spieler melden | {player}'\n  size: 54", "report-gui:\n  title: '&8Spieler melden | {player}'\n  size: 27");
        startServer();
        run("join Steve", "op Steve", "join Alex 10.0.0.2", "perm Steve banmenu.ticket.use");
        assertContains(run("as Steve /gui", "click Steve 1"), "BanSystem - Moderation - Alex (27 Slots)", "18: ARROW");
        assertContains(run("as Steve /deletehistory Alex"), "Historie löschen - Alex (27 Slots)", "22: ARROW \"Zurück\" [BACK_HISTORY]");
        assertContains(run("as Steve /ticket", "click Steve 0"), "Spieler melden | Alex (27 Slots)", "22: ARROW");
        assertContains(run("as Steve /gui", "click Steve 22"), "Aktive Tickets (Seite 1) (27 Slots)", "22: RED_WOOL");
    }

    @Test
    void muteCancelsChatAndRemindsOnJoin() throws Exception {
        // Slot 1 in the mute list picks the entry whose reason is Provokation.
        run("join Steve", "op Steve", "join Alex 10.0.0.2", "as Steve /gui", "click Steve 1", "click Steve 21", "click Steve 1");
        await("Alex wurde gemutet.");
        // The muted player's chat is cancelled: only the private reminder appears and the chat
        // line is not broadcast.
        String chat = run("chat Alex hallo");
        assertContains(chat, "[-> Alex] [BanSystem] Du bist gemutet! Grund: Provokation");
        assertFalse(chat.contains("<Alex> hallo"), chat);
        run("quit Alex");
        assertContains(run("join Alex 10.0.0.2"), "[-> Alex] [BanSystem] Du bist gemutet!");

        // Escalation settings are inserted after the 600-second mute duration; a single GUI mute
        // of Bob then ends in a ban with reason Hacking lasting seven days.
        restartWith("punishment/mute_config.yml", "duration: 600\n", "duration: 600\n        ban-at-level: true\n        ban-id: 1\n        ban-level: 2\n");
        run("join Steve", "op Steve", "join Bob 10.0.0.3", "as Steve /gui", "click Steve 1", "click Steve 21", "click Steve 0");
        assertContains(await("[Kick Bob] Du wurdest gebannt!"), "Grund: Hacking", "Dauer: 7d");
    }

    @Test
    void chatRulesDelayFilterAdvertisingAndBypass() throws Exception {
        // The chat delay drops to one second, so each 1100 ms sleep clears it between checks.
        restartWith("chat.yml", "seconds: 3", "seconds: 1");
        run("join Bob 10.0.0.3");
        assertContains(run("chat Bob hallo", "chat Bob nochmal"), "<Bob> hallo", "Bitte warte noch");
        Thread.sleep(1100);
        assertContains(run("chat Bob du IDIOT"), "verbotenes Wort");
        Thread.sleep(1100);
        assertContains(run("chat Bob komm auf play.example.net"), "Werbung ist nicht erlaubt!");
        Thread.sleep(1100);
        // torranor.de and the version text 1.20 both pass, while play.example.net is blocked as
        // advertising.
        assertContains(run("chat Bob besuche torranor.de"), "<Bob> besuche torranor.de");
        Thread.sleep(1100);
        assertContains(run("chat Bob Version 1.20 ist da"), "<Bob> Version 1.20 ist da");
        // Each bypass permission turns off its own check, so the insult and the address pass
        // without waiting.
        run("perm Bob banmenu.bypasschatdelay", "perm Bob banmenu.bypasschatfilter", "perm Bob banmenu.bypassadvertising");
        assertContains(run("chat Bob du noob", "chat Bob play.example.net"), "<Bob> du noob", "<Bob> play.example.net");
    }

    @Test
    void ticketIsCreatedNotifiesTeamAndHonoursCooldownAndNotifyToggle() throws Exception {
        run("join Steve", "op Steve", "join Alex 10.0.0.2", "join Bob 10.0.0.3", "perm Bob banmenu.ticket.use");
        // Bob reports Alex, and slot 0 of the reason menu is hacking.
        assertContains(run("as Bob /ticket", "click Bob 0"), "Spieler melden | Alex", "[REASON:hacking]");
        run("click Bob 0");
        String created = await("Ticket erfolgreich erstellt! (#1)");
        assertContains(created, "[-> Steve] [BanSystem] Neues Ticket #1 von Bob gegen Alex (Grund: Hacking)");
        assertContains(run("/check Alex"), "History-Einträge: 1", "Gemeldet in Tickets: 1");
        // A second report within the 300-second cooldown is refused.
        run("as Bob /ticket", "click Bob 0", "click Bob 1");
        await("Du kannst erst in");

        // With the cooldown at zero, /notify toggles whether Steve gets the new-ticket message;
        // ticket numbers go on at 2 and 3 after the restart.
        restartWith("ticket.yml", "cooldown: 300", "cooldown: 0");
        run("join Steve", "op Steve", "join Alex 10.0.0.2", "join Bob 10.0.0.3", "perm Bob banmenu.ticket.use");
        assertContains(run("as Steve /notify"), "Ticket-Benachrichtigungen deaktiviert.");
        run("as Bob /ticket", "click Bob 0", "click Bob 1");
        String second = await("Ticket erfolgreich erstellt! (#2)");
        assertFalse(second.contains("[-> Steve]"), second);
        assertContains(run("as Steve /notify"), "Ticket-Benachrichtigungen aktiviert.");
        run("as Bob /ticket", "click Bob 0", "click Bob 1");
        assertContains(await("Ticket erfolgreich erstellt! (#3)"), "[-> Steve] [BanSystem] Neues Ticket #3 von Bob");
    }

    @Test
    void ticketTeamGuiClosesReopensTeleportsPunishesAndDeletes() throws Exception {
        // Bob's ticket uses slot 2 of the reason menu, which later shows as Griefing.
        run("join Steve", "op Steve", "join Alex 10.0.0.2", "join Bob 10.0.0.3", "perm Bob banmenu.ticket.use",
            "as Bob /ticket", "click Bob 0", "click Bob 2");
        await("Ticket erfolgreich erstellt!");
        assertContains(run("as Steve /gui", "click Steve 49"), "Aktive Tickets", "\"Ticket #1\" [TICKET:1]");
        run("click Steve 0");
        assertContains(await("Ticket #1 (54 Slots)"), "Grund: Griefing");
        // In the ticket menu, slot 19 teleports, 21 closes or reopens, 25 opens the reported
        // player's moderation menu and 40 deletes.
        run("click Steve 19");
        await("[Teleport Steve]");
        run("click Steve 21");
        assertContains(await("Keine aktiven Tickets"), "Ticket geschlossen!");
        assertContains(run("click Steve 49"), "Geschlossene Tickets", "Geschlossen von: Steve");
        run("click Steve 0");
        await("Ticket #1 (54 Slots)");
        run("click Steve 21");
        assertContains(await("\"Ticket #1\" [TICKET:1]"), "Ticket wieder geöffnet!");
        run("click Steve 0");
        await("Ticket #1 (54 Slots)");
        run("click Steve 25");
        await("BanSystem - Moderation - Alex");
        run("as Steve /gui", "click Steve 49", "click Steve 0");
        await("Ticket #1 (54 Slots)");
        run("click Steve 40");
        assertContains(await("Keine aktiven Tickets"), "Ticket gelöscht!");
    }

    @Test
    void historyShowsEntriesAndDeleteLiftsBan() throws Exception {
        // Ban ID 2 has the reason Beleidigung, which must be gone from the last history view after
        // the deletion.
        run("join Steve", "op Steve", "join Alex 10.0.0.2", "as Steve /ban Alex 2");
        assertContains(run("as Steve /history Alex"), "Historie - Alex", "Beleidigung");
        assertContains(run("as Steve /deletehistory Alex"), "Historie löschen - Alex", "[HISTORY_DELETE_REASON:falsch]");
        run("click Steve 20");
        String out = await("Historie gelöscht");
        assertContains(out, "Die History von Alex wurde gelöscht.", "Alex wurde entbannt.");
        // Only the text after the last 'Historie - Alex' heading is checked, because the earlier
        // view still lists the entry.
        assertFalse(out.substring(out.lastIndexOf("Historie - Alex")).contains("Beleidigung"), out);
        assertContains(run("join Alex 10.0.0.2"), "[Join] Alex");
    }

    @Test
    void ipTrackingWarnsTeamAndAutoBansSecondAccount() throws Exception {
        run("join Steve", "op Steve", "join Alex 10.0.0.2", "/ban Alex 3");
        assertContains(run("join Alt 10.0.0.2"), "[Join] Alt");
        assertContains(await("wie der gebannte Spieler Alex"), "[-> Steve] [BanSystem] Alt hat die gleiche IP (10.0.0.2)");

        restartWith("config.yml", "auto-ban: false", "auto-ban: true");
        // With auto-ban on, Alt2's first join from the banned address leads to a ban, so the
        // second join is refused with Ban-Umgehung.
        run("join Steve", "op Steve", "join Alt2 10.0.0.2");
        assertContains(run("join Alt2 10.0.0.2"), "[Login abgelehnt: Alt2]", "Grund: Ban-Umgehung");
    }

    @Test
    void vpnDetectionNotifiesTeamAndRecordsHistory() throws Exception {
        // Port 0 picks a free local port; the handler answers vpn true only for paths ending in
        // 6.6.6.6.
        HttpServer api = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        api.createContext("/", exchange -> {
            byte[] body = (exchange.getRequestURI().getPath().endsWith("6.6.6.6") ? "{\"vpn\":true}" : "{\"vpn\":false}")
                .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        api.start();
        try {
            restartWith("config.yml", "vpn-detection: false", "vpn-detection: true");
            // The API URL is built from the port the local server actually bound.
            restartWith("config.yml", "vpn:\n  enabled: false\n  api-key: ''\n  api-url: ''",
                "vpn:\n  enabled: true\n  api-key: 'test'\n  api-url: 'http://127.0.0.1:" + api.getAddress().getPort() + "/'");
            run("join Steve", "op Steve", "join Clean 10.0.0.5", "join Vince 6.6.6.6");
            String out = await("verwendet ein VPN/Proxy (6.6.6.6)");
            assertFalse(out.contains("Clean verwendet"), out);
            // A short pause lets the history entry be stored before /check reads it.
            Thread.sleep(300);
            assertContains(run("/check Vince"), "History-Einträge: 1");
        } finally {
            // Stopping the server in finally frees the port even when an assertion fails.
            api.stop(0);
        }
    }

    @Test
    void maintenanceRefusesKicksShowsBossBarAndEndsByItself() throws Exception {
        // Cuts the countdown from 10 to 2 seconds with a single warning at 1 second, so Alex's
        // kick comes quickly.
        restartWith("maintenance.yml", "duration: 10\n  send-at: [10, 5, 3, 2, 1]", "duration: 2\n  send-at: [1]");
        run("join Steve", "perm Steve banmenu.maintenance.join", "perm Steve banmenu.maintenance.bossbar.show",
            "join Alex 10.0.0.2");
        // The double space before 5m is rejected as an invalid time format.
        assertContains(run("/maintenance on  5m"), "Ungültiges Zeitformat!");
        assertContains(run("/maintenance on 3s"), "[BossBar -> Steve] Wartungsmodus", "Der Wartungsmodus wurde aktiviert!");
        assertContains(run("join Carl 10.0.0.9"), "[Login abgelehnt: Carl] Wartungsarbeiten");
        // Alex lacks banmenu.maintenance.join and is kicked after the warning, while Steve holds
        // it and stays.
        assertContains(await("[Kick Alex] Wartungsarbeiten"), "Der Server geht in 1 Sekunden in Wartung!");
        assertContains(await("Der Wartungsmodus wurde deaktiviert!"), "[BossBar -> Steve] ausgeblendet");
        assertContains(run("join Carl 10.0.0.9"), "[Join] Carl");

        run("/maintenance on");
        assertContains(run("quit Steve"), "[BossBar -> Steve] ausgeblendet");
        assertContains(run("/maintenance off"), "Der Wartungsmodus wurde deaktiviert!");
        assertContains(run("/maintenance on 1d"), "Dauer: 1 d");
        run("/maintenance off", "/maintenance on 2s");
        // A 2-second maintenance is started and the server stays down past its end; after the
        // restart Alex joins and is not kicked within 2.5 seconds.
        host.stop();
        Thread.sleep(2100);
        startServer();
        String afterEnd = run("join Alex 10.0.0.2", "wait 2.5");
        assertContains(afterEnd, "[Join] Alex");
        assertFalse(afterEnd.contains("[Kick Alex]"), afterEnd);
    }

    @Test
    void serverListPingShowsMotdMaintenanceLinesAndIcon() throws Exception {
        // With no icons configured the ping shows none, and 0/20 reflects the empty server.
        assertContains(run("ping"), "MOTD: BanMenu-Server - 0/20 online", "Icon: keins");
        run("/maintenance on");
        assertContains(run("ping"), "MOTD: Wartungsarbeiten | Noch: unbestimmt");
        run("/maintenance off");

        // A blank 64x64 PNG is enough for the icon check; mode first uses the first listed icon.
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB), "png", new File(dataFolder, "server-icons/logo.png"));
        restartWith("motd.yml", "  normal:\n    mode: 'off'\n    icons: []", "  normal:\n    mode: first\n    icons: [logo.png]");
        assertContains(run("ping"), "Icon: gesetzt");

        // MOTD is turned off for a restart, then turned back on in the file together with timer
        // mode, so the change reaches the plugin through /banmenu reload.
        restartWith("config.yml", "motd: true", "motd: false");
        writeResource("config.yml", "motd: false", "motd: true");
        writeResource("motd.yml", "    mode: first\n    values:\n      - '&6&lBanMenu-Server &7- &a{count-players}/{max-players} online'\n",
            "    mode: timer\n    timer-interval: 1\n    values:\n      - '&6&lBanMenu-Server &7- &a{count-players}/{max-players} online'\n      - '&eWillkommen'\n");
        run("/banmenu reload");
        assertContains(run("ping"), "MOTD: BanMenu-Server");
        String ping = "";
        // Polls up to 40 times at 100 ms, about 4 seconds, until the timer switches to the second
        // line.
        for (int i = 0; i < 40 && !ping.contains("MOTD: Willkommen"); i++) {
            Thread.sleep(100);
            ping = run("ping");
        }
        assertContains(ping, "MOTD: Willkommen");
    }

    @Test
    void harmlessMistakesAnswerWithTheirMessages() throws Exception {
        run("join Steve", "join Alex 10.0.0.2", "perm Steve banmenu.ban.1");
        // A missing or non-numeric ID shows the usage line, an unknown player and an unknown ID
        // each get their own message, and ID 2 needs a permission beyond banmenu.ban.1.
        assertContains(run("as Steve /ban Alex"), "Verwendung: /ban <Spieler> <ID>");
        assertContains(run("as Steve /ban Nobody 1"), "Spieler Nobody wurde nicht gefunden!");
        assertContains(run("as Steve /ban Alex eins"), "Verwendung: /ban <Spieler> <ID>");
        assertContains(run("as Steve /ban Alex 99"), "Die ID 99 existiert nicht!");
        assertContains(run("as Steve /ban Alex 2"), "[-> Steve] [BanSystem] Dazu hast du keine Berechtigung!");
        assertContains(run("as Steve /kick Alex"), "Dazu hast du keine Berechtigung!");
        // The history menu is for players only, so the console is refused.
        assertContains(run("/history Alex"), "nur für Spieler");

        // With en_GB the usage line comes out in English.
        restartWith("config.yml", "language: de_DE", "language: en_GB");
        assertContains(run("/check"), "[BanSystem] Usage: /check <Spieler>");
    }
}
