/*
 * Fetches movie details, the newest and most-streamed movie lists, and a paged, sortable catalogue
 * from the videoshop handlers. Each request needs a session guid from the user service. Each
 * method therefore returns null without a request unless the user is logged in or anonymous. The
 * list-by-type fetch logs the user in again and retries once when its first attempt yields null.
 */
package com.ralnorex.app.services;

import android.content.Context;

import com.ralnorex.app.models.Movie;
import com.ralnorex.app.models.MoviesResponse;
import com.ralnorex.app.utils.LanguageUtils;

import java.util.List;

public class MovieService extends RestServiceClient {

    public static final String LIST_TYPE_NEWSSTREAMING	= "newsstreaming";
    public static final String LIST_TYPE_MOSTSTREAMED	= "moststreamed";
    private static final String SERVICE_URL_MOVIE_INFO = "MovieDetails.ashx?guid=%s&id=%s&lang=%s";
    private static final String SERVICE_URL_ALL_MOVIES = "Movies.ashx?guid=%s&lang=%s&max=%d&from=%d&sortby=%s";
    private static final String SERVICE_URL_MOVIE_LIST_BY_TYPE = "MovieListByType.ashx?guid=%s&lang=%s&listtype=%s";

    private List<Movie> news;
    private List<Movie> tops;

    public MovieService(NetworkExceptionHandler networkExceptionHandler) {
        super(networkExceptionHandler);
    }

    public Movie fetchMovieInfo(Context context, String assetId, boolean withCache) {
        Movie movie = null;
        UserService userService = ServiceManager.getInstance().userService();
        if(userService.isLoggedIn() || userService.isAnonym()) {
            String guid = ServiceManager.getInstance().userService().getUser().getUserSession().getGuid();
            String urlEnd = String.format(SERVICE_URL_MOVIE_INFO, guid, assetId, LanguageUtils.getLanguage());
            String url = "https://www.videoshop.example/api/handlers/" + urlEnd;
            movie = fetchUrl(context, url, Movie.class, withCache);
        }
        return movie;
    }

    /**
     * The news and top lists differ only in the listtype value they send.
     */
    public List<Movie> fetchMovieListNews(Context context) {
        return fetchMovieListByType(context, LIST_TYPE_NEWSSTREAMING);
    }

    public List<Movie> fetchMovieListTop(Context context) {
        return fetchMovieListByType(context, LIST_TYPE_MOSTSTREAMED);
    }

    private List<Movie> fetchMovieListByType(Context context, String listype) {
        List<Movie> mListMovies = null;
        if (ServiceManager.getInstance().userService().isLoggedIn() || ServiceManager.getInstance().userService().isAnonym()) {
            String guid = ServiceManager.getInstance().userService().getUser().getUserSession().getGuid();
            String urlEnd = String.format(SERVICE_URL_MOVIE_LIST_BY_TYPE, guid, LanguageUtils.getLanguage(), listype);
            String url = "https://www.videoshop.example/api/handlers/" + urlEnd;
            mListMovies = fetchUrlList(context, url, Movie.class);
            // A null list is taken as an expired session. The session is dropped, the same user is
            // logged in again, and the URL is rebuilt with the new guid for one more attempt. That
            // attempt's result is returned whether or not it is null.
            if (mListMovies == null) {
                UserService userService = ServiceManager.getInstance().userService();
                userService.getUser().setUserSession(null);
                userService.loginUser(context, userService.getUser());
                guid = ServiceManager.getInstance().userService().getUser().getUserSession().getGuid();
                urlEnd = String.format(SERVICE_URL_MOVIE_LIST_BY_TYPE, guid, LanguageUtils.getLanguage(), listype);
                url = "https://www.videoshop.example/api/handlers/" + urlEnd;
                mListMovies = fetchUrlList(context, url, Movie.class);
            }
        }
        return mListMovies;
    }

    public List<Movie> fetchAllMovies(Context context, int max, int from, String genre, String sort) {
        List<Movie> mListMoviesResponse = null;
        if (ServiceManager.getInstance().userService().isLoggedIn() || ServiceManager.getInstance().userService().isAnonym()) {
            // Without a sort key, results are sorted by year. For max 20, from 40 and no genre,
            // the URL ends with max=20&from=40&sortby=year.
            if(sort == null) {
                sort = "year";
            }
            String guid = ServiceManager.getInstance().userService().getUser().getUserSession().getGuid();
            String urlEnd = String.format(SERVICE_URL_ALL_MOVIES, guid, LanguageUtils.getLanguage(), max, from, sort);
            if(genre != null) {
                // The genre filter is appended as given and left out when null.
                urlEnd+= "&genres="+genre;
            }
            String url = "https://www.videoshop.example/api/handlers/" + urlEnd;
            // Unlike the list-by-type fetch, a null response here is not retried, and the cache
            // flag is on.
            MoviesResponse moviesResponse = fetchUrl(context, url, MoviesResponse.class, true);
            if(moviesResponse != null) {
                mListMoviesResponse = moviesResponse.getMovies();
            }
        }
        return mListMoviesResponse;
    }

}
