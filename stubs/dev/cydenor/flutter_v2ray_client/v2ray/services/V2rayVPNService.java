/*
 * Stand-in for the flutter_v2ray_client plugin's VPN service (no registry serves it): started, it
 * reports connected and removes the kill switch marker; destroyed, disconnected. It opens no tunnel.
 */
package dev.cydenor.flutter_v2ray_client.v2ray.services;

import android.content.Intent;
import android.net.VpnService;

import dev.cydenor.flutter_v2ray_client.v2ray.V2rayController;

public class V2rayVPNService extends VpnService {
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
}
