package com.elvitec.enduro;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.bzbluetooth";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "enduro";
    public static final int VERSION_CODE = 8;
    public static final String VERSION_NAME = "2.1.0";
}
