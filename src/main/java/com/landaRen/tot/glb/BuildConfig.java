package com.landaRen.tot.glb;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.landaRen.tot.glb";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "5.1.1";
  public static final int VERSION_CODE = 2025111919;
}
