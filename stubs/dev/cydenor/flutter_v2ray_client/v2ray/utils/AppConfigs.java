/*
 * Stand-in for the flutter_v2ray_client plugin (no registry serves it): the plugin's modes and
 * connection states, as the tile uses them.
 */
package dev.cydenor.flutter_v2ray_client.v2ray.utils;

public final class AppConfigs {
    private AppConfigs() {}

    public enum V2RAY_CONNECTION_MODES { VPN_TUN, PROXY_ONLY }

    public enum V2RAY_STATES { V2RAY_CONNECTED, V2RAY_CONNECTING, V2RAY_DISCONNECTED }
}
