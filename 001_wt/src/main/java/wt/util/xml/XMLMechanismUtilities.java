package wt.util.xml;

/**
 * Helpers of the XML mechanism.
 */
public final class XMLMechanismUtilities {

    private XMLMechanismUtilities() {
    }

    /**
     * The class name as written in Java source for the name that Class.getName gives: an array
     * class ("[B", "[[Ljava.lang.String;") becomes its element type followed by "[]" per
     * dimension ("byte[]", "java.lang.String[][]"); any other name is returned as it is.
     */
    public static String parseClassGetName(String name) {
        int dims = 0;
        // Each leading '[' is one array dimension: "[[I" has 2.
        while (dims < name.length() && name.charAt(dims) == '[')
            dims++;
        // Non-array names are returned unchanged.
        if (dims == 0)
            return name;
        String element;
        // The character after the brackets gives the element type: 'B' in "[B", 'L' in
        // "[Ljava.lang.String;".
        char code = name.charAt(dims);
        switch (code) {
            case 'Z': element = "boolean"; break;
            case 'B': element = "byte"; break;
            case 'C': element = "char"; break;
            case 'S': element = "short"; break;
            case 'I': element = "int"; break;
            case 'J': element = "long"; break;
            case 'F': element = "float"; break;
            case 'D': element = "double"; break;
            // Object arrays: drops the leading 'L' and the trailing ';'. "[[Ljava.lang.String;"
            // gives "java.lang.String[][]".
            default: element = name.substring(dims + 1, name.length() - 1); break;
        }
        StringBuilder sb = new StringBuilder(element);
        for (int i = 0; i < dims; i++)
            sb.append("[]");
        return sb.toString();
    }
}
