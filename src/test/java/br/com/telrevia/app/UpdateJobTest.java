/*
 * Runs the update plugin's check, download and install against a local UpdateServer. The server
 * serves a release published into a new temporary directory for each test. Setup order matters:
 * the release is published before the server opens on port 443, and serverConfiguration is called
 * after launch, before any FielderApkUpdate call. @After closes the server so the next test can
 * open the port again.
 */
package br.com.telrevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import br.com.telrevia.app.host.PhoneHost;
import br.com.telrevia.stubs.UpdateServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/** Job 4: check, download and install an update from the update-server stand-in. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class UpdateJobTest {
  private final PhoneHost phone = new PhoneHost();
  private Path root;
  private UpdateServer server;

  @Before
  public void launch() throws Exception {
    root = Files.createTempDirectory("updates");
    // Publishes the APK under target/update-server as 1.0.191 with code 1000191, the values the
    // offer and download assertions expect.
    UpdateServer.publish(root, new File("target/update-server/unsigned.apk"), "1.0.191", 1000191L);
    server = new UpdateServer(root, 443);
    phone.launch();
    phone.call("FielderOffline", "serverConfiguration");
  }

  @After
  public void stop() {
    server.close();
  }

  @Test
  public void checkDownloadAndInstallANewerRelease() throws Exception {
    // check offers the published build.
    JSONObject offer = phone.call("FielderApkUpdate", "check").getJSONObject("result").getJSONObject("offer");
    assertEquals(1000191L, offer.getLong("versionCode"));
    // The listener is added before download so that progress events land in phone.listened.
    phone.call("FielderApkUpdate", "addListener", new JSONObject().put("eventName", "progress"));
    assertEquals("1.0.191", phone.call("FielderApkUpdate", "download").getJSONObject("result").getString("versionName"));
    assertEquals("progress", phone.listened.get(0).getString("event"));

    // Without install permission, install reports permissionRequired and opens the unknown-sources
    // settings screen. Once phone.allowInstalls grants it, the second install starts the package
    // installer with the APK MIME type.
    assertTrue(phone.call("FielderApkUpdate", "install").getJSONObject("result").getBoolean("permissionRequired"));
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(phone.activity).getNextStartedActivity().getAction());
    phone.allowInstalls();
    assertFalse(phone.call("FielderApkUpdate", "install").getJSONObject("result").getBoolean("permissionRequired"));
    Intent installer = shadowOf(phone.activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, installer.getAction());
    assertEquals("application/vnd.android.package-archive", installer.getType());
  }

  @Test
  public void installWaitsUntilNothingIsPendingAndASecondCallIsRefused() throws Exception {
    phone.call("FielderApkUpdate", "download");
    // One pending item on the production server is enough to hold installation back.
    phone.call("FielderOffline", "setServerPendingState", new JSONObject().put("serverId", "fielder-prod").put("pendingCount", 1));
    // send returns a handle without waiting, so the install is still in progress when check runs.
    // check is refused as busy, and await then collects the install's own refusal over pending
    // data.
    String first = phone.send("FielderApkUpdate", "install", new JSONObject());
    assertEquals("Atualizador ocupado", phone.call("FielderApkUpdate", "check").getJSONObject("error").getString("message"));
    assertEquals("Sincronize todas as pendências antes de instalar",
        phone.await(first).getJSONObject("error").getString("message"));
  }

  @Test
  public void aTamperedDownloadIsRefusedAndTheOfferRefreshed() throws Exception {
    Path apk = root.resolve("app.apk");
    byte[] body = Files.readAllBytes(apk);
    // Flipping one bit in the middle keeps the file's size but changes its SHA-256. Download
    // therefore fails validation and fires offerChanged, and install afterwards finds no usable
    // update.
    body[body.length / 2] ^= 1;
    Files.write(apk, body);
    phone.call("FielderApkUpdate", "addListener", new JSONObject().put("eventName", "offerChanged"));
    assertEquals("Não foi possível baixar ou validar o aplicativo. Tente novamente.",
        phone.call("FielderApkUpdate", "download").getJSONObject("error").getString("message"));
    assertEquals("offerChanged", phone.listened.get(0).getString("event"));
    assertEquals("Atualização indisponível. Consulte e baixe novamente.",
        phone.call("FielderApkUpdate", "install").getJSONObject("error").getString("message"));
  }
}
