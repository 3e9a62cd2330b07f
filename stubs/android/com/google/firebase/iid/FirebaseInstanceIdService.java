// Plain stand-in for Firebase's FirebaseInstanceIdService (in no served version): a Service whose
// onTokenRefresh is called when the push token changes. A test or the start calls it itself.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
