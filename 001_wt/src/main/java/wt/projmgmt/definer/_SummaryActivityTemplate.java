package wt.projmgmt.definer;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EnumeratedTypeUtil;
import wt.fc.EvolvableHelper;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.projmgmt.admin.ProjectCategory;
import wt.projmgmt.execution.ExecutionConfiguration;
import wt.util.WTInvalidParameterException;
import wt.util.WTStringUtilities;
import wt.workflow.definer.WfBlockTemplate;
import wt.workflow.definer.WfNodeTemplateReference;

/**
 * Persistent state shared by summary activity templates: the prerequisite connector, the execution
 * configuration and the project category, on top of the WfBlockTemplate state. It is stored both
 * as a stream and as datastore columns.
 */
abstract public class _SummaryActivityTemplate extends WfBlockTemplate implements ProjectNodeTemplate, Externalizable {

	static final long serialVersionUID = 1;


	static final String RESOURCE = "wt.projmgmt.definer.definerResource";

	
	/**
	 * Names the concrete SummaryActivityTemplate, not this abstract class, so introspection and
	 * version errors report that type.
	 */
	static final String CLASSNAME = SummaryActivityTemplate.class.getName();


	/**
	 * prerequisite.
	 *
	 * @see #getInConnectorRef
	 * @see #setInConnectorRef
	 **/

	WfNodeTemplateReference inConnectorRef;

	/**
	 * prerequisite.
	 *
	 * @see #getInConnectorRef
	 * @see #setInConnectorRef
	 **/

	public WfNodeTemplateReference getInConnectorRef() {
		return inConnectorRef;
	}

	/**
	 * prerequisite.
	 *
	 * @see #getInConnectorRef
	 * @see #setInConnectorRef
	 **/

	public void setInConnectorRef(WfNodeTemplateReference inConnectorRef) {
		this.inConnectorRef = inConnectorRef;
	}

	/**
	 * execution configuration.
	 *
	 * @see #getConfiguration
	 * @see #setConfiguration
	 **/

	ExecutionConfiguration configuration;

	/**
	 * execution configuration.
	 *
	 * @see #getConfiguration
	 * @see #setConfiguration
	 **/

	public ExecutionConfiguration getConfiguration() {
		return configuration;
	}

	/**
	 * execution configuration.
	 *
	 * @see #getConfiguration
	 * @see #setConfiguration
	 **/

	public void setConfiguration(ExecutionConfiguration configuration) {
		this.configuration = configuration;
	}

    /**
	 * projectCategory.
	 *
	 * @see #getProjectCategory
	 * @see #setProjectCategory
	 **/
    
    ProjectCategory projectCategory = ProjectCategory.getProjectCategoryDefault();

    /**
	 * projectCategory.
	 *
	 * @see #getProjectCategory
	 * @see #setProjectCategory
	 **/
    
    public ProjectCategory getProjectCategory() {
      return projectCategory;
    }

    /**
	 * projectCategory.
	 *
	 * @see #getProjectCategory
	 * @see #setProjectCategory
	 **/
    
    public void setProjectCategory(ProjectCategory projectCategory) {
      this.projectCategory = projectCategory;
    }
    
	/**
	 * Written ahead of the object state on every stream. Changing it makes earlier streams fail in
	 * readOldVersion unless a readVersion_ method for the old value is added.
	 */
	public static final long EXTERNALIZATION_VERSION_UID = -2697185867113439690L;

    public String getConceptualClassname() {
		return CLASSNAME;
	}

	public ClassInfo getClassInfo() throws WTIntrospectionException {
		return WTIntrospector.getClassInfo(getConceptualClassname());
	}

	public String getType() {
		try {
			return getClassInfo().getDisplayName();
		} catch (WTIntrospectionException e) {
			// Falls back to a name built from the conceptual class name, so getType never throws
			// when introspection fails.
			return WTStringUtilities.tail(getConceptualClassname(),'.');
		}
	}


	/**
	 * The following methods serialize and deserialize data
	 * to a format that is not specific to the type of database.
	 **/


