/*
 * Wraps another column definition and applies this definition's own property to the object that
 * the wrapped column yields for each row. The result index and root object both come from the
 * wrapped definition. The qualified heading is the wrapped heading, extended by this heading when
 * one is set. Serialization writes a version UID, then the base state, then the wrapped
 * definition. Reading dispatches on that UID: the current format, a format holding only the
 * wrapped definition, or a base-class version followed by a second UID that is read and dispatched
 * again.
 */
package wt.query.report;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyDescriptor;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.fc.EvolvableHelper;
import wt.introspection.PropertyDisplayName;
import wt.pds.PDSObjectInput;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class RecursiveColumnDef extends PropertyColumnDef implements Externalizable {

    private static final String CLASSNAME = RecursiveColumnDef.class.getName();
    /**
     * The wrapped definition. setColumnDef rejects null, but the no-arg constructor leaves it null
     * until readExternal fills it.
     */
    private ColumnDef theColumnDef;
    static final long serialVersionUID = 1L;
    public static final long EXTERNALIZATION_VERSION_UID = 4025040025369622952L;
    protected static final long OLD_FORMAT_VERSION_UID = 243338882104434624L;


    @Override
    public void
    writeExternal( java.io.ObjectOutput output )
	    throws java.io.IOException {
    	// Order is UID, base fields, wrapped definition; readVersion4025040025369622952L reads in
    	// the same order, so reordering breaks reading stored data.
    	output.writeLong( EXTERNALIZATION_VERSION_UID );
    	super.writeExternal( output );
    	output.writeObject( theColumnDef );
    }

    @Override
    public void
    readExternal( java.io.ObjectInput input)
	    throws java.io.IOException, java.lang.ClassNotFoundException {
    	long version = input.readLong();
   		// Both flags are false, so a current-format stream reads the base fields itself.
   		readVersion(this, input, version, false, false);
    }

    protected boolean readVersion(RecursiveColumnDef baseProps,ObjectInput input,long version,boolean baseRead,boolean baseHasReadRemaining)
    throws IOException,ClassNotFoundException{
    	boolean result = true;
    	if(version == EXTERNALIZATION_VERSION_UID){
    		result = readVersion4025040025369622952L(input, version, baseHasReadRemaining);
    	}else{
    		result = readOldVersion(input, version, baseRead, baseHasReadRemaining);
    		// Only old-format objects read through PDSObjectInput request the rewrite; plain
    		// ObjectInput streams do not.
    		if(input instanceof PDSObjectInput){
    			EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
    		}
    	}
    	return result;
    }
    private boolean readOldVersion(java.io.ObjectInput input, long version,boolean baseHasReadRemaining,boolean recurseBase) 
    throws IOException, ClassNotFoundException{
    	boolean result = true;
    	// This format carries only the wrapped definition, so base fields keep their defaults.
    	if (version==OLD_FORMAT_VERSION_UID)
		{
    		theColumnDef = (ColumnDef) ( (input) .readObject() );
		}
		else {
            // recurseBase is true only on the second dispatch below; a trailing UID that matches
            // neither known format fails here instead of recursing again.
            if ( recurseBase ) {
                throw new java.io.InvalidClassException(CLASSNAME,"Local "+
                  "class not compatible: stream classdesc "+
                  "externalizationVersionUID="+version+
                  " local class externalizationVersionUID="+EXTERNALIZATION_VERSION_UID );
            }
            // Any other UID is handed to the base class as one of its own versions.
            result = super.readVersion( this, input, version, false , false );
            // After a successful base read, this class's own UID follows and is dispatched with
            // the last flag true. Example: with the current UID, the base fields are skipped and
            // only the wrapped definition is read. The step is skipped when the base returns
            // false, when baseHasReadRemaining is set, or for that one listed base version.
            if( result && !baseHasReadRemaining && version != 4304777245594976696L){
            	long versionUIDtoRead = input.readLong();
            	readVersion( this, input,versionUIDtoRead,false,true);
            }
		}    	
    	return result;
    }

    public RecursiveColumnDef() {
        super();
    }

    public RecursiveColumnDef(PropertyDescriptor aPropertyDescriptor, String aName, ColumnDef aColumnDef)
            throws WTPropertyVetoException {
    	// The locale comes from the wrapped definition, so a null aColumnDef fails on getLocale()
    	// before the veto check in setColumnDef runs.
    	super(aPropertyDescriptor, aName, aColumnDef.getLocale());
    	setColumnDef(aColumnDef);
    }


    /**
     * Method Name:     getColumnDef
     * Purpose:         to get the value of columnDef
     */

    public ColumnDef getColumnDef() {
        return theColumnDef;
    }




    /**
     * Method Name:     setColumnDef
     * Purpose:         to set the value of columnDef
     * @exception       throws WTPropertyVetoException
     */

    public void setColumnDef(ColumnDef columnDef)
            throws wt.util.WTPropertyVetoException {

        // Validation runs before the assignment, so a vetoed null leaves the previous value in
        // place.
        theColumnDefValidate(columnDef);

        theColumnDef = columnDef;
    }




    /**
     * Method Name:     getResultIndex
     * Purpose:         returns the result index of the wrapped column def.
     */

    @Override
    public int getResultIndex() {
        return theColumnDef.getResultIndex();
    }




    /**
     * Method Name:     theColumnDefValidate
     * Purpose:         to validate the value set to theColumnDef.
     * @exception       throws WTPropertyVetoException
     */

    private void theColumnDefValidate(ColumnDef columnDef) throws WTPropertyVetoException {

        if (columnDef == null) {
            Object[] args = new Object[]{
                    new PropertyDisplayName(CLASSNAME, "theColumnDef")
            };
            // The veto event carries the current value as old and the rejected null as new.
            throw new WTPropertyVetoException("wt.introspection.introspectionResource",
                    "22", args, new java.beans.PropertyChangeEvent(this, "theColumnDef", theColumnDef, columnDef));
        }
    }

    @Override
    protected Object getObject( Object row ) throws WTException {
        // Two steps: the wrapped definition extracts an object from the row, then this definition
        // reads its property from that object. A null row or a null intermediate value gives null
        // without calling getPropertyObject.
        final Object contents = ( row == null) ? null
                : theColumnDef.getObject( row );
        return ( contents == null) ? null
                : getPropertyObject( contents );
    }

    @Override
    public String getQualifiedHeading() {
        String value = theColumnDef.getQualifiedHeading();
        String heading = getHeading(); /*# we are extending the def for the recursive object
                               #  with this heading, but the column def is pointing
                               #  to another base object */
        heading = (heading == null) ? null : heading.trim();
        if (heading != null && heading.length() > 0) {
            // Example: wrapped heading "Part" and own heading " Name " give "Part:Name". A null or
            // blank own heading returns the wrapped heading unchanged.
            value += ":" + heading;
        }
        return value;
    }

	@Override
	public Object getRootObject(Object[] row) throws WTException {
		return theColumnDef.getRootObject(row);
	}
	private boolean readVersion4025040025369622952L(java.io.ObjectInput input , long version ,boolean baseHasReadRemaining) throws IOException, ClassNotFoundException {
		// True when the base fields were already read earlier in the dispatch chain, so they must
		// not be read twice.
		if( !baseHasReadRemaining ){
			super.readExternal(input);
		}
        theColumnDef = (ColumnDef)( (input).readObject() );
        return true;
	}

}
