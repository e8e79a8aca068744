package de.tortano.epaper.android.uni;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "de.tortano.epaper.android.uni";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "tortano";
  public static final int VERSION_CODE = 833;
  public static final String VERSION_NAME = "6.7.4";
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = false;
  public static final boolean IS_HERMES_ENABLED = true;
}
