package in.bravaro.workforce;

public final class BuildConfig {
    public static final String APPLICATION_ID = "in.bravaro.staff";
    public static final String BUILD_TYPE = "release";

    public static final String FLAVOR = "staff";
    public static final String ENTRY = "/staff-login.php";
    public static final int VERSION_CODE = 325;
    public static final String VERSION_NAME = "3.25.0";
    public static final boolean DEBUG = false;
}
