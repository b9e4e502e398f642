/*
 * Declares a binary link that carries a Vector of uses occurrences and exposes its two persistable
 * role ends through getter and setter pairs, whose setters may veto a change with
 * WTPropertyVetoException.
 */
package wt.occurrence;

import wt.fc.Persistable;

public interface _OccurrenceableLink extends wt.fc.BinaryLink   {

	public static final String USES_OCCURRENCE_VECTOR = "usesOccurrenceVector";

	public java.util.Vector getUsesOccurrenceVector();

	public void setUsesOccurrenceVector(java.util.Vector usesOccurrenceVector);

	public Persistable getRoleAObject();

	public void setRoleAObject( Persistable roleA) throws wt.util.WTPropertyVetoException;

	public Persistable getRoleBObject();

	public void setRoleBObject( Persistable roleB) throws wt.util.WTPropertyVetoException;
}
