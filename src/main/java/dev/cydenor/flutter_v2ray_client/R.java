package dev.cydenor.flutter_v2ray_client;

public final class R {
    private R() {}
}
