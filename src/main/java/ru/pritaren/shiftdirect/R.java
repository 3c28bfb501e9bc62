package ru.pritaren.shiftdirect;

public final class R {

    private R() {}

    public static final class drawable {
        public static int shift_cat_eyes = 2131230885;
        public static int shift_cat_icon = 2131230886;
        public static int shift_cat_stage = 2131230887;
        public static int shift_local_logo = 2131230889;
        public static int shift_matrix_operator_v1 = 2131230890;
        public static int youtube_mark = 2131230897;

        private drawable() {}
    }

    public static final class font {
        public static int manrope_bold = 2131296256;
        public static int manrope_regular = 2131296258;
        public static int manrope_semibold = 2131296259;

        private font() {}
    }

    public static final class xml {
        public static int update_paths = 2131951621;

        private xml() {}
    }

    public static final class string {
        public static int shift_local_app_name = 2131755383;
        public static int shift_local_access_checking = 2131755379;
        public static int shift_local_access_responding = 2131755380;
        public static int shift_local_access_unavailable = 2131755381;
        public static int shift_local_active = 2131755382;
        public static int shift_local_brand = 2131755384;
        public static int shift_local_cancel_start = 2131755385;
        public static int shift_local_error = 2131755386;
        public static int shift_local_full = 2131755387;
        public static int shift_local_idle = 2131755388;
        public static int shift_local_loading = 2131755389;
        public static int shift_local_missing = 2131755390;
        public static int shift_local_no_server = 2131755391;
        public static int shift_local_no_strategy = 2131755392;
        public static int shift_local_notification = 2131755393;
        public static int shift_local_probe_api = 2131755394;
        public static int shift_local_probe_certificate = 2131755395;
        public static int shift_local_probe_connect = 2131755396;
        public static int shift_local_probe_http = 2131755397;
        public static int shift_local_probe_other = 2131755398;
        public static int shift_local_probe_report = 2131755399;
        public static int shift_local_probe_socks = 2131755400;
        public static int shift_local_probe_timeout = 2131755401;
        public static int shift_local_probe_tls = 2131755402;
        public static int shift_local_probe_website = 2131755403;
        public static int shift_local_retry_variant = 2131755404;
        public static int shift_local_selecting_variant = 2131755405;
        public static int shift_local_session = 2131755406;
        public static int shift_local_smart = 2131755407;
        public static int shift_local_smart_description = 2131755408;
        public static int shift_local_start = 2131755409;
        public static int shift_local_starting = 2131755410;
        public static int shift_local_stop = 2131755411;
        public static int shift_local_stopping = 2131755412;
        public static int shift_local_terminal = 2131755413;
        public static int shift_local_test_note = 2131755414;
        public static int shift_local_traffic = 2131755415;
        public static int shift_local_update_android_notice = 2131755416;
        public static int shift_local_update_available = 2131755417;
        public static int shift_local_update_check = 2131755418;
        public static int shift_local_update_checking = 2131755419;
        public static int shift_local_update_close = 2131755420;
        public static int shift_local_update_current = 2131755421;
        public static int shift_local_update_download = 2131755422;
        public static int shift_local_update_downloading = 2131755423;
        public static int shift_local_update_error = 2131755424;
        public static int shift_local_update_hint = 2131755425;
        public static int shift_local_update_install = 2131755426;
        public static int shift_local_update_installed = 2131755427;
        public static int shift_local_update_new = 2131755428;
        public static int shift_local_update_ready = 2131755429;
        public static int shift_local_updates = 2131755430;
        public static int shift_local_updates_title = 2131755431;
        public static int shift_local_youtube = 2131755432;
        public static int shift_local_youtube_only = 2131755433;
        public static int shift_local_youtube_ready = 2131755434;

        private string() {}
    }
}
