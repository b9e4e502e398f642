package wt.occurrence;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.TableProperties;

import java.io.IOException;
import java.io.ObjectInput;

import wt.doc.WTDocument;
import wt.fc.InvalidAttributeException;
import wt.fc.ObjectReference;
import wt.fc.PersistInfo;
import wt.pds.PDSObjectInput;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.vc.ControlBranch;
import wt.vc.IterationInfo;

/**
 *
 * Relates a CombinedPathOccurrence in a PathOccurrenceContext to a WTDocument.
 *
 * @see CombinedPathOccurrenceData
 *
 **/
@GenAsPersistable(interfaces = {DocumentationOccurrenceData.class,
                                    CombinedPathOccurrenceData.class},
                      versions = 7710189687167482193l,
                      tableProperties = @TableProperties(tableName = "CombOccurrenceDocumentation"))
public final class CombinedPathOccurrenceDocumentation
    extends _CombinedPathOccurrenceDocumentation {

    static final long serialVersionUID = 1;


    /**
     * A CombinedPathOccurrenceDocumentation object must be created with this method.
     *
     * @param occ the CombinedPathOccurrence that contains this object.
     * @param context the PathOccurrenceContext of the derived CombinedPathOccurrenceData.
     * @param doc the WTDocument that is related to the CombinedPathOccurrence in the path
     *     that underlies that CombinedPathOccurrence.
     *
     **/
    public static CombinedPathOccurrenceDocumentation
        newCombinedPathOccurrenceDocumentation (final CombinedPathOccurrence occ,
                                                final PathOccurrenceContext context,
                                                final WTDocument doc)
            throws WTException {

        // Creating through this method ensures the null checks in initialize run before the object
        // is used.
        CombinedPathOccurrenceDocumentation instance = new CombinedPathOccurrenceDocumentation();
        
        instance.initialize(occ, context, doc);
        
        return instance;
        
    } // newCombinedPathOccurrenceDocumentation


    /**
     * @param occ the CombinedPathOccurrence that contains this object.
     * @param context the PathOccurrenceContext of the derived CombinedPathOccurrenceData.
     * @param doc the WTDocument that is related to the CombinedPathOccurrence in the path
     *     that underlies that CombinedPathOccurrence.
     *
     * @exception wt.util.WTException
     * @exception WTRuntimeException if occ == null
     * @exception WTRuntimeException if context == null
     * @exception WTRuntimeException if doc == null
     **/
    protected void
        initialize (final CombinedPathOccurrence occ,
                    final PathOccurrenceContext context,
                    final WTDocument doc)
            throws WTException {
        try {

            // Nulls are rejected with an unchecked WTRuntimeException before any setter runs.
            if (occ == null) {
                throw new WTRuntimeException("A "+CLASSNAME+" object cannot be initialized with a null CombinedPathOccurrence");
            }
            if (context == null) {
                throw new WTRuntimeException("A "+CLASSNAME+" object cannot be initialized with a null PathOccurrenceContext");
            }
            if (doc == null) {
                throw new WTRuntimeException("A "+CLASSNAME+" object cannot be initialized with a null WTDocument");
            }
            // A setter veto is rethrown as a checked WTException. If setContext or setDoc vetoes,
            // the fields set before it keep their new values.
            this.setOcc     (occ);
            this.setContext (context);
            this.setDoc     (doc);
            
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
        readVersion7710189687167482193L (final ObjectInput input,final long version,final boolean example)
            throws IOException, ClassNotFoundException {
        
        // Fields are read in a fixed order, alphabetical by name. Reordering these reads breaks
        // streams already written in this version.
        contextReference = (ObjectReference) input.readObject();
        docReference     = (ObjectReference) input.readObject();
        iterationInfo    = (IterationInfo)   input.readObject();
        masterReference  = (ObjectReference) input.readObject();
        occReference     = (ObjectReference) input.readObject();
        thePersistInfo   = (PersistInfo)     input.readObject();
        
        // controlBranch is read only from streams that are not a PDSObjectInput. For PDS input,
        // this method leaves it untouched.
        if (!(input instanceof PDSObjectInput)) {
            controlBranch      = (ControlBranch) input.readObject();
            
        }
        // Always returns true, whichever branch ran.
        return true;
        
    } // readVersion7710189687167482193L


} // CombinedPathOccurrenceDocumentation
