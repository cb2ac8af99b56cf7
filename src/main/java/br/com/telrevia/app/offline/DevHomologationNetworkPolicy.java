/*
 * Decides which URLs the development WebView may load: allows covers page and API traffic, and
 * allowsMapTile covers map tile images. Both parse the string as a URI and return false on any
 * parse or number error, so a malformed URL is refused rather than thrown.
 */
package br.com.telrevia.app.offline;

import java.net.URI;
import java.util.Locale;

public final class DevHomologationNetworkPolicy {
    public static final String API = "https://api-host.example/fielder-dev-api";

    private DevHomologationNetworkPolicy() {}

    /**
     * Rules in order: data and blob URLs always pass; anything without a host, or with user info
     * or a fragment, fails; plain http passes only for localhost on the default port; https passes
     * only for the configured API host on the default port or 443 with a path at or under the API
     * prefix. Scheme comparison is case-sensitive, so an upper-case scheme fails.
     */
    public static boolean allows(String rawUrl) {
        try {
            URI uri = new URI(rawUrl);
            String scheme = uri.getScheme();
            if (scheme == null) return false;
            if (scheme.equals("data") || scheme.equals("blob")) return true;
            String host = uri.getHost();
            if (host == null || uri.getUserInfo() != null || uri.getFragment() != null) {
                return false;
            }
            if (scheme.equals("http")
                    && host.equalsIgnoreCase("localhost")
                    && uri.getPort() == -1) {
                return true;
            }
            if (scheme.equals("https") && host.toLowerCase(Locale.ROOT).equals("api-host.example")
                    && (uri.getPort() == -1 || uri.getPort() == 443)) {
                String path = uri.getRawPath();
                // The raw, still-encoded path is checked, so percent escapes, doubled slashes and
                // backslashes are refused before they could be decoded; normalize then rejects dot
                // segments such as /fielder-dev-api/../x.
                if (path == null || path.contains("\\") || path.contains("//") || path.contains("%")) {
                    return false;
                }
                if (!uri.normalize().equals(uri)) return false;
                // The slash requirement keeps look-alike prefixes such as /fielder-dev-api-old
                // out.
                return path.equals("/fielder-dev-api") || path.startsWith("/fielder-dev-api/");
            }
            return false;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Accepts only https on the tile host with no port, user info, query or fragment, and a
     * normalized path /zoom/x/y.png with zoom 0 to 19.
     */
    public static boolean allowsMapTile(String rawUrl) {
        try {
            URI uri = new URI(rawUrl);
            if (!"https".equals(uri.getScheme())
                    || !"tile.openstreetmap.org".equals(uri.getHost())
                    || uri.getPort() != -1
                    || uri.getUserInfo() != null
                    || uri.getRawQuery() != null
                    || uri.getFragment() != null
                    || !uri.normalize().equals(uri)) {
                return false;
            }
            String path = uri.getRawPath();
            if (path == null || !path.matches("/(?:[0-9]|1[0-9])/[0-9]+/[0-9]+\\.png")) {
                return false;
            }
            // For /3/7/5.png the split gives an empty first element, then 3, 7 and 5.png, and the
            // last loses its four-character suffix; zoom 3 gives limit 8, so 7 and 5 pass while
            // /3/8/0.png fails.
            String[] parts = path.split("/");
            long zoom = Long.parseLong(parts[1]);
            long limit = 1L << zoom;
            return Long.parseLong(parts[2]) < limit
                    && Long.parseLong(parts[3].substring(0, parts[3].length() - 4)) < limit;
        } catch (Exception ignored) {
            // Malformed or non-numeric tile coordinates simply cannot be allowed.
        }
        return false;
    }
}
