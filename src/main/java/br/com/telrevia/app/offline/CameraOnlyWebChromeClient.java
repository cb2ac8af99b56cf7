/*
 * Replaces the WebView file chooser for image capture requests. It asks for the camera permission
 * if needed, then launches the system camera to write into a new cache file shared through a
 * FileProvider URI. That URI goes back to the page's callback, or null on cancel or failure. Only
 * one request is served at a time, held in pending together with temporary and output. Before
 * launch, the capture file's name is persisted as an in-flight marker, so a capture whose result
 * never arrives can be swept on the next request, on construction, or when a result comes back
 * with no request waiting. Other chooser requests go to the Capacitor default.
 */
package br.com.telrevia.app.offline;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebChromeClient;

import java.io.File;
import java.util.Arrays;

public final class CameraOnlyWebChromeClient extends BridgeWebChromeClient {
    /**
     * Persistence for the name of the one capture file currently handed to the camera; a null from
     * get means there is no marker.
     */
    static interface InFlightStore {
        String get();
        void set(String captureName);
        void clear();
    }

    private static final String INFLIGHT_PREFS = "fielder_camera_inflight_v1";
    private static final String INFLIGHT_KEY = "capture_name";

    private final Bridge bridge;
    private final ActivityResultLauncher<String> permission;
    private final ActivityResultLauncher<Intent> camera;
    private final InFlightStore inFlightStore;
    /**
     * Callback of the chooser request being served; while it is non-null a capture is in progress
     * and further camera requests are refused.
     */
    private ValueCallback<Uri[]> pending;
    /**
     * Cache file the camera writes into, with output as its content URI given to the camera and
     * returned to the page; both are reset together after every outcome.
     */
    private File temporary;
    private Uri output;

    /**
     * Both writes use commit, which writes synchronously, so the marker is on disk by the time set
     * or clear returns and therefore before the camera activity starts.
     */
    private static InFlightStore prefsStore(Context context) {
        final SharedPreferences prefs =
                context.getApplicationContext().getSharedPreferences(INFLIGHT_PREFS, Context.MODE_PRIVATE);
        return new InFlightStore() {
            @Override
            public String get() {
                return prefs.getString(INFLIGHT_KEY, null);
            }

            @Override
            public void set(String captureName) {
                prefs.edit().putString(INFLIGHT_KEY, captureName).commit();
            }

            @Override
            public void clear() {
                prefs.edit().remove(INFLIGHT_KEY).commit();
            }
        };
    }

    public CameraOnlyWebChromeClient(Bridge bridge) {
        this(bridge, false);
    }

