/*
 * Stand-in for the Velocity API's Scheduler (stubs/): runs tasks on a real executor, at once or
 * every interval from now on.
 */
package com.velocitypowered.api.scheduler;

import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class Scheduler {
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(4, runnable -> {
        Thread thread = new Thread(runnable, "stand-in scheduler");
        thread.setDaemon(true);
        return thread;
    });

    public TaskBuilder buildTask(Object plugin, Runnable task) {
        return new TaskBuilder(task);
    }

    /**
     * Stand-in only: the executor behind every task, also each LimboPlayer's.
     */
    public ScheduledExecutorService executor() {
        return this.executor;
    }

    public final class TaskBuilder {
        private final Runnable task;
        private Duration interval;

        private TaskBuilder(Runnable task) {
            this.task = task;
        }

        public TaskBuilder repeat(Duration interval) {
            this.interval = interval;
            return this;
        }

        /**
         * A failing run is printed and, for a repeating task, does not stop the next ones.
         */
        public ScheduledTask schedule() {
            Runnable guarded = () -> {
                try {
                    this.task.run();
                } catch (RuntimeException exception) {
                    exception.printStackTrace();
                }
            };
            return new ScheduledTask(this.interval == null
                    ? executor.submit(guarded)
                    : executor.scheduleAtFixedRate(guarded, 0, this.interval.toMillis(), TimeUnit.MILLISECONDS));
        }
    }
}
