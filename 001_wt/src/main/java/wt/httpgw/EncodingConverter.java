package wt.httpgw;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Decodes text encoded for URLs ("%xx" escapes and '+' for spaces), in UTF-8.
 */
public class EncodingConverter {

    /**
     * Only decode uses this encoding; encode takes its own.
     */
    private final String encoding;

    public EncodingConverter() {
        this("UTF-8");
    }

    public EncodingConverter(String encoding) {
        this.encoding = encoding;
    }

    /** The decoded text; text that is not validly encoded is returned unchanged. */
    public String decode(String text) {
        if (text == null) {
            return null;
        }
        try {
            // For example "a%20b+c" gives "a b c".
            return URLDecoder.decode(text, encoding);
        }
        catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e);
        }
        catch (IllegalArgumentException e) {
            return text;
        }
    }

    /** The text encoded for a URL in the given encoding. */
    public String encode(String text, String encoding) {
        if (text == null) {
            return null;
        }
        try {
            // Spaces become '+' and other reserved characters become "%xx".
            return java.net.URLEncoder.encode(text, encoding);
        }
        catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
