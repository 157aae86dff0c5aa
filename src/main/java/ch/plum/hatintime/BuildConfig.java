package ch.plum.hatintime;

public final class BuildConfig {
    public static final String APPLICATION_ID = "ch.plum.hatintime";
    public static final int VERSION_CODE = 2;
    public static final String VERSION_NAME = "0.2.0";
    public static final boolean LAZY_JIT = true;
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
}
