package com.google.api.services.analytics;

import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.util.Key;

/**
 * Analytics request
 * 
 * @param <T> Response class
 * 
 * 
 */
public abstract class AnalyticsRequest<T> extends AbstractGoogleJsonClientRequest<T> {

  /**
   * @param client Common analytics client implementation
   * @param method Method name
   * @param uriTemplate URI template
   * @param content Content
   * @param responseClass Response class
   */
  public AnalyticsRequest(Analytics client, String method, String uriTemplate, Object content,
      Class<T> responseClass) {
    // The Google client base class builds the request from the method, URI template and content.
    super(client, method, uriTemplate, content, responseClass);
  }

  /** Data format for the response. */
  @Key
  private String alt;

  /** Selector specifying which fields to include in a partial response. */
  @Key
  private String fields;

  /** API key. */
  @Key
  private String key;

  /** OAuth 2.0 token for the current user. */
  @Key("oauth_token")
  private String oauthToken;

  /** Returns response with indentations and line breaks. */
  @Key
  private Boolean prettyPrint;

  /** Quota user. */
  @Key
  private String quotaUser;

  /** IP address of the site where the request originates. */
  @Key
  private String userIp;

  public String getAlt() {
    return alt;
  }

  public AnalyticsRequest<T> setAlt(String alt) {
    this.alt = alt;
    return this;
  }

  public String getFields() {
    return fields;
  }

  public AnalyticsRequest<T> setFields(String fields) {
    this.fields = fields;
    return this;
  }

  public String getKey() {
    return key;
  }

  public AnalyticsRequest<T> setKey(String key) {
    this.key = key;
    return this;
  }

  public String getOauthToken() {
    return oauthToken;
  }

  public AnalyticsRequest<T> setOauthToken(String oauthToken) {
    this.oauthToken = oauthToken;
    return this;
  }

  public Boolean getPrettyPrint() {
    return prettyPrint;
  }

  /**
   * Null leaves the parameter out, so the server default applies.
   */
  public AnalyticsRequest<T> setPrettyPrint(Boolean prettyPrint) {
    this.prettyPrint = prettyPrint;
    return this;
  }

  public String getQuotaUser() {
    return quotaUser;
  }

  public AnalyticsRequest<T> setQuotaUser(String quotaUser) {
    this.quotaUser = quotaUser;
    return this;
  }

  public String getUserIp() {
    return userIp;
  }

  public AnalyticsRequest<T> setUserIp(String userIp) {
    this.userIp = userIp;
    return this;
  }

  /**
   * The cast holds because the constructor only accepts an Analytics client.
   */
  @Override
  public final Analytics getAbstractGoogleClient() {
    return (Analytics) super.getAbstractGoogleClient();
  }

  /**
   * Narrows the return type so chained calls keep the AnalyticsRequest type.
   */
  @Override
  public AnalyticsRequest<T> setDisableGZipContent(boolean disableGZipContent) {
    return (AnalyticsRequest<T>) super.setDisableGZipContent(disableGZipContent);
  }

  /**
   * Narrows the return type for chaining, as above.
   */
  @Override
  public AnalyticsRequest<T> setRequestHeaders(HttpHeaders headers) {
    return (AnalyticsRequest<T>) super.setRequestHeaders(headers);
  }

  /**
   * Narrows the return type for chaining, as above; the generated requests call it.
   */
  @Override
  public AnalyticsRequest<T> set(String parameterName, Object value) {
    return (AnalyticsRequest<T>) super.set(parameterName, value);
  }
}
