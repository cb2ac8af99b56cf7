// Stand-in for the portal's offline authorization (a sign-in service): it signs the challenge for a
// beginAuthorization result and, once the device's proof checks out against the device key, the
// grant. Its key pair is stubs/portal/portal-key.pem; the public half is the offlineAuthority key
// of res/raw/fielder_servers.json. From a command line it reads one JSON object and prints a token:
//   {"issuer": apiUrl, "begin": {...}}                                    -> challenge token
//   {"issuer": apiUrl, "begin": {...}, "challenge": token, "proof": {...},
//    "authorized": true, "permissions": ["..."]}                          -> grant token
package br.com.telrevia.stubs;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OfflinePortal {
  public static final String KID = "fielder-portal-offline-1";
  private static final String AUDIENCE = "fielder-mobile-offline-v2";
  private final String issuer;
  private final PrivateKey key;
  private final PublicKey publicKey;

  public OfflinePortal(String issuer) throws Exception {
    this.issuer = issuer;
    String pem = new String(Files.readAllBytes(Paths.get("stubs", "portal", "portal-key.pem")),
        StandardCharsets.US_ASCII).replaceAll("-----[A-Z ]+-----|\\s", "");
    key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
    RSAPrivateCrtKey parts = (RSAPrivateCrtKey) key;
    publicKey = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(parts.getModulus(), parts.getPublicExponent()));
  }

  /** The challenge for a beginAuthorization result: valid 300 s, bound to its nonce, user, portal and device. */
  public String challenge(JSONObject begin) throws Exception {
    long now = System.currentTimeMillis() / 1000L;
    return sign("fielder-offline-challenge+jwt", claims(begin, now).put("exp", now + 300L));
  }

  /**
   * Checks that the challenge is this portal's and that the proof is the device's signature of it,
   * then signs a 7-day grant, authorized with the permissions or revoked.
   */
  public String grant(JSONObject begin, String challenge, JSONObject proof, boolean authorized, JSONArray permissions)
      throws Exception {
    String[] parts = challenge.split("\\.");
    Signature check = Signature.getInstance("SHA256withRSA");
    check.initVerify(publicKey);
    check.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
    JSONObject claims = new JSONObject(new String(decode(parts[1]), StandardCharsets.UTF_8));
    if (!check.verify(decode(parts[2])) || !claims.getString("nonce").equals(begin.getString("nonce"))
        || !claims.getString("jti").equals(proof.getString("challengeId"))) {
      throw new IllegalArgumentException("challenge not issued for this authorization");
    }
    Signature device = Signature.getInstance("SHA256withRSA");
    device.initVerify(devicePublicKey(begin));
    device.update(challenge.getBytes(StandardCharsets.US_ASCII));
    if (!device.verify(decode(proof.getString("proof")))) throw new IllegalArgumentException("device proof invalid");
    long now = System.currentTimeMillis() / 1000L;
    return sign("fielder-offline-grant+jwt", claims(begin, now)
        .put("exp", now + 604_800L)
        .put("sid", UUID.randomUUID().toString())
        .put("authorized", authorized)
        .put("permissions", permissions));
  }

  private JSONObject claims(JSONObject begin, long now) throws Exception {
    byte[] device = MessageDigest.getInstance("SHA-256").digest(devicePublicKey(begin).getEncoded());
    StringBuilder deviceId = new StringBuilder();
    for (byte value : device) deviceId.append(String.format("%02x", value & 0xff));
    return new JSONObject()
        .put("v", 2)
        .put("iss", issuer)
        .put("aud", AUDIENCE)
        .put("sub", begin.getString("usuarioId"))
        .put("empresa_id", begin.getString("empresaId"))
        .put("device_id", deviceId.toString())
        .put("nonce", begin.getString("nonce"))
        .put("jti", UUID.randomUUID().toString())
        .put("iat", now);
  }

  private static PublicKey devicePublicKey(JSONObject begin) throws Exception {
    return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decode(begin.getString("devicePublicKey"))));
  }

  private String sign(String type, JSONObject payload) throws Exception {
    String header = encode(new JSONObject().put("alg", "RS256").put("typ", type).put("kid", KID).toString());
    String body = encode(payload.toString());
    Signature signature = Signature.getInstance("SHA256withRSA");
    signature.initSign(key);
    signature.update((header + "." + body).getBytes(StandardCharsets.US_ASCII));
    return header + "." + body + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(signature.sign());
  }

  private static String encode(String value) {
    return Base64.getUrlEncoder().withoutPadding().encodeToString(value.getBytes(StandardCharsets.UTF_8));
  }

  private static byte[] decode(String value) {
    return Base64.getUrlDecoder().decode(value);
  }

  public static void main(String[] args) throws Exception {
    InputStream input = System.in;
    JSONObject request = new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8));
    OfflinePortal portal = new OfflinePortal(request.getString("issuer"));
    JSONObject begin = request.getJSONObject("begin");
    System.out.println(!request.has("challenge") ? portal.challenge(begin) : portal.grant(begin,
        request.getString("challenge"), request.getJSONObject("proof"), request.optBoolean("authorized", true),
        request.optJSONArray("permissions") == null ? new JSONArray() : request.getJSONArray("permissions")));
  }
}
