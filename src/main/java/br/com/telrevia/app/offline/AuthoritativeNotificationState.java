/*
 * Keeps a per-context notification record as JSON with three parts: the authoritative "state" from
 * the server, an optional "pending" read request raised from a local view, and optional "labels"
 * and "notified" markers. apply merges a server snapshot into the record and rejects malformed,
 * regressing or contradictory data. recognize raises or advances the pending request.
 * discardPending removes that request again. displayCount combines state and pending into the
 * badge number, which formatAuthoritativeTitle, shouldNotifyTray and markNotified use for the
 * tray. Every mutator parses a fresh copy of the record and returns it, so callers must store the
 * result themselves.
 */
package br.com.telrevia.app.offline;

import java.math.BigInteger;
import java.util.UUID;

import org.json.JSONObject;

public final class AuthoritativeNotificationState {
    /**
     * Reads a required field as text and returns it as a non-negative integer. A missing key or
     * any malformed value throws, which aborts the whole operation that called it.
     */
    private static BigInteger number(JSONObject source, String key) throws Exception {
        String value = source.getString(key);
        // Accept only canonical decimal digits that fit in a signed long.
        if (!value.matches("0|[1-9][0-9]{0,18}")) {
            throw new Exception("NOTIFICATION_STATE_INVALID");
        }
        BigInteger integer = new BigInteger(value);
        // The regex still lets through 19-digit values above Long.MAX_VALUE (9223372036854775807),
        // so the range is checked again numerically.
        if (integer.compareTo(BigInteger.valueOf(Long.MAX_VALUE)) > 0) {
            throw new Exception("NOTIFICATION_STATE_INVALID");
        }
        return integer;
    }

    /**
     * Merges a server snapshot into the record. push is true when the snapshot may open a new feed
     * epoch, and then protocol 2 is required. The same epoch with a lower revision is ignored
     * silently. A newer or equal revision must not move through_seq or ack_seq backwards. An equal
     * revision must repeat the stored numbers exactly.
     */
    public static JSONObject apply(JSONObject previous, JSONObject incoming, boolean push) throws Exception {
        if (push && incoming.optInt("protocol", -1) != 2) throw new Exception("NOTIFICATION_PROTOCOL_MISMATCH");
        // Re-parsing the serialized text gives a separate copy, so a throw anywhere below leaves
        // previous untouched.
        JSONObject result = new JSONObject(previous.toString());
        // Validates all four counters up front, so a malformed field fails even on the
        // early-return path for an older revision.
        for (String key : new String[] { "revision", "through_seq", "ack_seq", "unread_count" }) {
            number(incoming, key);
        }
        BigInteger throughSeq = number(incoming, "through_seq");
        BigInteger ackSeq = number(incoming, "ack_seq");
        // Counters must satisfy ack_seq <= through_seq and unread_count <= through_seq - ack_seq.
        // For example, through 10, ack 4 and unread 7 is rejected because 7 > 6.
        if (ackSeq.compareTo(throughSeq) > 0) throw new Exception("NOTIFICATION_STATE_INVALID");
        if (number(incoming, "unread_count").compareTo(throughSeq.subtract(ackSeq)) > 0) {
            throw new Exception("NOTIFICATION_STATE_INVALID");
        }
        // Fails with an exception unless feed_epoch parses as a UUID.
        UUID.fromString(incoming.getString("feed_epoch"));
        JSONObject current = result.optJSONObject("state");
        boolean samePublisher = current != null
            && current.getString("feed_epoch").equals(incoming.getString("feed_epoch"));
        if (samePublisher) {
            int revisionComparison = number(incoming, "revision").compareTo(number(current, "revision"));
            // Stale snapshot: the record is returned unchanged rather than failing. For example, a
            // stored revision 3 ignores an incoming revision 2.
            if (revisionComparison < 0) return result;
            if (number(incoming, "through_seq").compareTo(number(current, "through_seq")) < 0
                || number(incoming, "ack_seq").compareTo(number(current, "ack_seq")) < 0) {
                throw new Exception("NOTIFICATION_CURSOR_REGRESSION");
            }
            // Same revision seen twice: the stored strings must match character for character, or
            // the server is contradicting itself.
            if (revisionComparison == 0) {
                for (String key : new String[] { "through_seq", "ack_seq", "unread_count" }) {
                    if (!current.getString(key).equals(incoming.getString(key))) {
                        throw new Exception("NOTIFICATION_REVISION_INCONSISTENT");
                    }
                }
            }
        } else {
            // No stored state, or a different epoch: only a push may start or replace it.
            if (!push) throw new Exception("NOTIFICATION_BOOTSTRAP_REQUIRED");
            // A new feed epoch is accepted only from a push, and only while
            // no pending request for the previous epoch would be lost.
            if (current != null && result.has("pending")) {
                throw new Exception("NOTIFICATION_EPOCH_CHANGED");
            }
        }
        // Only the five known fields are copied. Extra fields in incoming are dropped, and the
        // values stay as their original decimal strings.
        JSONObject newState = new JSONObject();
        for (String key : new String[] { "feed_epoch", "revision", "through_seq", "ack_seq", "unread_count" }) {
            newState.put(key, incoming.getString(key));
        }
        result.put("state", newState);
        // A pending read request for this epoch is finished once the server's ack_seq reaches its
        // target. For example, pending up_to_seq 8 is removed when ack_seq becomes 8 or more.
        JSONObject pending = result.optJSONObject("pending");
        if (pending != null && pending.getString("feed_epoch").equals(newState.getString("feed_epoch"))
            && new BigInteger(pending.getString("up_to_seq")).compareTo(number(newState, "ack_seq")) <= 0) {
            result.remove("pending");
        }
        return result;
    }

