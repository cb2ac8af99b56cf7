/*
 * Keeps push state in one app-private preferences file: an active context, an installation id, a
 * FID bound to one server, and, per context key, delivered execution ids and unread bookkeeping.
 * Incoming messages are checked against the stored active context by validateIncomingMessage, and
 * its fields feed recordUnreadFromPush, while recordUnreadFromAutoSync counts ids found without a
 * push. Delivered ids pile up until consumeDeliveredExecutionIds takes them all at once. Every
 * write goes through save, which commits synchronously and throws when the commit fails.
 */
package br.com.telrevia.app.offline;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Push registration, the active push context and the unread count, kept in the app's private
 * preferences so a push that arrives while the app is dead still finds them. Every read-modify-write
 * runs under PROCESS_LOCK.
 */
public final class FielderPushStateStore {
    /**
     * Static, so it is shared by every store that forContext creates; as a Java monitor it orders
     * threads within one process only.
     */
    public static final Object PROCESS_LOCK = new Object();
    private static final String PREFS_NAME = "fielder_push_state";
    private static final String KEY_ACTIVE = "active_context";
    private static final String KEY_INSTALLATION = "installation_id";
    private static final String KEY_FID = "fid";
    private static final String KEY_FID_SERVER = "fid_server_id";
    /**
     * Both prefixes are followed by a context key; clearUnreadNotifications finds the unread
     * entries by this prefix alone.
     */
    private static final String DELIVERED = "delivered:";
    private static final String UNREAD = "unread:";
    // Ids and push events already counted are remembered up to this many per context.
    private static final int SEEN_LIMIT = 1000;

    /**
     * When stored, all six fields are read back with getString, so a stored object that lacks any
     * of them reads as no active context.
     */
    public static final class ActiveContext {
        public final String pushContextId;
        public final String contextKey;
        public final String serverId;
        public final String projectId;
        public final String senderId;
        public final String environment;

        public ActiveContext(String pushContextId, String contextKey, String serverId, String projectId,
                             String senderId, String environment) {
            this.pushContextId = pushContextId;
            this.contextKey = contextKey;
            this.serverId = serverId;
            this.projectId = projectId;
            this.senderId = senderId;
            this.environment = environment;
        }
    }

    /**
     * A rejected message carries only its reason, with null strings, a zero count and an empty id
     * list.
     */
    public static final class ValidatedPushMessage {
        public final boolean valid;
        public final String rejectionReason;
        public final String contextKey;
        public final String eventId;
        public final int count;
        public final List<String> executionIds;
        public final String route;

        private ValidatedPushMessage(boolean valid, String rejectionReason, String contextKey, String eventId,
                                     int count, List<String> executionIds, String route) {
            this.valid = valid;
            this.rejectionReason = rejectionReason;
            this.contextKey = contextKey;
            this.eventId = eventId;
            this.count = count;
            this.executionIds = executionIds;
            this.route = route;
        }

        static ValidatedPushMessage rejected(String reason) {
            return new ValidatedPushMessage(false, reason, null, null, 0, Collections.emptyList(), null);
        }
    }

    /**
     * minCount is what the tray shows; a push that announces more executions than it lists raises
     * only maxCount, and the count is then shown as "minCount+".
     */
    public static final class UnreadAccumulationResult {
        public final int minCount;
        public final int maxCount;
        public final boolean exact;
        public final int deltaAdded;
        public final boolean displayChanged;

        UnreadAccumulationResult(int minCount, int maxCount, int deltaAdded, boolean displayChanged) {
            this.minCount = minCount;
            this.maxCount = maxCount;
            this.exact = minCount == maxCount;
            this.deltaAdded = deltaAdded;
            this.displayChanged = displayChanged;
        }
    }

    private final SharedPreferences preferences;

    private FielderPushStateStore(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    /**
     * Each call builds a new store, but all of them read and write the same named file.
     */
    public static FielderPushStateStore forContext(Context context) {
        return new FielderPushStateStore(
            context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE));
    }

