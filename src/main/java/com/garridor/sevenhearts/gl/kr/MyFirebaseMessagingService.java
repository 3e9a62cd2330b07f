/*
 * Logs each incoming Firebase Cloud Messaging message's sender and data payload, and shows any
 * notification part's title and body through AlarmReceiver.createNoti.
 */
package com.garridor.sevenhearts.gl.kr;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "MsgService";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Log.d(TAG, "From: " + message.getFrom());

        if (message.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + message.getData());
        }

        if (message.getNotification() != null) {
            Log.d (TAG, "Message Notification Title: " + message.getNotification().getTitle());
            Log.d (TAG, "Message Notification Body: " + message.getNotification().getBody());
            // Uses ID 0 with no foreground check, so each message replaces the previous ID-0
            // notification even while the app is open.
            AlarmReceiver.createNoti(this, 0, message.getNotification().getTitle(), message.getNotification().getBody());
        }
    }

    private void handleNow() {
        Log.d(TAG, "Short lived task is done.");
    }

}
