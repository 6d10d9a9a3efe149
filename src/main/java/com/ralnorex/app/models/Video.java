/*
 * Holds one language version of a video read from JSON, with its list of PlayUrl entries, each a
 * URL paired with its bitrate.
 */
package com.ralnorex.app.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Video implements Serializable{
	
	@JsonProperty
	private String language;
	
	@JsonProperty
	private ArrayList<PlayUrl> urls;

	public String getLanguage() {
		return language;
	}

	public ArrayList<PlayUrl> getUrls() {
		return urls;
	}

}
