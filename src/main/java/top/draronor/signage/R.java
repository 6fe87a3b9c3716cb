package top.draronor.signage;

/** R.java — application resource namespace. */
public final class R {

    private R() {}

    public static final class animator {
        private animator() {}
        public static int focus_lift = 0x7f010000;
    }

    public static final class bool {
        private bool() {}
        public static int pair_show_qr = 0x7f030000;
    }

    public static final class color {
        private color() {}
        public static int accent = 0x7f040000;
        public static int accent_pressed = 0x7f040001;
        public static int accent_soft = 0x7f040002;
        public static int bg = 0x7f040005;
        public static int bg_deep = 0x7f040006;
        public static int bg_top = 0x7f040007;
        public static int button_text = 0x7f040008;
        public static int button_text_danger = 0x7f040009;
        public static int idle_text = 0x7f04000c;
        public static int line = 0x7f04000d;
        public static int ok = 0x7f040010;
        public static int on_accent = 0x7f040011;
        public static int problem = 0x7f040012;
        public static int qr_dark = 0x7f040013;
        public static int qr_light = 0x7f040014;
        public static int scrim = 0x7f040015;
        public static int surface = 0x7f040016;
        public static int surface_raised = 0x7f040017;
        public static int text_primary = 0x7f040018;
        public static int text_secondary = 0x7f040019;
        public static int text_tertiary = 0x7f04001a;
        public static int warn = 0x7f04001b;
    }

    public static final class dimen {
        private dimen() {}
        public static int button_height = 0x7f050000;
        public static int card_pad = 0x7f050001;
        public static int code_tile_max = 0x7f050002;
        public static int content_max_width = 0x7f05000a;
        public static int diag_actions_width = 0x7f05000b;
        public static int diag_label_width = 0x7f05000c;
        public static int dialog_width = 0x7f05000d;
        public static int focus_ring = 0x7f05000e;
        public static int gap_l = 0x7f05000f;
        public static int gap_m = 0x7f050010;
        public static int gap_s = 0x7f050011;
        public static int gap_xl = 0x7f050012;
        public static int gap_xs = 0x7f050013;
        public static int mark_large = 0x7f050014;
        public static int mark_small = 0x7f050015;
        public static int progress_height = 0x7f050025;
        public static int qr_size = 0x7f050026;
        public static int radius_card = 0x7f050027;
        public static int radius_control = 0x7f050028;
        public static int ring_size = 0x7f050029;
        public static int screen_pad_h = 0x7f05002a;
        public static int screen_pad_v = 0x7f05002b;
        public static int step_badge = 0x7f05002c;
        public static int text_body = 0x7f05002d;
        public static int text_caption = 0x7f05002e;
        public static int text_clock = 0x7f05002f;
        public static int text_diag_label = 0x7f050030;
        public static int text_diag_value = 0x7f050031;
        public static int text_headline = 0x7f050032;
        public static int text_label = 0x7f050033;
        public static int text_title = 0x7f050034;
    }

    public static final class drawable {
        private drawable() {}
        public static int accent_rule = 0x7f060001;
        public static int banner = 0x7f060002;
        public static int bg_screen = 0x7f060003;
        public static int button = 0x7f060004;
        public static int card = 0x7f060005;
        public static int dot = 0x7f060006;
        public static int field = 0x7f060007;
        public static int ic_launcher_background = 0x7f06000e;
        public static int ic_launcher_foreground = 0x7f06000f;
        public static int ic_launcher_monochrome = 0x7f060010;
        public static int mark = 0x7f060011;
        public static int pill = 0x7f06001f;
        public static int progress = 0x7f060020;
        public static int scroll_focus = 0x7f060021;
        public static int splash = 0x7f060022;
        public static int step_badge = 0x7f060023;
    }

