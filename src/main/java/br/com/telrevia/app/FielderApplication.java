/*
 * Before any activity is created in the process, sets up the notification channel and then the
 * default Firebase app through the offline package's helpers.
 */
package br.com.telrevia.app;

import android.app.Application;

import br.com.telrevia.app.offline.FielderFirebaseRuntime;
import br.com.telrevia.app.offline.FielderNotificationManager;

public final class FielderApplication extends Application {
  @Override
  public void onCreate() {
    super.onCreate();
    FielderNotificationManager.ensureChannel(this);
    FielderFirebaseRuntime.initializeDefaultApp(this);
  }
}
