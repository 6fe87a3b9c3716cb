package top.draronor.signage;

/** Generated Gradle configuration. */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "top.draronor.signage";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0.0";
    public static final boolean SHOW_DEBUG_TOOLS = false;
    public static final String SERVER_URL = "https://app.player.example";
}
