package com.galdavik.manager;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.galdavik.manager";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 3;
    public static final String VERSION_NAME = "1.2";
    public static final String API_BASE_URL = "https://api.manager.example/";
    public static final String UPDATE_MANIFEST_URL = "https://apk.manager.example/descargar/version.json";
}
