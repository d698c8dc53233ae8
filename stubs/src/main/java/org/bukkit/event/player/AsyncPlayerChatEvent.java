/* Stand-in für den Minecraft-Server (Bukkit-API): nur die Teile, die BanMenu aufruft. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class AsyncPlayerChatEvent extends Event {
    private final Player player;
    /**
     * This is final here, while the Bukkit event has setMessage.
     */
    private final String message;

    public AsyncPlayerChatEvent(Player player, String message) {
        this.player = player;
        this.message = message;
    }

    public Player getPlayer() {
        return player;
    }

    public String getMessage() {
        return message;
    }
}
