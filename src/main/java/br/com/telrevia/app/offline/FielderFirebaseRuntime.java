package br.com.telrevia.app.offline;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import br.com.telrevia.app.MainActivity;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;

import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Runtime state is process-wide and set up at most once per process; a server whose entry has a
 * different Firebase project needs a relaunch to take effect.
 */
public final class FielderFirebaseRuntime {
    private static final String TAG = "FielderFirebaseRuntime";
    private static final long UNREGISTER_TIMEOUT_MS = 1500L;
    private static final Object INIT_LOCK = new Object();
    private static volatile boolean initialized;
    private static volatile NativeFirebaseCatalog.Entry activeEntry;
    private static volatile boolean appInForeground;
    private static volatile WeakReference<LivePushListener> liveListener = new WeakReference<>(null);

    private FielderFirebaseRuntime() {}

    public interface LivePushListener {
        void onFidRegistered(String fid, String serverId);
        void onForegroundPushMessage(FielderPushStateStore.ValidatedPushMessage message, FielderPushStateStore.UnreadAccumulationResult result);
    }

    public interface NotificationDisplayer {
        boolean showNewExecutionsNotification(int count, boolean exactCount);
        void clearAll();
    }

    public interface AuthoritativeNotificationDisplayer {
        boolean showAuthoritative(String count);
        void clearAll();
    }

    public static void setLivePushListener(LivePushListener listener) {
        liveListener = new WeakReference<>(listener);
    }

    public static void setAppInForeground(boolean inForeground) {
        appInForeground = inForeground;
    }

    public static boolean isAppInForeground() {
        return appInForeground;
    }

    public static NativeFirebaseCatalog.Entry getActiveEntry() {
        return activeEntry;
    }

    public static boolean isConfigured() {
        return initialized && activeEntry != null;
    }

    public static boolean initializeDefaultApp(Context context) {
        synchronized (INIT_LOCK) {
            // A finished attempt, including a failed one, is never retried in this process; the
            // cached outcome is returned instead.
            if (initialized) return activeEntry != null;
            Context appContext = context.getApplicationContext();
            try {
                String selectedServerId = new NativeServerCatalog(appContext).selected().getString("id");
                NativeFirebaseCatalog.Entry entry = new NativeFirebaseCatalog(appContext).forServer(selectedServerId);
                if (entry == null) {
                    activeEntry = null;
                    initialized = true;
                    return false;
                }
                // An already existing default app is kept as is, so its options win over this
                // entry even though activeEntry is still set to the entry.
                if (FirebaseApp.getApps(appContext).isEmpty()) {
                    FirebaseOptions options = new FirebaseOptions.Builder()
                        .setProjectId(entry.projectId)
                        .setApplicationId(entry.applicationId)
                        .setApiKey(entry.apiKey)
                        .setGcmSenderId(entry.senderId)
                        .build();
                    FirebaseApp.initializeApp(appContext, options);
                }
                activeEntry = entry;
                initialized = true;
                return true;
            } catch (Exception error) {
                Log.w(TAG, "Firebase initialization skipped (fail-closed): " + error.getClass().getSimpleName());
                activeEntry = null;
                initialized = true;
                return false;
            }
        }
    }

    public static String triggerFidRegistration(Context context) {
        if (!initializeDefaultApp(context) || activeEntry == null) return null;
        FielderPushStateStore store = FielderPushStateStore.forContext(context);
        try {
            // register() is asynchronous, so the FID returned below is whatever was already stored
            // for the active server and may be null.
            FirebaseMessaging.getInstance().register().addOnFailureListener(error ->
                Log.w(TAG, "FCM register() failed: " + error.getClass().getSimpleName())
            );
        } catch (Exception error) {
            Log.w(TAG, "FCM register() unavailable: " + error.getClass().getSimpleName());
        }
        return store.getFidForServer(activeEntry.serverId);
    }

