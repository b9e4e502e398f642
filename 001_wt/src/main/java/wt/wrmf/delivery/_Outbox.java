package wt.wrmf.delivery;

/** A persistable box of items to be sent to another system.
 *  */

public abstract class _Outbox extends TransportBox
    implements
        java.io.Externalizable
{


    /**
     * Java serialization ID stays at 1. Format changes are tracked by EXTERNALIZATION_VERSION_UID
     * instead.
     */
    static final long serialVersionUID = 1;


    /** Property Resource bundle */
    static final String RESOURCE =
	"wt.wrmf.delivery.deliveryResource";


    /** Class name for this class */
    static final String CLASSNAME = Outbox.class.getName();
    
    
    /**
     * Returns the fully-qualified public interface name (also known as the conceptual class name)
     * for this object.
     * @return the name of the object.
     **/
     public String getConceptualClassname()
     {
	// Subclasses that do not override this report the Outbox name, so introspection finds Outbox's
	// class info for them.
	return _Outbox.CLASSNAME;
     }
    

    public wt.introspection.ClassInfo getClassInfo()
       throws wt.introspection.WTIntrospectionException
    {
	return wt.introspection.WTIntrospector.getClassInfo(getConceptualClassname());
    }	
	
    

    /**
     * The method returns the displayable machine-independent type name
     * of the object, falling back to the unqualified class name if the
     * type information cannot be obtained.
     */
    public String getType()
    {
      try
      {
	return getClassInfo().getDisplayName();
      }
      catch(wt.introspection.WTIntrospectionException rte) 
      {
	// The fallback keeps the part after the last dot, e.g. wt.wrmf.delivery.Outbox gives Outbox.
	return wt.util.WTStringUtilities.tail(
	    getConceptualClassname(), '.');
      }
    }
    
    /**
     * This is the first long of every externalized Outbox stream. Changing it makes earlier
     * streams unreadable unless readOldVersion accepts their value.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 4914436698498900945L;
       

  /**
   * Writes the version UID followed by the contents of this <code>Outbox</code>
   * to the specified stream.
   *
   * @param stream - a stream to which to write this instance.
   * @exception  IOException  Any exception thrown by the underlying
   *             OutputStream.
   *
   */
  public void writeExternal( java.io.ObjectOutput stream )
    throws java.io.IOException
  {
    // The UID must come before the TransportBox data, because readExternal reads it first to
    // choose the decoder.
    stream.writeLong(EXTERNALIZATION_VERSION_UID);
    super.writeExternal(stream);
  }

    /**
     * Writes TransportBox state without the leading UID.
     */
    protected void super_writeExternal_Outbox(java.io.ObjectOutput output)
      throws java.io.IOException
    {
       	    super.writeExternal(output);
    }



 /**
  * Reads the version UID from the stream and restores this instance
  * according to that version.
  *
  * @param input - a stream from which to read the contents of this instance.
  * @exception IOException  Any exception thrown by the underlying
  *            InputStream.
  */
  public void readExternal( java.io.ObjectInput input )
    throws java.io.IOException, ClassNotFoundException
  {
    long oldVersion = input.readLong();
    readVersion((Outbox) this, input, oldVersion, false, false);
    

  }

    protected void super_readExternal_Outbox(java.io.ObjectInput input)
      throws java.io.IOException, ClassNotFoundException
    {
       	    super.readExternal(input);
    }
    

 
  /**
   * Outbox adds no columns of its own, so datastore mapping is entirely TransportBox's.
   */
  public void writeExternal(wt.pds.PersistentStoreIfc info)
    throws java.sql.SQLException,
	   wt.pom.DatastoreException
  {
		super.writeExternal(info);
  }


 
  public void readExternal(wt.pds.PersistentRetrieveIfc info)
    throws java.sql.SQLException,
           wt.pom.DatastoreException
  {
	  	super.readExternal(info);
  }
    boolean readVersion4914436698498900945L(
        java.io.ObjectInput  input, long arg2, boolean fromSubclass
    )
        throws java.io.IOException, ClassNotFoundException
    {
    	       	// When called for a subclass, TransportBox state is left to the caller. Reading it
    	       	// here as well would consume those bytes twice and misalign the stream.
    	       	if (!fromSubclass)
    	       	{
    	       	     super.readExternal(input);
    	       	}
       


        return true;
    }

  protected  boolean readVersion(
      Outbox __this,
      java.io.ObjectInput input,
      long oldVersion, boolean fromSuper, boolean fromSubclass)
      throws java.io.IOException, ClassNotFoundException
  {

if(oldVersion == EXTERNALIZATION_VERSION_UID)
	  {
		  return this.readVersion4914436698498900945L(input, oldVersion, fromSubclass);
	  }

			
    if (oldVersion == 4914436698498900945L
    )
    {
        return ((Outbox) this).readVersion4914436698498900945L(input, oldVersion, fromSubclass);
    }
    else
    {
        // readOldVersion always throws here, so the rewrite request below runs only if a package
        // subclass overrides it to accept an older UID.
        boolean toReturn = this.readOldVersion(input, oldVersion, fromSuper, fromSubclass);

      // An object decoded from the datastore in an older format is flagged so it is stored again
      // in the current one.
      if (input instanceof wt.pds.PDSObjectInput)
      {
        wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
      }

        return toReturn;
    }

  }


    protected  boolean super_readVersion_Outbox(_Outbox __this,
      java.io.ObjectInput input,
      long oldVersion, boolean fromSuper, boolean fromSubclass)
      throws java.io.IOException, ClassNotFoundException
    {
    	return super.readVersion(
    			__this,
			input,
			oldVersion, fromSuper, fromSubclass);
    }
 
  boolean readOldVersion(java.io.ObjectInput input,
      long oldVersion, boolean fromSuper, boolean fromSubclass)
      throws java.io.IOException, ClassNotFoundException
  {
    throw new java.io.InvalidClassException(CLASSNAME,
	"Local class not compatible: stream classdesc " +
	"externalizationVersionUID=" + oldVersion +
	" local class externalizationVersionUID="
	+ EXTERNALIZATION_VERSION_UID);

  }

}
