/*
 * Runs DatabaseManager against a real SQLite file in a fresh temporary folder for each test,
 * connecting before and disconnecting after every test. The tests check expiry and replacement of
 * bans and mutes, history order and counts, penalty levels, ticket paging and status changes, code
 * expiry and Discord links, counters, maintenance state and IP recording.
 */
package de.torranor.banmenu.common;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

class DatabaseManagerTest {

    /**
     * JUnit supplies a new empty directory per test and removes it afterwards, so tests never see
     * each other's database.
     */
    @TempDir
    File dataFolder;

    private DatabaseManager db;
    /**
     * Random per test instance, so no uuid carries over between tests.
     */
    private final UUID steve = UUID.randomUUID();
    private final UUID alex = UUID.randomUUID();
    private final UUID admin = UUID.randomUUID();

    @BeforeEach
    void connect() throws Exception {
        // An anonymous subclass replaces the config methods with no-ops. The data folder passed in
        // is where connect puts database.db.
        db = new DatabaseManager(new ConfigManager(dataFolder) {
            public void loadConfigs() { }
            public void saveConfigs() { }
            protected void saveDefaultConfig(String resourceName, File targetFile) { }
            public String colorize(String text) { return text; }
        });
        db.connect();
    }

    @AfterEach
    void disconnect() {
        db.disconnect();
    }

    @Test
    void banAndMuteExpireAndAreReplaced() throws Exception {
        long now = System.currentTimeMillis();
        // Expired one second ago, so it is stored but not active, and the punishment id lookup,
        // which filters on active bans, gives null.
        db.addBan(steve, "Steve", "1.2.3.4", "Hacking", 1, admin, "Admin", now - 1000);
        assertFalse(db.isBanned(steve), "abgelaufener Ban ist nicht aktiv");
        assertNull(db.getBanPunishmentId(steve));
        // Replaces the expired row with a permanent ban that has a NULL IP and a NULL punishment
        // id.
        db.addBan(steve, "Steve", null, "Beleidigung", null, admin, "Admin", -1);
        assertTrue(db.isBanned(steve));
        assertEquals("Beleidigung", db.getBanReason(steve));
        assertEquals(-1, db.getBanExpiresAt(steve));
        // Null here because the column is NULL, even though the ban is active.
        assertNull(db.getBanPunishmentId(steve));
        // Only Steve, since Alex is not muted yet at this point.
        assertEquals(List.of(steve), db.getPunishedPlayers().stream().map(DatabaseManager.PlayerInfo::getUuid).toList());
        db.unban(steve);
        assertFalse(db.isBanned(steve));
        assertNull(db.getBanReason(steve));

        db.addMute(alex, "Alex", "Spam", 2, admin, "Admin", now + 60_000);
        // The second mute replaces the first, so its id and expiry are the ones read back.
        db.addMute(alex, "Alex", "Werbung", 3, admin, "Admin", now + 120_000);
        assertTrue(db.isMuted(alex));
        assertEquals(3, db.getMutePunishmentId(alex));
        assertEquals(now + 120_000, db.getMuteExpiresAt(alex));
        assertTrue(db.getMuteCreatedAt(alex) >= now);
        // Steve has no mute row, so the -1 default comes back.
        assertEquals(-1, db.getMuteCreatedAt(steve));
        // uuid = NULL never matches in SQL, so a null uuid finds no row.
        assertNull(db.getPlayerNameFromDatabase(null));
    }

    @Test
    void historyIsNewestFirstAndCountedByReasonAndType() throws Exception {
        db.addHistory(steve, "Steve", PunishmentType.BAN, "Hacking", admin, "Admin", -1);
        // Makes the BAN row strictly older. The next two inserts may share a millisecond, so their
        // order comes from id DESC.
        Thread.sleep(5);
        db.addHistory(steve, "Steve", PunishmentType.MUTE, "Hacking", admin, "Admin", 0L);
        db.addHistory(steve, "Steve", PunishmentType.TICKET, "Griefing", steve, "Steve", -1);
        db.addHistory(alex, "Alex", PunishmentType.BAN, "Hacking", null, "System", -1);

        List<HistoryEntry> history = db.getHistory(steve);
        assertEquals(3, history.size());
        assertEquals(PunishmentType.TICKET, history.get(0).getType());
        // The TICKET entry was stored with Steve as its admin, which shows the admin uuid comes
        // back as stored.
        assertEquals(steve, history.get(0).getAdmin());
        assertEquals(PunishmentType.BAN, history.get(2).getType());
        // The MUTE with the same reason is excluded, so only the one BAN matches.
        assertEquals(1, db.getHistoryCountForPunishmentId(steve, "Hacking", PunishmentType.BAN));
        assertEquals(0, db.getHistoryCountForPunishmentId(steve, "Griefing", PunishmentType.BAN));

        db.deleteHistory(steve);
        assertTrue(db.getHistory(steve).isEmpty());
        assertEquals(1, db.getHistory(alex).size());
    }

