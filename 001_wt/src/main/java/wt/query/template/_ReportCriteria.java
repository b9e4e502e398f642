/*
 * Base state and persistence for a report's saved criteria: a name, a description, two criteria
 * maps, the last modifier, a report template reference and a container reference. Each setter runs
 * its validator first and assigns only if no WTPropertyVetoException is thrown. Objects are
 * written two ways: to a Java stream, as a version number followed by the fields in a fixed order,
 * and to the persistent store, as named values with the maps stored inline as blobs. Stream reads
 * go through readVersion, which accepts only the current externalization version and routes any
 * other version to readOldVersion, which throws.
 */
package wt.query.template;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.fc.EvolvableHelper;
import wt.fc.Item;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.inf.container.WTContainerRef;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.org.WTPrincipalReference;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

public abstract class _ReportCriteria extends wt.fc.Item implements wt.inf.container.WTContained, java.io.Externalizable
{
	static final long serialVersionUID = 1;
	static final String RESOURCE = "wt.query.template.templateResource";
	static final String CLASSNAME = ReportCriteria.class.getName();
	
	
	/**
		Name
	**/
	public static final String NAME = "name";
	/**
	 * Static, so shared by all instances; -1 means the limit has not been loaded yet, and
	 * nameValidate fills it in on first use.
	 */
	static int NAME_UPPER_LIMIT = -1;
	String name;
	
	/**
		Name Id
	**/
	public String getName ()
	{
		return name;
	}
	
	/**
		Name Id
	**/
	public void setName (  String name  )throws WTPropertyVetoException
	{
		nameValidate( name );
		this.name = name;
	}
	
	/**
		Name Id
	**/
	void nameValidate (  String name  )throws WTPropertyVetoException
	{
		if (NAME_UPPER_LIMIT < 1)
		{
			try
			{
				// Loads the limit once from the introspected "UpperLimit" of the name property; if
				// introspection fails, 200 is used instead, and later calls reuse whichever value
				// was stored.
				NAME_UPPER_LIMIT = ((Integer)(WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor(NAME).getValue("UpperLimit"))).intValue();
			}
			catch (WTIntrospectionException wie) { NAME_UPPER_LIMIT= 200; }
		}
		// A null name passes, so clearing the name is allowed; any other value must fit within the
		// stored-length limit.
		if ( name != null && !PersistenceHelper.checkStoredLength(name.toString(), NAME_UPPER_LIMIT,  true ) )
		{
			// The reported maximum is the smaller of the configured limit and what the database
			// can hold in characters: with a limit of 200 and a database allowance of, say, 1333
			// characters, the message reports 200.
			throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", String.valueOf(20), new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME,NAME), String.valueOf(Math.min(NAME_UPPER_LIMIT, PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR))}, new java.beans.PropertyChangeEvent(this, NAME, this.name, name));
		}
	}
	
	/**
		Description Id
	**/
	public static final String DESCRIPTION = "description";
	static int DESCRIPTION_UPPER_LIMIT = -1;
	String description;
	
	/**
		Description Id
	**/
	public String getDescription ()
	{
		return description;
	}
	
	/**
		Description Id
	**/
	public void setDescription (  String description  )throws WTPropertyVetoException
	{
		descriptionValidate( description );
		this.description = description;
	}
	
	/**
		Description Id
	**/
	void descriptionValidate (  String description  )throws WTPropertyVetoException
	{
		// Same lazy loading as the name limit, but falls back to 4000 when introspection fails.
		if (DESCRIPTION_UPPER_LIMIT < 1)
		{
			try
			{
				DESCRIPTION_UPPER_LIMIT = ((Integer)(WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor(DESCRIPTION).getValue("UpperLimit"))).intValue();
			}
			catch (WTIntrospectionException wie) { DESCRIPTION_UPPER_LIMIT= 4000; }
		}
		if ( description != null && !PersistenceHelper.checkStoredLength(description.toString(), DESCRIPTION_UPPER_LIMIT,  true ) )
		{
			throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", String.valueOf(20), new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME,DESCRIPTION), String.valueOf(Math.min(DESCRIPTION_UPPER_LIMIT, PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR))}, new java.beans.PropertyChangeEvent(this, DESCRIPTION, this.description, description));
		}
	}
	
	public static final String CRITERIA = "criteria";
	java.util.HashMap criteria;
	
	public java.util.HashMap getCriteria ()
	{
		return criteria;
	}
	
	public void setCriteria (  java.util.HashMap criteria )throws WTPropertyVetoException
	{
		criteriaValidate( criteria );
		this.criteria = criteria;
	}
	