    /**
     * Both launchers are registered here, once per client; the permission result either proceeds
     * to the camera or ends the request as a failure.
     */
    public CameraOnlyWebChromeClient(Bridge bridge, boolean sweepStaleOnConstruction) {
        super(bridge);
        this.bridge = bridge;
        this.inFlightStore = prefsStore(bridge.getContext());
        this.permission = bridge.registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                granted -> {
                    if (granted) {
                        launchCamera();
                    } else {
                        failCapture();
                    }
                }
        );
        this.camera = bridge.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> handleCameraActivityResult(
                        bridge.getContext().getCacheDir(),
                        inFlightStore,
                        result != null ? result.getResultCode() : Activity.RESULT_CANCELED
                )
        );
        // Optional sweep of a marker left by an earlier capture whose result never came back.
        if (sweepStaleOnConstruction) {
            cleanupAbandonedInFlight(bridge.getContext().getCacheDir(), inFlightStore);
        }
    }

    /**
     * Deletes the capture file named by the persisted marker and any zero-byte files, then clears
     * the marker; a null store or an absent marker means there is nothing to do.
     */
    static void cleanupAbandonedInFlight(File cacheDir, InFlightStore store) {
        if (store == null) return;
        String name = store.get();
        if (name == null) return;
        try {
            CameraCaptureFiles files = new CameraCaptureFiles(cacheDir);
            files.cancelByName(name);
            files.cleanupZeroByteOrphans();
            store.clear();
        } catch (Exception ignored) {
            // Keep the marker for a later sweep if filesystem cleanup fails.
        }
    }

    void handleCameraActivityResult(File cacheDir, InFlightStore store, int resultCode) {
        ValueCallback<Uri[]> callback = pending;
        // No request is waiting, so nobody can receive the photo: the file is discarded and any
        // persisted marker is swept.
        if (callback == null) {
            if (temporary != null) {
                discardCancelledCapture();
                temporary = null;
            }
            if (store != null) cleanupAbandonedInFlight(cacheDir, store);
            output = null;
            return;
        }
        // Cleared before the callback runs, so a new chooser request made from within the callback
        // is not refused.
        pending = null;
        // Success needs RESULT_OK and a non-empty file; a camera that reports OK but wrote zero
        // bytes is handled like a cancel, and the page gets null.
        if (resultCode == Activity.RESULT_OK && temporary != null && temporary.length() > 0) {
            if (store != null) store.clear();
            CameraCaptureFiles.clearActiveInFlightCapture(temporary.getName());
            CameraCaptureFiles.recordSessionIssuedCapture(temporary.getName());
            callback.onReceiveValue(new Uri[]{ output });
        } else {
            if (store != null) store.clear();
            discardCancelledCapture();
            callback.onReceiveValue(null);
        }
        temporary = null;
        output = null;
    }

    static boolean cameraOnly(boolean captureEnabled, String[] acceptTypes) {
        return captureEnabled
                && acceptTypes != null
                && Arrays.asList(acceptTypes).contains("image/*");
    }

    @Override
    public boolean onShowFileChooser(
            WebView webView,
            ValueCallback<Uri[]> filePathCallback,
            FileChooserParams fileChooserParams
    ) {
        if (!cameraOnly(fileChooserParams.isCaptureEnabled(), fileChooserParams.getAcceptTypes())) {
            return super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
        }
        // A second camera request is answered with null right away; returning true tells the
        // WebView the callback has been handled.
        if (pending != null) {
            filePathCallback.onReceiveValue(null);
            return true;
        }
        // Clean up any capture left behind by an abandoned camera intent.
        cleanupAbandonedInFlight(bridge.getContext().getCacheDir(), inFlightStore);
        pending = filePathCallback;
        // With the permission already granted the camera starts immediately; otherwise the
        // permission launcher's result decides.
        if (ContextCompat.checkSelfPermission(bridge.getContext(), Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            launchCamera();
        } else {
            permission.launch(Manifest.permission.CAMERA);
        }
        return true;
    }

    private void launchCamera() {
        // Guards against a permission result arriving when no request is waiting.
        if (pending == null) return;
        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // No app handles the capture intent, so the request fails instead of launching.
            if (intent.resolveActivity(bridge.getActivity().getPackageManager()) == null) {
                failCapture();
                return;
            }
            temporary = new CameraCaptureFiles(bridge.getContext().getCacheDir()).create();
            // Record the in-flight capture before launching the camera.
            CameraCaptureFiles.setActiveInFlightCapture(temporary.getName());
            inFlightStore.set(temporary.getName());
            // The authority is the package name plus .fileprovider and must match a FileProvider
            // declared by the app for the cache file to be shared.
            output = FileProvider.getUriForFile(
                    bridge.getContext(),
                    bridge.getContext().getPackageName() + ".fileprovider",
                    temporary
            );
            intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
            // Read and write grants let the camera app write the photo through the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            camera.launch(intent);
        } catch (Exception ignored) {
            // Any failure while creating the file or launching ends the request with null rather
            // than leaving the page waiting.
            failCapture();
        }
    }

    /**
     * Ends the current request: the callback is detached before state is reset, the marker and
     * file are removed, the page receives null, and a long toast asks the user to check the camera
     * permission and try again.
     */
    private void failCapture() {
        ValueCallback<Uri[]> callback = pending;
        pending = null;
        inFlightStore.clear();
        discardCancelledCapture();
        temporary = null;
        output = null;
        if (callback != null) callback.onReceiveValue(null);
        Toast.makeText(
                bridge.getContext(),
                "Não foi possível abrir a câmera. Verifique a permissão e tente novamente.",
                Toast.LENGTH_LONG
        ).show();
    }

    /**
     * Deletes the current temporary file and sweeps zero-byte files; any error is swallowed, so
     * this never throws to the caller.
     */
    private void discardCancelledCapture() {
        try {
            CameraCaptureFiles files = new CameraCaptureFiles(bridge.getContext().getCacheDir());
            files.cancel(temporary);
            // Also sweep zero-byte orphans left in the cache directory.
            files.cleanupZeroByteOrphans();
        } catch (Exception ignored) {
            // The cache is purgeable; a cancel must remain responsive.
        }
    }
}
