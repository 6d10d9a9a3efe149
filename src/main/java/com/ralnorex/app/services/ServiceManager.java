/*
 * Holds a single shared ServiceManager that creates each service the first time it is asked for.
 * Every service is built with the exception handler held in a static field at that moment. Because
 * of this, a handler set after a service exists does not reach that service. dropServices and
 * invalidateAllCaches act only on the services they list.
 */
package com.ralnorex.app.services;

public final class ServiceManager {

    private static ServiceManager mInstance = new ServiceManager();
    /**
     * Assigned by getInstance(handler), including null, which getInstance() later replaces with a
     * DefaultNetworkExceptionHandler.
     */
    private static RestServiceClient.NetworkExceptionHandler networkExceptionHandler;
    private UserService mUserService = null;
    private MovieService mMovieService = null;
    private PreviousRentalsService mPreviousRentalsService = null;
    private GenresService mGenresService = null;
    private PlayPositionService playPositionService = null;

    private ServiceManager() {
    }

    /**
     * Call this before the first service accessor if a custom handler is wanted.
     */
    public static ServiceManager getInstance(RestServiceClient.NetworkExceptionHandler networkExceptionHandler) {
        ServiceManager.networkExceptionHandler = networkExceptionHandler;
        return mInstance;
    }

    public static ServiceManager getInstance() {

        if (networkExceptionHandler == null) {
            networkExceptionHandler = new DefaultNetworkExceptionHandler();
        }

        return mInstance;

    }

    /**
     * The user service is kept, so the current user and its login timer survive this call.
     */
    public static void dropServices() {
        mInstance.mMovieService = null;
        mInstance.mPreviousRentalsService = null;
        mInstance.mGenresService = null;
        mInstance.playPositionService = null;
    }

    public UserService userService() {
        if (mUserService == null) {
            mUserService = new UserService(networkExceptionHandler);
        }
        return mUserService;

    }

    public MovieService movieService() {
        if (mMovieService == null) {
            mMovieService = new MovieService(networkExceptionHandler);
        }
        return mMovieService;
    }

    public PreviousRentalsService previousRentalService() {

        if (mPreviousRentalsService == null) {
            mPreviousRentalsService = new PreviousRentalsService(networkExceptionHandler);
        }

        return mPreviousRentalsService;
    }


    public GenresService genresService() {

        if (mGenresService == null) {
            mGenresService = new GenresService(networkExceptionHandler);
        }

        return mGenresService;
    }


    public PlayPositionService playPositionService() {

        if (playPositionService == null) {
            playPositionService = new PlayPositionService(networkExceptionHandler);
        }
        return playPositionService;
    }


    /**
     * Only the movie and play-position services are invalidated; the others keep their caches.
     */
    public void invalidateAllCaches() {
        if (mMovieService != null) {
            mMovieService.invalidate();
        }
        if (playPositionService != null) {
            playPositionService.invalidate();
        }
    }


}