	public void writeExternal(ObjectOutput output) throws IOException {
		// The version must come first, because readExternal reads this long before anything else
		// to choose the reader.
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		// WfBlockTemplate state comes before this class's fields. readVersion_ reads them back in
		// exactly this order: super, configuration, inConnectorRef, category.
		super.writeExternal(output);
		output.writeObject(configuration);
		output.writeObject(inConnectorRef);
        
        // The category goes as its string value, or null, and is turned back into a
        // ProjectCategory on read.
        output.writeObject( projectCategory == null ? null : projectCategory.getStringValue());
	}

	/**
	* This is the implementation of writeExternal() for the case that writeExternal()
	* is called on a subclass of this one.  The intent is to enable writeExternal() coding
	* to progress from the superclass to the subclass so that the readExternal() code in 
	* the subclass does not have to be concerned with the form of its superclass readExternal()
	* but only with factors relating to its own form.
	* @param output The stream being written.
	* @throws IOException
	*/
	protected void super_writeExternal_SummaryActivityTemplate(ObjectOutput output)
		 throws IOException
	{
		// Lets subclasses write the WfBlockTemplate state without this class's fields.
		super.writeExternal(output);
	}
	public void readExternal(ObjectInput input) throws IOException,ClassNotFoundException
	{
		long readExternalizationVersionUID = input.readLong();
		// The cast throws ClassCastException for any subclass that is not a
		// SummaryActivityTemplate.
		readVersion((SummaryActivityTemplate)this,input,readExternalizationVersionUID,false,false);
	}
	/**
	* This is the implementation of readExternal() for the case that readExternal()
	* is called on a subclass of this one.  This is the companion to super_writeExternal_SummaryActivityTemplate().
	* @param input The stream being read.
	* @throws IOException
	* @throws ClassNotFoundException
	*/
	protected void super_readExternal_SummaryActivityTemplate(ObjectInput input)
		 throws IOException,ClassNotFoundException
	{
		// Companion to the write hook; it reads only the WfBlockTemplate state.
		super.readExternal(input);
	}

