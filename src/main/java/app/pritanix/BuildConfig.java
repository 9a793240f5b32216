package app.pritanix;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");

  public static final String APPLICATION_ID = "app.pritanix";

  public static final String BUILD_TYPE = "staging";

  public static final int VERSION_CODE = 24;

  public static final String VERSION_NAME = "0.24.0-staging";

  public static final String API_BASE_URL = "https://staging.example/";

  public static final String APP_ENVIRONMENT = "STAGING";

  public static final String INVITE_HOST = "staging.example";

  public static final String OLD_INVITE_HOST = "legacy-invite.example";

}
