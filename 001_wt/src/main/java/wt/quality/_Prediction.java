package wt.quality;

import wt.access.AdHocControlled;
import wt.access.PolicyAccessControlled;
import wt.change2.Changeable2;
import wt.inf.container.WTContained;
import wt.type.Typed;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.VersionReference;

public abstract interface _Prediction extends WTContained, Typed,
		PolicyAccessControlled, AdHocControlled {

	/**
	 * Attribute name constants. SUBJECT_REFERENCE names the VersionReference form of the same
	 * subject attribute.
	 */
	public static final String SUBJECT = "subject";
	public static final String SUBJECT_REFERENCE = "subjectReference";

	/**
	 * Returns the value of the subject attribute
	 * 
	 * @return Changeable2
	 **/
	public Changeable2 getSubject();

	/**
	 * Returns the version reference behind getSubject. It may be null because the subject is not
	 * required.
	 */
	public VersionReference getSubjectReference();

	/**
	 * Sets the value of the subject attribute
	 * 
	 * @param value
	 *            - the value the attribute will be set to
	 * @exception wt.util.WTPropertyVetoException
	 * @exception wt.util.WTException
	 **/

	public void setSubject(Changeable2 value) throws WTPropertyVetoException,
			WTException;

	public void setSubjectReference(VersionReference value)
			throws WTPropertyVetoException;
}
