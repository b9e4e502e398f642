/*
 * Holds the selection criteria of an effectivity configuration spec: effective date, unit, type, a
 * context reference, a view reference and two variation values. Setters validate before they
 * assign; the unit and type validators enforce a stored-length limit that is looked up through
 * introspection and cached in static fields. Java externalization writes a version ID followed by
 * the seven values in a fixed order, turning the variations into strings, and readExternal
 * dispatches on that ID to a reader that rebuilds them in the same order. The persistent-store
 * pair maps the same values to named columns and resolves the variation strings back into
 * enumerated values on read.
 */
package wt.part;

import wt.fc.EvolvableHelper;
import wt.vc.views.Variation1;
import wt.vc.views.Variation2;

abstract public class _WTPartEffectivityConfigSpec 			
	implements 
		wt.vc.config.ConfigSpec, 		
		wt.fc.ObjectMappable, 
		java.io.Externalizable 
{
	
	static final long serialVersionUID = 1;
	static final String RESOURCE = "wt.part.partResource";
	static final String CLASSNAME = WTPartEffectivityConfigSpec.class.getName();

					

	/**
	 * effectiveDate property of the WTPartEffectivityConfigSpec.
	**/
	public static final String EFFECTIVE_DATE = "effectiveDate";
	java.sql.Timestamp effectiveDate;
	
        public java.sql.Timestamp getEffectiveDate() {
	    return effectiveDate;
	}	
        public void setEffectiveDate( java.sql.Timestamp effectivedate ) throws wt.util.WTPropertyVetoException {
	    effectiveDateValidate( effectivedate );
	    this.effectiveDate = effectivedate;
	}
	
	 void  effectiveDateValidate( java.sql.Timestamp effectivedate ) throws wt.util.WTPropertyVetoException {
	}
	
	
	
					

	/**
	 * effectiveUnit property of the WTPartEffectivityConfigSpec.
	**/
	static int EFFECTIVE_UNIT_UPPER_LIMIT = -1;
	public static final String EFFECTIVE_UNIT = "effectiveUnit";
	String effectiveUnit;
	
        public String getEffectiveUnit() {
	    return effectiveUnit;
	}	
        public void setEffectiveUnit( String effectiveunit ) throws wt.util.WTPropertyVetoException {
	    effectiveUnitValidate( effectiveunit );
	    // Assignment follows validation, so a vetoed value leaves the field unchanged.
	    this.effectiveUnit = effectiveunit;
	}
	
	 void  effectiveUnitValidate( String val ) throws wt.util.WTPropertyVetoException {

	// The limit is cached in a static field shared by all instances, and a value below 1 means it
	// is not yet loaded; a lookup that yields 0 or less is therefore repeated on every call.
	if ( EFFECTIVE_UNIT_UPPER_LIMIT < 1 ) {
	    try {
		// Takes the UpperLimit value from the introspected property descriptor of effectiveUnit.
		EFFECTIVE_UNIT_UPPER_LIMIT =
		    ((Integer)wt.introspection.WTIntrospector.getClassInfo(
			    CLASSNAME)
			.getPropertyDescriptor("effectiveUnit").getValue("UpperLimit")
			).intValue();
	    } catch ( wt.introspection.WTIntrospectionException e ) {
		// If introspection fails, 200 becomes the limit and stays cached.
		EFFECTIVE_UNIT_UPPER_LIMIT = 200;
	    }
	}
	
	// Null passes without a length check.
	if (val!=null)
	{
	    int storedMax = EFFECTIVE_UNIT_UPPER_LIMIT;
	    // The veto message reports the smaller of the cached limit and this quotient, while the
	    // test itself uses only the cached limit; with a limit of 200 and a quotient of 1333, for
	    // example, the message shows 200.
	    int jvmMax = wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE / wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR;
	    if ( !
		    wt.fc.PersistenceHelper.checkStoredLength(val.toString(), EFFECTIVE_UNIT_UPPER_LIMIT, true)
		)
	    {
		// The veto uses key "20" from wt.introspection.introspectionResource with the display
		// name, the reported maximum and a change event holding the old and new values.
		throw new wt.util.WTPropertyVetoException(
			"wt.introspection.introspectionResource",
			"20",
			new Object[] { new wt.introspection.PropertyDisplayName( CLASSNAME, "effectiveUnit"),
			String.valueOf(
			    Math.min(storedMax,jvmMax)
			) },
			new java.beans.PropertyChangeEvent(this,"effectiveUnit", effectiveUnit, val));
	    }
	}
	
	}

	 
	
	/**
	 * effectiveContextRef property of the WTPartEffectivityConfigSpec.
	**/
	public static final String EFFECTIVE_CONTEXT_REF = "effectiveContextRef";
	wt.fc.ObjectReference effectiveContextRef;
	
					

	/**
	 * viewRef property of the WTPartEffectivityConfigSpec.
	**/
	public static final String VIEW_REF = "viewRef";
	wt.vc.views.ViewReference viewRef;
	
					

	/**
	 * variation1 property of the WTPartEffectivityConfigSpec.
	**/
	public static final String VARIATION1 = "variation1";
	wt.vc.views.Variation1 variation1;
	
        public wt.vc.views.Variation1 getVariation1() {
	    return variation1;
	}	
        public void setVariation1( wt.vc.views.Variation1 variation1 ) throws wt.util.WTPropertyVetoException {
	    variation1Validate( variation1 );
	    this.variation1 = variation1;
	}
	
	 void  variation1Validate( wt.vc.views.Variation1 variation1 ) throws wt.util.WTPropertyVetoException {
	}
	
	
					

	/**
	 * variation2 property of the WTPartEffectivityConfigSpec.
	**/
	public static final String VARIATION2 = "variation2";
	wt.vc.views.Variation2 variation2;
	
        public wt.vc.views.Variation2 getVariation2() {
	    return variation2;
	}	
        public void setVariation2( wt.vc.views.Variation2 variation2 ) throws wt.util.WTPropertyVetoException {
	    variation2Validate( variation2 );
	    this.variation2 = variation2;
	}
	
	 void  variation2Validate( wt.vc.views.Variation2 variation2 ) throws wt.util.WTPropertyVetoException {
	}
	
	
					

	/**
	 * effType property of the WTPartEffectivityConfigSpec.
	**/
	static int EFF_TYPE_UPPER_LIMIT = -1;
	public static final String EFF_TYPE = "effType";
	String effType;
	
        public String getEffType() {
	    return effType;
	}	
        public void setEffType( String efftype ) throws wt.util.WTPropertyVetoException {
	    effTypeValidate( efftype );
	    this.effType = efftype;
	}
	
	 void  effTypeValidate( String val ) throws wt.util.WTPropertyVetoException {

	// Follows the same lazy-cache rule as effectiveUnit, in a separate static field, so each
	// property loads its own limit.
	if ( EFF_TYPE_UPPER_LIMIT < 1 ) {
	    try {
		EFF_TYPE_UPPER_LIMIT =
		    ((Integer)wt.introspection.WTIntrospector.getClassInfo(
			    CLASSNAME)
			.getPropertyDescriptor("effType").getValue("UpperLimit")
			).intValue();
	    } catch ( wt.introspection.WTIntrospectionException e ) {
		// A failed introspection lookup fixes the effType limit at 200 as well.
		EFF_TYPE_UPPER_LIMIT = 200;
	    }
	}
	
	if (val!=null)
	{
	    int storedMax = EFF_TYPE_UPPER_LIMIT;
	    int jvmMax = wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE / wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR;
	    if ( !
		    wt.fc.PersistenceHelper.checkStoredLength(val.toString(), EFF_TYPE_UPPER_LIMIT, true)
		)
	    {
		throw new wt.util.WTPropertyVetoException(
			"wt.introspection.introspectionResource",
			"20",
			new Object[] { new wt.introspection.PropertyDisplayName( CLASSNAME, "effType"),
			String.valueOf(
			    Math.min(storedMax,jvmMax)
			) },
			new java.beans.PropertyChangeEvent(this,"effType", effType, val));
	    }
	}
	
	}

	 
	// *************************************************************
	// Interfaces
	// *************************************************************

	public String toString() {
		return getConceptualClassname();
	}
	
	/**
	 * @return String this object's conceptual classname.
	**/
	public String getConceptualClassname() { return CLASSNAME; }
	
	/**
	 * @return wt.introspection.ClassInfo this object's class info.
	 * @exception wt.introspection.WTIntrospectionException If class is not visible.
	**/
	public wt.introspection.ClassInfo getClassInfo()
	    throws wt.introspection.WTIntrospectionException {
	    return wt.introspection.WTIntrospector.getClassInfo(getConceptualClassname() );
	}

	public static final long EXTERNALIZATION_VERSION_UID = 2439911398243154438L;

	/** 
	* java.io.Externalizable interface method
	**/
	public void writeExternal( java.io.ObjectOutput output )
	    throws java.io.IOException {
		// The version ID comes before the fields so readExternal can choose the reader; the seven
		// writes that follow must stay in the same order as the reads in
		// readVersion2439911398243154438L.
		output.writeLong( EXTERNALIZATION_VERSION_UID );

		// original fields in current order.
		output.writeObject(effType);
		output.writeObject(effectiveContextRef);
		output.writeObject(effectiveDate);
		output.writeObject(effectiveUnit);
		// Variations are written as their string values, with null kept as null, and the reader
		// turns them back into enumerated values.
		output.writeObject(variation1 == null ? null : variation1.getStringValue());
		output.writeObject(variation2 == null ? null : variation2.getStringValue());
		output.writeObject(viewRef);
	}

	/** 
	* java.io.Externalizable interface method
	**/
	public void readExternal(java.io.ObjectInput input)
	    throws java.io.IOException, ClassNotFoundException
	{
	    long suid = input.readLong();
	    readVersion( (WTPartEffectivityConfigSpec) this, input, suid, false, false);
	}

	/** 
	* Persistent store externalization method
	**/
	public void writeExternal( wt.pds.PersistentStoreIfc input )
	    throws java.sql.SQLException, wt.pom.DatastoreException {

		// The store path writes the strings and the timestamp as plain columns and the two
		// references as nested objects.
		input.setString("effType",effType);
		input.writeObject("effectiveContextRef",effectiveContextRef,wt.fc.ObjectReference.class,true);
		input.setTimestamp("effectiveDate",effectiveDate);
		input.setString("effectiveUnit",effectiveUnit);

		// The store path saves the variations through toString, while the stream path uses
		// getStringValue.
		input.setString("variation1",variation1 == null  ? null : variation1.toString());
		input.setString("variation2",variation2 == null 
		   ? null 
		   : variation2.toString());

		input.writeObject("viewRef",viewRef,wt.vc.views.ViewReference.class,false);
	}
	
	/** 
	* Persistent store externalization method
	**/
	public void readExternal( wt.pds.PersistentRetrieveIfc output )
	    throws java.sql.SQLException, wt.pom.DatastoreException {
		effType = (String) output.getString("effType");
		effectiveContextRef = (wt.fc.ObjectReference) output.readObject("effectiveContextRef",effectiveContextRef,wt.fc.ObjectReference.class,true);
		effectiveDate = output.getTimestamp("effectiveDate");
		effectiveUnit = (String) output.getString("effectiveUnit");
		
		String auxenum = output.getString("variation1");
	    // A null column skips this block, so variation1 keeps whatever value it held before the
	    // read rather than being cleared.
	    if ( auxenum != null ) {
		Class auxclass=this.getClass();
		Object obj = null;

		// First looks for a constrained enum registered for this class and property; only when
		// none is found does it fall back to Variation1.toVariation1.
		obj=wt.introspection.ClassInfo.getConstrainedEnum( auxclass, "variation1", auxenum);
		if (obj == null){
		 variation1=Variation1.toVariation1(auxenum);
		}
		else{
		 variation1= (wt.vc.views.Variation1) obj;
		}
	    }
			
		
		auxenum = output.getString("variation2");
	    if ( auxenum != null ) {
		Class auxclass=this.getClass();
		Object obj = null;

		// Uses the same lookup as variation1: a constrained enum first, then
		// Variation2.toVariation2.
		obj=wt.introspection.ClassInfo.getConstrainedEnum( auxclass, "variation2", auxenum);
		if (obj == null){
		 variation2=Variation2.toVariation2(auxenum);
		}
		else{
		 variation2= (wt.vc.views.Variation2) obj;
		}
	    }
			
		
		viewRef = (wt.vc.views.ViewReference) output.readObject("viewRef",viewRef,wt.vc.views.ViewReference.class,false);
	}
	boolean readVersion2439911398243154438L( java.io.ObjectInput input, long suid, boolean useStreamValues)
	throws java.io.IOException, ClassNotFoundException {

		// original fields in current order.
		  effType =  (String) input.readObject();
		effectiveContextRef =  (wt.fc.ObjectReference )input.readObject();
		effectiveDate =  (java.sql.Timestamp )input.readObject();
		effectiveUnit = (String) input.readObject();
		
        {
		  // Reads the string written by writeExternal and first tries the general enumerated-type
		  // conversion; a WTInvalidParameterException falls back to Variation1.toVariation1.
		  String s = (String)input.readObject();
		  Object obj = null;
		  try {
		   obj = wt.fc.EnumeratedTypeUtil.toEnumeratedType(s);
		  } catch ( wt.util.WTInvalidParameterException e ) {
		   obj=wt.vc.views.Variation1.toVariation1(s);
		  }
		  // The cast throws ClassCastException if the general conversion returned a type other
		  // than Variation1.
		  this.variation1 = (wt.vc.views.Variation1) obj;
		}
		  { 
		 // Applies the same two-step conversion to variation2, with Variation2.toVariation2 as the
		 // fallback.
		 String s = (String) input.readObject();
		 Object obj = null;		
		 try {
		  obj = wt.fc.EnumeratedTypeUtil.toEnumeratedType(s);
		 } catch ( wt.util.WTInvalidParameterException e ) {
		  obj = wt.vc.views.Variation2.toVariation2(s);
		 } 
		 this.variation2 = (wt.vc.views.Variation2) obj;
		}
		  // viewRef is read last, matching its position as the last write in writeExternal.
		  viewRef =  (wt.vc.views.ViewReference )input.readObject();
			
			
		return true;
	}
	
	
	/**
	 * The current ID goes to readVersion2439911398243154438L, the older ID -2444886883263310700
	 * goes to a method on WTPartEffectivityConfigSpec, and any other ID goes to readOldVersion.
	 */
	protected boolean readVersion( WTPartEffectivityConfigSpec obj, java.io.ObjectInput input, long suid, boolean disableOptimisticCheck, boolean useStreamValues)
	throws java.io.IOException, ClassNotFoundException {
		// Current version
		if ( suid == EXTERNALIZATION_VERSION_UID ) {
			return readVersion2439911398243154438L( input, suid, useStreamValues);
		}
		if ( suid == 2439911398243154438L ) {
			return ((WTPartEffectivityConfigSpec) this).readVersion2439911398243154438L( input, suid, useStreamValues);
		}
		// older version read by the concrete class
		if ( suid == -2444886883263310700L ) {
			return ((WTPartEffectivityConfigSpec) this).readVersion_2444886883263310700L( input, suid, useStreamValues);
		}
		
		// If readOldVersion returns instead of throwing, a read from a PDSObjectInput also
		// requests a rewrite of the evolved blob.
		boolean result = readOldVersion ( input,suid, disableOptimisticCheck, useStreamValues );			

		if (input instanceof wt.pds.PDSObjectInput )
		{
			EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		}
		
		return result;
	}
	
	boolean readOldVersion( java.io.ObjectInput input, long suid, boolean disableOptimisticCheck, boolean useStreamValues)
	throws java.io.IOException, ClassNotFoundException {
		// As written, unknown IDs end here in an InvalidClassException that names both the stream
		// ID and the local ID.
		throw new java.io.InvalidClassException( CLASSNAME, "Local class not compatible:" +
		" stream classdesc externalizationVersionUID=" + suid +
		" local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID );
	}
}
