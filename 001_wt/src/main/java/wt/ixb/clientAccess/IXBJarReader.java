package wt.ixb.clientAccess;

/**
 * Reads the entries of an import jar.
 */
public class IXBJarReader {
}