    /**
     * Records that the user has seen a view up to view.through_seq. With no stored state, the view
     * itself is applied first as a push snapshot, so it must carry protocol 2. A view with a newer
     * revision is also applied before the pending target is checked.
     */
    public static JSONObject recognize(JSONObject previous, JSONObject view) throws Exception {
        JSONObject result = new JSONObject(previous.toString());
        JSONObject current = result.optJSONObject("state");
        if (current == null) {
            result = AuthoritativeNotificationState.apply(previous, view, true);
            current = result.getJSONObject("state");
        }
        if (current == null || !current.getString("feed_epoch").equals(view.getString("feed_epoch"))) throw new Exception("NOTIFICATION_VIEW_INVALID");
        if (number(view, "revision").compareTo(number(current, "revision")) > 0) {
            result = AuthoritativeNotificationState.apply(result, view, true);
            current = result.getJSONObject("state");
        }
        BigInteger target = number(view, "through_seq");
        // The seen position may not pass what the server has published. The view_token must be
        // exactly 43 characters from letters, digits, '_' and '-'.
        if (target.compareTo(number(current, "through_seq")) > 0 || !view.getString("view_token").matches("[A-Za-z0-9_-]{43}")) throw new Exception("NOTIFICATION_VIEW_INVALID");
        JSONObject pending = result.optJSONObject("pending");
        // A lower or equal viewport never rolls back a more advanced pending
        // request. It remains covered by the pending target, never by ack_seq.
        if (target.compareTo(number(current, "ack_seq")) > 0 && (pending == null || target.compareTo(new BigInteger(pending.getString("up_to_seq"))) >= 0)) {
            result.put("pending", new JSONObject()
                .put("feed_epoch", view.getString("feed_epoch"))
                .put("up_to_seq", target.toString())
                .put("view_token", view.getString("view_token")));
        }
        return result;
    }

    /**
     * Removes the pending request only when target repeats the stored one field for field. A stale
     * or different request leaves the record as it was.
     */
    public static JSONObject discardPending(JSONObject previous, JSONObject target) throws Exception {
        JSONObject result = new JSONObject(previous.toString());
        JSONObject pending = result.optJSONObject("pending");
        // Only an exact match of the whole pending request (epoch, cursor and
        // view token) is discarded.
        if (pending != null && target != null
            && pending.optString("feed_epoch", "").equals(target.optString("feed_epoch", ""))
            && pending.optString("up_to_seq", "").equals(target.optString("up_to_seq", ""))
            && pending.optString("view_token", "").equals(target.optString("view_token", ""))) {
            result.remove("pending");
        }
        return result;
    }

