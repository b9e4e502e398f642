package wt.workflow.engine;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

/**
 * The connector has associated with it a list of activities that belong to the
 * process.
 * It is a base class for generated <code>ConnectorActivityLink</code>
 *
 * @see WfConnector
 * @see WfActivity
 *
 */
public abstract class _ConnectorActivityLink extends wt.workflow.engine.WfLink implements Externalizable
{
	/**
     * Role-name used for Source Roleobject.
     * public
     */
    public static final String SOURCE_ROLE = "source";
    /**
     * Role-name used for Destination Roleobject.
     * public
     */
    public static final String DESTINATION_ROLE = "destination";

 	/**
	 * Return the source <code>WfConnector</code> of this link.
     */
    public WfConnector getSource() {
        // Role A holds the source. If role A holds anything other than a WfConnector, this cast
        // throws ClassCastException.
        return (WfConnector) getRoleAObject();
    }

    /**
     * Assign the source <code>WfConnector</code> of this link.
     *
     */
    public void setSource(WfConnector theSource)
        throws WTPropertyVetoException
    {
        // The source is kept in role A, so getSource and setSource must both use role A. A veto
        // from the role setter reaches the caller as WTPropertyVetoException.
        setRoleAObject(theSource);
    }

 	/**
     * A ConnectorActivityLink object connects a <code>WfConnector</code>
     * object to a <code>WfActivity</code> object. The WfActivity
     * is the destination of the link.
     */
    public WfActivity getDestination() {       
        // Role B holds the destination. If it is not a WfActivity, this cast throws
        // ClassCastException.
        return (WfActivity) getRoleBObject();
    }

    /**
     * Assign the destination <code>WfActivity</code> of this link.
     *
     */
    public void setDestination(WfActivity theDestination)
        throws WTPropertyVetoException
    {
        // The destination is kept in role B, which is the role getDestination reads.
        setRoleBObject(theDestination);
    }

     /**
     * Serialization version UID.
     */
    static final long serialVersionUID = 1;
    /**
     * The Filename of the ResourceBundle for this class
     */
    static final String  RESOURCE = "wt.workflow.engine.engineResource";
    /**
     * The name of this class.
     */
    static final String  CLASSNAME = ConnectorActivityLink.class.getName();

    /**
     * Get the name of this class.
     *
     * @return the name of this class.
     * @see    wt.introspection.ClassInfo#getConceptualClassname()
     */
    public String getConceptualClassname()
    {
        // CLASSNAME comes from the concrete ConnectorActivityLink, not this abstract base, so
        // introspection and the type display resolve to the concrete class.
        return _ConnectorActivityLink.CLASSNAME;
    }
    /** 
     *   Return the ClassInfo object describing this class.
     *
     *
     * @return the ClassInfo object describing this class.
     *
     * @throws  WTIntrospectionException  if ClassInfo cannot be created.
     *
     * @see     wt.introspection.WTIntrospector#getClassInfo(String classname)
     */
    public ClassInfo getClassInfo()
        throws WTIntrospectionException
    {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }
    /**
     *   Output a String representing the type of this object.
     *   If the IntroSpectionService is unable to find the type of
     *   this object it will output the unqualified classname.
     * @return String representing the type of this object
     */
    public String getType()
    {
        try {
            return getClassInfo().getDisplayName();
        }
        catch(WTIntrospectionException e){
            // An introspection failure is not passed on. The part of the name after the last dot
            // is returned instead, so "wt.workflow.engine.ConnectorActivityLink" gives
            // "ConnectorActivityLink".
            return WTStringUtilities.tail(getConceptualClassname(), '.');
        }
    }
    
