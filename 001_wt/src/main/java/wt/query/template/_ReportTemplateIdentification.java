/*
 * Holds the name and report template that identify a report template object. Each setter runs its
 * validate method before assigning, so a veto leaves the field unchanged. writeExternal emits a
 * version number, then the superclass state, then name, then template. readExternal reads the
 * number back, and readVersion sends a matching number to the reader that consumes the fields in
 * that same order; any other number ends in an InvalidClassException.
 */
package wt.query.template;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;

import wt.fc.IdentificationObject;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.util.WTPropertyVetoException;

public abstract class _ReportTemplateIdentification extends IdentificationObject implements Externalizable
{

	/**
	 * The SUID for Externalizable class.
	 */
	static final long serialVersionUID = 1;

	/**
	 * The resource to pull message format strings from.
	 */
	static final String RESOURCE = "wt.query.template.templateResource";

	/**
	 * The introspection information for this class.
	 */
	static final String CLASSNAME = ReportTemplateIdentification.class.getName();

	public static final String NAME = "name";
	/**
	 * Cached maximum stored length for the name, shared by all instances; -1 means it has not been
	 * looked up yet.
	 */
	static int NAME_UPPER_LIMIT = -1;
	String name;

	public static final String TEMPLATE = "template";
	ReportTemplate template;

	public String getName()
	{
		return this.name;
	}

	public void setName(String name) throws wt.util.WTPropertyVetoException
	{
		nameValidate(name);
		this.name = name;
	}

	void nameValidate(String name) throws wt.util.WTPropertyVetoException
	{

		// Any value below 1 triggers the lookup, so the introspected UpperLimit is fetched on the
		// first validation and reused after that. If introspection fails, the limit becomes 200
		// and stays there.
		if (NAME_UPPER_LIMIT < 1)
		{
			try
			{
				NAME_UPPER_LIMIT = ((Integer) wt.introspection.WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor(NAME).getValue("UpperLimit")).intValue();
			}
			catch (wt.introspection.WTIntrospectionException e)
			{
				NAME_UPPER_LIMIT = 200;
			}
		}
		// A null name skips the length check and is accepted.
		if (name != null)
		{
			// The veto message reports the smaller of the cached limit and DB_MAX_SQL_STRING_SIZE
			// / DB_MAX_BYTES_PER_CHAR. The event carries the current name as the old value and the
			// rejected one as the new value.
			if (!wt.fc.PersistenceHelper.checkStoredLength(name.toString(), NAME_UPPER_LIMIT, true))
				throw new WTPropertyVetoException("wt.introspection.introspectionResource", "20", new Object[]
				{ new wt.introspection.PropertyDisplayName(CLASSNAME, NAME), String.valueOf(Math.min(NAME_UPPER_LIMIT, wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE / wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR)) }, new PropertyChangeEvent(this, NAME, this.name, name));
		}

	}

	public ReportTemplate getTemplate()
	{
		return this.template;
	}

	public void setTemplate(ReportTemplate newTemplate) throws wt.util.WTPropertyVetoException
	{
		templateValidate(newTemplate);
		this.template = newTemplate;
	}

	void templateValidate(ReportTemplate newTemplate) throws wt.util.WTPropertyVetoException
	{
		// Put checks on newTemplate that can throw WTPropertyVetoException here.
	}

	/**
	 * Returns the concrete ReportTemplateIdentification class name rather than this abstract one,
	 * so getClassInfo looks up the subclass's introspection data.
	 */
	public String getConceptualClassname()
	{
		return CLASSNAME;
	}

	public ClassInfo getClassInfo() throws WTIntrospectionException
	{
		return WTIntrospector.getClassInfo(getConceptualClassname());
	}

	public void writeExternal(java.io.ObjectOutput output) throws IOException
	{
		// The version number must come first, because readExternal reads it before anything else
		// in order to choose a reader.
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeObject(name);
		output.writeObject(template);
	}

	protected void super_writeExternal_ReportTemplateIdentification(java.io.ObjectOutput output) throws IOException
	{
		super.writeExternal(output);
	}

	public void readExternal(java.io.ObjectInput input) throws IOException, ClassNotFoundException
	{
		long version_UID = input.readLong();

		// The cast requires the runtime object to be a ReportTemplateIdentification. Passing false
		// for both flags means the inherited state is read as well.
		readVersion((ReportTemplateIdentification) this, input, version_UID, false, false);
	}

	protected void super_readExternal_ReportTemplateIdentification(java.io.ObjectInput input) throws IOException, ClassNotFoundException
	{
		super.readExternal(input);
	}

	boolean readVersion6969775475043419921L(java.io.ObjectInput input, long version_UID, boolean skipSuper) throws IOException, ClassNotFoundException
	{
		// Reads the fields in the order writeExternal wrote them. Callers pass passThrough as
		// skipSuper, so super.readExternal runs only when passThrough is false.
		if (!skipSuper)
			super.readExternal(input);
		name = (java.lang.String) input.readObject();
		template = (wt.query.template.ReportTemplate) input.readObject();
		return true;
	}

	protected boolean super_readVersion_ReportTemplateIdentification(_ReportTemplateIdentification _this, java.io.ObjectInput input, long version_UID, boolean skipSuper, boolean passThrough) throws IOException, ClassNotFoundException
	{
		return super.readVersion(_this, input, version_UID, skipSuper, passThrough);
	}

	protected boolean readVersion(ReportTemplateIdentification _this, java.io.ObjectInput input, long version_UID, boolean skipSuper, boolean passThrough) throws IOException, ClassNotFoundException
	{
		boolean result = false;

		// Only the current EXTERNALIZATION_VERSION_UID returns directly. Any other number goes to
		// readOldVersion, which throws an InvalidClassException naming both the stream's number
		// and the local one.
		if (version_UID == EXTERNALIZATION_VERSION_UID)
			return readVersion6969775475043419921L(input, version_UID, passThrough);
		else if (version_UID == 6969775475043419921L)
			return ((ReportTemplateIdentification) this).readVersion6969775475043419921L(input, version_UID, passThrough);
		else
			result = readOldVersion(input, version_UID, skipSuper, passThrough);

		if (input instanceof wt.pds.PDSObjectInput)
			wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();

		return result;
	}

	boolean readOldVersion(java.io.ObjectInput input, long version_UID, boolean skipSuper, boolean passThrough) throws IOException, ClassNotFoundException
	{
		throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version_UID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
	}

	public static final long EXTERNALIZATION_VERSION_UID = 6969775475043419921L;
}
