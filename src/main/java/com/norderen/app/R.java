package com.norderen.app;

/** Resource ids of the app. */
public final class R {

    private R() {}

    public static final class layout {
        private layout() {}
        public static int activity_bubble = 2131492892;
        public static int bubble_widget = 2131492901;
        public static int bubble_panel = 2131492900;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131820573;
        public static int bubble_shortcut_label = 2131820580;
        public static int expo_runtime_version = 2131820653;
        public static int expo_splash_screen_resize_mode = 2131820654;
        public static int expo_system_ui_user_interface_style = 2131820655;
        public static int react_native_dev_server_ip = 2131820796;
    }

    public static final class raw {
        private raw() {}
        public static int keep = 2131755008;
    }

    public static final class color {
        private color() {}
        public static int colorPrimary = 2131099703;
        public static int iconBackground = 2131099763;
        public static int splashscreen_background = 2131100605;
        public static int activityBackground = 2131099675;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_notification_icon = 2131230906;
        public static int ic_launcher_background = 2131230896;
        public static int pp_chip_bg = 2131230993;
        public static int pp_chip_bg_sel = 2131230994;
        public static int pp_key_bg = 2131230997;
        public static int pp_field_bg = 2131230995;
        public static int pp_field_bg_active = 2131230996;
        public static int pp_panel_bg = 2131230999;
        public static int pp_btn_primary = 2131230991;
        public static int ic_bubble_mark = 2131230884;
        public static int pp_bubble_bg = 2131230992;
        public static int pp_mic_badge_bg = 2131230998;
        public static int ic_mic_badge = 2131230900;
        public static int splashscreen_logo = 2131231004;
        public static int assets_icon = 2131230841;
        public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 2131230971;
        public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 2131230972;
        public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 2131230973;
        public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 2131230974;
        public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 2131230975;
        public static int rn_edit_text_material = 2131231002;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623938;
        public static int ic_launcher_foreground = 2131623937;
    }

    public static final class integer {
        private integer() {}
        public static int react_native_dev_server_port = 2131361863;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 2131886093;
        public static int PpKey = 2131886428;
        public static int PpKeyRow = 2131886429;
        public static int Theme_App_SplashScreen = 2131886691;
    }

    public static final class xml {
        private xml() {}
        public static int shortcuts = 2132017162;
    }

    public static final class id {
        private id() {}
        public static int pp_toggle = 2131296711;
        public static int pp_status = 2131296707;
        public static int pp_title = 2131296710;
        public static int pp_blurb = 2131296676;
        public static int pp_steps = 2131296708;
        public static int pp_k0 = 2131296689;
        public static int pp_k1 = 2131296690;
        public static int pp_k2 = 2131296691;
        public static int pp_k3 = 2131296692;
        public static int pp_k4 = 2131296693;
        public static int pp_k5 = 2131296694;
        public static int pp_k6 = 2131296695;
        public static int pp_k7 = 2131296696;
        public static int pp_k8 = 2131296697;
        public static int pp_k9 = 2131296698;
        public static int pp_kdot = 2131296700;
        public static int pp_kdel = 2131296699;
        public static int pp_ac = 2131296675;
        public static int pp_mic = 2131296702;
        public static int pp_confirm_row = 2131296684;
        public static int pp_confirm_yes = 2131296686;
        public static int pp_confirm_edit = 2131296683;
        public static int pp_save = 2131296706;
        public static int pp_verdict = 2131296712;
        public static int pp_breakdown = 2131296677;
        public static int pp_open_app = 2131296704;
        public static int pp_chips_row1 = 2131296680;
        public static int pp_chips_row2 = 2131296681;
        public static int pp_bubble_icon = 2131296678;
        public static int pp_bubble_mic_badge = 2131296679;
        public static int pp_close = 2131296682;
        public static int pp_fare = 2131296687;
        public static int pp_km = 2131296701;
        public static int pp_perkm = 2131296705;
        public static int pp_net = 2131296703;
        public static int pp_heard = 2131296688;
        public static int pp_confirm_text = 2131296685;
        public static int pp_stop = 2131296709;
    }
}
