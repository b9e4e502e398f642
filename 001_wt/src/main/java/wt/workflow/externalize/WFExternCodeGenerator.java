package wt.workflow.externalize;

import java.io.PrintWriter;

/**
 * Base of the generators of the externalized expression classes. What a generator prints goes to
 * its print writer (the source file) and to the shared generatedCode buffer, which the class
 * generator starts anew for each class and stores with the template once the class is complete.
 */
public abstract class WFExternCodeGenerator {

    protected PrintWriter printWriter;

    /**
     * This buffer is static, so every generator instance appends to the same buffer. It holds
     * whatever was printed since the last reset.
     */
    protected static StringBuffer generatedCode = new StringBuffer();

    /**
     * Prints a line of code, indented as a method body, to the file and to generatedCode.
     */
    protected void printCode(String code) {
        // Two tabs indent the line as the body of a method inside a class.
        printWriter.println("\t\t" + code);
        generatedCode.append("\t\t").append(code).append("\n");
    }

    /**
     * Turns a text into a Java identifier: a character that may not stand in an identifier becomes
     * '_', and a leading digit gets a '_' before it. Returns null for null or empty text.
     */
    public static String convert2Java(String text) {
        if (text == null || text.length() == 0) {
            return null;
        }
        // The extra character leaves room for a leading '_'.
        StringBuilder sb = new StringBuilder(text.length() + 1);
        // A first character that may continue but not start an identifier gets a '_' before it.
        // For example, "3d" becomes "_3d", while "-x" becomes "_x".
        if (!Character.isJavaIdentifierStart(text.charAt(0))) {
            if (Character.isJavaIdentifierPart(text.charAt(0))) {
                sb.append('_');
            }
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            sb.append(Character.isJavaIdentifierPart(c) ? c : '_');
        }
        return sb.toString();
    }
}
