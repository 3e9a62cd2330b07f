// Plain stand-in for Firebase messaging's FirebaseMessagingService, with only what the app
// uses: a Service whose onMessageReceived is handed a RemoteMessage. Nothing connects to a push
// service; a test or the start calls onMessageReceived itself.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
