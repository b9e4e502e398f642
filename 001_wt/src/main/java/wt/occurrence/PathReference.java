/*
 * A value object that names a path as a sequence of occurrence ids under a context reference.
 * Equality and hashing compare the context and the array contents, so two separate objects with
 * the same path are equal. It can be restored from a database row or from an object stream. Both
 * reads accept the sequence either as `String[]` or as an older `long[]` form.
 */
package wt.occurrence;

import com.ptc.windchill.annotations.metadata.ColumnProperties;
import com.ptc.windchill.annotations.metadata.ColumnType;
import com.ptc.windchill.annotations.metadata.GenAsObjectMappable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.Serialization;

import java.io.IOException;
import java.io.ObjectInput;
import java.sql.SQLException;
import java.util.Arrays;

import wt.fc.ObjectReference;
import wt.pds.PersistentRetrieveIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

@GenAsObjectMappable(serializable = Serialization.EXTERNALIZABLE_BASIC, properties = { @GeneratedProperty(name = "occurrenceIdSequence", type = String[].class, columnProperties = @ColumnProperties(columnType = ColumnType.BLOB)), @GeneratedProperty(name = "context", type = ObjectReference.class) })
public class PathReference extends _PathReference {
	static final long serialVersionUID = 1;
	// Sets both properties through setters, so a property veto is converted into a `WTException`.
	public static PathReference newPathReference(String[] occurrenceIdSequence,ObjectReference context) throws WTException {
		PathReference pathReference = new PathReference();
		pathReference.initialize(occurrenceIdSequence,context);
		return pathReference;
	}
	protected void initialize(String[] occurrenceIdSequence,ObjectReference context) throws WTException {
		try {
			setOccurrenceIdSequence(occurrenceIdSequence);
			setContext(context);
		} catch (WTPropertyVetoException propertyVetoException) {
			throw new WTException(propertyVetoException);
		}
	}
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime*result+((context==null)?0:context.hashCode());
		result = prime*result+Arrays.hashCode(occurrenceIdSequence);
		return result;
	}
	@Override
	public boolean equals(Object object) {
		if(this==object) {
			return true;
		}
		if(object==null) {
			return false;
		}
		if(getClass()!=object.getClass()) {
			return false;
		}
		PathReference other = (PathReference)object;
		if(context==null) {
			if(other.context!=null) {
				return false;
			}
		} else if(!context.equals(other.context)) {
			return false;
		}
		if(!Arrays.equals(occurrenceIdSequence,other.occurrenceIdSequence)) {
			return false;
		}
		return true;
	}
	@Override
	public void readExternal(PersistentRetrieveIfc pi) throws SQLException,DatastoreException {
		context = (ObjectReference)pi.readObject("context",context,ObjectReference.class,true);
		readOccurrenceIdSequence(pi.getObject("occurrenceIdSequence"));
	}
	@Override
	boolean readVersion1850861169461131040L(ObjectInput input,long version,boolean doReader) throws IOException,ClassNotFoundException {
		context = (ObjectReference)input.readObject();
		readOccurrenceIdSequence(input.readObject());
		return true;
	}
	// Older stored data holds the sequence as long[]; convert it to the String[] form
	private void readOccurrenceIdSequence(Object value) {
		// For example, a stored {12, 7} becomes {"12", "7"}; a null value falls to the cast below
		// and leaves the sequence null.
		if(value instanceof long[]) {
			long[] array = (long[])(long[])value;
			occurrenceIdSequence = new String[array.length];
			for(int index=0;index<array.length;index++) {
				occurrenceIdSequence[index] = String.valueOf(array[index]);
			}
		} else {
			occurrenceIdSequence = (String[])(String[])value;
		}
	}
}
