package com.taltetro.app;

/**
 * Resource IDs.
 */
public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f020011;
        public static int splash_bg              = 0x7f020014;
        public static int brand                  = 0x7f020002;
        public static int brand_dark             = 0x7f020003;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground_png = 0x7f040021;
        public static int ic_launcher_foreground     = 0x7f040020;
        public static int ic_launcher                = 0x7f04001f;
        public static int brand_logo                 = 0x7f040001;
        public static int splash_brand               = 0x7f040031;
        public static int splash_light               = 0x7f040033;
        public static int splash_dark                = 0x7f040032;
        public static int ic_stat_taltetro             = 0x7f040022;
        // Bottom-bar tab icons (ui.common.Icon3D).
        public static int chat_bubble                = 0x7f040040;
        public static int message_new_chat           = 0x7f040041;
        public static int fire_flame_icon            = 0x7f040042;
        public static int envelope_closed            = 0x7f040043;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher            = 0x7f080000;
        public static int ic_launcher_round      = 0x7f080003;
        public static int ic_launcher_foreground = 0x7f080002;
        public static int ic_launcher_bg         = 0x7f080001;
    }

    public static final class string {
        private string() {}
        public static int app_name                 = 0x7f0a0001;
        // Google Services auto-generated values.
        public static int google_app_id            = 0x7f0a0023;
        public static int google_api_key           = 0x7f0a0022;
        public static int gcm_defaultSenderId      = 0x7f0a0021;
        public static int project_id               = 0x7f0a0063;
        public static int google_storage_bucket    = 0x7f0a0025;
        public static int google_crash_reporting_api_key = 0x7f0a0024;
    }

    public static final class style {
        private style() {}
        public static int Theme_TalteTro        = 0x7f0b0011;
        public static int Theme_TalteTro_Splash = 0x7f0b0012;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 0x7f0d0001;
        public static int file_paths              = 0x7f0d0000;
    }

    public static final class raw {
        private raw() {}
        public static int taltetro_dev_ca = 0x7f090000;
    }
}