    @Test
    void punishmentLevelDefaultsToZeroAndResets() throws Exception {
        assertEquals(0, db.getPunishmentLevel(steve, 1));
        db.setPunishmentLevel(steve, 1, 1);
        // The second set overwrites the first rather than adding a row.
        db.setPunishmentLevel(steve, 1, 2);
        assertEquals(2, db.getPunishmentLevel(steve, 1));
        assertEquals(0, db.getPunishmentLevel(steve, 2));
        db.resetPunishmentLevel(steve, 1);
        assertEquals(0, db.getPunishmentLevel(steve, 1));
    }

    @Test
    void ticketsArePagedByStatusAndChangeStatus() throws Exception {
        // No tickets yet, so COALESCE yields 0.
        assertEquals(0, db.getLastTicketCreationTime(steve));
        int first = db.createTicket(steve, "Steve", alex, "Alex", "Hacking", "world", 1, 2, 3, 4f, 5f);
        int second = db.createTicket(steve, "Steve", alex, "Alex", "Spam", "world", 0, 0, 0, 0f, 0f);
        int third = db.createTicket(alex, "Alex", steve, "Steve", "Griefing", "world", 0, 0, 0, 0f, 0f);
        assertTrue(first > 0 && second > first && third > second);
        assertTrue(db.getLastTicketCreationTime(steve) > 0);

        // Page 0 of size 2 holds the two newest tickets. Page 1 starts at OFFSET 2 and holds only
        // the oldest.
        assertEquals(List.of(third, second), db.getTickets(Ticket.TicketStatus.OPEN, 0, 2).stream().map(Ticket::getTicketId).toList());
        assertEquals(List.of(first), db.getTickets(Ticket.TicketStatus.OPEN, 1, 2).stream().map(Ticket::getTicketId).toList());

        db.closeTicket(first, admin, "Admin");
        Ticket closed = db.getTicket(first);
        assertEquals(Ticket.TicketStatus.CLOSED, closed.getStatus());
        assertEquals("Admin", closed.getGeschlossenVonName());
        assertNull(closed.getWiederGeoeffnetAm());
        assertEquals(2, db.getTicketCount(Ticket.TicketStatus.OPEN));
        assertEquals(1, db.getTicketCount(Ticket.TicketStatus.CLOSED));

        db.reopenTicket(first, admin, "Admin");
        assertEquals(Ticket.TicketStatus.OPEN, db.getTicket(first).getStatus());
        assertNotNull(db.getTicket(first).getWiederGeoeffnetAm());

        db.deleteTicket(first);
        assertNull(db.getTicket(first));
    }

    @Test
    void codesExpireAndLinksResolveBothWays() throws Exception {
        db.saveVerifyCode("ABC", "1234");
        assertEquals("ABC", db.getActiveVerifyCode("1234", 60_000));
        assertEquals("1234", db.getDiscordUserIdByVerifyCode("ABC", 60_000));
        Thread.sleep(5);
        // After the 5 ms sleep, a 1 ms window no longer includes the code.
        assertNull(db.getActiveVerifyCode("1234", 1));
        assertNull(db.getDiscordUserIdByVerifyCode("ABC", 1));
        // Removes every code older than 1 ms, so even a 60 s lookup then finds nothing.
        db.cleanupOldVerifyCodes(1);
        assertNull(db.getDiscordUserIdByVerifyCode("ABC", 60_000));

        db.saveUnverifyCode("XYZ123", steve, "Steve");
        assertTrue(db.isValidUnverifyCode("XYZ123", steve, 60_000));
        // The right code bound to a different player is rejected.
        assertFalse(db.isValidUnverifyCode("XYZ123", alex, 60_000));
        assertEquals("XYZ123", db.getActiveUnverifyCode(steve, 60_000));
        db.deleteUnverifyCode("XYZ123");
        assertNull(db.getActiveUnverifyCode(steve, 60_000));

        db.linkDiscordAccount(steve, "1234");
        assertEquals(steve, db.getUUIDByDiscordUserId("1234"));
        assertEquals("1234", db.getDiscordUserIdByUUID(steve));
        db.deleteDiscordLink(steve);
        assertNull(db.getUUIDByDiscordUserId("1234"));
    }

