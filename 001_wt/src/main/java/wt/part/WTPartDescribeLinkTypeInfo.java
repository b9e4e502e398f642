package wt.part;

import com.ptc.windchill.annotations.metadata.GenAsObjectMappable;
import com.ptc.windchill.annotations.metadata.Serialization;

import wt.util.WTException;

/**
 * Type based attributes object for WTPartDescribeLink.
 *
 */
@GenAsObjectMappable(properties = {}, serializable = Serialization.EXTERNALIZABLE_BASIC)
public class WTPartDescribeLinkTypeInfo extends _WTPartDescribeLinkTypeInfo {

	static final long serialVersionUID = 1;
	/**
	 * Max Size of String Field
	 */
	public static final int STRING_COLUMN_SIZE = 500;

	/**
	 * Returns the new object of the class
	 *
	 */
	public static WTPartDescribeLinkTypeInfo newWTPartDescribeLinkTypeInfo() throws WTException {
		WTPartDescribeLinkTypeInfo instance = new WTPartDescribeLinkTypeInfo();
		// initialize does nothing here, so the returned instance holds only field defaults unless
		// a subclass overrides it.
		instance.initialize();
		return instance;
	}

	/**
	 * Implement any actions needed by the initialize process.
	 *
	 */
	protected void initialize() throws WTException {
	}

}
