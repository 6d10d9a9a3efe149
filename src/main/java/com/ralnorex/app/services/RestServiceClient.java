/*
 * Builds GET requests against the server, optionally through a cache, and turns the text response
 * into objects with Jackson. fetchUrl and fetchUrlList go through getUrlToString, which gives the
 * cache a callback that performs the real request. The request retries at most twice and
 * re-authenticates once when the body reports an invalid session. The flag that guards re-login is
 * static, so it is shared by every client subclass. On an IOException the calling thread blocks
 * until the configured handler releases the semaphore it was given.
 */
package com.ralnorex.app.services;

import android.content.Context;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.ralnorex.app.models.User;
import com.ralnorex.app.utils.L;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Semaphore;

import javax.net.ssl.SSLHandshakeException;

public class RestServiceClient {

    public static final String SERVER_URL = "https://www.moviestore.example/api/handlers/";
    /**
     * Set while reloginUserAndRetry runs, so the nested request it makes cannot start a second
     * re-login.
     */
    public static boolean isReloginStarted = false;
    private Cache cache = new Cache();
    private NetworkExceptionHandler networkExceptionHandler;

    /**
     * Total attempts, not extra ones: tries goes 0 to 1 after a null result, which is still below
     * 2, so a second attempt runs; after that 2 stops the loop.
     */
    private static final int MAXRETRIES = 2;


    public RestServiceClient(NetworkExceptionHandler networkExceptionHandler) {
        this.networkExceptionHandler = networkExceptionHandler;
    }

    public void invalidate() {
        cache.invalidate();
    }

