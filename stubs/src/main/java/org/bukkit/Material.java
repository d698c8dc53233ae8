/* Stand-in für den Minecraft-Server (Bukkit-API): nur die Teile, die BanMenu aufruft. */
package org.bukkit;

public enum Material {
    AIR, ARROW, BARRIER, BOOK, COMPASS, EMERALD_BLOCK, GOLD_BLOCK, GRAY_STAINED_GLASS_PANE, GREEN_WOOL,
    LAVA_BUCKET, LIME_WOOL, ORANGE_WOOL, PAPER, PLAYER_HEAD, REDSTONE_BLOCK, RED_WOOL, STONE, WRITABLE_BOOK;

    public boolean isAir() {
        return this == AIR;
    }
}
