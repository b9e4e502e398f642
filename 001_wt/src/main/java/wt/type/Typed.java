/*
 * Contract for objects that hold a type definition reference and also carry instance-based
 * attributes through IBAHolder; setting the reference may be vetoed.
 */
package wt.type;

import wt.util.WTPropertyVetoException;

/**
 * An object that refers to its type definition.
 */
public interface Typed extends TypeManaged, wt.iba.value.IBAHolder {

	public TypeDefinitionReference getTypeDefinitionReference();

	public void setTypeDefinitionReference(TypeDefinitionReference typeDefinitionReference) throws WTPropertyVetoException;

	public TypeDefinitionInfo getTypeDefinitionInfo();

	public Object getValue();

	public void setValue(String name, String value);

	public String getFlexTypeIdPath();
}
