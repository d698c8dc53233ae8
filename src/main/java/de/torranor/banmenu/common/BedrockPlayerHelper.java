/*
 * Static helpers for player identity and names: one flags UUIDs whose first 64 bits are zero, the
 * others turn a null or unusual name into a bounded string, falling back to "Unbekannt".
 */
package de.torranor.banmenu.common;

import java.util.UUID;

public class BedrockPlayerHelper {
    
    public static boolean isBedrockPlayer(UUID uuid) {
        if (uuid == null) {
            return false;
        }
        String uuidString = uuid.toString();
        // The prefix is the first three groups of the canonical text form, i.e. the upper 64 bits.
        return uuidString.startsWith("00000000-0000-0000-");
    }

    public static String truncatePlayerName(String name, int maxLength) {
        if (name == null) {
            return "Unbekannt";
        }
        if (name.length() > maxLength) {
            return name.substring(0, maxLength);
        }
        return name;
    }

    public static String sanitizePlayerName(String name) {
        if (name == null || name.isEmpty()) {
            return "Unbekannt";
        }
        // Drops every character outside ASCII letters, digits and underscore, e.g. "Steve Pro!"
        // becomes "StevePro"; an all-symbol name falls back instead of being capped at 32.
        name = name.replaceAll("[^a-zA-Z0-9_]", "");
        if (name.isEmpty()) {
            return "Unbekannt";
        }
        return truncatePlayerName(name, 32);
    }
}
