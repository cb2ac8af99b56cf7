/*
 * Hosts the Capacitor WebView, registers the app's plugins and routes notification taps into the
 * web layer. A route extra from the launching or a new intent is acknowledged, stored in a static
 * field for the web side to read once through consumePendingNotificationRoute, and, when the
 * WebView is already running, also fired as a window event. After the bridge loads, custom WebView
 * clients are installed.
 */
package br.com.telrevia.app;

import android.content.Intent;
import android.os.Bundle;

import br.com.telrevia.app.offline.CameraOnlyWebChromeClient;
import br.com.telrevia.app.offline.DevHomologationWebViewClient;
import br.com.telrevia.app.offline.FielderNotificationManager;
import br.com.telrevia.app.offline.FielderOfflinePlugin;
import br.com.telrevia.app.offline.OfflineBuildAuthority;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;

public class MainActivity extends BridgeActivity {
  private boolean freshLaunchWithoutSavedState;
  private static volatile String pendingNotificationRoute;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // A null saved state marks a fresh launch rather than a restore; the chrome client receives
    // this flag.
    freshLaunchWithoutSavedState = savedInstanceState == null;
    // Plugins must be registered before super.onCreate, which builds the bridge that loads them.
    registerPlugin(FielderOfflinePlugin.class);
    registerPlugin(MobileNavigationPlugin.class);
    registerPlugin(ApkUpdatePlugin.class);
    OfflineBuildAuthority.registerFixtures(this);
    // At this point the bridge does not exist yet, so the route is only stored.
    captureNotificationRoute(getIntent(), false);
    super.onCreate(savedInstanceState);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Replacing the intent makes later getIntent calls see the new one, not the launch intent.
    setIntent(intent);
    captureNotificationRoute(intent, true);
  }

  private void captureNotificationRoute(Intent intent, boolean activeWebView) {
    if (intent == null) {
      return;
    }
    String route = intent.getStringExtra(FielderNotificationManager.EXTRA_NOTIFICATION_ROUTE);
    if (route == null || route.trim().isEmpty()) {
      return;
    }
    FielderNotificationManager.acknowledgeAndClear(this);
    pendingNotificationRoute = route;
    // Removing the extra keeps a recreated activity from handling the same tap again.
    intent.removeExtra(FielderNotificationManager.EXTRA_NOTIFICATION_ROUTE);
    // The route is both stored and sent, so it reaches the web layer whether it listens for the
    // event or reads the pending route.
    if (activeWebView && bridge != null) {
      bridge.triggerWindowJSEvent("fielder-notification-open",
          new JSObject().put("route", route).toString());
    }
  }

  /**
   * Reads and clears, so each stored route is returned at most once; the static field is shared
   * across activity instances.
   */
  public static String consumePendingNotificationRoute() {
    String route = pendingNotificationRoute;
    pendingNotificationRoute = null;
    return route;
  }

  @Override
  protected void load() {
    super.load();
    if (bridge != null) {
      // The DEV homologation build confines the WebView to the DEV API, localhost and map tiles.
      if (BuildConfig.DEV_HOMOLOGATION) {
        bridge.setWebViewClient(new DevHomologationWebViewClient(bridge));
      }
      // Set after super.load, when the WebView exists; the chrome client is installed on every
      // build.
      bridge.getWebView().setWebChromeClient(
          new CameraOnlyWebChromeClient(bridge, freshLaunchWithoutSavedState));
    }
  }
}
