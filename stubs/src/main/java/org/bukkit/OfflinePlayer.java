/* Stand-in für den Minecraft-Server (Bukkit-API): nur die Teile, die BanMenu aufruft. */
package org.bukkit;

import org.bukkit.entity.Player;

import java.util.UUID;

public interface OfflinePlayer {
    String getName();
    UUID getUniqueId();
    boolean isOnline();
    boolean hasPlayedBefore();
    Player getPlayer();
    boolean isOp();
}
