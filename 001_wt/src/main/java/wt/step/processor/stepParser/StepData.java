/*
 * Reads a whole STEP physical file into memory and parses its DATA section into StepEntity
 * instances, which can be looked up by id or listed by entity type. The constructor fills text,
 * calls parse and then drops text. parse and the private readers share the cursor pos, and each
 * reader starts at pos and leaves it just past what it consumed. There are no tokens: every reader
 * works on the raw text, and skipSpace is called between items to pass over white space and
 * comments.
 */
package wt.step.processor.stepParser;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * The DATA section of a STEP physical file (ISO 10303-21): its entity instances, by id and grouped
 * by entity type in the order the types first appear. The HEADER section is read over. Complex
 * instances ("#1=(A()B());") are not supported.
 */
public class StepData {
    /**
     * Maps each Integer id to its StepEntity. If an id appears twice, the later instance replaces
     * the earlier one here, but both stay in their type's Vector.
     */
    private final Hashtable entities = new Hashtable();
    /**
     * The LinkedHashMap keeps the entity types in the order they first appear, which sets the
     * order of both enumerations below.
     */
    private final Map<String, Vector> byType = new LinkedHashMap<String, Vector>();

    /**
     * The file text and the cursor are used only while parsing; text is set to null afterwards.
     */
    private String text;
    private int pos;

    public StepData(String filename) throws FileNotFoundException, ParseException {
        this(open(filename));
    }

    public StepData(Reader reader) throws ParseException {
        StringBuilder buffer = new StringBuilder();
        try {
            char[] chars = new char[8192];
            // read returns -1 at the end of input, so the loop stops there; the whole file is held
            // in the buffer before parsing starts.
            for (int n; (n = reader.read(chars)) > 0;)
                buffer.append(chars, 0, n);
            reader.close();
        } catch (IOException e) {
            throw new ParseException("Cannot read the STEP file: " + e);
        }
        text = buffer.toString();
        parse();
        text = null;
    }

    private static Reader open(String filename) throws FileNotFoundException {
        return new FileReader(filename);
    }

    /** The instances of each entity type (Vectors of StepEntity), in the order of getEntityTypeNames. */
    public Enumeration getEntityTypeCollections() {
        // The outer Vector is a new copy taken on each call, but the Vectors of instances inside
        // it are the ones the parser filled.
        return new Vector(byType.values()).elements();
    }

    /** The entity type names of the instances (lower case). */
    public Enumeration getEntityTypeNames() {
        return new Vector(byType.keySet()).elements();
    }

    /** The instance of the id, or null. */
    public StepEntity getEntity(int id) {
        return (StepEntity) entities.get(Integer.valueOf(id));
    }

    private void parse() throws ParseException {
        if (!text.trim().startsWith("ISO-10303-21;"))
            throw new ParseException("Not a STEP file: no ISO-10303-21 start");
        int data = indexOfKeyword("DATA;");
        if (data < 0)
            throw new ParseException("No DATA section");
        // Moves past the five characters of "DATA;", so the loop starts just after the keyword.
        pos = data + 5;
        while (true) {
            skipSpace();
            // ENDSEC is tested before the end of the text, so a file that ends right after ENDSEC;
            // is accepted.
            if (text.startsWith("ENDSEC;", pos))
                return;
            if (pos >= text.length())
                throw new ParseException("No ENDSEC after the DATA section");
            expect('#');
            int id = (int) readNumber();
            skipSpace();
            expect('=');
            skipSpace();
            if (text.charAt(pos) == '(')
                throw new ParseException("Complex instance #" + id + " is not supported");
            // The name is lower-cased so that, for example, PRODUCT and product fall under the
            // same type key.
            String name = readKeyword().toLowerCase();
            skipSpace();
            // The parameter list has its own parentheses, and readList consumes them, as in
            // "#5=PRODUCT('a','b',#3);".
            List parameters = readList();
            skipSpace();
            expect(';');
            StepEntity entity = new StepEntity(id, name, parameters);
            entities.put(Integer.valueOf(id), entity);
            Vector instances = byType.get(name);
            if (instances == null)
                byType.put(name, instances = new Vector());
            instances.addElement(entity);
        }
    }

    // The position of a keyword outside strings and comments.
    private int indexOfKeyword(String keyword) {
        // At each position, white space and comments are skipped first, then the keyword is tried,
        // and a quoted string is jumped over whole, so that "DATA;" inside a string or comment is
        // not matched. On a match, pos is left at the keyword.
        for (pos = 0; pos < text.length(); pos++) {
            skipSpace();
            if (text.startsWith(keyword, pos))
                return pos;
            if (pos < text.length() && text.charAt(pos) == '\'')
                readString();
        }
        return -1;
    }

