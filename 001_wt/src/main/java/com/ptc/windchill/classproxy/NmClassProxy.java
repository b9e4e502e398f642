package com.ptc.windchill.classproxy;

import wt.util.HTMLEncoder;

/**
 * Entry points of the web client's helpers that the server side calls.
 */
public class NmClassProxy {

    /**
     * Returns the plain text as HTML: encoded, with its line breaks kept.
     */
    public static String formatAsHTML(String text) {
        // A null text becomes an empty string, so the encoder never receives null.
        return HTMLEncoder.encodeAndFormatForHTMLContent(text == null ? "" : text);
    }
}
