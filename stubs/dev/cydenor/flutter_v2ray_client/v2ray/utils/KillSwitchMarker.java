/*
 * Stand-in for the flutter_v2ray_client plugin (no registry serves it): the kill switch marker, a
 * file in the app's files folder that stands while traffic is blocked. The plugin writes it when
 * its core fails with the kill switch on; this stand-in's core never fails, so nothing here writes
 * it, and a service that connects removes it.
 */
package dev.cydenor.flutter_v2ray_client.v2ray.utils;

import android.content.Context;

import java.io.File;

public final class KillSwitchMarker {
    public static final String FILE_NAME = "v2ray_kill_switch.marker";

    private KillSwitchMarker() {}

    public static boolean isBlocking(Context context) {
        return file(context).exists();
    }

    public static void clear(Context context) {
        file(context).delete();
    }

    private static File file(Context context) {
        return new File(context.getFilesDir(), FILE_NAME);
    }
}
