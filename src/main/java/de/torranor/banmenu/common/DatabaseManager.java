/*
 * Stores and reads the plugin's moderation data in one SQLite file in the config data folder:
 * players and their counters, bans, mutes, history, logs, penalty levels, IPs, tickets, Discord
 * links and codes, and maintenance state. connect() must run first, because it opens the single
 * shared connection and creates any missing tables. Every public method then goes through update,
 * query or queryOne, which bind parameters through prepare and hold the instance lock while they
 * use the connection. A ban or mute is active when expires_at is -1 or later than now, but only
 * the is* and *PunishmentId methods apply that filter. The other getters read the stored row
 * whatever its expiry.
 */
package de.torranor.banmenu.common;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * Datenbank (SQLite über JDBC): Spieler, Bans, Mutes, History, Logs, Level, IPs, Tickets,
 * Discord-Verknüpfungen und Wartung. Alle Zeiten in Millisekunden, -1 = permanent.
 */
public class DatabaseManager {

    /**
     * Allowed counter columns for getTopPlayersByStat, which has to splice the column name into
     * the SQL text because identifiers cannot be bound as parameters. The names addLog builds
     * ("bans", "mutes", "kicks") and the two createTicket passes are all in this set.
     */
    private static final Set<String> STAT_COLUMNS = Set.of("bans", "mutes", "kicks", "ticket_created", "ticket_reported");

    /**
     * Run in order on every connect. IF NOT EXISTS makes re-running harmless, but it never alters
     * a table that already exists, so a column added here does not reach an existing database
     * file. The primary keys carry the rules used below: one ban and one mute row per uuid, one
     * level per (uuid, punishment_id), one IP row per (uuid, ip), and a single maintenance row
     * with id 1.
     */
    private static final String[] TABLES = {
        "CREATE TABLE IF NOT EXISTS players (uuid TEXT PRIMARY KEY, name TEXT, ip TEXT, first_join INTEGER DEFAULT 0, last_seen INTEGER DEFAULT 0, "
            + "bans INTEGER DEFAULT 0, mutes INTEGER DEFAULT 0, kicks INTEGER DEFAULT 0, ticket_created INTEGER DEFAULT 0, ticket_reported INTEGER DEFAULT 0)",
        "CREATE TABLE IF NOT EXISTS bans (uuid TEXT PRIMARY KEY, name TEXT, ip TEXT, reason TEXT, punishment_id INTEGER, admin_uuid TEXT, admin_name TEXT, created_at INTEGER, expires_at INTEGER)",
        "CREATE TABLE IF NOT EXISTS mutes (uuid TEXT PRIMARY KEY, name TEXT, reason TEXT, punishment_id INTEGER, admin_uuid TEXT, admin_name TEXT, created_at INTEGER, expires_at INTEGER)",
        "CREATE TABLE IF NOT EXISTS history (id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT, name TEXT, type TEXT, reason TEXT, admin_uuid TEXT, admin_name TEXT, created_at INTEGER, expires_at INTEGER)",
        "CREATE TABLE IF NOT EXISTS logs (id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT, name TEXT, type TEXT, reason TEXT, admin_uuid TEXT, admin_name TEXT, created_at INTEGER)",
        "CREATE TABLE IF NOT EXISTS punishment_levels (uuid TEXT, punishment_id INTEGER, level INTEGER, PRIMARY KEY (uuid, punishment_id))",
        "CREATE TABLE IF NOT EXISTS player_ips (uuid TEXT, ip TEXT, first_seen INTEGER, last_seen INTEGER, PRIMARY KEY (uuid, ip))",
        "CREATE TABLE IF NOT EXISTS tickets (id INTEGER PRIMARY KEY AUTOINCREMENT, melder_uuid TEXT, melder_name TEXT, gemeldeter_uuid TEXT, gemeldeter_name TEXT, grund TEXT, "
            + "world TEXT, x REAL, y REAL, z REAL, yaw REAL, pitch REAL, status TEXT, erstellt_am INTEGER, geschlossen_am INTEGER, geschlossen_von_uuid TEXT, "
            + "geschlossen_von_name TEXT, wieder_geoeffnet_am INTEGER, wieder_geoeffnet_von_uuid TEXT, wieder_geoeffnet_von_name TEXT)",
        "CREATE TABLE IF NOT EXISTS discord_links (uuid TEXT PRIMARY KEY, discord_user_id TEXT UNIQUE, linked_at INTEGER)",
        "CREATE TABLE IF NOT EXISTS discord_codes (code TEXT PRIMARY KEY, kind TEXT, discord_user_id TEXT, uuid TEXT, player_name TEXT, created_at INTEGER)",
        "CREATE TABLE IF NOT EXISTS maintenance (id INTEGER PRIMARY KEY, enabled INTEGER, started_at INTEGER, end_timestamp INTEGER, set_by TEXT)"
    };

