/*
 * Robolectric tests that drive the FielderOffline plugin through a launched PhoneHost. They call
 * plugin methods by name with JSON arguments and read back either a result object or an error
 * object with a code. Each test launches the host and calls serverConfiguration first. Tests that
 * need an open vault then run authorize, which chains beginAuthorization, the OfflinePortal's
 * challenge, proveAuthorization, the portal's grant and completeAuthorization. Later steps work on
 * the same scope of server, user and portal: unlock, close and revocation, transactions of keyed
 * JSON entries, chunked encrypted media, and camera captures whose release depends on entries
 * committed in the vault.
 */
package br.com.telrevia.app.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.provider.Settings;
import android.util.Base64;

import br.com.telrevia.app.host.PhoneHost;
import br.com.telrevia.stubs.OfflinePortal;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/** Jobs 12 to 15: offline authorization, offline entries, encrypted media, camera capture. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class VaultJobsTest {
  /**
   * The issuer the OfflinePortal works with; tests repeat it in the vault Scope, the entry
   * bindings and the digests, so it must be the same in all of them.
   */
  static final String API = "https://api-host.example/fielder-api";
  /**
   * JUnit creates a new instance for each test, so every test gets its own host.
   */
  private final PhoneHost phone = new PhoneHost();

  @Before
  public void launch() throws Exception {
    phone.launch();
    // Runs before any other plugin call in each test; its answer is not checked.
    phone.call("FielderOffline", "serverConfiguration");
  }

  /**
   * Returns a new object each time because callers put extra fields on it; the three ids name the
   * vault that every call works on.
   */
  static JSONObject scope() throws Exception {
    return new JSONObject().put("serverId", "fielder-prod").put("usuarioId", "user-1").put("empresaId", "portal-1");
  }

  /** begin, the portal's challenge, prove and the portal's grant: the page's sign-in up to the grant. */
  static String grant(PhoneHost phone, boolean authorized) throws Exception {
    // The begin answer feeds both the portal's challenge and its grant; the proof is the device's
    // answer to that challenge.
    JSONObject begin = phone.call("FielderOffline", "beginAuthorization", scope()).getJSONObject("result");
    OfflinePortal portal = new OfflinePortal(API);
    String challenge = portal.challenge(begin);
    JSONObject proof = phone.call("FielderOffline", "proveAuthorization", scope().put("challenge", challenge))
        .getJSONObject("result");
    // With authorized false the grant is one that completeAuthorization refuses (see
    // revokedGrantOpensNothing); the single permission asked for here comes back in the opened
    // result.
    return portal.grant(begin, challenge, proof, authorized, new JSONArray().put("EXECUCOES_LER"));
  }

  /**
   * Returns the whole answer so callers can check either its result or its error.
   */
  static JSONObject authorize(PhoneHost phone, boolean authorized) throws Exception {
    return phone.call("FielderOffline", "completeAuthorization", scope().put("grant", grant(phone, authorized)));
  }

  @Test
  public void authorizationOpensVaultUnlocksAgainAndRevokes() throws Exception {
    JSONObject opened = authorize(phone, true).getJSONObject("result");
    assertEquals("user-1", opened.getString("usuarioId"));
    assertEquals("portal-1", opened.getString("empresaId"));
    assertEquals("EXECUCOES_LER", opened.getJSONArray("permissions").getString(0));
    // expiresAt is in seconds, so it is compared with the current time divided by 1000.
    assertTrue(opened.getLong("expiresAt") > System.currentTimeMillis() / 1000L);
    // After close, unlock needs no new grant and returns the same user; after a local revoke,
    // unlock fails.
    phone.call("FielderOffline", "close", scope());
    assertEquals("user-1", phone.call("FielderOffline", "unlock", scope()).getJSONObject("result").getString("usuarioId"));
    phone.call("FielderOffline", "revokeLocalAuthorization", scope());
    assertEquals("OFFLINE_AUTHORIZATION_REVOKED", error(phone.call("FielderOffline", "unlock", scope())));
  }

  @Test
  public void legacyRecordUnlocksThroughTheBiometricPromptAndMovesToV3() throws Exception {
    authorize(phone, true);
    // The scope's record id, built from server, issuer, user and portal, names its sealed file in
    // key custody.
    String record = new NativeOfflineVault.Scope("fielder-prod", API, "user-1", "portal-1").id;
    NativeKeyCustody custody = new NativeKeyCustody(phone.activity);
    JSONObject sealed = custody.read(record + ".sealed");
    // remove takes wrappedKeyV3 out of the record and returns it; the unwrapped key is then
    // wrapped again and stored under wrappedKey, so the record keeps only the legacy field.
    byte[] key = custody.unwrapV3(record, OfflineGrant.decode((String) sealed.remove("wrappedKeyV3")));
    custody.write(record + ".sealed", sealed.put("wrappedKey", OfflineGrant.encode(custody.wrapNewKey(record, key))));
    phone.call("FielderOffline", "close", scope());

    // send starts unlock without waiting; settle runs pending work so the prompt can appear,
    // authenticate passes it, and await collects the answer.
    String unlock = phone.send("FielderOffline", "unlock", scope());
    phone.settle();
    phone.authenticate();
    assertEquals("user-1", phone.await(unlock).getJSONObject("result").getString("usuarioId"));
    // The legacy unlock rewrote the record with wrappedKeyV3, and the next unlock after close
    // succeeds as a plain call with no authenticate step.
    assertTrue(custody.read(record + ".sealed").has("wrappedKeyV3"));
    phone.call("FielderOffline", "close", scope());
    assertEquals("user-1", phone.call("FielderOffline", "unlock", scope()).getJSONObject("result").getString("usuarioId"));
  }

  @Test
  public void updatedGrantKeepsTheVaultAndAnIdentityRevocationLocksIt() throws Exception {
    authorize(phone, true);
    // A fresh grant updates the open vault without reopening it, and unlock still returns the same
    // user.
    assertTrue(phone.call("FielderOffline", "updateAuthorization", scope().put("grant", grant(phone, true))).has("result"));
    assertEquals("user-1", phone.call("FielderOffline", "unlock", scope()).getJSONObject("result").getString("usuarioId"));
    // After revokeIdentity, unlock is refused with the revalidation code.
    phone.call("FielderOffline", "revokeIdentity", scope());
    assertEquals("OFFLINE_IDENTITY_REQUIRES_REVALIDATION", error(phone.call("FielderOffline", "unlock", scope())));
  }

  @Test
  public void revokedGrantOpensNothing() throws Exception {
    // A refused grant stores nothing, so unlock reports the authorization as unavailable, not as
    // revoked like after a local revoke.
    assertEquals("ONLINE_AUTHORIZATION_REVOKED", error(authorize(phone, false)));
    assertEquals("OFFLINE_AUTHORIZATION_UNAVAILABLE", error(phone.call("FielderOffline", "unlock", scope())));
  }

  @Test
  public void grantIsSingleUseAndOfflineUnlockNeedsTheSameBootAndASecureDevice() throws Exception {
    String grant = grant(phone, true);
    // A grant is accepted once; completing again with the same grant fails on its challenge.
    phone.call("FielderOffline", "completeAuthorization", scope().put("grant", grant));
    assertEquals("ONLINE_AUTHORIZATION_CHALLENGE_INVALID",
        error(phone.call("FielderOffline", "completeAuthorization", scope().put("grant", grant))));
    // Unlocking with a server id other than the vault's is refused.
    assertEquals("OFFLINE_SERVER_CONTEXT_CHANGED",
        error(phone.call("FielderOffline", "unlock", scope().put("serverId", "fielder-dev"))));
    // Changing the boot count makes unlock refuse the stored time and ask for online revalidation.
    Settings.Global.putInt(phone.activity.getContentResolver(), Settings.Global.BOOT_COUNT, 2);
    assertEquals("TIME_UNTRUSTED_REVALIDATE_ONLINE", error(phone.call("FielderOffline", "unlock", scope())));
    // Without a secure device, even beginning authorization is refused.
    shadowOf((KeyguardManager) phone.activity.getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(false);
    assertEquals("DEVICE_AUTHENTICATION_REQUIRED", error(phone.call("FielderOffline", "beginAuthorization", scope())));
  }

  @Test
  public void entriesCommitToTheScopeDatabaseAndRollBack() throws Exception {
    authorize(phone, true);
    // Entries are read and written only inside a transaction, addressed by its id.
    String tx = phone.call("FielderOffline", "beginTransaction", scope()).getJSONObject("result").getString("transactionId");
    phone.call("FielderOffline", "putEntry", scope().put("transactionId", tx).put("key", "execucao:1").put("json", "{\"a\":1}"));
    // A read in the same transaction sees the write before it is committed.
    assertEquals("{\"a\":1}", phone.call("FielderOffline", "getEntry",
        scope().put("transactionId", tx).put("key", "execucao:1")).getJSONObject("result").getString("json"));
    // A second transaction cannot begin while one is open for the scope.
    assertEquals("OFFLINE_TRANSACTION_BUSY", error(phone.call("FielderOffline", "beginTransaction", scope())));
    phone.call("FielderOffline", "commitTransaction", scope().put("transactionId", tx));
    // A committed transaction's id can no longer be used.
    assertEquals("OFFLINE_TRANSACTION_INVALID", error(phone.call("FielderOffline", "getEntry",
        scope().put("transactionId", tx).put("key", "execucao:1"))));
    // A second transaction writes execucao:2 and is rolled back, so that key must stay absent.
    tx = phone.call("FielderOffline", "beginTransaction", scope()).getJSONObject("result").getString("transactionId");
    phone.call("FielderOffline", "putEntry", scope().put("transactionId", tx).put("key", "execucao:2").put("json", "{}"));
    phone.call("FielderOffline", "rollbackTransaction", scope().put("transactionId", tx));
    phone.call("FielderOffline", "close", scope());

    // After close and unlock, a new transaction sees the committed execucao:1 and gets null json
    // for the rolled-back key.
    phone.call("FielderOffline", "unlock", scope());
    tx = phone.call("FielderOffline", "beginTransaction", scope()).getJSONObject("result").getString("transactionId");
    assertEquals("{\"a\":1}", phone.call("FielderOffline", "getEntry",
        scope().put("transactionId", tx).put("key", "execucao:1")).getJSONObject("result").getString("json"));
    assertTrue(phone.call("FielderOffline", "getEntry", scope().put("transactionId", tx).put("key", "execucao:2"))
        .getJSONObject("result").isNull("json"));
  }

  @Test
  public void mediaStagesCommitsReadsListsAndPurges() throws Exception {
    authorize(phone, true);
    String mediaId = "0b7e2f4a-1c3d-4e5f-8a9b-0c1d2e3f4a5b";
    byte[] photo = "photo-bytes".getBytes(StandardCharsets.UTF_8);
    String sha = NativeEncryptedMediaStore.sha256Hex(photo);
    String encoded = Base64.encodeToString(photo, Base64.NO_WRAP);
    // The photo is sent as one chunk, so the chunk hash equals the whole file's SHA-256; the
    // answer reports the number of bytes written.
    assertEquals(photo.length, phone.call("FielderOffline", "stageMediaChunk", scope().put("mediaId", mediaId)
        .put("offset", 0).put("chunkBase64", encoded).put("chunkSha256", sha)).getJSONObject("result").getInt("writtenBytes"));
    // The commit checks the total of 11 bytes and the hash, and keeps the optional preview.
    JSONObject committed = phone.call("FielderOffline", "commitMedia", scope().put("mediaId", mediaId)
        .put("totalBytes", photo.length).put("sha256", sha).put("previewBase64", encoded)).getJSONObject("result");
    assertTrue(committed.getBoolean("hasPreview"));
    String dropped = "1b7e2f4a-1c3d-4e5f-8a9b-0c1d2e3f4a5b";
    // A second id is staged without a chunk hash and then discarded, which leaves nothing for a
    // commit to find.
    phone.call("FielderOffline", "stageMediaChunk", scope().put("mediaId", dropped).put("offset", 0).put("chunkBase64", encoded));
    phone.call("FielderOffline", "discardMediaStaging", scope().put("mediaId", dropped));
    assertEquals("MEDIA_STAGE_NOT_FOUND", error(phone.call("FielderOffline", "commitMedia",
        scope().put("mediaId", dropped).put("totalBytes", photo.length).put("sha256", sha))));
    // Reading from offset 0 returns all 11 bytes in one chunk, so eof is already true.
    JSONObject chunk = phone.call("FielderOffline", "readMediaChunk", scope().put("mediaId", mediaId).put("offset", 0))
        .getJSONObject("result");
    assertEquals(encoded, chunk.getString("chunkBase64"));
    assertTrue(chunk.getBoolean("eof"));
    assertEquals(encoded, phone.call("FielderOffline", "readMediaPreview", scope().put("mediaId", mediaId))
        .getJSONObject("result").getString("previewBase64"));
    // The committed id is listed; after the purge the list is empty, so the discarded id was never
    // in it.
    assertEquals(mediaId, phone.call("FielderOffline", "listMediaIds", scope()).getJSONObject("result")
        .getJSONArray("mediaIds").getString(0));
    assertTrue(phone.call("FielderOffline", "purgeMedia", scope().put("mediaId", mediaId)).getJSONObject("result")
        .getBoolean("deleted"));
    assertEquals(0, phone.call("FielderOffline", "listMediaIds", scope()).getJSONObject("result")
        .getJSONArray("mediaIds").length());
  }

  @Test
  public void cameraOnlyInputReturnsThePhotoThenSessionCaptureIsDiscarded() throws Exception {
    // No vault is opened here: the camera input is answered after the permission prompt, and the
    // photo's three bytes come back through the host's chosen list as a URI.
    assertTrue(phone.cameraInput());
    phone.answerPermissions(true);
    phone.camera(new byte[] { 1, 2, 3 });
    String captureName = phone.chosen.get(0)[0].getLastPathSegment();
    // The capture file sits in the cache folder fielder-camera-captures-v1, named by the URI's
    // last path segment, and holds the three bytes.
    assertEquals(3, new File(new File(phone.activity.getCacheDir(), "fielder-camera-captures-v1"), captureName).length());
    // Discarding a session capture takes only its name, with no scope, and deletes the file.
    assertTrue(phone.call("FielderOffline", "discardSessionCameraCapture", new JSONObject().put("captureName", captureName))
        .getJSONObject("result").getBoolean("deleted"));
    assertFalse(new File(new File(phone.activity.getCacheDir(), "fielder-camera-captures-v1"), captureName).exists());
  }

  @Test
  public void pendingCaptureIsReadAndDiscardedOnlyThroughItsCommittedEntry() throws Exception {
    authorize(phone, true);
    // A capture file created directly in the cache folder and holding three bytes.
    File capture = new CameraCaptureFiles(phone.activity.getCacheDir()).create();
    Files.write(capture.toPath(), new byte[] { 1, 2, 3 });
    String device = deviceId();
    // The binding repeats scope, issuer, device and execution, and the pending key ends with the
    // digest of the same six values as a JSON array, so entry, key and binding agree.
    JSONObject binding = new JSONObject().put("usuarioId", "user-1").put("empresaId", "portal-1")
        .put("serverId", "fielder-prod").put("issuer", API).put("deviceId", device).put("executionId", "exec-1");
    String pendingKey = "localfirst:1:media-pending:" + NativeKeyCustody.digest(new JSONArray().put("fielder-prod")
        .put(API).put("user-1").put("portal-1").put(device).put("exec-1").toString());
    // The pending entry lists the capture by name, with its size and SHA-256.
    JSONObject pending = new JSONObject().put("kind", "fielder.localfirst.media-pending").put("version", 1)
        .put("binding", binding).put("items", new JSONArray().put(new JSONObject().put("tipo", "FOTO")
            .put("capture_name", capture.getName()).put("size", 3)
            .put("sha256", NativeEncryptedMediaStore.sha256Hex(new byte[] { 1, 2, 3 }))));
    commitEntry(pendingKey, pending);

    // put returns the same object, so reference also carries offset 0 into the later discard call.
    JSONObject reference = scope().put("pendingKey", pendingKey).put("captureName", capture.getName());
    JSONObject chunk = phone.call("FielderOffline", "readPendingCameraCaptureChunk", reference.put("offset", 0))
        .getJSONObject("result");
    // AQID is the Base64 of the three bytes written, returned in one chunk.
    assertEquals("AQID", chunk.getString("chunkBase64"));
    assertTrue(chunk.getBoolean("eof"));
    // A pending key with no committed entry is refused, even though the capture name is real.
    String otherKey = "localfirst:1:media-pending:" + "0".repeat(64);
    assertEquals("MEDIA_CAMERA_REFERENCE_INVALID", error(phone.call("FielderOffline", "readPendingCameraCaptureChunk",
        scope().put("pendingKey", otherKey).put("captureName", capture.getName()).put("offset", 0))));
    // Discarding through the committed entry deletes the capture file.
    assertTrue(phone.call("FielderOffline", "discardPendingCameraCapture", reference).getJSONObject("result")
        .getBoolean("deleted"));
    assertFalse(capture.exists());
  }

  @Test
  public void captureIsReleasedOnceItsSealedCopyIsCommittedAndIndexed() throws Exception {
    authorize(phone, true);
    File capture = new CameraCaptureFiles(phone.activity.getCacheDir()).create();
    byte[] photo = { 4, 5, 6 };
    Files.write(capture.toPath(), photo);
    // The same three bytes are sealed as media before the capture is released.
    String mediaId = "2b7e2f4a-1c3d-4e5f-8a9b-0c1d2e3f4a5b";
    String sha = NativeEncryptedMediaStore.sha256Hex(photo);
    phone.call("FielderOffline", "stageMediaChunk", scope().put("mediaId", mediaId).put("offset", 0)
        .put("chunkBase64", Base64.encodeToString(photo, Base64.NO_WRAP)));
    phone.call("FielderOffline", "commitMedia", scope().put("mediaId", mediaId).put("totalBytes", 3).put("sha256", sha));
    String device = deviceId();
    // The index key uses the same digest as the pending key under the media: prefix; its item ties
    // the media id to the capture name, size and hash.
    String referenceKey = "localfirst:1:media:" + NativeKeyCustody.digest(new JSONArray().put("fielder-prod")
        .put(API).put("user-1").put("portal-1").put(device).put("exec-1").toString());
    JSONObject index = new JSONObject().put("kind", "fielder.localfirst.media-index").put("version", 1)
        .put("binding", new JSONObject().put("usuarioId", "user-1").put("empresaId", "portal-1")
            .put("serverId", "fielder-prod").put("issuer", API).put("deviceId", device).put("executionId", "exec-1"))
        .put("items", new JSONArray().put(new JSONObject().put("media_id", mediaId).put("tipo", "FOTO")
            .put("name", capture.getName()).put("size", 3).put("sha256", sha)));
    commitEntry(referenceKey, index);
    // With the sealed copy committed and indexed, release deletes the plain capture file.
    assertTrue(phone.call("FielderOffline", "releaseCameraCapture", scope().put("captureName", capture.getName())
        .put("mediaId", mediaId).put("referenceKey", referenceKey)).getJSONObject("result").getBoolean("deleted"));
    assertFalse(capture.exists());
  }

  /**
   * Reads the device id from the plugin's vault, because bindings and digests must include it.
   */
  private String deviceId() throws Exception {
    return ((FielderOfflinePlugin) phone.bridge.getPlugin("FielderOffline").getInstance()).vault().deviceIdentifier();
  }

  /**
   * Runs a whole transaction for each entry, so none stays open to block a later begin.
   */
  private void commitEntry(String key, JSONObject value) throws Exception {
    String tx = phone.call("FielderOffline", "beginTransaction", scope()).getJSONObject("result").getString("transactionId");
    phone.call("FielderOffline", "putEntry", scope().put("transactionId", tx).put("key", key).put("json", value.toString()));
    phone.call("FielderOffline", "commitTransaction", scope().put("transactionId", tx));
  }

  /**
   * Fails with the full answer as its message when there is no error object; otherwise returns the
   * error's code.
   */
  static String error(JSONObject answer) throws Exception {
    assertNotNull(answer.toString(), answer.optJSONObject("error"));
    return answer.getJSONObject("error").getString("code");
  }
}
