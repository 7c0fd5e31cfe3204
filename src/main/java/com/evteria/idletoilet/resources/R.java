package com.evteria.idletoilet.resources;

public final class R {
    public static final class string {

        public static final int project_id = 0x7f0d0058 ;

        private string(){};

        public static final int default_web_client_id = 2131558470 ;
        public static final int firebase_database_url = 2131558471 ;
        public static final int gcm_defaultSenderId = 2131558473 ;
        public static final int google_api_key = 2131558474 ;
        public static final int google_app_id = 2131558475 ;
        public static final int google_crash_reporting_api_key = 2131558476 ;
        public static final int google_storage_bucket = 2131558477 ;
    }
    private R(){}

    public static final class xml {
        private xml(){};

        public static final int network_security_config = 2131755008 ;
    }
}
