package com.zalririo.app;

public final class R {
    private R() {}

    public static final class id {
        private id() {}
        public static int widget_root              = 0x7f0900d5;
        public static int widget_title             = 0x7f0900d9;
        public static int widget_friends_list      = 0x7f0900d2;
        public static int widget_friend_1          = 0x7f0900d0;
        public static int widget_friend_2          = 0x7f0900d1;
        public static int widget_status            = 0x7f0900d7;
        public static int widget_subtitle          = 0x7f0900d8;
        public static int widget_map               = 0x7f0900d3;
        public static int widget_share             = 0x7f0900d6;
        public static int widget_refresh           = 0x7f0900d4;
    }

    public static final class drawable {
        private drawable() {}
        public static int widget_background        = 0x7f0700a4;
        public static int widget_button_primary    = 0x7f0700a5;
        public static int widget_button_secondary  = 0x7f0700a6;
        public static int avatar_preset_1          = 0x7f07004f;
        public static int avatar_preset_2          = 0x7f070050;
        public static int avatar_preset_3          = 0x7f070051;
        public static int avatar_preset_4          = 0x7f070052;
        public static int avatar_preset_5          = 0x7f070053;
        public static int avatar_preset_6          = 0x7f070054;
        public static int avatar_preset_7          = 0x7f070055;
        public static int avatar_preset_8          = 0x7f070056;
        public static int ic_launcher_background   = 0x7f07007d;
        public static int ic_launcher_foreground   = 0x7f07007e;
        public static int ic_notification          = 0x7f070083;
    }

    public static final class layout {
        private layout() {}
        public static int widget_friends           = 0x7f0c002a;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher              = 0x7f0d0000;
        public static int ic_launcher_round        = 0x7f0d0001;
    }

    public static final class string {
        private string() {}
        public static int app_name                 = 0x7f0f001e;
        public static int gcm_defaultSenderId      = 0x7f0f005a;
        public static int google_api_key           = 0x7f0f005b;
        public static int google_app_id            = 0x7f0f005c;
        public static int google_crash_reporting_api_key = 0x7f0f005d;
        public static int google_storage_bucket    = 0x7f0f005e;
        public static int project_id               = 0x7f0f00a5;
        public static int widget_friends_label     = 0x7f0f00bf;
        public static int widget_friends_description = 0x7f0f00be;
    }

    public static final class xml {
        private xml() {}
        public static int friends_widget_info      = 0x7f120001;
        public static int file_paths               = 0x7f120000;
    }

    public static final class color {
        private color() {}
        public static int widget_bg                = 0x7f050066;
        public static int widget_primary           = 0x7f05006b;
        public static int widget_on_primary        = 0x7f050069;
        public static int widget_secondary_bg      = 0x7f05006c;
        public static int widget_on_secondary      = 0x7f05006a;
        public static int widget_title             = 0x7f05006e;
        public static int widget_subtitle          = 0x7f05006d;
        public static int widget_divider           = 0x7f050067;
        public static int widget_muted             = 0x7f050068;
    }

    public static final class font {
        private font() {}
        public static int fraunces_semibold        = 0x7f080000;
        public static int sourcesans3_regular      = 0x7f080001;
        public static int sourcesans3_semibold     = 0x7f080002;
    }
}
