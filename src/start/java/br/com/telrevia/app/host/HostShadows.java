package br.com.telrevia.app.host;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * What Robolectric's WebView lacks for the start: the page's side of the bridge, which keeps every
 * script the app evaluates (window events among them), and a service-worker controller (Capacitor
 * hands its client to one; Robolectric's WebView has none, so this one keeps nothing).
 */
public final class HostShadows {
  private HostShadows() {}

  public static final ConcurrentLinkedQueue<String> SCRIPTS = new ConcurrentLinkedQueue<>();

  @Implements(WebView.class)
  public static class RecordingWebView extends ShadowWebView {
    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      SCRIPTS.add(script);
      super.evaluateJavascript(script, callback);
    }
  }

  @Implements(ServiceWorkerController.class)
  public static class NoServiceWorkerController {
    @Implementation
    protected static ServiceWorkerController getInstance() {
      return new ServiceWorkerController() {
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
          return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) { }
      };
    }
  }
}
