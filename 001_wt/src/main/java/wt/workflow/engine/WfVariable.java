/*
 * Holds one named, typed workflow variable and converts its value between the caller's object form
 * and a stored form. setValue checks the value against typeName, then stores primitives and
 * unknown types as given, Vectors as a tagged byte array, enumerated values as their string value,
 * and persistable objects or references as reference strings; getValue reverses each case.
 * writeExternal and readVersion share one field order for stream persistence, and readOldVersion
 * accepts three older layouts. For user or group types, values read from a stream pass through
 * replaceProxyUser. The display-name map is keyed by locale string, with a "default" fallback used
 * by both getDisplayName overloads.
 */
package wt.workflow.engine;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.fc.EnumeratedType;
import wt.fc.EnumeratedTypeUtil;
import wt.fc.NetFactor;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectNoLongerExistsException;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.ReferenceFactory;
import wt.fc.WTObject;
import wt.fc.WTReference;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.log4j.LogR;
import wt.org.WTGroup;
import wt.org.WTPrincipalReference;
import wt.org.WTUser;
import wt.pds.PDSObjectInput;
import wt.pds.PDSObjectOutput;
import wt.session.SessionServerHelper;
import wt.util.Evolvable;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTRuntimeException;
import wt.workflow.definer.PermissionSet;

/** This is the class that contains all of the information
 *  about a variable.
 */

public class WfVariable implements Externalizable , NetFactor, Evolvable{
 
	private static final String RESOURCE = "wt.workflow.engine.engineResource";
	private static final String CLASSNAME = WfVariable.class.getName();
  private String name;
  /**
   * Holds the stored form set by setValue or a stream read, so it can be a reference string or
   * byte array rather than the object getValue returns; setValueObject and getValueObject reach it
   * directly.
   */
  private Object value;
  /**
   * Either a primitive keyword such as "int" or a fully qualified class name; isPrimitive tells
   * them apart by whether the name contains a dot.
   */
  private String typeName;
  private boolean required;
  private PermissionSet permissionList;
  private boolean readOnly;
  
  private HashMap displayNameMap; //Key is the localeString, e.g.: en_US.  The default value is stored with the key: "default".
  
  static final long serialVersionUID = 1;
  public static final long EXTERNALIZATION_VERSION_UID = -4867661173092805370L;
  
  protected static final long OLD_FORMAT_VERSION_UID = -8783391732333690036L;
  private static final Logger logger = LogR.getLogger( CLASSNAME );
  
  //Old format: 
  protected static final long OLD_FORMAT_VERSION_UID_1 = -2259235694604077077L;
  protected static final long OLD_FORMAT_VERSION_UID_2 = -4835717180124739711L;
  protected static final long OLD_FORMAT_VERSION_UID_3 = -6539890956875240513L;
  
  private static final String VECTOR_CLASS_NAME = Vector.class.getName();

//	The primitive type names.
	
	private static final String BOOLEAN = "boolean";
	private static final String BYTE = "byte";
	private static final String CHAR = "char";
	private static final String DOUBLE = "double";
	private static final String FLOAT = "float";
	private static final String INT = "int";
	private static final String LONG = "long";
	private static final String SHORT = "short";
	
	
	
  /**
   * Final static, so the static block below must assign it on every path; the finally clause does
   * that even when initialization fails.
   */
  private static final boolean VERBOSE;
  static {
   
    // Set the value to the default value false
    boolean verboseValue = false;
    try {
      // When the property is true and debug logging is off, the logger is forced to DEBUG so the
      // debug output in setValue and getValue appears.
      verboseValue = WTProperties.getLocalProperties().getProperty("wt.workflow.engine.verbose",false);
      if (verboseValue && !logger.isDebugEnabled())
        logger.setLevel(Level.DEBUG);
    }
    catch (Throwable t) {
      logger.error("Error initializing " + CLASSNAME, t);
      // Any failure reading properties stops class loading rather than leaving the logger half
      // configured.
      throw new ExceptionInInitializerError(t);
    }
    finally {
      VERBOSE = verboseValue;
    }
  }
  
 
  // Used to replace proxy user and group references read from a stream.
  private static final String PROXY_USER = "wt.federation.ProxyUser";
  private static final String PROXY_GROUP = "wt.federation.ProxyGroup";
  /**
   * Prefix put in front of the new principal reference built by replaceProxyUser.
   */
  private static final String OBJECT_REFERENCE = "OR:";
  
