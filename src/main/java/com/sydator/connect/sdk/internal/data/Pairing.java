/*
 * Mutable holder for a channel name and its pairing code; both fields start null, change only
 * through the setters, and are stored unchecked.
 */
package com.sydator.connect.sdk.internal.data;

public class Pairing {

    private String channelName;
    private String pairingCode;

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public String getPairingCode() {
        return pairingCode;
    }

    public void setPairingCode(String pairingCode) {
        this.pairingCode = pairingCode;
    }
}