    public ActiveContext getActiveContext() {
        synchronized (PROCESS_LOCK) {
            // A missing entry or unreadable JSON both yield null, which validateIncomingMessage
            // reports as PUSH_CONTEXT_INACTIVE.
            String raw = preferences.getString(KEY_ACTIVE, null);
            if (raw == null) return null;
            try {
                JSONObject value = new JSONObject(raw);
                return new ActiveContext(value.getString("pushContextId"), value.getString("contextKey"),
                    value.getString("serverId"), value.getString("projectId"), value.getString("senderId"),
                    value.getString("environment"));
            } catch (Exception malformed) {
                return null;
            }
        }
    }

    public void setActiveContext(ActiveContext context) throws Exception {
        JSONObject value = new JSONObject()
            .put("pushContextId", context.pushContextId)
            .put("contextKey", context.contextKey)
            .put("serverId", context.serverId)
            .put("projectId", context.projectId)
            .put("senderId", context.senderId)
            .put("environment", context.environment);
        synchronized (PROCESS_LOCK) {
            save(preferences.edit().putString(KEY_ACTIVE, value.toString()));
        }
    }

    public void clearActiveContext() {
        synchronized (PROCESS_LOCK) {
            save(preferences.edit().remove(KEY_ACTIVE));
        }
    }

    /**
     * Reading and creating under the lock means two concurrent first callers get the same id.
     */
    public String getOrCreateInstallationId() {
        synchronized (PROCESS_LOCK) {
            String id = preferences.getString(KEY_INSTALLATION, null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                save(preferences.edit().putString(KEY_INSTALLATION, id));
            }
            return id;
        }
    }

    public void saveFid(String fid, String serverId) {
        synchronized (PROCESS_LOCK) {
            // The FID and its server id go in one commit, so getFidForServer never sees one
            // without the other.
            save(preferences.edit().putString(KEY_FID, fid).putString(KEY_FID_SERVER, serverId));
        }
    }

    /** A FID belongs to the server it was registered for; any other server gets null. */
    public String getFidForServer(String serverId) {
        synchronized (PROCESS_LOCK) {
            // A null serverId, or a FID saved for a different server, yields null.
            if (serverId == null || !serverId.equals(preferences.getString(KEY_FID_SERVER, null))) return null;
            return preferences.getString(KEY_FID, null);
        }
    }

    public void clearFid() {
        synchronized (PROCESS_LOCK) {
            save(preferences.edit().remove(KEY_FID).remove(KEY_FID_SERVER));
        }
    }

