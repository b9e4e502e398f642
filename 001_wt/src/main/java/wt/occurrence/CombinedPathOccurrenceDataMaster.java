package wt.occurrence;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.TableProperties;

import java.io.IOException;
import java.io.ObjectInput;

import wt.fc.InvalidAttributeException;
import wt.fc.PersistInfo;
import wt.util.WTException;
import wt.vc.Mastered;

/**
 *
 * The Mastered object of combined path occurrence data.
 *
 **/
@GenAsPersistable(interfaces = Mastered.class, extendable = true,
                      versions = -5795310297908580707l,
                      tableProperties = @TableProperties(tableName = "CombOccurrenceDataMaster"))
public class CombinedPathOccurrenceDataMaster
    extends _CombinedPathOccurrenceDataMaster {

    static final long serialVersionUID = 1L;


    /**
     * A CombinedPathOccurrenceDataMaster object must be created with this method.
     *
     **/
    public static CombinedPathOccurrenceDataMaster
        newCombinedPathOccurrenceDataMaster()
            throws WTException {

        // initialize is protected and the class is extendable, so a subclass may override it;
        // creating instances here ensures it always runs.
        CombinedPathOccurrenceDataMaster instance = new CombinedPathOccurrenceDataMaster();
        
        instance.initialize();
        
        return instance;
        
    } // newCombinedPathOccurrenceDataMaster


    /**
     * @exception wt.util.WTException
     **/
    protected void
        initialize()
            throws WTException {
        
    } // initialize


    /**
     * Warning this method does nothing.
     *
     * @return null
     **/
    public String
        getIdentity() {
        
        // The identity is always null here, so callers must not rely on it for display or lookup.
        return null;
        
    } // getIdentity


    /**
     * Warning this method does nothing.
     *
     * @return null
     **/
    public String 
        getType() {
        
        // The type is always null here as well.
        return null;
        
    } // getType


    /**
     * Warning this method does nothing.
     *
     **/
    public void
        checkAttributes()
            throws InvalidAttributeException {
    } // checkAttributes

    
    /**
     * Reads the fields of this stream version. series must come before thePersistInfo, the order
     * in which they were written. Always returns true.
     */
    boolean
        readVersion_5795310297908580707L (ObjectInput input,long version,boolean SPV)
            throws IOException, ClassNotFoundException {

        series       = (String)          input.readObject();
        thePersistInfo   = (PersistInfo)     input.readObject();

        return true;
        
    } // readVersion_5795310297908580707L


} // CombinedPathOccurrenceDataMaster
