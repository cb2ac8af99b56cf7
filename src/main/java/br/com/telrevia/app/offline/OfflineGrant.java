/*
 * Verifies compact RS256 JWTs and turns an offline grant payload into an immutable OfflineGrant.
 * verifyDocument checks the key, the token shape, the header and the signature before it parses
 * the payload and compares its issuer. The private constructor then enforces the grant's claims.
 * failure builds the IllegalStateException whose message is a code string, used across this
 * package. validateTime separately checks a stored time anchor against the current clocks.
 */
package br.com.telrevia.app.offline;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OfflineGrant {
    public static final String AUDIENCE = "fielder-mobile-offline-v2";
    /**
     * 604,800 seconds is seven days; grants must span exactly this long.
     */
    public static final long VALIDITY_SECONDS = 604_800L;
    /**
     * Five minutes in milliseconds.
     */
    public static final long CHALLENGE_MILLIS = 300_000L;
    public final String token, issuer, user, portal, session, nonce, device;
    public final long issuedAt, expiresAt;
    public final boolean authorized;
    public final JSONArray permissions;

    private OfflineGrant(String token, JSONObject payload) throws Exception {
        this.token = token; issuer = text(payload, "iss"); user = text(payload, "sub");
        portal = text(payload, "empresa_id"); session = text(payload, "sid");
        nonce = text(payload, "nonce"); device = text(payload, "device_id");
        // Must be 64 lowercase hex characters, matching OfflineDeviceIdentity's fingerprint
        // format.
        if (!device.matches("[a-f0-9]{64}")) throw failure("GRANT_DEVICE_INVALID");
        // jti is only checked for presence and form; its value is not kept.
        text(payload, "jti");
        if (payload.getInt("v") != 2 || !AUDIENCE.equals(text(payload, "aud"))) {
            throw failure("GRANT_INVALID");
        }
        issuedAt = integer(payload, "iat"); expiresAt = integer(payload, "exp");
        // The lifetime must be exactly VALIDITY_SECONDS: iat 1,000 requires exp 605,800, and exp
        // 605,801 is rejected.
        if (
            issuedAt <= 0 || expiresAt <= issuedAt || expiresAt > 253402300799L
                || expiresAt - issuedAt != VALIDITY_SECONDS
        ) throw failure("GRANT_LIFETIME_INVALID");
        // Requires a real JSON boolean; org.json getBoolean alone would also accept the strings
        // "true" and "false".
        if (!(payload.get("authorized") instanceof Boolean)) throw failure("GRANT_FIELD_INVALID");
        authorized = payload.getBoolean("authorized"); permissions = payload.getJSONArray("permissions");
        // At most 2,048 permissions; an authorized grant needs at least one, while an unauthorized
        // one may have none.
        if (permissions.length() > 2048 || (authorized && permissions.length() == 0)) {
            throw failure("GRANT_PERMISSIONS_INVALID");
        }
        for (int index = 0; index < permissions.length(); index += 1) {
            Object permission = permissions.get(index);
            // Each permission must be an uppercase code such as "VIEW_ORDERS"; "view" or a number
            // is rejected.
            if (!(permission instanceof String) || !((String) permission).matches("[A-Z][A-Z0-9_]{0,127}")) {
                throw failure("GRANT_PERMISSIONS_INVALID");
            }
        }
    }

    public static OfflineGrant verify(String token, String expectedIssuer, PublicKey key) throws Exception {
        return new OfflineGrant(
            token,
            verifyDocument(token, expectedIssuer, key, "fielder-offline-grant+jwt")
        );
    }

    static JSONObject verifyDocument(
        String token,
        String expectedIssuer,
        PublicKey key,
        String type
    ) throws Exception {
        return verifyDocument(token, expectedIssuer, key, type, null);
    }

    static JSONObject verifyDocument(
        String token,
        String expectedIssuer,
        PublicKey key,
        String type,
        String expectedKid
    ) throws Exception {
        if (expectedIssuer == null || expectedIssuer.isEmpty() || key == null) {
            throw failure("SERVER_AUTHORIZATION_NOT_CONFIGURED");
        }
        if (
            !(key instanceof RSAPublicKey)
                || ((RSAPublicKey) key).getModulus().bitLength() < 2048
        ) throw failure("GRANT_VERIFICATION_KEY_INVALID");
        // Tokens longer than 131,072 characters are refused before any decoding.
        if (token == null || token.length() > 131_072) throw failure("GRANT_INVALID");
        // The -1 limit keeps trailing empty parts, so "a.b." gives three parts and the empty third
        // part then fails the pattern.
        String[] parts = token.split("\\.", -1);
        if (parts.length != 3) throw failure("GRANT_INVALID");
        for (String part : parts) if (!part.matches("[A-Za-z0-9_-]+")) throw failure("GRANT_INVALID");
        JSONObject header = new JSONObject(new String(decode(parts[0]), StandardCharsets.UTF_8));
        // The header must be RS256 with the expected typ and a well-formed kid, and must not carry
        // crit, jwk, jku or x5u.
        if (
            !"RS256".equals(header.optString("alg")) || !type.equals(header.optString("typ"))
                || !header.optString("kid").matches("[A-Za-z0-9_-]{1,80}")
                || header.has("crit") || header.has("jwk") || header.has("jku") || header.has("x5u")
        ) throw failure("GRANT_HEADER_INVALID");
        // The kid is pinned only when expectedKid is given; the four-argument overload passes
        // null.
        if (expectedKid != null && !expectedKid.equals(header.getString("kid"))) {
            throw failure("GRANT_KID_INVALID");
        }
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(key);
        // The signature covers the header and payload text exactly as it appears in the token, and
        // the payload is parsed only after the signature passes.
        signature.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
        if (!signature.verify(decode(parts[2]))) throw failure("GRANT_SIGNATURE_INVALID");
        JSONObject payload = new JSONObject(new String(decode(parts[1]), StandardCharsets.UTF_8));
        if (!expectedIssuer.equals(text(payload, "iss"))) throw failure("GRANT_ISSUER_INVALID");
        return payload;
    }

    public static OfflineGrant verify(String token, String expectedIssuer, PublicKey key, String expectedKid) throws Exception {
        return new OfflineGrant(
            token,
            verifyDocument(
                token,
                expectedIssuer,
                key,
                "fielder-offline-grant+jwt",
                expectedKid
            )
        );
    }

    public static PublicKey publicKey(String pem) throws Exception {
        // A null or blank PEM yields null rather than an exception; verifyDocument then reports
        // SERVER_AUTHORIZATION_NOT_CONFIGURED.
        if (pem == null || pem.trim().isEmpty()) return null;
        String base64 = pem.replace("-----BEGIN PUBLIC KEY-----", "")
            .replace("-----END PUBLIC KEY-----", "").replaceAll("\\s", "");
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64, Base64.DEFAULT)));
    }

    public static byte[] decode(String value) {
        return Base64.decode(value, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    public static String encode(byte[] value) {
        return Base64.encodeToString(value, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
    public static String text(JSONObject object, String key) throws Exception {
        Object value = object.get(key);
        // A missing key throws from get; any non-string, empty string or string over 512
        // characters fails as GRANT_FIELD_INVALID.
        if (!(value instanceof String) || ((String) value).isEmpty() || ((String) value).length() > 512) {
            throw failure("GRANT_FIELD_INVALID");
        }
        return (String) value;
    }

    private static long integer(JSONObject object, String key) throws Exception {
        Object value = object.get(key);
        // Only integral JSON numbers pass, so 1.5 or "1000" fails as GRANT_TIME_INVALID.
        if (!(value instanceof Integer) && !(value instanceof Long)) throw failure("GRANT_TIME_INVALID");
        return ((Number) value).longValue();
    }
    public static IllegalStateException failure(String code) { return new IllegalStateException(code); }

    // Rejects clock rollbacks and reboots since the anchor, then enforces the offline validity window.
    public static void validateTime(JSONObject anchor, long elapsedNow, long wallNow, int boot) throws Exception {
        long elapsedAnchor = anchor.getLong("anchorElapsed");
        // The boot count must match the anchor, elapsed time must not go back from the anchor or
        // last reading, and wall time may lag the last wall reading by at most 120,000 ms: with
        // lastWall 1,000,000, 880,000 passes and 879,999 fails.
        if (
            boot < 0 || boot != anchor.getInt("boot") || elapsedNow < elapsedAnchor
                || elapsedNow < anchor.getLong("lastElapsed")
                || wallNow < anchor.getLong("lastWall") - 120_000L
        ) throw failure("TIME_UNTRUSTED_REVALIDATE_ONLINE");
        // The window is measured on the elapsed clock from the anchor, so it ends at exactly
        // 604,800,000 ms regardless of wall-clock changes.
        if (elapsedNow - elapsedAnchor >= VALIDITY_SECONDS * 1000L) {
            throw failure("OFFLINE_AUTHORIZATION_EXPIRED");
        }
    }
}
