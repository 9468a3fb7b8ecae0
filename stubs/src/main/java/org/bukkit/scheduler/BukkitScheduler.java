// Stand-in of the Paper API for the stand-in server in stubs/: only what this project calls, not the real API.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.bukkit.plugin.Plugin;

/**
 * Tasks run on the main thread by the server's tick: a task scheduled now runs at the next tick, one
 * with a delay that many ticks later, a timer again every period.
 */
public final class BukkitScheduler {

    private final Queue<Task> incoming = new ConcurrentLinkedQueue<>();
    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;

    private final class Task implements BukkitTask {
        private final Plugin plugin;
        private final Runnable work;
        private final long period;
        private long due;
        private volatile boolean cancelled;

        private Task(Plugin plugin, Runnable work, long delay, long period) {
            this.plugin = plugin;
            this.work = work;
            this.period = period;
            this.due = delay;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }
    }

    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0, 0);
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, 0);
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, Math.max(1, period));
    }

    private BukkitTask schedule(Plugin plugin, Runnable work, long delay, long period) {
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin " + plugin.getName() + " attempted to register a task while disabled");
        }
        // The delay counts from the tick that runs next; "due" is made absolute when the tick takes it.
        Task task = new Task(plugin, work, Math.max(1, delay), period);
        incoming.add(task);
        return task;
    }

    /** Cancels every task of a plugin, as its disable does. */
    public void cancelTasks(Plugin plugin) {
        incoming.forEach(t -> t.cancelled |= t.plugin == plugin);
        tasks.forEach(t -> t.cancelled |= t.plugin == plugin);
    }

    /** One server tick on the main thread: runs the tasks due now, in the order they were scheduled. */
    public void tick() {
        for (Task t; (t = incoming.poll()) != null; ) {
            t.due += currentTick;
            tasks.add(t);
        }
        currentTick++;
        for (Task t : List.copyOf(tasks)) {
            if (t.cancelled || t.due > currentTick) {
                continue;
            }
            try {
                t.work.run();
            } catch (RuntimeException e) {
                t.plugin.getLogger().log(java.util.logging.Level.WARNING, "Task of " + t.plugin.getName() + " threw", e);
            }
            if (t.period > 0) {
                t.due = currentTick + t.period;
            } else {
                t.cancelled = true;
            }
        }
        tasks.removeIf(t -> t.cancelled);
    }
}
