/*
 * Exercises FielderOffline plugin methods through a launched PhoneHost: connectivity, background
 * sync wakeups, permission prompts, local and push notifications, and server selection. result
 * calls a method and unwraps its "result" member, so it throws JSONException when the call
 * returned an error; tests that expect an error use phone.call directly. lastEvent returns the
 * detail of the newest page event with a given name, or null. tray reads the notification posted
 * under FielderNotificationManager.NOTIFICATION_ID. JUnit builds a new instance, and so a new
 * PhoneHost, for every test.
 */
package br.com.telrevia.app.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import br.com.telrevia.app.MainActivity;
import br.com.telrevia.app.host.PhoneHost;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/** Jobs 6 to 11 of the FielderOffline plugin: connectivity, background sync, permissions, notifications, push, servers. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PluginJobsTest {
  private final PhoneHost phone = new PhoneHost();

  @Before
  public void launch() throws Exception {
    phone.launch();
  }

  private JSONObject result(String method, JSONObject options) throws Exception {
    return phone.call("FielderOffline", method, options).getJSONObject("result");
  }

  private JSONObject lastEvent(String name) throws Exception {
    // Scanning from the end means a repeated event yields its latest detail.
    for (int index = phone.events.size() - 1; index >= 0; index -= 1) {
      if (phone.events.get(index).getString("event").equals(name)) return phone.events.get(index).getJSONObject("detail");
    }
    return null;
  }

  private Notification tray() {
    NotificationManager manager = (NotificationManager) phone.activity.getSystemService(Context.NOTIFICATION_SERVICE);
    return shadowOf(manager).getNotification(FielderNotificationManager.NOTIFICATION_ID);
  }

  @Test
  public void connectivityFollowsTheValidatedDefaultNetworkAndForeground() throws Exception {
    // At launch there is no validated network, so the status starts disconnected.
    assertFalse(result("connectivityStatus", new JSONObject()).getBoolean("connected"));
    phone.network(true);
    // The event detail nests a second detail object that holds connected and foreground.
    assertTrue(lastEvent("fielder-connectivity").getJSONObject("detail").getBoolean("connected"));
    phone.background();
    assertFalse(lastEvent("fielder-connectivity").getJSONObject("detail").getBoolean("foreground"));
    phone.foreground();
    // Back in the foreground with the network lost, the status reports disconnected but
    // foreground.
    phone.network(false);
    JSONObject status = result("connectivityStatus", new JSONObject());
    assertFalse(status.getBoolean("connected"));
    assertTrue(status.getBoolean("foreground"));
  }

  @Test
  public void backgroundSyncSchedulesRecordsAndHandsOutTheWakeupOnce() throws Exception {
    // Before sync is configured, a background run reports nothing done.
    assertFalse(phone.backgroundSync());
    result("configureBackgroundSync", new JSONObject().put("enabled", true).put("intervalMinutes", 5));
    System.gc(); // the live listener must outlive a collection
    assertTrue(phone.backgroundSync());
    assertTrue(lastEvent("fielder-background-sync-wakeup").has("timestamp"));
    phone.background();
    // The events are cleared first, so the wakeup found after foreground must have been fired
    // again on return.
    phone.events.clear();
    phone.foreground();
    assertTrue(lastEvent("fielder-background-sync-wakeup").has("timestamp"));
    JSONObject wakeup = result("consumeBackgroundSyncWakeup", new JSONObject());
    // One wakeup is pending and counted once; the second consume reports nothing pending.
    assertTrue(wakeup.getBoolean("pending"));
    assertEquals(1, wakeup.getInt("wakeupCount"));
    assertFalse(result("consumeBackgroundSyncWakeup", new JSONObject()).getBoolean("pending"));
    result("configureBackgroundSync", new JSONObject().put("enabled", false));
    // Disabling sync makes a background run report nothing done again.
    assertFalse(phone.backgroundSync());
  }

  @Test
  public void permissionsLocationStateAndSettings() throws Exception {
    assertEquals("prompt", result("getNotificationPermissionStatus", new JSONObject()).getString("status"));
    // send returns at once and settle lets the permission prompt appear, so answerPermissions has
    // a request to answer; await then collects the resolved status.
    String request = phone.send("FielderOffline", "requestNotificationPermission", new JSONObject());
    phone.settle();
    phone.answerPermissions(false);
    assertEquals("denied", phone.await(request).getJSONObject("result").getString("status"));
    request = phone.send("FielderOffline", "requestLocationPermission", new JSONObject());
    phone.settle();
    phone.answerPermissions(true);
    assertEquals("granted", phone.await(request).getJSONObject("result").getString("status"));
    JSONObject location = result("getLocationRuntimeState", new JSONObject());
    assertEquals("granted", location.getString("permission"));
    assertTrue(location.getBoolean("verified"));
    // Target "app" opens the app's details settings; with no target the system location settings
    // open.
    assertTrue(result("openLocationSettings", new JSONObject().put("target", "app")).getBoolean("opened"));
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(phone.activity.getApplication()).getNextStartedActivity().getAction());
    result("openLocationSettings", new JSONObject());
    assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(phone.activity.getApplication()).getNextStartedActivity().getAction());
  }

  @Test
  public void localNotificationCountsEachExecutionOnceAndClears() throws Exception {
    shadowOf(phone.activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    // Ids a and b, then b and c, in the same context: only c is new, so the total is 3 and the
    // delta 1.
    JSONObject first = result("showNewExecutionsNotification",
        new JSONObject().put("contextKey", "ctx").put("executionIds", new JSONArray().put("a").put("b")));
    assertTrue(first.getBoolean("posted"));
    JSONObject second = result("showNewExecutionsNotification",
        new JSONObject().put("contextKey", "ctx").put("executionIds", new JSONArray().put("b").put("c")));
    assertEquals(3, second.getInt("totalCount"));
    assertEquals(1, second.getInt("deltaAdded"));
    assertEquals("3 novas execuções atribuídas", tray().extras.getString(Notification.EXTRA_TEXT));
    // Tapping the notification carries the route that a launch Intent uses to open the page.
    assertEquals("/minha-rotina", shadowOf(tray().contentIntent).getSavedIntent().getStringExtra("fielder_notification_route"));
    result("clearExecutionNotifications", new JSONObject());
    assertNull(tray());
    // After clearing, a call with only a count of 2 reports a total of 2.
    assertEquals(2, result("showNewExecutionsNotification", new JSONObject().put("count", 2)).getInt("totalCount"));
  }

  @Test
  public void pushIsValidatedThenShownLiveOrInTheTray() throws Exception {
    shadowOf(phone.activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    assertTrue(result("getPushRuntimeState", new JSONObject()).getBoolean("configured"));
    // Binds push context push-1 to context key ctx before a token arrives, so the new token is
    // reported to the page and returned by registerPush.
    result("setPushContext", new JSONObject().put("pushContextId", "push-1").put("contextKey", "ctx"));
    phone.newToken("fid-1");
    assertEquals("fid-1", lastEvent("fielder-push-registered").getString("fid"));
    assertEquals("fid-1", result("registerPush", new JSONObject()).getString("fid"));

    System.gc(); // the live listener must outlive a collection
    // A message from an unrecognised sender fires no page event; the production sender's message
    // does, with minCount 2 from its count.
    phone.push("OTHER_SENDER", push("e-0", "1", "[\"x\"]"));
    assertNull(lastEvent("fielder-push-message"));
    phone.push("PROD_FIREBASE_SENDER_ID", push("e-1", "2", "[\"x\",\"y\"]"));
    assertEquals(2, lastEvent("fielder-push-message").getInt("minCount"));
    phone.background();
    // In the background the message goes to the tray, and the text shows the count as a minimum
    // with "+".
    phone.push("PROD_FIREBASE_SENDER_ID", push("e-2", "3", "[\"z\"]"));
    assertEquals("3+ novas execuções atribuídas", tray().extras.getString(Notification.EXTRA_TEXT));
    // Delivered executions are handed out once: 3 the first time, 0 after.
    assertEquals(3, result("consumeDeliveredPushExecutions", new JSONObject().put("contextKey", "ctx")).getInt("count"));
    assertEquals(0, result("consumeDeliveredPushExecutions", new JSONObject().put("contextKey", "ctx")).getInt("count"));
    // notificationStateV2 answers with an error code instead of a result.
    assertEquals("NOTIFICATION_V2_DISABLED",
        phone.call("FielderOffline", "notificationStateV2", new JSONObject()).getJSONObject("error").getString("code"));
    result("clearPushContext", new JSONObject().put("unregisterFcm", true));
    assertFalse(result("getPushRuntimeState", new JSONObject()).has("contextKey"));
  }

  /**
   * Builds a message for context ctx with an event id, a count and a JSON array of execution ids,
   * all as strings.
   */
  private static Map<String, String> push(String eventId, String count, String ids) {
    return StateRulesTest.message("ctx", eventId, count, ids);
  }

  @Test
  public void serversBindSwitchOnlyWithoutPendingData() throws Exception {
    JSONObject configuration = result("serverConfiguration", new JSONObject());
    // The bundled catalog lists two servers, and production is selected at launch.
    assertEquals(2, configuration.getJSONArray("servers").length());
    assertEquals("fielder-prod", configuration.getJSONObject("selected").getString("id"));
    result("setServerPendingState", new JSONObject().put("serverId", "fielder-prod").put("pendingCount", 2));
    // With pending data, the guard reports the block and selectServer fails with the same code.
    assertEquals("SERVER_SWITCH_BLOCKED_PENDING_DATA",
        result("serverSwitchGuardStatus", new JSONObject()).getString("blockCode"));
    assertEquals("SERVER_SWITCH_BLOCKED_PENDING_DATA", phone.call("FielderOffline", "selectServer",
        new JSONObject().put("serverId", "fielder-dev")).getJSONObject("error").getString("code"));
    result("setServerPendingState", new JSONObject().put("serverId", "fielder-prod").put("pendingCount", 0));
    // The DEV server's Firebase project is not the running one: the app restarts into it.
    assertTrue(result("selectServer", new JSONObject().put("serverId", "fielder-dev")).getBoolean("restarting"));
    // The relaunch targets MainActivity with FLAG_ACTIVITY_CLEAR_TASK, so it replaces the current
    // task.
    Intent relaunch = shadowOf(phone.activity.getApplication()).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
    assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    // The DEV selection persists, and beginAuthorization is then refused because the server
    // context changed.
    assertEquals("fielder-dev", result("serverConfiguration", new JSONObject()).getJSONObject("selected").getString("id"));
    assertEquals("OFFLINE_SERVER_CONTEXT_CHANGED", phone.call("FielderOffline", "beginAuthorization",
        VaultJobsTest.scope()).getJSONObject("error").getString("code"));
  }
}
