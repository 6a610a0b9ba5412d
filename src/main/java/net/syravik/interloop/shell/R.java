package net.syravik.interloop.shell;

public final class R {
    public static final class color {
        public static final int bg_main = 0x7f010006;
        public static final int card_bg = 0x7f010007;
        public static final int card_border = 0x7f010008;
        public static final int text_primary = 0x7f010009;
        public static final int text_secondary = 0x7f01000a;
        public static final int accent_blue = 0x7f010000;
        public static final int accent_blue_hover = 0x7f010001;
        public static final int accent_green = 0x7f010002;
        public static final int accent_green_bg = 0x7f010003;
        public static final int accent_red = 0x7f010004;
        public static final int accent_yellow = 0x7f010005;
    }
    public static final class drawable {
        public static final int card_bg = 0x7f020005;
        public static final int btn_blue = 0x7f020003;
        public static final int btn_gray = 0x7f020004;
        public static final int badge_green = 0x7f020000;
        public static final int badge_yellow = 0x7f020002;
        public static final int badge_red = 0x7f020001;
        public static final int ic_stat_location = 0x7f020007;
        public static final int ic_launcher = 0x7f020006;
    }
    public static final class string {
        public static final int app_name = 0x7f050000;
        public static final int notification_channel_name = 0x7f050002;
        public static final int notification_channel_desc = 0x7f050001;
    }
    public static final class layout {
        public static final int activity_main = 0x7f040000;
        public static final int dialog_config = 0x7f040001;
    }
    public static final class id {
        public static final int txtStatusBadge = 0x7f03000e;
        public static final int txtServerUrl = 0x7f03000d;
        public static final int txtUserInfo = 0x7f030010;
        public static final int txtCoordinates = 0x7f030009;
        public static final int txtAccuracy = 0x7f030007;
        public static final int txtBattery = 0x7f030008;
        public static final int txtDailyActivity = 0x7f03000a;
        public static final int txtSafetyStatus = 0x7f03000c;
        public static final int txtLastSync = 0x7f03000b;
        public static final int txtSyncCount = 0x7f03000f;
        public static final int btnForceSync = 0x7f030001;
        public static final int btnToggleTracking = 0x7f030004;
        public static final int btnOpenWeb = 0x7f030002;
        public static final int btnSettings = 0x7f030003;
        public static final int btnCalibrateGps = 0x7f030000;
        public static final int editServerUrl = 0x7f030006;
        public static final int editJwtToken = 0x7f030005;
    }
}
