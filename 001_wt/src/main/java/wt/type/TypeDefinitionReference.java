package wt.type;

/**
 * Refers to a type definition by its key.
 */
public class TypeDefinitionReference extends _TypeDefinitionReference {
	/**
	 * Fixed serial version; keeping it lets stored serialized forms still be read.
	 */
	static final long serialVersionUID = 1;
}
