package com.altarel.app;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * RadioFragment binds and starts this service before it posts the ongoing player notification 101,
 * so that the notification does not outlive the app: it is cancelled when the app's task is removed.
 */
public class KillNotificationsService extends Service {

    public class KillBinder extends Binder {
        public final Service service = KillNotificationsService.this;
    }

    private final IBinder binder = new KillBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(101);
        stopSelf();
    }
}
