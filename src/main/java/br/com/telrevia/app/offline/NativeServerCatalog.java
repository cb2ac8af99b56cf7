/*
 * Loads a bundled JSON server catalog, validates every entry when constructed, and stores the
 * user's server choice and per-server pending counts as sealed files through NativeKeyCustody. Any
 * malformed, duplicate or non-https entry rejects the whole catalog, so later lookups through
 * require can rely on a well-formed list. selected reads the sealed selection when one exists and
 * otherwise falls back to the catalog's defaultServerId. select and the pending-count methods each
 * call require first, so only ids present in the catalog are ever written. configuration combines
 * the version, the current selection and the server list into one JSON snapshot.
 */
package br.com.telrevia.app.offline;

import android.content.Context;

import br.com.telrevia.app.BuildConfig;
import br.com.telrevia.app.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativeServerCatalog {
    /**
     * Custody file for the chosen server; its JSON holds a single serverId field, which selected
     * reads back.
     */
    private static final String SELECTION = "selected-server-v1.sealed";
    private final NativeKeyCustody custody;
    private final JSONObject catalog;

    public NativeServerCatalog(Context context) throws Exception {
        this(context, readCatalog(context));
    }

    private static JSONObject readCatalog(Context context) throws Exception {
        try (InputStream input = context.getResources().openRawResource(R.raw.fielder_servers)) {
            // The raw resource is capped at 65,536 bytes before parsing; a larger file throws
            // SERVER_DOCUMENT_TOO_LARGE.
            return new JSONObject(new String(readLimited(input, 65_536), StandardCharsets.UTF_8));
        }
    }

    private static byte[] readLimited(InputStream input, int limit) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        int read;
        while ((read = input.read(chunk)) != -1) {
            // The size is checked before each write, so the buffer never passes the limit and a
            // document of exactly limit bytes is accepted. For example, 65,000 buffered bytes plus
            // a full 1,024-byte chunk gives 66,024, which is over 65,536 and fails.
            if (output.size() + read > limit) throw OfflineGrant.failure("SERVER_DOCUMENT_TOO_LARGE");
            output.write(chunk, 0, read);
        }
        return output.toByteArray();
    }

    /**
     * Package-private entry that takes the catalog JSON directly; every rule below runs before the
     * object can be used.
     */
    NativeServerCatalog(Context context, JSONObject value) throws Exception {
        custody = new NativeKeyCustody(context);
        catalog = value;
        if (value.getInt("schemaVersion") != 1) throw OfflineGrant.failure("SERVER_CATALOG_INVALID");
        HashSet<String> ids = new HashSet<>();
        HashSet<String> apis = new HashSet<>();
        HashSet<String> issuers = new HashSet<>();
        JSONArray servers = value.getJSONArray("servers");
        for (int index = 0; index < servers.length(); index += 1) {
            JSONObject server = servers.getJSONObject(index);
            // Ids must be 1 to 64 lowercase letters, digits or hyphens; HashSet.add returns false
            // on a repeat, so duplicate ids are rejected.
            if (!server.getString("id").matches("[a-z0-9-]{1,64}") || !ids.add(server.getString("id"))) {
                throw OfflineGrant.failure("SERVER_CATALOG_INVALID");
            }
            https(server.getString("webUrl"));
            https(server.getString("apiUrl"));
            if (!apis.add(server.getString("apiUrl")) || server.getString("apiUrl").endsWith("/")) {
                throw OfflineGrant.failure("SERVER_CATALOG_INVALID");
            }
            String environment = server.getString("environment");
            if (!environment.equals("production") && !environment.equals("development")) {
                throw OfflineGrant.failure("SERVER_CATALOG_INVALID");
            }
            if (!server.isNull("offlineAuthority")) {
                JSONObject authority = server.getJSONObject("offlineAuthority");
                https(authority.getString("issuer"));
                // The issuer must equal the server's own apiUrl exactly. Because apiUrls are
                // already unique, the issuer uniqueness check below follows from that.
                if (!authority.getString("issuer").equals(server.getString("apiUrl"))) {
                    throw OfflineGrant.failure("SERVER_CATALOG_INVALID");
                }
                if (!issuers.add(authority.getString("issuer"))
                    || !authority.getString("kid").matches("[A-Za-z0-9_-]{1,80}")) {
                    throw OfflineGrant.failure("SERVER_CATALOG_INVALID");
                }
                // OfflineGrant.publicKey returns null for a blank PEM, and null fails the
                // instanceof test, so an authority with an empty key rejects the catalog.
                PublicKey key = OfflineGrant.publicKey(authority.getString("publicKey"));
                if (
                    !(key instanceof RSAPublicKey)
                        || ((RSAPublicKey) key).getModulus().bitLength() < 2048
                ) throw OfflineGrant.failure("SERVER_CATALOG_INVALID");
            }
        }
        // defaultServerId must name a listed server, otherwise require throws SERVER_NOT_TRUSTED,
        // and that server must be a production one.
        if (!require(value.getString("defaultServerId")).getString("environment").equals("production")) {
            throw OfflineGrant.failure("SERVER_CATALOG_INVALID");
        }
    }

    private static void https(String value) throws Exception {
        URI uri = new URI(value);
        if (
            !"https".equals(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null
                || uri.getQuery() != null || uri.getFragment() != null || !uri.normalize().equals(uri)
        ) throw OfflineGrant.failure("SERVER_ADDRESS_NOT_TRUSTED");
    }

    /**
     * Linear scan that returns the first server whose id matches; a null or unknown id throws
     * SERVER_NOT_TRUSTED.
     */
    public JSONObject require(String id) throws Exception {
        JSONArray servers = catalog.getJSONArray("servers");
        for (int index = 0; index < servers.length(); index += 1) {
            JSONObject server = servers.getJSONObject(index);
            if (server.getString("id").equals(id)) return server;
        }
        throw OfflineGrant.failure("SERVER_NOT_TRUSTED");
    }

    public JSONObject selected() throws Exception {
        boolean chosen = custody.exists(SELECTION);
        // Without a sealed selection, the catalog's defaultServerId is used. A stored id that is
        // no longer in the catalog makes require throw instead of silently falling back.
        JSONObject selection = chosen ? custody.read(SELECTION) : catalog;
        String id = selection.getString(chosen ? "serverId" : "defaultServerId");
        return require(id);
    }

    public JSONObject configuration() throws Exception {
        JSONArray servers = new JSONArray();
        JSONArray source = catalog.getJSONArray("servers");
        // Builds a new array holding the catalog's server objects for the snapshot.
        for (int index = 0; index < source.length(); index += 1) servers.put(source.getJSONObject(index));
        // legacyIdentityPreserved reports whether an identity.sealed custody file exists.
        return new JSONObject()
            .put("appVersion", BuildConfig.VERSION_NAME)
            .put("selected", selected())
            .put("servers", servers)
            .put("legacyIdentityPreserved", custody.exists("identity.sealed"));
    }

    public void select(String serverId) throws Exception {
        require(serverId);
        custody.write(SELECTION, new JSONObject().put("serverId", serverId));
    }

    /**
     * The file name uses a digest of the id, so the raw id never appears in the name; unknown ids
     * throw before any name is built.
     */
    private String pendingStateFile(String serverId) throws Exception {
        require(serverId);
        return "pending-server-" + NativeKeyCustody.digest(serverId) + ".sealed";
    }

    public void writePendingCount(String serverId, int count) throws Exception {
        // Zero is a valid count; only negative counts are refused.
        if (count < 0) throw OfflineGrant.failure("SERVER_PENDING_COUNT_INVALID");
        String file = pendingStateFile(serverId);
        custody.write(file, new JSONObject()
            .put("schemaVersion", 1)
            .put("serverId", serverId)
            .put("pendingCount", count));
    }

    public int readPendingCount(String serverId) throws Exception {
        String file = pendingStateFile(serverId);
        // A server that has no pending file yet reports zero.
        if (!custody.exists(file)) return 0;
        JSONObject value = custody.read(file);
        // optString gives "" for a missing field, so a file without serverId, or one naming
        // another server, fails as invalid.
        if (!serverId.equals(value.optString("serverId"))) throw OfflineGrant.failure("SERVER_PENDING_STATE_INVALID");
        // The default of -1 makes a missing or non-numeric pendingCount fail the check below.
        int count = value.optInt("pendingCount", -1);
        if (count < 0) throw OfflineGrant.failure("SERVER_PENDING_STATE_INVALID");
        return count;
    }
}