    /**
     * Computes the badge number as a decimal string. Without state it is "0". Without a pending
     * request, or with one from another epoch, it is the server's unread_count.
     */
    public static String displayCount(JSONObject entry) throws Exception {
        JSONObject state = entry.optJSONObject("state");
        if (state == null) return "0";
        BigInteger authoritative = number(state, "unread_count");
        JSONObject pending = entry.optJSONObject("pending");
        if (pending == null) return authoritative.toString();
        if (!pending.optString("feed_epoch", "").equals(state.getString("feed_epoch"))) {
            return authoritative.toString();
        }
        BigInteger through = number(state, "through_seq");
        BigInteger target = number(pending, "up_to_seq");
        // A pending target at or past through_seq means everything published has been seen
        // locally.
        if (through.compareTo(target) <= 0) return "0";
        // Only entries after the pending target can still be unread, capped by the server count.
        // For example, unread_count 5, through_seq 10 and up_to_seq 8 give min(5, 2) = 2.
        return authoritative.min(through.subtract(target)).toString();
    }

    /**
     * Returns the trimmed value only if it has 1 to 80 characters and contains no control
     * character (below 0x20, or 0x7f). Otherwise it returns an empty string, which callers treat
     * as "no label".
     */
    private static String cleanLabel(JSONObject source, String key) {
        if (source == null) return "";
        String value = source.optString(key, "").trim();
        if (value.isEmpty() || value.length() > 80) return "";
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c < 0x20 || c == 0x7f) return "";
        }
        return value;
    }

    /**
     * Stores both labels only when both pass cleanLabel. If either one fails, any stored pair is
     * removed so that a half-set pair never remains.
     */
    public static JSONObject setLabels(JSONObject previous, JSONObject labels) throws Exception {
        JSONObject result = new JSONObject(previous.toString());
        String singular = cleanLabel(labels, "singular_title");
        String plural = cleanLabel(labels, "plural_suffix");
        if (singular.isEmpty() || plural.isEmpty()) result.remove("labels");
        else result.put("labels", new JSONObject().put("singular_title", singular).put("plural_suffix", plural));
        return result;
    }

    /**
     * displayCount must be a decimal integer string, such as the output of displayCount. Otherwise
     * the BigInteger constructor throws NumberFormatException.
     */
    public static String formatAuthoritativeTitle(JSONObject state, String displayCount) {
        BigInteger count = new BigInteger(displayCount);
        JSONObject labels = state != null ? state.optJSONObject("labels") : null;
        String singular = cleanLabel(labels, "singular_title");
        String plural = cleanLabel(labels, "plural_suffix");
        // Without a valid pair of stored labels, fall back to built-in titles.
        if (singular.isEmpty() || plural.isEmpty()) {
            return count.equals(BigInteger.ONE) ? "Nova execução" : displayCount + " novas execuções";
        }
        // For a count of 1 the singular title stands alone. Any other count, such as 3, yields "3
        // " followed by the plural suffix.
        if (count.equals(BigInteger.ONE)) return singular;
        return displayCount + " " + plural;
    }

    /**
     * Returns true when the current non-zero count has not yet been surfaced
     * in the tray for this feed epoch and cursor.
     */
    public static boolean shouldNotifyTray(JSONObject entry) throws Exception {
        if (entry == null) return false;
        String displayCount = displayCount(entry);
        // A zero badge is never surfaced, even if it differs from what was last notified.
        if ("0".equals(displayCount)) return false;
        JSONObject state = entry.optJSONObject("state");
        if (state == null) return false;
        JSONObject notified = entry.optJSONObject("notified");
        if (notified == null) return true;
        // A new epoch, a higher through_seq, or a changed badge value each count as new to the
        // tray. Equal values mean this exact state was already shown.
        if (!state.getString("feed_epoch").equals(notified.optString("feed_epoch", ""))) return true;
        if (number(state, "through_seq").compareTo(number(notified, "through_seq")) > 0) return true;
        return !displayCount.equals(notified.optString("display_count", ""));
    }

    /**
     * Records the feed epoch, cursor and count that were last surfaced in the
     * tray.
     */
    public static JSONObject markNotified(JSONObject previous) throws Exception {
        // Snapshots the current epoch, through_seq and computed badge into "notified", so that
        // shouldNotifyTray returns false until one of them changes. It does nothing without state.
        JSONObject result = new JSONObject(previous.toString());
        JSONObject state = result.optJSONObject("state");
        if (state == null) return result;
        String epoch = state.getString("feed_epoch");
        BigInteger throughSeq = number(state, "through_seq");
        String displayCount = displayCount(result);
        result.put("notified", new JSONObject()
            .put("feed_epoch", epoch)
            .put("through_seq", throughSeq.toString())
            .put("display_count", displayCount));
        return result;
    }
}