  public void writeExternal(ObjectOutput out)
      throws	IOException
  {	  
	  // The EXTERNALIZATION_VERSION_UID branch of readVersion reads this layout back in the same
	  // order: version, name, permissions, readOnly, required, typeName, value, map size, then key
	  // and value pairs.
	  out.writeLong(EXTERNALIZATION_VERSION_UID);
	  out.writeObject(name);
		out.writeObject(permissionList);
		out.writeBoolean(readOnly);
		out.writeBoolean(required);
		out.writeObject(typeName);
		// The stored form is written, not the object getValue would return, so reading restores
		// reference strings and byte arrays as they were.
		out.writeObject(value);
//		displayNameMap
		int size = displayNameMap == null ? 0 : displayNameMap.size();
		out.writeInt(size);
		if( size > 0 ) {
			for( Iterator i = displayNameMap.entrySet().iterator(); i.hasNext(); ) {
				Map.Entry e = (Map.Entry)i.next();
				out.writeObject(e.getKey());
				out.writeObject(e.getValue());
			}
		}
	}
  public void readExternal(ObjectInput in)
      throws	IOException,
  		ClassNotFoundException
  {
	  long version = in.readLong();
	  
	  // The first and last boolean arguments are only passed on to readOldVersion, whose branches
	  // do not read them.
	  readVersion(this, in, version,false,false);
	}
  /**
   * Returns true from every branch that completes; an unknown version ends in the
   * InvalidClassException thrown by readOldVersion.
   */
  protected boolean readVersion(WfVariable b, ObjectInput in, long version, boolean skipSuperReadVersion, boolean reserved)
		throws	java.io.IOException,
			java.lang.ClassNotFoundException
  {
	boolean	rewriteBody = true;                 
	//dont call the super class here since its the base class
	if (version == EXTERNALIZATION_VERSION_UID){   
		name = (String) in.readObject();
		permissionList = (PermissionSet) in.readObject();
		readOnly = in.readBoolean();
		required = in.readBoolean();
		typeName = (String) in.readObject();
		
		// Only variables typed as users or groups get proxy replacement; typeName must be non-null
		// here or equals throws.
		if(typeName.equals("wt.org.WTUser") || typeName.equals("wt.org.WTGroup")){
			value = in.readObject();
			String auxValue = "";
			if (value != null){
				// The value's string form is handed to replaceProxyUser; a null result means no
				// proxy principal was named, so the value read stays unchanged.
				auxValue = String.valueOf(value);
				Object replacedValue = replaceProxyUser(auxValue);
				if (replacedValue != null){
					value = replacedValue;
				}
			}		
		}else{
			value = in.readObject();
		}
		
		int size = in.readInt();
		// The loop below puts entries into displayNameMap only when size is positive, so the null
		// map for size zero is never touched.
		displayNameMap = size == 0 ? null : new HashMap( size );
		for( int i = 0; i < size; i++ ) {
			Object key = in.readObject();
			// This local shadows the value field, so map entries do not overwrite the variable
			// value read above.
			Object value = in.readObject();
			displayNameMap.put( key, value );
		}  
	 } else {
		 rewriteBody = readOldVersion(in, version, skipSuperReadVersion, reserved);
	 }
	return rewriteBody;
   }

