package app.selvabex.client;

public final class R {
    private R() {}

    public static final class xml {
        private xml() {}

        public static int file_paths = 0x7f100000;
    }

    public static final class string {
        private string() {}

        public static int tile_label = 0x7f0d002a;
        public static int tile_subtitle_connecting = 0x7f0d002b;
        public static int tile_subtitle_disconnected = 0x7f0d002c;
        public static int tile_subtitle_protected = 0x7f0d002d;
    }

    public static final class style {
        private style() {}

        public static int LaunchTheme = 0x7f0e00a2;
        public static int NormalTheme = 0x7f0e00a3;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_notification = 0x7f07005e;
        public static int launch_background = 0x7f07005f;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_foreground = 0x7f0c0001;
        public static int ic_shortcut = 0x7f0c0002;
    }

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 0x7f050035;
    }
}
