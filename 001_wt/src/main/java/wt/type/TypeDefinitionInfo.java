package wt.type;

/**
 * Information about the type definition of a typed object.
 */
public interface TypeDefinitionInfo {
}
