package com.google.example.games.mainlibproj;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int app_icon = 0x7f020000;
        public static final int large_icon = 0x7f020001;
        public static final int small_icon = 0x7f020002;
    }
    public static final class string {
        public static final int app_name = 0x7f030000;
    }
    public static final class style {
        public static final int UnityThemeSelector = 0x7f040000;
    }
}
