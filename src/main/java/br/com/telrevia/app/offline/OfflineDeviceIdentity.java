/*
 * Keeps an RSA signing key in AndroidKeyStore and anchors the SHA-256 fingerprint of its public
 * key in the sealed file device.sealed. publicKey is the only path that can create the key and the
 * anchor. id and prove require both to exist already and to match, so a lost or replaced key fails
 * with DEVICE_KEY_UNAVAILABLE_DATA_PRESERVED instead of enrolling again.
 */
package br.com.telrevia.app.offline;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;

import org.json.JSONObject;

final class OfflineDeviceIdentity {
  private static final String ALIAS = "fielder.offline.v2.device-proof";
  private final NativeKeyCustody custody;
  private final KeyStore store;
  OfflineDeviceIdentity(final NativeKeyCustody custody) throws Exception {
    this.custody = custody;
    store = KeyStore.getInstance("AndroidKeyStore");
    store.load(null);
  }
  /**
   * With create true, a key is generated only when neither the alias nor the anchor exists. A
   * missing key with an anchor present always throws, so a new key never replaces an anchored one.
   */
  private void require(final boolean create) throws Exception {
    if (!store.containsAlias(ALIAS)) {
      if (!create || custody.exists("device.sealed")) {
        throw OfflineGrant.failure("DEVICE_KEY_UNAVAILABLE_DATA_PRESERVED");
      }
      final KeyPairGenerator generator = KeyPairGenerator.getInstance(
          KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
      generator.initialize(new KeyGenParameterSpec.Builder(ALIAS,
          KeyProperties.PURPOSE_SIGN)
          .setKeySize(2048)
          .setDigests(KeyProperties.DIGEST_SHA256)
          .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
          .build());
      generator.generateKeyPair();
    }
    // Whether the key was just made or already present, its fingerprint must equal the anchor, or
    // becomes the anchor when first created.
    final String observed = fingerprint();
    if (custody.exists("device.sealed")) {
      final String anchored = custody.read("device.sealed").getString("device");
      if (!observed.equals(anchored)) {
        throw OfflineGrant.failure("DEVICE_KEY_UNAVAILABLE_DATA_PRESERVED");
      }
    } else if (create) {
      custody.write("device.sealed", new JSONObject().put("device", observed));
    } else {
      throw OfflineGrant.failure("DEVICE_KEY_UNAVAILABLE_DATA_PRESERVED");
    }
  }
  private String fingerprint() throws Exception {
    final byte[] digest = MessageDigest.getInstance("SHA-256")
        .digest(store.getCertificate(ALIAS).getPublicKey().getEncoded());
    final StringBuilder builder = new StringBuilder();
    // 32 digest bytes become 64 lowercase hex characters, the same form OfflineGrant requires for
    // device_id.
    for (byte value : digest) builder.append(String.format("%02x", value & 0xff));
    return builder.toString();
  }
  String id() throws Exception { require(false); return fingerprint(); }
  String publicKey() throws Exception {
    require(true);
    return OfflineGrant.encode(
        store.getCertificate(ALIAS).getPublicKey().getEncoded());
  }
  /**
   * Returns a base64url SHA256withRSA signature over the challenge's US-ASCII bytes; this fails
   * unless an anchored key already exists.
   */
  String prove(final String challenge) throws Exception {
    require(false);
    final Signature signature = Signature.getInstance("SHA256withRSA");
    signature.initSign(
        (PrivateKey) store.getKey(ALIAS, null));
    signature.update(challenge.getBytes(StandardCharsets.US_ASCII));
    return OfflineGrant.encode(signature.sign());
  }
}
