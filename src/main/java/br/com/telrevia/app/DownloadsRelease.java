/*
 * Turns a downloaded release manifest into the offer object ApkUpdatePlugin uses, after checking
 * field types and ranges. parse takes production version names; parseDev requires a "-dev" suffix,
 * validates the rest the same way and keeps the suffix in the returned versionName. Both copy only
 * the four checked fields and add the channel's fixed APK location, so the manifest cannot choose
 * where the APK comes from.
 */
package br.com.telrevia.app;

import java.io.IOException;

import org.json.JSONObject;

public final class DownloadsRelease {
  public static final String CATALOG = "https://updates.example/downloads/version.json";
  public static final String APK = "https://updates.example/downloads/app.apk";
  public static final String DEV_CATALOG =
      "https://updates.example/downloads/dev/version.json";
  public static final String DEV_APK =
      "https://updates.example/downloads/dev/app.apk";

  private DownloadsRelease() {}

  public static JSONObject parse(JSONObject manifest) throws Exception {
    validate(
        manifest.get("versionName"),
        manifest.get("versionCode"),
        manifest.get("sha256"),
        manifest.get("sizeBytes")
    );
    return new JSONObject()
        .put("versionName", manifest.get("versionName"))
        .put("versionCode", manifest.get("versionCode"))
        .put("sha256", manifest.get("sha256"))
        .put("sizeBytes", manifest.get("sizeBytes"))
        .put("apkUrl", APK);
  }

  public static JSONObject parseDev(JSONObject manifest) throws Exception {
    Object version = manifest.get("versionName");
    // Accepts names such as "1.0.191-dev"; a missing suffix or a non-string value throws.
    if (!(version instanceof String) || !((String) version).matches(
        "[0-9]+\\.[0-9]+\\.[0-9]+-dev"
    )) throw new IOException("Release DEV incompatível");
    // Strip the "-dev" suffix so the remaining version follows the release format.
    String stable = ((String) version).substring(0, ((String) version).length() - 4);
    // With "1.0.191-dev" the checked value is "1.0.191", while the returned object keeps
    // "1.0.191-dev" for comparison with the APK's own versionName.
    validate(stable, manifest.get("versionCode"), manifest.get("sha256"), manifest.get("sizeBytes"));
    return new JSONObject()
        .put("versionName", version)
        .put("versionCode", manifest.get("versionCode"))
        .put("sha256", manifest.get("sha256"))
        .put("sizeBytes", manifest.get("sizeBytes"))
        .put("apkUrl", DEV_APK);
  }

  public static void validate(Object versionName, Object versionCode,
      Object sha256, Object sizeBytes) throws IOException {
    // versionName must be three dot-separated digit groups, versionCode 1..2,100,000,000, sha256
    // 64 lower-case hex digits, sizeBytes 1..262,144,000.
    if (!(versionName instanceof String) || !((String) versionName).matches("[0-9]+\\.[0-9]+\\.[0-9]+")
        || !integer(versionCode, 2_100_000_000L)
        || !(sha256 instanceof String) || !((String) sha256).matches("[a-f0-9]{64}")
        || !integer(sizeBytes, 262_144_000L)) throw new IOException("Release incompatível");
  }

  private static boolean integer(Object value, long max) {
    // JSON integers arrive as Integer or Long; a fraction or a quoted number is rejected.
    if (!(value instanceof Integer) && !(value instanceof Long)) return false;
    long number = ((Number) value).longValue();
    // Zero and negative values fail, as does anything over the given maximum.
    return number > 0 && number <= max;
  }
}
