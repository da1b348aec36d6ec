package com.pelnenor.ncheckcloud;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.pelnenor.ncheck.visitor_lite";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "visitor";
  public static final int VERSION_CODE = 11;
  public static final String VERSION_NAME = "5.2.6.11";
  public static final String HOST = "visitorLite";
  public static final String SCHEME = "ncheck";
  public static final boolean PERSONAL_ONLY = false;
  public static final String APP_TYPE = "VISITOR_CONTROL_LITE";
  public static final String STANDARD_CLIENT_DOWNLOAD_URL = "https://www.vendor.example/downloads/#standard";
  public static final String VM_NET_CLOUD_URL  = "vmcloud.vendor.example";
  public static final String NET_CLOUD_URL  = "cloud.vendor.example";
  public static final String CN_CLOUD_URL  = "cloud.vendor-cn.example";
  public static final boolean ON_PREMISE_ENABLED = true;
  public static final boolean V4_ENABLED = false;
  public static final boolean CLOUD_ENABLED = true;
}
