/*
 * Checks the manifest rules of DownloadsRelease. parse accepts release manifests and parseDev
 * accepts "-dev" manifests, and each returns a JSON object whose apkUrl is the channel's own
 * constant. Each throws IOException on loosely typed or out-of-range fields. manifest takes every
 * field as a plain Object so a case can pass doubles, strings or longs, and it always adds a
 * foreign apkUrl that the parser must drop.
 */
package br.com.telrevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.IOException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/** The release manifest rules that check, download and install rest on. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ReleaseRulesTest {
  /**
   * 64 lowercase hex characters, the digest shape accepted here; the uppercase copy below is
   * refused.
   */
  private static final String SHA = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";

  private static JSONObject manifest(Object name, Object code, Object sha, Object size) throws Exception {
    return new JSONObject().put("versionName", name).put("versionCode", code).put("sha256", sha).put("sizeBytes", size)
        .put("apkUrl", "https://elsewhere.example/evil.apk");
  }

  @Test
  public void releaseKeepsOnlyKnownFieldsAndPinsTheChannelUrl() throws Exception {
    JSONObject release = DownloadsRelease.parse(manifest("1.0.191", 1000191, SHA, 8476));
    // The input pointed apkUrl elsewhere, so equality with DownloadsRelease.APK proves the channel
    // address replaced it.
    assertEquals(DownloadsRelease.APK, release.getString("apkUrl"));
    JSONObject dev = DownloadsRelease.parseDev(manifest("1.0.191-dev", 1000191, SHA, 8476));
    assertEquals("1.0.191-dev", dev.getString("versionName"));
    assertEquals(DownloadsRelease.DEV_APK, dev.getString("apkUrl"));
  }

  @Test
  public void releaseRejectsLooseTypesAndOutOfRangeValues() throws Exception {
    // Each entry breaks one rule: versionCode 0 or 2,100,000,001, sizeBytes 262,144,001, or a
    // versionName of "1.0.191-dev" or "v1.0" for the release channel.
    for (JSONObject bad : new JSONObject[] {
        manifest("1.0.191", 5.0, SHA, 1),                  // a whole double is not an integer
        manifest("1.0.191", 1, SHA, "5"),                  // nor is a string
        manifest("1.0.191", 0, SHA, 1),
        manifest("1.0.191", 2_100_000_001L, SHA, 1),
        manifest("1.0.191", 1, SHA.toUpperCase(), 1),
        manifest("1.0.191", 1, SHA, 262_144_001L),
        manifest("1.0.191-dev", 1, SHA, 1),
        manifest("v1.0", 1, SHA, 1)}) {
      // The manifest text is the assertion message, so a failing case names itself.
      assertThrows(bad.toString(), IOException.class, () -> DownloadsRelease.parse(bad));
    }
    // parseDev refuses a name without the dev suffix and a digest that is not 64 hex characters.
    assertThrows(IOException.class, () -> DownloadsRelease.parseDev(manifest("1.0.191", 1, SHA, 1)));
    assertThrows(IOException.class, () -> DownloadsRelease.parseDev(manifest("1.0.191-dev", 1, "x", 1)));
  }
}
