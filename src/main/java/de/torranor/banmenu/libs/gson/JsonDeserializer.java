/*
 * Contract that converts a JsonElement into T, using a context for nested values.
 */
package de.torranor.banmenu.libs.gson;

import java.lang.reflect.Type;

public interface JsonDeserializer<T> {
    T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException;
}
