/*
 * Stand-in for the flutter_v2ray_client plugin (no registry serves it, and its native v2ray core
 * cannot run here): keeps the mode and the connection state, checks that a config is a JSON object
 * and starts or stops the plugin's service; it runs no core and moves no traffic.
 */
package dev.cydenor.flutter_v2ray_client.v2ray;

import android.content.Context;
import android.content.Intent;

import dev.cydenor.flutter_v2ray_client.v2ray.services.V2rayProxyOnlyService;
import dev.cydenor.flutter_v2ray_client.v2ray.services.V2rayVPNService;
import dev.cydenor.flutter_v2ray_client.v2ray.utils.AppConfigs;
import dev.cydenor.flutter_v2ray_client.v2ray.utils.KillSwitchMarker;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public final class V2rayController {
    public static final String EXTRA_REMARK = "REMARK";
    public static final String EXTRA_CONFIG = "CONFIG";
    public static final String EXTRA_BLOCKED_APPS = "BLOCKED_APPS";
    public static final String EXTRA_BYPASS_SUBNETS = "BYPASS_SUBNETS";
    public static final String EXTRA_KILL_SWITCH = "KILL_SWITCH";

    private static AppConfigs.V2RAY_CONNECTION_MODES connectionMode =
            AppConfigs.V2RAY_CONNECTION_MODES.VPN_TUN;
    private static AppConfigs.V2RAY_STATES connectionState =
            AppConfigs.V2RAY_STATES.V2RAY_DISCONNECTED;

    private V2rayController() {}

    /** Keeps the mode for the next start. */
    public static void changeConnectionMode(AppConfigs.V2RAY_CONNECTION_MODES mode) {
        connectionMode = mode;
    }

    public static void StartV2ray(Context context, String remark, String config,
            ArrayList<String> blockedApps, ArrayList<String> bypassSubnets, boolean killSwitch) {
        try {
            new JSONObject(config);
        } catch (JSONException ex) {
            throw new IllegalArgumentException("The v2ray config is not a JSON object", ex);
        }
        setConnectionState(context, AppConfigs.V2RAY_STATES.V2RAY_CONNECTING);
        context.startService(new Intent(context, serviceClass())
                .putExtra(EXTRA_REMARK, remark)
                .putExtra(EXTRA_CONFIG, config)
                .putStringArrayListExtra(EXTRA_BLOCKED_APPS, blockedApps)
                .putStringArrayListExtra(EXTRA_BYPASS_SUBNETS, bypassSubnets)
                .putExtra(EXTRA_KILL_SWITCH, killSwitch));
    }

    public static void StopV2ray(Context context) {
        context.stopService(new Intent(context, serviceClass()));
    }

    public static AppConfigs.V2RAY_STATES getConnectionState() {
        return connectionState;
    }

    /** What the plugin's services report: started, connected (the marker goes); destroyed, not. */
    public static void serviceRunning(Context context, boolean running) {
        if (running) KillSwitchMarker.clear(context);
        setConnectionState(context, running
                ? AppConfigs.V2RAY_STATES.V2RAY_CONNECTED : AppConfigs.V2RAY_STATES.V2RAY_DISCONNECTED);
    }

    /** Records the state and broadcasts it to this app the way the tile listens for it. */
    public static void setConnectionState(Context context, AppConfigs.V2RAY_STATES state) {
        connectionState = state;
        String packageName = context.getPackageName();
        context.sendBroadcast(new Intent(packageName + ".V2RAY_CONNECTION_INFO")
                .setPackage(packageName)
                .putExtra("STATE", state));
    }

    private static Class<?> serviceClass() {
        return connectionMode == AppConfigs.V2RAY_CONNECTION_MODES.PROXY_ONLY
                ? V2rayProxyOnlyService.class : V2rayVPNService.class;
    }
}
