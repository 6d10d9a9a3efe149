/*
 * Pairs a stream URL with its bitrate as read from JSON. Unknown keys are ignored, and a missing
 * bitrate reads as 0.
 */
package com.ralnorex.app.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PlayUrl implements Serializable {
    @JsonProperty
    private int bitrate;
    @JsonProperty
    private String url;

    public int getBitrate() {
        return bitrate;
    }

    public String getUrl() {
        return url;
    }
}
