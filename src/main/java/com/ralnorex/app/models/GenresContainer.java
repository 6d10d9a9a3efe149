/*
 * Holds a parsed genre-list reply: the genres, a genre count kept as text, and an error string.
 * JSON keys not declared here are skipped instead of failing the parse.
 */
package com.ralnorex.app.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class GenresContainer {
    @JsonProperty
    private String error;
    @JsonProperty
    private String genreCount;
    @JsonProperty
    private List<Genre> genres;

    public String getError() {
        return error;
    }

    public String getGenreCount() {
        return genreCount;
    }

    public List<Genre> getGenres() {
        return genres;
    }
}