    /**
     * Used only to find the data folder in connect.
     */
    private final ConfigManager configManager;
    /**
     * Null before connect and after disconnect. A query in either state fails in prepare with a
     * NullPointerException.
     */
    private Connection connection;

    public DatabaseManager(ConfigManager configManager) {
        this.configManager = configManager;
    }

    /** Liest eine Zeile des ResultSets */
    private interface RowMapper<T> {
        T map(ResultSet rs) throws SQLException;
    }

    // ==================== Verbindung ====================

    public synchronized void connect() throws SQLException, ClassNotFoundException {
        // Registers the SQLite JDBC driver so DriverManager can resolve the jdbc:sqlite URL. This
        // throws ClassNotFoundException when the driver is not on the classpath.
        Class.forName("org.sqlite.JDBC");
        File folder = configManager.getDataFolder();
        // The return value is ignored. It is false when the folder already exists, which is the
        // normal case after the first start.
        folder.mkdirs();
        // An absolute path makes the URL independent of the process working directory.
        connection = DriverManager.getConnection("jdbc:sqlite:" + new File(folder, "database.db").getAbsolutePath());
        try (Statement statement = connection.createStatement()) {
            for (String table : TABLES) {
                statement.executeUpdate(table);
            }
        }
    }

    /**
     * Can be called before connect or twice in a row. A close error is only printed, and the field
     * is still cleared so a later connect starts fresh.
     */
    public synchronized void disconnect() {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        connection = null;
    }

    /**
     * Returns the affected row count, which no caller here uses. The statement is closed before
     * the lock is released.
     */
    private synchronized int update(String sql, Object... params) throws SQLException {
        try (PreparedStatement statement = prepare(sql, params)) {
            return statement.executeUpdate();
        }
    }

    /**
     * Copies every row into the list while still holding the lock, so the ResultSet never leaves
     * this method and mappers run under the lock. A query with no rows gives an empty list.
     */
    private synchronized <T> List<T> query(String sql, RowMapper<T> mapper, Object... params) throws SQLException {
        List<T> result = new ArrayList<>();
        try (PreparedStatement statement = prepare(sql, params); ResultSet rs = statement.executeQuery()) {
            while (rs.next()) {
                result.add(mapper.map(rs));
            }
        }
        return result;
    }

    /**
     * Reads all rows and keeps the first, so the caller's ORDER BY decides which row wins. Null
     * means no row, or a mapper that returned null. Callers that unbox the result into int rely on
     * COUNT, MAX or last_insert_rowid always returning one row.
     */
    private <T> T queryOne(String sql, RowMapper<T> mapper, Object... params) throws SQLException {
        List<T> result = query(sql, mapper, params);
        return result.isEmpty() ? null : result.get(0);
    }

