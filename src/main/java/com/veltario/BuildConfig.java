package com.veltario;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
