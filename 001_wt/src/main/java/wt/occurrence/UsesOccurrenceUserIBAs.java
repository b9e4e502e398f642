/*
 * Typed persistable holding user attribute data for a uses occurrence, linked through a
 * DataOccurrenceReference. The factory validates the occurrence and sets that reference. The type
 * and value accessors return null or do nothing. Two readers restore fields for two stream
 * versions, differing only in whether a type definition reference is present.
 */
package wt.occurrence;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;

import java.io.IOException;
import java.io.ObjectInput;

import wt.fc.InvalidAttributeException;
import wt.fc.PersistInfo;
import wt.iba.value.AttributeContainer;
import wt.pds.PDSObjectInput;
import wt.type.TypeDefinitionInfo;
import wt.type.TypeDefinitionReference;
import wt.type.Typed;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;

@GenAsPersistable(interfaces = {UserIBAOccurrenceData.class, UsesOccurrenceData.class, Typed.class, UsesOccurrenceUserIBAsTypeInterface.class}, versions = {-1381485521853513321L, -4058132530801851257L})
public final class UsesOccurrenceUserIBAs extends _UsesOccurrenceUserIBAs {
	static final long serialVersionUID = 1;
	
	// Initialize sets only the occurrence reference; the type and attribute fields are left at
	// their defaults.
	public static UsesOccurrenceUserIBAs newUsesOccurrenceUserIBAs(final UsesOccurrence uo) throws WTException {
		UsesOccurrenceUserIBAs udod = new UsesOccurrenceUserIBAs();
		udod.initialize(uo);
		return udod;
	}
	
	protected void initialize(final UsesOccurrence uo) throws WTException {
		try {
	    	// A null occurrence throws an unchecked WTRuntimeException before the reference is
	    	// set.
	    	if (uo == null) {
	    		throw new WTRuntimeException("A " + CLASSNAME + " object cannot be initialized with a null UsesOccurrence");
	    	}

	    	setOccReference(DataOccurrenceReference.newDataOccurrenceReference(uo));
	    }
	    catch (WTPropertyVetoException pve) {
			throw new WTException(pve);
		}
	}
	
	@Override
	public String getIdentity() {
		return null;
	}

	@Override
	public String getType() {
		return null;
	}

	public void checkAttributes() throws InvalidAttributeException {
	}

	@Override
	public TypeDefinitionInfo getTypeDefinitionInfo() {
		return null;
	}

	// These accessors return null, and setValue ignores its arguments, so no attribute value is
	// ever stored or returned here.
	@Override
	public Object getValue() {
		return null;
	}

	@Override
	public void setValue(String name, String value) {
	}

	@Override
	public String getFlexTypeIdPath() {
		return null;
	}

	 // Reads in this stream order: occurrence reference, persist info, type definition reference,
	 // then the attribute container.
	 @SuppressWarnings({ "deprecation", "unused" })
	boolean readVersion_1381485521853513321L(ObjectInput input, final long version, final boolean sameSize) throws java.io.IOException, ClassNotFoundException {
		occReference = (DataOccurrenceReference) input.readObject();

		thePersistInfo = (PersistInfo) input.readObject();
		
        typeDefinitionReference = (TypeDefinitionReference)input.readObject();
        
		// The container is read only from a non-PDS stream. With PDSObjectInput it is skipped and
		// theAttributeContainer keeps its prior value.
		if ( !(input instanceof PDSObjectInput))	  		
		{
			theAttributeContainer = (AttributeContainer)input.readObject();	  					
		}
		
		return true;
	}
	 
	 // Same as the reader above but with no type definition reference between persist info and the
	 // container, so typeDefinitionReference is not set.
	 @SuppressWarnings({ "deprecation", "unused" })
		boolean readVersion_4058132530801851257L(ObjectInput input, final long version, final boolean sameSize) throws java.io.IOException, ClassNotFoundException {
		occReference = (DataOccurrenceReference) input.readObject();

		thePersistInfo = (PersistInfo) input.readObject();
		
		if ( !(input instanceof PDSObjectInput))	  		
		{
			theAttributeContainer = (AttributeContainer)input.readObject();	  					
		}
		
		return true;
	}
}
