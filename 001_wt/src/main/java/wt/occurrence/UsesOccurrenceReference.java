package wt.occurrence;

import com.ptc.windchill.annotations.metadata.ColumnProperties;
import com.ptc.windchill.annotations.metadata.GenAsObjectMappable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.PropertyAccessors;
import com.ptc.windchill.annotations.metadata.SetAccess;

import java.io.IOException;
import java.io.ObjectInput;

import wt.fc.ObjectNoLongerExistsException;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryKey;
import wt.fc.QueryResult;
import wt.fc.WTReference;
import wt.pds.PDSObjectInput;
import wt.query.QuerySpec;
import wt.util.Evolvable;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;

/**

* A WTReference implementation referring to a UsesOccurrence object.

*/


@GenAsObjectMappable(interfaces = { WTReference.class, Evolvable.class }, versions = {-221079372586680765L}, properties = {
@GeneratedProperty(name = "object", type = UsesOccurrence.class , accessors = { @PropertyAccessors(setAccess = SetAccess.PRIVATE, setExceptions = {}, getExceptions = { WTRuntimeException.class }) }, columnProperties = @ColumnProperties( persistent = false ) ),
@GeneratedProperty(name = "key", type = UsesOccurrenceForeignKey.class , accessors = @PropertyAccessors( setExceptions = {} ) )
} )

public class UsesOccurrenceReference extends _UsesOccurrenceReference {
	static final long serialVersionUID = 1;
 
	/** No-args constructor. */
	public UsesOccurrenceReference() {
		super();
	}
    
    public QueryKey getKey() {

		return key;

	}

	 public static UsesOccurrenceReference newUsesOccurrenceReference(UsesOccurrence _Occurrence) throws WTException {

			//Create reference object
			UsesOccurrenceReference reference = new UsesOccurrenceReference();

			reference.initialize(_Occurrence);

			return reference;

	}



	/**

	* Constructs a new UsesOccurrenceReference from a UsesOccurrenceForeignKey.

	* @param key the UsesOccurrenceForeignKey associated with this reference.

	**/

	public static UsesOccurrenceReference newUsesOccurrenceReference(UsesOccurrenceForeignKey key) throws WTException {

		//Create reference object
		 UsesOccurrenceReference reference = new UsesOccurrenceReference();

		reference.initialize(key);

		return reference;

	}



	/**

	* Refresh the object associated with this reference.

	*/

	public void refresh() throws WTException {

		// With a null key, refresh does nothing and the cached object is kept.
		if (getKey() != null) {

			QuerySpec qs = new QuerySpec(getKey().getClassname());

			try {

			   // The query is not a descendant query, so it matches only the exact class named by
			   // the key. A veto here is ignored and the query still runs.
			   qs.setDescendantQuery(false);

			}
			
			catch (WTPropertyVetoException wtpve) { }

			QueryResult result = PersistenceHelper.manager.find(getKey().appendKeyCriteria(qs));

			// Exactly one row must match. Zero rows throws ObjectNoLongerExistsException; more
			// than one throws WTException with the row count.
			if (result.size() == 1) {

				object = (UsesOccurrence)result.nextElement();

			}

			else if (result.size() == 0) {

				Object[] objectsProcessed = { getKey().getClassname() + " " + (UsesOccurrenceForeignKey)getKey()};

				throw new ObjectNoLongerExistsException(null, "wt.fc.fcResource", "7", objectsProcessed);

			}

			else {

				Object[] objectsProcessed = { getKey().getClassname(), new Integer(result.size())};

				throw new WTException("wt.fc.fcResource", "37", objectsProcessed);

			}

		}

	}



	/**

	 * Compares the specified object with this reference for equality.

	 *

	 * @param object the object to be compared with this reference.

	 * @return true if the specified object is equal to this reference, false otherwise.

	 *

	**/

	public boolean equals(Object object) {

		// Equality uses only the keys: two references are equal when their keys are equal or both
		// keys are null. The cached object is not compared.
		boolean eq = false;

		if (object != null) {

			if (object instanceof UsesOccurrenceReference) {

				if (getKey() != null) {

					eq =  getKey().equals(((UsesOccurrenceReference)object).getKey());

				}

				else {

					eq = (((UsesOccurrenceReference)object).getKey() == null);

				}

			}

		}

		return eq;

	}



	/**

	 * Returns the hash code value for this reference

	 *

	 * @return the hash code value for this reference is defined to be receiver's key

	 *

	**/

	public int hashCode() {

		// identityHashCode(null) is 0, so all keyless references hash to 0, which is consistent
		// with equals.
		int hashCode = (getKey() == null) ? System.identityHashCode(getKey()) : getKey().hashCode();

		return hashCode;

	}


    public boolean references(Persistable persistable)
    {
        return false;
    }

 
    /**

	* Initializes the UsesOccurrenceReference.

	**/

	protected void initialize (UsesOccurrence _Occurrence) throws WTException {

		object = _Occurrence;

		// A key is built only for a non-null occurrence with a nonzero identifier. Otherwise the
		// key is null while the object stays cached.
		if (isValid()) {

			setKey(UsesOccurrenceForeignKey.newUsesOccurrenceForeignKey(object.getClass(), object.getUsesOccurrenceIdentifier()));

		}

		else {

			setKey(null);

		}

	}



  	/**

	* Initializes the UsesOccurrenceReference.

	**/

	protected void initialize (UsesOccurrenceForeignKey key) throws WTException {

		setKey(key);

	}

	public Class getReferencedClass() {
		return ObjectReference.getReferencedClass( getKey(), this.object);
	}

	@Override
	boolean readVersion_221079372586680765L(ObjectInput input, final long version, final boolean sameSize) throws java.io.IOException, ClassNotFoundException {
		
		key = (UsesOccurrenceForeignKey)input.readObject(); 
	   
		// From PDS streams only the key is restored and the object is left unset. Other streams
		// must also carry the object after the key.
		if ( !(input instanceof PDSObjectInput))
		{
			object = (UsesOccurrence)input.readObject();   			
		}
		
		return true;
	   	 }

	
	private boolean isValid() {

		return (object != null && object.getUsesOccurrenceIdentifier() != 0);

	}

}
