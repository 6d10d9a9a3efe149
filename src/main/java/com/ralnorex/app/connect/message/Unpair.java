/*
 * Message asking the peer to unpair; the Boolean is kept as text ("true", "false", or "null" for a
 * null argument) and written under the JSON key "Unpair".
 */
package com.ralnorex.app.connect.message;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Unpair extends ProtocolMessage {
	private static final long serialVersionUID = 1L;

	@JsonProperty("Unpair")
	private String unpair;

	public Unpair(Boolean unpair) {
		this.unpair = String.valueOf(unpair);
	}

	public String getUnpair() {
		return unpair;
	}

	public void setUnpair(String unpair) {
		this.unpair = unpair;
	};

}
