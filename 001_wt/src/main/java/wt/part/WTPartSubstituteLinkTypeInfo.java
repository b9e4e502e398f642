/*
 * Holds type information for a substitute link, with no properties declared here;
 * newWTPartSubstituteLinkTypeInfo constructs an instance and runs the empty initialize hook, which
 * subclasses can override to add set-up.
 */
package wt.part;

import com.ptc.windchill.annotations.metadata.GenAsObjectMappable;

import wt.util.WTException;

@GenAsObjectMappable(serializable=com.ptc.windchill.annotations.metadata.Serialization.EXTERNALIZABLE_BASIC, properties={ })
public class WTPartSubstituteLinkTypeInfo extends _WTPartSubstituteLinkTypeInfo {

    static final long serialVersionUID = 1;

    public static final int STRING_COLUMN_SIZE = 500;

    /**
     * Returns a basic instance of this class.
     */
    public static WTPartSubstituteLinkTypeInfo newWTPartSubstituteLinkTypeInfo() throws WTException {
	WTPartSubstituteLinkTypeInfo instance = new WTPartSubstituteLinkTypeInfo();
	instance.initialize();
	return instance;
    }

    /**
     * initialize this object after teetering into existence.
     */
    protected void initialize() throws WTException {}

}
