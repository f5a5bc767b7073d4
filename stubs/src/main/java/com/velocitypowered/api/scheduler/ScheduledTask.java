/*
 * Stand-in for the Velocity API's ScheduledTask (stubs/): a task that can be cancelled.
 */
package com.velocitypowered.api.scheduler;

import java.util.concurrent.Future;

public final class ScheduledTask {
    private final Future<?> future;

    ScheduledTask(Future<?> future) {
        this.future = future;
    }

    public void cancel() {
        this.future.cancel(false);
    }
}
