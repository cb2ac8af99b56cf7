package br.com.telrevia.app.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.WebChromeClient;

import androidx.biometric.BiometricPrompt;
import androidx.biometric.BiometricViewModel;
import androidx.core.content.FileProvider;
import androidx.lifecycle.ViewModelProvider;
import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestWorkerBuilder;

import br.com.telrevia.app.MainActivity;
import br.com.telrevia.app.offline.FielderBackgroundSyncWorker;
import br.com.telrevia.app.offline.FielderFirebaseMessagingService;
import br.com.telrevia.stubs.DeviceKeyStore;
import br.com.telrevia.stubs.UpdateServer;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;
import com.google.firebase.messaging.RemoteMessage;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start: launches the app under Robolectric as Android does (FielderApplication, then
 * MainActivity), on a phone with a secure lock screen, a boot count, a WebView and the device
 * keystore stand-in; then reads one JSON object a line and prints one JSON line for every answer.
 * A line is either a plugin call as the web page makes it ({"plugin", "method", "options"}) or the
 * phone's part ({"phone": "notificationTap" | "push" | "newToken" | "networkUp" | "networkDown" |
 * "authenticate" | "grantPermission" | "denyPermission" | "allowInstalls" | "cameraInput" | "takePhoto" |
 * "cancelCamera" | "back" | "background" | "foreground" | "backgroundSync"}). Window events, listener
 * events and the activities the app starts print as they come. A call that waits on the phone's user
 * (a permission request, the camera, the biometric prompt) does not hold up the next line; its answer
 * prints once the user has acted. Here the phone's clock runs with real time.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PhoneHost {
  private static final Pattern EVENT = Pattern.compile(
      "window\\.Capacitor\\.triggerEvent\\(\"([^\"]+)\", \"window\"(?:, (.*))?\\)", Pattern.DOTALL);
  public ActivityController<MainActivity> controller;
  public MainActivity activity;
  public Bridge bridge;
  /** Window events the app fired, oldest first. */
  public final List<JSONObject> events = new ArrayList<>();
  /** Answers to the page's listeners (addListener), oldest first. */
  public final List<JSONObject> listened = new java.util.concurrent.CopyOnWriteArrayList<>();
  /** What the page's camera-only file inputs received, oldest first (null when nothing was chosen). */
  public final List<Uri[]> chosen = new ArrayList<>();
  private final Map<String, JSONObject> answers = new ConcurrentHashMap<>();
  private final AtomicInteger callbacks = new AtomicInteger();
  private MessageHandler handler;
  private boolean printing;
  /** Activities started for a result (a permission dialog, the camera) that the user has not answered, oldest first. */
  private final List<Intent> awaitingUser = new ArrayList<>();
  /** In the console run, SystemClock.uptimeMillis() minus real milliseconds; the tests keep the clock still. */
  private Long realTimeOffset;

  /**
   * The phone before the app starts: keystore, then the application (which reads the catalog),
   * then the lock screen and biometrics, boot count, WebView and the installed app's release signer.
   */
  public static Application prepareDevice() throws Exception {
    DeviceKeyStore.install();
    Application application = RuntimeEnvironment.getApplication();
    // Android creates the manifest's providers with the process; Robolectric does not.
    Robolectric.setupContentProvider(InitializationProvider.class, "br.com.telrevia.app.androidx-startup");
    ProviderInfo files = application.getPackageManager().resolveContentProvider(
        "br.com.telrevia.app.fileprovider", PackageManager.GET_META_DATA);
    files.grantUriPermissions = true; // as the manifest says; Robolectric's parser drops it
    Robolectric.buildContentProvider(FileProvider.class).create(files);
    shadowOf((KeyguardManager) application.getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(true);
    ShadowBiometricManager biometrics = Shadow.extract(application.getSystemService(android.hardware.biometrics.BiometricManager.class));
    biometrics.setCanAuthenticate(true);
    Settings.Global.putInt(application.getContentResolver(), Settings.Global.BOOT_COUNT, 1);
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "131.0.6778.135";
    ShadowWebView.setCurrentWebViewPackage(webView);
    PackageInfo installed = shadowOf(application.getPackageManager())
        .getInternalMutablePackageInfo(application.getPackageName());
    installed.signingInfo = new SigningInfo();
    shadowOf(installed.signingInfo).setSignatures(
        new Signature[] { new Signature(UpdateServer.releaseCertificate().getEncoded()) });
    ResolveInfo camera = new ResolveInfo();
    camera.activityInfo = new ActivityInfo();
    camera.activityInfo.packageName = "com.example.camera";
    camera.activityInfo.name = "Camera";
    shadowOf(application.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    return application;
  }

  public void launch() throws Exception {
    launch(null);
  }

  /** Launches MainActivity with the intent that starts it (the launcher's when null). */
  public void launch(Intent intent) throws Exception {
    prepareDevice();
    HostShadows.SCRIPTS.clear();
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    activity = controller.get();
    bridge = activity.getBridge();
    // As on a phone once the page has loaded: the window has focus, and the WebView reports the
    // page's address as Chromium normalises it, with the root path.
    controller.windowFocusChanged(true);
    bridge.getWebView().loadUrl(bridge.getWebView().getUrl() + "/");
    handler = new MessageHandler(bridge, bridge.getWebView(), null) {
      @Override
      public void sendResponseMessage(PluginCall call, PluginResult success, PluginResult error) {
        try {
          JSONObject line = new JSONObject().put("plugin", call.getPluginId()).put("method", call.getMethodName());
          if ("addListener".equals(call.getMethodName())) line.put("event", call.getString("eventName"));
          if (error != null) line.put("error", new JSONObject(error.toString()));
          else line.put("result", success == null ? new JSONObject() : new JSONObject(success.toString()));
          if ("addListener".equals(call.getMethodName())) listened.add(line);
          answers.putIfAbsent(call.getCallbackId(), line);
          print(line);
        } catch (Exception malformed) {
          throw new IllegalStateException(malformed);
        }
      }
    };
    settle();
  }

  /** A plugin call through the live bridge; waits for its answer (listeners get none). */
  public JSONObject call(String plugin, String method, JSONObject options) throws Exception {
    return call(plugin, method, options, false);
  }

  /** As call; with untilTheUserIsAsked, stops waiting (null) once the app waits on the phone's user. */
  private JSONObject call(String plugin, String method, JSONObject options, boolean untilTheUserIsAsked) throws Exception {
    String id = send(plugin, method, options);
    if ("addListener".equals(method)) {
      settle();
      return new JSONObject();
    }
    return await(id, untilTheUserIsAsked);
  }

  /** Makes the call and returns its callback id without waiting. */
  public String send(String plugin, String method, JSONObject options) throws Exception {
    String id = String.valueOf(callbacks.incrementAndGet());
    bridge.callPluginMethod(plugin, method, new PluginCall(handler, plugin, id, method, new JSObject(options.toString())));
    return id;
  }

  public JSONObject await(String id) throws Exception {
    return await(id, false);
  }

  /** Waits for the call's answer or, when untilTheUserIsAsked, until the app waits on the phone's user (null). */
  private JSONObject await(String id, boolean untilTheUserIsAsked) throws Exception {
    long deadline = System.currentTimeMillis() + 60_000L;
    int open = awaitingUser.size();
    while (!answers.containsKey(id)) {
      if (System.currentTimeMillis() > deadline) throw new IllegalStateException("no answer to call " + id);
      idleMainLooper();
      drainEvents();
      if (untilTheUserIsAsked && (awaitingUser.size() > open || promptShowing())) {
        settle();
        return null;
      }
      Thread.sleep(2);
    }
    settle();
    return answers.get(id);
  }

  private boolean promptShowing() throws Exception {
    Method showing = BiometricViewModel.class.getDeclaredMethod("isPromptShowing");
    showing.setAccessible(true);
    return (Boolean) showing.invoke(new ViewModelProvider(activity).get(BiometricViewModel.class));
  }

  /** Runs the main looper's due tasks; in the console run, first moves the phone's clock to real time. */
  private void idleMainLooper() {
    long behind = realTimeOffset == null ? 0 : realTimeOffset + System.nanoTime() / 1_000_000L - SystemClock.uptimeMillis();
    if (behind > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(behind));
    else shadowOf(Looper.getMainLooper()).idle();
  }

  public JSONObject call(String plugin, String method) throws Exception {
    return call(plugin, method, new JSONObject());
  }

  /** Runs the main looper until it has stayed idle for a moment, so posted work has finished. */
  public void settle() throws Exception {
    for (int quiet = 0; quiet < 25; ) {
      idleMainLooper();
      quiet = drainEvents() ? 0 : quiet + 1;
      Thread.sleep(4);
    }
  }

  private boolean drainEvents() throws Exception {
    boolean any = false;
    // Robolectric lists every start, newest first; those with a request code wait on the user.
    int at = awaitingUser.size();
    ShadowActivity.IntentForResult forResult;
    while ((forResult = shadowOf(activity).getNextStartedActivityForResult()) != null) {
      if (forResult.requestCode >= 0) awaitingUser.add(at, forResult.intent);
    }
    if (printing) {
      for (Intent started; (started = shadowOf(activity.getApplication()).getNextStartedActivity()) != null; ) {
        String[] permissions = started.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        print(new JSONObject().put("started", new JSONObject().put("action", started.getAction())
            .put("data", started.getDataString()).put("type", started.getType())
            .put("permissions", permissions == null ? null : new JSONArray(Arrays.asList(permissions)))));
      }
    }
    for (Iterator<String> scripts = HostShadows.SCRIPTS.iterator(); scripts.hasNext(); ) {
      Matcher event = EVENT.matcher(scripts.next());
      scripts.remove();
      any = true;
      if (!event.matches()) continue;
      JSONObject line = new JSONObject().put("event", event.group(1))
          .put("detail", event.group(2) == null ? JSONObject.NULL : new JSONObject(event.group(2)));
      events.add(line);
      print(line);
    }
    return any;
  }

  private synchronized void print(JSONObject line) {
    if (printing) System.out.println(line);
  }

  public void notificationTap(String route) throws Exception {
    controller.newIntent(new Intent(activity, MainActivity.class).putExtra("fielder_notification_route", route));
    settle();
  }

  public void push(String sender, Map<String, String> data) throws Exception {
    Bundle bundle = new Bundle();
    bundle.putString("from", sender);
    for (Map.Entry<String, String> entry : data.entrySet()) bundle.putString(entry.getKey(), entry.getValue());
    Robolectric.setupService(FielderFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(bundle));
    settle();
  }

  public void newToken(String fid) throws Exception {
    Robolectric.setupService(FielderFirebaseMessagingService.class).onRegistered(fid);
    settle();
  }

  /** The default network comes up validated (true) or is lost (false). */
  public void network(boolean up) throws Exception {
    ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    Network network = manager.getActiveNetwork();
    NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) {
      if (up) {
        callback.onAvailable(network);
        callback.onCapabilitiesChanged(network, capabilities);
      } else {
        callback.onLost(network);
      }
    }
    settle();
  }

  /** The user passes the biometric prompt that the app shows (androidx keeps it in its view model). */
  public void authenticate() throws Exception {
    BiometricViewModel prompt = new ViewModelProvider(activity).get(BiometricViewModel.class);
    Method crypto = BiometricViewModel.class.getDeclaredMethod("getCryptoObject");
    Method result = BiometricViewModel.class.getDeclaredMethod("setAuthenticationResult", BiometricPrompt.AuthenticationResult.class);
    Constructor<BiometricPrompt.AuthenticationResult> success = BiometricPrompt.AuthenticationResult.class
        .getDeclaredConstructor(BiometricPrompt.CryptoObject.class, int.class);
    crypto.setAccessible(true);
    result.setAccessible(true);
    success.setAccessible(true);
    result.invoke(prompt, success.newInstance(crypto.invoke(prompt), BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC));
    settle();
  }

  /** The app's activity for result with this action, as the user answers it. */
  private Intent openForResult(String action) {
    for (Intent open : awaitingUser) {
      if (action.equals(open.getAction())) {
        awaitingUser.remove(open);
        return open;
      }
    }
    throw new IllegalStateException("nothing open: " + action);
  }

  /** The user answers the permission dialog that the app waits on; Android returns the answer as its result. */
  public void answerPermissions(boolean grant) throws Exception {
    Intent dialog = openForResult(PackageManager.ACTION_REQUEST_PERMISSIONS);
    String[] permissions = dialog.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
    if (grant) shadowOf(activity.getApplication()).grantPermissions(permissions);
    else shadowOf(activity.getApplication()).denyPermissions(permissions);
    int[] results = new int[permissions.length];
    Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
    shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, new Intent()
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    settle();
  }

  /** The user allows installs from this app ("install unknown apps"). */
  public void allowInstalls() {
    shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
  }

  /** The page uses a camera-only file input; what its callback receives goes to chosen. */
  public boolean cameraInput() throws Exception {
    boolean shown = shadowOf(bridge.getWebView()).getWebChromeClient().onShowFileChooser(bridge.getWebView(), value -> {
      chosen.add(value);
      JSONArray uris = new JSONArray();
      for (Uri uri : value == null ? new Uri[0] : value) uris.put(uri.toString());
      try {
        print(new JSONObject().put("page", "fileChooser").put("received", value == null ? JSONObject.NULL : uris));
      } catch (Exception malformed) {
        throw new IllegalStateException(malformed);
      }
    }, new CameraInput());
    settle();
    return shown;
  }

  /** The camera app takes a photo of these bytes, written through the URI the app gave it, or is cancelled (null). */
  public void camera(byte[] photo) throws Exception {
    Intent camera = openForResult(MediaStore.ACTION_IMAGE_CAPTURE);
    if (photo != null) {
      try (OutputStream file = activity.getContentResolver().openOutputStream(
          camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class))) {
        file.write(photo);
      }
    }
    shadowOf(activity).receiveResult(camera, photo == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, null);
    settle();
  }

  /** The page's file input that accepts images and asks for capture. */
  static final class CameraInput extends WebChromeClient.FileChooserParams {
    @Override public int getMode() { return MODE_OPEN; }
    @Override public String[] getAcceptTypes() { return new String[] { "image/*" }; }
    @Override public boolean isCaptureEnabled() { return true; }
    @Override public CharSequence getTitle() { return null; }
    @Override public String getFilenameHint() { return null; }
    @Override public Intent createIntent() { return null; }
  }

  public void back() throws Exception {
    activity.getOnBackPressedDispatcher().onBackPressed();
    settle();
  }

  public void background() throws Exception {
    controller.pause().stop();
    settle();
  }

  public void foreground() throws Exception {
    controller.restart().resume();
    settle();
  }

  /** What the job scheduler does when the periodic sync is due: runs the worker, if it is scheduled. */
  public boolean backgroundSync() throws Exception {
    for (WorkInfo work : WorkManager.getInstance(activity).getWorkInfosForUniqueWork(
        FielderBackgroundSyncWorker.UNIQUE_WORK_NAME).get()) {
      if (work.getState() == WorkInfo.State.ENQUEUED) {
        TestWorkerBuilder.from(activity, FielderBackgroundSyncWorker.class, Executors.newSingleThreadExecutor())
            .build().doWork();
        settle();
        return true;
      }
    }
    return false;
  }

  @Test
  public void run() throws Exception {
    Path updates = Paths.get("target", "update-server", "downloads");
    UpdateServer.publish(updates, new File("target/update-server/unsigned.apk"), "1.0.191", 1000191L);
    try (UpdateServer server = new UpdateServer(updates, 443)) {
      launch();
      printing = true;
      realTimeOffset = SystemClock.uptimeMillis() - System.nanoTime() / 1_000_000L;
      BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
      for (String text; (text = input.readLine()) != null; ) {
        if (text.trim().isEmpty()) continue;
        try {
          settle(); // the phone's clock catches up with the time spent waiting for the line
          JSONObject line = new JSONObject(text);
          if (line.has("plugin")) {
            call(line.getString("plugin"), line.getString("method"),
                line.optJSONObject("options") == null ? new JSONObject() : line.getJSONObject("options"), true);
            continue;
          }
          String phone = line.getString("phone");
          if (phone.equals("notificationTap")) notificationTap(line.getString("route"));
          else if (phone.equals("push")) push(line.getString("from"), strings(line.getJSONObject("data")));
          else if (phone.equals("newToken")) newToken(line.getString("token"));
          else if (phone.equals("networkUp")) network(true);
          else if (phone.equals("networkDown")) network(false);
          else if (phone.equals("authenticate")) authenticate();
          else if (phone.equals("grantPermission")) answerPermissions(true);
          else if (phone.equals("denyPermission")) answerPermissions(false);
          else if (phone.equals("allowInstalls")) allowInstalls();
          else if (phone.equals("cameraInput")) cameraInput();
          else if (phone.equals("takePhoto")) camera(Base64.decode(line.getString("base64"), Base64.DEFAULT));
          else if (phone.equals("cancelCamera")) camera(null);
          else if (phone.equals("back")) back();
          else if (phone.equals("background")) background();
          else if (phone.equals("foreground")) foreground();
          else if (phone.equals("backgroundSync")) print(new JSONObject().put("phone", phone).put("ran", backgroundSync()));
          else throw new IllegalArgumentException("unknown phone action " + phone);
          if (!phone.equals("backgroundSync")) print(new JSONObject().put("phone", phone).put("done", true));
        } catch (Exception error) {
          print(new JSONObject().put("input", text).put("failure", String.valueOf(error)));
        }
      }
    }
  }

  private static Map<String, String> strings(JSONObject object) throws Exception {
    Map<String, String> values = new java.util.LinkedHashMap<>();
    for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
      String key = keys.next();
      values.put(key, object.get(key) instanceof String ? object.getString(key) : object.get(key).toString());
    }
    return values;
  }

  public static void main(String[] args) {
    Result result = new JUnitCore().run(Request.method(PhoneHost.class, "run"));
    for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
    System.exit(result.wasSuccessful() ? 0 : 1);
  }
}
