package wt.occurrence;

import com.ptc.windchill.annotations.metadata.ColumnProperties;
import com.ptc.windchill.annotations.metadata.GenAsObjectMappable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.PropertyAccessors;
import com.ptc.windchill.annotations.metadata.SetAccess;

import java.io.IOException;
import java.io.ObjectInput;

import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.WTReference;
import wt.pds.PDSObjectInput;
import wt.util.WTException;
import wt.util.WTRuntimeException;

/**
 *
 * A reference to a UsesOccurrence.
 *
 * The reference is identified by a DataOccurrenceForeignKey built from the class of the
 * UsesOccurrence and its data identifier.
 *
 **/
@GenAsObjectMappable(interfaces = WTReference.class,
                         versions = -1874187340657512407l,
                         properties = {
                             @GeneratedProperty(
                                 name = "key", type = DataOccurrenceForeignKey.class,
                                 accessors = @PropertyAccessors(setExceptions = {})),
                             @GeneratedProperty(
                                 name = "object", type = UsesOccurrence.class,
                                 accessors =
                                     @PropertyAccessors(setAccess    = SetAccess.PRIVATE,
                                                        getExceptions  = WTRuntimeException.class,
                                                        setExceptions   = {}),
                                 columnProperties=@ColumnProperties(persistent=false))} )
public class DataOccurrenceReference
    extends _DataOccurrenceReference {
    
    static final long serialVersionUID = 1;
    
    
    /**
     * A DataOccurrenceReference object, that is related to a UsesOccurrence, must
     * be created with this method.
     * 
     * @param object the UsesOccurrence to reference
     * 
     * @exception wt.util.WTException
     **/
    public static DataOccurrenceReference
        newDataOccurrenceReference (final UsesOccurrence object)
            throws WTException {

        // The key is derived from the object's class and data identifier. It is null when the
        // object is null or its identifier is 0.
        DataOccurrenceReference instance = new DataOccurrenceReference();
        
        instance.initialize(object);
        
        return instance;
        
    } // newDataOccurrenceReference


    /**
     * A DataOccurrenceReference object, that is related to only a DataOccurrenceForeignKey, must
     * be created with this method.
     *
     * <BR><BR><FONT COLOR="RED"><B>WARNING:</B></FONT> The referenced UsesOccurrence cannot be
     *     obtained from a DataOccurrenceReference created with this method.
     * 
     * @param key the DataOccurrenceForeignKey of the reference
     * 
     * @exception wt.util.WTException
     **/
    public static DataOccurrenceReference
        newDataOccurrenceReference (final DataOccurrenceForeignKey key)
            throws WTException {

        // The key-only form leaves object null.
        DataOccurrenceReference instance = new DataOccurrenceReference();
        
        instance.initialize(key);
        
        return instance;
        
    } // newDataOccurrenceReference


    /**
     * Does nothing
     *
     * @exception wt.util.WTException
     **/
    public void
        refresh ()
            throws WTException {
    } // refresh

    
    /**
     * Tests whether this DataOccurrenceReference object is equal to another DataOccurrenceReference.
     *
     * @return true iff the DataOccurrenceForeignKeys of the DataOccurrenceReferences are equal or
     *     both are null
     **/
    @Override
    public boolean
        equals (final Object another) {

        // Equality depends on the key alone, and the referenced object is ignored. A key-only
        // reference therefore equals an object-backed one with an equal key.
        boolean same = false;

        if ( another != null && another instanceof DataOccurrenceReference ) {
            
            if (this.getKey()  != null) {
                same = this.getKey().equals(((DataOccurrenceReference)another).getKey());
            }else{
                // Two references whose keys are both null are equal.
                same = ((DataOccurrenceReference)another).getKey() == null;
            }
        }
        return same;
        
    } // equals


    /**
     * Retrieves the hash code for this DataOccurrenceReference object.
     *
     **/
    @Override
    public int
        hashCode() {
        
        // System.identityHashCode(null) is 0, so every null-key reference hashes to 0. This
        // matches equals, which treats them as equal.
        return (this.getKey() == null ? System.identityHashCode(this.getKey()) : this.getKey().hashCode());
        
    } // hashCode


    // WTReference Methods
    
    /**
     * Always returns false.
     *
     * @return false
     **/
    public boolean
        references (final Persistable persistable) {
        
        // Never reports referencing any Persistable, not even the UsesOccurrence it was built
        // from.
        return false;
        
    } // references


    // Initializing Methods
    
    /**
     * @param object the UsesOccurrence to reference
     *
     **/
    @SuppressWarnings("deprecation")
    protected void
        initialize (final UsesOccurrence object)
            throws WTException {

        // object must be assigned first because isValid reads it.
        this.object       = object;
        
        // A key is built only for a non-null object with a non-zero data identifier. Otherwise the
        // key is null, and this reference equals every other null-key reference.
        if (isValid()) {
            this.setKey(DataOccurrenceForeignKey.newDataOccurrenceForeignKey(this.object.getClass(), this.object.getUsesOccurrenceDataIdentifier()));
            
        }else{
            this.setKey(null);
            
        }
    } // initialize


    /**
     * @param key the DataOccurrenceForeignKey of the reference
     **/
    protected void
        initialize (final DataOccurrenceForeignKey key)
            throws WTException {

        // object stays null here, so getReferencedClass answers the class the key names.
        this.setKey(key);
        
    } // initialize
    

    // Getting Primary Key Values
    
    /**
     * Retrieves the Class of the referenced Persistable.
     *
     * @return the Class of the Objects referenced by this DataOccurrenceReference object.
     **/
    @Override
    public Class
        getReferencedClass() {
        
        // Without an object (a reference built from a key alone or loaded from PDS), the class
        // the key names is returned.
        return ObjectReference.getReferencedClass(this.getKey(), this.object);
        
    } // getReferencedClass
    
    
    // Serialization
    
    boolean
        readVersion_1874187340657512407L (final ObjectInput input,
                                          final long version,
                                          final boolean inputFromCurrentVersion)
            throws IOException, ClassNotFoundException {
        
        // The key is always read. object is read only from streams that are not a PDSObjectInput,
        // so references loaded from PDS carry only the key.
        this.key = (DataOccurrenceForeignKey) input.readObject();
        if (!(input instanceof PDSObjectInput)) {
            this.object = (UsesOccurrence)            input.readObject();
        }
        return true;

    } // readVersion_1874187340657512407L


    // Utility Methods
    
    private boolean
        isValid() {

        // A data identifier of 0 counts as having no identifier, the same as a null object.
        boolean isValid = (this.object != null && this.object.getUsesOccurrenceDataIdentifier() != 0l);

        return isValid;
        
    } // isValid
    
    
} // DataOccurrenceReference
