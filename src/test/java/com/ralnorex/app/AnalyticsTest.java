/*
 * Builds an Analytics client on a MockHttpTransport that records the request URL and answers a
 * fixed JSON body. It runs one data.ga.get with the common parameters set. It then checks the
 * parsed totalResults and that each parameter appears in the URL that was sent.
 */
package com.ralnorex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.api.client.http.LowLevelHttpRequest;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.testing.http.MockHttpTransport;
import com.google.api.client.testing.http.MockLowLevelHttpRequest;
import com.google.api.client.testing.http.MockLowLevelHttpResponse;
import com.google.api.services.analytics.Analytics;
import com.google.api.services.analytics.AnalyticsRequestInitializer;
import com.google.api.services.analytics.model.GaData;

import org.junit.Test;

/**
 * AnalyticsRequest's parameters through the served Analytics client (job 21); the transport is a
 * mock that answers in place of Google.
 */
public class AnalyticsTest {

    @Test
    public void theRequestParametersReachTheUrl() throws Exception {
        // A one-element array lets the anonymous transport store the URL, since it can capture
        // only effectively final locals.
        String[] sent = new String[1];
        MockHttpTransport transport = new MockHttpTransport() {
            @Override
            public LowLevelHttpRequest buildRequest(String method, String url) {
                sent[0] = url;
                return new MockLowLevelHttpRequest(url).setResponse(new MockLowLevelHttpResponse()
                        .setContentType("application/json").setContent("{\"totalResults\": 7}"));
            }
        };
        // The null initializer means no credentials are sent. AnalyticsRequestInitializer adds the
        // key, which should appear as key=api-key.
        Analytics analytics = new Analytics.Builder(transport, GsonFactory.getDefaultInstance(), null)
                .setApplicationName("Ralnorex").setGoogleClientRequestInitializer(new AnalyticsRequestInitializer("api-key")).build();
        Analytics.Data.Ga.Get get = analytics.data().ga().get("ga:1", "7daysAgo", "today", "ga:sessions");
        // quotaUser "user 1" is expected in encoded form as user%201, as the check below requires.
        get.setAlt("json").setFields("totalResults").setPrettyPrint(false).setQuotaUser("user 1").setUserIp("127.0.0.1")
                .setOauthToken("token");
        GaData data = get.execute();
        assertEquals(Integer.valueOf(7), data.getTotalResults());
        // The metrics passed to get appear as a query parameter; the check expects the colon in
        // ga:sessions to stay unencoded.
        for (String parameter : new String[] {"alt=json", "fields=totalResults", "key=api-key", "prettyPrint=false",
                "quotaUser=user%201", "userIp=127.0.0.1", "oauth_token=token", "metrics=ga:sessions"}) {
            assertTrue(sent[0], sent[0].contains(parameter));
        }
    }
}
