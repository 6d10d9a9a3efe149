/*
 * Describes one playable asset as parsed from JSON: its id, a list of Video entries that each
 * carry a language and URLs, and the available subtitles.
 */
package com.ralnorex.app.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Playback implements Serializable {
	
	@JsonProperty
	private String assetId;
	
	@JsonProperty
	private ArrayList<Video> videos;
	
	@JsonProperty
	private ArrayList<Subtitle> subtitles;

	private ArrayList<Long> contentSizes = new ArrayList<Long>();

	public String getAssetId() {
		return assetId;
	}

	public ArrayList<Video> getVideos() {
		return videos;
	}

    public ArrayList<Long> getContentSize() {
        return contentSizes;
    }

	/**
	 * True only when there are two or more Video entries. Expects videos to be non-null.
	 */
	public boolean hasMoreLanguages() {
		return this.videos.size() > 1;
    }
	
	public ArrayList<Subtitle> getSubtitles(){
		return subtitles;
	}

}
