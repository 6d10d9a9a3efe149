package com.google.api.services.analytics;

/**
 * Google analytics scopes
 * 
 * 
 */
public class AnalyticsScopes {

  /** Read-only access to Google Analytics data */
  public static final String ANALYTICS_READONLY = "https://www.googleapis.com/auth/analytics.readonly";

  /** Full access to Google Analytics data */
  public static final String ANALYTICS = "https://www.googleapis.com/auth/analytics";

  /**
   * The class only holds scope constants, so it cannot be instantiated.
   */
  private AnalyticsScopes() {
  }

}
