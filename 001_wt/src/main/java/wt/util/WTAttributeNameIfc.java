package wt.util;

/**
 * Names of the persistent attributes common to the persistent classes, shared by the classes
 * that read and write them.
 */
public interface WTAttributeNameIfc
{
}
