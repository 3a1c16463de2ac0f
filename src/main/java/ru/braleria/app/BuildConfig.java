package ru.braleria.app;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "ru.braleria.app";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "direct";
    public static final boolean HAS_UPDATER = true;
    public static final String UPDATE_URL = "https://updates.example/api/latest";
    public static final int VERSION_CODE = 2;
    public static final String VERSION_NAME = "1.0.2";
}
