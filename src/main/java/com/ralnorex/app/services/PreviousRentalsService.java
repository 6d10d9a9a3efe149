/*
 * Fetches the logged-in user's rental history from the videoshop previous-rentals handler and
 * returns the movie list. Returns null when the user is not logged in or the answer does not
 * report success.
 */
package com.ralnorex.app.services;

import android.content.Context;

import com.ralnorex.app.models.RentalMovieContainer;
import com.ralnorex.app.models.RentalsMovie;
import com.ralnorex.app.utils.LanguageUtils;
import com.ralnorex.app.utils.Utils;

import java.util.List;

public class PreviousRentalsService extends RestServiceClient {

    private static final String SERVICE_PREVIOUS_RENTALS = "PreviousRentals.ashx?guid=%s&lang=%s";

    public PreviousRentalsService(NetworkExceptionHandler networkExceptionHandler) {
        super(networkExceptionHandler);
    }

    public List<RentalsMovie> fetchRentalsMovies(Context context) {
        List<RentalsMovie> moviesListResponse = null;
        UserService userService = ServiceManager.getInstance().userService();
        // Unlike the genre and movie services, an anonymous session is not enough here, so only a
        // logged-in user gets a request.
        if(userService.isLoggedIn()) {
            String guid = ServiceManager.getInstance().userService().getUser().getUserSession().getGuid();
            String urlEnd = String.format(SERVICE_PREVIOUS_RENTALS, guid, LanguageUtils.getLanguage());
            String url = "https://www.videoshop.example/api/handlers/" + urlEnd;
            // The cache flag is false here, unlike the genre and catalogue fetches.
            RentalMovieContainer moviesContainer = fetchUrl(context, url, RentalMovieContainer.class, false);
            // The movies are returned only when an answer came, Utils.nullify gives null for its
            // error and the success flag is true. Otherwise the result is null.
            if(moviesContainer != null && Utils.nullify(moviesContainer.getError()) == null) {
                boolean success = moviesContainer.getSuccess();
                if (success) {
                    moviesListResponse = moviesContainer.getMovies();
                }
            }
        }
        return moviesListResponse;
    }

}
