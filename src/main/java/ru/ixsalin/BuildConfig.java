package ru.ixsalin;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.elt.ixsalin";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "eltBankServerElt";
  public static final int VERSION_CODE = 155;
  public static final String VERSION_NAME = "2.5.2";
  // Fields from product flavor: eltBankServerElt
  public static final String FLAVOR_targetServer = "bankServerElt";
  public static final String FLAVOR_themes = "elt";
}
