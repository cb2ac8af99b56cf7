/*
 * Lets the web layer check for, download, verify and launch installation of a newer APK of the
 * running app. Each of check, download and install runs its job on one background thread, and the
 * busy flag rejects a call that arrives while a job is still running there. The download job
 * fetches the channel's manifest, streams the APK into the cache and passes it to verify, which
 * checks size, SHA-256, APK signature, signer certificate, package name and version. offer is set
 * only after that check passes. install requires offer, rechecks it against a fresh manifest and
 * re-verifies the file, then hands off to the system installer once the offline plugin reports no
 * pending work. On failure, download and install delete the file, clear the offer and push an
 * offerChanged event.
 */
package br.com.telrevia.app;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import br.com.telrevia.app.offline.FielderOfflinePlugin;

import com.android.apksig.ApkVerifier;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

@CapacitorPlugin(name = "FielderApkUpdate")
public class ApkUpdatePlugin extends Plugin {
  /**
   * A single thread makes jobs run one at a time in submission order; it is shut down in
   * handleOnDestroy.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * True from the moment a call is accepted until its job returns; a second call in that window is
   * rejected, not queued.
   */
  private final AtomicBoolean busy = new AtomicBoolean();
  /**
   * Assigned when a download starts and deleted on failure, so a non-null value alone does not
   * mean the file was verified.
   */
  private File apk;
  // Offer whose APK was downloaded and verified; null until verification succeeds.
  private JSONObject offer;

  /**
   * The manifest source follows the package name; any other package ID throws, so check, download
   * and install all reject there.
   */
  private String channel() throws Exception {
    String packageName = getContext().getPackageName();
    if (packageName.equals("br.com.telrevia.app.devhomolog")) return "dev";
    if (packageName.equals("br.com.telrevia.app")) return "production";
    throw new IOException("Distribuição não suportada");
  }

