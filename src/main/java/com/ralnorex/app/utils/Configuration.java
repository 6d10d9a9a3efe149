/*
 * Eagerly created singleton that holds app-wide settings as public mutable fields. These are a
 * feature flag, URL templates meant to be filled with format placeholders, and the Widevine
 * licence parameters. The private constructor makes getInstance the only way to reach it.
 */
package com.ralnorex.app.utils;

public class Configuration {

    private static Configuration ourInstance = new Configuration();

    public static Configuration getInstance() {
        return ourInstance;
    }



    public boolean filmCardLinksEnabled = true;
    /**
     * The three %s placeholders take, in order, the guid, the article id and the language, as with
     * String.format.
     */
    public String initiatePaymentUrlTemplate = "http://www.filmshop.example/api/Handlers/GetInitiateWebPaymentUrl.ashx?guid=%s&articleid=%s&lang=%s";


    /**
     * The single %s takes the video identifier in the path.
     */
    public String playUrl = "http://video.api.qbrick.com/v1/videos/%s?format=json&useragent=flash";
    public String widevineLicenseUrl = "https://YOUR_ACCOUNT_ID.dna.qbrick.com/v1/license/YOUR_ACCOUNT_ID";
    public String widevineClientId = "INTERNAL_TEST";
    public String widevineDeviceId = "YOUR_DEVICE_ID";
    public String widevineAdaptationKey = "0";
    public String widevinePortal = "YOUR_PORTAL_ID";


    private Configuration() {
    }
}
