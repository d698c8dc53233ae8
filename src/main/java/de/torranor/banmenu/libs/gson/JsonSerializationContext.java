/*
 * Contract that converts objects to JsonElement, with or without an explicit Type.
 */
package de.torranor.banmenu.libs.gson;

import java.lang.reflect.Type;

public interface JsonSerializationContext {
    JsonElement serialize(Object src);
    JsonElement serialize(Object src, Type typeOfSrc);
}