	public void writeExternal(PersistentStoreIfc input) throws SQLException,
			DatastoreException {
		super.writeExternal(input);
		// A null configuration is stored as 0. On read it comes back as an ExecutionConfiguration
		// built from 0, not as null.
		input.setLong("configuration", configuration == null ? 0
				: configuration.longValue());
		input.writeObject("inConnectorRef",inConnectorRef,WfNodeTemplateReference.class,false);
        // This column uses toString(), whereas the stream form uses getStringValue().
        input.setString("projectCategory", projectCategory == null ? null : projectCategory.toString());
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException,
			DatastoreException {
		super.readExternal(input);
		configuration = new ExecutionConfiguration(
				input.getLong("configuration"));
		inConnectorRef = (WfNodeTemplateReference)input.readObject("inConnectorRef",inConnectorRef,WfNodeTemplateReference.class,false);
        String tmp = input.getString("projectCategory");
        // A null column leaves the field unchanged, which on a new instance is the default
        // category.
        if (tmp != null)
        {
          // The value is first matched against the constrained enum for this attribute. Only when
          // that yields null is it looked up as a plain ProjectCategory.
          projectCategory = (ProjectCategory)ClassInfo.getConstrainedEnum(this.getClass(),"projectCategory",tmp);
          if (projectCategory == null)
          {
            projectCategory=ProjectCategory.toProjectCategory(tmp);
          }
        }
	}
	/**
	* This is the implementation of readExternal() for a case with specific knowledge of evolution in the form
	* of the class.  This is a case implementation where the -2697185867113439690L states persisted
	* are branches of the same case.
	*
	* @param input The stream being read.
	* @param readExternalizationVersionUID The expected value of the readExternalizationVersionUID parameter on calls to this method
	* @param rewriteRequired Indication of special handling as may be appropriate.
	* @return true if the rewrite of the object state is desired but not required.
	* @throws IOException
	* @throws ClassNotFoundException
	*/
	boolean readVersion_2697185867113439690L(ObjectInput input, long readExternalizationVersionUID, boolean rewriteRequired)
	                 throws IOException,ClassNotFoundException {
		// With rewriteRequired set, the superclass state is not read here, and reading starts at
		// this class's fields.
		if (rewriteRequired)
			{
			// nothing to do
			} else {
			super.readExternal(input);
		}
		configuration = (ExecutionConfiguration)input.readObject();
		inConnectorRef = (wt.workflow.definer.WfNodeTemplateReference)input.readObject();
        // Get the (String value of) this constrained enum from the restorer stream
        String str = (String)input.readObject();
        try
        {
            // Values that EnumeratedTypeUtil rejects with WTInvalidParameterException are retried
            // as a plain ProjectCategory.
            projectCategory = (ProjectCategory)EnumeratedTypeUtil.toEnumeratedType(str);
        }
        catch (WTInvalidParameterException e)
        {
            projectCategory=ProjectCategory.toProjectCategory(str);
        }
		// Always reports that a rewrite would be welcome but is not required.
		return true;
	}
	/**
	* This is a pass through implementation of readExternal().
	* It dispatches to the readVersion_ method that matches the version
	* read from the stream; any other version is handed to readOldVersion().
	* @param input The stream being read.
	* @param readExternalizationVersionUID The expected value of the readExternalizationVersionUID parameter on calls to other methods
	* @param skipSuper Standard purpose parameter.
	* @param rewriteRequired Indication of special handling as may be appropriate.
	* @throws IOException
	* @throws ClassNotFoundException
	*/
	protected boolean readVersion(SummaryActivityTemplate newInstance, ObjectInput input, long readExternalizationVersionUID, boolean skipSuper, boolean rewriteRequired)
			 throws IOException,ClassNotFoundException {
		final int externalizationFunction = 1; // go with default externalization evolution function
		// The version written by writeExternal is read by its matching readVersion_ method.
		if (readExternalizationVersionUID == EXTERNALIZATION_VERSION_UID)
			return readVersion_2697185867113439690L(input, readExternalizationVersionUID, rewriteRequired);
		// readExternalizationVersionUID perfectly matches an implementation readVersion_ method within SummaryActivityTemplate.
		if (readExternalizationVersionUID == EXTERNALIZATION_VERSION_UID)
			return ((SummaryActivityTemplate)this).readVersion_2697185867113439690L(input, readExternalizationVersionUID, rewriteRequired);
		// readExternalizationVersionUID does not match an implementation readVersion_ method within SummaryActivityTemplate.

		boolean rewriteRequiredFlag = readOldVersion(input, readExternalizationVersionUID, skipSuper, rewriteRequired);
		// Reached only if readOldVersion returns; the version in this class always throws.
		if (input instanceof PDSObjectInput)
		{
			// An evolved object read from the datastore is flagged to be rewritten in the current
			// form.
			EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		}
		return rewriteRequiredFlag;
	}
	/**
	* This is a pass through implementation of readVersion().
	* Calls to unrecognized readVersion_ methods are passed through
	* to the superclass recognizer.
	*
	* @param newInstance The object that is receiving the persistent state.
	* @param input The stream being read.
	* @param externalizationVersionUID The value contained in the instance data if rewriteRequiredFlag is true.
	* @param skipSuper Standard purpose parameter.
	* @param rewriteRequiredFlag Indication of special handling as may be appropriate.
	* @throws IOException
	* @throws ClassNotFoundException
	*/

	protected boolean super_readVersion_SummaryActivityTemplate(
		_SummaryActivityTemplate newInstance, ObjectInput input,
		long externalizationVersionUID, boolean skipSuper,
		boolean rewriteRequiredFlag) throws IOException, ClassNotFoundException {
		// Hands version handling to the WfBlockTemplate readVersion.
		return super.readVersion(newInstance, input, externalizationVersionUID, skipSuper, rewriteRequiredFlag);
	}
	/**
	 * Every version other than EXTERNALIZATION_VERSION_UID ends here and fails with
	 * InvalidClassException naming both values.
	 */
	boolean readOldVersion(ObjectInput input, long readExternalizationVersionUID, boolean skipSuper, boolean rewriteRequired) throws IOException, ClassNotFoundException
	{
		// no older version is recognized by readVersion()
		throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="+readExternalizationVersionUID+" local class externalizationVersionUID="+EXTERNALIZATION_VERSION_UID);
	}

}