    /**
     * Accepts only a message from the active context's sender that names the active context, with
     * an event id, a decimal count and, optionally, a JSON array of execution ids and a route.
     * Nothing is written here.
     */
    public ValidatedPushMessage validateIncomingMessage(String senderId, Map<String, String> data) {
        // Reads the context under the lock, but the checks below run outside it on that snapshot.
        ActiveContext active = getActiveContext();
        if (active == null) return ValidatedPushMessage.rejected("PUSH_CONTEXT_INACTIVE");
        if (senderId == null || !senderId.equals(active.senderId)) {
            return ValidatedPushMessage.rejected("PUSH_SENDER_MISMATCH");
        }
        // A null data map counts as a context mismatch; the key must match exactly, with no
        // trimming.
        if (data == null || !active.contextKey.equals(data.get("contextKey"))) {
            return ValidatedPushMessage.rejected("PUSH_CONTEXT_MISMATCH");
        }
        String eventId = data.get("eventId");
        if (eventId == null || eventId.trim().isEmpty()) {
            return ValidatedPushMessage.rejected("PUSH_EVENT_INVALID");
        }
        String count = data.get("count");
        // One to six digits keep parseInt within int range, up to 999999; leading zeros are
        // allowed, so "007" counts as 7.
        if (count == null || !count.matches("[0-9]{1,6}")) {
            return ValidatedPushMessage.rejected("PUSH_COUNT_INVALID");
        }
        List<String> ids = new ArrayList<>();
        String rawIds = data.get("executionIds");
        if (rawIds != null && !rawIds.trim().isEmpty()) {
            try {
                JSONArray values = new JSONArray(rawIds);
                for (int index = 0; index < values.length(); index += 1) {
                    Object id = values.get(index);
                    // Numbers, nulls and blank strings in the array reject the whole message.
                    if (!(id instanceof String) || ((String) id).trim().isEmpty()) {
                        return ValidatedPushMessage.rejected("PUSH_EXECUTION_IDS_INVALID");
                    }
                    // Ids are trimmed and deduplicated in order, so ["a"," a","b"] becomes [a, b].
                    if (!ids.contains(((String) id).trim())) ids.add(((String) id).trim());
                }
            } catch (Exception malformed) {
                return ValidatedPushMessage.rejected("PUSH_EXECUTION_IDS_INVALID");
            }
        }
        String route = data.get("route");
        if (route == null || route.trim().isEmpty()) route = FielderNotificationManager.DEFAULT_TARGET_ROUTE;
        // The count is at least the number of listed ids: a count of "1" with three ids gives 3.
        return new ValidatedPushMessage(true, null, active.contextKey, eventId.trim(),
            Math.max(Integer.parseInt(count), ids.size()), Collections.unmodifiableList(ids), route);
    }

    public void recordDeliveredExecutionIds(String contextKey, List<String> ids) {
        synchronized (PROCESS_LOCK) {
            // New ids are appended in order and duplicates are ignored; this list has no size
            // limit.
            LinkedHashSet<String> delivered = strings(preferences.getString(DELIVERED + contextKey, "[]"));
            delivered.addAll(ids);
            save(preferences.edit().putString(DELIVERED + contextKey, new JSONArray(delivered).toString()));
        }
    }

    /** Hands each delivered id out once. */
    public List<String> consumeDeliveredExecutionIds(String contextKey) {
        synchronized (PROCESS_LOCK) {
            LinkedHashSet<String> delivered = strings(preferences.getString(DELIVERED + contextKey, "[]"));
            // The key is removed before the ids are returned, so if the commit fails the call
            // throws and the ids stay stored.
            save(preferences.edit().remove(DELIVERED + contextKey));
            return new ArrayList<>(delivered);
        }
    }

    public UnreadAccumulationResult recordUnreadFromPush(String contextKey, String eventId, List<String> ids,
                                                         int count) {
        return accumulate(contextKey, eventId, ids, count);
    }

    public UnreadAccumulationResult recordUnreadFromAutoSync(String contextKey, List<String> ids) {
        // A null event id skips event deduplication, and the unlisted tally never grows from
        // auto-sync.
        return accumulate(contextKey, null, ids, ids.size());
    }

