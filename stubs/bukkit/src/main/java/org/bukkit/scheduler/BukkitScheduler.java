// Stand-in for the Minecraft server's Bukkit API: one main thread that runs tasks by ticks of 50 ms,
// and a pool for async tasks.
package org.bukkit.scheduler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private volatile Thread mainThread;
    private final ScheduledExecutorService main = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "Server thread");
        t.setDaemon(true);
        mainThread = t;
        return t;
    });
    private final ExecutorService async = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Async task");
        t.setDaemon(true);
        return t;
    });
    private final AtomicInteger pending = new AtomicInteger();

    public boolean isMainThread() {
        return Thread.currentThread() == mainThread;
    }

    private Runnable counted(Runnable task) {
        pending.incrementAndGet();
        return () -> {
            try {
                task.run();
            } catch (Throwable t) {
                t.printStackTrace();
            } finally {
                pending.decrementAndGet();
            }
        };
    }

    private static BukkitTask handle(ScheduledFuture<?> future) {
        return () -> future.cancel(false);
    }

    /**
     * The plugin argument is ignored here and in the other run methods, so null is accepted,
     * whereas Bukkit throws for a null or disabled plugin.
     */
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return handle(main.schedule(counted(task), 0, TimeUnit.MILLISECONDS));
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delayTicks) {
        return handle(main.schedule(counted(task), delayTicks * 50, TimeUnit.MILLISECONDS));
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delayTicks, long periodTicks) {
        return handle(main.scheduleAtFixedRate(() -> {
            try {
                task.run();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }, delayTicks * 50, Math.max(1, periodTicks) * 50, TimeUnit.MILLISECONDS));
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        Runnable counted = counted(task);
        async.execute(counted);
        // Cancelling the returned task does nothing, whereas Bukkit can still stop an async task
        // that has not started.
        return () -> { };
    }

    /** Waits until no task that was run now, or later by ticks, is queued or running. */
    public void waitIdle() throws InterruptedException {
        while (pending.get() > 0) {
            Thread.sleep(5);
        }
    }

    public void shutdown() {
        main.shutdownNow();
        async.shutdownNow();
    }

    /** Runs the work on the main thread and waits for it. */
    public void runAndWait(Runnable work) throws Exception {
        main.submit(counted(work)).get();
    }
}