	void criteriaValidate (  java.util.HashMap criteria  )throws WTPropertyVetoException
	{
	}
	
	public static final String LEGACY_CRITERIA = "legacyCriteria";
	java.util.HashMap legacyCriteria;
	
	public java.util.HashMap getLegacyCriteria ()
	{
		return legacyCriteria;
	}
	
	public void setLegacyCriteria (  java.util.HashMap legacyCriteria )throws WTPropertyVetoException
	{
		legacyCriteriaValidate( legacyCriteria );
		this.legacyCriteria = legacyCriteria;
	}
	
	void legacyCriteriaValidate (  java.util.HashMap legacyCriteria  )throws WTPropertyVetoException
	{
	}
	
	/**
		Properties of the last modifier of report
	**/
	public static final String MODIFIER = "modifier";
	/**
	 * Last modifier of the report; its setter is package-private, so only code in this package can
	 * change it.
	 */
	wt.org.WTPrincipalReference modifier;
	
	/**
		Properties of the last modifier of report
	**/
	public wt.org.WTPrincipalReference getModifier ()
	{
		return modifier;
	}
	
	/**
		Properties of the last modifier of report
	**/
	void setModifier (  wt.org.WTPrincipalReference modifier )throws WTPropertyVetoException
	{
		modifierValidate( modifier );
		this.modifier = modifier;
	}
	
