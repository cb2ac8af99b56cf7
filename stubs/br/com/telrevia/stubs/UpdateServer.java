// Stand-in for the update server behind https://updates.example/downloads/: an HTTPS server on this
// machine that serves a folder (version.json and app.apk, and the DEV channel under dev/). The JVM
// finds it through settings, not code: -Djdk.net.hosts.file=stubs/update-server/hosts maps
// updates.example to 127.0.0.1 (and the DEV build's map-tile host, so no test leaves the machine),
// and -Djavax.net.ssl.trustStore=stubs/update-server/trust.p12 trusts
// its certificate (alias "tls" of update-server.p12). publish() signs a release with the key
// "release" of the same file, the certificate that the start gives the installed app.
package br.com.telrevia.stubs;

import com.android.apksig.ApkSigner;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collections;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class UpdateServer implements AutoCloseable {
  private static final char[] PASSWORD = "fielder-stand-in".toCharArray();
  private final HttpsServer server;

  public static KeyStore keys() throws Exception {
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (FileInputStream input = new FileInputStream(
        Paths.get("stubs", "update-server", "update-server.p12").toFile())) {
      store.load(input, PASSWORD);
    }
    return store;
  }

  public static X509Certificate releaseCertificate() throws Exception {
    return (X509Certificate) keys().getCertificate("release");
  }

  /** Serves root/ at https://updates.example/downloads/ on 127.0.0.1:port; only GET of existing files. */
  public UpdateServer(Path root, int port) throws Exception {
    KeyStore tls = KeyStore.getInstance("PKCS12");
    tls.load(null, null);
    KeyStore all = keys();
    tls.setKeyEntry("tls", all.getKey("tls", PASSWORD), PASSWORD, all.getCertificateChain("tls"));
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(tls, PASSWORD);
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(keyManagers.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(context));
    Path base = root.toAbsolutePath().normalize();
    server.createContext("/downloads/", exchange -> {
      Path file = base.resolve(exchange.getRequestURI().getPath().substring("/downloads/".length())).normalize();
      if (!"GET".equals(exchange.getRequestMethod()) || !file.startsWith(base) || !Files.isRegularFile(file)) {
        exchange.sendResponseHeaders(404, -1);
        exchange.close();
        return;
      }
      byte[] body = Files.readAllBytes(file);
      exchange.getResponseHeaders().set("Content-Type",
          file.toString().endsWith(".json") ? "application/json" : "application/vnd.android.package-archive");
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream output = exchange.getResponseBody()) {
        output.write(body);
      }
    });
    server.start();
  }

  /**
   * Signs the unsigned APK with the release key into channel/app.apk and writes channel/version.json
   * naming its version, SHA-256 and size.
   */
  public static void publish(Path channel, File unsignedApk, String versionName, long versionCode) throws Exception {
    Files.createDirectories(channel);
    File apk = channel.resolve("app.apk").toFile();
    KeyStore store = keys();
    ApkSigner.SignerConfig signer = new ApkSigner.SignerConfig.Builder("release",
        (PrivateKey) store.getKey("release", PASSWORD),
        Collections.singletonList((X509Certificate) store.getCertificate("release"))).build();
    new ApkSigner.Builder(Collections.singletonList(signer))
        .setInputApk(unsignedApk).setOutputApk(apk).setMinSdkVersion(23).build().sign();
    byte[] body = Files.readAllBytes(apk.toPath());
    StringBuilder sha256 = new StringBuilder();
    for (byte value : MessageDigest.getInstance("SHA-256").digest(body)) sha256.append(String.format("%02x", value & 0xff));
    Files.write(channel.resolve("version.json"), new JSONObject()
        .put("versionName", versionName)
        .put("versionCode", versionCode)
        .put("sha256", sha256.toString())
        .put("sizeBytes", body.length)
        .toString().getBytes(StandardCharsets.UTF_8));
  }

  @Override
  public void close() {
    server.stop(0);
  }
}
