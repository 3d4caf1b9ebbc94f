package com.zenvovio.keenasr;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.zenvovio.keenasr";
    public static final String BUILD_TIME = "26411954";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "fat";
    public static final String GIT_HASH = "eb3123840c2fbddbac7890c825899870c0c498bd";
    public static final int VERSION_CODE = 91;
    public static final String VERSION_NAME = "0.91-fat";
}
