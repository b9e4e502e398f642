package wt.workflow.definer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.fc.EnumeratedType;
import wt.fc.EnumeratedTypeUtil;
import wt.fc.EvolvableHelper;
import wt.fc.NetFactor;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.ReferenceFactory;
import wt.fc.WTReference;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.log4j.LogR;
import wt.pds.PDSObjectInput;
import wt.util.Evolvable;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTObjectOutputStream;
import wt.util.WTProperties;
import wt.util.WTRuntimeException;
import wt.workflow.engine.WfVariable;
import wt.workflow.engine.engineResource;

/** 	
    The WfVariableInfo class stores information about a Workflow Variable,
    from which a WfVariable can be created.

    <BR>
    A WfVariableInfo carries the following flags:
    <DL COMPACT>
    <DT>REQUIRED</DT><DD>Whether the variable requires a value</DD>
    <DT>VISIBLE</DT><DD>Whether the variable is visible</DD>
    <DT>RESETABLE</DT><DD>Whether the variable value can be reset</DD>
    <DT>MUTABLE</DT><DD>Whether the variable value can be changed</DD>
    <DT>READ_ONLY</DT><DD>Whether the variable is read only</DD>
    </DL>
    */
public class WfVariableInfo
implements Externalizable, NetFactor, Evolvable
{
    	private static final String	RESOURCE = "wt.workflow.definer.definerResource";
		private static final String CLASSNAME = WfVariableInfo.class.getName();
		
		/* The name of the WfVariableInfo. */
		public static final String NAME = "name";
		private String 	name;
	
	    /* The WfVariableInfo typeName is a Java class name, like java.util.Vector,
	    or the name of a primitive type. */
		public static final String TYPE_NAME = "typeName";
		private String 	typeName;
	
		/* The required flag indicates that the variable requires a value. */
		public static final String REQUIRED = "required";
		private boolean	required;
		
		/* The visible flag indicates the variable is visible. */
		public static final String VISIBLE = "visible";
		private boolean	visible;
	
		/* The default value of the variable. */
		public static final String DEFAULT_VALUE = "defaultValue";
		private Object 	defaultValue;
	
		/* The resetable flag indicates that the variable can be reset. */
		public static final String RESETABLE = "resetable";
		private boolean	resetable;
	
		/* The mutable flag indicates that the variable value can be changed. */
		public static final String MUTABLE = "mutable";
		private boolean mutable = true;
	
		/* The destination of the variable. */
		public static final String DESTINATION = "destination";
		private WfDestination destination = WfDestination.INOUT;
	
		/* The permissionList dictates read and write permissions for users of
		this variable. */
		public static final String PERMISSION_LIST = "permissionList";
		private PermissionSet permissionList;
	
		/* The readOnly flag indicates that the variable is read only. */
		public static final String READ_ONLY = "readOnly";
		private boolean readOnly = false;
		
		/* Display names of this variable, keyed by locale or "default". */
		public static final String DISPLAY_NAME_MAP = "displayNameMap";
		private HashMap displayNameMap;
	
	    static final long serialVersionUID = 1L;
	
	    /** Current externalization version. */
	    public static final long EXTERNALIZATION_VERSION_UID = 1304642772235776617L;
	
	    /** Old externalization version. */
	    protected static final long OLD_FORMAT_VERSION_UID = 3676872937358433503L;
	
	    static private final Logger logger  = LogR.getLogger(CLASSNAME);

		/** Variable is not a specific type, but a collection of objects.
			It can have a mixture of persistable and non-persistable objects. */
		public static final String VECTOR_CLASS_NAME = java.util.Vector.class.getName();

		
	    /** Old externalization versions. */
	    protected static final long OLD_FORMAT_VERSION_UID_1 = 6456275815865972401L;
	    protected static final long OLD_FORMAT_VERSION_UID_2 = 1322856841205665543L;
	    protected static final long OLD_FORMAT_VERSION_UID_3 = -3918088708040316244L;


		private static final String BOOLEAN = "boolean";
		private static final String BYTE    = "byte";
		private static final String CHAR    = "char";
		private static final String DOUBLE  = "double";
		private static final String FLOAT   = "float";
		private static final String INT     = "int";
		private static final String LONG    = "long";
		private static final String SHORT   = "short";

		private static final boolean VERBOSE;
		private static final String	 TARGET_CLASS_NAME;
		private final static Class TARGET_CLASS;
	
		static {
			try {
				WTProperties wtProperties = WTProperties.getLocalProperties();
 				VERBOSE			= wtProperties.getProperty( "wt.workflow.engine.verbose", false );
 				TARGET_CLASS_NAME	= wtProperties.getProperty( "wt.workflow.definer.variableInfoClassName", "wt.workflow.definer.WfVariableInfo" );
 				TARGET_CLASS = Class.forName( TARGET_CLASS_NAME );
 				if ( VERBOSE && !logger.isDebugEnabled() ) {
 					logger.setLevel(Level.DEBUG);
 				}
 			}
 			catch(Throwable t) {
 				logger.error("Error initializing " + WfVariableInfo.class.getName(), t);				
 				throw new java.lang.ExceptionInInitializerError(t);
 			}
		}
    
    
   	/** 	  
	    Constructs a WfVariableInfo object.
	
		@exception WTException Exception if unable to construct the WfVariableInfo.
	    */
	    public static WfVariableInfo newWfVariableInfo() throws WTException {
	    	WfVariableInfo wfVariableInfo = null;
	    	try {
				wfVariableInfo = (WfVariableInfo)TARGET_CLASS.newInstance();
				wfVariableInfo.initialize();
			}
			catch(InstantiationException ie){
				throw new WTException(ie);
			}
			catch(IllegalAccessException iae){
				throw new WTException(iae);
			}
	        return wfVariableInfo;
	    } 
	    
        /** 
        Performs initialization of the WfVariableInfo.  Exists so subclasses can override.
        
    	@exception WTException When an error occurs while initializing
        */
        protected void initialize() throws WTException {
			this.setRequired( false );
			this.setReadOnly( false );
			this.setVisible( true );
			this.setResetable( true );
        }
	
	    /** 
		This method handles the externalization of this object into the
		specified stream. 
		
		@param output the output stream, which must be non-null.
		
		@throws IOException error writing to the stream. */ 
	    public void writeExternal ( ObjectOutput output )
	    throws IOException
	    {
	        output.writeLong( EXTERNALIZATION_VERSION_UID );
	        
			output.writeObject( this.defaultValue );
	        output.writeObject(this.destination==null ? null : this.destination.getStringValue() );
	        output.writeBoolean( mutable );
	        output.writeObject( name );
	        output.writeObject( permissionList );
	        output.writeBoolean( readOnly );
	        output.writeBoolean( required );
	        output.writeBoolean( resetable );
	        output.writeObject( typeName );
	        output.writeBoolean( visible );
	        int displayNameMapSize = displayNameMap==null ? 0 : displayNameMap.size();
	        output.writeInt( displayNameMapSize );
	        if( displayNameMapSize>0 ) {
		        java.util.Iterator entries = displayNameMap.entrySet().iterator();
		        while( entries.hasNext() ) {
		        	java.util.Map.Entry entry = (java.util.Map.Entry)entries.next();
		        	output.writeObject( entry.getKey() );
		        	output.writeObject( entry.getValue() );
		        }
	        }
	    }
	    
	    /** 
		This method handles the de-externalization (read) of this object from
		the specified stream.
		
		@param  input the input stream, which must be non-null.
		
		@throws IOException error reading from the stream.
		@throws ClassNotFoundException The externalized object
		does not describe a known incarnation. */
	    public void readExternal ( ObjectInput input )
	    throws IOException, ClassNotFoundException
	    {
	    	// Get the encoding version.
	    	long encodingVersion = input.readLong();
	    	readVersion ( this, input, encodingVersion, false, false );
	    }
	    
		/**
	     * Read a version of the externalized form.
	     */
	    protected boolean readVersion( WfVariableInfo theWiv,
	                                   ObjectInput in, long encodingVersion,
	                                   boolean hasSuper, boolean verifySuid )
	    throws IOException, ClassNotFoundException
	    {
	        boolean needsKickback = true;
	
	        if ( encodingVersion == EXTERNALIZATION_VERSION_UID )
	        {
				this.defaultValue = in.readObject();

				String destination = (String)in.readObject();
				try {
					this.destination = (WfDestination) EnumeratedTypeUtil.toEnumeratedType(destination);
				}
				catch (WTInvalidParameterException wtInvalidParameterException) {
					this.destination = WfDestination.toWfDestination(destination);
				}

				this.mutable= in.readBoolean();
				this.name = (String)in.readObject();
				this.permissionList = (PermissionSet)in.readObject();
				this.readOnly = in.readBoolean();
				this.required = in.readBoolean();
				this.resetable = in.readBoolean();
				this.typeName = (String)in.readObject();
				this.visible = in.readBoolean();
				int displayNameMapSize = in.readInt();
				this.displayNameMap = displayNameMapSize==0 ? null : new HashMap( displayNameMapSize );
				for( int i=0; i<displayNameMapSize; i++ ) {
					Object key = in.readObject();
					Object value = in.readObject();
					this.displayNameMap.put ( key, value );
				}
	        }
	        else
	        {
	        	needsKickback = readOldVersion ( in, encodingVersion, hasSuper, verifySuid );
	
	        	if ( in instanceof PDSObjectInput )
	        	{
	        		EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
	        	}
	        }
	        return needsKickback;
	    }
	
	    
	
	    private boolean readOldVersion ( ObjectInput input, long encodingVersion,
				boolean hasSuper,
				boolean verifySuid )
			throws IOException, ClassNotFoundException
		{
            boolean needsKickback = true;
            
			if ( encodingVersion == OLD_FORMAT_VERSION_UID_3 )
			{
				this.defaultValue = input.readObject();

				// Get the destination.
				String theProcessDestinationString = (String)input.readObject();
				try {
					this.destination = (WfDestination) EnumeratedTypeUtil.toEnumeratedType(theProcessDestinationString );
				}
				catch (WTInvalidParameterException wtInvalidParameterException) {
					this.destination = WfDestination.toWfDestination(theProcessDestinationString);
				}

				this.mutable= input.readBoolean();
				this.name = (String)input.readObject();
				this.permissionList = (PermissionSet)input.readObject();
				this.readOnly = input.readBoolean();
				this.required = input.readBoolean();
				this.resetable = input.readBoolean();
				this.typeName = (String)input.readObject();
				this.visible = input.readBoolean();
			}
			else
				// associate with old version uid
				if ( encodingVersion == OLD_FORMAT_VERSION_UID_1 || encodingVersion == OLD_FORMAT_VERSION_UID_2 )
				{
					this.defaultValue = input.readObject();
					
					// Get the destination.
					String theProcessDestinationString = (String)input.readObject();

					try {
						this.destination  = (WfDestination) EnumeratedType.toEnumeratedType ( theProcessDestinationString );
					}
					catch (WTInvalidParameterException wtInvalidParameterException) {
						this.destination = WfDestination.toWfDestination(theProcessDestinationString);
					}

					this.mutable = input.readBoolean();
					this.name = (String)input.readObject();
					this.required = input.readBoolean();
					this.resetable = input.readBoolean();
					this.typeName = (String)input.readObject();
					this.visible = input.readBoolean();
				}
				else
				{
		            throw new InvalidClassException ( 
		            	CLASSNAME, 
		                "Local class not compatible:" +
		                " stream classdesc " +
		                "externalizationVersionUID=" +
		                encodingVersion +
		                " local class " + 
		                "externalizationVersionUID=" + 
		                EXTERNALIZATION_VERSION_UID );
				}
			
			return needsKickback;
		}
	    public String getConceptualClassname()
	    {
	        return CLASSNAME;
	    }
		public String toString() {
			StringBuffer buffer = new StringBuffer();
			buffer.append("[" + getName()+ ", " + getTypeName() + ", " + isRequired() + ", "	+ isVisible() + ", " + isResetable() + ", " + isMutable() + ", " + getDestination() );
			if (getDefaultValue()==null){ 
				buffer.append(", null]");
			} else {
				buffer.append(", " + getDefaultValue().toString() + "]");
			}
			return buffer.toString();
		}
		/**
	     * - capability for WTIntrospector
	     */
	    public ClassInfo getClassInfo()
	    throws WTIntrospectionException
	    {
	        return WTIntrospector.getClassInfo(getConceptualClassname());
	    }

	    public String getName(){
			return this.name;
		}
		public void setName( String name ){
	 		this.name = name;
		}
		public String getTypeName(){
			return this.typeName;
		}
		public void setTypeName( String typeName ){
			this.typeName = PersistenceHelper.getMappedClassname ( typeName );
		}
	
	    /**
	     * Whether the parameter is required.
	     */ 
	    public boolean isRequired(){
			return this.required;
		}
		
		public void setRequired( boolean required ){
			this.required = required;
		}

	    /**  	   
	    Returns the visible attribute.
	    
	    @return a boolean denoting the visibility of the variable (WfVariableInfo).
	    */
		public boolean isVisible(){
			return this.visible;
		}
		
	    /** 	   
	    Sets the visible attribute.
	
	    @param visible a boolean denoting the visiblity of the variable (WfVariableInfo).
	    */
		public void setVisible( boolean visible ){
			this.visible = visible;
		}
		/** 	   
		Returns the default value of a WfVariableInfo.
		
		@return an object containing the value of the variable.
		*/ 	
		public Object getDefaultValue() {
			try {
				if( this.defaultValue == null ) {
					return defaultValue;
				}
	
				// See if the variable is a vector.
				if( this.typeName.equals( WfVariableInfo.VECTOR_CLASS_NAME ) ) {
					if( !( this.defaultValue instanceof Vector ) ) {
						return getVector();
					}
					else {
						return this.defaultValue;
					}
				}
				
				Object theObjectToReturn = null;
				Class thisTypeClass;
				try {
					// See if we can resolve the defaultValue into a reference.
					thisTypeClass = Class.forName ( getTypeName() );
				}
				catch( ClassNotFoundException theExc ) {
					return this.defaultValue;
				}
				
				// Determine if it is an EnumeratedType.
				if( EnumeratedType.class.isAssignableFrom( thisTypeClass ) ) {
					if( this.defaultValue instanceof String ) {
						theObjectToReturn = EnumeratedTypeUtil.toEnumeratedType((String)this.defaultValue);
					}
					else {
						theObjectToReturn = this.defaultValue;
					}
				}
				else {
					ReferenceFactory rf = new ReferenceFactory();
					if( WTReference.class.isAssignableFrom( thisTypeClass ) ) {
						if( this.defaultValue instanceof String ) {
							theObjectToReturn = rf.getReference( (String)this.defaultValue );
						}
						else {
							theObjectToReturn = this.defaultValue;
						}
					}
					else if( Persistable.class.isAssignableFrom( thisTypeClass ) ) {
						if( this.defaultValue instanceof String ) {
							theObjectToReturn = rf.getReference( (String)this.defaultValue ).getObject();
						}
						else {
							theObjectToReturn = this.defaultValue;
						}
					}
					else {
						theObjectToReturn = this.defaultValue;
					}
				}
				
				return theObjectToReturn;
			}
			catch( ClassNotFoundException theExc ) {
				throw new WTRuntimeException( theExc );
			}
			catch( IOException theExc ) {
				throw new WTRuntimeException( theExc );
			}
	        catch( WTException theExc ) {
	            throw new WTRuntimeException( theExc );
	        }
			catch( ClassCastException theExc ) {
				Object[] args = { getName() };
				throw new WTRuntimeException ( theExc, engineResource.class.getName(), "8", args );
			}
		}

		/** 	   
		Sets the default value of a WfVariableInfo, if the type
		of the value matches the type of the variable.
		
		@param newValue the value (Object) to set
		@exception WTRuntimeException if the type of the value does not match
		the type of the variable, or if a persistable value is not persistent.
		*/
		public void setDefaultValue( Object newValue ) {
			if( this.typeName == null ) {
				Object[] args = { getName() };
				throw new WTRuntimeException( engineResource.class.getName(), "8", args );
			}
			
			if (!isValidValue(newValue)) {
				Object[] args = {getName()};
				throw new WTRuntimeException( engineResource.class.getName(), "8", args	);
			}	
			try {
				if( newValue == null || isPrimitive() ) {
					this.defaultValue = newValue;
					return;
				}
				
				// See if the variable is a vector.
				if( this.typeName.equals( WfVariableInfo.VECTOR_CLASS_NAME ) ) {
					setVector ( (Vector) newValue );
					return;
				}
	
				// Determine if it is an EnumeratedType.
				if( newValue instanceof EnumeratedType ) {
					this.defaultValue = ((EnumeratedType)newValue).getStringValue();
					return;
				}
				
				// Turn the object into a reference or leave it alone.
				try {
					if( WTIntrospector.getClassInfo( getTypeName() ) == null ) {
						this.defaultValue = newValue;
						return;
					}
				}
				catch( WTIntrospectionException theExc ) {
					this.defaultValue = newValue;
					return;
				}
				ReferenceFactory rf = new ReferenceFactory();
				if( newValue instanceof WTReference  ) {
					this.defaultValue = rf.getReferenceString( (WTReference)newValue );
				}
				else if( newValue instanceof Persistable ) {
					if( !PersistenceHelper.isPersistent( (Persistable)newValue ) ) {
						Object[] args = { getName() };
						throw new WTRuntimeException ( engineResource.class.getName(), "13", args );
					}
					this.defaultValue = rf.getReferenceString( (Persistable)newValue );
				}
				else {
					this.defaultValue = newValue;
				}
			}
			catch( ClassNotFoundException theExc ) {
				throw new WTRuntimeException( theExc );
			}
			catch( IOException theExc ) {
				throw new WTRuntimeException( theExc );
			}
	        catch( WTException theExc ) {
	            throw new WTRuntimeException( theExc );
	        }
			catch( ClassCastException theExc ) {
				Object[] args = { getName() };
				throw new WTRuntimeException ( theExc, engineResource.class.getName(), "8", args );
			}
		}
	public boolean isResetable(){
		return this.resetable;
	}
	
	public void setResetable( boolean resetable ){
		this.resetable = resetable;
	}
	
	public boolean isMutable(){
		return this.mutable;
	}
	
	public void setMutable( boolean mutable ){
		this.mutable = mutable;
	}
	
	public WfDestination getDestination() {
		return this.destination;
	}
	
	public void setDestination( WfDestination destination ) {
		this.destination = destination;
	}
	
	public PermissionSet getPermissionList(){
		return this.permissionList;
	}
	
	public void setPermissionList( PermissionSet permissionList ){
		this.permissionList = permissionList;
	}
	
	public boolean isReadOnly(){
		return this.readOnly;
	}
	
	public void setReadOnly( boolean readOnly ){
		this.readOnly = readOnly;
	}

	public HashMap getDisplayNameMap(){
		return this.displayNameMap;
	}

	public void setDisplayNameMap( HashMap displayNameMap  ){
		this.displayNameMap = displayNameMap ;
	}

	public boolean isValid() {
		 if (name ==null || typeName==null) return false;
		 return true;
	}

	public Class getVariableClass(){
		if ( getTypeName()==null ) return null;
		if ( getTypeName().equals(BOOLEAN) ) return boolean.class;
        if ( getTypeName().equals(BYTE   ) ) return byte.class;
        if ( getTypeName().equals(CHAR   ) ) return char.class;
        if ( getTypeName().equals(DOUBLE ) ) return double.class;
        if ( getTypeName().equals(FLOAT  ) ) return float.class;
        if ( getTypeName().equals(INT    ) ) return int.class;
        if ( getTypeName().equals(LONG   ) ) return long.class;
        if ( getTypeName().equals(SHORT  ) ) return short.class;
		try {
			return Class.forName( getTypeName() );
		}
		catch(ClassNotFoundException cnfe)	{
            throw new WTRuntimeException(cnfe);
		}
	}
	
	public void setVariableClass( Class variableClass ){
		this.setTypeName( variableClass.getName() );
		if (variableClass.equals(boolean.class)) this.setDefaultValue(new Boolean(false));
		else 	if (variableClass.equals(byte.class)) 	setDefaultValue(new Byte((byte)0));
		else	if (variableClass.equals(char.class)) 	setDefaultValue(new Character('\u0000'));
		else	if (variableClass.equals(double.class)) setDefaultValue(new Double(0));
		else	if (variableClass.equals(float.class)) 	setDefaultValue(new Float(0));
		else	if (variableClass.equals(int.class)) 	setDefaultValue(new Integer(0));
		else	if (variableClass.equals(long.class)) 	setDefaultValue(new Long(0));
		else	if (variableClass.equals(short.class))	setDefaultValue(new Short((short)0));
	}
	
	public boolean equals( Object aVariableInfo ){
		if ( (aVariableInfo != null) &&
			 (aVariableInfo instanceof WfVariableInfo) ){
				WfVariableInfo vi = (WfVariableInfo) aVariableInfo;
				if ( getName().equals(vi.getName()) &&
					 getTypeName().equals(vi.getTypeName()) &&
					 (isRequired()==vi.isRequired()) &&
					 (isReadOnly()==vi.isReadOnly()) &&
					 (isVisible() ==vi.isVisible()) 
				) {			
					if ( getDefaultValue() == null ) {
						if ( vi.getDefaultValue() != null ) {
							return false;
						}
					} else {
						if ( !getDefaultValue().equals(vi.getDefaultValue()) ) {
							return false;
						}
					}
					
					if ( getPermissionList() == null ) {
						if ( vi.getPermissionList() != null ) {
							return false;
						}
					} else {
						if ( !getPermissionList().equals(vi.getPermissionList()) ) {
							return false;
						}
					}
					
					 return true;
				}
		
		} 
		return false;
	}
	
	public int hashCode(){
		return getName().hashCode();
	}

	public boolean isTypeCompatibleWith ( WfVariableInfo otherVariableInfo	){
		return this.getVariableClass().isAssignableFrom(otherVariableInfo.getVariableClass());
	}

	/**  
       Creates a WfVariable from this WfVariableInfo
    */
	public WfVariable createWfVariable() throws WTException {
		WfVariable var = WfVariable.newWfVariable();
		var.setName(this.getName());
		var.setDisplayNameMap(this.getDisplayNameMap());
		var.setTypeName(this.getTypeName());
		var.setValue(getDefaultValue());
		var.setRequired(this.isRequired());
		var.setReadOnly(this.isReadOnly());
		if( this.getPermissionList()!=null ) {
			var.setPermissionList( new PermissionSet(this.getPermissionList().longValue()) );
		}
		return var;
	}
	
    /**  
       Returns the display name for the given locale, trying ever shorter
       locale keys before falling back to the default display name.
    */
	public String getDisplayName(Locale locale) {
		HashMap displayNameMap = getDisplayNameMap();
		if( displayNameMap!=null && locale!=null ) {
			String var = locale.toString() + "_";
			while(var.lastIndexOf('_')>0) {
				var = var.substring(0, var.lastIndexOf('_'));
				if( displayNameMap.containsKey(var) ) {
					String varDisplayName = (String)displayNameMap.get(var);
					if( varDisplayName!=null && !varDisplayName.trim().equals("") ) return varDisplayName;
				}
			}
		}
		return getDisplayName();
	}

	public String getDisplayName() {
		HashMap displayNameMap = getDisplayNameMap();
		if( displayNameMap!=null && displayNameMap.containsKey("default") ) {
			String varDisplayName = (String)displayNameMap.get("default");
			if( varDisplayName!=null && !varDisplayName.equals("") ) {
				return varDisplayName;
			}
		}
		
		return getName();
	}
	
	private boolean readVersion1304642772235776617L(ObjectInput input, long encodingVersion, boolean sendKickback) throws	IOException, ClassNotFoundException {
		this.defaultValue = input.readObject();

		// Get the destination.
		String theProcessDestinationString = (String)input.readObject();

		try {
			this.destination  = (WfDestination) EnumeratedTypeUtil.toEnumeratedType ( theProcessDestinationString );
		}
		catch (WTInvalidParameterException wtInvalidParameterException) {
			this.destination = WfDestination.toWfDestination(theProcessDestinationString);
		}


		this.displayNameMap = (HashMap)input.readObject();
		this.mutable= input.readBoolean();
		this.name = (String)input.readObject();
		this.permissionList = (PermissionSet)input.readObject();
		this.readOnly = input.readBoolean();
		this.required = input.readBoolean();
		this.resetable = input.readBoolean();
		this.typeName = (String)input.readObject();
		this.visible = input.readBoolean();

		return true;
	}


	protected boolean isValidValue(Object value) {
		Class varClass = getVariableClass();
		
		if (varClass == null) return false;
		if (value == null) return true;
		Class valueClass = value.getClass();
		
		// check primitives
		if (isPrimitive()) {
 			if (valueClass.equals(Integer.class)) valueClass = Integer.TYPE;
			else if (valueClass.equals(Boolean.class)) valueClass = Boolean.TYPE;
			else if (valueClass.equals(Long.class)) valueClass = Long.TYPE;
			else if (valueClass.equals(Float.class)) valueClass = Float.TYPE;
			else	if (valueClass.equals(Double.class)) valueClass = Double.TYPE;
			else	if (valueClass.equals(Byte.class)) valueClass = Byte.TYPE;
			else	if (valueClass.equals(Character.class)) valueClass = Character.TYPE;
			else	if (valueClass.equals(Short.class)) valueClass = Short.TYPE;
			else	return false;
		}
		
		return varClass.isAssignableFrom(valueClass);
		
	}

	protected WfVariableInfo copy () {
		WfVariableInfo newVarInfo = null;
	      
	        try {
			newVarInfo = WfVariableInfo.newWfVariableInfo();
			newVarInfo.setName(this.getName());
			newVarInfo.setDisplayNameMap(this.getDisplayNameMap());
			newVarInfo.setTypeName(this.getTypeName());
			newVarInfo.setDefaultValue(this.getDefaultValue());
			newVarInfo.setRequired(this.isRequired());
			newVarInfo.setReadOnly(this.isReadOnly());
			newVarInfo.setVisible(this.isVisible());
			newVarInfo.setMutable(this.isMutable());
			newVarInfo.setResetable(this.isResetable());
			newVarInfo.setDestination(this.getDestination());
			if(this.getPermissionList()!=null) {
				newVarInfo.setPermissionList( new PermissionSet(this.getPermissionList().longValue()) );
			}
		}
		catch (WTException isd) {
		    throw new WTRuntimeException(isd);
		}
	     
		return newVarInfo;         
	}

	private boolean isPrimitive() {
		return (this.getTypeName().indexOf(".") == -1);
	}

	protected void setVector ( Vector theValue )
	throws ClassNotFoundException, IOException, WTException
	{
	    if (logger.isDebugEnabled())
		{
			logger.debug("=> WfVariableInfo.setVector - IN: size = " + theValue.size() );
		}
	    
		// Create the streams.
		ByteArrayOutputStream	        theByteOutputStream	= new ByteArrayOutputStream();
		WTObjectOutputStream	        theOutputStream			= new WTObjectOutputStream( theByteOutputStream	);
		theOutputStream.writeInt ( theValue.size() );
		boolean needsLogging = logger.isDebugEnabled();

        // Write the elements in the vector.
		for( int i=0;i< theValue.size();i++ )
		{
		    	Object		theObj = theValue.elementAt( i );
			// Determine if the object is persistent.
			if ( theObj instanceof Persistable ){
				theOutputStream.writeChar( 'P' );
		       	ReferenceFactory rf = new ReferenceFactory();
		       	String theRef = rf.getReferenceString( (Persistable)theObj );
		       	theOutputStream.writeUTF ( theRef );
		       	if (needsLogging) logger.debug("  " + i + ". (Persistable) " + theRef );
			}
			else
			{
				if ( theObj instanceof EnumeratedType ) {
					theOutputStream.writeChar('E');
					theOutputStream.writeUTF( ((EnumeratedType)theObj).getStringValue() );
					if (needsLogging) logger.debug("  " + i + ". (Enumerated) " + ((EnumeratedType)theObj).getStringValue() );
				}
				else {
					theOutputStream.writeChar( 'O' );
					theOutputStream.writeObject( theObj );
					if (needsLogging) logger.debug("  " + i + ". (Object) " + theObj.toString() );
				}
			}
        }
        // Store the serialized bytes.
        theOutputStream.flush();
        this.defaultValue = theByteOutputStream.toByteArray();
		if (logger.isDebugEnabled())
		{
			logger.debug("   WfVariableInfo.setVector - OUT: string length = " + ((byte[])this.defaultValue).length );
		}
	}

	protected Vector getVector ()
	throws ClassNotFoundException, IOException, WTException
	{
		logger.debug("=> WfVariableInfo.getVector () - IN");
		byte[]                          theByteArray;
		Object                          theObj = null;

		// Create the streams.
		if ( defaultValue instanceof String )
		{
			theByteArray = ((String)defaultValue).getBytes();
		}
		else
		{
			theByteArray = (byte[])defaultValue;
		}
		
		ByteArrayInputStream    theByteInputStream      = new ByteArrayInputStream ( theByteArray );
		ObjectInputStream               theInputStream          = new ObjectInputStream    ( theByteInputStream );	
		char                            theType;
		int vectorSize = theInputStream.readInt();

		if (logger.isDebugEnabled())
		{
			logger.debug("   vector size is " + vectorSize );
		}

		Vector theVector = new Vector ( vectorSize );

		// Read the elements into the vector.
		for( int i=0; i<vectorSize; i++ )
		{
		    theType = theInputStream.readChar();
		    
		    if ( theType == 'P' )
		        theVector.addElement( new ReferenceFactory().getReference( theInputStream.readUTF() ).getObject() );
		    else if ( theType == 'E' )
		        theVector.addElement( EnumeratedType.toEnumeratedType ( theInputStream.readUTF() ) );
		    else if ( theType == 'O' )
		        theVector.addElement( theInputStream.readObject() );
			else
				throw new WTRuntimeException ( "Unknown object type: " + theType );
            		
        }
		if (logger.isDebugEnabled())
		{
			logger.debug("   getVector () - OUT: " + theVector );
		}
		return theVector;
	}

	public void setDefaultValueObject(Object defaultValueObj) {
		this.defaultValue = defaultValueObj;
	}

	public Object getDefaultValueObject(){
		return this.defaultValue;
	}
}
