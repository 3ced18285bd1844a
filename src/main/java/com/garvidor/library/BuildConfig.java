package com.garvidor.library;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final Boolean FULL_LOG = false;
  public static final boolean LOGGER = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.garvidor.library";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "production";
  public static final Integer XMPP_PORT = 5222;
  public static final String XMPP_DOMAIN_NAME = "xmpp.pushservice.example";
  public static final String XMPP_HOST_NAME = "xmpp.pushservice.example";
  public static final String API_SERVER = "https://mobile.pushservice.example";
  public static final String API_WEB = "https://api.pushservice.example";
  public static final String VERSION_NAME = "11.1.3";
  public static final String LIBRARY_MANIFEST_APP_KEY = "com.garvidor.library.APP_KEY";
  public static final String PARCELABLE_PACKAGE = "com.garvidor.library";
  public static final String XMPP_RESOURCE = "Mobile";
  public static final String BRANDS = "['backend', 'admin', 'incoming']";
  public static final String BRAND_JID = "brand@";
  public static final String XMPP_RECIPIENT_SERVER = "incoming@xmpp.pushservice.example/Server";
}
