/*
 * Holds a trailer's URL and bitrate. Without @JsonIgnoreProperties, Jackson with default settings
 * rejects JSON that carries any other key.
 */
package com.ralnorex.app.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class Trailer implements Serializable {

    private static final long serialVersionUID = -2336996597759753646L;

    @JsonProperty
    private Integer bitRate;

    @JsonProperty
    private String trailerUrl;

    public Integer getBitrate() {
        return bitRate;
    }

    public String getUrl() {
        return trailerUrl;
    }
}