    public static void clearContextAndBestEffortUnregister(Context context, boolean bestEffortUnregister) {
        FielderPushStateStore store = FielderPushStateStore.forContext(context);
        store.clearActiveContext();
        FielderNotificationManager.clearAll(context);
        // The active context and the tray are cleared on every call; the FID and Firebase
        // unregister are touched only when requested and configured.
        if (!bestEffortUnregister || !isConfigured()) return;
        // Cleared before waiting, so the local FID is gone even if unregister times out or fails.
        store.clearFid();
        try {
            // Blocks for up to 1.5 s. Tasks.await throws on the main thread, and that is
            // swallowed, so there the request is issued but not waited on.
            Tasks.await(FirebaseMessaging.getInstance().unregister(), UNREGISTER_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (Exception ignored) {
        }
    }

    public static void onRegisteredFromService(Context context, String fid) {
        if (!initializeDefaultApp(context) || activeEntry == null) return;
        String normalizedFid = fid.trim();
        // Whitespace-only FIDs are ignored rather than stored.
        if (normalizedFid.isEmpty()) return;
        FielderPushStateStore.forContext(context).saveFid(normalizedFid, activeEntry.serverId);
        LivePushListener listener = liveListener.get();
        if (listener != null) listener.onFidRegistered(normalizedFid, activeEntry.serverId);
    }

    public static FielderPushStateStore.ValidatedPushMessage onMessageReceivedFromService(
        Context context,
        String senderId,
        Map<String, String> data
    ) {
        // The result is ignored; validation below decides whether an unconfigured runtime still
        // accepts the message.
        initializeDefaultApp(context);
        return processIncomingMessage(
            FielderPushStateStore.forContext(context),
            senderId,
            data,
            appInForeground,
            liveListener.get(),
            new NotificationDisplayer() {
                @Override
                public boolean showNewExecutionsNotification(int pendingCount, boolean exactCount) {
                    return FielderNotificationManager.showNewExecutionsNotification(context, pendingCount, exactCount);
                }
                @Override
                public void clearAll() {
                    FielderNotificationManager.clearAll(context);
                }
            }
        );
    }

    public static FielderPushStateStore.ValidatedPushMessage processIncomingMessage(
        FielderPushStateStore store,
        String senderId,
        Map<String, String> data,
        boolean inForeground,
        LivePushListener listener,
        NotificationDisplayer displayer
    ) {
        // Every side effect goes through the passed store, listener and displayer, so this method
        // itself touches no Android API.
        FielderPushStateStore.ValidatedPushMessage message = store.validateIncomingMessage(senderId, data);
        if (!message.valid) {
            try {
                Log.i(TAG, "Push discarded by native guard: " + message.rejectionReason);
            } catch (RuntimeException ignored) {
                // A logging failure must not affect the result.
            }
            return message;
        }
        // Delivered ids are recorded before unread accumulation, and only when the message carries
        // any.
        if (!message.executionIds.isEmpty()) {
            store.recordDeliveredExecutionIds(message.contextKey, message.executionIds);
        }
        FielderPushStateStore.UnreadAccumulationResult result =
            store.recordUnreadFromPush(
                message.contextKey,
                message.eventId,
                message.executionIds,
                message.count
            );
        // Nothing is shown unless the unread display changed. A foreground app with no listener
        // still falls back to the tray.
        if (result.displayChanged) {
            if (inForeground && listener != null) listener.onForegroundPushMessage(message, result);
            else displayer.showNewExecutionsNotification(result.minCount, result.exact);
        }
        return message;
    }

    /**
     * Native authoritative tray sync: a count of zero or less clears the tray,
     * a positive count is shown unless the tray is quiet.
     */
    static boolean syncAuthoritativeTray(
        String authoritativeCount,
        boolean trayQuiet,
        AuthoritativeNotificationDisplayer displayer
    ) {
        return syncAuthoritativeTray(authoritativeCount, trayQuiet, false, displayer);
    }

    static boolean syncAuthoritativeTray(
        String authoritativeCount,
        boolean trayQuiet,
        boolean suppressedByDedup,
        AuthoritativeNotificationDisplayer displayer
    ) {
        // The count must be a decimal integer string; a malformed value throws here, before the
        // tray is touched.
        BigInteger count = new BigInteger(authoritativeCount);
        // Zero or negative clears the tray even when it is quiet or deduplicated.
        if (count.signum() <= 0) {
            displayer.clearAll();
            return false;
        }
        if (trayQuiet || suppressedByDedup) return false;
        return displayer.showAuthoritative(authoritativeCount);
    }

    public static boolean syncAuthoritativeTray(
        Context context,
        String authoritativeCount,
        boolean trayQuiet
    ) {
        return syncAuthoritativeTray(context, authoritativeCount, trayQuiet, null);
    }

    /**
     * Context-aware variant: the record decides whether the tray is suppressed
     * by dedup, and a shown notification is marked as notified in the store.
     */
    public static boolean syncAuthoritativeTray(
        Context context,
        String authoritativeCount,
        boolean trayQuiet,
        JSONObject pushContext
    ) {
        boolean suppressedByDedup = false;
        // If the dedup check fails, the tray counts as not suppressed and may be shown.
        try {
            suppressedByDedup = (pushContext != null)
                && !AuthoritativeNotificationState.shouldNotifyTray(pushContext);
        } catch (Exception ignored) {
        }
        final boolean shown = syncAuthoritativeTray(
            authoritativeCount,
            trayQuiet,
            suppressedByDedup,
            new AuthoritativeNotificationDisplayer() {
                @Override
                public boolean showAuthoritative(String source) {
                    return FielderNotificationManager.showAuthoritative(
                        context, source, pushContext
                    );
                }

                @Override
                public void clearAll() {
                    FielderNotificationManager.clearAll(context);
                }
            }
        );
        // Only a shown notification with a push context is marked, and the mark goes to the
        // store's active push context id.
        if (shown && pushContext != null) {
            try {
                FielderPushStateStore.ActiveContext active =
                    FielderPushStateStore.forContext(context).getActiveContext();
                if (active != null) {
                    AuthoritativeNotificationStore.operate(
                        context, active.pushContextId, "mark_notified", null
                    );
                }
            } catch (Exception ignored) {
                // Dedup bookkeeping is best-effort.
            }
        }
        return shown;
    }

    /** Intentionally does nothing. */
    public static void syncAuthoritativeTrayFromStore(Context context) {
    }

    /** A switch needs a fresh process when it targets another Firebase project. */
    public static boolean requiresProcessRestartForServer(Context context, String targetServerId) {
        // Without a configured runtime, a known target entry or a readable catalog, no restart is
        // requested.
        if (!isConfigured() || activeEntry == null) return false;
        try {
            NativeFirebaseCatalog.Entry targetEntry =
                new NativeFirebaseCatalog(context.getApplicationContext()).forServer(targetServerId);
            if (targetEntry == null) return false;
            // Same project means the running FirebaseApp already fits the target server.
            return !activeEntry.projectId.equals(targetEntry.projectId);
        } catch (Exception ignored) {
            return false;
        }
    }

    /** Restarts the app in a fresh process. */
    public static void relaunchApplicationForServerSwitch(Context context) {
        Context appContext = context.getApplicationContext();
        Intent intent = new Intent(appContext, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        appContext.startActivity(intent);
        // The process is killed so that the next launch starts over and runs Firebase setup with
        // the newly selected server.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
