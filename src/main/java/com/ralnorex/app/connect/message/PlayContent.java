/*
 * Request to play one movie or episode by its guid; the Type is stored as its enum name, so
 * Jackson writes it as a plain string field.
 */
package com.ralnorex.app.connect.message;

import com.fasterxml.jackson.annotation.JsonProperty;

public class PlayContent extends ProtocolMessage {
	private static final long serialVersionUID = 1L;

	@JsonProperty()
	private String type;

	@JsonProperty()
	private String guid;

	public PlayContent(Type type, String guid) {
		super();
		this.type = type.name();
		this.guid = guid;
	}

	public String getType() {
		return type;
	}

	public String getGuid() {
		return guid;
	}

	public enum Type {
		MOVIE, EPISODE;
	}

}