    /**
     * Placeholders are 1-based, so params[i] fills position i + 1 and arguments must follow the
     * placeholder order of the SQL. UUIDs and enums are stored as their toString text. getHistory
     * and toTicket read the enums back with valueOf, which only works while toString equals the
     * constant name.
     */
    private PreparedStatement prepare(String sql, Object... params) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            Object param = params[i];
            statement.setObject(i + 1, param instanceof UUID || param instanceof Enum ? param.toString() : param);
        }
        return statement;
    }

    /**
     * Null stays null. Text that is not a UUID makes UUID.fromString throw
     * IllegalArgumentException.
     */
    private static UUID toUUID(String value) {
        return value != null ? UUID.fromString(value) : null;
    }

    /**
     * getLong returns 0 for SQL NULL, so wasNull is the only way to tell a stored 0 from a missing
     * value.
     */
    private static Long getNullableLong(ResultSet rs, String column) throws SQLException {
        long value = rs.getLong(column);
        return rs.wasNull() ? null : value;
    }

    /**
     * Same NULL handling as getNullableLong. getBanPunishmentId relies on it to return null rather
     * than 0 for a ban stored without a punishment id.
     */
    private static Integer getNullableInt(ResultSet rs, String column) throws SQLException {
        int value = rs.getInt(column);
        return rs.wasNull() ? null : value;
    }

    /**
     * Shared WHERE clause that takes two parameters in this order: uuid, then the current time. An
     * expiry equal to now already counts as expired. Example: expires_at = now - 1000 fails both
     * tests, so the row is ignored.
     */
    private static final String ACTIVE = " WHERE uuid = ? AND (expires_at = -1 OR expires_at > ?)";

    // ==================== Spieler ====================

    public void saveOrUpdatePlayer(UUID uuid, String name, String ip) throws SQLException {
        // An upsert keyed on uuid. The name is always overwritten and the last_seen time is
        // refreshed. COALESCE keeps the old IP when the new one is null. first_join is only filled
        // when the stored value is 0, which is the default for rows that incrementStat creates, so
        // a player counted before joining gets first_join on the first save. The counter columns
        // are never touched.
        long now = System.currentTimeMillis();
        update("INSERT INTO players (uuid, name, ip, first_join, last_seen) VALUES (?, ?, ?, ?, ?) ON CONFLICT(uuid) DO UPDATE SET "
            + "name = excluded.name, ip = COALESCE(excluded.ip, ip), last_seen = excluded.last_seen, "
            + "first_join = CASE WHEN first_join > 0 THEN first_join ELSE excluded.first_join END", uuid, name, ip, now, now);
    }

    /** Name aus der Spieler-Tabelle, oder null */
    public String getPlayerNameFromDatabase(UUID uuid) throws SQLException {
        return queryOne("SELECT name FROM players WHERE uuid = ?", rs -> rs.getString(1), uuid);
    }

    /**
     * Compares names case-insensitively. Several uuids can share a name, and the most recently
     * seen one wins because queryOne keeps the first row of the DESC order.
     */
    public UUID findUUIDByName(String name) throws SQLException {
        return queryOne("SELECT uuid FROM players WHERE name = ? COLLATE NOCASE ORDER BY last_seen DESC",
            rs -> toUUID(rs.getString(1)), name);
    }

    /**
     * Returns null when the player has no row. A NULL counter reads as 0 through getInt.
     */
    public PlayerData getPlayerData(UUID uuid) throws SQLException {
        return queryOne("SELECT * FROM players WHERE uuid = ?", rs -> new PlayerData(
            rs.getString("name"), rs.getLong("first_join"), rs.getLong("last_seen"),
            rs.getInt("bans"), rs.getInt("mutes"), rs.getInt("kicks"), rs.getInt("ticket_created"), rs.getInt("ticket_reported")), uuid);
    }

    public List<PlayerInfo> getAllPlayers() throws SQLException {
        return query("SELECT uuid, name FROM players ORDER BY name COLLATE NOCASE", DatabaseManager::toPlayerInfo);
    }

    /** Spieler mit aktivem Ban oder Mute */
    public List<PlayerInfo> getPunishedPlayers() throws SQLException {
        long now = System.currentTimeMillis();
        // Joins the active bans and the active mutes, and GROUP BY uuid lists a player who is both
        // banned and muted only once. MAX(name) picks one name if the two tables differ. `now` is
        // bound twice, once for each subquery.
        return query("SELECT uuid, MAX(name) AS name FROM (SELECT uuid, name FROM bans WHERE expires_at = -1 OR expires_at > ? "
            + "UNION ALL SELECT uuid, name FROM mutes WHERE expires_at = -1 OR expires_at > ?) GROUP BY uuid ORDER BY name COLLATE NOCASE",
            DatabaseManager::toPlayerInfo, now, now);
    }

    /**
     * Expects columns named uuid and name, which both callers select or alias.
     */
    private static PlayerInfo toPlayerInfo(ResultSet rs) throws SQLException {
        return new PlayerInfo(toUUID(rs.getString("uuid")), rs.getString("name"));
    }

    /** Erhöht einen Statistik-Zähler; legt den Spieler an, falls er fehlt */
    private void incrementStat(UUID uuid, String name, String column) throws SQLException {
        // The column name is pasted into the SQL. A new row starts that counter at 1 with every
        // other column at its default, including first_join 0. On conflict only the counter
        // changes, not the stored name.
        update("INSERT INTO players (uuid, name, " + column + ") VALUES (?, ?, 1) ON CONFLICT(uuid) DO UPDATE SET "
            + column + " = " + column + " + 1", uuid, name);
    }

    public List<PlayerStat> getTopPlayersByStat(String column, int limit) throws SQLException {
        // Checked before any SQL is built, because the column ends up in the statement text four
        // times.
        if (!STAT_COLUMNS.contains(column)) {
            throw new IllegalArgumentException("Unbekannte Statistik: " + column);
        }
        // Only counts above zero are listed, highest first, with ties ordered by name. The limit
        // is bound as a parameter. A NULL name becomes "Unbekannt".
        return query("SELECT name, " + column + " FROM players WHERE " + column + " > 0 ORDER BY " + column + " DESC, name LIMIT ?",
            rs -> new PlayerStat(rs.getString(1) != null ? rs.getString(1) : "Unbekannt", rs.getInt(2)), limit);
    }

    // ==================== Bans ====================

    public void addBan(UUID uuid, String name, String ip, String reason, Integer punishmentId, UUID adminUuid, String adminName, long expiresAt) throws SQLException {
        // INSERT OR REPLACE on the uuid key overwrites any earlier ban, expired or not, and
        // created_at is always reset to now. An expiresAt of -1 marks a permanent ban.
        update("INSERT OR REPLACE INTO bans (uuid, name, ip, reason, punishment_id, admin_uuid, admin_name, created_at, expires_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
            uuid, name, ip, reason, punishmentId, adminUuid, adminName, System.currentTimeMillis(), expiresAt);
    }

    public boolean isBanned(UUID uuid) throws SQLException {
        // The mapper returns true for any matching row, so a null from queryOne means no active
        // ban.
        return queryOne("SELECT 1 FROM bans" + ACTIVE, rs -> true, uuid, System.currentTimeMillis()) != null;
    }

    /**
     * This getter and the ones down to getBanPlayerName ignore expiry. They keep returning an
     * expired ban's data until unban deletes the row.
     */
    public String getBanReason(UUID uuid) throws SQLException {
        return queryOne("SELECT reason FROM bans WHERE uuid = ?", rs -> rs.getString(1), uuid);
    }

    public long getBanExpiresAt(UUID uuid) throws SQLException {
        // When no row exists this also returns -1, which looks the same as a permanent ban. Use
        // isBanned to tell the two apart.
        Long expiresAt = queryOne("SELECT expires_at FROM bans WHERE uuid = ?", rs -> rs.getLong(1), uuid);
        return expiresAt != null ? expiresAt : -1;
    }

    public String getBanAdminName(UUID uuid) throws SQLException {
        return queryOne("SELECT admin_name FROM bans WHERE uuid = ?", rs -> rs.getString(1), uuid);
    }

    public UUID getBanAdminUUID(UUID uuid) throws SQLException {
        return queryOne("SELECT admin_uuid FROM bans WHERE uuid = ?", rs -> toUUID(rs.getString(1)), uuid);
    }

    public long getBanCreatedAt(UUID uuid) throws SQLException {
        Long createdAt = queryOne("SELECT created_at FROM bans WHERE uuid = ?", rs -> rs.getLong(1), uuid);
        return createdAt != null ? createdAt : -1;
    }

    public Integer getBanPunishmentId(UUID uuid) throws SQLException {
        // Null when no active ban exists, and also when the active ban was stored with a NULL
        // punishment_id.
        return queryOne("SELECT punishment_id FROM bans" + ACTIVE, rs -> getNullableInt(rs, "punishment_id"), uuid, System.currentTimeMillis());
    }

    /** Name aus der Bans-Tabelle, oder null */
    public String getBanPlayerName(UUID uuid) throws SQLException {
        return queryOne("SELECT name FROM bans WHERE uuid = ?", rs -> rs.getString(1), uuid);
    }

    public void unban(UUID uuid) throws SQLException {
        // Removes only the ban row. History, logs and counters stay.
        update("DELETE FROM bans WHERE uuid = ?", uuid);
    }

    // ==================== Mutes ====================

    public void addMute(UUID uuid, String name, String reason, Integer punishmentId, UUID adminUuid, String adminName, long expiresAt) throws SQLException {
        // Same replace rule as addBan, but without an IP column.
        update("INSERT OR REPLACE INTO mutes (uuid, name, reason, punishment_id, admin_uuid, admin_name, created_at, expires_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
            uuid, name, reason, punishmentId, adminUuid, adminName, System.currentTimeMillis(), expiresAt);
    }

    public boolean isMuted(UUID uuid) throws SQLException {
        // Same active test as isBanned, through the ACTIVE clause.
        return queryOne("SELECT 1 FROM mutes" + ACTIVE, rs -> true, uuid, System.currentTimeMillis()) != null;
    }

    public String getMuteReason(UUID uuid) throws SQLException {
        return queryOne("SELECT reason FROM mutes WHERE uuid = ?", rs -> rs.getString(1), uuid);
    }

    public long getMuteExpiresAt(UUID uuid) throws SQLException {
        // As with bans, -1 means either permanent or no mute at all.
        Long expiresAt = queryOne("SELECT expires_at FROM mutes WHERE uuid = ?", rs -> rs.getLong(1), uuid);
        return expiresAt != null ? expiresAt : -1;
    }

    public String getMuteAdminName(UUID uuid) throws SQLException {
        return queryOne("SELECT admin_name FROM mutes WHERE uuid = ?", rs -> rs.getString(1), uuid);
    }

    public UUID getMuteAdminUUID(UUID uuid) throws SQLException {
        return queryOne("SELECT admin_uuid FROM mutes WHERE uuid = ?", rs -> toUUID(rs.getString(1)), uuid);
    }

    public long getMuteCreatedAt(UUID uuid) throws SQLException {
        Long createdAt = queryOne("SELECT created_at FROM mutes WHERE uuid = ?", rs -> rs.getLong(1), uuid);
        // -1 when the player has no mute row.
        return createdAt != null ? createdAt : -1;
    }

    public Integer getMutePunishmentId(UUID uuid) throws SQLException {
        // Filters on active mutes only, like getBanPunishmentId.
        return queryOne("SELECT punishment_id FROM mutes" + ACTIVE, rs -> getNullableInt(rs, "punishment_id"), uuid, System.currentTimeMillis());
    }

    public void unmute(UUID uuid) throws SQLException {
        update("DELETE FROM mutes WHERE uuid = ?", uuid);
    }

    // ==================== History und Logs ====================

    public void addHistory(UUID uuid, String name, PunishmentType type, String reason, UUID adminUuid, String adminName, long expiresAt) throws SQLException {
        // Append-only. The type is stored as its enum text and expiresAt is stored exactly as
        // given.
        update("INSERT INTO history (uuid, name, type, reason, admin_uuid, admin_name, created_at, expires_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
            uuid, name, type, reason, adminUuid, adminName, System.currentTimeMillis(), expiresAt);
    }

    /** Alle History-Einträge des Spielers, neueste zuerst */
    public List<HistoryEntry> getHistory(UUID uuid) throws SQLException {
        // Rows in the same millisecond have equal created_at, so id DESC keeps them in reverse
        // insert order. A type text that matches no enum constant makes valueOf throw.
        return query("SELECT * FROM history WHERE uuid = ? ORDER BY created_at DESC, id DESC", rs -> new HistoryEntry(
            rs.getInt("id"), toUUID(rs.getString("uuid")), rs.getString("name"), PunishmentType.valueOf(rs.getString("type")),
            rs.getString("reason"), toUUID(rs.getString("admin_uuid")), rs.getString("admin_name"),
            rs.getLong("created_at"), rs.getLong("expires_at")), uuid);
    }

    public int getHistoryCountForPunishmentId(UUID uuid, String reason, PunishmentType type) throws SQLException {
        // Counts the rows where uuid, type and reason all match. The arguments are passed in the
        // SQL's placeholder order (uuid, type, reason), not in the signature's order.
        return queryOne("SELECT COUNT(*) FROM history WHERE uuid = ? AND type = ? AND reason = ?", rs -> rs.getInt(1), uuid, type, reason);
    }

    public void deleteHistory(UUID uuid) throws SQLException {
        update("DELETE FROM history WHERE uuid = ?", uuid);
    }

    /** Protokolliert eine Strafe und zählt sie in der Statistik des Spielers */
    public void addLog(UUID uuid, String name, PunishmentType type, String reason, UUID adminUuid, String adminName) throws SQLException {
        // The log row is written first and the counter is bumped after. The two writes are not in
        // one transaction.
        update("INSERT INTO logs (uuid, name, type, reason, admin_uuid, admin_name, created_at) VALUES (?, ?, ?, ?, ?, ?, ?)",
            uuid, name, type, reason, adminUuid, adminName, System.currentTimeMillis());
        if (type == PunishmentType.BAN || type == PunishmentType.MUTE || type == PunishmentType.KICK) {
            // Builds the column name from the enum, for example BAN → "bans". Locale.ROOT keeps
            // the default locale out of it: under Turkish rules "KICK" would lower-case with a
            // dotless i and match no column. Other types are logged but not counted.
            incrementStat(uuid, name, type.name().toLowerCase(Locale.ROOT) + "s");
        }
    }

    public void addVPNDetection(UUID uuid, String name, String ip) throws SQLException {
        // Reuses the logs table with type VPN and the IP in the reason column. The admin columns
        // stay NULL and no counter changes.
        update("INSERT INTO logs (uuid, name, type, reason, created_at) VALUES (?, ?, ?, ?, ?)",
            uuid, name, PunishmentType.VPN, ip, System.currentTimeMillis());
    }

    // ==================== Strafen-Level ====================

    public void setPunishmentLevel(UUID uuid, int punishmentId, int level) throws SQLException {
        // Overwrites any level already stored for this player and punishment id.
        update("INSERT OR REPLACE INTO punishment_levels (uuid, punishment_id, level) VALUES (?, ?, ?)", uuid, punishmentId, level);
    }

    public int getPunishmentLevel(UUID uuid, int punishmentId) throws SQLException {
        // A missing row reads as level 0.
        Integer level = queryOne("SELECT level FROM punishment_levels WHERE uuid = ? AND punishment_id = ?", rs -> rs.getInt(1), uuid, punishmentId);
        return level != null ? level : 0;
    }

    public void resetPunishmentLevel(UUID uuid, int punishmentId) throws SQLException {
        // Deleting the row is enough, because getPunishmentLevel then reports 0.
        update("DELETE FROM punishment_levels WHERE uuid = ? AND punishment_id = ?", uuid, punishmentId);
    }

    // ==================== IPs ====================

    public void addIP(UUID uuid, String ip) throws SQLException {
        long now = System.currentTimeMillis();
        // One row per (uuid, ip) pair. Seeing the pair again only moves last_seen, and first_seen
        // keeps the original time.
        update("INSERT INTO player_ips (uuid, ip, first_seen, last_seen) VALUES (?, ?, ?, ?) ON CONFLICT(uuid, ip) DO UPDATE SET last_seen = excluded.last_seen",
            uuid, ip, now, now);
    }

    public List<UUID> getUUIDsByIP(String ip) throws SQLException {
        // Unordered. Each uuid appears at most once because (uuid, ip) is the key.
        return query("SELECT uuid FROM player_ips WHERE ip = ?", rs -> toUUID(rs.getString(1)), ip);
    }

    // ==================== Tickets ====================

    public synchronized int createTicket(UUID melderUuid, String melderName, UUID gemeldeterUuid, String gemeldeterName, String grund,
                                         String world, double x, double y, double z, float yaw, float pitch) throws SQLException {
        // Synchronized so the insert, the last_insert_rowid read and both counter updates run
        // under one lock. last_insert_rowid is per connection, so another insert on the shared
        // connection in between would return the wrong id. New tickets start OPEN with every close
        // and reopen column NULL.
        update("INSERT INTO tickets (melder_uuid, melder_name, gemeldeter_uuid, gemeldeter_name, grund, world, x, y, z, yaw, pitch, status, erstellt_am) "
            + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", melderUuid, melderName, gemeldeterUuid, gemeldeterName, grund, world,
            x, y, z, yaw, pitch, Ticket.TicketStatus.OPEN, System.currentTimeMillis());
        // last_insert_rowid always yields one row, so unboxing into int cannot meet null.
        int id = queryOne("SELECT last_insert_rowid()", rs -> rs.getInt(1));
        // The reporter's ticket_created and the reported player's ticket_reported each go up by
        // one. Either player's row is created if missing.
        incrementStat(melderUuid, melderName, "ticket_created");
        incrementStat(gemeldeterUuid, gemeldeterName, "ticket_reported");
        return id;
    }

    public List<Ticket> getTickets(Ticket.TicketStatus status, int page, int perPage) throws SQLException {
        // Newest first by id, with a zero-based page. Example: page 1 with perPage 2 gives OFFSET
        // 2, the third and fourth newest tickets.
        return query("SELECT * FROM tickets WHERE status = ? ORDER BY id DESC LIMIT ? OFFSET ?", DatabaseManager::toTicket, status, perPage, page * perPage);
    }

    public int getTicketCount(Ticket.TicketStatus status) throws SQLException {
        return queryOne("SELECT COUNT(*) FROM tickets WHERE status = ?", rs -> rs.getInt(1), status);
    }

    public Ticket getTicket(int ticketId) throws SQLException {
        return queryOne("SELECT * FROM tickets WHERE id = ?", DatabaseManager::toTicket, ticketId);
    }

    public void closeTicket(int ticketId, UUID byUuid, String byName) throws SQLException {
        // Leaves the reopen fields as they are. An unknown id updates nothing and raises no error.
        update("UPDATE tickets SET status = ?, geschlossen_am = ?, geschlossen_von_uuid = ?, geschlossen_von_name = ? WHERE id = ?",
            Ticket.TicketStatus.CLOSED, System.currentTimeMillis(), byUuid, byName, ticketId);
    }

    public void reopenTicket(int ticketId, UUID byUuid, String byName) throws SQLException {
        // The close fields are kept, so a reopened ticket still shows who closed it last.
        update("UPDATE tickets SET status = ?, wieder_geoeffnet_am = ?, wieder_geoeffnet_von_uuid = ?, wieder_geoeffnet_von_name = ? WHERE id = ?",
            Ticket.TicketStatus.OPEN, System.currentTimeMillis(), byUuid, byName, ticketId);
    }

    public void deleteTicket(int ticketId) throws SQLException {
        update("DELETE FROM tickets WHERE id = ?", ticketId);
    }

    public long getLastTicketCreationTime(UUID melderUuid) throws SQLException {
        // MAX over no rows is NULL, so COALESCE turns "never created a ticket" into 0.
        return queryOne("SELECT COALESCE(MAX(erstellt_am), 0) FROM tickets WHERE melder_uuid = ?", rs -> rs.getLong(1), melderUuid);
    }

    /**
     * Close and reopen times go through getNullableLong, so an untouched ticket gives null instead
     * of 0.
     */
    private static Ticket toTicket(ResultSet rs) throws SQLException {
        return new Ticket(rs.getInt("id"), toUUID(rs.getString("melder_uuid")), rs.getString("melder_name"),
            toUUID(rs.getString("gemeldeter_uuid")), rs.getString("gemeldeter_name"), rs.getString("grund"), rs.getString("world"),
            rs.getDouble("x"), rs.getDouble("y"), rs.getDouble("z"), rs.getFloat("yaw"), rs.getFloat("pitch"),
            Ticket.TicketStatus.valueOf(rs.getString("status")), rs.getLong("erstellt_am"),
            getNullableLong(rs, "geschlossen_am"), toUUID(rs.getString("geschlossen_von_uuid")), rs.getString("geschlossen_von_name"),
            getNullableLong(rs, "wieder_geoeffnet_am"), toUUID(rs.getString("wieder_geoeffnet_von_uuid")), rs.getString("wieder_geoeffnet_von_name"));
    }

    // ==================== Discord-Verknüpfungen ====================

    public UUID getUUIDByDiscordUserId(String discordUserId) throws SQLException {
        // Null when no link exists for this Discord user.
        return queryOne("SELECT uuid FROM discord_links WHERE discord_user_id = ?", rs -> toUUID(rs.getString(1)), discordUserId);
    }

    public String getDiscordUserIdByUUID(UUID uuid) throws SQLException {
        return queryOne("SELECT discord_user_id FROM discord_links WHERE uuid = ?", rs -> rs.getString(1), uuid);
    }

    public void linkDiscordAccount(UUID uuid, String discordUserId) throws SQLException {
        // uuid is the primary key and discord_user_id is UNIQUE. REPLACE deletes every row that
        // conflicts on either one, so relinking moves the link, and each uuid and each Discord id
        // end up in at most one row.
        update("INSERT OR REPLACE INTO discord_links (uuid, discord_user_id, linked_at) VALUES (?, ?, ?)", uuid, discordUserId, System.currentTimeMillis());
    }

    public void deleteDiscordLink(UUID uuid) throws SQLException {
        update("DELETE FROM discord_links WHERE uuid = ?", uuid);
    }

    // ==================== Verify- und Unverify-Codes ====================

    public void saveVerifyCode(String code, String discordUserId) throws SQLException {
        // code is the primary key across both kinds, so saving a code string already used as an
        // UNVERIFY code replaces that row. The uuid and player_name columns stay NULL.
        update("INSERT OR REPLACE INTO discord_codes (code, kind, discord_user_id, created_at) VALUES (?, 'VERIFY', ?, ?)", code, discordUserId, System.currentTimeMillis());
    }

    public String getActiveVerifyCode(String discordUserId, long expiryMillis) throws SQLException {
        // A code is valid while created_at > now − expiryMillis, and the newest one is returned.
        // Example: expiry 60000 with a code made 10 s ago gives a cutoff 60 s back, which is
        // earlier than the code, so it counts.
        return queryOne("SELECT code FROM discord_codes WHERE kind = 'VERIFY' AND discord_user_id = ? AND created_at > ? ORDER BY created_at DESC",
            rs -> rs.getString(1), discordUserId, System.currentTimeMillis() - expiryMillis);
    }

    /** Discord-ID zu einem gültigen Verify-Code, oder null */
    public String getDiscordUserIdByVerifyCode(String code, long expiryMillis) throws SQLException {
        // Uses the same cutoff rule as getActiveVerifyCode, looked up by code instead of by
        // Discord user.
        return queryOne("SELECT discord_user_id FROM discord_codes WHERE kind = 'VERIFY' AND code = ? AND created_at > ?",
            rs -> rs.getString(1), code, System.currentTimeMillis() - expiryMillis);
    }

    public void deleteVerifyCode(String code) throws SQLException {
        update("DELETE FROM discord_codes WHERE kind = 'VERIFY' AND code = ?", code);
    }

    public void cleanupOldVerifyCodes(long maxAgeMillis) throws SQLException {
        // <= is the exact complement of the > used in the lookups, so it removes every code those
        // lookups would already reject.
        update("DELETE FROM discord_codes WHERE kind = 'VERIFY' AND created_at <= ?", System.currentTimeMillis() - maxAgeMillis);
    }

    public void saveUnverifyCode(String code, UUID uuid, String playerName) throws SQLException {
        // Mirrors saveVerifyCode but binds a player instead of a Discord user. The same shared
        // code key applies.
        update("INSERT OR REPLACE INTO discord_codes (code, kind, uuid, player_name, created_at) VALUES (?, 'UNVERIFY', ?, ?, ?)", code, uuid, playerName, System.currentTimeMillis());
    }

    public String getActiveUnverifyCode(UUID uuid, long expiryMillis) throws SQLException {
        return queryOne("SELECT code FROM discord_codes WHERE kind = 'UNVERIFY' AND uuid = ? AND created_at > ? ORDER BY created_at DESC",
            rs -> rs.getString(1), uuid, System.currentTimeMillis() - expiryMillis);
    }

    public boolean isValidUnverifyCode(String code, UUID uuid, long expiryMillis) throws SQLException {
        // The code must also belong to this uuid, so a right code with the wrong player fails.
        return queryOne("SELECT 1 FROM discord_codes WHERE kind = 'UNVERIFY' AND code = ? AND uuid = ? AND created_at > ?",
            rs -> true, code, uuid, System.currentTimeMillis() - expiryMillis) != null;
    }

    public void deleteUnverifyCode(String code) throws SQLException {
        update("DELETE FROM discord_codes WHERE kind = 'UNVERIFY' AND code = ?", code);
    }

    public void cleanupOldUnverifyCodes(long maxAgeMillis) throws SQLException {
        // Uses the same cutoff complement as cleanupOldVerifyCodes, limited to UNVERIFY rows.
        update("DELETE FROM discord_codes WHERE kind = 'UNVERIFY' AND created_at <= ?", System.currentTimeMillis() - maxAgeMillis);
    }

    // ==================== Wartung ====================

    public boolean isMaintenanceEnabled() throws SQLException {
        // State lives in the single row with id 1. With no row queryOne returns null, and
        // Boolean.TRUE.equals turns that into false.
        return Boolean.TRUE.equals(queryOne("SELECT enabled FROM maintenance WHERE id = 1", rs -> rs.getInt(1) == 1));
    }

    public void setMaintenanceEnabled(boolean enabled, Long startedAt, Long endTimestamp, String setBy) throws SQLException {
        // REPLACE writes the whole row, so passing null for startedAt or endTimestamp clears any
        // value stored before.
        update("INSERT OR REPLACE INTO maintenance (id, enabled, started_at, end_timestamp, set_by) VALUES (1, ?, ?, ?, ?)",
            enabled ? 1 : 0, startedAt, endTimestamp, setBy);
    }

    public Long getMaintenanceEndTimestamp() throws SQLException {
        // Null when no maintenance row exists or when the end column is NULL.
        return queryOne("SELECT end_timestamp FROM maintenance WHERE id = 1", rs -> getNullableLong(rs, "end_timestamp"));
    }

    public Long getMaintenanceStartedAt() throws SQLException {
        // Has the same two null cases as getMaintenanceEndTimestamp.
        return queryOne("SELECT started_at FROM maintenance WHERE id = 1", rs -> getNullableLong(rs, "started_at"));
    }

    // ==================== Datentypen ====================

    public static class PlayerInfo {
        private final UUID uuid;
        private final String name;

        public PlayerInfo(UUID uuid, String name) {
            this.uuid = uuid;
            this.name = name;
        }

        public UUID getUuid() {
            return uuid;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Snapshot of one players row. The counters are running totals raised by addLog and
     * createTicket. firstJoin is 0 for a player who has been counted but never saved through
     * saveOrUpdatePlayer.
     */
    public static class PlayerData {
        private final String name;
        private final long firstJoin;
        private final long lastSeen;
        private final int bans;
        private final int mutes;
        private final int kicks;
        private final int ticketCreated;
        private final int ticketReported;

        public PlayerData(String name, long firstJoin, long lastSeen,
                          int bans, int mutes, int kicks, int ticketCreated, int ticketReported) {
            this.name = name;
            this.firstJoin = firstJoin;
            this.lastSeen = lastSeen;
            this.bans = bans;
            this.mutes = mutes;
            this.kicks = kicks;
            this.ticketCreated = ticketCreated;
            this.ticketReported = ticketReported;
        }

        public String getName() {
            return name;
        }

        public long getFirstJoin() {
            return firstJoin;
        }

        public long getLastSeen() {
            return lastSeen;
        }

        public int getBans() {
            return bans;
        }

        public int getMutes() {
            return mutes;
        }

        public int getKicks() {
            return kicks;
        }

        public int getTicketCreated() {
            return ticketCreated;
        }

        public int getTicketReported() {
            return ticketReported;
        }
    }

    /**
     * One entry of getTopPlayersByStat: a display name and the value of the requested counter.
     */
    public static class PlayerStat {
        private final String name;
        private final int value;

        public PlayerStat(String name, int value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public int getValue() {
            return value;
        }
    }
}
