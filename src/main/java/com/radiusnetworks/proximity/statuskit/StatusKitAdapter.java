/*
 * Hands Proximity Kit ranging results and upload requests to an optional StatusKitManager on one
 * background thread. Each public call bumps sCount and queues a task. Each task bumps sCompleted
 * when it finishes or when it is dropped for lack of a manager, so comparing the two counters
 * shows how many queued tasks are still outstanding. The executor is static, so tasks from every
 * adapter instance run one at a time in submission order.
 */
package com.radiusnetworks.proximity.statuskit;

import android.util.Log;

import com.radiusnetworks.proximity.ProximityKitBeacon;
import com.radiusnetworks.statuskit.StatusKitManager;
import com.radiusnetworks.statuskit.TrackableBeacon;

import java.util.Calendar;
import java.util.Collection;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class StatusKitAdapter {
    /**
     * Incremented by each task after it finishes, including tasks dropped because the manager is
     * null.
     */
    public static final AtomicInteger sCompleted = new AtomicInteger(0);
    /**
     * Incremented on the calling thread as each task is queued; the new value becomes the task id
     * shown in log messages.
     */
    public static final AtomicInteger sCount = new AtomicInteger(0);

    /**
     * Names the threads "StatusKitTask Thread #1", "#2" and so on.
     */
    private static final ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicInteger threadCount = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable task) {
            return new Thread(task, "StatusKitTask Thread #"
                    + threadCount.getAndIncrement());
        }
    };

    private static final Executor executor = Executors.newSingleThreadExecutor(threadFactory);
    private final StatusKitManager manager; // May be null

    public StatusKitAdapter(StatusKitManager manager) {
        this.manager = manager;
    }

    public void rangeAll(final Collection<ProximityKitBeacon> rangedBeacons) {
        final int taskId = sCount.incrementAndGet();
        // Captured on the calling thread, so a task that waits in the queue still records when
        // ranging happened, not when the task ran.
        final Calendar rangedAt = Calendar.getInstance();

        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (StatusKitAdapter.this.manager == null) {
                    Log.w("StatusKitAdapter",
                            "Status Kit Manager is null: dropping rangedAll task " + taskId);
                    sCompleted.incrementAndGet();
                    return;
                }

                // Holds the manager's lock across the whole batch, so all beacons from one ranging
                // pass are tracked together.
                synchronized(manager) {
                    // The collection is iterated later on the executor thread, so changes the
                    // caller makes to it after this call are visible to the task.
                    for (ProximityKitBeacon pkBeacon : rangedBeacons) {
                        TrackableBeacon beacon = TrackableBeaconConverter.toTrackableBeacon(pkBeacon);
                        manager.rangedBeacon(beacon, rangedAt);
                    }
                }

                sCompleted.incrementAndGet();
            }
        });
    }

    public void uploadEvents() {
        final int taskId = sCount.incrementAndGet();

        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (StatusKitAdapter.this.manager == null) {
                    Log.w("StatusKitAdapter",
                            "Status Kit Manager is null: dropping uploadEvents task " + taskId);
                    sCompleted.incrementAndGet();
                    return;
                }

                manager.uploadEvents();
                sCompleted.incrementAndGet();
            }
        });
    }
}
