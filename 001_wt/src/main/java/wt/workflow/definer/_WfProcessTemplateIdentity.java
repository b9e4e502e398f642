/*
 * Holds the name that identifies a workflow process template and moves it to and from streams.
 * setName checks the name's length against a limit that is read once from introspection metadata,
 * or set to 200 if that lookup fails, and vetoes a name too long to store. Streams carry a version
 * number, then the parent state, then the name, and only a matching version is read.
 */
package wt.workflow.definer;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.fc.EvolvableHelper;
import wt.fc.IdentificationObject;
import wt.fc.PersistenceHelper;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.util.WTPropertyVetoException;

/**
 * The casts to WfProcessTemplateIdentity in readExternal assume the runtime object is that
 * subclass.
 */
public abstract class _WfProcessTemplateIdentity extends IdentificationObject implements Externalizable 
{
    static final long serialVersionUID = 1;

    static final String RESOURCE = "wt.workflow.definer.definerResource";

    static final String CLASSNAME = WfProcessTemplateIdentity.class.getName();

    public static final String NAME = "name";
    /**
     * A value of -1 marks the limit as not yet loaded; nameValidate fills it on first use and
     * keeps it for all instances.
     */
    static int NAME_UPPER_LIMIT = -1;

    String name ;
    
    public String getName ()
    {
        return name ;
    }

    public void setName (String name)
        throws WTPropertyVetoException
    {
        nameValidate ( name ) ;
        this.name = name ;
    }

  void nameValidate (String name)
        throws WTPropertyVetoException
    {
    if (NAME_UPPER_LIMIT < 1) {
        try {
            // The limit comes from the UpperLimit value on the name property's descriptor.
            NAME_UPPER_LIMIT = ((Integer) WTIntrospector.getClassInfo (CLASSNAME).getPropertyDescriptor (NAME).getValue("UpperLimit")).intValue();
        }
        catch (WTIntrospectionException e) {
            // Used when introspection cannot supply the limit.
            NAME_UPPER_LIMIT = 200;
        }
    }
    // A null name passes. In the veto message, the size reported is the smaller of the limit and
    // the column's character capacity; for example, a limit of 200 with a larger column reports
    // 200.
    if ((name != null) && !PersistenceHelper.checkStoredLength (name.toString(), NAME_UPPER_LIMIT, true))
        throw new WTPropertyVetoException ("wt.introspection.introspectionResource","20",
        new Object[]{new PropertyDisplayName(CLASSNAME,NAME), String.valueOf (Math.min (NAME_UPPER_LIMIT,
            PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR))},
        new PropertyChangeEvent(this,NAME,this.name,name) );
    }
    
    public String getConceptualClassname()
    {
        return CLASSNAME;
    }

    public ClassInfo getClassInfo()
        throws WTIntrospectionException
    {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }


    // Externalizable protocol

    public static final long EXTERNALIZATION_VERSION_UID = 2438185513296908203L ;


    public void writeExternal( ObjectOutput output )
        throws IOException
    {
        // The order is the version number, then the parent state, then the name, and
        // readVersion2438185513296908203L reads them back in that order.
        output.writeLong ( EXTERNALIZATION_VERSION_UID ) ;
        super.writeExternal ( output ) ;
        output.writeObject( name );
    }
    
  /**
   * Lets a subclass call the parent writeExternal without writing the version number or the name.
   */
  protected void super_writeExternal_WfProcessTemplateIdentity( ObjectOutput output )
        throws IOException
    {
        super.writeExternal( output ) ;
    }
    
    public void readExternal( ObjectInput input )
        throws IOException, ClassNotFoundException
    {
        long readVersionUID = input.readLong ();
        // Both flags start false, so the parent state is read before the name.
        readVersion( (WfProcessTemplateIdentity)this, input, readVersionUID, false, false);
    }

  protected void super_readExternal_WfProcessTemplateIdentity( ObjectInput input )
        throws IOException, ClassNotFoundException
    {
        super.readExternal( input ) ;
    }

    boolean readVersion2438185513296908203L(ObjectInput input, long readVersionUID, boolean superAlreadyRead)
        throws IOException, ClassNotFoundException
    {
      // superAlreadyRead skips the parent state when a caller has already read it.
      if ( ! superAlreadyRead ) super.readExternal( input ) ;
      name = ( String )input.readObject();
      return true ;
    }

    protected boolean readVersion( WfProcessTemplateIdentity pO, ObjectInput input, long readVersionUID, boolean subclassInstance ,
        boolean superAlreadyRead )
        throws IOException, ClassNotFoundException
    {
            // An exact version match reads the current layout; any other number goes to
            // readOldVersion.
            if (readVersionUID == EXTERNALIZATION_VERSION_UID)
                return readVersion2438185513296908203L(input, readVersionUID, superAlreadyRead);

            if (readVersionUID == EXTERNALIZATION_VERSION_UID)
                return ((WfProcessTemplateIdentity)this).readVersion2438185513296908203L(input, readVersionUID, superAlreadyRead);

            boolean readOldVersion = readOldVersion(input, readVersionUID, subclassInstance, superAlreadyRead);
            // The rewrite request runs only if readOldVersion returns instead of throwing.
            if (input instanceof PDSObjectInput) {
              EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
            }

            return readOldVersion;
    }

  protected boolean super_readVersion_WfProcessTemplateIdentity( _WfProcessTemplateIdentity pO, ObjectInput input, long readVersionUID , boolean subclassInstance ,
        boolean superAlreadyRead )
        throws IOException, ClassNotFoundException
    {
        return super.readVersion( pO, input, readVersionUID, subclassInstance, superAlreadyRead ) ;
    }

    boolean readOldVersion(ObjectInput input, long readVersionUID, boolean subclassInstance, boolean superAlreadyRead)
        throws IOException, ClassNotFoundException
    {
        // Rejects any unknown version, naming both numbers in the message.
        throw new InvalidClassException( CLASSNAME 
                                 , "Local class not compatible: stream classdesc externalizationVersionUID=" + readVersionUID 
                                     + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID 
                               );
    }
}
