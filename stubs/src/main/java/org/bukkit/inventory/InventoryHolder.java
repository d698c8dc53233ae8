/* Stand-in für den Minecraft-Server (Bukkit-API): nur die Teile, die BanMenu aufruft. */
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
