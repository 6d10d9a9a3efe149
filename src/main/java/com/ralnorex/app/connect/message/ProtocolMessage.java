/*
 * Serializable base class shared by the connect message types; it holds no fields of its own.
 */
package com.ralnorex.app.connect.message;

import java.io.Serializable;

public class ProtocolMessage implements Serializable {
	private static final long serialVersionUID = 1L;
}
