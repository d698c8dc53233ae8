/*
 * Contract that produces an instance of T for a given reflected Type.
 */
package de.torranor.banmenu.libs.gson;

import java.lang.reflect.Type;

public interface InstanceCreator<T> {
    T createInstance(Type type);
}
