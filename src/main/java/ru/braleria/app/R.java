package ru.braleria.app;

public final class R {
    private R() {}

    public static final class id {
        public static int main_root = 2131230983;
        public static int update_card = 2131231245;
        public static int update_button = 2131231244;
        public static int update_text = 2131231246;
        public static int check_updates = 2131230838;
        public static int version = 2131231248;
        public static int mode_group = 2131231013;
        public static int mode_one = 2131231015;
        public static int mode_four = 2131231012;
        public static int mode_hint = 2131231014;
        public static int scan_button = 2131231128;
        public static int hint = 2131230950;
        public static int scan_root = 2131231129;
        public static int capture_stage = 2131230827;
        public static int preview = 2131231103;
        public static int overlay = 2131231085;
        public static int capture_top = 2131230828;
        public static int cancel = 2131230824;
        public static int capture_bottom = 2131230826;
        public static int shutter = 2131231156;
        public static int rotate = 2131231120;
        public static int processing_stage = 2131231104;
        public static int processing_text = 2131231105;
        public static int busy = 2131230820;
        public static int crop_stage = 2131230865;
        public static int image = 2131230960;
        public static int crop_top = 2131230866;
        public static int orientation = 2131231082;
        public static int crop_bottom = 2131230863;
        public static int crop_note = 2131230864;
        public static int done = 2131230891;
        public static int crop = 2131230862;
        public static int result_root = 2131231113;
        public static int result_bottom = 2131231112;
        public static int switch_enhance = 2131231189;
        public static int switch_inpaint = 2131231190;
        public static int inpaint_hint = 2131230965;
        public static int retake = 2131231114;
        public static int save = 2131231123;
        public static int share = 2131231149;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int activity_scan = 2131427358;
        public static int activity_result = 2131427357;

        private layout() {}
    }

    public static final class string {
        public static int app_name = 2131689500;
        public static int update_downloading_percent = 2131689690;
        public static int update_paused = 2131689693;
        public static int main_subtitle = 2131689550;
        public static int main_tips_title = 2131689552;
        public static int main_tips = 2131689551;
        public static int main_mode_four = 2131689544;
        public static int main_mode_four_hint = 2131689545;
        public static int main_mode_one = 2131689546;
        public static int main_mode_one_hint = 2131689547;
        public static int main_mode_title = 2131689548;
        public static int main_scan = 2131689549;
        public static int main_check_updates = 2131689543;
        public static int main_version = 2131689553;
        public static int scan_processing_merge = 2131689675;
        public static int scan_frame_counter = 2131689664;
        public static int scan_hint_1 = 2131689666;
        public static int scan_hint_2 = 2131689667;
        public static int scan_hint_3 = 2131689668;
        public static int scan_hint_4 = 2131689669;
        public static int scan_done = 2131689661;
        public static int scan_cancel = 2131689659;
        public static int scan_processing = 2131689674;
        public static int scan_crop_title = 2131689660;
        public static int scan_fit = 2131689663;
        public static int scan_rotate = 2131689677;
        public static int scan_camera_denied = 2131689657;
        public static int scan_camera_failed = 2131689658;
        public static int scan_failed = 2131689662;
        public static int scan_frames_dropped = 2131689665;
        public static int scan_light_warning = 2131689670;
        public static int scan_opencv_failed = 2131689671;
        public static int scan_orientation_landscape = 2131689672;
        public static int scan_orientation_portrait = 2131689673;
        public static int scan_retake = 2131689676;
        public static int scan_shutter = 2131689678;
        public static int scan_single_frame = 2131689679;
        public static int result_inpaint_hint = 2131689645;
        public static int result_enhance = 2131689643;
        public static int result_load_failed = 2131689646;
        public static int result_retake = 2131689649;
        public static int result_more = 2131689647;
        public static int result_inpaint = 2131689644;
        public static int result_share = 2131689654;
        public static int result_save = 2131689650;
        public static int result_permission_denied = 2131689648;
        public static int result_save_failed = 2131689651;
        public static int result_saved = 2131689652;
        public static int result_saved_toast = 2131689653;
        public static int result_share_chooser = 2131689655;
        public static int result_title = 2131689656;
        public static int update_downloading = 2131689689;
        public static int update_available = 2131689687;
        public static int update_checking = 2131689688;
        public static int update_ready = 2131689694;
        public static int update_failed = 2131689691;
        public static int update_install = 2131689692;

        private string() {}
    }

    public static final class color {
        public static int ic_launcher_background = 2131034207;
        public static int ps_bg = 2131034873;
        public static int ps_accent = 2131034872;
        public static int ps_muted = 2131034874;
        public static int ps_text = 2131034875;
        public static int white = 2131034892;
        public static int scanner_bg = 2131034878;
        public static int scanner_scrim = 2131034879;

        private color() {}
    }

    public static final class dimen {
        public static int scan_bar_padding = 2131100443;

        private dimen() {}
    }

    public static final class drawable {
        public static int shutter_button = 2131165412;
        public static int ic_shutter = 2131165338;
        public static int ic_notification = 2131165336;
        public static int ic_launcher_foreground = 2131165328;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;

        private mipmap() {}
    }

    public static final class xml {
        public static int file_paths = 2131886080;

        private xml() {}
    }

    public static final class style {
        public static int Theme_Braleria = 2131755636;
        public static int Theme_Braleria_Scanner = 2131755637;

        private style() {}
    }
}
