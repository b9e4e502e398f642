package wt.type;

/**
 * Foreign key to a type definition.
 */
public class TypeDefinitionForeignKey extends _TypeDefinitionForeignKey {
	/**
	 * Fixed serial version; keeping it lets stored serialized forms still be read.
	 */
	static final long serialVersionUID = 1;
}
