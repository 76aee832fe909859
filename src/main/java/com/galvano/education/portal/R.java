package com.galvano.education.portal;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f06006b;
        public static int splash_background = 0x7f06030a;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 0x7f0800b1;
        public static int ic_launcher_foreground = 0x7f0800b2;
        public static int ic_stat_portal = 0x7f0800bb;
        public static int loading_dot = 0x7f0800be;
        public static int notification_button_bg = 0x7f080101;
        public static int offline_dismiss_bg = 0x7f080108;
        public static int offline_retry_bg = 0x7f080109;
        public static int splash_background = 0x7f08010a;
    }

    public static final class id {
        private id() {}
        public static int dot1 = 0x7f0900a0;
        public static int dot2 = 0x7f0900a1;
        public static int dot3 = 0x7f0900a2;
        public static int fullScreenContainer = 0x7f0900d1;
        public static int loadingOverlay = 0x7f0900fe;
        public static int loadingText = 0x7f0900ff;
        public static int offlineBanner = 0x7f09014f;
        public static int offlineBannerText = 0x7f090150;
        public static int offlineRetry = 0x7f090151;
        public static int progressBar = 0x7f090174;
        public static int splashDot1 = 0x7f0901aa;
        public static int splashDot2 = 0x7f0901ab;
        public static int splashDot3 = 0x7f0901ac;
        public static int splashDotsContainer = 0x7f0901ad;
        public static int splashLogo = 0x7f0901ae;
        public static int splashScreen = 0x7f0901af;
        public static int splashStatus = 0x7f0901b0;
        public static int splashText = 0x7f0901b1;
        public static int swipeRefreshLayout = 0x7f0901c8;
        public static int webView = 0x7f090208;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0c001c;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_foreground = 0x7f0e0001;
        public static int ic_launcher_round = 0x7f0e0002;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f11001c;
        public static int dismiss_x = 0x7f110045;
        public static int gcm_defaultSenderId = 0x7f110058;
        public static int google_api_key = 0x7f11005c;
        public static int google_app_id = 0x7f11005d;
        public static int google_crash_reporting_api_key = 0x7f11005e;
        public static int google_storage_bucket = 0x7f11005f;
        public static int loading_portal = 0x7f110063;
        public static int offline_banner_text = 0x7f1100c8;
        public static int project_id = 0x7f1100ce;
    }

    public static final class style {
        private style() {}
        public static int Base_Theme_GalvanoEducationalPortal = 0x7f120059;
        public static int Theme_GalvanoEducationalPortal = 0x7f1202f1;
        public static int Theme_GalvanoEducationalPortal_Splash = 0x7f1202f2;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 0x7f140000;
        public static int data_extraction_rules = 0x7f140001;
        public static int file_paths = 0x7f140002;
    }
}
