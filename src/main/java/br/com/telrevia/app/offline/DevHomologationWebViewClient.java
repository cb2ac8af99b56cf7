/*
 * Filters every WebView request through the development network policy. Subframe GET requests for
 * allowed map tiles are fetched natively, other requests outside the policy get an in-memory 403
 * response, and the rest fall through to the Capacitor bridge handling. Navigations outside the
 * policy are cancelled.
 */
package br.com.telrevia.app.offline;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

public final class DevHomologationWebViewClient extends BridgeWebViewClient {
    public DevHomologationWebViewClient(Bridge bridge) {
        super(bridge);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // A tile requested as the main frame or with another method skips this branch and is then
        // refused by allows, which does not admit the tile host.
        if (!request.isForMainFrame() && "GET".equals(request.getMethod())
                && DevHomologationNetworkPolicy.allowsMapTile(request.getUrl().toString())) {
            return DevHomologationMapTile.fetch(view.getContext(), request.getUrl().toString());
        }
        if (!DevHomologationNetworkPolicy.allows(request.getUrl().toString())) {
            return new WebResourceResponse(
                    "text/plain",
                    "UTF-8",
                    403,
                    "DEV endpoint only",
                    Collections.emptyMap(),
                    new ByteArrayInputStream("DEV endpoint only".getBytes(StandardCharsets.UTF_8))
            );
        }
        return super.shouldInterceptRequest(view, request);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        if (!DevHomologationNetworkPolicy.allows(request.getUrl().toString())) {
            // Block navigation to anything outside the allowed endpoints.
            return true;
        }
        return super.shouldOverrideUrlLoading(view, request);
    }
}