   private boolean readOldVersion(ObjectInput in, long version, boolean skipSuperReadVersion, boolean reserved)
		throws	java.io.IOException,
			java.lang.ClassNotFoundException
   {
	 boolean	rewriteBody = true;
	 
	 // This older layout matches the current one up to value but has no display-name map, so
	 // displayNameMap keeps whatever it held.
	 if (version == OLD_FORMAT_VERSION_UID_3){ 
			name = (String) in.readObject();
			permissionList = (PermissionSet) in.readObject();
			readOnly = in.readBoolean();
			required = in.readBoolean();
			typeName = (String) in.readObject();
			
			if(typeName.equals("wt.org.WTUser") || typeName.equals("wt.org.WTGroup")){
				value = in.readObject();
				String auxValue = "";
				if (value != null){
					auxValue = String.valueOf(value);
					Object replacedValue = replaceProxyUser(auxValue);
					if (replacedValue != null){
						value = replacedValue;
					}
				}
														
			}else{
				value = in.readObject();
			}
	 } else if (	version == OLD_FORMAT_VERSION_UID ||
			version == OLD_FORMAT_VERSION_UID_1 ||
			version == OLD_FORMAT_VERSION_UID_2 ){   
			// The three oldest layouts carry only name, required, typeName and value;
			// permissionList and readOnly keep whatever they held before the read.
			name = (String) in.readObject();
			required = in.readBoolean();
			typeName = (String) in.readObject();
			
			if(typeName.equals("wt.org.WTUser") || typeName.equals("wt.org.WTGroup")){
				value = in.readObject();
				String auxValue = "";
				if (value != null){
					auxValue = String.valueOf(value);
					Object replacedValue = replaceProxyUser(auxValue);
					if (replacedValue != null){
						value = replacedValue;
					}
				}
														
			}else{
				value = in.readObject();
			}
		    
	 } else {
		throw new InvalidClassException(CLASSNAME,
			"Local class not compatible: stream classdesc externalizationVersionUID="+version +" local class externalizationVersionUID="+EXTERNALIZATION_VERSION_UID);
	 }
	return rewriteBody;
   }

/** Returns the concrete class name for the object. */
	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public String toString() {
	    StringBuffer ret = new StringBuffer();

	    // Uses the stored value field, not getValue, so no reference is resolved and no database
	    // access happens.
	    ret.append("[" + getName() + " ("+typeName+"), " +value);
	    
	    if ( isRequired()) {
		ret.append(", required]");
	    } else {
		ret.append(", not required]");
	    }
	    return ret.toString();
	}
	
	/** 
	 * @return The ClassInfo for this class.
	 * @exception	WTIntrospectionException
	 * If the class information cannot be obtained.
        */
        public ClassInfo getClassInfo() 
            throws WTIntrospectionException 
        {
	    return WTIntrospector.getClassInfo(getConceptualClassname());
	}

	
  public String getName() {
    return name;
  }
  
