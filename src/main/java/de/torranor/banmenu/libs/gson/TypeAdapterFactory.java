/*
 * Factory contract returning a TypeAdapter for a TypeToken, with the Gson instance supplied.
 */
package de.torranor.banmenu.libs.gson;

import de.torranor.banmenu.libs.gson.reflect.TypeToken;

public interface TypeAdapterFactory {
    <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type);
}
