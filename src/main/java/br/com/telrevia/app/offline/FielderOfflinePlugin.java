/*
 * Exposes native offline features to the Capacitor web layer: an encrypted per-server vault that
 * needs biometric or device-credential unlock, the server catalog and the rules for switching
 * servers, push-context and notification state, permission queries, background-sync wakeups,
 * network status, and encrypted media and camera-capture files. Vault, catalog and media work runs
 * in submission order on one worker thread, so the vault, the bound server id and the media store
 * are only changed there. A shared generation counter is bumped whenever the context changes
 * (server switch, stop, revoke, close, failed authentication), and any queued task that captured
 * an older value fails with OFFLINE_CONTEXT_CHANGED. At most one call at a time owns the biometric
 * flow, and while it does, other authorization and server-selection calls are rejected as busy.
 * Native listeners forward connectivity, push and wakeup events to the page as window events.
 */
package br.com.telrevia.app.offline;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;

import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;

import br.com.telrevia.app.BuildConfig;
import br.com.telrevia.app.MainActivity;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import javax.crypto.SecretKey;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Declares the two permission aliases the methods below query and request by name. The
 * "notifications" alias wraps POST_NOTIFICATIONS, which is only a runtime permission from API 33
 * on, so the notification methods report "granted" without asking on older releases.
 */
@CapacitorPlugin(
    name = "FielderOffline",
    permissions = {
        @Permission(
            alias = "notifications",
            strings = { Manifest.permission.POST_NOTIFICATIONS }
        ),
        @Permission(
            alias = "location",
            strings = {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            }
        )
    }
)
public final class FielderOfflinePlugin extends Plugin {
    // One thread runs vault, catalog, media and cleanup tasks in submission order, so these fields
    // are only mutated in that order. handleOnDestroy shuts this executor down; tasks submitted
    // after that point are rejected by the executor.
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // Increments on every context change. A task records the value when it is queued and refuses
    // to run if the value has moved. Example: perform records 5, close() bumps it to 6 before the
    // task starts, so the task rejects with OFFLINE_CONTEXT_CHANGED instead of touching the vault.
    private final AtomicLong generation = new AtomicLong();
    private NativeOfflineVault vault;
    private NativeServerCatalog servers;
    // Volatile because the prompt and its owning call are read from the bridge thread, the main
    // thread and the worker. A non-null authenticating call blocks authorization, server selection
    // and update application until finishAuthentication or the success path clears it.
    private volatile BiometricPrompt prompt;
    private volatile PluginCall authenticating;
    private NativeEncryptedMediaStore mediaStore;
    // Set when load() cannot build the catalog or the fixture vault; perform rejects every vault
    // call while it is set, and bindServer clears it on a successful rebind.
    private Exception initializationError;
    private ConnectivityManager connectivityManager;
    private ConnectivityMonitor connectivity;
    // Set when an unlock prompt could not be shown; the next resume turns it into a
    // "fielder-offline-resume" window event so the page can retry, and cancelPending clears it.
    private volatile boolean resumePendingUnlock;
    // Id of the server whose vault is bound. perform and setServerPendingState require the
    // request's serverId to equal it, and it stays null until the first bindServer.
    private String boundServerId;
    // The runtime and the worker hold their live listeners weakly; these keep them alive.
    private FielderFirebaseRuntime.LivePushListener pushListener;
    private Consumer<Long> wakeupListener;