    public static final class id {
        private id() {}
        public static int brand = 0x7f070028;
        public static int clock = 0x7f07002a;
        public static int codeCountdown = 0x7f07002b;
        public static int codeRing = 0x7f07002c;
        public static int codeTiles = 0x7f07002d;
        public static int curtain = 0x7f07002e;
        public static int date = 0x7f07002f;
        public static int diagActions = 0x7f070030;
        public static int diagActionsScroll = 0x7f070031;
        public static int diagBody = 0x7f070032;
        public static int diagCards = 0x7f070033;
        public static int diagHint = 0x7f070034;
        public static int diagScroll = 0x7f070035;
        public static int diagVersion = 0x7f070036;
        public static int diagnostics = 0x7f070037;
        public static int dialogButtons = 0x7f070038;
        public static int dialogInput = 0x7f070039;
        public static int dialogMessage = 0x7f07003a;
        public static int dialogTitle = 0x7f07003b;
        public static int displayName = 0x7f07003d;
        public static int driftBlock = 0x7f07003e;
        public static int idleHint = 0x7f070044;
        public static int idleStatus = 0x7f070045;
        public static int image = 0x7f070046;
        public static int notice = 0x7f07004c;
        public static int outgoing = 0x7f070050;
        public static int prepBytes = 0x7f070051;
        public static int prepFiles = 0x7f070052;
        public static int progress = 0x7f070053;
        public static int pulseMark = 0x7f070054;
        public static int qr = 0x7f070055;
        public static int qrBlock = 0x7f070056;
        public static int qrHost = 0x7f070057;
        public static int root = 0x7f07005a;
        public static int screens = 0x7f07005b;
        public static int stage = 0x7f07005c;
        public static int statusDot = 0x7f07005d;
        public static int statusText = 0x7f07005e;
        public static int step1 = 0x7f07005f;
        public static int video = 0x7f070073;
        public static int videoBox = 0x7f070074;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f090000;
        public static int brand_row = 0x7f090001;
        public static int diagnostics = 0x7f090003;
        public static int dialog = 0x7f090004;
        public static int pair_card = 0x7f09000d;
        public static int pair_qr = 0x7f09000e;
        public static int pair_steps = 0x7f09000f;
        public static int screen_connecting = 0x7f090010;
        public static int screen_idle = 0x7f090011;
        public static int screen_pairing_tall = 0x7f090012;
        public static int screen_pairing_wide = 0x7f090013;
        public static int screen_preparing = 0x7f090014;
        public static int status_line = 0x7f090015;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0a0000;
    }

    public static final class plurals {
        private plurals() {}
        public static int idle_downloading = 0x7f0b0000;
    }

