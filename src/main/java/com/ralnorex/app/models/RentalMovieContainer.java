/*
 * Holds a rentals reply parsed by Jackson: the rented movies plus success, error and description
 * fields that report how the request went.
 */
package com.ralnorex.app.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RentalMovieContainer {
	@JsonProperty
	private String error;
	@JsonProperty
	private List<RentalsMovie> movies;
	/**
	 * A Boolean, so it stays null when the key is missing rather than reading as false.
	 */
	@JsonProperty
	private Boolean success;
	@JsonProperty
	private String description;


	public String getError() {
		return error;
	}

	public Boolean getSuccess() {
		return success;
	}

	public List<RentalsMovie> getMovies() {
		return movies;
	}
	
	public String getDescription(){
		return description;
	}
}
