/*
 * Runs one named notification action against the record stored for the active push context and
 * returns the resulting record. Every action except "read" writes its result back before
 * returning, so later calls see it.
 */
package br.com.telrevia.app.offline;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * Serializes notification state mutations across the process and checks the
 * active push context before reading or writing.
 */
public final class AuthoritativeNotificationStore {
    public static JSONObject operate(
        Context context,
        String pushContextId,
        String action,
        JSONObject input
    ) throws Exception {
        // The process-wide lock keeps each read, transform and commit together, so two actions
        // cannot interleave and lose an update.
        synchronized (FielderPushStateStore.PROCESS_LOCK) {
            FielderPushStateStore store = FielderPushStateStore.forContext(context);
            FielderPushStateStore.ActiveContext active = store.getActiveContext();
            // A caller holding an outdated push context id is refused before anything is read or
            // written.
            if (active == null || !active.pushContextId.equals(pushContextId)) throw new Exception("NOTIFICATION_CONTEXT_CHANGED");
            SharedPreferences preferences = context.getSharedPreferences("fielder_notification_v2", Context.MODE_PRIVATE);
            // Each context has its own key in the preferences file. A context with no record yet
            // starts from an empty object.
            JSONObject current = new JSONObject(preferences.getString(active.contextKey, "{}"));
            JSONObject result;
            // "apply" passes push = true and may open a new epoch. "fcm" passes push = false, so
            // such a message is only accepted for the epoch already stored.
            if ("apply".equals(action) || "fcm".equals(action)) {
                result = AuthoritativeNotificationState.apply(current, input, "apply".equals(action));
            } else if ("recognize".equals(action)) {
                result = AuthoritativeNotificationState.recognize(current, input);
            } else if ("discard_pending".equals(action)) {
                result = AuthoritativeNotificationState.discardPending(current, input);
            } else if ("set_labels".equals(action)) {
                result = AuthoritativeNotificationState.setLabels(current, input);
            } else if ("mark_notified".equals(action)) {
                result = AuthoritativeNotificationState.markNotified(current);
            } else if (!"read".equals(action)) {
                throw new Exception("NOTIFICATION_ACTION_INVALID");
            } else {
                result = current;
            }
            // commit() writes synchronously and reports failure. A false result becomes an
            // exception, so a returned record has always been persisted, except after "read",
            // which never writes.
            if (!"read".equals(action) && !preferences.edit().putString(active.contextKey, result.toString()).commit()) {
                throw new Exception("NOTIFICATION_PERSIST_FAILED");
            }
            return result;
        }
    }
}
