// Stand-in for Paper's BukkitTask.
package org.bukkit.scheduler;

/**
 * Has no task id, owner or isCancelled.
 */
public class BukkitTask {
    final Runnable runnable;
    final long period;
    long due;
    volatile boolean cancelled;

    BukkitTask(Runnable runnable, long due, long period) {
        this.runnable = runnable;
        this.due = due;
        this.period = period;
    }

    public void cancel() { cancelled = true; }
}
