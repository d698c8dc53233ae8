/*
 * Contract that lets a deserializer convert nested JsonElements into any requested Type.
 */
package de.torranor.banmenu.libs.gson;

import java.lang.reflect.Type;

public interface JsonDeserializationContext {
    <T> T deserialize(JsonElement json, Type typeOfT) throws JsonParseException;
}
