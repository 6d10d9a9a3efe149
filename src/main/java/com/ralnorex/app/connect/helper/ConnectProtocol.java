/*
 * Turns protocol message objects into JSON text with one shared Jackson mapper and hands that text
 * to the ConnectManager singleton, which sends it on its current channel. The play, key and unpair
 * helpers each wrap their arguments in a message object and go through sendMessage.
 */
package com.ralnorex.app.connect.helper;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralnorex.app.connect.library.ConnectManager;
import com.ralnorex.app.connect.message.KeyPress;
import com.ralnorex.app.connect.message.PlayContent;
import com.ralnorex.app.connect.message.ProtocolMessage;
import com.ralnorex.app.connect.message.Unpair;

public class ConnectProtocol {

    private final static ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    public static void sendMessage(ProtocolMessage protocolMessage) {
        String jsonMessage = null;
        try {
            jsonMessage = OBJECT_MAPPER.writeValueAsString(protocolMessage);
        } catch (JsonProcessingException e) {
            L.l(e);
        }
        // When serialization throws, the error is only logged and jsonMessage is still null when
        // it is passed on here.
        ConnectManager.getInstance().sendMessage(jsonMessage);
    }

    public static void sendPlayContent(final PlayContent.Type type, final String contentID) {
        sendMessage(new PlayContent(type, contentID));
    }

    public static void sendKeyEvent(final KeyPress.Key key) {
        sendMessage(new KeyPress(key));
    }

    public static void sendUnpair() {
        sendMessage(new Unpair(true));
    }
}
