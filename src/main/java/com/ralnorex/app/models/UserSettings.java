/*
 * Holds account details parsed by Jackson, such as name, city and zip code, phone, balance and
 * currency. Every value, including balance and success, is kept as a String, so callers convert
 * them themselves.
 */
package com.ralnorex.app.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UserSettings implements Serializable {

    /**
     * Fixed, so settings serialized inside a stored User stay readable after compatible field
     * changes.
     */
    private static final long serialVersionUID = -3225318163010646556L;
    @JsonProperty
    private String error;
    @JsonProperty
    private String accountBalance;
    @JsonProperty
    private String cellphone;
    @JsonProperty
    private String city;
    @JsonProperty
    private String currency;
    @JsonProperty
    private String firstname;
    @JsonProperty
    private String lastname;
    @JsonProperty
    private String socialSecurityNumber;
    /**
     * A String, not a boolean, so it holds whatever text the JSON carries and is null when the key
     * is absent.
     */
    @JsonProperty
    private String success;
    @JsonProperty
    private String username;
    @JsonProperty
    private String zipCode;

    /**
     * Exists for Jackson, and any field not present in the JSON stays null.
     */
    public UserSettings() {
        super();

    }

    public String getError() {
        return error;
    }

    public String getAccountBalance() {
        return accountBalance;
    }

    public String getCellphone() {
        return cellphone;
    }

    public String getCity() {
        return city;
    }

    public String getCurrency() {
        return currency;
    }

    public String getFirstname() {
        return firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public String getSocialSecurityNumber() {
        return socialSecurityNumber;
    }

    public String getSuccess() {
        return success;
    }

    public String getUsername() {
        return username;
    }

    public String getZipCode() {
        return zipCode;
    }
}
