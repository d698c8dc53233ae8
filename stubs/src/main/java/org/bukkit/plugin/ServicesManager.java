/* Stand-in für den Minecraft-Server (Bukkit-API): nur die Teile, die BanMenu aufruft. */
package org.bukkit.plugin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Dienste, die Plug-ins (z. B. LuckPerms) anbieten */
public class ServicesManager {
    private final Map<Class<?>, Object> providers = new ConcurrentHashMap<>();

    public <T> void register(Class<T> service, T provider) {
        providers.put(service, provider);
    }

    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        T provider = (T) providers.get(service);
        return provider != null ? new RegisteredServiceProvider<>(provider) : null;
    }

    @SuppressWarnings("unchecked")
    public <T> T load(Class<T> service) {
        return (T) providers.get(service);
    }
}