    @Test
    void statsCountLogsAndTicketsAndRejectUnknownColumns() throws Exception {
        db.saveOrUpdatePlayer(steve, "Steve", "1.2.3.4");
        db.addLog(steve, "Steve", PunishmentType.BAN, "Hacking", admin, "Admin");
        Locale locale = Locale.getDefault();
        // Under Turkish rules "KICKS" would lower-case with a dotless i. The KICK counter still
        // reaching 1 shows the column name does not depend on the default locale.
        Locale.setDefault(Locale.forLanguageTag("tr-TR"));
        try {
            db.addLog(steve, "Steve", PunishmentType.KICK, "Spam", admin, "Admin");
        } finally {
            Locale.setDefault(locale);
        }
        db.addLog(alex, "Alex", PunishmentType.BAN, "Hacking", admin, "Admin");
        db.addLog(alex, "Alex", PunishmentType.BAN, "Hacking", admin, "Admin");
        // UNBAN is logged but adds no counter, so Alex ends with 2 bans and Steve with 1.
        db.addLog(alex, "Alex", PunishmentType.UNBAN, "Hacking", admin, "Admin");
        db.createTicket(steve, "Steve", alex, "Alex", "Hacking", "world", 0, 0, 0, 0f, 0f);

        List<DatabaseManager.PlayerStat> bans = db.getTopPlayersByStat("bans", 10);
        assertEquals(List.of("Alex", "Steve"), bans.stream().map(DatabaseManager.PlayerStat::getName).toList());
        assertEquals(2, bans.get(0).getValue());
        // The limit cuts the list down to the top entry.
        assertEquals(1, db.getTopPlayersByStat("bans", 1).size());
        assertEquals("Alex", db.getTopPlayersByStat("ticket_reported", 10).get(0).getName());
        DatabaseManager.PlayerData steveData = db.getPlayerData(steve);
        assertEquals(1, steveData.getKicks());
        assertEquals(1, steveData.getTicketCreated());
        assertTrue(steveData.getFirstJoin() > 0);
        // Rejected by the column check before any SQL runs.
        assertThrows(IllegalArgumentException.class, () -> db.getTopPlayersByStat("name; DROP TABLE players", 10));

        // A null IP keeps the stored one and leaves the counters alone. The name lookup ignores
        // case.
        db.saveOrUpdatePlayer(steve, "Steve", null);
        assertEquals(steve, db.findUUIDByName("sTEVE"));
        assertEquals(1, db.getPlayerData(steve).getBans());
    }

    @Test
    void maintenanceFlagKeepsNullEnd() throws Exception {
        // No maintenance row exists yet, which reads as disabled.
        assertFalse(db.isMaintenanceEnabled());
        db.setMaintenanceEnabled(true, 1000L, null, "Admin");
        assertTrue(db.isMaintenanceEnabled());
        assertNull(db.getMaintenanceEndTimestamp());
        assertEquals(1000L, db.getMaintenanceStartedAt());
        // Replacing the row clears started_at.
        db.setMaintenanceEnabled(false, null, null, null);
        assertFalse(db.isMaintenanceEnabled());
        assertNull(db.getMaintenanceStartedAt());
    }

    @Test
    void ipsAreRecordedOnce() throws Exception {
        db.addIP(steve, "1.2.3.4");
        // The same uuid and IP pair stays one row. A different uuid with that IP adds a second
        // row.
        db.addIP(steve, "1.2.3.4");
        db.addIP(alex, "1.2.3.4");
        assertEquals(2, db.getUUIDsByIP("1.2.3.4").size());
        assertTrue(db.getUUIDsByIP("5.6.7.8").isEmpty());
    }
}