  public void setName(String s) {
    name = s;
  }

   
  /**
   * Turns the stored form back into the caller's object, choosing by typeName. Null and primitive
   * values come back as stored, Vector types go through getVector, enumerated types are built from
   * their string, reference types go through ReferenceFactory, and persistable types resolve their
   * reference. Anything else, or a class that cannot be loaded, comes back as stored.
   */
  public Object getValue() {
	  Object toReturn = null;
	  try {		  
		  if( value == null || isPrimitive() ) {
			  return value;
		  } 
		   
		  if(  typeName.equals( VECTOR_CLASS_NAME ) ) {     
			 // A value that is already a Vector, for example one set through setValueObject, is
			 // returned without decoding.
			 if( !(value instanceof Vector ) ) {
				 return getVector();
			 }
			 return value;
		  }   
		    
		  Class clazz;	    
		      
		  try {
			  clazz = Class.forName(getTypeName());
		  } catch (ClassNotFoundException cnf) {
			  return value;
		  }
		  
		  if( EnumeratedType.class.isAssignableFrom( clazz ) ) {
			  // setValue stores enumerated values as their string value; a stored form that is not
			  // a string is returned as is.
			  if( value instanceof String ) {
				  return EnumeratedTypeUtil.toEnumeratedType( (String)value);	  
			  }
			  return value;
		  }
		  
		 //Get the reference object from its string representation.
		  ReferenceFactory rf = new ReferenceFactory();
		  
		  if( WTReference.class.isAssignableFrom( clazz ) ) {
			  // Assumes the stored form is a reference string; any other type causes a
			  // ClassCastException that is wrapped below.
			  return rf.getReference( (String ) value );
		  }
		  
		  if( Persistable.class.isAssignableFrom( clazz ) ) {
		// This is necessary because we have to pull a reference out of the DB
		// even though the caller may not have permission to access the object.
			  WTReference reference = rf.getReference((String) value);
			  // Access checks are switched off only for the fetch; the setting this call returns
			  // is restored in the finally block, even when getObject throws.
			  boolean enableAccess = SessionServerHelper.manager.setAccessEnforced(false);
			  try{
				  return reference.getObject();
			  }catch(WTRuntimeException e){
				  logger.debug("WfVariable.getValue()::Exception while retriving object.",e);
				  throw e;
			  }finally{
				  SessionServerHelper.manager.setAccessEnforced(enableAccess);
			  }
		  }    
		  return value;
		  
	  } catch( WTRuntimeException ex) {	  
		  // When the referenced object has been deleted, the failure is only logged and the method
		  // falls through to return null rather than throwing.
		  if ( ex.getNestedThrowable() != null && ex.getNestedThrowable() instanceof ObjectNoLongerExistsException){
			  logger.debug("" , ex);
		  }else{		  	  
			  Object[] args = new Object[] { getName() };
			  throw new WTRuntimeException(ex, RESOURCE, "25", args);
		  }
	  }catch( ClassCastException cc ) {	  	  
		  Object[] args = new Object[] { getName() };
		  throw new WTRuntimeException(cc, RESOURCE, "8", args);
	  }catch( Exception ex ) {	  	  
		  Object[] args = new Object[] { getName() };
		  throw new WTRuntimeException(ex, RESOURCE, "25", args);
	  }
	  
	  // Reached only after the deleted-object case above, so the result there is null.
	  return  toReturn;
  }

  
  /**
   * Converts the given object into the stored form that getValue reads back, after checking it
   * against typeName with isValidValue; a null value is always stored as null.
   */
  public void setValue(Object aValue) {

	  // Persistent WTObject values are logged by object identifier rather than by toString.
	  if( logger.isDebugEnabled() && aValue != null ) {
		  String instance;
		  if (aValue instanceof WTObject) {
        instance = PersistenceHelper.getObjectIdentifier((WTObject) aValue).toString();
		  } else {
        instance = aValue.toString();
		  }
		  StringBuilder b = new StringBuilder()
        .append( "=> WfVariable.setValue - IN: " )
        .append( name )
        .append( " = " )
        .append( instance );
		  logger.debug( b.toString() );
	  }
	  
	  // Without a type name the value cannot be checked, so the call fails here.
	  if( typeName == null ) {
		  	Object[] args = new Object[] { getName() };
			throw new WTRuntimeException(RESOURCE, "8", args);
	  }
	  
	  if( !isValidValue( aValue )) {
		  Object[] args = new Object[] { getName() };
		  throw new WTRuntimeException(RESOURCE, "8", args);
	  }
	  
	  try {
		  if( aValue == null || isPrimitive() ) {
			  value = aValue;
			  return;
		  }
		  // The cast cannot fail here because isValidValue has already required a non-null value's
		  // class to be assignable to Vector.
		  if(  typeName.equals( VECTOR_CLASS_NAME ) ) {
		    	setVector( (Vector)aValue );    	
		    	return;
		  }
		  // Checked before the introspection step, so enumerated values are always stored as their
		  // string value.
		  if( aValue instanceof EnumeratedType )        {
			  //the enum should already be populated
			  value = ((EnumeratedType)aValue).getStringValue();
			  return;
		  }

		  try {                    	   
			   // Types that introspection does not know, or cannot inspect, are stored unchanged
			   // without reference conversion.
			   ClassInfo clif = WTIntrospector.getClassInfo(getTypeName());             
				   // if this returns null then it is probably not an application 
				   //	class and therefore can be stored as a blob and is thus not an error
			   if (clif == null) {
				  value = aValue;
				  return;
			   }
		   } catch (wt.introspection.WTIntrospectionException ix) {
		   	// Not an introspectable class; store the value as is.
		   	   value = aValue;
			   return;
		   	}
		  
		  ReferenceFactory rf = new ReferenceFactory();	  	  
		  if( aValue instanceof WTReference ) {
			  value = rf.getReferenceString( (WTReference)aValue );
			  return;
		  }
		  
		  if( aValue instanceof Persistable ) {
			  // Only saved objects have a reference string, so a non-persistent object is rejected
			  // rather than stored.
			  if( !(PersistenceHelper.isPersistent( (Persistable)aValue ))) {
				  Object[] args = new Object[] { getName() };
				  throw new WTRuntimeException(
					RESOURCE, "13", args);
			  }
			  
			  value = rf.getReferenceString( (Persistable)aValue );
			  return;
		  }
		  // An introspectable type that is neither a reference nor persistable is stored as given.
		  value = aValue;
          return;
	  } catch (ClassCastException ex) {
		  Object[] args = new Object[] { getName() };
		  throw new WTRuntimeException(
			ex, RESOURCE, "8", args);

	  } catch (Exception e) {
		  Object[] args = new Object[] { getName() };
		  throw new WTRuntimeException(
			e, RESOURCE, "26", args);
	  }
	  
  }

