/*
 * With Discord off, the in-game Discord commands report that the module is disabled; with Discord
 * on but no token, the plugin still starts and names what is missing.
 */
package de.torranor.banmenu.spigot;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Ohne Discord startet BanMenu, und die Discord-Befehle im Spiel melden, dass Discord deaktiviert ist */
class DiscordOffTest extends ServerTestBase {

    @Test
    void discordCommandsAnswerDisabledAndEmptyTokenStillStarts() throws Exception {
        String out = run("join Steve", "as Steve /dc-verify ABC", "as Steve /dc-unverify", "/dc-verify-delete Steve");
        // Splitting with limit -1 gives four parts only when the message appears exactly three
        // times.
        assertTrue(out.split("Das Discord-Modul ist deaktiviert!", -1).length == 4, out);

        restartWith("config.yml", "  discord: false", "  discord: true");
        assertTrue(await("BanMenu wurde erfolgreich aktiviert!").contains("Bot-Token oder Channel-IDs fehlen"));
    }
}
