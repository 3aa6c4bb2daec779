package com.example.back_vpn_app;

public final class R {
    private R() {}
    public static final class drawable {
        public static int launch_background = 2131230864;
        public static int ic_launcher_foreground = 2131230837;
        private drawable() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 2131558401;
        private mipmap() {}
    }
    public static final class color {
        public static int ic_launcher_background = 2131099711;
        private color() {}
    }
    public static final class style {
        public static int LaunchTheme = 2131755170;
        public static int NormalTheme = 2131755171;
        private style() {}
    }
}
