package de.tortano.epaper.android.uni;

public final class R {
    private R() {
    }

    public static final class color {
        public static int primary_dark = 2131034700;
        private color() {
        }
    }

    public static final class drawable {
        public static int assets_begriffel = 2131165272;
        public static int assets_hashi = 2131165273;
        public static int assets_pnnlogo = 2131165274;
        public static int assets_pnnlogolight = 2131165275;
        public static int assets_pnnlogoregenbogeneinhorn = 2131165276;
        public static int assets_sudoku = 2131165277;
        public static int assets_tsplogo = 2131165278;
        public static int assets_tsplogolight = 2131165279;
        public static int assets_tsplogoregenbogeneinhorn = 2131165280;
        public static int assets_wortagon = 2131165281;
        public static int blank_pdf_page = 2131165285;
        public static int node_modules_reactnavigation_elements_src_assets_backicon = 2131165373;
        public static int node_modules_reactnavigation_elements_src_assets_backiconmask = 2131165374;
        public static int pointer = 2131165391;
        public static int rn_edit_text_material = 2131165394;
        private drawable() {
        }
    }

    public static final class integer {
        public static int react_native_dev_server_port = 2131296308;
        private integer() {
        }
    }

    public static final class layout {
        public static int cmp_layout = 2131427361;
        public static int launch_screen = 2131427393;
        public static int pdf_page = 2131427450;
        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        private mipmap() {
        }
    }

    public static final class string {
        public static int default_web_client_id = 2131689592;
        public static int firebase_database_url = 2131689601;
        public static int gcm_defaultSenderId = 2131689602;
        public static int google_api_key = 2131689603;
        public static int google_app_id = 2131689604;
        public static int google_crash_reporting_api_key = 2131689605;
        public static int google_storage_bucket = 2131689606;
        public static int project_id = 2131689709;
        public static int app_name = 2131689503;
        public static int BATCH_API_KEY = 2131689472;
        private string() {
        }
    }

    public static final class id {
        public static int image = 2131231001;
        public static int cmp_container = 2131230861;
        private id() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131755018;
        public static int Theme_AppCompat_Transparent_NoActionBar = 2131755547;
        private style() {
        }
    }
}