  public String getTypeName() {
    return typeName;
  }
  
  public void setTypeName(String s) {
    typeName = s;
  }

  
  public boolean isRequired() {
    return required;
  }
  
  public void setRequired(boolean b) {
    required = b;
  }

  
  public PermissionSet getPermissionList() {
    return permissionList;
  }
  
  
  public void setPermissionList(PermissionSet p) {
    permissionList = p;
  }

  
  public boolean isReadOnly() {
    return readOnly;
  }
  
  public void setReadOnly(boolean b) {
    readOnly = b;
  }

  /**
   *  Return a map in the form localeString --> displayName
   */
  public HashMap getDisplayNameMap() {
    return displayNameMap;
  }

  /**
   *  Set the displayName map
   */
  public void setDisplayNameMap(HashMap map) {
    displayNameMap = map;
  }

  /**
   * Compares name, type, both flags, the resolved values from getValue and the permission sets;
   * the display-name map is ignored. Because values go through getValue, comparing may read
   * referenced objects from the database.
   */
  public boolean equals(Object obj) {
    if ((obj == null) || !(obj instanceof WfVariable)) {
      return false;
    }

    WfVariable v = (WfVariable) obj;

    if (!getName().equals(v.getName())) {
      return false;
    }

    if (!getTypeName().equals(v.getTypeName()) ||
        (isRequired() != v.isRequired()) ||
        (isReadOnly() != v.isReadOnly())) {
      return false;
    }

    if (getValue() == null) {
      if (v.getValue() != null) {
        return false;
      }
    } else if (!getValue().equals(v.getValue())) {
      return false;
    }

    if (getPermissionList() == null) {
      if (v.getPermissionList() != null) {
        return false;
      }
    } else if (!getPermissionList().equals(v.getPermissionList())) {
      return false;
    }
    return true;
  }

  public int hashCode() {
    // Built from toString, which covers name, type, stored value and the required flag.
    return toString().hashCode();
  }

