/* Stand-in für den Minecraft-Server (Bukkit-API): nur die Teile, die BanMenu aufruft. */
package org.bukkit;

public class World {
    private final String name;

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
