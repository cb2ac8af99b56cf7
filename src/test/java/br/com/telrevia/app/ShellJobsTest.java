/*
 * Drives a PhoneHost through launch, notification taps, the back button and the DEV homologation
 * WebView client, asserting on what the host records. The @Before hook launches the host for each
 * test except those named "coldStart…", which launch it with their own Intent. Plugin calls go
 * through phone.call, and tests read the "result" or "error" member of the JSON object it returns.
 * Events fired to the page are read back from phone.events, and those sent to registered listeners
 * from phone.listened. JUnit builds a new instance, and so a new PhoneHost, for every test.
 */
package br.com.telrevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import br.com.telrevia.app.host.PhoneHost;
import br.com.telrevia.app.offline.CameraOnlyWebChromeClient;
import br.com.telrevia.app.offline.DevHomologationWebViewClient;
import br.com.telrevia.app.offline.FielderNotificationManager;

import com.google.firebase.FirebaseApp;

import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/** Jobs 1 to 3 and 5: launch, notification tap, back button, DEV homologation WebView client. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ShellJobsTest {
  private final PhoneHost phone = new PhoneHost();

  @Before
  public void launch() throws Exception {
    // The TestName rule is filled before @Before runs, so the method name is already known here.
    if (!name.getMethodName().startsWith("coldStart")) phone.launch();
  }

  @Rule
  public final TestName name = new TestName();

  @Test
  public void launchCreatesChannelFirebaseBridgeAndCameraClient() {
    NotificationManager notifications =
        (NotificationManager) phone.activity.getSystemService(Context.NOTIFICATION_SERVICE);
    assertNotNull(notifications.getNotificationChannel(FielderNotificationManager.CHANNEL_ID));
    // Launch initialises the default FirebaseApp with the production project id.
    assertEquals("PROD_FIREBASE_PROJECT_ID", FirebaseApp.getInstance().getOptions().getProjectId());
    // Each of the three plugins must be registered on the bridge; the plugin name is the failure
    // message.
    for (String plugin : new String[] {"FielderOffline", "FielderNavigation", "FielderApkUpdate"}) {
      assertNotNull(plugin, phone.bridge.getPlugin(plugin));
    }
    assertTrue(shadowOf(phone.bridge.getWebView()).getWebChromeClient() instanceof CameraOnlyWebChromeClient);
  }

  @Test
  public void notificationTapFiresRouteAndHandsItOutOnce() throws Exception {
    phone.notificationTap("/minha-rotina");
    // A tap while the app runs fires the open event to the page as the newest event.
    assertEquals("fielder-notification-open", phone.events.get(phone.events.size() - 1).getString("event"));
    assertEquals("/minha-rotina",
        phone.call("FielderOffline", "consumePendingNotificationRoute").getJSONObject("result").getString("route"));
    assertFalse(phone.call("FielderOffline", "consumePendingNotificationRoute").getJSONObject("result").has("route"));
  }

  @Test
  public void coldStartFromANotificationKeepsTheRouteWithoutAnEvent() throws Exception {
    // The route arrives in the launching Intent. The route is kept pending, but no open event is
    // fired for it.
    phone.launch(new Intent().putExtra("fielder_notification_route", "/minha-rotina"));
    for (JSONObject event : phone.events) assertFalse(event.getString("event").equals("fielder-notification-open"));
    assertEquals("/minha-rotina",
        phone.call("FielderOffline", "consumePendingNotificationRoute").getJSONObject("result").getString("route"));
  }

  @Test
  public void backGoesToPageListenerElseFinishes() throws Exception {
    // With a backButton listener, back goes to the page and the activity stays open. After
    // removeAllListeners the same press finishes the activity.
    phone.call("FielderNavigation", "addListener", new JSONObject().put("eventName", "backButton"));
    phone.back();
    assertEquals("backButton", phone.listened.get(0).getString("event"));
    assertFalse(phone.activity.isFinishing());
    phone.call("FielderNavigation", "removeAllListeners");
    phone.back();
    assertTrue(phone.activity.isFinishing());
  }

  @Test
  public void exitActivityResolvesThenFinishes() throws Exception {
    // The call must resolve with a result, not only end the activity.
    assertTrue(phone.call("FielderNavigation", "exitActivity").has("result"));
    assertTrue(phone.activity.isFinishing());
  }

  @Test
  public void devHomologationClientAllowsOnlyDevApiAndFetchesTilesNatively() {
    DevHomologationWebViewClient client = new DevHomologationWebViewClient(phone.bridge);
    String page = phone.bridge.getLocalUrl() + "/"; // the app's own page, as the bridge serves it
    WebResourceResponse own = client.shouldInterceptRequest(phone.bridge.getWebView(), request(page, false));
    // The app's own page may load normally (null) or through a response, but it must never be
    // refused with 403.
    assertTrue(own == null || own.getStatusCode() != 403);
    assertFalse(client.shouldOverrideUrlLoading(phone.bridge.getWebView(), request(page, true)));
    // A null return means the dev API request goes to the network unchanged.
    assertNull(client.shouldInterceptRequest(phone.bridge.getWebView(),
        request("https://api-host.example/fielder-dev-api/v1/me", false)));
    // Any other host gets a 403 response, and a main-frame navigation to it is overridden (true),
    // so the WebView stays on the app.
    WebResourceResponse refused = client.shouldInterceptRequest(phone.bridge.getWebView(),
        request("https://elsewhere.example/x", false));
    assertEquals(403, refused.getStatusCode());
    assertTrue(client.shouldOverrideUrlLoading(phone.bridge.getWebView(), request("https://elsewhere.example/", true)));
    // The tile goes to the native fetch, which finds no tile server on this machine.
    assertEquals(502, client.shouldInterceptRequest(phone.bridge.getWebView(),
        request("https://tile.openstreetmap.org/3/7/5.png", false)).getStatusCode());
  }

  /**
   * A minimal GET request with no headers, where only main-frame requests report a user gesture.
   */
  private static WebResourceRequest request(String url, boolean mainFrame) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return mainFrame; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return mainFrame; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    };
  }
}
