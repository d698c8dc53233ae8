/* Stand-in für den Minecraft-Server (Bukkit-API): nur die Teile, die BanMenu aufruft. */
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public class ItemStack {
    private final Material type;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this.type = type;
    }

    public Material getType() {
        return type;
    }

    /** Eine Kopie der Metadaten (null für Luft); bei Köpfen ein SkullMeta */
    public ItemMeta getItemMeta() {
        if (type.isAir()) {
            return null;
        }
        if (meta == null) {
            return type == Material.PLAYER_HEAD ? new SkullMeta() : new ItemMeta();
        }
        return meta.clone();
    }

    public boolean setItemMeta(ItemMeta meta) {
        this.meta = meta != null ? meta.clone() : null;
        return true;
    }

    public boolean hasItemMeta() {
        return meta != null;
    }
}
