/*
 * Externalizable type-info holder with no attributes of its own; newManagedBaselineTypeInfo
 * constructs it and then runs the protected initialize hook, which is empty here but open to
 * overriding.
 */
package wt.vc.baseline;

import com.ptc.windchill.annotations.metadata.GenAsObjectMappable;
import com.ptc.windchill.annotations.metadata.Serialization;

import wt.util.WTException;

@GenAsObjectMappable(
		serializable = Serialization.EXTERNALIZABLE_BASIC,
		properties = {}
)
public class ManagedBaselineTypeInfo extends _ManagedBaselineTypeInfo {

	static final long serialVersionUID =  1;
	public static final int STRING_COLUMN_SIZE = 500;

	public static ManagedBaselineTypeInfo newManagedBaselineTypeInfo() throws WTException{
		ManagedBaselineTypeInfo instance = new ManagedBaselineTypeInfo();
		instance.initialize();
		return instance;
	}

	protected void initialize() throws WTException{
	}
}
