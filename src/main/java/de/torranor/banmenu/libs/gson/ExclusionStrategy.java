/*
 * Callback contract with two yes/no checks, one per field and one per class.
 */
package de.torranor.banmenu.libs.gson;

public interface ExclusionStrategy {
    boolean shouldSkipField(FieldAttributes f);
    boolean shouldSkipClass(Class<?> clazz);
}