    @Override
    public void load() {
        // Each change of connectivity or foreground state reaches the page as a
        // "fielder-connectivity" event whose detail is the monitor's status object.
        connectivity = new ConnectivityMonitor(status -> {
            if (bridge != null) {
                bridge.triggerWindowJSEvent(
                    "fielder-connectivity",
                    new JSObject().put("detail", status).toString()
                );
            }
        });
        // Seeds the foreground flag from the activity lifecycle; with no activity the plugin
        // starts as backgrounded, and the resume and pause handlers keep the flag current
        // afterwards.
        boolean foreground =
            getActivity() != null && getActivity().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED);
        connectivity.foreground(foreground);
        FielderFirebaseRuntime.setAppInForeground(foreground);
        // The assignment stores the listener in a field as well as handing it to the runtime.
        // Installation-id registration and foreground push messages are forwarded as window events
        // only while the bridge exists.
        FielderFirebaseRuntime.setLivePushListener(pushListener = new FielderFirebaseRuntime.LivePushListener() {
            @Override
            public void onFidRegistered(String installationId, String serverId) {
                if (bridge != null) {
                    bridge.triggerWindowJSEvent(
                        "fielder-push-registered",
                        new JSObject()
                            .put("fid", installationId)
                            .put("serverId", serverId)
                            .toString()
                    );
                }
            }

            @Override
            public void onForegroundPushMessage(
                FielderPushStateStore.ValidatedPushMessage message,
                FielderPushStateStore.UnreadAccumulationResult result
            ) {
                if (bridge != null) {
                    JSArray ids = new JSArray();
                    for (String id : message.executionIds) {
                        ids.put(id);
                    }
                    // Both accumulatedCount and minCount carry the store's minimum unread count;
                    // maxCount and exact tell the page whether that count is a bound or a precise
                    // value.
                    bridge.triggerWindowJSEvent(
                        "fielder-push-message",
                        new JSObject()
                            .put("contextKey", message.contextKey)
                            .put("eventId", message.eventId)
                            .put("count", message.count)
                            .put("accumulatedCount", result.minCount)
                            .put("minCount", result.minCount)
                            .put("maxCount", result.maxCount)
                            .put("exact", result.exact)
                            .put("deltaAdded", result.deltaAdded)
                            .put("displayChanged", result.displayChanged)
                            .put("executionIds", ids)
                            .put("route", message.route)
                            .toString()
                    );
                }
            }
        });
        // Registration can throw; the manager is then set to null so handleOnDestroy does not try
        // to unregister a callback that was never registered, and the monitor stays at its initial
        // disconnected status.
        connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            try {
                connectivityManager.registerDefaultNetworkCallback(connectivity);
            } catch (RuntimeException e) {
                connectivityManager = null;
            }
        }
        // Background sync wakeups that arrive while the plugin is alive are pushed at once with
        // their timestamp; handleOnResume also replays a pending wakeup that arrived while no
        // listener was set.
        FielderBackgroundSyncWorker.setLiveWakeupListener(wakeupListener = timestamp -> {
            if (bridge != null) {
                bridge.triggerWindowJSEvent(
                    "fielder-background-sync-wakeup",
                    new JSObject().put("timestamp", timestamp).toString()
                );
            }
        });
        // Failures are recorded rather than thrown so the plugin still loads; permission, push and
        // connectivity methods keep working and only perform-based vault calls are refused.
        try {
            servers = new NativeServerCatalog(getContext());
            // The fixture vault is only built when the build authority enables it; otherwise the
            // vault stays null until bindServer sees a server entry that carries an offline
            // authority.
            if (OfflineBuildAuthority.legacyFixtureVault()) {
                vault = new NativeOfflineVault(
                    getContext(),
                    OfflineBuildAuthority.issuer(getContext()),
                    OfflineBuildAuthority.key(getContext())
                );
            }
        } catch (Exception e) {
            initializationError = e;
        }
        // Cleanup of empty capture files runs on the worker, so it finishes before any vault or
        // media task queued after load.
        worker.execute(() -> {
            try {
                new CameraCaptureFiles(getContext().getCacheDir()).cleanupZeroByteOrphans();
            } catch (Exception ignored) {
                // Best-effort cleanup; failures are ignored.
            }
        });
    }

    @PluginMethod
    public void connectivityStatus(PluginCall call) {
        // Returns a fresh snapshot taken under the monitor's lock, with the same fields the
        // connectivity event carries.
        call.resolve(connectivity.status());
    }

    @PluginMethod
    public void configureBackgroundSync(PluginCall call) {
        // Boolean.TRUE.equals turns a missing flag into false. The interval defaults to 15 minutes
        // and is passed to the scheduler as given.
        boolean enabled = Boolean.TRUE.equals(call.getBoolean("enabled", false));
        long minutes = call.getInt("intervalMinutes", 15).longValue();
        try {
            if (enabled) {
                FielderBackgroundSyncWorker.schedulePeriodicSync(getContext(), minutes);
            } else {
                FielderBackgroundSyncWorker.cancelPeriodicSync(getContext());
            }
            call.resolve(new JSObject().put("enabled", enabled));
        } catch (Exception e) {
            reject(call, e);
        }
    }

    @PluginMethod
    public void consumeBackgroundSyncWakeup(PluginCall call) {
        try {
            // Consuming here clears the pending wakeup; handleOnResume only peeks, so a wakeup
            // stays pending until the page calls this method.
            FielderBackgroundSyncWorker.WakeupSnapshot wakeup =
                FielderBackgroundSyncWorker.consumeWakeup(getContext());
            call.resolve(new JSObject()
                .put("pending", wakeup.pending)
                .put("lastWakeupAt", wakeup.lastWakeupAt)
                .put("wakeupCount", wakeup.wakeupCount));
        } catch (Exception e) {
            reject(call, e);
        }
    }

    @PluginMethod
    public void getNotificationPermissionStatus(PluginCall call) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            call.resolve(new JSObject().put("status", "granted"));
            return;
        }
        // Any state other than GRANTED or DENIED, such as a state that still allows asking, is
        // reported as "prompt".
        PermissionState state = getPermissionState("notifications");
        String status = state == PermissionState.GRANTED
            ? "granted"
            : state == PermissionState.DENIED ? "denied" : "prompt";
        call.resolve(new JSObject().put("status", status));
    }

    @PluginMethod
    public void requestNotificationPermission(PluginCall call) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            call.resolve(new JSObject().put("status", "granted"));
            return;
        }
        PermissionState existingState = getPermissionState("notifications");
        // A request is skipped when the permission is already granted, so the system dialog is
        // only shown when it can change the answer.
        if (existingState == PermissionState.GRANTED) {
            call.resolve(new JSObject().put("status", "granted"));
            return;
        }
        // Capacitor invokes the named method once the user answers the system dialog, passing the
        // same call back.
        requestPermissionForAlias("notifications", call, "notificationsPermissionCallback");
    }

    @PermissionCallback
    private void notificationsPermissionCallback(PluginCall call) {
        // After a request, every non-granted state is reported as "denied", unlike the status
        // query which can report "prompt".
        PermissionState state = getPermissionState("notifications");
        call.resolve(new JSObject().put("status", state == PermissionState.GRANTED ? "granted" : "denied"));
    }

    @PluginMethod
    public void getLocationPermissionStatus(PluginCall call) {
        PermissionState state = getPermissionState("location");
        String status = state == PermissionState.GRANTED
            ? "granted"
            : state == PermissionState.DENIED ? "denied" : "prompt";
        call.resolve(new JSObject().put("status", status));
    }

    @PluginMethod
    public void requestLocationPermission(PluginCall call) {
        if (getPermissionState("location") == PermissionState.GRANTED) {
            call.resolve(new JSObject().put("status", "granted"));
            return;
        }
        requestPermissionForAlias("location", call, "locationPermissionCallback");
    }

    @PermissionCallback
    private void locationPermissionCallback(PluginCall call) {
        PermissionState state = getPermissionState("location");
        call.resolve(new JSObject().put(
            "status",
            state == PermissionState.GRANTED ? "granted" : "denied"
        ));
    }

    @PluginMethod
    public void getLocationRuntimeState(PluginCall call) {
        PermissionState permission = getPermissionState("location");
        String permissionStatus = permission == PermissionState.GRANTED
            ? "granted"
            : permission == PermissionState.DENIED ? "denied" : "prompt";
        // The three flags start false and verified only becomes true once a LocationManager is
        // obtained; any throwable while querying resets all three, so the page can tell an unknown
        // state from a confirmed disabled one.
        boolean locationEnabled = false;
        boolean gpsEnabled = false;
        boolean verified = false;
        try {
            LocationManager manager =
                (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
            if (manager != null) {
                verified = true;
                // isLocationEnabled exists from API 28 on; on older releases location counts as
                // enabled when either the GPS or the network provider is enabled.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    locationEnabled = manager.isLocationEnabled();
                } else {
                    locationEnabled =
                        manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                        manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                }
                gpsEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            }
        } catch (Throwable ignored) {
            locationEnabled = false;
            gpsEnabled = false;
            verified = false;
        }
        call.resolve(new JSObject()
            .put("permission", permissionStatus)
            .put("locationEnabled", locationEnabled)
            .put("gpsProviderEnabled", gpsEnabled)
            .put("verified", verified));
    }

    @PluginMethod
    public void openLocationSettings(PluginCall call) {
        // Only the target "app", in any letter case, opens this app's details page; any other
        // value, including a missing one, opens the system location settings.
        String target = call.getString("target", "location");
        Intent settings = "app".equalsIgnoreCase(target) ?
            new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                .setData(Uri.fromParts("package", getContext().getPackageName(), null)) :
            new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // Marks the intent as starting a new task because startActivity is called on the plugin's
        // context rather than on the activity.
        settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // With no activity this line throws, and the outer catch resolves opened false; a
            // failure inside the UI-thread task is reported the same way, so the call never
            // rejects.
            getActivity().runOnUiThread(() -> {
                try {
                    getContext().startActivity(settings);
                    call.resolve(new JSObject().put("opened", true));
                } catch (Throwable ignored) {
                    call.resolve(new JSObject().put("opened", false));
                }
            });
        } catch (Throwable ignored) {
            call.resolve(new JSObject().put("opened", false));
        }
    }

    @PluginMethod
    public void showNewExecutionsNotification(PluginCall call) {
        // The raw count is only used by the fallback path below; the accumulating path derives
        // counts from the push store instead.
        int count = call.getInt("count", 0);
        String contextKey = call.getString("contextKey");
        JSArray ids = call.getArray("executionIds");
        boolean suppressTray = Boolean.TRUE.equals(call.getBoolean("suppressTray", false));
        try {
            // Chooses the accumulating path only when a non-blank context key and at least one id
            // are supplied; anything else takes the fallback path that trusts the raw count.
            if (contextKey != null && !contextKey.trim().isEmpty() && ids != null && ids.length() > 0) {
                java.util.List<String> executionIds = new java.util.ArrayList<>(ids.length());
                for (int i = 0; i < ids.length(); i += 1) {
                    // Ids are trimmed and blank entries dropped, so an array of only blanks still
                    // reaches the store, as an empty list.
                    String id = ids.optString(i, "").trim();
                    if (!id.isEmpty()) {
                        executionIds.add(id);
                    }
                }
                FielderPushStateStore.UnreadAccumulationResult result =
                    FielderPushStateStore.forContext(getContext()).recordUnreadFromAutoSync(
                        contextKey.trim(),
                        executionIds
                    );
                // The tray notification is posted only when not suppressed and the store reports
                // that the displayed count changed; the short circuit means the notification
                // manager is not called otherwise.
                boolean posted = !suppressTray && result.displayChanged && FielderNotificationManager.showNewExecutionsNotification(
                        getContext(),
                        result.minCount,
                        result.exact
                );
                call.resolve(new JSObject()
                    .put("posted", posted)
                    .put("totalCount", result.minCount)
                    .put("minCount", result.minCount)
                    .put("maxCount", result.maxCount)
                    .put("exact", result.exact)
                    .put("deltaAdded", result.deltaAdded)
                    .put("displayChanged", result.displayChanged));
                return;
            }
            // The fallback always reports an exact count. It clamps negative counts to zero in the
            // response, so count -3 yields totals of 0, deltaAdded 0 and displayChanged false,
            // while the raw count is what reaches the notification manager.
            boolean posted = !suppressTray
                && FielderNotificationManager.showNewExecutionsNotification(getContext(), count, true);
            int normalized = Math.max(0, count);
            call.resolve(new JSObject()
                .put("posted", posted)
                .put("totalCount", normalized)
                .put("minCount", normalized)
                .put("maxCount", normalized)
                .put("exact", true)
                .put("deltaAdded", normalized)
                .put("displayChanged", normalized > 0));
        } catch (Exception e) {
            reject(call, e);
        }
    }

    @PluginMethod
    public void notificationStateV2(PluginCall call) {
        worker.execute(() -> {
            try {
                // Notification state v2 is disabled; callers always get this rejection.
                throw new Exception("NOTIFICATION_V2_DISABLED");
            } catch (Exception e) {
                reject(call, e);
            }
        });
    }

    @PluginMethod
    public void clearExecutionNotifications(PluginCall call) {
        try {
            FielderNotificationManager.acknowledgeAndClear(getContext());
            call.resolve();
        } catch (Exception e) {
            reject(call, e);
        }
    }

    @PluginMethod
    public void consumePendingNotificationRoute(PluginCall call) {
        // Reading the route clears it in the activity, so a second call returns an empty object;
        // notifications are acknowledged and cleared only when a route was actually pending.
        String route = MainActivity.consumePendingNotificationRoute();
        JSObject data = new JSObject();
        if (route != null) {
            FielderNotificationManager.acknowledgeAndClear(getContext());
            data.put("route", route);
        }
        call.resolve(data);
    }

    @PluginMethod
    public void getPushRuntimeState(PluginCall call) {
        try {
            FielderPushStateStore store = FielderPushStateStore.forContext(getContext());
            NativeFirebaseCatalog.Entry entry = FielderFirebaseRuntime.getActiveEntry();
            FielderPushStateStore.ActiveContext active = store.getActiveContext();
            // Same three-way mapping as the status query, with pre-API 33 devices always reported
            // as granted.
            String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? getPermissionState("notifications") == PermissionState.GRANTED
                    ? "granted"
                    : getPermissionState("notifications") == PermissionState.DENIED ? "denied" : "prompt"
                : "granted";
            // The response always includes the installation id, creating it on first use, plus the
            // app package, version and protocol number 1; server and context fields are added only
            // when present.
            JSObject response = new JSObject()
                .put("configured", FielderFirebaseRuntime.isConfigured())
                .put("installationId", store.getOrCreateInstallationId())
                .put("packageName", BuildConfig.APPLICATION_ID)
                .put("appVersion", BuildConfig.VERSION_NAME)
                .put("notificationProtocol", 1)
                .put("permissionStatus", permission);
            if (entry != null) {
                response
                    .put("serverId", entry.serverId)
                    .put("projectId", entry.projectId)
                    .put("senderId", entry.senderId)
                    .put("environment", entry.environment);
                // The FID is looked up per server, so it is only reported for the server of the
                // active Firebase entry.
                String existingFid = store.getFidForServer(entry.serverId);
                if (existingFid != null) {
                    response.put("fid", existingFid);
                }
            }
            if (active != null) {
                response
                    .put("pushContextId", active.pushContextId)
                    .put("contextKey", active.contextKey);
            }
            call.resolve(response);
        } catch (Exception e) {
            reject(call, e);
        }
    }

    @PluginMethod
    public void setPushContext(PluginCall call) {
        String contextId = call.getString("pushContextId");
        String contextKey = call.getString("contextKey");
        String serverId = call.getString("serverId");
        // Both the context id and key must be non-blank; they are trimmed before comparison and
        // storage.
        if (contextId == null || contextId.trim().isEmpty() || contextKey == null || contextKey.trim().isEmpty()) {
            call.reject("PUSH_CONTEXT_INVALID");
            return;
        }
        try {
            NativeFirebaseCatalog.Entry entry = FielderFirebaseRuntime.getActiveEntry();
            // Without an active Firebase entry nothing is stored and the call succeeds with
            // configured false.
            if (entry == null) {
                call.resolve(new JSObject().put("configured", false));
                return;
            }
            // The serverId argument is optional; when given it must equal the active entry's
            // server after trimming, otherwise the context is refused.
            if (serverId != null && !serverId.trim().isEmpty() && !entry.serverId.equals(serverId.trim())) {
                call.reject("PUSH_SERVER_MISMATCH");
                return;
            }
            FielderPushStateStore store = FielderPushStateStore.forContext(getContext());
            FielderPushStateStore.ActiveContext previous = store.getActiveContext();
            if (previous != null && !previous.contextKey.equals(contextKey.trim())) {
                // Switching to another context clears the previous context's notifications.
                FielderNotificationManager.clearAll(getContext());
            }
            // The stored context copies the server, project, sender and environment from the
            // active entry, not from the call.
            store.setActiveContext(new FielderPushStateStore.ActiveContext(
                contextId.trim(),
                contextKey.trim(),
                entry.serverId,
                entry.projectId,
                entry.senderId,
                entry.environment
            ));
            call.resolve(new JSObject()
                .put("configured", true)
                .put("installationId", store.getOrCreateInstallationId())
                .put("pushContextId", contextId.trim())
                .put("serverId", entry.serverId));
        } catch (Exception e) {
            reject(call, e);
        }
    }

    @PluginMethod
    public void clearPushContext(PluginCall call) {
        // Reads the flag on the bridge thread; clearing the context and the optional unregister
        // then run on the worker after any queued work.
        boolean deleteFid = Boolean.TRUE.equals(call.getBoolean("unregisterFcm", false));
        worker.execute(() -> {
            try {
                FielderFirebaseRuntime.clearContextAndBestEffortUnregister(getContext(), deleteFid);
                call.resolve(new JSObject().put("cleared", true));
            } catch (Exception e) {
                reject(call, e);
            }
        });
    }

    @PluginMethod
    public void registerPush(PluginCall call) {
        worker.execute(() -> {
            try {
                if (!FielderFirebaseRuntime.isConfigured()) {
                    call.resolve(new JSObject().put("configured", false));
                    return;
                }
                FielderPushStateStore store = FielderPushStateStore.forContext(getContext());
                // Registration returns the FID or null; the response omits fid when none is
                // available and still resolves.
                String fid = FielderFirebaseRuntime.triggerFidRegistration(getContext());
                String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? getPermissionState("notifications") == PermissionState.GRANTED
                        ? "granted"
                        : getPermissionState("notifications") == PermissionState.DENIED ? "denied" : "prompt"
                    : "granted";
                JSObject response = new JSObject()
                    .put("configured", true)
                    .put("installationId", store.getOrCreateInstallationId())
                    .put("packageName", BuildConfig.APPLICATION_ID)
                    .put("appVersion", BuildConfig.VERSION_NAME)
                    .put("notificationProtocol", 1)
                    .put("permissionStatus", permission);
                if (fid != null) {
                    response.put("fid", fid);
                }
                call.resolve(response);
            } catch (Exception e) {
                reject(call, e);
            }
        });
    }

    @PluginMethod
    public void consumeDeliveredPushExecutions(PluginCall call) {
        String contextKey = call.getString("contextKey");
        // A blank or missing key is not an error: the page gets an empty list and a count of 0.
        if (contextKey == null || contextKey.trim().isEmpty()) {
            call.resolve(new JSObject().put("executionIds", new JSArray()).put("count", 0));
            return;
        }
        try {
            // Consuming removes the delivered ids from the store for that key, so each id is
            // returned once.
            java.util.List<String> ids =
                FielderPushStateStore.forContext(getContext()).consumeDeliveredExecutionIds(contextKey.trim());
            JSArray values = new JSArray();
            for (String id : ids) {
                values.put(id);
            }
            call.resolve(new JSObject().put("executionIds", values).put("count", ids.size()));
        } catch (Exception e) {
            reject(call, e);
        }
    }

    private void closeVaultAndCleanupStaging() {
        // The active scope is read before closing so the staging area of the scope that was open
        // can be cleaned after the vault is closed.
        String activeScope = vault != null ? vault.activeScopeId() : null;
        if (vault != null) {
            vault.close();
        }
        cleanupOrphanStagingBestEffort(activeScope);
    }

    // A null scope means no scope was open and nothing is cleaned. Cleanup creates the media store
    // on first use, and any exception is swallowed so closing and unlocking still complete.
    private void cleanupOrphanStagingBestEffort(String scopeId) {
        try {
            if (scopeId != null) {
                mediaStore().cleanupOrphanStaging(scopeId, true);
            }
        } catch (Exception ignored) {
            // Best-effort cleanup; failures are ignored.
        }
    }

    // Runs on the worker. It always closes and drops the current vault first, then records the new
    // server id; a vault is only created when the entry has a non-null offlineAuthority, so a
    // server without one leaves perform rejecting with SERVER_AUTHORIZATION_NOT_CONFIGURED. If a
    // required field is missing, getString throws after the old vault was dropped and the new id
    // recorded.
    private void bindServer(JSONObject selected) throws Exception {
        closeVaultAndCleanupStaging();
        vault = null;
        initializationError = null;
        boundServerId = selected.getString("id");
        if (!selected.isNull("offlineAuthority")) {
            JSONObject authority = selected.getJSONObject("offlineAuthority");
            vault = new NativeOfflineVault(
                getContext(),
                selected.getString("id"),
                authority.getString("issuer"),
                authority.getString("kid"),
                OfflineGrant.publicKey(authority.getString("publicKey"))
            );
        }
    }

    @PluginMethod
    public void serverConfiguration(PluginCall call) {
        // The busy check runs once on the bridge thread for a quick answer and again on the
        // worker, because authentication may have started between queuing and execution.
        if (authenticating != null) {
            call.reject("DEVICE_AUTHENTICATION_BUSY");
            return;
        }
        worker.execute(() -> {
            try {
                if (authenticating != null) {
                    throw OfflineGrant.failure("DEVICE_AUTHENTICATION_BUSY");
                }
                if (servers == null) {
                    throw OfflineGrant.failure("SERVER_CONFIGURATION_UNAVAILABLE_DATA_PRESERVED");
                }
                // Bumping the generation before rebinding makes every vault task queued before
                // this point fail instead of running against the new vault.
                generation.incrementAndGet();
                bindServer(servers.selected());
                call.resolve(result(servers.configuration()));
            } catch (Exception e) {
                reject(call, e);
            }
        });
    }

    @PluginMethod
    public void setServerPendingState(PluginCall call) {
        if (authenticating != null) {
            call.reject("DEVICE_AUTHENTICATION_BUSY");
            return;
        }
        worker.execute(() -> {
            try {
                if (servers == null) {
                    throw OfflineGrant.failure("SERVER_CONFIGURATION_UNAVAILABLE_DATA_PRESERVED");
                }
                String serverId = call.getString("serverId");
                // The serverId must match the bound server exactly; before any server is bound,
                // boundServerId is null and every request is refused.
                if (serverId == null || !serverId.equals(boundServerId)) {
                    throw OfflineGrant.failure("OFFLINE_SERVER_CONTEXT_CHANGED");
                }
                int pendingCount = call.getInt("pendingCount", 0);
                servers.writePendingCount(serverId, pendingCount);
                call.resolve(new JSObject()
                    .put("serverId", serverId)
                    .put("pendingCount", pendingCount));
            } catch (Exception e) {
                reject(call, e);
            }
        });
    }

    // Decides on the worker, after all queued work, whether an app update may apply, running
    // exactly one of the two callbacks. It blocks when there is no catalog or vault, an
    // authentication is in flight, a vault transaction or media staging is active, or any catalog
    // server has a nonzero pending count.
    public void runWhenUpdateDrained(Runnable allowed, Runnable blocked) {
        worker.execute(() -> {
            try {
                if (
                    servers == null ||
                    vault == null ||
                    authenticating != null ||
                    vault.hasActiveTransaction() ||
                    (mediaStore != null && mediaStore.hasActiveStaging())
                ) {
                    blocked.run();
                    return;
                }
                // Every server in the catalog is checked, not only the bound one, so pending data
                // on any server holds back the update.
                JSONArray list = servers.configuration().getJSONArray("servers");
                for (int i = 0; i < list.length(); i += 1) {
                    String id = list.getJSONObject(i).getString("id");
                    if (servers.readPendingCount(id) != 0) {
                        blocked.run();
                        return;
                    }
                }
                allowed.run();
            } catch (Exception e) {
                // Fail closed before an update applies.
                blocked.run();
            }
        });
    }

    @PluginMethod
    public void serverSwitchGuardStatus(PluginCall call) {
        worker.execute(() -> {
            try {
                if (servers == null) {
                    throw OfflineGrant.failure("SERVER_CONFIGURATION_UNAVAILABLE_DATA_PRESERVED");
                }
                // Falls back to the catalog's selected server when nothing has been bound yet.
                String currentServerId = boundServerId != null ? boundServerId : servers.selected().getString("id");
                String requestedServerId = call.getString("serverId");
                // A blank or missing requested id is ignored; a different non-blank id means the
                // page's view of the server is stale.
                if (requestedServerId != null && !requestedServerId.trim().isEmpty() && !requestedServerId.equals(currentServerId)) {
                    throw OfflineGrant.failure("OFFLINE_SERVER_CONTEXT_CHANGED");
                }
                boolean vaultBusy = vault != null && vault.hasActiveTransaction();
                boolean stagingBusy = mediaStore != null && mediaStore.hasActiveStaging();
                boolean authenticationBusy = authenticating != null;
                boolean syncInProgress = vaultBusy || stagingBusy || authenticationBusy;
                int pendingCount = servers.readPendingCount(currentServerId);
                // Work in progress takes precedence over pending data. Example: an open vault
                // transaction with pendingCount 3 yields SERVER_SWITCH_BLOCKED_SYNC_IN_PROGRESS,
                // while no work in progress and pendingCount 3 yields
                // SERVER_SWITCH_BLOCKED_PENDING_DATA.
                String blockCode = syncInProgress
                    ? "SERVER_SWITCH_BLOCKED_SYNC_IN_PROGRESS"
                    : pendingCount > 0 ? "SERVER_SWITCH_BLOCKED_PENDING_DATA" : null;
                JSObject result = new JSObject()
                    .put("serverId", currentServerId)
                    .put("syncInProgress", syncInProgress)
                    .put("pendingCount", pendingCount)
                    .put("canSwitch", blockCode == null);
                if (blockCode != null) {
                    result.put("blockCode", blockCode);
                }
                call.resolve(result);
            } catch (Exception e) {
                reject(call, e);
            }
        });
    }

    @PluginMethod
    public void selectServer(PluginCall call) {
        if (authenticating != null) {
            call.reject("DEVICE_AUTHENTICATION_BUSY");
            return;
        }
        // Restarting the process is allowed unless the page explicitly passes false.
        boolean allowRestart = Boolean.TRUE.equals(call.getBoolean("allowProcessRestart", true));
        worker.execute(() -> {
            try {
                if (authenticating != null) {
                    throw OfflineGrant.failure("DEVICE_AUTHENTICATION_BUSY");
                }
                String targetServerId = call.getString("serverId");
                JSONObject target = servers.require(targetServerId);
                String currentServerId = boundServerId != null ? boundServerId : servers.selected().getString("id");
                // The busy and pending checks only apply when switching to another server;
                // reselecting the current server skips them and still runs the full rebind below.
                if (!targetServerId.equals(currentServerId)) {
                    if (vault != null && vault.hasActiveTransaction()) {
                        throw OfflineGrant.failure("SERVER_SWITCH_BLOCKED_SYNC_IN_PROGRESS");
                    }
                    // Active media staging also blocks a switch.
                    if (mediaStore != null && mediaStore.hasActiveStaging()) {
                        throw OfflineGrant.failure("SERVER_SWITCH_BLOCKED_SYNC_IN_PROGRESS");
                    }
                    if (servers.readPendingCount(currentServerId) > 0) {
                        throw OfflineGrant.failure("SERVER_SWITCH_BLOCKED_PENDING_DATA");
                    }
                }
                // A restart is reported only when it is allowed and the Firebase runtime says the
                // target server needs one.
                boolean restartRequired = allowRestart
                    && FielderFirebaseRuntime.requiresProcessRestartForServer(getContext(), targetServerId);
                // The order matters: the generation bump invalidates queued vault work, session
                // captures and the previous push context are cleared, the vault is closed, and
                // only then is the new selection persisted and bound.
                generation.incrementAndGet();
                CameraCaptureFiles.clearSessionIssuedCaptures();
                // Drop the previous server's push context and registration.
                FielderFirebaseRuntime.clearContextAndBestEffortUnregister(getContext(), true);
                closeVaultAndCleanupStaging();
                servers.select(targetServerId);
                bindServer(target);
                call.resolve(new JSObject().put("restarting", restartRequired));
                if (restartRequired) {
                    // Resolve the call before relaunching the application.
                    mainHandler.post(() -> FielderFirebaseRuntime.relaunchApplicationForServerSwitch(getContext()));
                }
            } catch (Exception e) {
                reject(call, e);
            }
        });
    }

    // Lets vault work throw checked exceptions, which perform converts into rejections.
    interface Work { void run() throws Exception; }

    // Records the generation on the calling thread, then on the worker checks, in order, the
    // initialization error, that a vault exists, that the generation has not moved and that the
    // request targets the bound server, before running the work. Any failure, including one thrown
    // by the work, becomes a rejection with a code. With no bound server the server check is
    // skipped.
    void perform(PluginCall call, Work work) {
        long expected = generation.get();
        worker.execute(() -> {
            try {
                if (initializationError != null) {
                    throw OfflineGrant.failure("NATIVE_OFFLINE_INITIALIZATION_UNAVAILABLE");
                }
                if (vault == null) {
                    throw OfflineGrant.failure("SERVER_AUTHORIZATION_NOT_CONFIGURED");
                }
                if (expected != generation.get()) {
                    throw OfflineGrant.failure("OFFLINE_CONTEXT_CHANGED");
                }
                String requestedServerId = call.getString("serverId");
                if (
                    boundServerId != null &&
                    !"close".equals(call.getMethodName()) &&
                    !boundServerId.equals(requestedServerId)
                ) {
                    // Every call except close must target the bound server.
                    throw OfflineGrant.failure("OFFLINE_SERVER_CONTEXT_CHANGED");
                }
                work.run();
            } catch (Exception e) {
                reject(call, e);
            }
        });
    }

    // Returns the current vault field, which is null until a server with an offline authority is
    // bound or the fixture vault is built.
    NativeOfflineVault vault() { return vault; }

    // Converts an org.json object to the bridge's JSObject by serializing and reparsing it.
    private static JSObject result(JSONObject value) throws Exception {
        return new JSObject(value.toString());
    }

    // Only messages shaped like codes, an uppercase letter followed by 2 to 100 uppercase letters,
    // digits or underscores, pass through. Example: "OFFLINE_SCOPE_LOCKED" is kept, while
    // "NUMERIC_REQUIRED:maxBytes" (it has a colon) and a null message both become
    // NATIVE_OFFLINE_FAILURE_DATA_PRESERVED. The code is also used as the message.
    private static void reject(PluginCall call, Exception e) {
        String code = e.getMessage();
        if (code == null || !code.matches("[A-Z][A-Z0-9_]{2,100}")) {
            code = "NATIVE_OFFLINE_FAILURE_DATA_PRESERVED";
        }
        call.reject(code, code);
    }

    // A scope is addressed by the usuarioId and empresaId arguments; the vault derives it from
    // them.
    private NativeOfflineVault.Scope scope(PluginCall call) throws Exception {
        return vault.scope(call.getString("usuarioId"), call.getString("empresaId"));
    }

    @PluginMethod
    public void beginAuthorization(PluginCall call) {
        if (authenticating != null) {
            call.reject("DEVICE_AUTHENTICATION_BUSY");
            return;
        }
        // The busy check is repeated inside the worker task because authentication may have begun
        // after this method returned.
        perform(call, () -> {
            if (authenticating != null) {
                throw OfflineGrant.failure("DEVICE_AUTHENTICATION_BUSY");
            }
            call.resolve(result(vault.beginAuthorization(scope(call))));
        });
    }

    @PluginMethod
    public void completeAuthorization(PluginCall call) {
        if (authenticating != null) {
            call.reject("DEVICE_AUTHENTICATION_BUSY");
            return;
        }
        perform(call, () -> {
            if (authenticating != null) {
                throw OfflineGrant.failure("DEVICE_AUTHENTICATION_BUSY");
            }
            // Accepting the grant yields the scope it authorizes, which is then unlocked directly
            // or through the prompt.
            unlockOrMigrate(call, vault.acceptAuthorization(call.getString("grant")));
        });
    }

    @PluginMethod
    public void proveAuthorization(PluginCall call) {
        perform(call, () -> {
            call.resolve(result(vault.proveAuthorization(call.getString("challenge"))));
        });
    }

    @PluginMethod
    public void updateAuthorization(PluginCall call) {
        if (authenticating != null) {
            call.reject("DEVICE_AUTHENTICATION_BUSY");
            return;
        }
        perform(call, () -> {
            if (authenticating != null) {
                throw OfflineGrant.failure("DEVICE_AUTHENTICATION_BUSY");
            }
            // Unlike completeAuthorization, only stores the new grant and does not unlock.
            vault.acceptAuthorization(call.getString("grant"));
            call.resolve();
        });
    }

    @PluginMethod
    public void unlock(PluginCall call) {
        perform(call, () -> {
            unlockOrMigrate(call, scope(call));
        });
    }

    // First tries to open the scope without a prompt. A non-null result means the vault opened or
    // migrated directly, so staging is cleaned and the call resolves now; null means device
    // authentication is required, and the call is resolved later by the prompt callbacks.
    private void unlockOrMigrate(PluginCall call, NativeOfflineVault.Scope scope) throws Exception {
        if (authenticating != null) {
            throw OfflineGrant.failure("DEVICE_AUTHENTICATION_BUSY");
        }
        long entered = SystemClock.elapsedRealtime();
        JSONObject migratedOrOpened = vault.unlockWithoutPrompt(scope);
        if (migratedOrOpened != null) {
            cleanupOrphanStagingBestEffort(scope.id);
            perfUnlock(call, "VAULT_READY", entered, 0);
            call.resolve(result(migratedOrOpened));
            return;
        }
        authenticate(call, scope);
    }

    // Prepares the unlock cipher on the worker, then claims ownership of authentication before
    // posting to the UI thread, so calls arriving meanwhile see the busy state. The call is left
    // unresolved here; the prompt path resolves or rejects it. The UI step gets 10 retries.
    void authenticate(PluginCall call, NativeOfflineVault.Scope scope) throws Exception {
        long entered = SystemClock.elapsedRealtime();
        if (authenticating != null) {
            throw OfflineGrant.failure("DEVICE_AUTHENTICATION_BUSY");
        }
        AppCompatActivity activity = getActivity();
        if (activity == null) {
            throw OfflineGrant.failure("OFFLINE_SCOPE_LOCKED");
        }
        NativeOfflineVault.PreparedUnlock prepared = vault.prepareUnlock(scope);
        perfUnlock(call, "KEYSTORE_PREPARED", entered, 0);
        long expected = generation.get();
        authenticating = call;
        activity.runOnUiThread(() -> startAuthenticationWhenReady(call, prepared, expected, 10, entered));
    }

    private void startAuthenticationWhenReady(
        PluginCall call,
        NativeOfflineVault.PreparedUnlock prepared,
        long expected,
        int attemptsRemaining,
        long entered
    ) {
        // Gives up when the context changed or another call now owns authentication;
        // finishAuthentication does nothing unless this call is still the owner.
        if (expected != generation.get() || authenticating != call) {
            finishAuthentication(call, "OFFLINE_CONTEXT_CHANGED");
            return;
        }
        AppCompatActivity activity = getActivity();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            finishAuthentication(call, "OFFLINE_SCOPE_LOCKED");
            return;
        }
        KeyguardManager keyguard = (KeyguardManager) getContext().getSystemService(Context.KEYGUARD_SERVICE);
        // The prompt needs a resumed activity whose fragment state is not saved, and an unlocked
        // keyguard.
        boolean locked = keyguard != null && keyguard.isKeyguardLocked();
        boolean canShow = !activity.getSupportFragmentManager().isStateSaved()
            && activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED);
        // If the activity cannot show the prompt, the unlock fails at once and is marked for retry
        // on resume. If it can but the keyguard is locked, it retries every 50 ms while attempts
        // remain, about 500 ms with 10 attempts, then fails the same way.
        if (!canShow || locked) {
            if (canShow && locked && attemptsRemaining > 0) {
                // Keyguard is still locked: retry a bounded number of times.
                mainHandler.postDelayed(
                    () -> startAuthenticationWhenReady(call, prepared, expected, attemptsRemaining - 1, entered),
                    50
                );
                return;
            }
            resumePendingUnlock = true;
            finishAuthentication(call, "OFFLINE_SCOPE_LOCKED");
            return;
        }
        resumePendingUnlock = false;
        BiometricManager manager = BiometricManager.from(getContext());
        // Either a strong biometric or the device credential is accepted, matching the
        // authenticators the prompt is built with.
        int availability = manager.canAuthenticate(
            BiometricManager.Authenticators.BIOMETRIC_STRONG |
            BiometricManager.Authenticators.DEVICE_CREDENTIAL
        );
        if (availability != BiometricManager.BIOMETRIC_SUCCESS) {
            finishAuthentication(call, "DEVICE_AUTHENTICATION_UNAVAILABLE");
            return;
        }
        long promptStarted = SystemClock.elapsedRealtime();
        // Callbacks run on the main executor; vault work on success is handed back to the worker.
        prompt = new BiometricPrompt(
            activity,
            ContextCompat.getMainExecutor(getContext()),
            new BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationError(int code, CharSequence message) {
                    // Every error, including user cancellation, is reported with one code and ends
                    // the authentication.
                    finishAuthentication(call, "DEVICE_AUTHENTICATION_CANCELLED_OR_FAILED");
                }

                @Override
                public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                    perfUnlock(call, "PROMPT_COMPLETED", entered, promptStarted);
                    worker.execute(() -> {
                        try {
                            // Rechecks on the worker that nothing changed while the prompt was up
                            // and that the result carries the same cipher object that was
                            // prepared, compared by reference, so only this prompt's cipher can
                            // finish this unlock.
                            if (
                                expected != generation.get() ||
                                authenticating != call ||
                                result.getCryptoObject() == null ||
                                result.getCryptoObject().getCipher() != prepared.cipher
                            ) {
                                throw OfflineGrant.failure("OFFLINE_CONTEXT_CHANGED");
                            }
                            JSONObject opened = vault.finishUnlock(prepared, result.getCryptoObject().getCipher());
                            cleanupOrphanStagingBestEffort(prepared.scope.id);
                            perfUnlock(call, "VAULT_READY", entered, promptStarted);
                            call.resolve(result(opened));
                        } catch (Exception e) {
                            // On any failure the vault is closed and staging cleaned before
                            // rejecting, so a half-finished unlock does not leave a scope open.
                            closeVaultAndCleanupStaging();
                            reject(call, e);
                        } finally {
                            // Ownership is released only if this call still holds it. Unlike
                            // finishAuthentication, this path does not bump the generation.
                            if (authenticating == call) {
                                authenticating = null;
                                prompt = null;
                            }
                        }
                    });
                }
            }
        );
        try {
            BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo
                .Builder()
                .setTitle("Desbloquear Fielder")
                .setSubtitle("Liberar dados locais deste usuário e Portal")
                .setAllowedAuthenticators(
                    BiometricManager.Authenticators.BIOMETRIC_STRONG |
                    BiometricManager.Authenticators.DEVICE_CREDENTIAL
                )
                .build();
            // Wrapping the prepared cipher in a CryptoObject ties it to this authentication, so
            // the vault can only finish the unlock with the cipher the prompt returns.
            prompt.authenticate(promptInfo, new BiometricPrompt.CryptoObject(prepared.cipher));
            perfUnlock(call, "PROMPT_SHOWN", entered, promptStarted);
            if (
                activity.getSupportFragmentManager().findFragmentByTag(
                    "androidx.biometric.BiometricFragment"
                ) == null
            ) {
                // The prompt did not attach; let the next resume retry the unlock.
                resumePendingUnlock = true;
                finishAuthentication(call, "OFFLINE_SCOPE_LOCKED");
            }
        } catch (Exception e) {
            // A failure to show the prompt ends the authentication with the same code as an
            // unavailable authenticator.
            finishAuthentication(call, "DEVICE_AUTHENTICATION_UNAVAILABLE");
        }
    }

    // Runs at most once per owning call: it bumps the generation so queued work is invalidated,
    // releases ownership, and then closes the vault and rejects the call on the worker, after any
    // vault task already queued.
    private void finishAuthentication(PluginCall call, String error) {
        if (authenticating != call) return;
        generation.incrementAndGet();
        authenticating = null;
        prompt = null;
        worker.execute(() -> {
            if (vault != null) {
                vault.close();
            }
            call.reject(error, error);
        });
    }

    private void perfUnlock(PluginCall call, String phase, long entered, long promptStarted) {}

    @PluginMethod
    public void beginTransaction(PluginCall call) {
        // The vault opens a transaction for the scope and returns an id that later entry, commit
        // and rollback calls must supply.
        perform(call, () -> call.resolve(new JSObject().put(
            "transactionId",
            vault.beginTransaction(scope(call))
        )));
    }

    @PluginMethod
    public void putEntry(PluginCall call) {
        perform(call, () -> {
            vault.put(scope(call), call.getString("transactionId"), call.getString("key"), call.getString("json"));
            call.resolve();
        });
    }

    @PluginMethod
    public void getEntry(PluginCall call) {
        perform(call, () -> {
            Object value = vault.get(scope(call), call.getString("transactionId"), call.getString("key"));
            // A missing entry is returned as JSON null, so the json key is always present in the
            // response.
            call.resolve(new JSObject().put("json", value == null ? JSONObject.NULL : value));
        });
    }

    @PluginMethod
    public void commitTransaction(PluginCall call) {
        perform(call, () -> {
            vault.commit(scope(call), call.getString("transactionId"));
            call.resolve();
        });
    }

    @PluginMethod
    public void rollbackTransaction(PluginCall call) {
        perform(call, () -> {
            // Rollback is addressed only by transaction id; no scope is resolved.
            vault.rollback(call.getString("transactionId"));
            call.resolve();
        });
    }

    @PluginMethod
    public void revokeLocalAuthorization(PluginCall call) {
        // cancelPending runs before perform records the generation, so its bumps invalidate older
        // queued work but not this revoke task.
        cancelPending();
        CameraCaptureFiles.clearSessionIssuedCaptures();
        perform(call, () -> {
            String activeScope = vault != null ? vault.activeScopeId() : null;
            vault.revokeLocally(scope(call));
            cleanupOrphanStagingBestEffort(activeScope);
            call.resolve();
        });
    }

    @PluginMethod
    public void revokeIdentity(PluginCall call) {
        cancelPending();
        CameraCaptureFiles.clearSessionIssuedCaptures();
        perform(call, () -> {
            String activeScope = vault != null ? vault.activeScopeId() : null;
            // Revokes by user id alone, across whatever scopes the vault keeps for that user.
            vault.revokeIdentity(call.getString("usuarioId"));
            cleanupOrphanStagingBestEffort(activeScope);
            call.resolve();
        });
    }

    // Clears the resume retry and bumps the generation, then fails any pending authentication with
    // OFFLINE_CONTEXT_CHANGED. The prompt is read before finishAuthentication clears the field, so
    // its on-screen dialog can still be cancelled on the UI thread.
    private void cancelPending() {
        resumePendingUnlock = false;
        generation.incrementAndGet();
        BiometricPrompt local = prompt;
        PluginCall pending = authenticating;
        if (pending != null) {
            finishAuthentication(pending, "OFFLINE_CONTEXT_CHANGED");
        }
        if (local != null && getActivity() != null) {
            getActivity().runOnUiThread(local::cancelAuthentication);
        }
    }

    @PluginMethod
    public void close(PluginCall call) {
        cancelPending();
        CameraCaptureFiles.clearSessionIssuedCaptures();
        // close bypasses perform, so it works with no vault, after an initialization error and for
        // any server id.
        worker.execute(() -> {
            try {
                closeVaultAndCleanupStaging();
                call.resolve();
            } catch (Exception e) {
                reject(call, e);
            }
        });
    }

    @Override
    protected void handleOnResume() {
        if (connectivity != null) {
            connectivity.foreground(true);
        }
        FielderFirebaseRuntime.setAppInForeground(true);
        // Peeking leaves the wakeup pending, so the page still has to consume it; the event
        // repeats on every resume until then.
        FielderBackgroundSyncWorker.WakeupSnapshot wakeup =
            FielderBackgroundSyncWorker.peekWakeup(getContext());
        if (wakeup.pending && bridge != null) {
            bridge.triggerWindowJSEvent(
                "fielder-background-sync-wakeup",
                new JSObject().put("timestamp", wakeup.lastWakeupAt).toString()
            );
        }
        // The resume event is only retried when no authentication is in flight; the 12 attempts
        // allow about 600 ms for the activity to settle.
        if (resumePendingUnlock && authenticating == null) {
            dispatchResumeWhenUnlocked(12);
        }
    }

    @Override
    protected void handleOnPause() {
        if (connectivity != null) {
            connectivity.foreground(false);
        }
        FielderFirebaseRuntime.setAppInForeground(false);
    }

    private static void syncTrayFromStore(Context context) {
        FielderFirebaseRuntime.syncAuthoritativeTrayFromStore(context);
    }

    // Re-checks on the UI thread that a retry is still wanted. When the prompt could be shown it
    // clears the flag and fires the resume event; otherwise it retries every 50 ms while attempts
    // remain, and when they run out the flag stays set so the next resume tries again.
    private void dispatchResumeWhenUnlocked(int attemptsRemaining) {
        AppCompatActivity activity = getActivity();
        if (activity == null) return;
        activity.runOnUiThread(() -> {
            if (!resumePendingUnlock || authenticating != null || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            KeyguardManager keyguard = (KeyguardManager) getContext().getSystemService(Context.KEYGUARD_SERVICE);
            boolean locked = keyguard != null && keyguard.isKeyguardLocked();
            boolean canShow = !activity.getSupportFragmentManager().isStateSaved()
                && activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)
                && !locked;
            if (canShow) {
                resumePendingUnlock = false;
                if (bridge != null) {
                    bridge.triggerWindowJSEvent("fielder-offline-resume");
                }
            } else if (attemptsRemaining > 0) {
                mainHandler.postDelayed(
                    () -> dispatchResumeWhenUnlocked(attemptsRemaining - 1),
                    50
                );
            }
        });
    }

    @Override
    protected void handleOnStop() {
        // While a call owns authentication the vault is left open so the prompt can complete;
        // otherwise the generation is bumped and the vault closed on the worker.
        if (authenticating == null) {
            generation.incrementAndGet();
            worker.execute(this::closeVaultAndCleanupStaging);
        }
    }

    @Override
    protected void handleOnDestroy() {
        // Listeners are detached and the network callback unregistered before pending
        // authentication is cancelled. The close task is queued before shutdown so it still runs.
        FielderBackgroundSyncWorker.setLiveWakeupListener(null);
        FielderFirebaseRuntime.setLivePushListener(null);
        FielderFirebaseRuntime.setAppInForeground(false);
        CameraCaptureFiles.clearSessionIssuedCaptures();
        if (connectivityManager != null && connectivity != null) {
            connectivityManager.unregisterNetworkCallback(connectivity);
        }
        cancelPending();
        worker.execute(this::closeVaultAndCleanupStaging);
        // The close task still runs; then the worker's thread ends.
        worker.shutdown();
    }

    // Reads a whole number from the raw call data. A missing or JSON null value throws
    // NUMERIC_REQUIRED when required, otherwise returns the fallback without a range check.
    // Booleans, strings and non-numbers throw NUMERIC_INVALID. Integer types are taken as is;
    // other numbers must be finite and integral, so 3.0 gives 3 and 3.5 throws NUMERIC_FRACTIONAL.
    // The bounds are inclusive.
    static long parseStrictLong(PluginCall call, String name, boolean required, long fallback, long minimum, long maximum) {
        JSObject data = call != null ? call.getData() : null;
        Object raw = data != null ? data.opt(name) : null;
        if (raw == null || raw == JSONObject.NULL) {
            if (required) {
                throw new IllegalArgumentException("NUMERIC_REQUIRED:" + name);
            }
            return fallback;
        }
        if (raw instanceof Boolean || raw instanceof String || !(raw instanceof Number)) {
            throw new IllegalArgumentException("NUMERIC_INVALID:" + name);
        }
        long value;
        if (
            raw instanceof Integer ||
            raw instanceof Long ||
            raw instanceof Short ||
            raw instanceof Byte
        ) {
            value = ((Number) raw).longValue();
        } else {
            double number = ((Number) raw).doubleValue();
            if (!Double.isFinite(number) || Math.floor(number) != number) {
                throw new IllegalArgumentException("NUMERIC_FRACTIONAL:" + name);
            }
            if (number < Long.MIN_VALUE || number > Long.MAX_VALUE) {
                throw new IllegalArgumentException("NUMERIC_OUT_OF_RANGE:" + name);
            }
            value = (long) number;
        }
        if (value < minimum || value > maximum) {
            throw new IllegalArgumentException("NUMERIC_OUT_OF_RANGE:" + name);
        }
        return value;
    }

    // The narrowing cast cannot truncate, because the value is either the int fallback or was
    // checked to lie within int bounds.
    static int parseStrictInt(PluginCall call, String name, boolean required, int fallback, int minimum, int maximum) {
        return (int) parseStrictLong(call, name, required, fallback, minimum, maximum);
    }

    // Created on first use in the no-backup files directory and then reused; the methods that use
    // it run on the worker.
    private NativeEncryptedMediaStore mediaStore() {
        if (mediaStore == null) {
            mediaStore = new NativeEncryptedMediaStore(getContext().getNoBackupFilesDir());
        }
        return mediaStore;
    }

    static long parseMediaTotalBytes(PluginCall call) {
        // Total size must be between 1 byte and 26214400 bytes (25 MiB); an offset may be from 0
        // up to the same limit.
        return parseMediaNumber(call, "totalBytes", 1, 26214400L);
    }

    static long parseMediaOffset(PluginCall call) {
        return parseMediaNumber(call, "offset", 0, 26214400L);
    }

    // Any parse failure becomes MEDIA_NUMERIC_INVALID. reject would turn the detailed messages,
    // which contain a colon and the field name, into the generic failure code, so this keeps a
    // specific code for the page.
    private static long parseMediaNumber(PluginCall call, String name, long minimum, long maximum) {
        try {
            return parseStrictLong(call, name, true, 0, minimum, maximum);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("MEDIA_NUMERIC_INVALID");
        }
    }

    @PluginMethod
    public void stageMediaChunk(PluginCall call) {
        perform(call, () -> {
            NativeOfflineVault.Scope currentScope = scope(call);
            String mediaId = call.getString("mediaId");
            long offset = parseMediaOffset(call);
            String encoded = call.getString("chunkBase64");
            if (encoded == null) throw OfflineGrant.failure("MEDIA_CHUNK_INVALID");
            // A malformed Base64 string throws IllegalArgumentException, which reject reports with
            // the generic failure code.
            byte[] chunk = Base64.decode(encoded, Base64.DEFAULT);
            String chunkSha256 = call.getString("chunkSha256");
            try {
                // withMediaKey hands the scope id and media key to the callback; the result is the
                // byte count the store reports as written.
                long total = vault.withMediaKey(currentScope, (scopeId, key) ->
                    mediaStore().stageChunk(scopeId, key, mediaId, offset, chunk, chunkSha256)
                );
                call.resolve(new JSObject().put("writtenBytes", total));
            } finally {
                // The decoded chunk is zeroed whether or not staging succeeded.
                Arrays.fill(chunk, (byte) 0);
            }
        });
    }

    // A reference key is the prefix plus a digest of the canonical JSON. Two forms are accepted:
    // the digest of the JSON with every \/ turned back into /, and the digest of the JSON as
    // given, so keys built by serializers that escape forward slashes and by those that do not
    // both match. Any null argument returns false.
    static boolean matchesCanonicalReferenceKey(String scopeId, String key, String canonicalJson)
        throws Exception {
        if (scopeId == null || key == null || canonicalJson == null) return false;
        String unescaped = NativeKeyCustody.digest(canonicalJson.replace("\\/", "/"));
        String jsonStringifierForm = NativeKeyCustody.digest(canonicalJson);
        return key.equals(scopeId + unescaped) || key.equals(scopeId + jsonStringifierForm);
    }

    // Deletes a camera capture only after its committed media index is proven to belong to this
    // scope, server and device and to list the capture. It returns false when there is no index or
    // no matching item, and throws MEDIA_CAMERA_REFERENCE_INVALID when the index or its binding
    // does not match. The file itself is released only if its size and hash equal the index entry
    // and the sealed store already holds the same content.
    static boolean verifyAndReleaseCameraCapture(
        File cacheDir,
        NativeEncryptedMediaStore sealedStore,
        NativeOfflineVault.Scope currentScope,
        SecretKey chunkKey,
        String activeServerId,
        String hardwareDeviceId,
        String referenceKey,
        String committedIndex,
        String captureName,
        String mediaId,
        java.util.function.BooleanSupplier contextStillCurrent
    ) throws Exception {
        if (committedIndex == null) return false;
        JSONObject index = new JSONObject(committedIndex);
        JSONObject binding = index.getJSONObject("binding");
        // The scope id is recomputed from the active server, the binding's issuer and the current
        // user and portal; it must equal the current scope id, which ties the issuer named in the
        // binding to the scope that is open.
        if (
            !"fielder.localfirst.media-index".equals(index.optString("kind")) ||
            index.optInt("version") != 1 ||
            !currentScope.user.equals(binding.optString("usuarioId")) ||
            !currentScope.portal.equals(binding.optString("empresaId")) ||
            activeServerId == null ||
            !activeServerId.equals(binding.optString("serverId")) ||
            !currentScope.id.equals(
                new NativeOfflineVault.Scope(activeServerId, binding.getString("issuer"), currentScope.user, currentScope.portal).id
            ) ||
            hardwareDeviceId == null ||
            !hardwareDeviceId.equals(binding.optString("deviceId"))
        ) throw OfflineGrant.failure("MEDIA_CAMERA_REFERENCE_INVALID");
        // The reference key is derived from six values in fixed order: server, issuer, user,
        // portal, device and execution id. Reordering them changes the digest and every key
        // comparison fails.
        JSONArray key = new JSONArray()
            .put(activeServerId)
            .put(binding.getString("issuer"))
            .put(currentScope.user)
            .put(currentScope.portal)
            .put(binding.getString("deviceId"))
            .put(binding.getString("executionId"));
        if (!matchesCanonicalReferenceKey("localfirst:1:media:", referenceKey, key.toString())) {
            throw OfflineGrant.failure("MEDIA_CAMERA_REFERENCE_INVALID");
        }
        JSONArray items = index.getJSONArray("items");
        JSONObject match = null;
        // The loop does not stop at the first hit, so when several items match, the last one is
        // used.
        for (int i = 0; i < items.length(); i++) {
            JSONObject candidate = items.getJSONObject(i);
            if (
                mediaId != null &&
                mediaId.equals(candidate.optString("media_id")) &&
                "FOTO".equals(candidate.optString("tipo")) &&
                captureName != null &&
                captureName.equals(candidate.optString("name"))
            ) {
                match = candidate;
            }
        }
        if (match == null) return false;
        JSONObject verified = match;
        return new CameraCaptureFiles(cacheDir).release(
            captureName,
            (size, hash) -> {
                // A mismatch in size or hash means the cached file is not the one recorded, and it
                // is kept.
                if (verified.getLong("size") != size || !hash.equals(verified.getString("sha256"))) {
                    return false;
                }
                boolean contentKnown =
                    CameraCaptureFiles.sealedMatches(sealedStore, currentScope.id, chunkKey, mediaId, size, hash);
                // The context is checked after the sealed-content comparison, so a context change
                // during that comparison throws instead of releasing the file.
                if (contextStillCurrent != null && !contextStillCurrent.getAsBoolean()) {
                    throw OfflineGrant.failure("OFFLINE_CONTEXT_CHANGED");
                }
                return contentKnown;
            }
        );
    }

    @PluginMethod
    public void releaseCameraCapture(PluginCall call) {
        perform(call, () -> {
            // This generation is read when the task runs; perform has already checked the value
            // from when the call was queued.
            long context = generation.get();
            NativeOfflineVault.Scope currentScope = scope(call);
            String captureName = call.getString("captureName");
            String mediaId = call.getString("mediaId");
            String referenceKey = call.getString("referenceKey");
            String committedIndex = vault.committedMediaReference(currentScope, referenceKey);
            // A reference with no committed index is not an error: the capture is simply not
            // deleted.
            if (committedIndex == null) {
                call.resolve(new JSObject().put("deleted", false));
                return;
            }
            // The request's serverId is what perform already matched to the bound server, whenever
            // one is bound.
            String activeServerId = call.getString("serverId");
            String hardwareDeviceId = vault.deviceIdentifier();
            boolean deleted = vault.withMediaKey(
                currentScope,
                (scopeId, key) -> verifyAndReleaseCameraCapture(
                    getContext().getCacheDir(),
                    mediaStore(),
                    currentScope,
                    key,
                    activeServerId,
                    hardwareDeviceId,
                    referenceKey,
                    committedIndex,
                    captureName,
                    mediaId,
                    () -> context == generation.get()
                )
            );
            call.resolve(new JSObject().put("deleted", deleted));
        });
    }

    // Deletes a pending camera capture only when a committed pending entry for this scope, server
    // and device lists it with a valid size and digest. An unowned capture name or an inconsistent
    // entry throws MEDIA_CAMERA_REFERENCE_INVALID, while a missing key, entry or matching item
    // returns false.
    static boolean verifyAndDiscardPendingCameraCapture(
        File cacheDir,
        NativeOfflineVault.Scope currentScope,
        String activeServerId,
        String hardwareDeviceId,
        String pendingKey,
        String committedPending,
        String captureName,
        java.util.function.BooleanSupplier contextStillCurrent
    ) throws Exception {
        if (!CameraCaptureFiles.isOwnedCaptureName(captureName)) {
            throw OfflineGrant.failure("MEDIA_CAMERA_REFERENCE_INVALID");
        }
        if (pendingKey == null || committedPending == null) return false;
        JSONObject index = new JSONObject(committedPending);
        JSONObject binding = index.getJSONObject("binding");
        if (
            !"fielder.localfirst.media-pending".equals(index.optString("kind")) ||
            index.optInt("version") != 1 ||
            !currentScope.user.equals(binding.optString("usuarioId")) ||
            !currentScope.portal.equals(binding.optString("empresaId")) ||
            activeServerId == null ||
            !activeServerId.equals(binding.optString("serverId")) ||
            !currentScope.id.equals(new NativeOfflineVault.Scope(
                activeServerId,
                binding.getString("issuer"),
                currentScope.user,
                currentScope.portal
            ).id) ||
            hardwareDeviceId == null ||
            !hardwareDeviceId.equals(binding.optString("deviceId"))
        ) throw OfflineGrant.failure("MEDIA_CAMERA_REFERENCE_INVALID");
        JSONArray key = new JSONArray()
            .put(activeServerId)
            .put(binding.getString("issuer"))
            .put(currentScope.user)
            .put(currentScope.portal)
            .put(binding.getString("deviceId"))
            .put(binding.getString("executionId"));
        if (!matchesCanonicalReferenceKey(
            "localfirst:1:media-pending:",
            pendingKey,
            key.toString()
        )) throw OfflineGrant.failure("MEDIA_CAMERA_REFERENCE_INVALID");
        JSONArray items = index.getJSONArray("items");
        JSONObject match = null;
        // Items are matched by capture_name, and the first match wins.
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (
                "FOTO".equals(item.optString("tipo")) &&
                captureName.equals(item.optString("capture_name"))
            ) {
                match = item;
                break;
            }
        }
        if (match == null) return false;
        // A missing or non-positive size, or a sha256 that is not 64 lowercase hex characters,
        // marks the entry as unusable rather than as a mismatch.
        long expectedSize = match.optLong("size", -1L);
        String expectedSha256 = match.optString("sha256", "");
        if (expectedSize <= 0 || !expectedSha256.matches("[0-9a-f]{64}")) {
            throw OfflineGrant.failure("MEDIA_CAMERA_REFERENCE_INVALID");
        }
        return new CameraCaptureFiles(cacheDir).discardVerified(
            captureName,
            (size, hash) -> {
                // Here the context is checked before comparing, so a stale context throws even
                // when the file would have matched.
                if (contextStillCurrent != null && !contextStillCurrent.getAsBoolean()) {
                    throw OfflineGrant.failure("OFFLINE_CONTEXT_CHANGED");
                }
                return size == expectedSize && expectedSha256.equals(hash);
            }
        );
    }

    @PluginMethod
    public void discardPendingCameraCapture(PluginCall call) {
        perform(call, () -> {
            long context = generation.get();
            NativeOfflineVault.Scope currentScope = scope(call);
            String pendingKey = call.getString("pendingKey");
            String captureName = call.getString("captureName");
            String committed = vault.committedEntry(
                currentScope,
                "localfirst:1:media-pending:",
                pendingKey
            );
            boolean deleted = verifyAndDiscardPendingCameraCapture(
                getContext().getCacheDir(),
                currentScope,
                call.getString("serverId"),
                vault.deviceIdentifier(),
                pendingKey,
                committed,
                captureName,
                () -> context == generation.get()
            );
            call.resolve(new JSObject().put("deleted", deleted));
        });
    }

    @PluginMethod
    public void discardSessionCameraCapture(PluginCall call) {
        // A context change after this point cancels the discard.
        long callContext = generation.get();
        // Unlike the pending variants, an unowned capture name resolves deleted false instead of
        // rejecting.
        String captureName = call.getString("captureName");
        if (!CameraCaptureFiles.isOwnedCaptureName(captureName)) {
            call.resolve(new JSObject().put("deleted", false));
            return;
        }
        // This method does not go through perform, so it works with no vault or bound server; it
        // relies only on the generation check and the session's own record of issued captures.
        worker.execute(() -> {
            try {
                if (callContext != generation.get()) {
                    call.resolve(new JSObject().put("deleted", false));
                    return;
                }
                // Only captures issued in this session and not held by a committed pending entry are deleted.
                if (!CameraCaptureFiles.isSessionIssuedCapture(captureName)) {
                    call.resolve(new JSObject().put("deleted", false));
                    return;
                }
                // When no vault exists the committed-pending check is skipped and the
                // session-issued check alone decides.
                if (vault != null && vault.hasCommittedPendingCapture(captureName)) {
                    call.resolve(new JSObject().put("deleted", false));
                    return;
                }
                boolean deleted = new CameraCaptureFiles(getContext().getCacheDir()).discardSessionIssued(captureName);
                call.resolve(new JSObject().put("deleted", deleted));
            } catch (Exception e) {
                reject(call, e);
            }
        });
    }

    static int parseMediaMaxBytes(PluginCall call) {
        try {
            // maxBytes is optional and defaults to 524288 bytes (512 KiB), the same value as its
            // upper bound; any value outside 1 to 524288 becomes MEDIA_NUMERIC_INVALID.
            return parseStrictInt(call, "maxBytes", false, 524288, 1, 524288);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("MEDIA_NUMERIC_INVALID");
        }
    }

    // Runs the same ownership and binding checks as the pending discard, but a missing key, entry
    // or matching item throws instead of returning false, since a read needs a file to exist. Only
    // the recorded size is used; it is passed to readChunk as the expected total length.
    static CameraCaptureFiles.CaptureChunkRead verifyAndReadPendingCaptureChunk(
        File cacheDir,
        NativeOfflineVault.Scope currentScope,
        String activeServerId,
        String hardwareDeviceId,
        String pendingKey,
        String committedPending,
        String captureName,
        long offset,
        int maxBytes
    ) throws Exception {
        if (!CameraCaptureFiles.isOwnedCaptureName(captureName)) {
            throw OfflineGrant.failure("MEDIA_CAMERA_REFERENCE_INVALID");
        }
        if (pendingKey == null || committedPending == null) throw OfflineGrant.failure("MEDIA_CAMERA_REFERENCE_INVALID");
        JSONObject index = new JSONObject(committedPending);
        JSONObject binding = index.getJSONObject("binding");
        if (
            !"fielder.localfirst.media-pending".equals(index.optString("kind")) ||
            index.optInt("version") != 1 ||
            !currentScope.user.equals(binding.optString("usuarioId")) ||
            !currentScope.portal.equals(binding.optString("empresaId")) ||
            activeServerId == null ||
            !activeServerId.equals(binding.optString("serverId")) ||
            !currentScope.id.equals(new NativeOfflineVault.Scope(activeServerId, binding.getString("issuer"), currentScope.user, currentScope.portal).id) ||
            hardwareDeviceId == null ||
            !hardwareDeviceId.equals(binding.optString("deviceId"))
        ) throw OfflineGrant.failure("MEDIA_CAMERA_REFERENCE_INVALID");
        JSONArray key = new JSONArray().put(activeServerId).put(binding.getString("issuer")).put(currentScope.user).put(currentScope.portal).put(binding.getString("deviceId")).put(binding.getString("executionId"));
        if (!matchesCanonicalReferenceKey("localfirst:1:media-pending:", pendingKey, key.toString())) throw OfflineGrant.failure("MEDIA_CAMERA_REFERENCE_INVALID");
        JSONArray items = index.getJSONArray("items");
        JSONObject match = null;
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if ("FOTO".equals(item.optString("tipo")) && captureName.equals(item.optString("capture_name"))) {
                match = item;
                break;
            }
        }
        if (match == null) throw OfflineGrant.failure("MEDIA_CAMERA_REFERENCE_INVALID");
        // A missing size reads as -1, so both a missing and a zero size reject the read.
        long size = match.optLong("size", -1L);
        if (size <= 0) throw OfflineGrant.failure("MEDIA_CAMERA_REFERENCE_INVALID");
        return new CameraCaptureFiles(cacheDir).readChunk(captureName, offset, maxBytes, size);
    }

    @PluginMethod
    public void readPendingCameraCaptureChunk(PluginCall call) {
        perform(call, () -> {
            NativeOfflineVault.Scope currentScope = scope(call);
            String pendingKey = call.getString("pendingKey");
            String captureName = call.getString("captureName");
            long offset = parseMediaOffset(call);
            int maxBytes = parseMediaMaxBytes(call);
            String committed = vault.committedEntry(
                currentScope,
                "localfirst:1:media-pending:",
                pendingKey
            );
            // The server id and device id come from the request and the vault, the same sources
            // the discard path uses.
            CameraCaptureFiles.CaptureChunkRead read =
                verifyAndReadPendingCaptureChunk(getContext().getCacheDir(), currentScope, call.getString("serverId"), vault.deviceIdentifier(), pendingKey, committed, captureName, offset, maxBytes);
            // A missing capture is reported apart from an empty chunk.
            if (!read.exists) {
                call.resolve(new JSObject().put("exists", false));
                return;
            }
            try {
                call.resolve(new JSObject()
                    .put("exists", true)
                    .put("chunkBase64", Base64.encodeToString(read.data, Base64.NO_WRAP))
                    .put("offset", read.offset)
                    .put("nextOffset", read.nextOffset)
                    .put("eof", read.eof)
                    .put("chunkSha256", read.chunkSha256));
            } finally {
                // The chunk buffer is zeroed after encoding, even if resolving throws.
                Arrays.fill(read.data, (byte) 0);
            }
        });
    }

    @PluginMethod
    public void commitMedia(PluginCall call) {
        perform(call, () -> {
            NativeOfflineVault.Scope currentScope = scope(call);
            String mediaId = call.getString("mediaId");
            long expectedBytes = parseMediaTotalBytes(call);
            String expectedSha256 = call.getString("sha256");
            String encodedPreview = call.getString("previewBase64");
            // An absent or empty preview is treated as no preview, which the store reports back as
            // hasPreview.
            byte[] preview = encodedPreview == null || encodedPreview.isEmpty()
                ? null
                : Base64.decode(encodedPreview, Base64.DEFAULT);
            try {
                // The store checks the staged bytes against the expected size and digest while
                // committing, under the scope's media key.
                NativeEncryptedMediaStore.CommitResult result = vault.withMediaKey(currentScope, (scopeId, key) ->
                    mediaStore().commitMedia(scopeId, key, mediaId, expectedBytes, expectedSha256, preview)
                );
                call.resolve(new JSObject()
                    .put("mediaId", result.mediaId)
                    .put("byteSize", result.byteSize)
                    .put("sha256", result.sha256)
                    .put("hasPreview", result.hasPreview));
            } finally {
                if (preview != null) Arrays.fill(preview, (byte) 0);
            }
        });
    }

    @PluginMethod
    public void readMediaChunk(PluginCall call) {
        perform(call, () -> {
            NativeOfflineVault.Scope currentScope = scope(call);
            String mediaId = call.getString("mediaId");
            long offset = parseMediaOffset(call);
            Integer requestedMaxBytes = call.getInt("maxBytes");
            // maxBytes defaults to 524288 when the page omits it.
            int maxBytes = requestedMaxBytes == null ? 524288 : requestedMaxBytes;
            NativeEncryptedMediaStore.ChunkReadResult result =
                vault.withMediaKey(currentScope, (scopeId, key) -> mediaStore().readChunk(scopeId, key, mediaId, offset, maxBytes));
            try {
                call.resolve(new JSObject()
                    .put("chunkBase64", Base64.encodeToString(result.data, Base64.NO_WRAP))
                    .put("offset", result.offset)
                    .put("nextOffset", result.nextOffset)
                    .put("eof", result.eof)
                    .put("chunkSha256", result.chunkSha256));
            } finally {
                // The decrypted chunk is zeroed once it has been encoded for the response.
                Arrays.fill(result.data, (byte) 0);
            }
        });
    }

    @PluginMethod
    public void readMediaPreview(PluginCall call) {
        perform(call, () -> {
            NativeOfflineVault.Scope currentScope = scope(call);
            String mediaId = call.getString("mediaId");
            byte[] preview = vault.withMediaKey(currentScope, (scopeId, key) -> mediaStore().readPreview(scopeId, key, mediaId));
            // A media item without a preview yields JSON null rather than an error.
            if (preview == null) {
                call.resolve(new JSObject().put("previewBase64", JSONObject.NULL));
                return;
            }
            try {
                call.resolve(new JSObject().put("previewBase64",
                    Base64.encodeToString(preview, Base64.NO_WRAP)));
            } finally {
                Arrays.fill(preview, (byte) 0);
            }
        });
    }

    @PluginMethod
    public void discardMediaStaging(PluginCall call) {
        perform(call, () -> {
            NativeOfflineVault.Scope currentScope = scope(call);
            String mediaId = call.getString("mediaId");
            // Only the scope id is used here; running inside withMediaKey still requires the
            // scope's media key to be available.
            vault.withMediaKey(currentScope, (scopeId, key) -> {
                mediaStore().discardStaging(scopeId, mediaId);
                return null;
            });
            call.resolve();
        });
    }

    @PluginMethod
    public void purgeMedia(PluginCall call) {
        perform(call, () -> {
            NativeOfflineVault.Scope currentScope = scope(call);
            String mediaId = call.getString("mediaId");
            // Returns the store's result, so a missing media id gives deleted false rather than an
            // error.
            boolean deleted = vault.withMediaKey(currentScope, (scopeId, key) -> mediaStore().purgeMedia(scopeId, mediaId));
            call.resolve(new JSObject().put("deleted", deleted));
        });
    }

    @PluginMethod
    public void listMediaIds(PluginCall call) {
        perform(call, () -> {
            NativeOfflineVault.Scope currentScope = scope(call);
            // Lists only committed media ids for the scope; staged items that were never committed
            // are not included.
            java.util.List<String> ids = vault.withMediaKey(currentScope, (scopeId, key) -> mediaStore().listCommittedIds(scopeId));
            JSArray values = new JSArray();
            for (String id : ids) {
                values.put(id);
            }
            call.resolve(new JSObject().put("mediaIds", values));
        });
    }

    // Tracks the current default network and whether it is validated for internet, together with
    // the app's foreground state. revision counts changes, so the page can order or dedupe events.
    // Every entry point is synchronized, and the listener runs while the lock is held.
    public static final class ConnectivityMonitor extends ConnectivityManager.NetworkCallback {
        private final Consumer<JSObject> listener;
        private boolean connected;
        private Network current;
        private boolean foreground;
        private long revision;

        public ConnectivityMonitor(Consumer<JSObject> listener) { this.listener = listener; }

        public synchronized JSObject status() {
            return new JSObject()
                .put("connected", connected)
                .put("foreground", foreground)
                .put("revision", revision);
        }

        /**
         * Called only from synchronized methods, so the lock is held. It notifies only on a real
         * change: with connected false and foreground true, foreground(true) emits nothing, while
         * foreground(false) increments revision and emits one event.
         */
        private void publish(boolean nextConnected, boolean nextForeground) {
            if (connected == nextConnected && foreground == nextForeground) return;
            connected = nextConnected;
            foreground = nextForeground;
            revision += 1;
            listener.accept(status());
        }

        public synchronized void foreground(boolean nextForeground) {
            publish(connected, nextForeground);
        }

        @Override
        public synchronized void onAvailable(Network network) {
            // A repeated callback for the same network is ignored. A new default network resets
            // the status to disconnected until its capabilities confirm it.
            if (network.equals(current)) return;
            current = network;
            // Stay offline until the capabilities report a validated network.
            publish(false, foreground);
        }

        @Override
        public synchronized void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
            capabilities(
                network,
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET),
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            );
        }

        /**
         * Package-private so the flags can be fed in directly without building
         * NetworkCapabilities. Both flags must be true, so a network with internet but no
         * validation reports disconnected.
         */
        synchronized void capabilities(Network network, boolean internet, boolean validated) {
            // Only the current default network updates the state.
            if (!network.equals(current)) return;
            publish(internet && validated, foreground);
        }

        @Override
        public synchronized void onLost(Network network) {
            // Losing a network other than the current one is ignored; losing the current one
            // clears it and reports disconnected.
            if (!network.equals(current)) return;
            current = null;
            publish(false, foreground);
        }
    }
}
