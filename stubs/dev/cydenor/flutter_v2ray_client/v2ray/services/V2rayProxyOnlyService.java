/*
 * Stand-in for the flutter_v2ray_client plugin's proxy-only service (no registry serves it):
 * started, it reports connected and removes the kill switch marker; destroyed, disconnected. It
 * opens no proxy.
 */
package dev.cydenor.flutter_v2ray_client.v2ray.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import dev.cydenor.flutter_v2ray_client.v2ray.V2rayController;

public class V2rayProxyOnlyService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        V2rayController.serviceRunning(this, true);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        V2rayController.serviceRunning(this, false);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
