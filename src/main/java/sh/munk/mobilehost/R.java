package sh.munk.mobilehost;

public final class R {
    private R() {
        // empty
    }

    public static final class color {

        private color() {
            // empty
        }

        public static int avatarBg = 2131099677;
        public static int bannerErrorBg = 2131099682;
        public static int bannerErrorText = 2131099683;
        public static int bannerInfoBg = 2131099684;
        public static int bannerInfoText = 2131099685;
        public static int bannerSuccessBg = 2131099686;
        public static int bannerSuccessText = 2131099687;
        public static int bottom_nav_color = 2131099691;
        public static int busyScrim = 2131099702;
        public static int colorAccent = 2131099732;
        public static int colorError = 2131099733;
        public static int colorOnError = 2131099734;
        public static int colorOnPrimary = 2131099735;
        public static int colorOnSurface = 2131099736;
        public static int colorOutline = 2131099737;
        public static int colorPrimary = 2131099738;
        public static int colorPrimaryDark = 2131099739;
        public static int colorSurface = 2131099740;
        public static int ic_launcher_background = 2131099811;
        public static int instanceCardBg = 2131099812;
        public static int splash_background = 2131100673;
        public static int zxing_possible_result_points = 2131100698;
        public static int zxing_viewfinder_laser = 2131100702;
        public static int zxing_viewfinder_mask = 2131100703;
    }

    public static final class dimen {

        private dimen() {
            // empty
        }

        public static int munk_avatar_size = 2131166287;
        public static int munk_brand_logo_size = 2131166288;
        public static int munk_button_min_height = 2131166289;
        public static int munk_content_inset = 2131166290;
        public static int munk_corner_radius = 2131166291;
        public static int munk_stack_spacing = 2131166292;
    }

    public static final class drawable {

        private drawable() {
            // empty
        }

        public static int bg_avatar_circle = 2131230843;
        public static int bg_busy_panel = 2131230844;
        public static int bg_instance_card = 2131230845;
        public static int ic_add = 2131231047;
        public static int ic_logo_mark = 2131231108;
        public static int ic_nav_apps = 2131231252;
        public static int ic_nav_workbench = 2131231253;
        public static int splash = 2131231491;
    }

    public static final class id {

        private id() {
            // empty
        }

        public static int FirstFragment = 2131361797;
        public static int SecondFragment = 2131361806;
        public static int action_FirstFragment_to_SecondFragment = 2131361848;
        public static int action_SecondFragment_to_FirstFragment = 2131361849;
        public static int bottomNav = 2131361918;
        public static int brandRow = 2131361926;
        public static int busyOverlay = 2131361932;
        public static int buttonEmptyImport = 2131361934;
        public static int buttonEmptyScan = 2131361935;
        public static int buttonToolbarAdd = 2131361937;
        public static int buttonWorkbenchPrimary = 2131361938;
        public static int buttonWorkbenchSecondary = 2131361939;
        public static int emptyApps = 2131362061;
        public static int fragmentContainer = 2131362160;
        public static int instanceCard = 2131362206;
        public static int nav_apps = 2131362351;
        public static int nav_graph = 2131362353;
        public static int nav_workbench = 2131362355;
        public static int progressInstall = 2131362423;
        public static int recyclerApps = 2131362431;
        public static int scanHint = 2131362451;
        public static int statusBanner = 2131362514;
        public static int textAppAvatar = 2131362543;
        public static int textAppMeta = 2131362544;
        public static int textAppName = 2131362545;
        public static int textBusyMessage = 2131362546;
        public static int textEmptyApps = 2131362547;
        public static int textInstanceId = 2131362549;
        public static int textInstanceName = 2131362550;
        public static int textWorkbenchBody = 2131362557;
        public static int textWorkbenchTitle = 2131362558;
        public static int toolbarHome = 2131362577;
        public static int zxing_barcode_scanner = 2131362636;
        public static int zxing_barcode_surface = 2131362637;
        public static int zxing_status_view = 2131362646;
        public static int zxing_viewfinder_view = 2131362647;
    }

    public static final class layout {

        private layout() {
            // empty
        }

