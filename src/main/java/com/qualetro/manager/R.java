package com.qualetro.manager;

/** Resource constants used by this project. */
public final class R {
    public static final class drawable {
        public static final int demo_qr        = 0x7f010000;
        public static final int ic_password_hidden = 0x7f010001;
        public static final int ic_password_visible = 0x7f010002;
        public static final int wemenu_icon    = 0x7f010003;
        public static final int wemenu_white    = 0x7f010004;
    }

    public static final class style {
        public static final int AppTheme = 0x7f030000;
    }

    public static final class string {
        public static final int app_name = 0x7f020000;
    }
}
