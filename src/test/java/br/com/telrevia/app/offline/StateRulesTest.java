/*
 * Robolectric tests of offline rules that need no page or plugin bridge: how the push state store
 * accepts and counts pushes, the FID kept per server, the encrypted media store's chunk checks,
 * the camera capture name pattern, strict numeric parsing of call data, the notification text and
 * the connectivity monitor. Each subject is built or called directly. The push tests share
 * store(), which sets one active context, and message(), which builds a push's data map. Each test
 * starts from an emptied keystore provider.
 */
package br.com.telrevia.app.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.net.Network;

import br.com.telrevia.stubs.DeviceKeyStore;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;

/** Rules of the push store, media store, capture names, strict numbers, notification text and connectivity. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StateRulesTest {
  /**
   * Fixed scope and lowercase UUID media id for the media test; MEDIA has the same form as the
   * UUID part of the capture name accepted below.
   */
  private static final String SCOPE = "ab".repeat(32);
  private static final String MEDIA = "0b7e2f4a-1c3d-4e5f-8a9b-0c1d2e3f4a5b";

  /**
   * Runs before each test; install() empties the provider's key map, so no key made by an earlier
   * test is found.
   */
  @Before
  public void device() {
    // The application, once created, reads the catalog through the device keystore.
    DeviceKeyStore.install();
  }

  /**
   * Sets the active context on every call, so each push test begins with pushes accepted for
   * context key "ctx" from sender "PROD_FIREBASE_SENDER_ID" on server "fielder-prod".
   */
  private static FielderPushStateStore store() throws Exception {
    FielderPushStateStore store = FielderPushStateStore.forContext(RuntimeEnvironment.getApplication());
    store.setActiveContext(new FielderPushStateStore.ActiveContext("push-1", "ctx", "fielder-prod",
        "PROD_FIREBASE_PROJECT_ID", "PROD_FIREBASE_SENDER_ID", "production"));
    return store;
  }

  /**
   * Builds a push's data map; count and executionIds travel as text, the ids as a JSON array, so
   * malformed values can be sent as strings.
   */
  static Map<String, String> message(String contextKey, String eventId, String count, String ids) {
    Map<String, String> data = new HashMap<>();
    data.put("contextKey", contextKey);
    data.put("eventId", eventId);
    data.put("count", count);
    data.put("executionIds", ids);
    return data;
  }

  @Test
  public void pushIsRefusedFromAnotherSenderContextOrShapeAndTouchesNothing() throws Exception {
    FielderPushStateStore store = store();
    // The first message is otherwise valid, so the sender is checked on its own; each later
    // message corrects the earlier fields and breaks the next one: context key, then a negative
    // count, then ids given as numbers instead of strings.
    assertEquals("PUSH_SENDER_MISMATCH", store.validateIncomingMessage("OTHER", message("ctx", "e", "1", "")).rejectionReason);
    assertEquals("PUSH_CONTEXT_MISMATCH",
        store.validateIncomingMessage("PROD_FIREBASE_SENDER_ID", message("other", "e", "1", "")).rejectionReason);
    assertEquals("PUSH_COUNT_INVALID",
        store.validateIncomingMessage("PROD_FIREBASE_SENDER_ID", message("ctx", "e", "-1", "")).rejectionReason);
    assertEquals("PUSH_EXECUTION_IDS_INVALID",
        store.validateIncomingMessage("PROD_FIREBASE_SENDER_ID", message("ctx", "e", "1", "[1]")).rejectionReason);
    // A full processing run from the wrong sender must leave no delivered ids behind for the
    // context.
    FielderFirebaseRuntime.processIncomingMessage(store, "OTHER", message("ctx", "e", "1", "[\"a\"]"), false, null, null);
    assertTrue(store.consumeDeliveredExecutionIds("ctx").isEmpty());
    // With no active context, even a message from the right sender with the right context key is
    // refused.
    store.clearActiveContext();
    assertEquals("PUSH_CONTEXT_INACTIVE",
        store.validateIncomingMessage("PROD_FIREBASE_SENDER_ID", message("ctx", "e", "1", "")).rejectionReason);
  }

  @Test
  public void unreadCountsEachExecutionAndPushOnceAndWidensForUnlistedOnes() throws Exception {
    FielderPushStateStore store = store();
    // Two listed ids and a count of 4 give a range of 2 to 4, so the count is not exact.
    FielderPushStateStore.UnreadAccumulationResult first = store.recordUnreadFromPush("ctx", "e-1", Arrays.asList("a", "b"), 4);
    assertEquals(2, first.minCount);
    assertEquals(4, first.maxCount);
    assertFalse(first.exact);
    // The same event id again adds nothing and leaves the display as it was.
    assertFalse(store.recordUnreadFromPush("ctx", "e-1", Arrays.asList("a", "b"), 4).displayChanged);
    // Of the synced ids only c is new, since b came with e-1, so the minimum grows by one to 3.
    FielderPushStateStore.UnreadAccumulationResult synced = store.recordUnreadFromAutoSync("ctx", Arrays.asList("b", "c"));
    assertEquals(3, synced.minCount);
    assertEquals(1, synced.deltaAdded);
    // A push listing no ids widens only the upper bound, to 7; the minimum stays 3 and the display
    // does not change.
    FielderPushStateStore.UnreadAccumulationResult unlisted = store.recordUnreadFromPush("ctx", "e-2", new ArrayList<>(), 2);
    assertEquals(3, unlisted.minCount);
    assertEquals(7, unlisted.maxCount);
    assertFalse(unlisted.displayChanged);
    store.clearUnreadNotifications();
    // After the clear, two synced ids give a minimum of 1, so only one of them counts as new; with
    // nothing unlisted the result is exact.
    FielderPushStateStore.UnreadAccumulationResult again = store.recordUnreadFromAutoSync("ctx", Arrays.asList("a", "d"));
    assertEquals(1, again.minCount);
    assertTrue(again.exact);
    // A push for another context key with no listed ids still reports a minimum of 1.
    assertEquals(1, store.recordUnreadFromPush("other", "e-3", new ArrayList<>(), 3).minCount);
  }

  @Test
  public void fidBelongsToItsServer() throws Exception {
    FielderPushStateStore store = store();
    // A FID is stored with the server id it was issued for; asking for another server gives null
    // rather than that FID.
    store.saveFid("fid-1", "fielder-prod");
    assertNull(store.getFidForServer("fielder-dev"));
    assertEquals("fid-1", store.getFidForServer("fielder-prod"));
  }

  @Test
  public void mediaChunksMustMatchTheirHashOffsetAndTotal() throws Exception {
    // A new temporary directory for each run, so no staging from another test is present.
    NativeEncryptedMediaStore media = new NativeEncryptedMediaStore(Files.createTempDirectory("media").toFile());
    SecretKeySpec key = new SecretKeySpec(new byte[32], "AES");
    byte[] part = "part-one".getBytes(StandardCharsets.UTF_8);
    // A chunk whose given SHA-256 does not match its bytes is refused; passing null, as the calls
    // below do, skips the chunk check.
    String failure = assertThrows(IllegalStateException.class,
        () -> media.stageChunk(SCOPE, key, MEDIA, 0, part, "00".repeat(32))).getMessage();
    assertEquals("MEDIA_CHUNK_SHA256_MISMATCH", failure);
    // A media id containing a path step is refused.
    assertEquals("MEDIA_ID_INVALID", assertThrows(IllegalStateException.class,
        () -> media.stageChunk(SCOPE, key, "../x", 0, part, null)).getMessage());
    media.stageChunk(SCOPE, key, MEDIA, 0, part, null);
    // Offset 3 lies inside the 8 bytes already staged from offset 0, so the chunk is refused.
    assertEquals("MEDIA_CHUNK_OFFSET_CONFLICT", assertThrows(IllegalStateException.class,
        () -> media.stageChunk(SCOPE, key, MEDIA, 3, part, null)).getMessage());
    // The commit's total matches the 8 staged bytes but its SHA-256 does not, so the commit fails.
    assertEquals("MEDIA_INTEGRITY_MISMATCH", assertThrows(IllegalStateException.class,
        () -> media.commitMedia(SCOPE, key, MEDIA, part.length, "00".repeat(32), null)).getMessage());
    // Staging restarts at offset 0, and this commit carries the real hash of the bytes.
    media.stageChunk(SCOPE, key, MEDIA, 0, part, null);
    media.commitMedia(SCOPE, key, MEDIA, part.length, NativeEncryptedMediaStore.sha256Hex(part), null);
    // A key that differs in one byte must fail to decrypt the committed media instead of returning
    // bytes.
    byte[] other = new byte[32];
    other[0] = 1;
    assertEquals("MEDIA_DECRYPT_FAILED", assertThrows(IllegalStateException.class,
        () -> media.readChunk(SCOPE, new SecretKeySpec(other, "AES"), MEDIA, 0, 1024)).getMessage());
  }

  @Test
  public void captureNamesAreOnlyThisAppsUuidPhotos() throws Exception {
    // Accepted: the prefix fielder-camera-, a lowercase UUID and .jpg. Each rejected case breaks
    // one part: null, a path step, uppercase hex, another extension, no pattern at all;
    // String.valueOf makes the failing name, even null, the assertion message.
    assertTrue(CameraCaptureFiles.isOwnedCaptureName("fielder-camera-0b7e2f4a-1c3d-4e5f-8a9b-0c1d2e3f4a5b.jpg"));
    for (String name : new String[] {null, "../fielder-camera-0b7e2f4a-1c3d-4e5f-8a9b-0c1d2e3f4a5b.jpg",
        "fielder-camera-0B7E2F4A-1C3D-4E5F-8A9B-0C1D2E3F4A5B.jpg", "fielder-camera-0b7e2f4a-1c3d-4e5f-8a9b-0c1d2e3f4a5b.png",
        "photo.jpg"}) {
      assertFalse(String.valueOf(name), CameraCaptureFiles.isOwnedCaptureName(name));
    }
  }

  /**
   * Wraps the JSON as the data of a call with no message handler, plugin id FielderOffline,
   * callback id 1 and method m; the parsers read only the data.
   */
  private static PluginCall call(JSONObject data) throws Exception {
    return new PluginCall(null, "FielderOffline", "1", "m", new JSObject(data.toString()));
  }

  @Test
  public void strictNumbersTakeWholeNumbersInRangeOnly() throws Exception {
    // Going by how the cases behave, the arguments are key n, a required flag, a default and the
    // range 0 to 10. A value of 3.0 passes as the whole number 3, and a missing optional key gives
    // the default 7.
    assertEquals(3L, FielderOfflinePlugin.parseStrictLong(call(new JSONObject().put("n", 3.0)), "n", true, 0, 0, 10));
    assertEquals(7L, FielderOfflinePlugin.parseStrictLong(call(new JSONObject()), "n", false, 7, 0, 10));
    // Each case sends n as raw JSON: a fraction, a numeric string, a boolean, a value above 10 and
    // an explicit null for a required key. Each error message is a code, a colon and the key.
    String[][] cases = {{"3.5", "NUMERIC_FRACTIONAL:n"}, {"\"3\"", "NUMERIC_INVALID:n"}, {"true", "NUMERIC_INVALID:n"},
        {"11", "NUMERIC_OUT_OF_RANGE:n"}, {"null", "NUMERIC_REQUIRED:n"}};
    for (String[] item : cases) {
      PluginCall numeric = call(new JSONObject("{\"n\":" + item[0] + "}"));
      assertEquals(item[1], assertThrows(IllegalArgumentException.class,
          () -> FielderOfflinePlugin.parseStrictLong(numeric, "n", true, 0, 0, 10)).getMessage());
    }
    // A totalBytes of 0 is refused with the invalid code, not the out-of-range one.
    assertEquals("MEDIA_NUMERIC_INVALID", assertThrows(IllegalArgumentException.class,
        () -> FielderOfflinePlugin.parseMediaTotalBytes(call(new JSONObject().put("totalBytes", 0)))).getMessage());
  }

  @Test
  public void notificationTextIsPrivacySafe() {
    // A count of 0 still reads as one execution, 4 takes the plural, and 5 with false is shown as
    // 5+; the text carries only counts.
    assertEquals("1 nova execução atribuída", FielderNotificationManager.buildPrivacySafeBody(0));
    assertEquals("4 novas execuções atribuídas", FielderNotificationManager.buildPrivacySafeBody(4));
    assertEquals("5+ novas execuções atribuídas", FielderNotificationManager.buildPrivacySafeBody(5, false));
    // No notification is built for a count of 0; a count of 2 gives one that opens /minha-rotina.
    assertNull(FielderNotificationManager.buildNotificationSpec(0));
    assertEquals("/minha-rotina", FielderNotificationManager.buildNotificationSpec(2).targetRoute);
  }

  @Test
  public void connectivityFollowsOnlyTheCurrentNetwork() {
    List<JSONObject> published = new ArrayList<>();
    // Every published status lands in the list, so its final size shows how many events caused a
    // publish.
    FielderOfflinePlugin.ConnectivityMonitor monitor = new FielderOfflinePlugin.ConnectivityMonitor(published::add);
    Network first = ShadowNetwork.newInstance(1);
    Network second = ShadowNetwork.newInstance(2);
    monitor.onAvailable(first);
    monitor.capabilities(first, true, true);
    // Once second becomes current, capabilities reported for first are ignored, and second counts
    // as connected only when both flags are true.
    monitor.onAvailable(second);
    monitor.capabilities(first, true, true);
    assertFalse(monitor.status().optBoolean("connected"));
    monitor.capabilities(second, true, false);
    assertFalse(monitor.status().optBoolean("connected"));
    monitor.capabilities(second, true, true);
    // Losing first, which is no longer current, does not disconnect; across these seven events
    // exactly three statuses reach the callback.
    monitor.onLost(first);
    assertTrue(monitor.status().optBoolean("connected"));
    assertEquals(3, published.size());
  }
}