        public static int activity_main = 2131558431;
        public static int activity_portrait_capture = 2131558432;
        public static int fragment_apps = 2131558479;
        public static int fragment_workbench = 2131558482;
        public static int item_app_card = 2131558486;
        public static int zxing_barcode_scanner = 2131558587;
    }

    public static final class menu {

        private menu() {
            // empty
        }

        public static int menu_bottom_nav = 2131689472;
    }

    public static final class mipmap {

        private mipmap() {
            // empty
        }

        public static int ic_launcher = 2131755009;
        public static int ic_launcher_foreground = 2131755010;
        public static int ic_launcher_round = 2131755011;
    }

    public static final class navigation {

        private navigation() {
            // empty
        }

        public static int nav_graph = 2131820544;
    }

    public static final class string {

        private string() {
            // empty
        }

        public static int about_blurb = 2132017179;
        public static int action_about = 2132017180;
        public static int action_add = 2132017181;
        public static int action_close = 2132017182;
        public static int action_import_link = 2132017183;
        public static int action_scan = 2132017184;
        public static int app_files_missing = 2132017186;
        public static int app_name = 2132017187;
        public static int brand_name = 2132017196;
        public static int custom_url_scheme = 2132017283;
        public static int empty_apps = 2132017290;
        public static int empty_apps_import = 2132017291;
        public static int empty_apps_scan = 2132017292;
        public static int import_link_cancel = 2132017392;
        public static int import_link_hint = 2132017393;
        public static int import_link_load = 2132017394;
        public static int import_link_message = 2132017395;
        public static int import_link_title = 2132017396;
        public static int install_busy = 2132017399;
        public static int install_failed = 2132017400;
        public static int install_success = 2132017401;
        public static int nav_apps = 2132017618;
        public static int nav_workbench = 2132017621;
        public static int package_name = 2132017626;
        public static int pair_error_already_paired_locally = 2132017627;
        public static int pair_error_connector_offline = 2132017628;
        public static int pair_error_device_limit_exceeded = 2132017629;
        public static int pair_error_device_not_found = 2132017630;
        public static int pair_error_device_revoked = 2132017631;
        public static int pair_error_generic = 2132017632;
        public static int pair_error_hardware_key_required = 2132017633;
        public static int pair_error_instance_unavailable = 2132017634;
        public static int pair_error_invalid_signature = 2132017635;
        public static int pair_error_membership_required = 2132017636;
        public static int pair_error_nonce_expired = 2132017637;
        public static int pair_error_pair_code_consumed = 2132017638;
        public static int pair_error_pair_code_expired = 2132017639;
        public static int pair_error_pair_code_invalid = 2132017640;
        public static int qr_invalid_payload = 2132017647;
        public static int scan_hint = 2132017651;
        public static int scan_prompt = 2132017652;
        public static int title_activity_main = 2132017671;
        public static int workbench_open = 2132017675;
        public static int workbench_opening = 2132017676;
        public static int workbench_pair_success = 2132017677;
        public static int workbench_paired_body = 2132017678;
        public static int workbench_paired_title = 2132017679;
        public static int workbench_pairing = 2132017680;
        public static int workbench_scan_shortcut = 2132017681;
        public static int workbench_title = 2132017682;
        public static int workbench_unbind = 2132017683;
        public static int workbench_unbind_cancel = 2132017684;
        public static int workbench_unbind_confirm = 2132017685;
        public static int workbench_unbind_confirm_message = 2132017686;
        public static int workbench_unbind_confirm_title = 2132017687;
        public static int workbench_unbind_success = 2132017688;
        public static int workbench_unbinding = 2132017689;
        public static int workbench_unpaired_body = 2132017690;
        public static int workbench_unpaired_title = 2132017691;
    }

    public static final class style {

        private style() {
            // empty
        }

        public static int AppTheme = 2132082699;
        public static int AppTheme_NoActionBar = 2132082701;
        public static int AppTheme_NoActionBarLaunch = 2132082702;
        public static int Widget_Munk_Button_DestructiveOutline = 2132084013;
        public static int Widget_Munk_Button_Primary = 2132084014;
        public static int Widget_Munk_Button_Secondary = 2132084015;
    }

    public static final class xml {

        private xml() {
            // empty
        }

        public static int config = 2132213760;
        public static int file_paths = 2132213761;
    }
}