    /**
     * Always asks for the cached value, and returns null if there is no response or parsing fails.
     */
    protected <T> List<T> fetchUrlList(Context context, String urlRequest, Class<T> objectClass) {

        List<T> objects = null;
        String json = getUrlToString(context, urlRequest, true);
        if (json != null) {
            try {
                ObjectMapper mapper = new ObjectMapper();
                TypeFactory typeFactory = TypeFactory.defaultInstance();
                CollectionType type = typeFactory.constructCollectionType(List.class, objectClass);

                objects = mapper.readValue(json, type);
            } catch (JsonParseException e) {
                e.printStackTrace();
            } catch (JsonMappingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return objects;
    }

    /**
     * Returns null when the request or Jackson parsing fails; the exception is logged.
     */
    protected <T> T fetchUrl(Context context, String urlRequest, Class<T> objectClass, boolean useCache) {

        T object = null;
        String json = getUrlToString(context, urlRequest, useCache);

        if (json != null) {
            try {
                ObjectMapper mapper = new ObjectMapper();

                object = mapper.readValue(json, objectClass);
            } catch (JsonParseException e) {
                L.e(e);
                e.printStackTrace();
            } catch (JsonMappingException e) {
                L.e(e);
                e.printStackTrace();
            } catch (IOException e) {
                L.e(e);
                e.printStackTrace();
            }
        }

        return object;
    }

    /**
     * The callback runs only when the cache decides to hit the network; useCache is passed through
     * for that decision.
     */
    public String getUrlToString(final Context context, final String url, boolean useCache) {
        return cache.get(url, new Cache.CacheCallback() {
            @Override
            public String read() {
                return getUrlToStringWithoutCaching(context, url);
            }
        }, useCache);
    }

    public String getUrlToStringWithoutCache(final Context context, final String url) {
        return getUrlToString(context, url, false);
    }

    private String getUrlToStringWithoutCaching(Context context, String urlRequest) {

        String s = null;
        int tries = 0;
        try {
            // fetchString never returns null, so a retry happens only when a re-login yields no
            // response.
            do {
                URL urlobject = new URL(urlRequest);

                HttpURLConnection huc = (HttpURLConnection) urlobject.openConnection();
                huc.setConnectTimeout(10000);
                huc.setReadTimeout(10000);
                huc.setRequestMethod("GET");
                huc.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 6.0; en-US; rv:1.9.1.2) Gecko/20090729 Firefox/3.5.2 (.NET CLR 3.5.30729)");
                // The status code is read but not checked; an error status instead shows up when
                // getInputStream throws an IOException.
                huc.getResponseCode();

                InputStream input = huc.getInputStream();

                s = fetchString(input);
                if (s != null) {
                    // Skipped while a re-login is already running, which keeps the request made by
                    // reloginUserAndRetry from recursing.
                    if (s.contains("no valid session") && !isReloginStarted) {
                        s = reloginUserAndRetry(context, urlRequest);
                        isReloginStarted = false;
                    }
                }


            } while (s == null && ++tries < MAXRETRIES);

        } catch (IOException e) {
            // Any IOException ends the retry loop, and this method then returns null.
            L.e(e);
            s = null;

            try {

                // One permit: it is taken before calling the handler, so the second acquire below
                // waits until the handler releases it.
                Semaphore semaphore = new Semaphore(1);
                // With no handler the permit is never taken, so the wait below returns at once.
                if (networkExceptionHandler != null) {

                    if (e instanceof SocketTimeoutException) {
                        semaphore.acquire();
                        networkExceptionHandler.onSocketTimeout(context, semaphore);
                    } else if (e instanceof SSLHandshakeException) {
                        semaphore.acquire();
                        networkExceptionHandler.onSslHandshakeException(context, semaphore);
                    } else {
                        semaphore.acquire();
                        networkExceptionHandler.onIoException(context, semaphore);
                    }
                }

                // Blocks until the handler has released the semaphore
                semaphore.acquire();
                semaphore.release();
            } catch (InterruptedException e1) {
                L.e(e1);
                // Restores the interrupt flag so callers can still see it.
                Thread.currentThread().interrupt();
            }

        }
        return s;
    }

    /**
     * Line terminators are dropped, so a multi-line body is joined into one line; an empty body
     * gives "".
     */
    private String fetchString(InputStream is) throws IOException {

        BufferedReader in = new BufferedReader(
                new InputStreamReader(is));

        String inputLine;
        String json = "";

        while ((inputLine = in.readLine()) != null)
            json += inputLine;

        in.close();

        return json;

    }

    /**
     * Clearing the session makes loginUser request a fresh one; the original URL is then rebuilt
     * with the new guid and fetched without the cache.
     */
    private String reloginUserAndRetry(Context context, String urlRequest) {
        String newUrl;
        String urlToString = null;
        isReloginStarted = true;
        User user = ServiceManager.getInstance().userService().getUser();
        user.setUserSession(null);
        boolean isLoginOk = ServiceManager.getInstance().userService().loginUser(context, user);
        if (isLoginOk) {
            L.d("Relogged in user!");
            String newGuid = ServiceManager.getInstance().userService().getUser().getUserSession().getGuid();
            // Example: "X.ashx?lang=en&guid=abc" splits into X.ashx, lang=en, guid=abc and is
            // rebuilt as "X.ashx?lang=en&guid=NEW". Any parameter whose text contains "guid" is
            // replaced.
            String[] urlParameters = urlRequest.split("[&\\?]");
            newUrl = urlParameters[0];
            for (int i = 1; i < urlParameters.length; i++) {
                if (urlParameters[i].contains("guid")) {
                    urlParameters[i] = "guid=" + newGuid;
                }
                newUrl += (i == 1 ? "?" : "&") + urlParameters[i];
            }
            urlToString = getUrlToString(context, newUrl, false);
        }
        return urlToString;
    }

    /**
     * Each callback receives a semaphore whose permit is already taken and must release it, or the
     * fetching thread stays blocked.
     */
    public interface NetworkExceptionHandler {
        public abstract void onSocketTimeout(Context context, Semaphore lock);

        public abstract void onSslHandshakeException(Context context, Semaphore lock);

        public abstract void onIoException(Context context, Semaphore lock);
    }


}
