/*
 * Holds one subtitle track read from JSON, with its language and source URLs, plus parsed rows
 * that are set through setSubtitleRows.
 */
package com.ralnorex.app.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Subtitle implements Serializable {

    @JsonProperty
    private String language;

    @JsonProperty
    private ArrayList<PlayUrl> urls;

    private ArrayList<SubtitleRow> subtitleRows;

    /**
     * Uses only the first URL and ignores its bitrate. urls must hold at least one entry, or this
     * call throws.
     */
    public String getUrl() {
        return urls.get(0).getUrl();
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public ArrayList<SubtitleRow> getSubtitleRows() {
        return subtitleRows;
    }

    public void setSubtitleRows(ArrayList<SubtitleRow> subtitleRows) {
        this.subtitleRows = subtitleRows;
    }
}
