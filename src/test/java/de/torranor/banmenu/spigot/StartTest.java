/*
 * Starts BanMenu on an empty data folder, checks that database.db exists, then has an operator run
 * /gui and expects the moderation inventory with their head.
 */
package de.torranor.banmenu.spigot;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

class StartTest extends ServerTestBase {

    @Test
    void startsAndRunsACommandEndToEnd() throws Exception {
        assertTrue(new java.io.File(dataFolder, "database.db").exists());
        String out = run("join Steve", "op Steve", "as Steve /gui");
        assertTrue(out.contains("[Inventar -> Steve] BanSystem - Moderation"), out);
        assertTrue(out.contains("0: PLAYER_HEAD \"Steve\""), out);
    }
}
