package de.torranor.banmenu.common;

import java.io.File;

/**
 * Abstrakte Basisklasse für Server-Icon-Management.
 * Enthält gemeinsame Logik für alle Plattformen.
 */
public abstract class ServerIconManager {

    protected ConfigManager configManager;
    protected MaintenanceManager maintenanceManager;
    /**
     * This is not set here and stays null until a subclass assigns it.
     */
    protected File iconsFolder;

    public ServerIconManager(ConfigManager configManager, MaintenanceManager maintenanceManager) {
        this.configManager = configManager;
        this.maintenanceManager = maintenanceManager;
    }

    /**
     * Prüft, ob das Icon-System aktiviert ist
     */
    public boolean isIconSystemEnabled() {
        // The icon system has no switch of its own and follows the "modules.motd" module flag.
        return configManager.getConfigBoolean("modules.motd");
    }

    /**
     * Initialisiert das Icon-System
     */
    public abstract void initialize();

    /**
     * Gibt das aktuelle Icon zurück
     */
    public abstract Object getCurrentIcon(boolean isAdmin);

    /**
     * Lädt alle Icons neu
     */
    public abstract void reload();

    /**
     * Aktualisiert die Zeitschaltungs-Zustände der Icons
     */
    public abstract void updateTimerStates();
}
