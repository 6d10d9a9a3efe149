/*
 * Reads and stores the playback position of an article for the current session through the
 * videoshop handlers. Both calls fetch without the cache.
 */
package com.ralnorex.app.services;

import android.content.Context;

import com.ralnorex.app.utils.LanguageUtils;

public class PlayPositionService extends RestServiceClient {

    public static final String GET_POSITION = "GetArticlePlayPosition.ashx?guid=%s&articleid=%s&lang=%s";
    public static final String SAVE_POSITION = "RegisterArticlePlayPosition.ashx?guid=%s&articleid=%s&position=%d&lang=%s";

    public PlayPositionService(NetworkExceptionHandler networkExceptionHandler) {
        super(networkExceptionHandler);
    }

    public int getPosition(Context context, String assetId) {
        try {
            String guid = ServiceManager.getInstance().userService().getUser().getUserSession().getGuid();
            String urlEnd = String.format(GET_POSITION, guid, assetId, LanguageUtils.getLanguage());
            String url = "https://www.videoshop.example/api/handlers/" + urlEnd;
            String response = getUrlToStringWithoutCache(context, url);
            // Any failure yields 0: no session, a network error, or a body that is not an integer.
            return Integer.valueOf(response);
        } catch (Exception e) {
            return 0;
        }
    }

    public boolean savePosition(Context context, String assetId, int positionInSec) {
        try {
            String guid = ServiceManager.getInstance().userService().getUser().getUserSession().getGuid();
            String urlEnd = String.format(SAVE_POSITION, guid, assetId, positionInSec, LanguageUtils.getLanguage());
            String url = "https://www.videoshop.example/api/handlers/" + urlEnd;
            String response = getUrlToStringWithoutCache(context, url);
            // Succeeds only when the body is "1", ignoring case. Any other body or any exception
            // gives false.
            return "1".equalsIgnoreCase(response);
        } catch (Exception e) {
            return false;
        }
    }
}
