/*
 * Schedules a network-constrained periodic WorkManager job whose run performs no sync itself; it
 * only records a wakeup and notifies an optional in-process listener. The record is a pending
 * flag, the last wakeup time in epoch milliseconds and a running count, kept in SharedPreferences
 * behind the WakeupStore interface. doWork sets the flag through recordWakeup, the app reads it
 * with peekWakeup or reads and clears it with consumeWakeup, and cancelPeriodicSync stops the job
 * and clears the flag. The read-modify-write methods are static synchronized, so they are
 * serialized on the class within one process.
 */
package br.com.telrevia.app.offline;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public final class FielderBackgroundSyncWorker extends Worker {
    public static final String UNIQUE_WORK_NAME = "fielder_periodic_sync";
    public static final String WORK_TAG = "fielder_auto_sync";
    public static final long MIN_INTERVAL_MINUTES = 15L;

    private static final String PREFS_NAME = "fielder_background_sync_wakeup";
    private static final String KEY_PENDING = "pending_wakeup";
    private static final String KEY_LAST_WAKEUP_AT = "last_wakeup_at";
    private static final String KEY_WAKEUP_COUNT = "wakeup_count";

    /**
     * Held weakly, so the listener is dropped once nothing else references it; volatile, so the
     * worker thread sees the latest listener set from another thread.
     */
    private static volatile WeakReference<Consumer<Long>> liveWakeupListener =
            new WeakReference<>(null);

    public FielderBackgroundSyncWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        // The wakeup is stored before the listener is told, so a listener reading the store finds
        // it pending; the listener runs on the thread executing doWork, and the run always reports
        // success.
        long now = System.currentTimeMillis();
        recordWakeup(sharedPrefsStore(getApplicationContext()), now);
        Consumer<Long> listener = liveWakeupListener.get();
        if (listener != null) listener.accept(now);
        return Result.success();
    }

    public static void setLiveWakeupListener(Consumer<Long> listener) {
        liveWakeupListener = new WeakReference<>(listener);
    }

    /**
     * Clamps to the 15-minute floor: 5 becomes 15, 30 stays 30, and zero or negative values also
     * become 15.
     */
    public static long normalizeIntervalMinutes(long minutes) {
        return Math.max(MIN_INTERVAL_MINUTES, minutes);
    }

    public static Constraints buildConstraints() {
        return new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
    }

    public static PeriodicWorkRequest buildPeriodicRequest(long minutes) {
        return new PeriodicWorkRequest.Builder(
                FielderBackgroundSyncWorker.class,
                normalizeIntervalMinutes(minutes),
                TimeUnit.MINUTES
        )
                .setConstraints(buildConstraints())
                .addTag(WORK_TAG)
                .build();
    }

    /**
     * UPDATE keeps a single job under the unique name and updates its interval and constraints
     * instead of enqueuing a second one.
     */
    public static void schedulePeriodicSync(Context context, long minutes) {
        WorkManager.getInstance(context.getApplicationContext())
                .enqueueUniquePeriodicWork(
                        UNIQUE_WORK_NAME,
                        ExistingPeriodicWorkPolicy.UPDATE,
                        buildPeriodicRequest(minutes)
                );
    }

    public static void cancelPeriodicSync(Context context) {
        WorkManager.getInstance(context.getApplicationContext()).cancelUniqueWork(UNIQUE_WORK_NAME);
        // The pending flag is cleared too, so a wakeup recorded before cancelling is not consumed
        // afterwards; the timestamp and count are kept.
        clearPending(sharedPrefsStore(context.getApplicationContext()));
    }

    public static WakeupSnapshot peekWakeup(Context context) {
        WakeupStore store = sharedPrefsStore(context.getApplicationContext());
        return new WakeupSnapshot(store.isPending(), store.getLastWakeupAt(), store.getWakeupCount());
    }

    public static WakeupSnapshot consumeWakeup(Context context) {
        return consumeWakeup(sharedPrefsStore(context.getApplicationContext()));
    }

    /**
     * A negative stored count counts as zero before the increment, so a stored 4 becomes 5 and a
     * stored -2 becomes 1; the saved time is the caller's now.
     */
    public static synchronized WakeupSnapshot recordWakeup(WakeupStore store, long now) {
        long count = Math.max(0L, store.getWakeupCount()) + 1L;
        store.save(true, now, count);
        return new WakeupSnapshot(true, now, count);
    }

    /**
     * Returns the state as it was before clearing; only pending is reset, count and time are kept,
     * and nothing is written when the flag was already false.
     */
    public static synchronized WakeupSnapshot consumeWakeup(WakeupStore store) {
        WakeupSnapshot snapshot = new WakeupSnapshot(
                store.isPending(),
                store.getLastWakeupAt(),
                store.getWakeupCount()
        );
        if (snapshot.pending) store.save(false, snapshot.lastWakeupAt, snapshot.wakeupCount);
        return snapshot;
    }

    public static synchronized void clearPending(WakeupStore store) {
        if (store.isPending()) {
            store.save(false, store.getLastWakeupAt(), store.getWakeupCount());
        }
    }

    private static WakeupStore sharedPrefsStore(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE
        );
        return new WakeupStore() {
            @Override
            public boolean isPending() {
                return prefs.getBoolean(KEY_PENDING, false);
            }

            @Override
            public long getLastWakeupAt() {
                return prefs.getLong(KEY_LAST_WAKEUP_AT, 0L);
            }

            @Override
            public long getWakeupCount() {
                return prefs.getLong(KEY_WAKEUP_COUNT, 0L);
            }

            @Override
            public void save(boolean pending, long lastWakeupAt, long wakeupCount) {
                // apply updates the in-memory values at once and writes to disk in the background,
                // so readers in this process see all three keys change together.
                prefs.edit()
                        .putBoolean(KEY_PENDING, pending)
                        .putLong(KEY_LAST_WAKEUP_AT, lastWakeupAt)
                        .putLong(KEY_WAKEUP_COUNT, wakeupCount)
                        .apply();
            }
        };
    }

    /**
     * Abstraction over the three stored values that the static methods read and write, so any
     * backing store can be passed to them.
     */
    public interface WakeupStore {
        boolean isPending();
        long getLastWakeupAt();
        long getWakeupCount();
        void save(boolean pending, long lastWakeupAt, long wakeupCount);
    }

    /**
     * Immutable copy of the three stored values taken at one moment.
     */
    public static final class WakeupSnapshot {
        public final boolean pending;
        public final long lastWakeupAt;
        public final long wakeupCount;

        public WakeupSnapshot(boolean pending, long lastWakeupAt, long wakeupCount) {
            this.pending = pending;
            this.lastWakeupAt = lastWakeupAt;
            this.wakeupCount = wakeupCount;
        }
    }
}
