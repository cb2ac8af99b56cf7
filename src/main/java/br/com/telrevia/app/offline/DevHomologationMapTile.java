/*
 * Fetches one map tile over HTTPS for the WebView and returns it as an in-memory PNG response.
 * When the URL is not an allowed tile it returns an empty plain-text response with status 403, and
 * on any other problem one with status 502. Responses pass through a process-wide HTTP response
 * cache installed on first use. A tile is accepted only with status 200, a PNG content type, a
 * body of at most 1 MiB and the PNG signature bytes at its start.
 */
package br.com.telrevia.app.offline;

import android.content.Context;
import android.net.http.HttpResponseCache;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;

import javax.net.ssl.HttpsURLConnection;

final class DevHomologationMapTile {
    private DevHomologationMapTile() {}

    /**
     * Synchronized and checked against the installed cache, so concurrent first fetches install it
     * once; the size limit is 32 × 1024 × 1024 = 33,554,432 bytes.
     */
    private static synchronized void enableCache(Context context) throws Exception {
        if (HttpResponseCache.getInstalled() == null) {
            HttpResponseCache.install(
                    new File(context.getCacheDir(), "fielder-map-tiles-v1"),
                    32L * 1024L * 1024L
            );
        }
    }

    static WebResourceResponse fetch(Context context, String rawUrl) {
        // The URL is checked again here, so a direct call cannot fetch outside the tile policy.
        if (!DevHomologationNetworkPolicy.allowsMapTile(rawUrl)) return failure(403);
        HttpsURLConnection connection = null;
        try {
            enableCache(context);
            // The cast holds because the tile policy only admits https URLs.
            connection = (HttpsURLConnection) new URL(rawUrl).openConnection();
            // Redirects are not followed, so a 3xx response fails the status check below instead
            // of loading from another location.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            connection.setUseCaches(true);
            connection.setRequestProperty(
                    "User-Agent",
                    "FielderMobile/1.0 (br.com.telrevia.app.devhomolog; https://api-host.example)"
            );
            if (connection.getResponseCode() != 200) return failure(502);
            String contentType = connection.getContentType();
            // Parameters are stripped before comparing: image/png; charset=binary becomes
            // image/png and passes, while a missing header fails.
            if (contentType == null
                    || !"image/png".equalsIgnoreCase(contentType.split(";")[0].trim())) {
                return failure(502);
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] chunk = new byte[8192];
                int read;
                while ((read = input.read(chunk)) != -1) {
                    // The limit is checked before each chunk is written, so after 1,048,000 bytes
                    // an 8,192-byte read gives 1,056,192 > 1,048,576 and is refused.
                    if (output.size() + read > 1024 * 1024) return failure(502);
                    output.write(chunk, 0, read);
                }
            }
            byte[] body = output.toByteArray();
            if (body.length < 8
                    || body[0] != (byte) 0x89
                    || body[1] != 0x50
                    || body[2] != 0x4E
                    || body[3] != 0x47) {
                return failure(502);
            }
            return new WebResourceResponse(
                    "image/png",
                    null,
                    200,
                    "OK",
                    Collections.emptyMap(),
                    new ByteArrayInputStream(body)
            );
        } catch (Exception ignored) {
            // Timeouts, I/O errors and any other exception all become 502.
            return failure(502);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Builds an empty response whose reason phrase depends only on whether the status is 403.
     */
    private static WebResourceResponse failure(int status) {
        return new WebResourceResponse(
                "text/plain",
                "UTF-8",
                status,
                status == 403 ? "Tile not allowed" : "Map tile unavailable",
                Collections.emptyMap(),
                new ByteArrayInputStream(new byte[0])
        );
    }
}
