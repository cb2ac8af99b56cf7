/*
 * Hands Android back presses to the web layer when it listens for "backButton", otherwise falls
 * through to the default back behaviour, and lets the web layer close the activity.
 */
package br.com.telrevia.app;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "FielderNavigation")
public class MobileNavigationPlugin extends Plugin {
  @Override
  public void load() {
    // Registered on the UI thread with the activity as owner, so the callback is removed when the
    // activity is destroyed.
    getActivity().runOnUiThread(() -> getActivity().getOnBackPressedDispatcher()
        .addCallback(getActivity(), new OnBackPressedCallback(true) {
          @Override
          public void handleOnBackPressed() {
            if (hasListeners("backButton")) {
              notifyListeners("backButton", new JSObject());
              return;
            }
            // Temporarily disable this callback so the default back handling runs.
            setEnabled(false);
            getActivity().getOnBackPressedDispatcher().onBackPressed();
            // Re-enabled right away so the next back press comes here again.
            setEnabled(true);
          }
        }));
  }

  @PluginMethod
  public void exitActivity(PluginCall call) {
    getActivity().runOnUiThread(() -> {
      // Resolving before finish lets the JavaScript promise settle before the activity goes away.
      call.resolve();
      getActivity().finish();
    });
  }
}
