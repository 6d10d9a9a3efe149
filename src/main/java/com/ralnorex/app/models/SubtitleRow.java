package com.ralnorex.app.models;

import java.io.Serializable;

/**
 * One subtitle text with its start and end in milliseconds; SavedSubtitleRows writes these to a
 * file.
 */
public class SubtitleRow implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long start;
    private final long end;
    private final String text;

    public SubtitleRow(long start, long end, String text) {
        this.start = start;
        this.end = end;
        this.text = text;
    }

    public long getStart() {
        return start;
    }

    public String getText() {
        return text;
    }
}