  /**
   * Maps the eight primitive keywords to their primitive classes and loads any other name with
   * Class.forName; a name that cannot be loaded throws WTRuntimeException naming the variable, and
   * a null type name returns null.
   */
  public Class getVariableClass() {
	  
	  if (getTypeName() == null)    {
		  return null;
	  }

	  if (getTypeName().equals( BOOLEAN ) ) {
		  return boolean.class;
	  }
	  
	  if (getTypeName().equals( BYTE ) ) {
		  return byte.class;
	  }
	  
	  if (getTypeName().equals( CHAR ) ) {
		  return char.class;
	  }
	  
	  if (getTypeName().equals( DOUBLE ) ) {
		  return double.class;
	  }
	  
	  if (getTypeName().equals( FLOAT ) ) {
		  return float.class;
	  }
	  
	  if (getTypeName().equals( INT ) ) {
		  return int.class;
	  }

	  if (getTypeName().equals( LONG ) ) {
		  return long.class;
	  } 

	  if (getTypeName().equals( SHORT ) ) {
		  return short.class;
	  }

	  try {	        
		  return Class.forName(getTypeName());	  
	  } catch (ClassNotFoundException cnf) {
		  throw new  WTRuntimeException(cnf, "Variable is " + getName() );
	  }

  }

  /**
   *  Make a copy of the variable.
   */
  public WfVariable copy() throws WTException {
    // Goes through newWfVariable so that initialize runs on the copy.
    WfVariable v = WfVariable.newWfVariable();
    v.name = name;
    v.typeName = typeName;
    v.required = required;
    v.readOnly = readOnly;
    // The value, permission set and display-name map are shared with the original, not copied, so
    // changing the map through one variable is seen by the other.
    v.value = value;
    v.permissionList = permissionList;
    v.displayNameMap = displayNameMap;

    return v;
  }

  
  /**
   * Get the display name for the given locale.
   * @param loc Locale to look up.
   * @return The display name of the most specific matching locale key, or getDisplayName() if none matches.
   */
  public String getDisplayName(Locale loc){
    HashMap hm = getDisplayNameMap();
    if(hm != null && loc != null){
      // The trailing underscore lets the first pass of the loop test the full locale string. For
      // en_US, res starts as "en_US_", then "en_US" is tried, then "en"; when no underscore
      // remains past position zero the loop stops and the default is used.
      String res = loc.toString() + "_";
      // Strip one locale part at a time, most specific first
      while(res.lastIndexOf('_') > 0){
        res = res.substring(0, res.lastIndexOf('_'));
        if(hm.containsKey(res)){
          return (String)hm.get(res);
        }
      }
    }
    return getDisplayName();
  }

  /*
   * Get the basic display name of variable - a value held in variable. 
   * @return the value at key "default" in displayNameMap hash map of variable. If the map does not exist or does not contain key "default", than it returns the method getName().
   */
  public String getDisplayName(){
    // Falls back to the variable name when there is no map or no "default" key.
    if(getDisplayNameMap() != null && displayNameMap.containsKey("default")){
      return (String)displayNameMap.get("default");
    }else{
      return getName();
    }
  }
  
  
  
  public static WfVariable newWfVariable() throws WTException {
	    WfVariable instance = new WfVariable();
	    instance.initialize();
	    return instance;
	  }
  
  /**
	 * Initialization hook called by newWfVariable().
	 *
	 * @exception	wt.util.WTException
	 **/
	protected void initialize() throws wt.util.WTException {	  
	}
  
	/**
	 * Reads the fields of an object in the displayNameMap-first layout.
	 * @param in The ObjectInput stream from where the object is to be read.
	 * @param theVersion The version read from the stream.
	 * @param ignoreRefKey Not used.
	 * @return boolean Always TRUE.
	 * @exception ClassNotFoundException If a serialized class is not found.
	 * @exception IOException if there is an I/O error reading the stream.
	 */
	
