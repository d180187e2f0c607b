package hotchemi.android.rate;

public final class R {
    private R() {
    }

    public static final class string {
        public static int rate_dialog_cancel = 2131952209;
        public static int rate_dialog_message = 2131952210;
        public static int rate_dialog_no = 2131952211;
        public static int rate_dialog_ok = 2131952212;
        public static int rate_dialog_title = 2131952213;

        private string() {
        }
    }
    public static final class style {
        public static int CustomButtonBarButtonStyle = 2132017481;
        public static int CustomButtonBarStyle = 2132017482;
        public static int CustomLollipopDialogStyle = 2132017483;

        private style() {
        }
    }
}
