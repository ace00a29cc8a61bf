package hu.ixvetec.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {

    public static final String APPLICATION_ID = "hu.ixvetec.android";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "hvgAndroid";
    public static final int VERSION_CODE = 516;
    public static final String VERSION_NAME = "4.1";
    // Fields from build type: release
    public static final boolean DEBUG = Boolean.parseBoolean(null);
}
