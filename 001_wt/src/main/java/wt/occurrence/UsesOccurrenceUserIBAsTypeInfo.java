/*
 * Type-info object with no generated properties, serialized in the basic externalizable form. The
 * factory builds an instance and calls an initialize hook that currently does nothing.
 */
package wt.occurrence;

import com.ptc.windchill.annotations.metadata.GenAsObjectMappable;
import com.ptc.windchill.annotations.metadata.Serialization;

import wt.util.WTException;

@GenAsObjectMappable(serializable = Serialization.EXTERNALIZABLE_BASIC, properties = {})
public class UsesOccurrenceUserIBAsTypeInfo extends _UsesOccurrenceUserIBAsTypeInfo {
	static final long serialVersionUID = 1;
	public static final int STRING_COLUMN_SIZE = 500;
	 /**

		* Default UsesOccurrenceUserIBAsTypeInfo constructor.

		*/
		public UsesOccurrenceUserIBAsTypeInfo() {
			super();
		}

		/**
		 * creates a new instance of UsesOccurrenceUserIBAsTypeInfo
		 */
		public static UsesOccurrenceUserIBAsTypeInfo newUsesOccurrenceUserIBAsTypeInfo()
		      throws WTException {
			// Because initialize is empty, this factory yields the same state as the no-arg
			// constructor; subclasses overriding initialize can add setup.
			UsesOccurrenceUserIBAsTypeInfo info = new UsesOccurrenceUserIBAsTypeInfo();
			info.initialize();
			return info;
		}

		/**
		 * initializes an instance of UsesOccurrenceUserIBAsTypeInfo
		 */
		protected void initialize() throws WTException {
		}
}