	/**
		Properties of the last modifier of report
	**/
	void modifierValidate (  wt.org.WTPrincipalReference modifier  )throws WTPropertyVetoException
	{
		// A null modifier is refused, so once set through the setter the modifier can be replaced
		// but never cleared.
		if ( modifier == null )
		{
			throw new wt.util.WTPropertyVetoException("wt.fc.fcResource", String.valueOf(22), new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME,MODIFIER)}, new java.beans.PropertyChangeEvent(this, MODIFIER, this.modifier, modifier));
		}
	}
	
	public static final String REPORT_TEMPLATE = "reportTemplate";
	public static final String REPORT_TEMPLATE_REFERENCE = "reportTemplateReference";
	wt.fc.ObjectReference reportTemplateReference;
	
	public wt.query.template.ReportTemplate getReportTemplate ()
	{
		ReportTemplate	obj	= null;
		// A null reference yields null rather than an exception; otherwise the referenced object
		// is resolved through the reference.
		obj = (wt.query.template.ReportTemplate)(reportTemplateReference != null ? reportTemplateReference.getObject() : null);
		return obj;
	}
	
	public wt.fc.ObjectReference getReportTemplateReference ()
	{
		return reportTemplateReference;
	}
	
	/**
	 * Passing null builds a null reference, which setReportTemplateReference then rejects, so a
	 * null template always throws a WTPropertyVetoException.
	 */
	public void setReportTemplate (  ReportTemplate referent )throws WTPropertyVetoException, wt.util.WTException
	{
		wt.fc.ObjectReference fcRef = null;
		if ( referent != null )
		{
			fcRef = wt.fc.ObjectReference.newObjectReference(referent);
		}
		
		setReportTemplateReference( fcRef );
	}
	
	public void setReportTemplateReference (  wt.fc.ObjectReference reportTemplateReference )throws WTPropertyVetoException
	{
		reportTemplateReferenceValidate( reportTemplateReference );
		this.reportTemplateReference = reportTemplateReference;
	}
	
	void reportTemplateReferenceValidate (  wt.fc.ObjectReference reportTemplateReference  )throws WTPropertyVetoException
	{
		// Rejects both a missing reference and one whose referenced class is unknown, using the
		// "required" message.
		if ( reportTemplateReference == null || reportTemplateReference.getReferencedClass() == null )
		{
			throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", String.valueOf(22), new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME,REPORT_TEMPLATE_REFERENCE)}, new java.beans.PropertyChangeEvent(this, REPORT_TEMPLATE_REFERENCE, this.reportTemplateReference, reportTemplateReference));
		}
		// The reference must point to ReportTemplate or a subclass; any other class is refused
		// with the wrong-type message.
		if ( reportTemplateReference != null && reportTemplateReference.getReferencedClass() != null && ! (wt.query.template.ReportTemplate.class.isAssignableFrom(reportTemplateReference.getReferencedClass())))
		{
			throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", String.valueOf(35), new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME,REPORT_TEMPLATE_REFERENCE), "ObjectReference"}, new java.beans.PropertyChangeEvent(this, REPORT_TEMPLATE_REFERENCE, this.reportTemplateReference, reportTemplateReference));
		}
	}
	
	wt.inf.container.WTContainerRef containerReference;
	
	/**
	 * If no container reference is set, the NullPointerException from getName is caught and null
	 * is returned instead.
	 */
	public String getContainerName ()
	{
		try
		{
			return getContainerReference().getName();
		}
		catch (NullPointerException npe) { return null; }
	}

	public wt.inf.container.WTContainer getContainer ()
	{
		wt.inf.container.WTContainer	obj	= null;
		obj = (wt.inf.container.WTContainer)(containerReference != null ? containerReference.getObject() : null);
		return obj;
	}

	public wt.inf.container.WTContainerRef getContainerReference ()
	{
		return containerReference;
	}

	/**
	 * As with setReportTemplate, a null container becomes a null reference and is then refused by
	 * validation.
	 */
	public void setContainer (  wt.inf.container.WTContainer referent )throws WTPropertyVetoException, wt.util.WTException
	{
		wt.inf.container.WTContainerRef fcRef = null;
		if ( referent != null )
		{
			fcRef = wt.inf.container.WTContainerRef.newWTContainerRef(referent);
		}
		
		setContainerReference( fcRef );
	}

	public void setContainerReference (  wt.inf.container.WTContainerRef containerReference )throws WTPropertyVetoException
	{
		containerReferenceValidate( containerReference );
		this.containerReference = containerReference;
	}

	void containerReferenceValidate (  wt.inf.container.WTContainerRef containerReference  )throws WTPropertyVetoException
	{
		if ( containerReference == null || containerReference.getReferencedClass() == null )
		{
			throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", String.valueOf(22), new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME,"containerReference")}, new java.beans.PropertyChangeEvent(this, "containerReference", this.containerReference, containerReference));
		}
		// The container reference must name a WTContainer type; other referenced classes are
		// refused with the wrong-type message.
		if ( containerReference != null && containerReference.getReferencedClass() != null && ! (wt.inf.container.WTContainer.class.isAssignableFrom(containerReference.getReferencedClass())))
		{
			throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", String.valueOf(35), new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME,"containerReference"), "WTContainerRef"}, new java.beans.PropertyChangeEvent(this, "containerReference", this.containerReference, containerReference));
		}
	}

	public String getConceptualClassname()
	{
		return CLASSNAME;
	}

	public ClassInfo getClassInfo() throws WTIntrospectionException
	{
		return WTIntrospector.getClassInfo( getConceptualClassname() );
	}

	/**
	 * Prefers the introspected display name; on failure it falls back to the class name after its
	 * last '.', for example "ReportCriteria" from "wt.query.template.ReportCriteria".
	 */
	public String getType()
	{
		String type = null;
		try
		{
			type = getClassInfo().getDisplayName();
		}
		catch (WTIntrospectionException wie) { type = WTStringUtilities.tail(getConceptualClassname(),'.');}
		return type;
	}

	/**
	 * Written as the first long of every stream form and compared against on read; a stream
	 * carrying a different value cannot be read by this class.
	 */
	public static final long EXTERNALIZATION_VERSION_UID = -7633449388010152588L;
	
	public void writeExternal (ObjectOutput output) throws IOException
	{
		// The version must come first because readExternal reads it before anything else to choose
		// the read path.
		output.writeLong (EXTERNALIZATION_VERSION_UID);
		super.writeExternal ((ObjectOutput)output);
		// Fields are written in alphabetical order, and readVersion_7633449388010152588L reads
		// them in exactly this order; changing one list without the other puts each value into the
		// wrong field.
		output.writeObject (containerReference);
		output.writeObject (criteria);
		output.writeObject (description);
		output.writeObject (legacyCriteria);
		output.writeObject (modifier);
		output.writeObject (name);
		output.writeObject (reportTemplateReference);
	}

	/**
	 * Lets subclasses write only the Item part, skipping this class's fields.
	 */
	protected void super_writeExternal_ReportCriteria (ObjectOutput output) throws IOException
	{
		super.writeExternal ((ObjectOutput)output);
	}

	public void readExternal (ObjectInput input) throws IOException, ClassNotFoundException
	{
		long version = input.readLong();
		// Reads the version first, then hands the rest of the stream to readVersion, with both
		// flags false because this is a top-level read.
		readVersion ((ReportCriteria)this, input, version, false, false);
	}

	/**
	 * Lets subclasses read only the Item part of the stream.
	 */
	protected void super_readExternal_ReportCriteria(ObjectInput input) throws IOException, ClassNotFoundException
	{
		super.readExternal ((ObjectInput)input);
	}

	public void writeExternal (PersistentStoreIfc osIfc) throws java.sql.SQLException, DatastoreException
	{
		super.writeExternal ((PersistentStoreIfc)osIfc);
		// The store form uses named values, so its order is not tied to the stream order; the two
		// maps go into inline blob columns.
		osIfc.writeObject ("containerReference", containerReference, WTContainerRef.class, true);
		osIfc.setInlineObject ("criteria", "blob$criteria", criteria);
		osIfc.setString ("description", description);
		osIfc.setInlineObject ("legacyCriteria", "blob$legacyCriteria", legacyCriteria);
		osIfc.writeObject ("modifier", modifier, WTPrincipalReference.class, true);
		osIfc.setString ("name", name);
		osIfc.writeObject ("reportTemplateReference", reportTemplateReference, ObjectReference.class, true);
	}

	public void readExternal (PersistentRetrieveIfc psIfc) throws java.sql.SQLException, DatastoreException
	{
		super.readExternal ( (PersistentRetrieveIfc)psIfc);
		// The current field values are passed in when reading references, and each value is cast
		// to the field's declared type.
		containerReference = (WTContainerRef) psIfc.readObject ("containerReference", this.containerReference, WTContainerRef.class , true);
		criteria = (java.util.HashMap) psIfc.getInlineObject ("criteria", "blob$criteria");
		description = (String) psIfc.getString ("description");
		legacyCriteria = (java.util.HashMap) psIfc.getInlineObject ("legacyCriteria", "blob$legacyCriteria");
		modifier = (WTPrincipalReference) psIfc.readObject ("modifier", this.modifier, WTPrincipalReference.class , true);
		name = (String) psIfc.getString ("name");
		reportTemplateReference = (ObjectReference) psIfc.readObject ("reportTemplateReference", this.reportTemplateReference, ObjectReference.class , true);
	}

	/**
	 * When calledFromSuper is true the Item part has already been read by the caller, so only this
	 * class's fields are read here.
	 */
	boolean readVersion_7633449388010152588L (ObjectInput input, long version, boolean calledFromSuper) throws IOException, ClassNotFoundException
	{
		// This path reads every field the current version writes, so it reports that all fields
		// were read.
		boolean readAllFields=true;
		if (!calledFromSuper)
		{
			super.readExternal ((ObjectInput)input);
		}
		containerReference = (wt.inf.container.WTContainerRef)input.readObject();
		criteria = (java.util.HashMap)input.readObject();
		description = (java.lang.String)input.readObject();
		legacyCriteria = (java.util.HashMap)input.readObject();
		modifier = (wt.org.WTPrincipalReference)input.readObject();
		name = (java.lang.String)input.readObject();
		reportTemplateReference = (wt.fc.ObjectReference)input.readObject();
		return readAllFields;
	}

	protected boolean readVersion (ReportCriteria _obj, ObjectInput input, long version, boolean calledFromSuper, boolean calledFromVirtuals) throws IOException, ClassNotFoundException
	{
		// Only an exact match with the current externalization version takes the normal path.
		if (version == -7633449388010152588L)
		{
			return readVersion_7633449388010152588L (input, version, calledFromSuper);
		}
		// Any other version is handed to readOldVersion.
		boolean readAllFields = readOldVersion (input, version, calledFromSuper, calledFromVirtuals);
		// When the data comes from a persistent blob, a rewrite of the evolved object is
		// requested.
		if (input instanceof PDSObjectInput)
		{
			EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		}
		return readAllFields;
	}


	/**
	 * Gives subclasses direct access to Item's version handling, bypassing this class's own check.
	 */
	protected boolean super_readVersion_ReportCriteria (_ReportCriteria _obj, ObjectInput input, long version, boolean calledFromSuper, boolean calledFromVirtuals) throws IOException, ClassNotFoundException
	{
		return super.readVersion ( (Item)_obj, input, version, calledFromSuper, calledFromVirtuals);
	}


	/**
	 * Refuses every version other than the current one and names both version numbers in the
	 * exception message.
	 */
	boolean readOldVersion (ObjectInput input, long version,  boolean calledFromSuper, boolean calledFromVirtuals) throws IOException, ClassNotFoundException 
	{
		throw new java.io.InvalidClassException( 
			CLASSNAME,
			"Local class not compatible: stream classdesc externalizationVersionUID=" + version +
				" local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID
		);
	}
}