    private List readList() throws ParseException {
        expect('(');
        List values = new ArrayList();
        skipSpace();
        // An empty list "()" returns an empty List, so an entity with no parameters has no values.
        if (peek() == ')') {
            pos++;
            return values;
        }
        while (true) {
            values.add(readValue());
            skipSpace();
            // After each value, the next character must be ',' or ')'. The position in the message
            // is one past the character that did not fit.
            char c = text.charAt(pos++);
            if (c == ')')
                return values;
            if (c != ',')
                throw new ParseException("',' or ')' expected at " + pos);
            skipSpace();
        }
    }

    private Object readValue() throws ParseException {
        skipSpace();
        char c = peek();
        // Both '$' (unset) and '*' (derived) become null, so a caller cannot tell the two apart.
        if (c == '$' || c == '*') {
            pos++;
            return null;
        }
        if (c == '\'')
            return readString();
        if (c == '#') {
            pos++;
            return new StepEntity.Reference((int) readNumber());
        }
        if (c == '.') {
            // ".general." becomes the Enumerated value "GENERAL", and ".T." becomes "T", which
            // StepEntity later turns into a Boolean.
            int end = text.indexOf('.', pos + 1);
            String value = text.substring(pos + 1, end);
            pos = end + 1;
            return new StepEntity.Enumerated(value.toUpperCase());
        }
        if (c == '(')
            return readList();
        // The text between double quotes is returned as it is, with nothing decoded.
        if (c == '"') {
            int end = text.indexOf('"', pos + 1);
            String value = text.substring(pos + 1, end);
            pos = end + 1;
            return value;
        }
        // For LENGTH_MEASURE(2.5), the type name is dropped and 2.5 is returned. An empty typed
        // list gives null.
        if (Character.isLetter(c)) { // a typed parameter: NAME(value)
            readKeyword();
            List typed = readList();
            return typed.isEmpty() ? null : typed.get(0);
        }
        int start = pos;
        while (pos < text.length() && "+-0123456789.Ee".indexOf(text.charAt(pos)) >= 0)
            pos++;
        String number = text.substring(start, pos);
        if (number.length() == 0)
            throw new ParseException("Value expected at " + start);
        try {
            // Only an optional sign followed by digits becomes a Long: "-12" gives Long -12, while
            // "1." and "1.5E-3" give Doubles.
            return number.matches("[+-]?\\d+") ? (Object) Long.valueOf(number) : (Object) Double.valueOf(number);
        } catch (NumberFormatException e) {
            throw new ParseException("Bad number " + number + " at " + start);
        }
    }

    // A quoted string; two quotes stand for one.
    private String readString() {
        StringBuilder value = new StringBuilder();
        pos++;
        // In 'it''s' the doubled quote adds one quote to the value, giving it's. The loop ends
        // just past the closing quote.
        while (pos < text.length()) {
            char c = text.charAt(pos++);
            if (c == '\'') {
                if (pos < text.length() && text.charAt(pos) == '\'') {
                    value.append('\'');
                    pos++;
                } else {
                    break;
                }
            } else {
                value.append(c);
            }
        }
        return value.toString();
    }

    private String readKeyword() throws ParseException {
        int start = pos;
        // Besides letters, digits and '_', the '!' character is accepted, so names such as
        // !MY_ENTITY are read.
        while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_' || text.charAt(pos) == '!'))
            pos++;
        if (start == pos)
            throw new ParseException("Entity name expected at " + start);
        return text.substring(start, pos);
    }

    private long readNumber() throws ParseException {
        int start = pos;
        // Only digits are read, with no sign, as used for instance ids after '#'.
        while (pos < text.length() && Character.isDigit(text.charAt(pos)))
            pos++;
        if (start == pos)
            throw new ParseException("Number expected at " + start);
        return Long.parseLong(text.substring(start, pos));
    }

    private void expect(char c) throws ParseException {
        if (peek() != c)
            throw new ParseException("'" + c + "' expected at " + pos);
        pos++;
    }

    private char peek() throws ParseException {
        // Running off the end raises ParseException here instead of a String index error.
        if (pos >= text.length())
            throw new ParseException("Unexpected end of the STEP file");
        return text.charAt(pos);
    }

    // Skips white space and /* comments */.
    private void skipSpace() {
        while (pos < text.length()) {
            if (Character.isWhitespace(text.charAt(pos))) {
                pos++;
            } else if (text.startsWith("/*", pos)) {
                int end = text.indexOf("*/", pos + 2);
                // A comment that never closes moves pos to the end of the text.
                pos = end < 0 ? text.length() : end + 2;
            } else {
                return;
            }
        }
    }
}
