/*
 * Holds a channel event's type, data, sender and date, all set through setters. Only the type can
 * be read back.
 */
package com.ralnorex.app.connect.entity;

import java.util.Date;

/**
 * One channel event as MessageModelManager records it.
 */
public class Message {

    private String type;
    private String data;
    private String from;
    private Date date;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setDate(Date date) {
        this.date = date;
    }
}
