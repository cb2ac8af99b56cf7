/*
 * Keeps per-user, per-portal offline data in an encrypted SQLite database, and releases its key
 * only after a signed server grant bound to this device checks out. Authorization runs
 * beginAuthorization, then proveAuthorization, then acceptAuthorization, which stores the grant
 * and a wrapped context key in a sealed record. unlockWithoutPrompt, or prepareUnlock followed by
 * finishUnlock, then opens the database. After that, beginTransaction, put/get and commit or
 * rollback do the work. Every access rechecks a SessionAuthorization against the boot count,
 * monotonic clock and wall clock. A generation counter, bumped by close and acceptAuthorization,
 * voids prepared unlocks and sessions from earlier states.
 */
package br.com.telrevia.app.offline;

import android.content.Context;
import android.database.Cursor;
import android.os.SystemClock;
import android.provider.Settings;

import java.io.File;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativeOfflineVault {
    /**
     * Time sources for every freshness check: elapsed is a monotonic counter, wall is wall-clock
     * millis, and boot is a boot count, where a value below zero is treated as untrusted time.
     */
    public interface Clock {
        long elapsed();
        long wall();
        int boot();
    }

    /**
     * A validated user/portal pair plus a digest id that names both the sealed record and the
     * database file for that context.
     */
    public static final class Scope {
        public final String user;
        public final String portal;
        public final String id;

        public Scope(String issuer, String user, String portal) throws Exception {
            this(null, issuer, user, portal);
        }

        public Scope(String serverId, String issuer, String user, String portal) throws Exception {
            // Both user and portal must be 1 to 128 letters, digits, underscores or hyphens; null
            // or any other character fails before anything is stored.
            if (user == null || portal == null || !user.matches("[A-Za-z0-9_-]{1,128}") || !portal.matches("[A-Za-z0-9_-]{1,128}")) {
                throw OfflineGrant.failure("INVALID_OFFLINE_SCOPE");
            }
            this.user = user;
            this.portal = portal;
            // serverId is optional, but when given it must be 1 to 64 lowercase letters, digits or
            // hyphens.
            if (serverId != null && !serverId.matches("[a-z0-9-]{1,64}")) {
                throw OfflineGrant.failure("INVALID_SERVER_SCOPE");
            }
            // The id digests the JSON array [issuer, user, portal], prefixed with "server-v1" and
            // the server id when one is set, so the same user under another server or issuer gets
            // a separate record and database.
            id = NativeKeyCustody.digest((serverId == null
                    ? new JSONArray()
                    : new JSONArray().put("server-v1").put(serverId)).put(issuer).put(user).put(portal).toString());
        }
    }

    /**
     * Carries state from prepareUnlock to finishUnlock; finishUnlock accepts only this same Cipher
     * instance, and only while the vault generation is unchanged.
     */
    public static final class PreparedUnlock {
        final Scope scope;
        final JSONObject record;
        final long generation;
        public final Cipher cipher;

        PreparedUnlock(Scope scope, JSONObject record, long generation, Cipher cipher) {
            this.scope = scope;
            this.record = record;
            this.generation = generation;
            this.cipher = cipher;
        }
    }

    private final Context context;
    private final NativeKeyCustody custody;
    private final OfflineDeviceIdentity device;
    private final String serverId;
    private final String issuer;
    private final String expectedKid;
    private final PublicKey authority;
    private final Clock clock;
    private SQLiteDatabase database;
    /**
     * activeScope, activeSession, activeKey and database are set together by openAuthorized and
     * cleared together by closeDatabase.
     */
    private Scope activeScope;
    private SessionAuthorization activeSession;
    private String transaction;
    private byte[] activeKey;
    /**
     * Incremented by close and acceptAuthorization; a PreparedUnlock, a session or
     * deviceIdentifier's cached id from an older generation is no longer accepted.
     */
    private long generation;
    /**
     * One-shot nonce from beginAuthorization, stored with its scope, elapsed start and boot count;
     * acceptAuthorization consumes it and close drops it.
     */
    private String challenge;
    private Scope challengeScope;
    private long challengeElapsed;
    private int challengeBoot;
    /**
     * Counts calls to authorizedRecord, including failed ones, since the count is raised before
     * any check.
     */
    private int authorizedRecordChecks;
    /**
     * Per scope id, the last seen {boot, elapsed, wall}, used by authorizedRecord to lift stored
     * time marks that are older than what this process has seen.
     */
    private final Map<String, long[]> highWaterByScope = new HashMap<>();
    /**
     * Overwrites any earlier mark for the scope instead of keeping a maximum.
     */
    private void recordHighWater(String scopeId, int boot, long elapsed, long wall) {
        highWaterByScope.put(scopeId, new long[]{boot, elapsed, wall});
    }

    /**
     * Snapshot of an opened session's binding (scope, server, issuer, device, generation) and time
     * anchors, checked on every requireActive.
     */
    static final class SessionAuthorization {
        final String scopeId;
        final String user;
        final String portal;
        final String serverId;
        final String issuer;
        final String deviceId;
        final long generation;
        final int boot;
        final long anchorElapsed;
        long lastElapsed;
        long lastWall;
        private boolean valid = true;

        SessionAuthorization(String scopeId, String user, String portal, String serverId, String issuer, String deviceId,
                             long generation, int boot, long anchorElapsed, long lastElapsed, long lastWall) {
            this.scopeId = scopeId;
            this.user = user;
            this.portal = portal;
            this.serverId = serverId;
            this.issuer = issuer;
            this.deviceId = deviceId;
            this.generation = generation;
            this.boot = boot;
            this.anchorElapsed = anchorElapsed;
            this.lastElapsed = lastElapsed;
            this.lastWall = lastWall;
        }

        void invalidate() {
            valid = false;
        }

        boolean isValid() {
            return valid;
        }

        void verifyActive(String expectedScopeId, String expectedUser, String expectedPortal,
                          String expectedServerId, String expectedIssuer, long expectedGeneration,
                          long elapsed, long wall, int boot) {
            // An identity mismatch or stale generation throws OFFLINE_SCOPE_LOCKED without marking
            // the session invalid; serverId is compared so that null matches only null.
            if (!valid || expectedGeneration != generation || expectedScopeId == null || !scopeId.equals(expectedScopeId) ||
                    expectedUser == null || !user.equals(expectedUser) || expectedPortal == null ||
                    !portal.equals(expectedPortal) || (serverId == null ? expectedServerId != null : !serverId.equals(expectedServerId)) ||
                    expectedIssuer == null ||
                    !issuer.equals(expectedIssuer)) {
                throw OfflineGrant.failure("OFFLINE_SCOPE_LOCKED");
            }
            // Time failures invalidate the session for good. The boot count must match and elapsed
            // may not go backwards, but wall may lag up to 120000 ms: with lastWall 1,000,000 a
            // wall of 880,000 passes and 879,999 fails.
            if (boot < 0 || boot != this.boot || elapsed < anchorElapsed || elapsed < lastElapsed ||
                    wall < lastWall - 120000L) {
                valid = false;
                throw OfflineGrant.failure("TIME_UNTRUSTED_REVALIDATE_ONLINE");
            }
            // Sessions last under seven days (604,800,000 ms) of monotonic time after the anchor,
            // so elapsed − anchor = 604,800,000 already expires.
            if (elapsed - anchorElapsed >= 7 * 24 * 60 * 60 * 1000L) {
                valid = false;
                throw OfflineGrant.failure("OFFLINE_AUTHORIZATION_EXPIRED");
            }
            // Advancing the marks makes any later check with an earlier elapsed fail; lastWall
            // only moves forward.
            lastElapsed = elapsed;
            lastWall = Math.max(wall, lastWall);
        }
    }

    /**
     * Stores the configuration and builds key custody and the device identity from the context; no
     * clock or storage is read here.
     */
    private NativeOfflineVault(Context context, String serverId, String issuer, String expectedKid,
                               PublicKey authority, Clock clock) throws Exception {
        this.context = context;
        this.issuer = issuer;
        this.authority = authority;
        this.clock = clock;
        this.serverId = serverId;
        this.expectedKid = expectedKid;
        this.custody = new NativeKeyCustody(context);
        this.device = new OfflineDeviceIdentity(custody);
    }

    public NativeOfflineVault(Context context, String issuer, PublicKey authority) throws Exception {
        this(context, issuer, authority, new Clock() {
            public long elapsed() { return SystemClock.elapsedRealtime(); }
            public long wall() { return System.currentTimeMillis(); }
            // BOOT_COUNT falls back to -1 when the setting is absent, which later checks reject as
            // untrusted time.
            public int boot() { return Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, -1); }
        });
    }

    public NativeOfflineVault(Context context, String issuer, PublicKey authority, Clock clock) throws Exception {
        // Vault without a server id or expected key id; Scope ids and the identity record name
        // then use the unprefixed forms.
        this(context, null, issuer, null, authority, clock);
    }

    public NativeOfflineVault(Context context, String serverId, String issuer, String expectedKid, PublicKey authority) throws Exception {
        this(context, serverId, issuer, expectedKid, authority, new Clock() {
            public long elapsed() { return SystemClock.elapsedRealtime(); }
            public long wall() { return System.currentTimeMillis(); }
            public int boot() { return Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, -1); }
        });
        // The server-bound variant requires a server id and a key id of 1 to 80 letters, digits,
        // underscores or hyphens; the check runs after construction, so the constructor itself
        // throws.
        if (serverId == null || expectedKid == null || !expectedKid.matches("[A-Za-z0-9_-]{1,80}")) {
            throw OfflineGrant.failure("SERVER_AUTHORITY_NOT_CONFIGURED");
        }
    }

    public Scope scope(String user, String portal) throws Exception {
        return new Scope(serverId, issuer, user, portal);
    }

    synchronized String activeScopeId() {
        return activeScope == null ? null : activeScope.id;
    }

    synchronized boolean hasActiveTransaction() {
        return transaction != null;
    }

    /**
     * Reports whether a committed media-pending entry lists captureName; it returns false while no
     * session is open, while a transaction is open, or for a name the capture store does not own.
     */
    synchronized boolean hasCommittedPendingCapture(String captureName) {
        if (database == null || activeScope == null || activeSession == null || transaction != null) return false;
        if (!CameraCaptureFiles.isOwnedCaptureName(captureName)) return false;
        // Entries that cannot be read are treated as referencing the capture, so it is kept.
        try (Cursor cursor = database.query(
                "SELECT value_json FROM foundation_entries WHERE entry_key LIKE 'localfirst:1:media-pending:%'",
                new Object[0])) {
            while (cursor.moveToNext()) {
                String value = cursor.getString(0);
                // A cheap substring test skips rows that cannot mention the capture before any
                // JSON parsing.
                if (value == null || !value.contains(captureName)) continue;
                try {
                    JSONObject pending = new JSONObject(value);
                    if (!"fielder.localfirst.media-pending".equals(pending.optString("kind"))) continue;
                    JSONArray items = pending.optJSONArray("items");
                    if (items == null) continue;
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.optJSONObject(i);
                        if (item != null && captureName.equals(item.optString("capture_name"))) return true;
                    }
                } catch (Exception malformed) {
                    return true;
                }
            }
            return false;
        } catch (Exception failure) {
            return true;
        }
    }

    synchronized String deviceIdentifier() throws Exception {
        // While the session is valid and current, the device id comes from its verified grant;
        // otherwise it is read from the device identity.
        if (activeSession != null && activeSession.isValid() && activeSession.generation == generation) {
            return activeSession.deviceId;
        }
        return device.id();
    }

    synchronized int authorizedRecordChecks() {
        return authorizedRecordChecks;
    }

    public File databaseFile(Scope scope) {
        return context.getDatabasePath("fielder_offline_v2_" + scope.id + "SQLite.db");
    }

    private String recordName(Scope scope) {
        return scope.id + ".sealed";
    }

    /**
     * One identity record per server id (or one shared name without a server) holds the issuer and
     * user of the latest accepted authorization.
     */
    private String identityName() throws Exception {
        if (serverId == null) return "identity.sealed";
        return "identity-server-" + NativeKeyCustody.digest(serverId) + ".sealed";
    }

    private String identityRevocationName(String user) throws Exception {
        // The revocation marker is keyed by server, issuer and user but not by portal, so one
        // marker covers every portal of that user.
        return "revoked-" + NativeKeyCustody.digest((serverId == null
                ? new JSONArray()
                : new JSONArray().put("server-v1").put(serverId)).put(issuer).put(user).toString()) + ".sealed";
    }

    /**
     * Starts a fresh challenge; close first drops any open session and earlier challenge and bumps
     * the generation.
     */
    public synchronized JSONObject beginAuthorization(Scope scope) throws Exception {
        if (authority == null || issuer == null || issuer.isEmpty()) {
            throw OfflineGrant.failure("SERVER_AUTHORIZATION_NOT_CONFIGURED");
        }
        custody.assertSupported();
        close();
        // The boot count is read once here to refuse untrusted time and again below to pin it;
        // later steps must see the same value.
        if (clock.boot() < 0) throw OfflineGrant.failure("TIME_UNTRUSTED_REVALIDATE_ONLINE");
        // 32 random bytes become the encoded nonce, and the raw buffer is wiped once encoded.
        byte[] raw = new byte[32];
        new SecureRandom().nextBytes(raw);
        challenge = OfflineGrant.encode(raw);
        Arrays.fill(raw, (byte) 0);
        challengeScope = scope;
        challengeElapsed = clock.elapsed();
        challengeBoot = clock.boot();
        // Request body for the server, carrying the nonce, the scope and the device public key
        // that later proofs are checked against.
        return new JSONObject()
                .put("nonce", challenge)
                .put("audience", OfflineGrant.AUDIENCE)
                .put("usuarioId", scope.user)
                .put("empresaId", scope.portal)
                .put("devicePublicKey", device.publicKey());
    }

    /**
     * Checks the server's challenge token and answers with a device proof. The token must carry
     * the pending nonce, the user, the portal, this device, version 2, the expected audience and
     * exp − iat of exactly 300. It must also arrive within [0, CHALLENGE_MILLIS) of
     * beginAuthorization on the same boot.
     */
    public synchronized JSONObject proveAuthorization(String challengeToken) throws Exception {
        JSONObject verified = OfflineGrant.verifyDocument(
                challengeToken,
                issuer,
                authority,
                "fielder-offline-challenge+jwt",
                expectedKid);
        long elapsed = clock.elapsed() - challengeElapsed;
        if (challenge == null || challengeScope == null || elapsed < 0 || elapsed >= OfflineGrant.CHALLENGE_MILLIS || clock.boot() != challengeBoot ||
                !challenge.equals(verified.getString("nonce")) ||
                !challengeScope.user.equals(verified.getString("sub")) ||
                !challengeScope.portal.equals(verified.getString("empresa_id")) ||
                !device.id().equals(verified.getString("device_id")) || verified.getInt("v") != 2 ||
                !OfflineGrant.AUDIENCE.equals(verified.getString("aud")) ||
                verified.getLong("exp") - verified.getLong("iat") != 300L) {
            throw OfflineGrant.failure("ONLINE_AUTHORIZATION_CHALLENGE_INVALID");
        }
        // The challenge is not consumed here, so acceptAuthorization can still match the grant's
        // nonce against it.
        return new JSONObject()
                .put("challengeId", OfflineGrant.text(verified, "jti"))
                .put("proof", device.prove(challengeToken));
    }

    public synchronized Scope acceptAuthorization(String token) throws Exception {
        OfflineGrant grant = OfflineGrant.verify(token, issuer, authority, expectedKid);
        if (!device.id().equals(grant.device)) throw OfflineGrant.failure("GRANT_DEVICE_INVALID");
        // The scope is rebuilt from the grant's own user and portal, so its id must equal the
        // challenged scope's id.
        Scope scope = scope(grant.user, grant.portal);
        long elapsed = clock.elapsed();
        if (challenge == null || !challenge.equals(grant.nonce) || challengeScope == null ||
                !scope.id.equals(challengeScope.id) || clock.boot() != challengeBoot ||
                elapsed < challengeElapsed || elapsed - challengeElapsed > OfflineGrant.CHALLENGE_MILLIS) {
            throw OfflineGrant.failure("ONLINE_AUTHORIZATION_CHALLENGE_INVALID");
        }
        // Consuming the nonce makes a second call with the same grant fail the check above.
        challenge = null;
        challengeScope = null;
        // Closing and bumping the generation voids any open session or PreparedUnlock before the
        // record changes.
        closeDatabase();
        generation++;
        JSONObject record;
        // An existing record keeps its wrapped key, so existing data stays readable; only the
        // grant and time anchors are replaced below.
        if (custody.exists(recordName(scope))) {
            record = custody.read(recordName(scope));
            if (!scope.id.equals(record.getString("context"))) throw OfflineGrant.failure("CONTEXT_RECORD_INVALID");
        } else {
            // A database file without a record means the key is gone, and a new key would not open
            // that data, so nothing is created.
            if (databaseFile(scope).exists()) throw OfflineGrant.failure("CONTEXT_KEY_UNAVAILABLE_DATA_PRESERVED");
            if (!grant.authorized) throw OfflineGrant.failure("ONLINE_AUTHORIZATION_REVOKED");
            // A new 32-byte context key is wrapped with the V3 scheme and wiped from memory
            // whatever the outcome.
            byte[] contextKey = new byte[32];
            new SecureRandom().nextBytes(contextKey);
            try {
                record = new JSONObject()
                        .put("context", scope.id)
                        .put("wrappedKeyV3", OfflineGrant.encode(custody.wrapNewKeyV3(scope.id, contextKey)));
            } finally {
                Arrays.fill(contextKey, (byte) 0);
            }
        }
        // anchorElapsed is the challenge start, not this moment, so the seven-day session window
        // counts from beginAuthorization.
        record.put("grant", token)
                .put("locallyRevoked", false)
                .put("anchorElapsed", challengeElapsed)
                .put("boot", clock.boot())
                .put("lastElapsed", elapsed)
                .put("lastWall", clock.wall());
        // The record is written even for a grant that is not authorized, so the stored grant
        // becomes the revoked one before the throw below.
        custody.write(recordName(scope), record);
        recordHighWater(scope.id, record.getInt("boot"), record.getLong("lastElapsed"), record.getLong("lastWall"));
        if (!grant.authorized) throw OfflineGrant.failure("ONLINE_AUTHORIZATION_REVOKED");
        // Only the latest authorized user passes authorizedRecord's identity check afterwards.
        custody.write(identityName(), new JSONObject()
                .put("issuer", issuer).put("user", scope.user).put("serverId", serverId));
        return scope;
    }

    /**
     * Re-verifies the stored grant on every unlock and checks device, revocation flags, context
     * binding, identity record, time and revocation marker. It then saves the advanced time marks
     * and returns the updated record.
     */
    private JSONObject authorizedRecord(Scope scope) throws Exception {
        authorizedRecordChecks++;
        JSONObject record = custody.read(recordName(scope));
        OfflineGrant grant = OfflineGrant.verify(record.getString("grant"), issuer, authority, expectedKid);
        if (!device.id().equals(grant.device)) throw OfflineGrant.failure("GRANT_DEVICE_INVALID");
        if (!grant.authorized || record.optBoolean("locallyRevoked")) throw OfflineGrant.failure("OFFLINE_AUTHORIZATION_REVOKED");
        if (!scope.id.equals(record.getString("context")) || !scope.user.equals(grant.user) || !scope.portal.equals(grant.portal)) {
            throw OfflineGrant.failure("CONTEXT_RECORD_INVALID");
        }
        JSONObject identity = custody.read(identityName());
        if (serverId != null && !serverId.equals(identity.optString("serverId"))) throw OfflineGrant.failure("IDENTITY_REQUIRES_ONLINE_LOGIN");
        if (!issuer.equals(identity.getString("issuer")) || !scope.user.equals(identity.getString("user"))) {
            throw OfflineGrant.failure("IDENTITY_REQUIRES_ONLINE_LOGIN");
        }
        long[] highWater = highWaterByScope.get(scope.id);
        // High-water marks apply only within the same boot; values across boots are not
        // comparable.
        if (highWater != null && highWater[0] == record.getInt("boot")) {
            if (highWater[1] > record.getLong("lastElapsed")) record.put("lastElapsed", highWater[1]);
            if (highWater[2] > record.getLong("lastWall")) record.put("lastWall", highWater[2]);
        }
        long elapsed = clock.elapsed();
        long wall = clock.wall();
        OfflineGrant.validateTime(record, elapsed, wall, clock.boot());
        String revocationName = identityRevocationName(scope.user);
        if (custody.exists(revocationName)) {
            JSONObject revoked = custody.read(revocationName);
            // A revocation marker blocks records anchored at or before it on the same boot. With
            // the marker at elapsed 50,000, a record anchored at 40,000 fails and one at 60,000
            // passes; a marker from another boot is ignored.
            if (revoked.getInt("boot") == record.getInt("boot") &&
                    record.getLong("anchorElapsed") <= revoked.getLong("elapsed")) {
                throw OfflineGrant.failure("OFFLINE_IDENTITY_REQUIRES_REVALIDATION");
            }
        }
        // Persisting the new marks means a later call with an earlier clock value is compared
        // against them.
        record.put("lastElapsed", elapsed)
                .put("lastWall", Math.max(wall, record.getLong("lastWall")));
        custody.write(recordName(scope), record);
        recordHighWater(scope.id, record.getInt("boot"), record.getLong("lastElapsed"), record.getLong("lastWall"));
        return record;
    }

    /**
     * Used only for records with a legacy wrappedKey and no V3 key; the returned cipher must be
     * authenticated before finishUnlock.
     */
    public synchronized PreparedUnlock prepareUnlock(Scope scope) throws Exception {
        close();
        JSONObject record = authorizedRecord(scope);
        if (record.has("wrappedKeyV3")) throw OfflineGrant.failure("CONTEXT_KEY_POLICY_V3");
        if (!record.has("wrappedKey")) throw OfflineGrant.failure("CONTEXT_KEY_UNAVAILABLE_DATA_PRESERVED");
        return new PreparedUnlock(scope, record, generation, custody.unlockCipher(scope.id));
    }

    /**
     * Opens V3 records directly and returns null for legacy records, telling the caller to use
     * prepareUnlock and finishUnlock instead.
     */
    public synchronized JSONObject unlockWithoutPrompt(Scope scope) throws Exception {
        close();
        JSONObject record = authorizedRecord(scope);
        if (record.has("wrappedKeyV3")) {
            return openAuthorized(scope, record, custody.unwrapV3(scope.id, OfflineGrant.decode(record.getString("wrappedKeyV3"))));
        }
        if (!record.has("wrappedKey")) throw OfflineGrant.failure("CONTEXT_KEY_UNAVAILABLE_DATA_PRESERVED");
        return null;
    }

    public synchronized JSONObject finishUnlock(PreparedUnlock prepared, Cipher authenticatedCipher) throws Exception {
        // The same Cipher instance is required, and no close or new authorization may have
        // happened since prepareUnlock.
        if (prepared.generation != generation || authenticatedCipher != prepared.cipher) {
            throw OfflineGrant.failure("OFFLINE_CONTEXT_CHANGED");
        }
        // The record is checked again at finish time; a different grant means the context was
        // re-authorized in between.
        JSONObject record = authorizedRecord(prepared.scope);
        if (!record.getString("grant").equals(prepared.record.getString("grant"))) {
            throw OfflineGrant.failure("OFFLINE_CONTEXT_CHANGED");
        }
        if (record.has("wrappedKeyV3")) throw OfflineGrant.failure("OFFLINE_CONTEXT_CHANGED");
        byte[] contextKey = custody.unwrap(prepared.scope.id, authenticatedCipher,
                OfflineGrant.decode(record.getString("wrappedKey")));
        // The database opens first, then the key is migrated to V3. openAuthorized keeps the key
        // array as activeKey on success, so it is still intact here.
        JSONObject result = openAuthorized(prepared.scope, record, contextKey);
        try {
            byte[] v3 = custody.wrapNewKeyV3(prepared.scope.id, contextKey);
            // An unwrap of the new V3 blob must give back the exact key before anything is stored.
            byte[] roundTrip = custody.unwrapV3(prepared.scope.id, v3);
            try {
                if (!MessageDigest.isEqual(contextKey, roundTrip)) {
                    throw OfflineGrant.failure("CONTEXT_KEY_MIGRATION_FAILED_DATA_PRESERVED");
                }
            } finally {
                Arrays.fill(roundTrip, (byte) 0);
            }
            JSONObject current = authorizedRecord(prepared.scope);
            if (!current.getString("grant").equals(record.getString("grant"))) {
                throw OfflineGrant.failure("OFFLINE_CONTEXT_CHANGED");
            }
            // Built from a fresh copy of the current record, so the legacy wrappedKey stays
            // alongside the new V3 key, and later unlocks take the V3 path.
            JSONObject persisted = new JSONObject(current.toString())
                    .put("wrappedKeyV3", OfflineGrant.encode(v3))
                    .put("databaseInitialized", true);
            custody.write(recordName(prepared.scope), persisted);
            // Reading the record back confirms the write stuck before success is reported.
            if (!custody.read(recordName(prepared.scope)).getString("wrappedKeyV3")
                    .equals(persisted.getString("wrappedKeyV3"))) {
                throw OfflineGrant.failure("CONTEXT_KEY_MIGRATION_FAILED_DATA_PRESERVED");
            }
            return result;
        } catch (Exception critical) {
            closeDatabase();
            throw critical;
        }
    }

    private JSONObject openAuthorized(Scope scope, JSONObject record, byte[] contextKey) throws Exception {
        try {
            // If the record says a database should exist (legacy key or initialized flag) but the
            // file is missing, this fails rather than create an empty one.
            if (!databaseFile(scope).exists() && (record.has("wrappedKey") || record.optBoolean("databaseInitialized"))) {
                throw OfflineGrant.failure("DATABASE_UNAVAILABLE_DATA_PRESERVED");
            }
            database = OfflineDatabase.open(context, databaseFile(scope), contextKey, scope);
            // From here activeKey owns the key array, and closeDatabase wipes it.
            activeKey = contextKey;
            activeScope = scope;
            JSONObject audit = OfflineBuildAuthority.auditOpenedKey(context, this, scope, contextKey);
            OfflineGrant grant = OfflineGrant.verify(record.getString("grant"), issuer, authority, expectedKid);
            // Session anchors come from the record that authorizedRecord just advanced and saved.
            activeSession = new SessionAuthorization(scope.id, scope.user, scope.portal, serverId, issuer, grant.device,
                    generation, record.getInt("boot"), record.getLong("anchorElapsed"),
                    record.getLong("lastElapsed"), record.getLong("lastWall"));
            JSONObject result = new JSONObject()
                    .put("usuarioId", activeScope.user)
                    .put("empresaId", activeScope.portal)
                    .put("permissions", grant.permissions)
                    .put("expiresAt", grant.expiresAt)
                    .put("grant", record.getString("grant"))
                    .put("audit", audit);
            // Marks a new V3 context as initialized after its first open, so a later missing file
            // is detected above.
            if (!record.optBoolean("databaseInitialized") && !record.has("wrappedKey")) {
                custody.write(recordName(scope), new JSONObject(record.toString()).put("databaseInitialized", true));
            }
            return result;
        } catch (Throwable failure) {
            closeDatabase();
            throw failure;
        } finally {
            // Wipes the caller's key unless it became activeKey; after a failure activeKey is
            // null, so the key is wiped here.
            if (activeKey != contextKey) Arrays.fill(contextKey, (byte) 0);
        }
    }

    private void requireActive(Scope scope) throws Exception {
        // A session must be open for exactly this scope id before any time check runs.
        if (database == null || activeScope == null || activeSession == null || scope == null || !activeScope.id.equals(scope.id)) {
            throw OfflineGrant.failure("OFFLINE_SCOPE_LOCKED");
        }
        try {
            activeSession.verifyActive(scope.id, scope.user, scope.portal, serverId, issuer, generation,
                    clock.elapsed(), clock.wall(), clock.boot());
            // The session's advanced marks feed the high-water map, so a later authorizedRecord on
            // the same boot cannot fall behind them.
            recordHighWater(scope.id, activeSession.boot, activeSession.lastElapsed, activeSession.lastWall);
        } catch (Exception lock) {
            // Any failed check closes the whole vault: the generation is bumped, the transaction
            // is rolled back and the key is wiped.
            close();
            throw lock;
        }
    }

    private void requireTransaction(Scope scope, String id) throws Exception {
        requireActive(scope);
        if (transaction == null || !transaction.equals(id)) throw OfflineGrant.failure("OFFLINE_TRANSACTION_INVALID");
    }

    /**
     * One transaction at a time; the random id returned must be passed to put, get, commit and
     * rollback.
     */
    public synchronized String beginTransaction(Scope scope) throws Exception {
        requireActive(scope);
        if (transaction != null) throw OfflineGrant.failure("OFFLINE_TRANSACTION_BUSY");
        database.beginTransaction();
        transaction = UUID.randomUUID().toString();
        return transaction;
    }

    public synchronized void put(Scope scope, String id, String key, String value) throws Exception {
        requireTransaction(scope, id);
        entryKey(key);
        // Values must be non-null and at most 1,000,000 characters; keys come from entryKey's 1 to
        // 256 character rule.
        if (value == null || value.length() > 1_000_000) throw OfflineGrant.failure("OFFLINE_VALUE_INVALID");
        // An upsert replaces both the value and the timestamp when the key already exists.
        database.execSQL(
                "INSERT INTO foundation_entries (entry_key,value_json,updated_at) VALUES (?,?,?)" +
                        " ON CONFLICT(entry_key) DO UPDATE SET value_json=excluded.value_json,updated_at=excluded.updated_at",
                new Object[]{key, value, OfflineDatabase.timestamp()});
    }

    public synchronized String get(Scope scope, String id, String key) throws Exception {
        requireTransaction(scope, id);
        entryKey(key);
        try (Cursor cursor = database.query("SELECT value_json FROM foundation_entries WHERE entry_key=?", new Object[]{key})) {
            // A missing key returns null rather than failing.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    synchronized String committedMediaReference(Scope scope, String key) throws Exception {
        return committedEntry(scope, "localfirst:1:media:", key);
    }

    /**
     * Reads only while no transaction is open, so it sees committed rows only.
     */
    synchronized String committedEntry(Scope scope, String namespace, String key) throws Exception {
        requireActive(scope);
        if (transaction != null) throw OfflineGrant.failure("OFFLINE_TRANSACTION_BUSY");
        if (!"localfirst:1:media:".equals(namespace) &&
                !"localfirst:1:media-pending:".equals(namespace)) {
            throw OfflineGrant.failure("MEDIA_CAMERA_REFERENCE_INVALID");
        }
        // The key must be the namespace followed by exactly 64 lowercase hex digits, for example
        // "localfirst:1:media:" plus 64 of 0-9a-f.
        if (key == null || !key.startsWith(namespace) || !key.substring(namespace.length()).matches("[0-9a-f]{64}")) {
            throw OfflineGrant.failure("MEDIA_CAMERA_REFERENCE_INVALID");
        }
        try (Cursor cursor = database.query(
                "SELECT value_json FROM foundation_entries WHERE entry_key=?",
                new Object[]{key})) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    public synchronized void commit(Scope scope, String id) throws Exception {
        requireTransaction(scope, id);
        // endTransaction and clearing the id run even if marking success throws, in which case the
        // work is rolled back.
        try {
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            transaction = null;
        }
    }

    /**
     * Ends the transaction without success; a mismatched id or no open transaction is silently
     * ignored, and no session or time check runs.
     */
    public synchronized void rollback(String id) {
        if (database != null && transaction != null && transaction.equals(id)) {
            try {
                database.endTransaction();
            } finally {
                transaction = null;
            }
        }
    }

    public synchronized <T> T withMediaKey(Scope scope, MediaKeyAction<T> operation) throws Exception {
        requireActive(scope);
        // Requires the 32-byte context key held by the open session.
        if (activeKey == null || activeKey.length != 32) throw OfflineGrant.failure("OFFLINE_SCOPE_LOCKED");
        // A per-scope media key is derived from the context key, handed to the operation and wiped
        // from this array afterwards.
        byte[] mediaBytes = NativeEncryptedMediaStore.deriveScopeKey(scope.id, activeKey);
        try {
            SecretKeySpec mediaKey = new SecretKeySpec(mediaBytes, "AES");
            return operation.run(scope.id, mediaKey);
        } finally {
            Arrays.fill(mediaBytes, (byte) 0);
        }
    }

    public interface MediaKeyAction<T> {
        T run(String scopeId, SecretKey mediaKey) throws Exception;
    }

    private static void entryKey(String value) {
        if (value == null || value.isEmpty() || value.length() > 256) throw OfflineGrant.failure("OFFLINE_ENTRY_KEY_INVALID");
    }

    private void closeDatabase() {
        // The session is invalidated first, so any leftover reference to it fails verifyActive.
        if (activeSession != null) {
            activeSession.invalidate();
            activeSession = null;
        }
        SQLiteDatabase current = database;
        if (current == null) {
            activeScope = null;
            if (activeKey != null) { Arrays.fill(activeKey, (byte) 0); activeKey = null; }
            return;
        }
        try {
            // An open transaction is ended without success, which rolls it back; the nested
            // finally blocks clear every field even if endTransaction or close throws.
            if (transaction != null) current.endTransaction();
        } finally {
            transaction = null;
            try {
                database.close();
            } finally {
                database = null;
                activeScope = null;
                if (activeKey != null) { Arrays.fill(activeKey, (byte) 0); activeKey = null; }
            }
        }
    }

    public synchronized void close() {
        // Bumping the generation voids PreparedUnlock objects and cached session data, even when
        // nothing was open.
        generation++;
        challenge = null;
        challengeScope = null;
        closeDatabase();
    }

    /**
     * Marks the stored record so authorizedRecord rejects it until acceptAuthorization rewrites it
     * with locallyRevoked false.
     */
    public synchronized void revokeLocally(Scope scope) throws Exception {
        close();
        JSONObject record = custody.read(recordName(scope));
        record.put("locallyRevoked", true);
        custody.write(recordName(scope), record);
    }

    public synchronized void revokeIdentity() throws Exception {
        close();
        // With no identity record there is nothing to revoke; an identity from another issuer is
        // refused.
        if (!custody.exists(identityName())) return;
        JSONObject identity = custody.read(identityName());
        if (!issuer.equals(identity.getString("issuer"))) throw OfflineGrant.failure("CONTEXT_RECORD_INVALID");
        revokeIdentity(identity.getString("user"));
    }

    public synchronized void revokeIdentity(String user) throws Exception {
        close();
        // A fixed portal is used only to run Scope's user format check before the marker name is
        // built.
        Scope revoked = scope(user, "identity-revocation");
        // The marker stores the current boot and elapsed time, so only authorizations anchored
        // before this moment on this boot are blocked.
        custody.write(identityRevocationName(revoked.user), new JSONObject()
                .put("boot", clock.boot())
                .put("elapsed", clock.elapsed()));
    }
}
