/* Stand-in für den Minecraft-Server (Bukkit-API): nur die Teile, die BanMenu aufruft. */
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Der Scheduler: ein Haupt-Thread tickt 20-mal pro Sekunde und führt die synchronen Aufgaben aus,
 * asynchrone laufen in einem Thread-Pool.
 */
public class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private final ExecutorService asyncPool = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "Server-Async");
        thread.setDaemon(true);
        return thread;
    });
    private final Thread mainThread;
    private volatile long currentTick;
    private volatile boolean running = true;

    public BukkitScheduler() {
        mainThread = new Thread(this::tickLoop, "Server-Main");
        mainThread.setDaemon(true);
        mainThread.start();
    }

    private void tickLoop() {
        long start = System.nanoTime();
        while (running) {
            long wait = start + (currentTick + 1) * 50_000_000L - System.nanoTime();
            if (wait > 0) {
                try {
                    TimeUnit.NANOSECONDS.sleep(wait);
                } catch (InterruptedException e) {
                    return;
                }
            }
            currentTick++;
            for (BukkitTask task : dueTasks()) {
                if (task.sync) {
                    runSafely(task);
                } else {
                    asyncPool.execute(() -> runSafely(task));
                }
            }
        }
    }

    private synchronized List<BukkitTask> dueTasks() {
        List<BukkitTask> due = new ArrayList<>();
        tasks.removeIf(BukkitTask::isCancelled);
        for (BukkitTask task : new ArrayList<>(tasks)) {
            if (task.nextTick <= currentTick) {
                due.add(task);
                if (task.period > 0) {
                    task.nextTick = currentTick + task.period;
                } else {
                    tasks.remove(task);
                }
            }
        }
        return due;
    }

    private void runSafely(BukkitTask task) {
        if (task.isCancelled() || (task.owner != null && !task.owner.isEnabled())) {
            return;
        }
        try {
            task.task.run();
        } catch (Throwable t) {
            System.err.println("Fehler in einer geplanten Aufgabe: " + t);
            t.printStackTrace();
        }
    }

    /**
     * Tasks are accepted for a null or disabled plugin here, whereas Bukkit rejects them with an
     * exception; a disabled owner only stops its tasks from running later.
     */
    private synchronized BukkitTask schedule(Plugin plugin, Runnable runnable, boolean sync, long delay, long period) {
        BukkitTask task = new BukkitTask(plugin, runnable, sync, currentTick + Math.max(1, delay), period);
        tasks.add(task);
        return task;
    }

    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, true, 0, 0);
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return schedule(plugin, task, false, 0, 0);
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, true, delay, 0);
    }

    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, false, delay, 0);
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, true, delay, Math.max(1, period));
    }

    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, false, delay, Math.max(1, period));
    }

    /** Führt die Methode im Haupt-Thread aus; das Future ist danach erfüllt */
    public <T> Future<T> callSyncMethod(Plugin plugin, Callable<T> method) {
        FutureTask<T> future = new FutureTask<>(method);
        // On the main thread the method runs at once here, whereas Bukkit always queues it for a
        // later tick, so waiting on the future from the main thread blocks there.
        if (Thread.currentThread() == mainThread) {
            future.run();
        } else {
            schedule(plugin, future, true, 0, 0);
        }
        return future;
    }

    /** Bricht alle Aufgaben eines Plug-ins ab */
    public synchronized void cancelTasks(Plugin plugin) {
        tasks.forEach(task -> {
            if (task.owner == plugin) {
                task.cancel();
            }
        });
    }

    public void shutdown() {
        running = false;
        mainThread.interrupt();
        asyncPool.shutdownNow();
    }
}