    public static final class raw {
        private raw() {}
        public static int isrg_root_x1 = 0x7f0c0000;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0d0001;
        public static int back_hint = 0x7f0d0002;
        public static int connecting = 0x7f0d000a;
        public static int diag_action_boot = 0x7f0d000b;
        public static int diag_action_clear = 0x7f0d000c;
        public static int diag_action_close = 0x7f0d000d;
        public static int diag_action_crash = 0x7f0d000e;
        public static int diag_action_exit = 0x7f0d000f;
        public static int diag_action_log = 0x7f0d0010;
        public static int diag_action_refresh = 0x7f0d0011;
        public static int diag_action_restart = 0x7f0d0012;
        public static int diag_action_server = 0x7f0d0013;
        public static int diag_action_status = 0x7f0d0014;
        public static int diag_action_unlink = 0x7f0d0015;
        public static int diag_app = 0x7f0d0016;
        public static int diag_app_value = 0x7f0d0017;
        public static int diag_boot = 0x7f0d0018;
        public static int diag_boot_allowed = 0x7f0d0019;
        public static int diag_boot_blocked = 0x7f0d001a;
        public static int diag_boot_granted = 0x7f0d001b;
        public static int diag_cache = 0x7f0d001c;
        public static int diag_cache_full = 0x7f0d001d;
        public static int diag_cache_value = 0x7f0d001e;
        public static int diag_card_connection = 0x7f0d001f;
        public static int diag_card_log = 0x7f0d0020;
        public static int diag_card_playback = 0x7f0d0021;
        public static int diag_card_problems = 0x7f0d0022;
        public static int diag_card_status = 0x7f0d0023;
        public static int diag_card_storage = 0x7f0d0024;
        public static int diag_clock = 0x7f0d0025;
        public static int diag_clock_corrected = 0x7f0d0026;
        public static int diag_clock_value = 0x7f0d0027;
        public static int diag_close_hint = 0x7f0d0028;
        public static int diag_device = 0x7f0d0029;
        public static int diag_device_value = 0x7f0d002a;
        public static int diag_display = 0x7f0d002b;
        public static int diag_display_value = 0x7f0d002c;
        public static int diag_downloading = 0x7f0d002d;
        public static int diag_downloading_value = 0x7f0d002e;
        public static int diag_events = 0x7f0d002f;
        public static int diag_events_value = 0x7f0d0030;
        public static int diag_free = 0x7f0d0031;
        public static int diag_key = 0x7f0d0032;
        public static int diag_key_value = 0x7f0d0033;
        public static int diag_last_good = 0x7f0d0034;
        public static int diag_last_try = 0x7f0d0035;
        public static int diag_last_try_value = 0x7f0d0036;
        public static int diag_mb = 0x7f0d0037;
        public static int diag_never = 0x7f0d0038;
        public static int diag_no_manifest = 0x7f0d0039;
        public static int diag_none = 0x7f0d003a;
        public static int diag_not_paired = 0x7f0d003b;
        public static int diag_notice_cleared = 0x7f0d003c;
        public static int diag_notice_refresh = 0x7f0d003d;
        public static int diag_notice_server = 0x7f0d003e;
        public static int diag_notice_server_bad = 0x7f0d003f;
        public static int diag_notice_server_reset = 0x7f0d0040;
        public static int diag_notice_unlinked = 0x7f0d0041;
        public static int diag_now = 0x7f0d0042;
        public static int diag_paired_to = 0x7f0d0043;
        public static int diag_pairing = 0x7f0d0044;
        public static int diag_poll_value = 0x7f0d0045;
        public static int diag_polling = 0x7f0d0046;
        public static int diag_sched_default = 0x7f0d0047;
        public static int diag_sched_from = 0x7f0d0048;
        public static int diag_sched_idle = 0x7f0d0049;
        public static int diag_sched_unresolved = 0x7f0d004a;
        public static int diag_schedule = 0x7f0d004b;
        public static int diag_server = 0x7f0d004c;
        public static int diag_server_changed = 0x7f0d004d;
        public static int diag_sum_connecting = 0x7f0d004e;
        public static int diag_sum_downloading = 0x7f0d004f;
        public static int diag_sum_idle = 0x7f0d0050;
        public static int diag_sum_offline = 0x7f0d0051;
        public static int diag_sum_playing = 0x7f0d0052;
        public static int diag_sum_unpaired = 0x7f0d0053;
        public static int diag_sum_unplayable = 0x7f0d0054;
        public static int diag_sum_unreachable = 0x7f0d0055;
        public static int diag_time_ago = 0x7f0d0056;
        public static int diag_title = 0x7f0d0057;
        public static int diag_version = 0x7f0d0058;
        public static int diag_version_debug = 0x7f0d0059;
        public static int dlg_cancel = 0x7f0d005a;
        public static int dlg_clear_confirm = 0x7f0d005b;
        public static int dlg_clear_message = 0x7f0d005c;
        public static int dlg_clear_title = 0x7f0d005d;
        public static int dlg_ok = 0x7f0d005e;
        public static int dlg_overlay_message = 0x7f0d005f;
        public static int dlg_overlay_title = 0x7f0d0060;
        public static int dlg_server_default = 0x7f0d0061;
        public static int dlg_server_message = 0x7f0d0062;
        public static int dlg_server_save = 0x7f0d0063;
        public static int dlg_server_title = 0x7f0d0064;
        public static int dlg_unlink_confirm = 0x7f0d0065;
        public static int dlg_unlink_message = 0x7f0d0066;
        public static int dlg_unlink_title = 0x7f0d0067;
        public static int idle_date_pattern = 0x7f0d0071;
        public static int idle_no_content = 0x7f0d0072;
        public static int idle_nothing_hint = 0x7f0d0073;
        public static int idle_nothing_status = 0x7f0d0074;
        public static int idle_unplayable = 0x7f0d0075;
        public static int idle_unplayable_hint = 0x7f0d0076;
        public static int idle_unplayable_status = 0x7f0d0077;
        public static int pair_code_description = 0x7f0d0078;
        public static int pair_code_label = 0x7f0d0079;
        public static int pair_new_code_in = 0x7f0d007a;
        public static int pair_new_code_soon = 0x7f0d007b;
        public static int pair_qr_description = 0x7f0d007c;
        public static int pair_scan_title = 0x7f0d007d;
        public static int pair_step1 = 0x7f0d007e;
        public static int pair_step2 = 0x7f0d007f;
        public static int pair_step3 = 0x7f0d0080;
        public static int pair_step_number_1 = 0x7f0d0081;
        public static int pair_step_number_2 = 0x7f0d0082;
        public static int pair_step_number_3 = 0x7f0d0083;
        public static int pair_subtitle = 0x7f0d0084;
        public static int pair_title = 0x7f0d0085;
        public static int prep_bytes = 0x7f0d0086;
        public static int prep_files = 0x7f0d0087;
        public static int prep_hint = 0x7f0d0088;
        public static int prep_title = 0x7f0d0089;
        public static int status_connected = 0x7f0d008b;
        public static int status_offline = 0x7f0d008c;
    }

    public static final class style {
        private style() {}
        public static int Text = 0x7f0e0000;
        public static int Text_Body = 0x7f0e0001;
        public static int Text_Brand = 0x7f0e0002;
        public static int Text_Caption = 0x7f0e0003;
        public static int Text_Headline = 0x7f0e0004;
        public static int Text_Label = 0x7f0e0005;
        public static int Text_Overline = 0x7f0e0006;
        public static int Text_Title = 0x7f0e0007;
        public static int Theme_Player = 0x7f0e000d;
        public static int Theme_Player_Dialog = 0x7f0e000e;
        public static int Widget_Player_Button = 0x7f0e0011;
    }

    public static final class xml {
        private xml() {}
        public static int data_extraction_rules = 0x7f100000;
    }

}
