package wt.federation;

/**
 * Helpers for directory federation: escaping of attribute values within distinguished names.
 */
public final class FederationUtilities {

    /**
     * '#' counts only as the first character. escapeDn checks its position.
     */
    private static final String SPECIAL = ",+\"\\<>;=#";

    private FederationUtilities() {
    }

    /**
     * Escapes a value for use in a distinguished name (RFC 2253): the special characters
     * , + " \ &lt; &gt; ; = are preceded by a backslash, as are a leading '#' or space and a
     * trailing space.
     */
    public static String escapeDn(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length() + 8);
        int last = value.length() - 1;
        for (int i = 0; i <= last; i++) {
            char c = value.charAt(i);
            // "#a#b " becomes "\#a#b\ ". A single space is escaped once, being both first and
            // last.
            boolean escape = (SPECIAL.indexOf(c) >= 0 && (c != '#' || i == 0))
                    || (c == ' ' && (i == 0 || i == last));
            if (escape) {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Escapes a value for use in a search filter (RFC 4515): the characters ( ) \ and NUL become a
     * backslash followed by their two hex digits; '*' stays a wildcard.
     */
    public static String escapeFilter(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length() + 8);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '(' || c == ')' || c == '\\' || c == 0) {
                // "(a)" becomes "\28a\29" and NUL becomes "\00". '*' is left as is.
                sb.append('\\').append(String.format("%02x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Undoes escapeDn: a backslash followed by two hex digits stands for that byte (UTF-8), any
     * other escaped character stands for itself.
     */
    public static String unescapeDn(String value) {
        if (value == null || value.indexOf('\\') < 0) {
            return value;
        }
        StringBuilder sb = new StringBuilder(value.length());
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        int n = value.length();
        for (int i = 0; i < n; i++) {
            char c = value.charAt(i);
            // A trailing lone backslash fails this test and is kept as is.
            if (c == '\\' && i + 1 < n) {
                char d = value.charAt(i + 1);
                // Hex pairs collect as bytes so a multi-byte UTF-8 character decodes whole:
                // "\c3\a9" gives "é", "\2c" gives ",".
                if (i + 2 < n && Character.digit(d, 16) >= 0 && Character.digit(value.charAt(i + 2), 16) >= 0) {
                    bytes.write(Character.digit(d, 16) * 16 + Character.digit(value.charAt(i + 2), 16));
                    i += 2;
                    continue;
                }
                // Bytes collected so far are decoded before any plain character, to keep the
                // order.
                flush(bytes, sb);
                sb.append(d);
                i++;
            }
            else {
                flush(bytes, sb);
                sb.append(c);
            }
        }
        flush(bytes, sb);
        return sb.toString();
    }

    private static void flush(java.io.ByteArrayOutputStream bytes, StringBuilder sb) {
        if (bytes.size() > 0) {
            // Bytes that are not valid UTF-8 become the replacement character.
            sb.append(new String(bytes.toByteArray(), java.nio.charset.StandardCharsets.UTF_8));
            bytes.reset();
        }
    }

    /** Stores a proxy that is not stored yet, and returns the stored object. */
    public static wt.fc.Persistable storeProxy(Federated proxy) throws wt.util.WTException {
        // Use the returned object, since store returns the stored one.
        return wt.fc.PersistenceHelper.manager.store(proxy);
    }
}
