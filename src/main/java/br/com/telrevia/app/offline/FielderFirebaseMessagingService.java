/*
 * Relays Firebase messaging events to FielderFirebaseRuntime with the application context, namely
 * a new registration token and each received message's sender and data map, in each case after the
 * superclass handling has run.
 */
package br.com.telrevia.app.offline;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public final class FielderFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onRegistered(String token) {
        super.onRegistered(token);
        FielderFirebaseRuntime.onRegisteredFromService(getApplicationContext(), token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        FielderFirebaseRuntime.onMessageReceivedFromService(
                getApplicationContext(),
                message.getFrom(),
                message.getData()
        );
    }
}
