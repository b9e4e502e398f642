/*
 * Defines a type info object with no properties of its own, serialized with the basic
 * externalizable scheme. The factory creates an instance and runs initialize, which does nothing
 * in this class.
 */
package wt.pdmlink;

import com.ptc.windchill.annotations.metadata.GenAsObjectMappable;
import com.ptc.windchill.annotations.metadata.Serialization;

import wt.util.WTException;

@GenAsObjectMappable(serializable = Serialization.EXTERNALIZABLE_BASIC, properties = {})
public class PDMLinkProductTypeInfo extends _PDMLinkProductTypeInfo {
	static final long serialVersionUID = 1L;
	public static final int STRING_COLUMN_SIZE = 500;

	public static PDMLinkProductTypeInfo newPDMLinkProductTypeInfo() throws WTException {
		PDMLinkProductTypeInfo typeInfo = new PDMLinkProductTypeInfo();
		typeInfo.initialize();
		return typeInfo;
	}

	protected void initialize() throws WTException {
	}
}
