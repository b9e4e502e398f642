package wt.occurrence;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.TableProperties;

import java.io.IOException;
import java.io.ObjectInput;

import wt.fc.InvalidAttributeException;
import wt.fc.ObjectReference;
import wt.fc.PersistInfo;
import wt.iba.value.AttributeContainer;
import wt.pds.PDSObjectInput;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.vc.ControlBranch;
import wt.vc.IterationInfo;

/**
 *
 * Holds the user IBA values of a CombinedPathOccurrence in a PathOccurrenceContext.
 *
 * @see CombinedPathOccurrenceData
 * @see CombinedPathOccurrenceDocumentation
 *
 **/
@GenAsPersistable(interfaces = {UserIBAOccurrenceData.class,
                                    CombinedPathOccurrenceData.class},
                      versions = -6373089249245826664l,
                      tableProperties = @TableProperties(tableName = "CombOccurrenceUserIBAs"))
public final class CombinedPathOccurrenceUserIBAs
    extends _CombinedPathOccurrenceUserIBAs {

    static final long serialVersionUID = 1;


    /**
     * A CombinedPathOccurrenceUserIBAs object must be created with this method.
     *
     * @param occ the CombinedPathOccurrence that contains this object.
     * @param context the PathOccurrenceContext of the CombinedPathOccurrence that
     *      contains this object.
     *
     **/
    public static CombinedPathOccurrenceUserIBAs
        newCombinedPathOccurrenceUserIBAs (final CombinedPathOccurrence occ,
                                           final PathOccurrenceContext context)
            throws WTException {

        // Creating through this method ensures initialize checks occ and context before the object
        // is used.
        CombinedPathOccurrenceUserIBAs instance = new CombinedPathOccurrenceUserIBAs();
        
        instance.initialize(occ, context);
        
        return instance;
        
    } // newCombinedPathOccurrenceUserIBAs


    /**
     * @param occ the CombinedPathOccurrence that contains this object.
     * @param context the PathOccurrenceContext of the CombinedPathOccurrence that
     *      contains this object.
     *
     * @exception wt.util.WTException
     * @exception WTRuntimeException if occ == null
     * @exception WTRuntimeException if context == null
     **/
    protected void
        initialize (final CombinedPathOccurrence occ,
                    final PathOccurrenceContext context)
            throws WTException {
        try {

            // Nulls are rejected with an unchecked WTRuntimeException before any setter runs. No
            // attribute container is set here.
            if (occ == null) {
                throw new WTRuntimeException("A "+CLASSNAME+" object cannot be initialized with a null CombinedPathOccurrence");
            }
            if (context == null) {
                throw new WTRuntimeException("A "+CLASSNAME+" object cannot be initialized with a null PathOccurrenceContext");
            }
            // A setter veto is rethrown as a checked WTException. If setContext vetoes, occ has
            // already been set.
            this.setOcc     (occ);
            this.setContext (context);

        } catch (final WTPropertyVetoException wtpve) {

            throw new WTException (wtpve);
            
        }
    } // initialize


    /**
     * Warning this method does nothing.
     *
     * @return null
     **/
    public String
        getIdentity() {
        
        return null;
        
    } // getIdentity


    /**
     * Warning this method does nothing.
     *
     * @return null
     **/
    public String 
        getType() {
        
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


    boolean
        readVersion_6373089249245826664L (final ObjectInput input,final long version,final boolean example)
            throws IOException, ClassNotFoundException {

        // Reads are alphabetical by field name and must keep this order to match streams already
        // written in this version.
        contextReference = (ObjectReference) input.readObject();
        iterationInfo    = (IterationInfo)   input.readObject();
        masterReference  = (ObjectReference) input.readObject();
        occReference     = (ObjectReference) input.readObject();
        thePersistInfo   = (PersistInfo)     input.readObject();

        // controlBranch and then theAttributeContainer are present only in streams that are not a
        // PDSObjectInput. PDS input leaves both untouched by this method.
        if (!(input instanceof PDSObjectInput)) {
            controlBranch      = (ControlBranch)       input.readObject();
            theAttributeContainer = (AttributeContainer) input.readObject();

        }
        // Always returns true.
        return true;

    } // readVersion_6373089249245826664L


} // CombinedPathOccurrenceUserIBAs
