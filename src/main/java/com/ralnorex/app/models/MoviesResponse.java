/*
 * Wraps a page of movie results parsed by Jackson. The JSON key articles maps to the movies list,
 * which sits alongside the start index, the item count of this result and the overall total.
 */
package com.ralnorex.app.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MoviesResponse {
    /**
     * Typed as Object, so Jackson binds whatever JSON shape arrives here, such as a map, list,
     * string or null. Callers must check the type before use.
     */
    @JsonProperty
    private Object actors;
    @JsonProperty
    private Object actorsUserFriendlyFomat;
    @JsonProperty
    private Object directors;
    @JsonProperty
    private Object directorsUserFriendlyFormat;
    /**
     * Like the other int counters, this stays 0 when the key is missing.
     */
    @JsonProperty
    private int fromIndex;
    @JsonProperty("articles")
    private List<Movie> movies;
    @JsonProperty
    private int numberOfItemsInResult;
    @JsonProperty
    private int totaltNumberOfItems;

    public Object getActors() {
        return actors;
    }

    public Object getActorsUserFriendlyFomat() {
        return actorsUserFriendlyFomat;
    }

    public List<Movie> getMovies() {
        return movies;
    }

    public Object getDirectors() {
        return directors;
    }

    public Object getDirectorsUserFriendlyFormat() {
        return directorsUserFriendlyFormat;
    }

    public int getFromIndex() {
        return fromIndex;
    }

    public int getNumberOfItemsInResult() {
        return numberOfItemsInResult;
    }

    public int getTotaltNumberOfItems() {
        return totaltNumberOfItems;
    }
}