    /** 
     * Externalization version identifier.
     */
    public static final long EXTERNALIZATION_VERSION_UID = -9108615245394687004L;
    /** 
     * Writes the externalization version followed by the superclass fields
     * to an output stream.
     */
    @Override
    public void writeExternal(ObjectOutput output)
        throws IOException 
    {
        // The version must come before any field, because readExternal reads this long first and
        // uses it to choose the layout. This class adds no fields of its own, so only the
        // superclass fields follow.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
    }
    /**
     * Not used by PersistenceManager.
     */
    protected void super_writeExternal_ConnectorActivityLink(ObjectOutput output)
        throws IOException
    {
        super.writeExternal(output);
    }
    /**
     * Reads the externalization version from an input stream and then
     * the fields of that version.
     */ 
    @Override
    public void readExternal(ObjectInput input)
        throws IOException, ClassNotFoundException
    {
        long theVersionUID = input.readLong();
        // ignoreSuper is false because writeExternal wrote the superclass fields right after the
        // version.
        readVersion((ConnectorActivityLink) this, input, theVersionUID, false, false);
    }
    /**
     * Not used by PersistenceManager.
     */
    protected void super_readExternal_ConnectorActivityLink(ObjectInput input)
        throws IOException, ClassNotFoundException
    {
        super.readExternal(input);
    }
    /**
     * This method is used by <code>PersistenceManager</code> to write 
     * an <code>Externalizable</code> object to the specified 
     * <code>PeristentStoreIfc</code>.
     * @see wt.pom.PersistenceManager
     */
    public void writeExternal(PersistentStoreIfc store)
        throws SQLException, DatastoreException 
    {
        // This class has no columns of its own, so only the superclass columns are stored.
        super.writeExternal(store);
    }
    /**
     * This method is used by <code>PersistenceManager</code> to read 
     * an <code>Externalizable</code> object from the specified 
     * <code>PersistentRetrieveIfc</code>.
     */
    public void readExternal(PersistentRetrieveIfc store)
        throws SQLException, DatastoreException 
    {
        super.readExternal(store);
    }
    /** 
     * Reads the fields of version -9108615245394687004L of
     * <code>ConnectorActivityLink</code> from the given input stream. 
     */
    boolean readVersion_9108615245394687004L(ObjectInput input,long readVersionUID, boolean ignoreSuper)
        throws IOException, ClassNotFoundException
   {
        // If ignoreSuper is true, the superclass fields are not read here. The caller must already
        // have consumed them from the stream.
        if (!ignoreSuper)
            super.readExternal(input);
        return true;
    }
    /** 
     * Reads object's nonstatic, nontransient fields from an input stream
     * according to the specified version.
     * <p> This method is typically invoked by readExternal and persistence 
     * manager to read the contents of the input stream.
     * 
     */
    protected boolean readVersion(ConnectorActivityLink primordialObject,
                                  ObjectInput input,
                                  long readVersionUID,
                                  boolean skipSuper,
				  boolean ignoreSuper)
        throws IOException, ClassNotFoundException
    {
        // A version matching neither identifier falls through to readOldVersion, which rejects it.
        if (readVersionUID == _ConnectorActivityLink.EXTERNALIZATION_VERSION_UID){
            return readVersion_9108615245394687004L(input, readVersionUID, ignoreSuper);
        }
        else if (readVersionUID == ConnectorActivityLink.EXTERNALIZATION_VERSION_UID){
            // The concrete class's identifier is also accepted and is read with the same layout.
            return((_ConnectorActivityLink)this).readVersion_9108615245394687004L( input,
                                                                                   readVersionUID,
                                                                                   ignoreSuper);
        }
	boolean readSuperFields = readOldVersion(input, readVersionUID, skipSuper, ignoreSuper);
	if (input instanceof PDSObjectInput) EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
	return readSuperFields;
    }
    /** 
     * Not used by PersistenceManager.
     */
    protected boolean super_readVersion_ConnectorActivityLink(_ConnectorActivityLink primordialObject,
                                                              ObjectInput input,
                                                              long readVersionUID,
                                                              boolean skipSuper,
							      boolean ignoreSuper)
        throws IOException, ClassNotFoundException
    {
       return super.readVersion((WfLink) primordialObject, input, readVersionUID, skipSuper,ignoreSuper);
    }
    
    /** 
     * Internal method for reading old versions; rejects any version
     * this class cannot read.
     */    
    boolean readOldVersion(ObjectInput input,
                           long readVersionUID,
                           boolean skipSuper,
                           boolean ignoreSuper) throws IOException, ClassNotFoundException
    {
        // This always throws, so any stream whose version is not accepted above fails with
        // InvalidClassException. Reading another layout needs a new readVersion_ method and a
        // branch for it in readVersion.
        throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc " + "externalizationVersionUID=" + readVersionUID + " local class " + "externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }
}
