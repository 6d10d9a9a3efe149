/*
 * Fetches the genre list in the current language from the videoshop genres handler with the cache
 * flag on. Returns null when no logged-in or anonymous session exists or the request yields
 * nothing.
 */
package com.ralnorex.app.services;

import android.content.Context;

import com.ralnorex.app.models.Genre;
import com.ralnorex.app.models.GenresContainer;
import com.ralnorex.app.utils.LanguageUtils;

import java.util.List;

public class GenresService extends RestServiceClient {

    private static final String SERVICE_GENRES = "Genres.ashx?guid=%s&lang=%s";

    public GenresService(NetworkExceptionHandler networkExceptionHandler) {
        super(networkExceptionHandler);
    }

    public List<Genre> fetchGenres(Context context) {
        List<Genre> mGenresListResponse = null;
        UserService userService = ServiceManager.getInstance().userService();
        // Both logged-in and anonymous users have a session guid, which the request URL needs.
        // Other users get null without any request.
        if(userService.isLoggedIn() || userService.isAnonym()) {
            String guid = ServiceManager.getInstance().userService().getUser().getUserSession().getGuid();
            String urlEnd = String.format(SERVICE_GENRES, guid, LanguageUtils.getLanguage());
            String url = "https://www.videoshop.example/api/handlers/" + urlEnd;
            GenresContainer genresContainer = fetchUrl(context, url, GenresContainer.class, true);
            if (genresContainer != null) {
                mGenresListResponse = genresContainer.getGenres();
            }
        }
        return mGenresListResponse;
    }

}
