/* Stand-in für den Minecraft-Server (Bukkit-API): nur die Teile, die BanMenu aufruft. */
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** Eine geplante Aufgabe: läuft ab einem Tick, bei period > 0 wiederholt */
public class BukkitTask {
    final Plugin owner;
    final Runnable task;
    final boolean sync;
    final long period;
    long nextTick;
    private volatile boolean cancelled;

    BukkitTask(Plugin owner, Runnable task, boolean sync, long nextTick, long period) {
        this.owner = owner;
        this.task = task;
        this.sync = sync;
        this.nextTick = nextTick;
        this.period = period;
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
