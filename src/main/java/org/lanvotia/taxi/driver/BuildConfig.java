package org.lanvotia.taxi.driver;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "app.lanvotia.taxi.driver";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 7;
    public static final String VERSION_NAME = "1.7.0";
    public static final String TAXI_API_BASE = "https://taxi-api.example";
    public static final String TAXI_TILE_BASE = "https://taxi-tiles.example";
}
