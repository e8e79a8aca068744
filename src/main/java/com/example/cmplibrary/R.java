package com.example.cmplibrary;

public final class R {
    private R() {
    }

    public static final class layout {
        public static int sample_native_message_v6 = 2131427456;
        private layout() {
        }
    }

    public static final class string {
        public static int default_message_body = 2131689590;
        public static int default_title = 2131689591;
        public static int agree_label = 2131689500;
        public static int reject_all_label = 2131689716;
        public static int show_options_label = 2131689727;
        public static int cancel_label = 2131689515;
        private string() {
        }
    }

    public static final class id {
        public static int description_scrollview = 2131230921;
        public static int show_options_btn = 2131231170;
        public static int msg_body_tv = 2131231053;
        public static int accept_all_btn = 2131230735;
        public static int reject_all_btn = 2131231124;
        public static int title_tv = 2131231237;
        public static int native_message_v6 = 2131231078;
        public static int cancel_btn = 2131230838;
        private id() {
        }
    }
}
