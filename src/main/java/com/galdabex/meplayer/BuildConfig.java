package com.galdabex.meplayer;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.galdabex.meplayer";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "11.2.269";
    public static final int VERSION_CODE = 269;
}
