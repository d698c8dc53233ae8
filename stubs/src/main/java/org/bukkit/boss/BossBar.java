/* Stand-in für den Minecraft-Server (Bukkit-API): nur die Teile, die BanMenu aufruft. */
package org.bukkit.boss;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Eine Bossleiste; jede sichtbare Änderung wird ausgegeben */
public class BossBar {
    private final List<Player> players = new CopyOnWriteArrayList<>();
    private String title;
    private BarColor color;
    private final BarStyle style;
    private double progress = 1.0;

    public BossBar(String title, BarColor color, BarStyle style) {
        this.title = title;
        this.color = color;
        this.style = style;
    }

    public void addPlayer(Player player) {
        if (!players.contains(player)) {
            players.add(player);
            show(player);
        }
    }

    public void removePlayer(Player player) {
        if (players.remove(player)) {
            Bukkit.getServer().print("[BossBar -> " + player.getName() + "] ausgeblendet");
        }
    }

    public void removeAll() {
        for (Player player : players) {
            removePlayer(player);
        }
    }

    public void setTitle(String title) {
        boolean changed = !title.equals(this.title);
        this.title = title;
        if (changed) {
            players.forEach(this::show);
        }
    }

    /**
     * Unlike Bukkit, which updates every viewer, this stub prints nothing when progress or color
     * changes; new values appear only at the next addPlayer or title change.
     */
    public void setProgress(double progress) {
        if (progress < 0 || progress > 1) {
            throw new IllegalArgumentException("Fortschritt muss zwischen 0 und 1 liegen: " + progress);
        }
        this.progress = progress;
    }

    public void setColor(BarColor color) {
        this.color = color;
    }

    private void show(Player player) {
        Bukkit.getServer().print("[BossBar -> " + player.getName() + "] " + title + " (" + color + ", " + style + ", "
            + Math.round(progress * 100) + "%)");
    }
}
