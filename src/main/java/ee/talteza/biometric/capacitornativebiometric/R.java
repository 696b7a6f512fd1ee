package ee.talteza.biometric.capacitornativebiometric;

public final class R {
    private R() {
        // empty
    }
    public static final class dimen {
        private dimen() {
            // empty
        }
        public static int fab_margin = 2131165404;
    }
    public static final class id {
        private id() {
            // empty
        }
        public static int FirstFragment = 2131361797;
        public static int SecondFragment = 2131361806;
        public static int action_FirstFragment_to_SecondFragment = 2131361848;
        public static int action_SecondFragment_to_FirstFragment = 2131361849;
        public static int nav_graph = 2131362353;
        public static int webview = 2131362621;
    }
    public static final class layout {
        private layout() {
            // empty
        }
        public static int activity_auth_acitivy = 2131558428;
        public static int bridge_layout_main = 2131558434;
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
        public static int first_fragment_label = 2132017384;
        public static int hello_first_fragment = 2132017388;
        public static int hello_second_fragment = 2132017389;
        public static int my_string = 2132017615;
        public static int next = 2132017623;
        public static int previous = 2132017646;
        public static int second_fragment_label = 2132017657;
        public static int title_activity_auth_activity = 2132017670;
    }
    public static final class style {
        private style() {
            // empty
        }
        public static int AppTheme_AppBarOverlay = 2132082700;
        public static int AppTheme_PopupOverlay = 2132082703;
        public static int AppTheme_Transparent = 2132082704;
    }
}
