package wt.util;

import java.io.UnsupportedEncodingException;
import java.text.NumberFormat;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

import wt.log4j.LogR;

/**
 * Provides some string utilities missing in the core library.
 *
 */
public class WTStringUtilities {
    
    private static final Logger LOG = LogR.getLogger(WTStringUtilities.class.getName());

    /**
     * This method re-decodes a string: its characters are encoded with the
     * given character encoding and the resulting bytes are decoded as ISO-8859-1.
     * 
     * <p>
     * This transformation is the reverse of {@link #native2ascii(String, String)}.
     * 
     * @return the re-decoded string, or the given string if the encoding is not supported
     */
    public static String ascii2native(String ascii, String characterEncoding) {
        try {
            // A null string throws NullPointerException; only an unsupported encoding name falls
            // back to returning the input.
            return new String(ascii.getBytes(characterEncoding), 
                    "8859_1");
        } catch (UnsupportedEncodingException e) {
            return ascii;
        }     
    }
    
    /**
     * Returns the given string with its first letter capitalized.
     *
     * @param name The given string.
     * @return The capitalized string.
     */
    public static String capitalize(final String name) {
        // Requires a non-empty string: an empty one throws StringIndexOutOfBoundsException.
        return Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    /**
     * Adds quotes around a String.
     *
     * @param name The given string.
     * @return The quoted string.
     */
    public static String doubleQuote(final String name) {
        StringBuffer sb = new StringBuffer(name.length() + 2);
        doubleQuote(sb, name);
        return sb.toString();
    }

    /**
     * Adds quotes around a String.
     *
     * @param buffer The buffer to append the quoted string to.
     * @param name The given string.
     */
    public static void doubleQuote(final StringBuffer buffer, final String name) {
        buffer.append('"').append(name).append('"');
    }

    /**
     * Escapes new-line (NL) characters in the given string.
     *
     * @param text A string that potentially contains NL characters.
     * @return A string in which escapable NL characters are escaped (replaced by
     *         the string "\\n").
     * @see #replaceAll
     */
    public static String escapeNewLines(String text) {
        // The arguments are replacement first, then target, so each real newline becomes the two
        // characters backslash and n.
        return text.indexOf('\n') >= 0 ? WTStringUtilities.replaceAll(text, "\\n", "\n")
                : text;
    }

    /**
     * Constructs a getter method name from the given property name.
     *
     * @param name The property name.
     */
    public static String getterName(final String name) {
        return getterName(name, "N/A");
    }

    /**
     * Constructs a getter method name from the given property name.
     *
     * @param name The property name.
     * @param klass If this value equals "boolean", returns a name starting with "is"
     *            instead of "get".
     */
    public static String getterName(String name, final String klass) {
        String pattern = "get";

        if ("boolean".equals(klass)) {
            pattern = "is";
        }

        // A leading "the" is stripped only when a capital follows, so "theName" gives "getName"
        // but "theme" keeps its prefix. The name must be longer than three characters when it
        // starts with "the", or charAt(3) throws.
        if (name.startsWith("the") && Character.isUpperCase(name.charAt(3))) {
            name = name.substring(3);
        }

        return pattern + capitalize(name);
    }

    /**
     * Constructs a setter method name from the given property name.
     *
     * @param name The property name.
     */
    public static String setterName(String name) {
        if (name.startsWith("the") && Character.isUpperCase(name.charAt(3))) {
            name = name.substring(3);
        }

        return "set" + capitalize(name);
    }

    /**
     * Splits the given string at the location of char, and inserts dot in-between.
     * If char cannot be found, the string is appended by dot and returned.
     *
     * @param foo    The string to be processed.
     * @param dot    The string in interest.
     * @param ch The delimiter position.
     * @return A string with dot inserted at the position of argument.
     */
    public static String insert(String foo, String dot, char ch) {
        int idx = foo.indexOf(ch);

        if (idx >= 0) {
            // The inserted text goes before the delimiter, so the delimiter stays in the result:
            // insert("a.b", "X", '.') gives "aX.b".
            return foo.substring(0, idx) + dot + foo.substring(idx);
        } else {
            return foo + dot;
        }
    }

    /**
     * Splits the given string at the position of the given index, then insert dot
     * in-between. If the index is out of bound, then dot is appended to the string
     * and returned.
     *
     * @param foo    The string to be processed.
     * @param dot    The string in interest.
     * @param idx The delimiter position.
     * @return A string with dot inserted at the position of argument.
     */
    public static String insert(String foo, String dot, int idx) {
        // An index equal to the length, or a negative one, falls back to appending the text at the
        // end.
        if ((idx >= 0) && (idx < foo.length())) {
            return foo.substring(0, idx) + dot + foo.substring(idx);
        } else {
            return foo + dot;
        }
    }

    /**
     * Prepends an escape character \ character to any of the following characters
     * found in a string ("\t", "\n", "\f", "\r", "\"", "\\").
     *
     * @param aString A string without potential escape characters.
     * @return A string containing escape characters.
     */
    public static String insertEscapeChars(String aString) {
        int len = aString.length();
        // Twice the length is the most the result can need, since each character becomes at most
        // two.
        StringBuilder outBuffer = new StringBuilder(len * 2);

        for (int x = 0; x < len;) {
            char aChar = aString.charAt(x++);

            switch (aChar) {
            case '\\':
                outBuffer.append('\\');
                outBuffer.append('\\');
                break;

            case '\t':
                outBuffer.append('\\');
                outBuffer.append('t');
                break;

            case '\n':
                outBuffer.append('\\');
                outBuffer.append('n');
                break;

            case '\r':
                outBuffer.append('\\');
                outBuffer.append('r');
                break;

            case '\f':
                outBuffer.append('\\');
                outBuffer.append('f');
                break;

            case '\"':
                outBuffer.append('\\');
                outBuffer.append('\"');
                break;

            default:
                outBuffer.append(aChar);
            }
        }

        return outBuffer.toString();
    }

    /**
     * Prepends an escape character \ to every occurrence of each of the given
     * characters found in a string.
     *
     * @param aString A string without potential escape characters.
     * @param toBeReplaced The charaters to be replaced
     * @return A string containing escape characters.
     */
    public static String insertEscapeChars(String aString, String toBeReplaced) {
        StringBuilder outBuffer = new StringBuilder(aString);

        for (int i = 0; i < toBeReplaced.length(); i++) {
            // The search starts again two places on so the character just escaped is not found a
            // second time; a backslash placed in toBeReplaced before other characters would also
            // escape backslashes inserted earlier.
            int x = outBuffer.toString().indexOf(toBeReplaced.charAt(i));

            while (x > -1) {
                outBuffer.insert(x, '\\');
                x = outBuffer.toString().indexOf(toBeReplaced.charAt(i), x + 2);
            }
        }

        return outBuffer.toString();
    }

    /**
     * Encapsulates the method serving the same purpose in java.util.Properties.
     *
     * <p>
     * Converts encoded &#92;uxxxx sequences to unicode characters and removes the
     * preceding slash from escaped special characters.
     *
     * @param theString A string needs conversion.
     * @return A converted string.
     */
    public static String loadConvert(String theString) {
        int len = theString.length();
        StringBuilder outBuffer = new StringBuilder(len);

        for (int x = 0; x < len;) {
            char aChar = theString.charAt(x++);

            if (aChar == '\\') {
                aChar = theString.charAt(x++);

                if (aChar == 'u') {
                    // Read the xxxx
                    int value = 0;

                    for (int i = 0; i < 4; i++) {
                        aChar = theString.charAt(x++);

                        switch (aChar) {
                        case '0':
                        case '1':
                        case '2':
                        case '3':
                        case '4':
                        case '5':
                        case '6':
                        case '7':
                        case '8':
                        case '9':
                            // Each hex digit shifts the value by four bits: "00e9" gives 0, 0, 14,
                            // then 14*16+9 = 233.
                            value = ((value << 4) + aChar) - '0';

                            break;

                        case 'a':
                        case 'b':
                        case 'c':
                        case 'd':
                        case 'e':
                        case 'f':
                            value = (((value << 4) + 10) + aChar) - 'a';

                            break;

                        case 'A':
                        case 'B':
                        case 'C':
                        case 'D':
                        case 'E':
                        case 'F':
                            value = (((value << 4) + 10) + aChar) - 'A';

                            break;

                        default:
                            throw new IllegalArgumentException("Malformed \\uxxxx encoding.");
                        }
                    }

                    outBuffer.append((char) value);
                } else {
                    // Any other escaped character, including a backslash, is kept and only its
                    // leading backslash is dropped.
                    if (aChar == 't') {
                        aChar = '\t';
                    } else if (aChar == 'r') {
                        aChar = '\r';
                    } else if (aChar == 'n') {
                        aChar = '\n';
                    } else if (aChar == 'f') {
                        aChar = '\f';
                    } else if (aChar == '\"') {
                        aChar = '\"';
                    }

                    outBuffer.append(aChar);
                }
            } else {
                outBuffer.append(aChar);
            }
        }

        return outBuffer.toString();
    }

    /**
     * This method re-decodes a string: its characters are encoded as ISO-8859-1
     * and the resulting bytes are decoded with the given character encoding.
     *
     * <p>
     * This transformation is the reverse of {@link #ascii2native(String, String)}.
     *
     * @return the re-decoded string, or the given string if the encoding is not supported.
     */
    public static String native2ascii(String str, String characterEncoding) {
        try {
            // Only an unsupported encoding name falls back to returning the input unchanged.
            return new String(str.getBytes("8859_1"), 
                    characterEncoding);
        } catch (UnsupportedEncodingException e) {
            return str;
        }
    }

    /**
     * Adds spaces to the end of the string until the string becomes the input
     * length.  If the truncate function is set to true the length of the string
     * will be the length submitted.  If the truncate function is set to false
     * the length of the string may be longer than requested due to initial
     * length of the string being passed in.
     * @param initString
     * @param length
     * @param truncate
     * @return String
     */
    public static String padRight(String initString, int length, boolean truncate) {
        StringBuilder stringBuffer = new StringBuilder(initString);

        for (int i = initString.length(); i < length; i++) {
            stringBuffer.append(' ');
        }
        // With truncate, a string longer than length is cut down to exactly length characters.
        if (truncate) {
            stringBuffer.setLength(length);
        }

        return stringBuffer.toString();
    }
    
    /**
     * Add white space to the right side of a String to make it a certain length
     * @param myString to add spaces to
     * @param length total length of padded String
     * @return
     */
      public static String padRight(String myString, int length) {
          // The width goes into the format pattern, so a length of zero or less makes
          // String.format throw; longer strings are never cut.
          return String.format("%1$-" + length + "s", myString);
      }

      /**
     * Add white space to the left side of a String to make it a certain length
     * @param myString to add spaces to
     * @param length total length of padded String
     * @return
     */
      public static String padLeft(String myString, int length) {
          return String.format("%1$" + length + "s", myString);
      }

    /**
     * Add white space to the left side of an Integer.
     * If Integer is null, a '0' will be added.
     * @param myNumber the number to format left
     * @param length total length of padded String
     * @return String
     */
      public static String padLeft(Number myNumber, int length) {
          return padLeft(myNumber, length, "0");
      }

    /**
     * Add white space to the left side of an Integer.
     * @param myNumber the number to format left
     * @param length total length of padded String
     * @param filler if Integer is null, it will be substituted with this String
     * @return String
     */
      protected static String padLeft(Number myNumber, int length, String filler) {
          if (myNumber == null) {
              return padLeft(filler, length);
          }
          try {
              // Integer formatting uses the default locale, so grouping separators may appear and
              // fractions are rounded.
              final String formatted = NumberFormat.getIntegerInstance().format(myNumber);
              return padLeft(formatted, length);
          }
          catch (IllegalArgumentException iae) {
              LOG.warn(myNumber + " is wrong type: " + myNumber.getClass().getName());
              return padLeft(myNumber.toString(), length);
          }
      }

    /**
     * Add spaces both before and after a string such that the string ends up in the middle.
     *
     * @param input string to add spaces to
     * @param length total length of resulting string.  If length is <= input string the input string will be returned.
     * @return input string with the a simmetrical number of blank characters on the left and on the right.
     */
    protected static String padCenter(String input, int length) {
        if (input != null && length > input.length()) {
            StringBuilder newString = new StringBuilder();
            // When the padding is odd, the extra space goes on the right: "ab" centered to 5 gives
            // " ab  ".
            for (int i = 0; i < (length - input.length()) / 2; i++) {
                newString.append(" ");
            }
            newString.append(input);
            while (newString.length() < length) {
                newString.append(" ");
            }
            return newString.toString();
        }
        return input;
    }
    
    /**
     * Replaces the first occurrence of a string in the given string.
     *
     * @param foo        The string to be processed.
     * @param bar        The string to replace with.
     * @param oldOne The string in interest.
     * @return A string having the first occurrence of oldOne replaced with bar.
     */
    public static String replace(String foo, String bar, String oldOne) {
        int idx = foo.indexOf(oldOne);

        if (idx >= 0) {
            // An empty oldOne is found at index 0, so bar is put in front of the whole string.
            return foo.substring(0, idx) + bar + foo.substring(idx + oldOne.length());
        } else {
            return foo;
        }
    }

    /**
     * Replaces occurrences of one string for another.
     *
     * @param strWithSpecialCharacters The string to be processed.
     * @param with         The string to replace with.
     * @param oldOne       The string in interest.
     * @return A string having occurrences of oldOne replaced with the replacement string.
     */
    public static String replaceAll(String strWithSpecialCharacters, String with, String oldOne) {
        // Each search starts after the replacement just put in, so a replacement that contains
        // oldOne is not replaced again; an empty oldOne still never ends.
        int idx = strWithSpecialCharacters.indexOf(oldOne);
        while (idx >= 0) {
            strWithSpecialCharacters = strWithSpecialCharacters.substring(0, idx) + with + strWithSpecialCharacters.substring(idx + oldOne.length());
            idx = strWithSpecialCharacters.indexOf(oldOne, idx + with.length());
        }
    
        return strWithSpecialCharacters;
    }

    /**
     * Adds quotes around a String.
     *
     * @param name The given string.
     * @return The quoted string.
     */
    public static String singleQuote(final String name) {
        StringBuffer sb = new StringBuffer(name.length() + 2);
        singleQuote(sb, name);
        return sb.toString();
    }

    /**
     * Adds quotes around a String.
     *
     * @param buffer The buffer to append the quoted string to.
     * @param name The given string.
     */
    public static void singleQuote(final StringBuffer buffer, final String name) {
        buffer.append('\'').append(name).append('\'');
    }

    /**
     * Returns the last anything-but-the-delimit portion of the given string; never
     * return a null string. Consider using Java string API ("str".lastIndexof(...)
     * and "str".substring(...)) for better performance.<br>
     * <br>
     * Example: tail("com.ptc.Foo", '.') returns Foo.
     *
     * @param str  The string in interest.
     * @param delim The delimiter character.
     * @return The last anything-but-the-delimit portion of the string.
     */
    public static String tail(String str, char delim) {
        int i = str.lastIndexOf(delim);

        // A delimiter at index 0 is ignored, so tail(".Foo", '.') returns ".Foo" unchanged.
        return (i > 0) ? str.substring(i + 1) : str;
    }

    /**
     * Returns the last number of anything-but-the-delimit portions of the given
     * string, assemble and return them; consider using Java string API
     * ("str".lastIndexof(...) and "str".substring(...)) for better performance.
     * <br>
     * <br>
     * Example: tail("com.ptc.Foo.Bar", '.', 2) returns Foo.Bar.
     *
     * @param str   The string in interest.
     * @param delim  The delimiter character.
     * @param count The number of portions from the tail of this string.
     * @return The last number of anything-but-the-delimit portions of the string.
     */
    public static String tail(String str, char delim, int count) {
        // A count of zero is treated as one; a negative count skips the loop and returns the
        // input.
        if (count == 0) {
            count = 1;
        }

        String tail = "";

        for (int i = 1; i <= count; i++) {
            int z = str.lastIndexOf(delim);

            // As in the two-argument version, a delimiter at index 0 stops the loop and leaves
            // that part off the tail.
            if (z > 0) {
                if (i == 1) {
                    tail = str.substring(z + 1);
                } else {
                    tail = (str.substring(z + 1) + delim) + tail;
                }

                str = str.substring(0, z);
            } else {
                break;
            }
        }

        String qualifiedName = tail;

        // No usable delimiter leaves the tail empty, so the whole input is returned.
        if (qualifiedName.length() == 0) {
            qualifiedName = str;
        }

        return qualifiedName;
    }

    /**
     * Mos like tail(String, char), but allows more than one delimiter.
     *
     * @param str   The string in interest.
     * @param delims The string whose characters are possible delimiters.
     * @return The last anything-but-the-delimit portion of the string.
     */
    public static String tail(String str, String delims) {
        int last = -1;

        for (int i = 0; i < delims.length(); i++) {
            int cur = str.lastIndexOf(delims.charAt(i));

            // The delimiter that occurs last wins, whichever one it is.
            if (cur > last) {
                last = cur;
            }
        }

        return (last < 0) ? str : str.substring(last + 1);
    }

    /**
     * Returns an array of strings by spliting the given string at the delim
     * characters; consider using java.util.StringTokenizer for better performance.
     * <br>
     * <br>
     * Example: toArray("com.ptc.Foo:Bar", ":.") returns {com, ptc, Foo, Bar}.
     *
     * @param str  The string in interest.
     * @param delim The string whose characters are possible delimiters.
     * @return An array of strings.
     */
    public static String[] toArray(String str, String delim) {
        if (str.length() > 0) {
            StringTokenizer tokens = new StringTokenizer(str, delim);
            // Consecutive delimiters produce no empty tokens, so the array size matches
            // countTokens.
            String[] ret = new String[tokens.countTokens()];

            for (int i = 0; tokens.hasMoreTokens(); i++) {
                ret[i] = tokens.nextToken();
            }

            return ret;
        } else {
            return new String[0];
        }
    }

    /**
     * Converts from a character type field name following Java
     * naming convention to an all upper case constant following
     * that C/C++/IDL convention: the default behavior is to
     * ignore leading "the"'s and to add underscores ("_") are
     * added to separate "words". E.g., the name "thisIsAField"
     * will be converted to "THIS_IS_A_FIELD".
     *
     * @param aName The field name
     * @return A String representing the "constant" name
     *         for a field name.
     */
    public static String toConstant(String aName) {
        // An empty name throws at charAt, since nothing is done to guard against it.
        if (aName.startsWith("the") && Character.isUpperCase(aName.charAt(3))) {
            aName = aName.substring(3);
        }

        char nextCap;
        StringBuilder sb = new StringBuilder(aName);
        char curOneChar = aName.charAt(aName.length() - 1);

        // Walks backwards so inserting '_' does not move the indexes still to be checked; an
        // underscore goes only where lower case meets upper case, so "URLName" gives "URLNAME".
        for (int i = aName.length() - 1; i > 0; i--) {
            nextCap = curOneChar;
            curOneChar = aName.charAt(i - 1);

            if (Character.isUpperCase(nextCap) && !Character.isUpperCase(curOneChar)) {
                sb.insert(i, '_');
            }
        }

        return (new String(sb)).toUpperCase();
    }

    /**
     * Converts from a type field name following Java naming
     * convention to having blanks between "words": the default
     * behavior is to ignore leading "the"'s and to add blanks
     * between words; also, the 1st character is capitalized. E.g.,
     * the name "thisIsAField" will be converted to
     * "This Is A Field".
     *
     * @param aName The field name.
     * @return A displayable String representing a field name.
     */
    public static String toDisplayName(String aName) {
        char nextCap;

        if ((aName == null) || (aName.length() == 0)) {
            aName = "";
        } else {
            if (aName.startsWith("the") && Character.isUpperCase(aName.charAt(3))) {
                aName = aName.substring(3);
            }

            StringBuffer sb = new StringBuffer(WTStringUtilities.capitalize(aName));
            char curOneChar = aName.charAt(aName.length() - 1);

            // Same backward walk as toConstant; capitalizing the first letter does not change the
            // positions.
            for (int i = aName.length() - 1; i > 0; i--) {
                nextCap = curOneChar;
                curOneChar = aName.charAt(i - 1);

                if (Character.isUpperCase(nextCap) && !Character.isUpperCase(curOneChar)) {
                    sb.insert(i, ' ');
                }
            }

            aName = new String(sb);
        }

        return aName;
    }

    /**
     * Checks for null or zero-length String.
     * @param str
     * @return true if String is null or zero length
     */
    public static boolean isEmpty(String str) {
        return (str == null) || (str.length() == 0);
    }

    /**
     * Cuts str at the last occurrence of ch and returns the part before it.
     * The string is returned unchanged if ch does not occur in it.
     * @param str
     * @param ch
     */
    public static String trimTail(final String str, char ch) {
        String retVal = str;
        // Uses the last occurrence, so trimTail("a.b.c", '.') gives "a.b".
        int index = str.lastIndexOf(ch);

        if (index >= 0) {
            retVal = str.substring(0, index);
        }

        return retVal;
    }
}
