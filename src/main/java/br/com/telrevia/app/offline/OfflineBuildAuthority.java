/*
 * Reads the offline grant issuer and RSA public key from the app manifest's meta-data. The
 * remaining members return fixed values or do nothing.
 */
package br.com.telrevia.app.offline;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.getcapacitor.BridgeActivity;

import java.net.URI;
import java.security.PublicKey;

import org.json.JSONObject;

public final class OfflineBuildAuthority {
  private static String configuration(final Context context, final String key)
      throws Exception {
    final ApplicationInfo info = context.getPackageManager().getApplicationInfo(
        context.getPackageName(), PackageManager.GET_META_DATA);
    // An app with no meta-data bundle yields "", the same result as an absent key.
    if (info.metaData == null) return "";
    return info.metaData.getString(key, "");
  }

  public static String issuer(final Context context) throws Exception {
    final String value = configuration(context, "br.com.telrevia.OFFLINE_ISSUER");
    // An empty issuer is returned unchecked. A non-empty one must be https with a host and no
    // userinfo, fragment or query; URI.create throws IllegalArgumentException on malformed text.
    if (!value.isEmpty()) {
      final URI uri = URI.create(value);
      if (!"https".equals(uri.getScheme()) || uri.getHost() == null
          || uri.getUserInfo() != null || uri.getFragment() != null
          || uri.getQuery() != null) {
        throw OfflineGrant.failure("GRANT_ISSUER_CONFIGURATION_INVALID");
      }
    }
    return value;
  }

  public static PublicKey key(final Context context) throws Exception {
    // A missing key reads as "", for which OfflineGrant.publicKey returns null rather than
    // throwing.
    return OfflineGrant.publicKey(configuration(context,
        "br.com.telrevia.OFFLINE_PUBLIC_KEY"));
  }

  public static boolean legacyFixtureVault() {
    return false;
  }

  public static void registerFixtures(final BridgeActivity activity) { }

  public static JSONObject auditOpenedKey(
      final Context context,
      final NativeOfflineVault vault,
      final NativeOfflineVault.Scope scope,
      final byte[] encryptionKey) {
    return new JSONObject();
  }
}
