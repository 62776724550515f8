package com.lanberix.streamline;

public final class BuildConfig {

    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.lanberix.streamline";
    public static final String BUILD_TYPE = "qa";
    public static final int VERSION_CODE = 21334;
    public static final String VERSION_NAME = "SL2.D.B.21334-qa";

}