	private boolean readVersion_4867661173092805370L(ObjectInput in, long theVersion, boolean ignoreRefKey /* ignored*/ ) throws IOException, ClassNotFoundException 
	{
		// Unlike readVersion, this layout stores the whole display-name map as one object ahead of
		// the other fields and has no proxy replacement step.
		displayNameMap = (HashMap)in.readObject();
		name = (String)in.readObject();
		permissionList = (PermissionSet)in.readObject();
		readOnly = in.readBoolean();
		required = in.readBoolean();
		typeName = (String)in.readObject();
		value = in.readObject();
		return true;
	}
	
	/**
	 * Returns false when no class can be found for typeName; a null value is accepted for every
	 * type.
	 */
	protected boolean isValidValue(Object aValue) {
		Class c = getVariableClass();

		if( c == null ) {
			return false;
		}

		if( aValue == null ) {
			return isPrimitive() ? true : true;
		}
		
		Class valueClass = aValue.getClass();
		
		// Wrapper classes are mapped to their primitive class so the exact-type check below works.
		// No widening is allowed: an Integer for a "long" variable compares int with long and
		// fails. Any value that is not a wrapper fails for a primitive type.
		if( isPrimitive() ) {
			
			if( valueClass.equals( Integer.class ) ) {
				valueClass = int.class;
			} else if( valueClass.equals( Boolean.class )) {
				valueClass = boolean.class;
			} else if( valueClass.equals( Long.class )) {
				valueClass = long.class;
			} else if( valueClass.equals( Float.class )) {
				valueClass = float.class;
			} else if( valueClass.equals( Double.class )) {
				valueClass = double.class;
			} else if( valueClass.equals( Byte.class )) {
				valueClass = byte.class;
			} else if( valueClass.equals( Character.class )) {
				valueClass = char.class;
			} else if( valueClass.equals( Short.class )) {
				valueClass = short.class;
			} else {
				return false;
			}			
		}
		
		// For class types, any subclass or implementation is accepted, for example a Vector
		// subclass for java.util.Vector.
		return c.isAssignableFrom( valueClass );
	}
	
	private boolean isPrimitive() {
		// Any type name without a dot counts as primitive; a null typeName throws
		// NullPointerException.
		return getTypeName().indexOf( "." ) == -1;
	}
	
	/**
	 * Encodes the vector as an element count followed by one tagged entry per element: 'P' with a
	 * reference string for persistable objects, 'E' with the string value for enumerated types,
	 * and 'O' with the serialized object for everything else. The bytes become the stored value,
	 * and getVector reads the same layout.
	 */
	protected void setVector( Vector vector )
	throws ClassNotFoundException, java.io.IOException, WTException {

		java.io.ByteArrayOutputStream barout = new java.io.ByteArrayOutputStream();
		ObjectOutputStream oosref =	WfObjectOutputStream.newInstance(barout);
		
		oosref.writeInt( vector.size() );
		Object obj=null;
		for (int i = 0; i < vector.size(); i++) {
			obj = vector.elementAt(i);
			// Tags are chosen in this order, so an element that is persistable is always written
			// as a reference.
			if (obj instanceof Persistable) {
				oosref.writeChar( 'P' );	//P is for Persistable Object
				ReferenceFactory rf = new ReferenceFactory();
				oosref.writeUTF( rf.getReferenceString((Persistable) obj) );
			} else if( obj instanceof EnumeratedType ) {
				oosref.writeChar('E' );
				oosref.writeUTF( ((EnumeratedType) obj).getStringValue() );
			} else {
				oosref.writeChar( 'O' );	//O is for all other objects
				oosref.writeObject( obj );
			}
		}
		// Flushing before toByteArray makes sure buffered stream data is included in the stored
		// bytes.
		oosref.flush();
		value = barout.toByteArray();
	}

