/* Stand-in für den Minecraft-Server (Bukkit-API): nur die Teile, die BanMenu aufruft. */
package org.bukkit.util;

import java.awt.image.BufferedImage;

/** Ein geladenes 64x64-Server-Icon */
public class CachedServerIcon {
    private final BufferedImage image;

    public CachedServerIcon(BufferedImage image) {
        this.image = image;
    }
}
