package com.ralnorex.app.connect.message;

import com.fasterxml.jackson.annotation.JsonProperty;

public class KeyPress extends ProtocolMessage {

	private static final long serialVersionUID = 1L;

	@JsonProperty()
	private String key;

	public KeyPress(Key key) {
		this.key = key.name();
	}

	public String getKey() {
		return key;
	};

	/**
	 * Keys that can be sent to the paired device; serialized by name.
	 */
	public enum Key {
		KEY_UP, KEY_DOWN, KEY_LEFT, KEY_RIGHT, KEY_BACK, KEY_ENTER, KEY_PLAY, KEY_PAUSE, KEY_STOP, KEY_FF, KEY_RW;
	}

}
