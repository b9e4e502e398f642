package wt.ixb.handlers.netmarkets;

/**
 * Imports a document into a container.
 */
public class IXServiceClone {
}
