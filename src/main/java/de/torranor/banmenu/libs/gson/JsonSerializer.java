/*
 * Contract that turns a T into a JsonElement, given its Type and a context.
 */
package de.torranor.banmenu.libs.gson;

import java.lang.reflect.Type;

public interface JsonSerializer<T> {
    JsonElement serialize(T src, Type typeOfSrc, JsonSerializationContext context);
}
