package com.evteria.idletoilet.resources;

public final class R {
  private R() {}

  public static final class xml {
    private xml() {}

    public static final int network_security_config = 0x7f0f0000;
  } // xml

  public static final class string {
    private string() {}

    public static final int default_web_client_id = 0x7f0c0046;
    public static final int firebase_database_url = 0x7f0c0047;
    public static final int gcm_defaultSenderId = 0x7f0c0049;
    public static final int google_api_key = 0x7f0c004a;
    public static final int google_app_id = 0x7f0c004b;
    public static final int google_crash_reporting_api_key = 0x7f0c004c;
    public static final int google_storage_bucket = 0x7f0c004d;
    public static final int project_id = 0x7f0c0058;
  } // string
} // R
