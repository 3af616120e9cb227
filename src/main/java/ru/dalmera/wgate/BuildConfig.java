package ru.dalmera.wgate;

/** Автогенерация полей: {@code BuildConfig.APPLICATION_ID}, {@code BuildConfig.VERSION_CODE} и т.д. */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.dalmera.wgate";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 8;
  public static final String VERSION_NAME = "1.3.0";
}
