/*
 * Loads and validates a JSON catalog of Firebase client settings, then serves one Entry per server
 * id. The bundled raw resource is read with a 64 KiB cap and must declare schema version 1. When
 * the catalog is marked configured, each entry is checked against the pinned project, sender,
 * environment and package constants for the two known server ids, and then the whole set is
 * checked against the build type. The resulting map is unmodifiable, and forServer is its only
 * lookup; it yields null while the catalog is not configured. A separate static parser builds an
 * Entry from a google-services.json style document for a given project and package.
 */
package br.com.telrevia.app.offline;

import android.content.Context;

import br.com.telrevia.app.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativeFirebaseCatalog {
    public static final String PROD_PACKAGE = "br.com.telrevia.app";
    public static final String DEV_HOMOLOG_PACKAGE = "br.com.telrevia.app.devhomolog";

    public static final String PROD_PROJECT_ID = "PROD_FIREBASE_PROJECT_ID";
    public static final String PROD_SENDER_ID = "PROD_FIREBASE_SENDER_ID";
    public static final String DEV_PROJECT_ID = "DEV_FIREBASE_PROJECT_ID";
    public static final String DEV_SENDER_ID = "DEV_FIREBASE_SENDER_ID";
    public static final String PROD_SERVER_ID = "fielder-prod";
    public static final String DEV_SERVER_ID = "fielder-dev";

    /**
     * Value holder for one server's client settings; the constructor stores its arguments as
     * given, so all checking happens in validateEntry or parseGoogleServicesJson before an Entry
     * is built.
     */
    public static final class Entry {
        public final String serverId;
        public final String projectId;
        public final String senderId;
        public final String applicationId;
        public final String apiKey;
        public final String packageName;
        public final String environment;

        public Entry(String serverId, String projectId, String senderId, String applicationId,
                     String apiKey, String packageName, String environment) {
            this.serverId = serverId;
            this.projectId = projectId;
            this.senderId = senderId;
            this.applicationId = applicationId;
            this.apiKey = apiKey;
            this.packageName = packageName;
            this.environment = environment;
        }
    }

    /**
     * When false, entries stays empty and forServer returns null for every id, even though
     * construction succeeded.
     */
    private final boolean configured;
    private final Map<String, Entry> entries;

    /**
     * Reads the bundled resource and validates it with release rules for PROD_PACKAGE (devBuild
     * false), so a configured catalog read this way must hold both the prod and dev entries.
     */
    public NativeFirebaseCatalog(Context context) throws Exception {
        this(readCatalog(context), false, PROD_PACKAGE);
    }

    public NativeFirebaseCatalog(JSONObject catalog, boolean devBuild, String packageName) throws Exception {
        // A missing schemaVersion reads as -1 and is rejected like any value other than 1.
        if (catalog.optInt("schemaVersion", -1) != 1) {
            throw OfflineGrant.failure("FIREBASE_CATALOG_INVALID");
        }
        configured = catalog.optBoolean("configured", false);
        Map<String, Entry> values = new HashMap<>();
        JSONObject raw = catalog.optJSONObject("entries");
        // An unconfigured catalog skips every entry check, so its entries object may be absent or
        // malformed without failing.
        if (configured) {
            if (raw == null || raw.length() == 0) {
                throw OfflineGrant.failure("FIREBASE_CATALOG_EMPTY");
            }
            Iterator<String> keys = raw.keys();
            while (keys.hasNext()) {
                String serverId = keys.next();
                // getJSONObject throws if an entry is not an object, and any rejected entry aborts
                // the constructor, so a partial catalog is never built.
                Entry entry = validateEntry(serverId, raw.getJSONObject(serverId), devBuild, packageName);
                values.put(serverId, entry);
            }
            // Example: a dev build whose catalog lists only fielder-dev passes; a fielder-prod
            // entry has already failed in validateEntry, and any other extra id fails there as
            // unknown.
            if (devBuild && (values.size() != 1 || !values.containsKey(DEV_SERVER_ID))) {
                throw OfflineGrant.failure("FIREBASE_DEV_CATALOG_NOT_PINNED");
            }
            // Completeness is demanded only for the production package; validateEntry admits a
            // prod entry only for PROD_PACKAGE, so a non-dev build for another package can hold at
            // most the dev entry.
            if (!devBuild && PROD_PACKAGE.equals(packageName)
                    && (!values.containsKey(PROD_SERVER_ID) || !values.containsKey(DEV_SERVER_ID))) {
                throw OfflineGrant.failure("FIREBASE_RELEASE_CATALOG_INCOMPLETE");
            }
        }
        entries = Collections.unmodifiableMap(values);
    }

    private static Entry validateEntry(String serverId, JSONObject value, boolean devBuild,
                                       String packageName) throws Exception {
        String projectId = requireNonEmpty(value, "projectId");
        String senderId = requireNonEmpty(value, "senderId");
        String applicationId = requireNonEmpty(value, "applicationId");
        String apiKey = requireNonEmpty(value, "apiKey");
        String entryPackage = requireNonEmpty(value, "packageName");
        String environment = requireNonEmpty(value, "environment");

        // Every entry must name the package passed to the constructor, tying the catalog to one
        // installed package.
        if (!entryPackage.equals(packageName)) {
            throw OfflineGrant.failure("FIREBASE_PACKAGE_MISMATCH");
        }
        // The dev entry may belong to the production or the dev-homolog package, the prod entry
        // only to the production package, and any other server id is rejected.
        if (DEV_SERVER_ID.equals(serverId)) {
            if (!DEV_PROJECT_ID.equals(projectId) || !DEV_SENDER_ID.equals(senderId)
                    || !"development".equals(environment)) {
                throw OfflineGrant.failure("FIREBASE_DEV_ENTRY_MISMATCH");
            }
            if (!PROD_PACKAGE.equals(entryPackage) && !DEV_HOMOLOG_PACKAGE.equals(entryPackage)) {
                throw OfflineGrant.failure("FIREBASE_DEV_PACKAGE_NOT_ALLOWED");
            }
        } else if (PROD_SERVER_ID.equals(serverId)) {
            if (devBuild) {
                throw OfflineGrant.failure("FIREBASE_PROD_FORBIDDEN_IN_DEV_BUILD");
            }
            if (!PROD_PROJECT_ID.equals(projectId) || !PROD_SENDER_ID.equals(senderId)
                    || !"production".equals(environment) || !PROD_PACKAGE.equals(entryPackage)) {
                throw OfflineGrant.failure("FIREBASE_PROD_ENTRY_MISMATCH");
            }
        } else {
            throw OfflineGrant.failure("FIREBASE_SERVER_ID_UNKNOWN");
        }
        return new Entry(serverId, projectId, senderId, applicationId, apiKey, entryPackage, environment);
    }

    /**
     * optString turns non-string values into their text, and trimming means a whitespace-only
     * field counts as missing and stored values carry no surrounding blanks.
     */
    private static String requireNonEmpty(JSONObject value, String key) throws Exception {
        String text = value.optString(key, "").trim();
        if (text.isEmpty()) {
            throw OfflineGrant.failure("FIREBASE_CATALOG_FIELD_MISSING");
        }
        return text;
    }

    private static JSONObject readCatalog(Context context) throws Exception {
        try (InputStream input = context.getResources().openRawResource(R.raw.fielder_firebase)) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                // The check runs before each chunk is written: a 65,536-byte resource is accepted,
                // while one more byte makes 65,537 and fails.
                if (output.size() + read > 64 * 1024) {
                    throw OfflineGrant.failure("FIREBASE_CATALOG_TOO_LARGE");
                }
                output.write(buffer, 0, read);
            }
            // The resource must be UTF-8 text forming a single JSON object; anything else makes
            // the JSONObject constructor throw.
            return new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
        }
    }

    public boolean isConfigured() { return configured; }

    public Entry forServer(String serverId) {
        // Returns null for a null id, an unknown id, or any id while unconfigured, so callers must
        // handle null rather than expect an exception.
        if (!configured || serverId == null) return null;
        return entries.get(serverId);
    }

    /**
     * Requires the document's project id and project number to equal the expected values; serverId
     * and environment are copied into the Entry without being checked against the catalog
     * constants.
     */
    public static Entry parseGoogleServicesJson(
            JSONObject source,
            String serverId,
            String projectId,
            String senderId,
            String packageName,
            String environment
    ) throws Exception {
        // Service-account documents, or any document carrying a private_key, are refused before
        // any client data is searched.
        if ("service_account".equals(source.optString("type", ""))
                || source.has("private_key")) {
            throw OfflineGrant.failure("FIREBASE_PRIVATE_CREDENTIAL_FORBIDDEN");
        }

        JSONObject projectInfo = source.optJSONObject("project_info");
        if (projectInfo == null) {
            throw OfflineGrant.failure("FIREBASE_PROJECT_INFO_MISSING");
        }

        String foundProjectId = projectInfo.optString("project_id", "").trim();
        String foundSenderId = projectInfo.optString("project_number", "").trim();

        if (!projectId.equals(foundProjectId)
                || !senderId.equals(foundSenderId)
        ) {
            throw OfflineGrant.failure("FIREBASE_PROJECT_MISMATCH");
        }

        JSONArray clients = source.optJSONArray("client");
        if (clients == null) {
            throw OfflineGrant.failure("FIREBASE_CLIENTS_MISSING");
        }

        for (int index = 0; index < clients.length(); index++) {
            JSONObject client = clients.getJSONObject(index);
            JSONObject clientInfo = client.optJSONObject("client_info");
            JSONObject android = clientInfo == null
                    ? null
                    : clientInfo.optJSONObject("android_client_info");

            String foundPackage = android == null
                    ? ""
                    : android.optString("package_name", "").trim();

            // Clients for other packages, or clients lacking Android client info, are skipped; the
            // first client whose package matches decides the result.
            if (!packageName.equals(foundPackage)) {
                continue;
            }

            String applicationId = clientInfo.optString("mobilesdk_app_id", "").trim();
            JSONArray keys = client.optJSONArray("api_key");
            // Only the first api_key element's current_key is used; an empty array leaves the key
            // blank, which fails the next check.
            String apiKey = keys != null && keys.length() > 0
                    ? keys.getJSONObject(0).optString("current_key", "").trim()
                    : "";

            if (applicationId.isEmpty() || apiKey.isEmpty()) {
                throw OfflineGrant.failure("FIREBASE_CLIENT_FIELDS_MISSING");
            }

            return new Entry(
                    serverId,
                    foundProjectId,
                    foundSenderId,
                    applicationId,
                    apiKey,
                    foundPackage,
                    environment
            );
        }

        // Reached when no client matches the package, including when the client array is empty.
        throw OfflineGrant.failure("FIREBASE_PACKAGE_NOT_FOUND");
    }
}
