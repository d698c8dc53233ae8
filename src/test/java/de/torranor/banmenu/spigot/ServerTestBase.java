package de.torranor.banmenu.spigot;

import org.bukkit.host.ConsoleHost;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.fail;

/** Startet BanMenu im Stand-in-Server wie der Konsolen-Host, auf einem leeren Datenordner */
abstract class ServerTestBase {
    /**
     * Each test gets a new empty folder, so the plug-in always starts without earlier data.
     */
    @TempDir
    File dataFolder;

    ConsoleHost host;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private int mark;

    @BeforeEach
    void startServer() throws Exception {
        host = new ConsoleHost(getClass().getClassLoader(), dataFolder, new PrintStream(output, true, StandardCharsets.UTF_8));
        // Runs after the plug-in is loaded but before onEnable, so files written here are what
        // onEnable reads.
        beforeEnable();
        host.start();
    }

    /** Vor onEnable, wenn der Server schon läuft */
    void beforeEnable() throws Exception {
    }

    /** Legt eine Ressource des Plug-ins mit einer Ersetzung in den Datenordner, bevor sie geladen wird */
    void writeResource(String name, String from, String to) throws Exception {
        File target = new File(dataFolder, name);
        // A file already in the data folder is edited again, so replacements add up; otherwise the
        // bundled resource is the base.
        String content = target.exists() ? Files.readString(target.toPath())
            : new String(getClass().getClassLoader().getResourceAsStream(name).readAllBytes(), StandardCharsets.UTF_8);
        // A text that no longer matches fails the test rather than quietly testing the default.
        if (!content.contains(from)) {
            fail(name + " enthält nicht: " + from);
        }
        target.getParentFile().mkdirs();
        Files.writeString(target.toPath(), content.replace(from, to));
    }

    @AfterEach
    void stopServer() throws Exception {
        host.stop();
    }

    /** Startet neu, nachdem in einer Datei des Datenordners ein Text ersetzt wurde */
    void restartWith(String file, String from, String to) throws Exception {
        // Stops first, so the edit is on disk before a new host enables the plug-in on the same
        // folder.
        host.stop();
        writeResource(file, from, to);
        startServer();
    }

    /** Führt die Zeilen aus und gibt die Ausgabe seitdem zurück */
    String run(String... lines) throws Exception {
        // The buffer is never cleared, even across restarts, so mark is an offset into all output
        // so far.
        mark = output.size();
        for (String line : lines) {
            host.execute(line);
        }
        return since();
    }

    private String since() {
        byte[] all = output.toByteArray();
        return new String(all, mark, all.length - mark, StandardCharsets.UTF_8);
    }

    /** Wartet bis zu 5 Sekunden, bis die Ausgabe seit dem letzten run den Text enthält */
    String await(String expected) throws Exception {
        // 100 tries of 50 ms give the 5 seconds.
        for (int i = 0; i < 100; i++) {
            if (since().contains(expected)) {
                return since();
            }
            Thread.sleep(50);
        }
        return fail("Nicht ausgegeben: " + expected + "\n--- Ausgabe ---\n" + since());
    }
}
