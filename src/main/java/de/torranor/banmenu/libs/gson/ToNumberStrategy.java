/*
 * Contract that reads one number from a JsonReader and may throw IOException.
 */
package de.torranor.banmenu.libs.gson;

import de.torranor.banmenu.libs.gson.stream.JsonReader;

import java.io.IOException;

public interface ToNumberStrategy {
    Number readNumber(JsonReader in) throws IOException;
}
