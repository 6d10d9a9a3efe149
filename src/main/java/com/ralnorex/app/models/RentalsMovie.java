/*
 * Holds one rented movie read from JSON, with helpers that split the validTo text on colons to get
 * an hour and a minute.
 */
package com.ralnorex.app.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RentalsMovie {
	@JsonProperty
	private int id;
	@JsonProperty
	private boolean isActive;
	@JsonProperty
	private int productionYear;;
	@JsonProperty
	private String packshotUrl;
	@JsonProperty
	private String runTime;
	@JsonProperty
	private String title;
	@JsonProperty
	private String validTo;
	private List<Trailer> trailers;

	public int getId() {
		return id;
	}

	public boolean isActive() {
		return isActive;
	}

	public int getProductionYear() {
		return productionYear;
	}

	public String getPackshotUrl() {
		return packshotUrl;
	}

	public String getRunTime() {
		return runTime;
	}

	public String getTitle() {
		return title;
	}

	public String getValidTo() {
		return validTo;
	}

	public void setValidTo(String validTo) {
		this.validTo = validTo;
	}

	// TODO check if correctly parsed
	public int getValidToHour() {
		int hour = 0;
		String[] dateTimeString = validTo.split(":");
		try {
			hour = Integer.parseInt(dateTimeString[0]);
		} catch (Exception ex) {
			hour = 0;
		}
		return hour;
	}


	/**
	 * Parses the part after the first colon, so "23:45" gives 45. When there is no colon, the
	 * index lookup fails inside the try and 0 is returned.
	 */
	public int getValidToMinute() {
		int minute = 0;
		String[] dateTimeString = validTo.split(":");
		if (dateTimeString != null && dateTimeString.length > 0) {
			try {
				minute = Integer.parseInt(dateTimeString[1]);
			} catch (Exception ex) {
				minute = 0;
			}
		}
		return minute;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public List<Trailer> getTrailers() {
		return trailers;
	}

	public void setTrailers(List<Trailer> trailers) {
		this.trailers = trailers;
	}

}
