/*
 * Tests OfflineGrant token verification and offline time checks, and the validation
 * NativeServerCatalog and NativeFirebaseCatalog apply to the bundled JSON resources. @Before
 * installs DeviceKeyStore and reads the portal's RSA private key from a PEM file under
 * stubs/portal. It takes the public key from the first server's offlineAuthority in the bundled
 * catalog, so the accepted case passes only if the file and the catalog hold one key pair. token
 * joins header, payload and signature, each encoded with OfflineGrant.encode. header and grant
 * give a valid baseline that each case changes in one field. Every refusal is an
 * IllegalStateException whose message is the error code compared.
 */
package br.com.telrevia.app.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.util.Base64;

import br.com.telrevia.app.R;
import br.com.telrevia.stubs.DeviceKeyStore;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.RuntimeEnvironment;

/** Grant and time checks, and the server and Firebase catalog validation the offline jobs rest on. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class GrantRulesTest {
  private static final String ISSUER = "https://api-host.example/fielder-api";
  private static final String KID = "fielder-portal-offline-1";
  private PrivateKey portal;
  private PublicKey portalPublic;

  @Before
  public void keys() throws Exception {
    DeviceKeyStore.install();
    // Removes the BEGIN/END armour lines and all whitespace, leaving the Base64 body of the PKCS#8
    // key.
    String pem = new String(Files.readAllBytes(Paths.get("stubs", "portal", "portal-key.pem")), StandardCharsets.US_ASCII)
        .replaceAll("-----[A-Z ]+-----|\\s", "");
    portal = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(pem, Base64.DEFAULT)));
    portalPublic = OfflineGrant.publicKey(servers().getJSONArray("servers").getJSONObject(0)
        .getJSONObject("offlineAuthority").getString("publicKey"));
  }

  /**
   * The SHA256withRSA signature covers the ASCII bytes of "header.payload", the same text the
   * token carries before its last dot.
   */
  private String token(JSONObject header, JSONObject payload, PrivateKey key) throws Exception {
    String body = OfflineGrant.encode(header.toString().getBytes(StandardCharsets.UTF_8)) + "."
        + OfflineGrant.encode(payload.toString().getBytes(StandardCharsets.UTF_8));
    Signature signature = Signature.getInstance("SHA256withRSA");
    signature.initSign(key);
    signature.update(body.getBytes(StandardCharsets.US_ASCII));
    return body + "." + OfflineGrant.encode(signature.sign());
  }

  private static JSONObject header() throws Exception {
    return new JSONObject().put("alg", "RS256").put("typ", "fielder-offline-grant+jwt").put("kid", KID);
  }

  private static JSONObject grant() throws Exception {
    // Baseline claims: version 2, this issuer, the grant audience, a 64-character lowercase hex
    // device id, and exp exactly VALIDITY_SECONDS after an iat of 1,000.
    return new JSONObject().put("v", 2).put("iss", ISSUER).put("aud", OfflineGrant.AUDIENCE).put("sub", "user-1")
        .put("empresa_id", "portal-1").put("sid", "s").put("nonce", "n").put("jti", "j")
        .put("device_id", "ab".repeat(32)).put("iat", 1_000L).put("exp", 1_000L + OfflineGrant.VALIDITY_SECONDS)
        .put("authorized", true).put("permissions", new JSONArray().put("EXECUCOES_LER"));
  }

  private String failure(JSONObject header, JSONObject payload, PrivateKey key) throws Exception {
    String token = token(header, payload, key);
    // The throwing call must be an IllegalStateException; its message is returned so the caller
    // can compare codes.
    return assertThrows(IllegalStateException.class, () -> OfflineGrant.verify(token, ISSUER, portalPublic, KID)).getMessage();
  }

  @Test
  public void grantIsAcceptedOnlyAsSignedForThisIssuerKidAndLifetime() throws Exception {
    assertEquals("user-1", OfflineGrant.verify(token(header(), grant(), portal), ISSUER, portalPublic, KID).user);
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    // A freshly generated 2048-bit key yields a well-formed token whose signature does not match
    // the portal key.
    assertEquals("GRANT_SIGNATURE_INVALID", failure(header(), grant(), generator.generateKeyPair().getPrivate()));
    assertEquals("GRANT_HEADER_INVALID", failure(header().put("typ", "fielder-offline-challenge+jwt"), grant(), portal));
    // An extra jku header is refused as well, not only a wrong typ.
    assertEquals("GRANT_HEADER_INVALID", failure(header().put("jku", "https://elsewhere.example"), grant(), portal));
    assertEquals("GRANT_KID_INVALID", failure(header().put("kid", "other"), grant(), portal));
    assertEquals("GRANT_ISSUER_INVALID", failure(header(), grant().put("iss", "https://elsewhere.example"), portal));
    // exp one second past the baseline lifetime is refused.
    assertEquals("GRANT_LIFETIME_INVALID", failure(header(), grant().put("exp", 1_001L + OfflineGrant.VALIDITY_SECONDS), portal));
    // Claims are type-checked: a fractional iat, a string "true" for authorized and an uppercase
    // device id each fail with their own code.
    assertEquals("GRANT_TIME_INVALID", failure(header(), grant().put("iat", 1.5), portal));
    assertEquals("GRANT_PERMISSIONS_INVALID", failure(header(), grant().put("permissions", new JSONArray()), portal));
    assertEquals("GRANT_FIELD_INVALID", failure(header(), grant().put("authorized", "true"), portal));
    assertEquals("GRANT_DEVICE_INVALID", failure(header(), grant().put("device_id", "AB".repeat(32)), portal));
    // An empty issuer reports missing configuration rather than an issuer mismatch.
    assertEquals("SERVER_AUTHORIZATION_NOT_CONFIGURED", assertThrows(IllegalStateException.class,
        () -> OfflineGrant.verify(token(header(), grant(), portal), "", portalPublic, KID)).getMessage());
  }

  @Test
  public void offlineTimeRefusesRebootsRollbacksAndTheEighthDay() throws Exception {
    // Anchor: elapsed 1,000 ms at the anchor, last check at elapsed 5,000 ms and wall time
    // 1,000,000 ms, boot count 3. The accepted call moves elapsed forward to 6,000 on the same
    // boot, with the wall clock 119,000 ms behind the last reading.
    JSONObject anchor = new JSONObject().put("anchorElapsed", 1_000L).put("lastElapsed", 5_000L)
        .put("lastWall", 1_000_000L).put("boot", 3);
    OfflineGrant.validateTime(anchor, 6_000L, 1_000_000L - 119_000L, 3);
    String[] untrusted = new String[4];
    // Untrusted: boot 3 becomes 4; elapsed 4,000 falls below the last 5,000; the wall clock falls
    // 121,000 ms behind, past the 119,000 that passed above; boot -1.
    untrusted[0] = failure(() -> OfflineGrant.validateTime(anchor, 6_000L, 1_000_000L, 4));
    untrusted[1] = failure(() -> OfflineGrant.validateTime(anchor, 4_000L, 1_000_000L, 3));
    untrusted[2] = failure(() -> OfflineGrant.validateTime(anchor, 6_000L, 1_000_000L - 121_000L, 3));
    untrusted[3] = failure(() -> OfflineGrant.validateTime(anchor, 6_000L, 1_000_000L, -1));
    for (String code : untrusted) assertEquals("TIME_UNTRUSTED_REVALIDATE_ONLINE", code);
    // Elapsed 1,000 + 604,800,000 is exactly seven days of 86,400,000 ms after the anchor, and the
    // grant counts as expired.
    assertEquals("OFFLINE_AUTHORIZATION_EXPIRED",
        failure(() -> OfflineGrant.validateTime(anchor, 1_000L + 604_800_000L, 2_000_000L, 3)));
  }

  /**
   * Lets lambdas that throw checked exceptions feed assertThrows.
   */
  private interface Check { void run() throws Exception; }

  private static String failure(Check check) {
    return assertThrows(IllegalStateException.class, check::run).getMessage();
  }

  /**
   * Reads fielder_servers anew on each call, so every case changes its own copy.
   */
  private static JSONObject servers() throws Exception {
    return new JSONObject(new String(RuntimeEnvironment.getApplication().getResources()
        .openRawResource(R.raw.fielder_servers).readAllBytes(), StandardCharsets.UTF_8));
  }

  /**
   * The first server in the list is treated as the production entry.
   */
  private static JSONObject prod(JSONObject catalog) throws Exception {
    return catalog.getJSONArray("servers").getJSONObject(0);
  }

  @Test
  public void serverCatalogRejectsAnyUntrustedEntry() throws Exception {
    // The unchanged catalog must construct without error.
    new NativeServerCatalog(RuntimeEnvironment.getApplication(), servers());
    // Six copies, each broken once: a different issuer, DEV as default, trailing slashes on apiUrl
    // and issuer, a duplicate id, a 1024-bit RSA key, and schemaVersion 2.
    JSONObject[] bad = {servers(), servers(), servers(), servers(), servers(), servers()};
    prod(bad[0]).getJSONObject("offlineAuthority").put("issuer", "https://api-host.example/other");
    bad[1].put("defaultServerId", "fielder-dev");
    prod(bad[2]).put("apiUrl", "https://api-host.example/fielder-api/").getJSONObject("offlineAuthority")
        .put("issuer", "https://api-host.example/fielder-api/");
    bad[3].getJSONArray("servers").getJSONObject(1).put("id", "fielder-prod");
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(1024);
    prod(bad[4]).getJSONObject("offlineAuthority").put("publicKey",
        Base64.encodeToString(generator.generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP));
    bad[5].put("schemaVersion", 2);
    for (JSONObject catalog : bad) {
      assertEquals("SERVER_CATALOG_INVALID",
          failure(() -> new NativeServerCatalog(RuntimeEnvironment.getApplication(), catalog)));
    }
    JSONObject plain = servers();
    // A plain http web address fails with its own code, not the generic catalog code.
    prod(plain).put("webUrl", "http://app-host.example");
    assertEquals("SERVER_ADDRESS_NOT_TRUSTED", failure(() -> new NativeServerCatalog(RuntimeEnvironment.getApplication(), plain)));
  }

  @Test
  public void firebaseCatalogPinsProjectsPackageAndBuild() throws Exception {
    JSONObject catalog = new JSONObject(new String(RuntimeEnvironment.getApplication().getResources()
        .openRawResource(R.raw.fielder_firebase).readAllBytes(), StandardCharsets.UTF_8));
    // A non-dev build with the production package resolves the DEV entry to its sender id.
    assertEquals("DEV_FIREBASE_SENDER_ID",
        new NativeFirebaseCatalog(catalog, false, NativeFirebaseCatalog.PROD_PACKAGE).forServer("fielder-dev").senderId);
    // The dev flag with the production package is refused. The homologation package in a non-dev
    // build is refused too.
    assertEquals("FIREBASE_PROD_FORBIDDEN_IN_DEV_BUILD",
        failure(() -> new NativeFirebaseCatalog(catalog, true, NativeFirebaseCatalog.PROD_PACKAGE)));
    assertEquals("FIREBASE_PACKAGE_MISMATCH",
        failure(() -> new NativeFirebaseCatalog(catalog, false, NativeFirebaseCatalog.DEV_HOMOLOG_PACKAGE)));
    JSONObject prodOnly = new JSONObject(catalog.toString());
    // A release catalog without the DEV entry is refused as incomplete; a changed production
    // projectId is refused as a mismatch.
    prodOnly.getJSONObject("entries").remove("fielder-dev");
    assertEquals("FIREBASE_RELEASE_CATALOG_INCOMPLETE",
        failure(() -> new NativeFirebaseCatalog(prodOnly, false, NativeFirebaseCatalog.PROD_PACKAGE)));
    JSONObject wrongProject = new JSONObject(catalog.toString());
    wrongProject.getJSONObject("entries").getJSONObject("fielder-prod").put("projectId", "other");
    assertEquals("FIREBASE_PROD_ENTRY_MISMATCH",
        failure(() -> new NativeFirebaseCatalog(wrongProject, false, NativeFirebaseCatalog.PROD_PACKAGE)));
    // With "configured" false the catalog constructs, and forServer returns null instead of
    // throwing.
    assertNull(new NativeFirebaseCatalog(catalog.put("configured", false), false, NativeFirebaseCatalog.PROD_PACKAGE)
        .forServer("fielder-prod"));
  }
}
