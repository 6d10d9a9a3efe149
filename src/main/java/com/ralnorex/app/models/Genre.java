/*
 * Jackson fills both private fields straight from JSON and skips unknown properties; the class has
 * no accessors.
 */
package com.ralnorex.app.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One entry of GenresContainer's genre list.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Genre {
    @JsonProperty
    private String id;
    @JsonProperty
    private String name;
}
