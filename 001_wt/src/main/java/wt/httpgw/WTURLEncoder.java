/*
 * Static helpers that URL-encode and decode strings as UTF-8, passing null through unchanged.
 */
package wt.httpgw;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * Encodes and decodes URL parameter values (UTF-8).
 */
public final class WTURLEncoder {

    private static final String ENCODING = "UTF-8";

    private WTURLEncoder() {
    }

    public static String encode(String s) {
        try {
            // Spaces become '+' and reserved characters are percent-escaped, so "a b&c" encodes to
            // "a+b%26c".
            return s == null ? null : URLEncoder.encode(s, ENCODING);
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this path is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    public static String decode(String s) {
        try {
            return s == null ? null : URLDecoder.decode(s, ENCODING);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
