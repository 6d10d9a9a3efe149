/*
 * Holds session state parsed by Jackson: flags for authentication, validity, region and whether a
 * payment SMS was sent, plus a guid and error and description text.
 */
package com.ralnorex.app.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UserSession implements Serializable {

    private static final long serialVersionUID = -514012576148556538L;
    @JsonProperty
    private String error;
    @JsonProperty
    private boolean activatePaymentSmsSent;
    @JsonProperty
    private boolean authenticated;
    @JsonProperty
    private String guid;
    @JsonProperty
    private boolean isInRightRegion;
    @JsonProperty
    private boolean valid;
    @JsonProperty
    private String description;

    /**
     * Used by Jackson, which then fills the fields from JSON. Any boolean not present in the JSON
     * stays false.
     */
    public UserSession() {
        super();

    }

    /**
     * The only setter, so guid is the one field that can change after construction.
     */
    public void setGuid(String guid) {
        this.guid = guid;
    }

    /**
     * Builds a session directly without JSON, setting every field in the given order.
     */
    public UserSession(String error, boolean activatePaymentSmsSent, boolean authenticated, String guid, boolean isInRightRegion, boolean valid, String description) {
        super();
        this.error = error;
        this.activatePaymentSmsSent = activatePaymentSmsSent;
        this.authenticated = authenticated;
        this.guid = guid;
        this.isInRightRegion = isInRightRegion;
        this.valid = valid;
        this.description = description;
    }

    public String getError() {
        return error;
    }

    public boolean isActivatePaymentSmsSent() {
        return activatePaymentSmsSent;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    public String getGuid() {
        return guid;
    }

    public boolean isInRightRegion() {
        return isInRightRegion;
    }

    public boolean isValid() {
        return valid;
    }

    public String getDescription() {
        return description;
    }
}