	protected Vector getVector() throws ClassNotFoundException, java.io.IOException, WTException {
		
		byte[] bbr=null;
		if( value instanceof String ) {
			// A string stored form is turned into bytes with the platform default charset before
			// decoding.
			bbr = ((String)value).getBytes();	
		} else {
			bbr = (byte[]) value;
		}
		
		ObjectInputStream oisref = WfObjectInputStream.newInstance(new java.io.ByteArrayInputStream(bbr));
		int size = oisref.readInt();
		Vector vector = new Vector(size);
		for (int i = 0; i < size; i++) {
			char objectType = oisref.readChar();
			if (objectType == 'P') {
				ReferenceFactory rf = new ReferenceFactory();
				WTReference wtref = rf.getReference(oisref.readUTF());
				// Persistable elements come back as whatever their reference strings resolve to at
				// the time of the call.
				vector.addElement( wtref.getObject());
			} else if (objectType == 'E') {
				vector.addElement( EnumeratedType.toEnumeratedType( oisref.readUTF() ));
			} 	
			else if (objectType == 'O') {
				vector.addElement( oisref.readObject() );
			} 
			else {
				// Any tag other than the three written by setVector means the bytes are not in
				// this layout.
				throw new WTRuntimeException("Unknown object type: " +objectType );
			}
		}
		
		return vector;
	}
  
	/**
	 * Bypasses validation and conversion: the object is stored exactly as given, and getValue
	 * interprets it according to typeName.
	 */
	public void setValueObject( Object theObject ) {
		value = theObject;
	}
  
	public Object getValueObject( ) {
		return value;
	}


	  /**
	   * Replaces a proxy user or group reference string with a reference string
	   * to the matching WTUser or WTGroup.
	   * @param str - String with the object ref.
	   * @return The new reference string, or null if the string names no proxy
	   * principal or the reference cannot be created.
	   * 
	   */
	  private Object replaceProxyUser(String str ) {
		    WTPrincipalReference newPrincipal = null;
		    // Takes the part after the last colon as a numeric object id. For example, a string
		    // ending in "wt.federation.ProxyUser:42" gives 42 and a user reference with that id. A
		    // tail that is not a number throws NumberFormatException, which the catch below does
		    // not handle.
		    String workStr = str.substring(str.lastIndexOf(":") + 1);
		    Long caveatOid = new Long(workStr);

		    try {
		      if (str.indexOf(PROXY_USER) != -1)
		        newPrincipal =
		            WTPrincipalReference.newWTPrincipalReference(ObjectIdentifier.
		                                                         newObjectIdentifier(WTUser.class,
		          caveatOid.longValue()));
		      else if (str.indexOf(PROXY_GROUP) != -1)
		        newPrincipal =
		            WTPrincipalReference.newWTPrincipalReference(ObjectIdentifier.
		                                                         newObjectIdentifier(WTGroup.class,
		          caveatOid.longValue()));
		      if( newPrincipal != null ) {
			      workStr = OBJECT_REFERENCE + String.valueOf(newPrincipal);
		      }else{
		    	  // Neither proxy class name appears in the string, so the caller keeps its value.
		    	  return null;
		      }
		      
		    } catch (WTException wte) {
		    	return null;
		    }
		    return workStr;
		  }
	
	/**
	 * Plain object stream marked with PDSObjectInput; getVector uses it to read the encoded vector
	 * bytes.
	 */
	static class WfObjectInputStream extends ObjectInputStream implements PDSObjectInput {

		public WfObjectInputStream(InputStream in) throws IOException {
			super(in);
		}
		
		static WfObjectInputStream newInstance( InputStream in ) throws IOException {
			return new WfObjectInputStream( in );
		}
	}
	
	/**
	 * Plain object stream marked with PDSObjectOutput; setVector uses it to write the encoded
	 * vector bytes.
	 */
	static class WfObjectOutputStream extends ObjectOutputStream implements PDSObjectOutput {

		public WfObjectOutputStream( OutputStream out ) throws IOException {
			super( out );
		}
		
		static WfObjectOutputStream newInstance(OutputStream out) throws IOException {
			return new WfObjectOutputStream( out );
		}
	}
	
}
