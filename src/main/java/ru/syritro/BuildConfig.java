package ru.syritro;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "ru.syritro";
    public static final String BUILD_TYPE = "debug";
    public static final String VERSION_NAME = "0.3.55";
    public static final int VERSION_CODE = 61;
}
