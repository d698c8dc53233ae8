/*
 * Contract that maps a reflected Java field to a name string.
 */
package de.torranor.banmenu.libs.gson;

import java.lang.reflect.Field;

public interface FieldNamingStrategy {
    String translateName(Field f);
}
