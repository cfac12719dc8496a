// Stand-in for Google Play services' GcmListenerService (com.google.android.gms.gcm), which is not
// available on these machines. With no GCM connection, a push reaches the app as the OS would hand
// it over: the service is started with an intent whose extras are the message data (the sender, if
// any, in extra "from"). onStartCommand passes them to onMessageReceived and then stops the service.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    public GcmListenerService() {
    }

    /**
     * Called on the main thread with the message's data, without "from".
     */
    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if (intent != null) {
                Bundle data = intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
                String from = data.getString("from");
                data.remove("from");
                onMessageReceived(from, data);
            }
        } finally {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