  private PackageInfo installed() throws Exception {
    // The flag must match the field verify reads: signingInfo is filled only with
    // GET_SIGNING_CERTIFICATES (API 28+), signatures only with GET_SIGNATURES.
    int flags = Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
    return getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), flags);
  }

  private long code(PackageInfo info) {
    return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
  }

  private String hex(byte[] bytes) {
    StringBuilder builder = new StringBuilder();
    // `& 255` turns the signed byte into 0..255, so byte -1 becomes "ff" and byte 10 becomes "0a";
    // lower-case digits match the form DownloadsRelease accepts for sha256.
    for (byte value : bytes) builder.append(String.format("%02x", value & 255));
    return builder.toString();
  }

  /**
   * The constructor sends the request and fails unless the status is 200. The cast throws for a
   * non-HTTPS URL, and try-with-resources disconnects afterwards.
   */
  private static class HttpsURLConnectionHolder implements AutoCloseable {
    final HttpsURLConnection connection;

    HttpsURLConnectionHolder(String value) throws Exception {
      connection = (HttpsURLConnection) new URL(value).openConnection();
      // Redirects are not followed, so a 3xx reply fails the 200 check below.
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(10000);
      connection.setReadTimeout(10000);
      connection.setUseCaches(false);
      connection.setRequestProperty("Cache-Control", "no-cache, no-store");
      // close is never reached when the constructor throws, so the connection is disconnected here
      // before throwing.
      if (connection.getResponseCode() != 200) {
        connection.disconnect();
        throw new IOException("Download indisponível");
      }
    }

    @Override
    public void close() {
      connection.disconnect();
    }
  }

  private HttpsURLConnectionHolder open(String value) throws Exception {
    return new HttpsURLConnectionHolder(value);
  }

  private JSONObject offer() throws Exception {
    String base = channel().equals("production")
        ? DownloadsRelease.CATALOG
        : DownloadsRelease.DEV_CATALOG;
    // The millisecond timestamp gives each request a distinct URL, which together with the
    // no-cache header keeps a cached manifest from being returned.
    try (HttpsURLConnectionHolder holder = open(base + "?t=" + System.currentTimeMillis())) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      try (InputStream input = holder.connection.getInputStream()) {
        byte[] buffer = new byte[4096]; int read;
      while ((read = input.read(buffer)) != -1) {
        // Checked before writing, so the buffer never exceeds 32768 bytes: with 30720 bytes held
        // and 4096 just read, 34816 > 32768 and the read aborts.
        if (out.size() + read > 32768) throw new IOException("Manifesto excedido");
        out.write(buffer, 0, read);
      }
      }
      // The parse methods validate the fields and return a new object with apkUrl added; invalid
      // manifests throw.
      JSONObject object = new JSONObject(out.toString("UTF-8"));
      return channel().equals("production")
          ? DownloadsRelease.parse(object)
          : DownloadsRelease.parseDev(object);
    }
  }

  private void execute(PluginCall call, Runnable job) {
    // The flag is claimed atomically on the calling thread, so two near-simultaneous calls cannot
    // both start a job.
    if (!busy.compareAndSet(false, true)) {
      call.reject("Atualizador ocupado");
      return;
    }
    worker.execute(() -> {
      try {
        job.run();
      } finally {
        busy.set(false);
      }
    });
  }

  @PluginMethod
  public void check(PluginCall call) {
    execute(call, () -> {
      try {
        JSONObject remote = offer();
        // An offer is reported only when it is strictly newer: installed 1000190 with remote
        // 1000190 gives null; remote 1000191 returns the offer.
        call.resolve(new JSObject().put("installedCode", code(installed()))
            .put("offer", remote == null || remote.getLong("versionCode") <= code(installed()) ? JSONObject.NULL : remote));
      } catch (Exception ignored) {
        call.reject("Consulta de atualização indisponível");
      }
    });
  }

  private void verify(File file, JSONObject remote) throws Exception {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    // Size and hash are computed in one pass; a shorter or longer file fails the size check even
    // if the download ended early.
    long size = 0;
    try (InputStream input = new FileInputStream(file)) {
      byte[] buffer = new byte[65536]; int read;
      while ((read = input.read(buffer)) != -1) {
        size += read;
        digest.update(buffer, 0, read);
      }
    }
    if (size != remote.getLong("sizeBytes") || !hex(digest.digest()).equals(remote.getString("sha256"))) {
      throw new IOException("Hash divergente");
    }
    // The APK's signature must verify and name exactly one signer certificate.
    ApkVerifier.Result result = new ApkVerifier.Builder(file).build().verify();
    if (!result.isVerified() || result.getSignerCertificates().size() != 1) throw new IOException("Assinatura inválida");
    PackageInfo current = installed();
    // The new APK's signer must equal the installed app's single current signer, byte for byte; an
    // installed app reporting zero or several signers fails.
    Signature[] trusted = Build.VERSION.SDK_INT >= 28
        ? current.signingInfo.getApkContentsSigners()
        : current.signatures;
    if (trusted == null || trusted.length != 1 || !Arrays.equals(
        trusted[0].toByteArray(),
        result.getSignerCertificates().get(0).getEncoded()
    )) throw new IOException("Certificado incompatível");
    PackageManager pm = getContext().getPackageManager();
    // Reads the APK's manifest without installing it: same package, the exact offered version code
    // and name, newer than installed, and a minSdk this device meets.
    PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), 0);
    if (archive == null || !archive.packageName.equals(getContext().getPackageName())
        || code(archive) != remote.getLong("versionCode")
        || code(archive) <= code(current)
        || !archive.versionName.equals(remote.getString("versionName"))
        || archive.applicationInfo == null
        || archive.applicationInfo.minSdkVersion > Build.VERSION.SDK_INT) {
      throw new IOException("APK incompatível");
    }
  }

  @PluginMethod
  public void download(PluginCall call) {
    execute(call, () -> {
      try {
      JSONObject remote = offer();
      if (remote == null || remote.getLong("versionCode") <= code(installed())) {
        throw new IOException("Versão atualizada");
      }
      // The same cache file is overwritten on each download (append is false).
      File cache = new File(getContext().getCacheDir(), "apk-update");
      if (!cache.isDirectory() && !cache.mkdirs()) throw new IOException("Cache indisponível");
      apk = new File(cache, "update.apk");
      // Clearing the verified offer before the file is overwritten keeps install from using a
      // half-written APK.
      offer = null;
      // Appending the hash gives each release's APK its own URL, so a cache cannot serve an
      // earlier build under the same address.
      String source = remote.getString("apkUrl") + "?sha256=" + remote.getString("sha256");
      long started = System.currentTimeMillis();
      long lastProgressNotification = 0L;
      long size = 0;
      try (HttpsURLConnectionHolder holder = open(source); InputStream input = holder.connection.getInputStream();
          FileOutputStream output = new FileOutputStream(apk, false)) {
        byte[] buffer = new byte[65536]; int read;
        while ((read = input.read(buffer)) != -1) {
          size += read;
          // Aborts once more bytes arrive than announced or once 600000 ms have passed; the time
          // check runs only between reads, while the 10 s read timeout covers a stall.
          if (size > remote.getLong("sizeBytes") || System.currentTimeMillis() - started > 600000L) {
            throw new IOException("Download excedido");
          }
          output.write(buffer, 0, read);
          // At most one progress event per 250 ms; 5,242,880 of 20,971,520 bytes gives
          // (5242880*100/20971520) = 25 percent, and long math keeps size*100 from overflowing.
          if (System.currentTimeMillis() - lastProgressNotification > 250L) {
            lastProgressNotification = System.currentTimeMillis();
            notifyListeners("progress",
                new JSObject().put("percent", (int) (size * 100 / remote.getLong("sizeBytes"))));
          }
        }
        // Flushes the file to storage before it is verified and offered for install.
        output.getFD().sync();
      }
      verify(apk, remote);
      // Set only here, so install treats a non-null offer as proof of a completed, verified
      // download.
      offer = remote;
      call.resolve(new JSObject().put("versionName", remote.getString("versionName")).put("offer", remote));
      } catch (Exception ignored) {
        // Removes the partial or rejected file, then tells the web layer the current offer so its
        // state is refreshed.
        if (apk != null) apk.delete();
        offer = null;
        refreshOffer();
        call.reject("Não foi possível baixar ou validar o aplicativo. Tente novamente.");
      }
    });
  }

  /**
   * Sends the same installedCode/offer pair as check, but as an offerChanged event; failures are
   * ignored.
   */
  private void refreshOffer() {
    try {
      JSONObject remote = offer();
      notifyListeners("offerChanged", new JSObject().put("installedCode", code(installed()))
          .put("offer", remote == null || remote.getLong("versionCode") <= code(installed()) ? JSONObject.NULL : remote));
    } catch (Exception ignored) {
      /* A notificação é comodidade; a consulta manual continua disponível. */
    }
  }

  private void requireIdleForeground() throws Exception {
    // Installation proceeds only while the activity has window focus and the WebView is on one of
    // the three listed routes; otherwise the call rejects.
    Uri current = Uri.parse(bridge.getWebView().getUrl());
    String route = current.getPath();
    if (!getActivity().hasWindowFocus() || (!"/".equals(route)
        && !"/dashboard".equals(route) && !"/minha-rotina".equals(route))) {
      throw new IOException("Retorne à tela inicial");
    }
  }

  @PluginMethod
  public void install(PluginCall call) {
    execute(call, () -> {
      try {
        // Both fields live only in this plugin instance, so install needs a download completed by
        // the same instance.
        if (apk == null || offer == null) throw new IOException("Baixe novamente");
        JSONObject remote = offer();
        // If the published release changed since download (different hash or version code), the
        // old file is discarded through the catch below.
        if (remote == null || !remote.getString("sha256").equals(offer.getString("sha256"))
            || remote.getLong("versionCode") != offer.getLong("versionCode")) {
          throw new IOException("Oferta alterada");
        }
        // The cached file is re-read and checked again rather than assumed unchanged since
        // download.
        verify(apk, remote);
        // From API 26 the app needs the per-app unknown-sources permission; without it the
        // settings screen opens and the call resolves with permissionRequired true, leaving APK
        // and offer in place for a later install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            && !getContext().getPackageManager().canRequestPackageInstalls()) {
          runAfterOfflineDrain(call, () -> {
            try {
              requireIdleForeground();
              Intent permission = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                  Uri.parse("package:" + getContext().getPackageName()));
              getActivity().startActivity(permission);
              call.resolve(new JSObject().put("permissionRequired", true));
            } catch (Exception ignored) { call.reject("Permissão de instalação indisponível"); }
          });
          return;
        }
        // The authority must match a FileProvider declared for the package, or getUriForFile
        // throws and the catch discards the update.
        Uri uri = FileProvider.getUriForFile(
            getContext(), getContext().getPackageName() + ".fileprovider", apk);
        // The installer starts only after the offline plugin reports its queue drained, and the
        // foreground check runs at that moment on the UI thread.
        runAfterOfflineDrain(call, () -> {
          try {
            requireIdleForeground();
            Intent view = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            getActivity().startActivity(view);
            call.resolve(new JSObject().put("permissionRequired", false));
          } catch (Exception ignored) { call.reject("Instalador indisponível"); }
        });
      } catch (Exception ignored) {
        if (apk != null) apk.delete();
        offer = null;
        refreshOffer();
        call.reject("Atualização indisponível. Consulte e baixe novamente.");
      }
    });
  }

  /**
   * Looks up the offline plugin instance; the first callback runs the action on the UI thread, the
   * second rejects because pending work remains, and a lookup or cast failure rejects too.
   */
  private void runAfterOfflineDrain(PluginCall call, Runnable action) {
    try {
      FielderOfflinePlugin offline = (FielderOfflinePlugin) bridge
          .getPlugin("FielderOffline").getInstance();
      offline.runWhenUpdateDrained(
          () -> getActivity().runOnUiThread(action),
          () -> call.reject("Sincronize todas as pendências antes de instalar"));
    } catch (Exception ignored) {
      call.reject("Não foi possível confirmar ausência de pendências");
    }
  }

  @Override
  protected void handleOnResume() {
    super.handleOnResume();
    // Resume is announced after the base class handles it, pause before, so the web layer hears
    // resume last and pause first.
    notifyListeners("resume", new JSObject());
  }

  @Override
  protected void handleOnPause() {
    notifyListeners("pause", new JSObject());
    super.handleOnPause();
  }

  @Override
  protected void handleOnDestroy() {
    // Stops the worker so no job keeps running after the plugin is destroyed.
    worker.shutdownNow();
    super.handleOnDestroy();
  }
}
