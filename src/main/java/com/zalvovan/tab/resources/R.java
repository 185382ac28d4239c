package com.zalvovan.tab.resources;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static final int push_icon = 2131165420;

        private drawable() {
        }
    }

    public static final class xml {
        public static final int network_security_config = 2131820544;
        public static final int nmconfiguration = 2131820545;
        public static final int nmplugin = 2131820546;

        private xml() {
        }
    }

    public static final class string {
        public static final int GOOGLE_CLIENT_ID = 2131623941;
        public static final int app_name = 2131623970;
        public static final int default_web_client_id = 2131624034;
        public static final int gcm_defaultSenderId = 2131624038;
        public static final int gms_app_id = 2131624039;
        public static final int google_api_key = 2131624040;
        public static final int google_app_id = 2131624041;
        public static final int google_crash_reporting_api_key = 2131624042;
        public static final int google_storage_bucket = 2131624043;
        public static final int project_id = 2131624114;

        private string() {
        }
    }
}
