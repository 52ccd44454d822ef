package com.lorsaro.eclient;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "com.lorsaro.eclient";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 54;
    public static final String VERSION_NAME = "54";
}