    /**
     * Per context: the ids and push events ever counted (so nothing counts twice, even after the
     * tray was cleared), the unread ids and the executions pushes announced without listing them,
     * which may repeat listed ones: they widen maxCount, and count as one when nothing is listed.
     */
    private UnreadAccumulationResult accumulate(String contextKey, String eventId, List<String> ids, int count) {
        synchronized (PROCESS_LOCK) {
            JSONObject state = unreadState(contextKey);
            LinkedHashSet<String> seenIds = strings(state.optString("seenIds", "[]"));
            LinkedHashSet<String> seenEvents = strings(state.optString("seenEvents", "[]"));
            LinkedHashSet<String> unread = strings(state.optString("unreadIds", "[]"));
            int unlisted = state.optInt("unlisted");
            // The earlier range is kept so the result can report what was added and whether the
            // display changed.
            int before = lowerBound(unread.size(), unlisted);
            int beforeMax = unread.size() + unlisted;
            // A push event seen before returns the current range and writes nothing.
            if (eventId != null && !seenEvents.add(eventId)) {
                return new UnreadAccumulationResult(before, beforeMax, 0, false);
            }
            int listed = 0;
            for (String id : ids) {
                // An id counted once is never unread again, even after the tray was cleared;
                // listed includes ids already seen.
                if (seenIds.add(id)) unread.add(id);
                listed += 1;
            }
            // Example: from empty, a push with count 5 listing new ids a and b gives unread 2 and
            // unlisted 3, so the range is 2 to 5; a second push with count 3 and no ids raises
            // unlisted to 6, giving 2 to 8.
            if (eventId != null) unlisted += Math.max(0, count - listed);
            int minCount = lowerBound(unread.size(), unlisted);
            int maxCount = unread.size() + unlisted;
            try {
                // Only the seen lists are trimmed; unread ids are kept in full until cleared.
                state.put("seenIds", limited(seenIds).toString())
                    .put("seenEvents", limited(seenEvents).toString())
                    .put("unreadIds", new JSONArray(unread).toString())
                    .put("unlisted", unlisted);
            } catch (Exception impossible) {
                throw OfflineGrant.failure("PUSH_STATE_INVALID");
            }
            save(preferences.edit().putString(UNREAD + contextKey, state.toString()));
            // The display changes when minCount moves or exactness flips: a range going from 2..2
            // to 2..5 turns "2" into "2+" while deltaAdded stays 0.
            return new UnreadAccumulationResult(minCount, maxCount, Math.max(0, minCount - before),
                minCount != before || (minCount == maxCount) != (before == beforeMax));
        }
    }

    /** Forgets what is unread in every context; what was already counted stays counted. */
    public void clearUnreadNotifications() {
        synchronized (PROCESS_LOCK) {
            SharedPreferences.Editor editor = preferences.edit();
            // Every context with unread state is reset in a single commit; seenIds and seenEvents
            // survive, so cleared ids and events are not counted again.
            for (String key : preferences.getAll().keySet()) {
                if (!key.startsWith(UNREAD)) continue;
                JSONObject state = unreadState(key.substring(UNREAD.length()));
                state.remove("unreadIds");
                state.remove("unlisted");
                editor.putString(key, state.toString());
            }
            save(editor);
        }
    }

    private static int lowerBound(int unread, int unlisted) {
        // Executions that were announced but not listed show as at least one: lowerBound(0, 4) is
        // 1, lowerBound(2, 4) is 2.
        return unread == 0 && unlisted > 0 ? 1 : unread;
    }

    private JSONObject unreadState(String contextKey) {
        try {
            // A missing entry starts as an empty object; an unreadable one also starts empty,
            // which drops its seen history.
            return new JSONObject(preferences.getString(UNREAD + contextKey, "{}"));
        } catch (Exception malformed) {
            return new JSONObject();
        }
    }

    private static LinkedHashSet<String> strings(String raw) {
        LinkedHashSet<String> values = new LinkedHashSet<>();
        try {
            JSONArray array = new JSONArray(raw);
            for (int index = 0; index < array.length(); index += 1) values.add(array.getString(index));
        } catch (Exception malformed) {
            // A damaged list starts over empty.
        }
        return values;
    }

    private static JSONArray limited(LinkedHashSet<String> values) {
        List<String> list = new ArrayList<>(values);
        // Keeps the newest entries by insertion order: with 1005 entries, the first 5 are dropped.
        return new JSONArray(list.subList(Math.max(0, list.size() - SEEN_LIMIT), list.size()));
    }

    private static void save(SharedPreferences.Editor editor) {
        // commit writes synchronously and reports success, so a failed write surfaces as an
        // exception rather than a quietly lost update.
        if (!editor.commit()) throw OfflineGrant.failure("PUSH_STATE_PERSIST_FAILED");
    }
}
