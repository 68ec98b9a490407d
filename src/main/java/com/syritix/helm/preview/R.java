package com.syritix.helm.preview;

public final class R {
    public static final class color {
        public static final int helm_launcher_background = 0x7f010000;
        public static final int helm_launcher_ink = 0x7f010001;
    }

    public static final class drawable {
        public static final int helm_launcher_background = 0x7f020000;
        public static final int helm_launcher_foreground = 0x7f020001;
        public static final int notice = 0x7f020002;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f030000;
    }

    public static final class style {
        public static final int Helm = 0x7f040000;
    }
}
