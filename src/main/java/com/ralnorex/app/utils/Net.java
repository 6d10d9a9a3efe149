/*
 * open sets 10-second connect and read timeouts and the request headers, then turns an error
 * status into an IOException. getJson maps the body with a new ObjectMapper on each call, and
 * loadOld reads the body as text. Try-with-resources closes the stream on success and on failure.
 */
package com.ralnorex.app.utils;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

public final class Net {

    /**
     * Milliseconds, used for both the connect timeout and the read timeout.
     */
    private static final int TIMEOUT = 10000;

    private Net() {
    }

    /**
     * GETs the URL with the given request headers and maps the JSON reply onto type.
     */
    public static <T> T getJson(String url, Map<String, String> headers, Class<T> type) throws IOException {
        try (InputStream in = open(url, headers)) {
            return new ObjectMapper().readValue(in, type);
        }
    }

    /**
     * GETs the URL and returns the body as text.
     */
    public static String loadOld(String url) throws IOException {
        try (InputStream in = open(url, Collections.<String, String>emptyMap())) {
            // ISO-8859-1 maps every byte to exactly one char, so any body decodes without error.
            return IOUtils.toString(in, StandardCharsets.ISO_8859_1);
        }
    }

    private static InputStream open(String url, Map<String, String> headers) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        // getResponseCode sends the request. Any 4xx or 5xx status becomes an IOException such as
        // "HTTP 404 for <url>", while lower codes go on to the body.
        if (connection.getResponseCode() >= 400) {
            throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
        }
        return connection.getInputStream();
    }
}
