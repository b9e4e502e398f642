/*
 * Externalizable holder with no attributes of its own, used as the required
 * typeInfoFloatingBaselineMember property; the factory builds it and then runs the protected
 * initialize hook, which is empty here and open to overriding.
 */
package wt.vc.baseline;

import com.ptc.windchill.annotations.metadata.GenAsObjectMappable;
import com.ptc.windchill.annotations.metadata.Serialization;

import wt.util.WTException;

@GenAsObjectMappable(
		serializable = Serialization.EXTERNALIZABLE_BASIC,
		properties = {}
)
public class FloatingBaselineMemberTypeInfo extends _FloatingBaselineMemberTypeInfo {

	static final long serialVersionUID =  1;
	public static final int STRING_COLUMN_SIZE = 500;

	public static FloatingBaselineMemberTypeInfo newFloatingBaselineMemberTypeInfo() throws WTException{
		FloatingBaselineMemberTypeInfo instance = new FloatingBaselineMemberTypeInfo();
		instance.initialize();
		return instance;
	}

	protected void initialize() throws WTException{
	}
}
