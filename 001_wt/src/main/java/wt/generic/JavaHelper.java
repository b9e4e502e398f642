/*
 * Checks whether a string is a Java identifier: a valid start character, then only identifier-part
 * characters, and not a keyword or literal.
 */
package wt.generic;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Tells whether a string may be written unquoted in an expression: whether it is a Java
 * identifier.
 */
public class JavaHelper {

    /**
     * Holds the keywords plus the literals true, false and null; a name equal to any of them, such
     * as "int" or "null", is rejected even though its characters are valid.
     */
    private static final Set<String> RESERVED = new HashSet<String>(Arrays.asList("abstract", "assert", "boolean", "break", "byte", "case", "catch", "char", "class", "const", "continue", "default", "do", "double", "else", "enum", "extends", "final", "finally", "float", "for", "goto", "if", "implements", "import", "instanceof", "int", "interface", "long", "native", "new", "package", "private", "protected", "public", "return", "short", "static", "strictfp", "super", "switch", "synchronized", "this", "throw", "throws", "transient", "try", "void", "volatile", "while", "true", "false", "null"));

    public static boolean isValidIdentifier(String name) {
        // Null and empty are rejected before charAt(0) could fail; "2x" fails the start test.
        if (name == null || name.isEmpty() || !Character.isJavaIdentifierStart(name.charAt(0)) || RESERVED.contains(name))
            return false;
        // The loop starts at 1 because index 0 was already checked by the start rule; "a-b" fails
        // at '-'.
        for (int i = 1; i < name.length(); i++)
            if (!Character.isJavaIdentifierPart(name.charAt(i)))
                return false;
        return true;
    }
}
