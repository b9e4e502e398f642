package wt.workflow.work;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.sql.Timestamp;

import wt.fc.EvolvableHelper;
import wt.fc.PersistenceHelper;
import wt.fc.WTObject;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

/**
 ** Implementation for the persistent version of the LW Legacy Workflow
 ** Activity.
 **
 ** @see wt.workflow.engine.WfActivity
 **/
public abstract class _LWWfAssignedActivity extends WTObject implements LWWfAssignedActivityIfc, Externalizable
{
	/** Release number for object serialization **/
	static final long serialVersionUID = 1L;

	/** Resource file for localized messages and strings **/
	static final String RESOURCE = "wt.workflow.work.workResource";

	/**
	    @see WTObject
    **/
	@Override
	public ClassInfo getClassInfo() throws WTIntrospectionException
	{
		// Introspection is keyed by the conceptual class name, LWWfAssignedActivity, not by this
		// abstract base.
		return WTIntrospector.getClassInfo(getConceptualClassname());
	}

	@Override
	public String getType()
	{
		try
		{
			return getClassInfo().getDisplayName();
		}
		catch ( WTIntrospectionException t )
		{
			// Fall back to the short class name below.
		}

		// For example, wt.workflow.work.LWWfAssignedActivity yields LWWfAssignedActivity.
		return WTStringUtilities.tail(getConceptualClassname(), '.');
	}

	/**
	 * Used for introspection, veto messages and the version-mismatch error, so all of them name
	 * LWWfAssignedActivity.
	 */
	static final String CLASSNAME = wt.workflow.work.LWWfAssignedActivity.class.getName();

	@Override
	public String getConceptualClassname()
	{
		return CLASSNAME;
	}

	/**
    ** The deadline time mark for the activity.<BR>
    ** <b>Constraints:</b><br>
    ** <ul>
    **   <li>Required?  No
    **   <li>Setter throws PropertyVetoException?  No
	**   <li>Persistence limit:  none
    ** </ul>
    **
    ** @see java.sql.Timestamp
    **/

	public static final String DEADLINE = "deadline";
	/**
	 * The getter hands out the stored Timestamp itself and the setter keeps the caller's instance.
	 * Timestamp is mutable, so a change through either reference changes this object.
	 */
	Timestamp deadline;
	public Timestamp getDeadline()
	{
		return this.deadline;
	}

	public void setDeadline(Timestamp deadline) {
		this.deadline = deadline;
	}
	
    /**
    ** Description of the process activity. When the developer
    ** defines the activity in the template, this would contain the
    ** related description information.<BR>
    ** <b>Constraints:</b><br>
    ** <ul>
    **   <li>Required?  No
    **   <li>Setter throws PropertyVetoException?  No
	**   <li>Persistence limit:  none
    ** </ul>
    **
    ** @see    java.lang.String
    **/
	public static final String DESCRIPTION = "description";
	static int DESCRIPTION_UPPER_LIMIT = -1;
	String description;



	public String getDescription()
	{
		return description;
	}

	public void setDescription( String description )
	{
		this.description = description;
	}

    /**
    ** Name of the activity.
    **/
	public static final String NAME = "name";
	static int NAME_UPPER_LIMIT = -1;
	String name;



	public String getName()
	{
		return name;
	}

	public void setName( String name )
	{
		this.name = name;
	}

    /**
    ** Instructions are associated with an activity. They represent
    ** the system description or user instructions as to how to handle
    ** the task or activity.<BR>
    ** <b>Constraints:</b><br>
    ** <ul>
    **   <li>Required?  No
    **   <li>Setter throws PropertyVetoException?  Yes
    **		- length limit is 4000
    **   <li>Persistence limit:  4000
    ** </ul>
    **/
	public static final String INSTRUCTIONS = "instructions";
	/**
	 * A value below 1 means the limit is not resolved yet. instructionsValidate fills it in and
	 * keeps it in this static field for every instance.
	 */
	static int INSTRUCTIONS_UPPER_LIMIT = -1;
	String instructions;

	public String getInstructions() { return instructions; }

	public void setInstructions(String instructions) throws WTPropertyVetoException
	{
		// Validation runs before the assignment, so a rejected value never reaches the field and
		// the old value stays.
		instructionsValidate(instructions);

		this.instructions = instructions;
	}

	void instructionsValidate(String instructions) throws WTPropertyVetoException
	{
		//
		// look up the limit from introspection only once.
		//
		if ( INSTRUCTIONS_UPPER_LIMIT < 1 )
		{
			try
			{
				// If this stores a value below 1, the lookup is repeated on every call.
				INSTRUCTIONS_UPPER_LIMIT = ((Integer)WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor("instructions").getValue("UpperLimit")).intValue();
			}
			catch( WTIntrospectionException wit )
			{
				// Fall back to 4000 to keep the validator going.
				INSTRUCTIONS_UPPER_LIMIT = 4000;
			}

		}

		// check for length limit
		if( (instructions != null) && !PersistenceHelper.checkStoredLength(instructions.toString(), INSTRUCTIONS_UPPER_LIMIT, true) )
		{
			// The reported limit is the smaller of the resolved limit and DB_MAX_SQL_STRING_SIZE /
			// DB_MAX_BYTES_PER_CHAR; with a limit of 4000 and a quotient of 2000, the message says
			// 2000. The event carries the current value as old and the rejected one as new.
			throw new WTPropertyVetoException(
										"wt.introspection.introspectionResource",
										"20",
										new Object[] {
														new PropertyDisplayName(CLASSNAME, INSTRUCTIONS),
														String.valueOf(Math.min(INSTRUCTIONS_UPPER_LIMIT,  (PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR)))
													},
										new PropertyChangeEvent(this, INSTRUCTIONS, this.instructions, instructions)
									);
		}
	}

    /**
    ** Attribute used to route assigned activities.
    ** <BR>
    ** <br><ul>
    ** <b>Constraints:</b><br>
    ** <li>Required?  No
    ** <li>Persistence limit:  none
    ** <li>Setter throws PropertyVetoException?  No
    ** </ul>
    **/
	public static final String PROCESS_KEY = "processKey";
	/**
	 * Primitive long, so an unset key reads back as 0 rather than null.
	 */
	long processKey;
	public long getProcessKey()
	{
		return this.processKey;
	}

	public void setProcessKey(long processKey) {
		this.processKey = processKey;
	}

    /**
    ** Attribute used to route assigned activities.
    ** <BR>
    ** <br><ul>
    ** <b>Constraints:</b><br>
    ** <li>Required?  No
    ** <li>Persistence limit:  none
    ** <li>Setter throws PropertyVetoException?  No
    ** </ul>
    **/
	public static final String ACTIVITY_KEY = "activityKey";
	long activityKey;
	public long getActivityKey()
	{
		return this.activityKey;
	}

	public void setActivityKey(long activityKey) {
		this.activityKey = activityKey;
	}

    /**
    ** Attribute used to render the repository information where
    ** the assigned activity was found.
    ** <BR>
    ** <br><ul>
    ** <b>Constraints:</b><br>
    ** <li>Required?  No
    ** <li>Persistence limit:  none
    ** <li>Setter throws PropertyVetoException?  Yes
    ** </ul>
    **/
	public static final String REPOSITORY_ID = "repositoryId";
	long repositoryId;
	public long getRepositoryId()
	{
		return this.repositoryId;
	}

	public void setRepositoryId(long repositoryId) throws WTPropertyVetoException{
		repositoryIdValidate(repositoryId);
		this.repositoryId = repositoryId;
	}

	/**
	 * Accepts every value; nothing in this body throws the setter's veto exception. It is
	 * package-private, so only classes in this package can override it.
	 */
	void repositoryIdValidate(long repositoryId) throws WTPropertyVetoException{
	}


	//
	// Externalizable implementation for client class.
	//
	public static final long	EXTERNALIZATION_VERSION_UID = -6287722571791186635l;




	/**
	 * Stream layout: version UID, then superclass data, then the seven fields below. readExternal
	 * reads the UID first, so it must stay ahead of the superclass data.
	 */
	@Override
	public void writeExternal(ObjectOutput output) throws IOException
	{
		// --- super ----
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);

		// This order must match readVersion_6287722571791186635L exactly. Reordering or adding a
		// field without a new version UID makes streams in the old layout read wrongly.
		output.writeLong( this.activityKey );
		output.writeObject( this.deadline );
		output.writeObject( this.description );
		output.writeObject( this.instructions );
		output.writeObject( this.name );
		output.writeLong( this.processKey );
		output.writeLong( this.repositoryId );



	}

	/**
	 * Lets subclasses call the superclass writeExternal directly, without this class's fields.
	 */
	protected void super_writeExternal_LWWfAssignedActivity( ObjectOutput output) throws IOException
	{
		super.writeExternal(output);
	}

	@Override
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
	{
		long sv = input.readLong();
		// The cast requires the runtime object to be an LWWfAssignedActivity. passThru false means
		// the superclass data is read as well.
		readVersion((LWWfAssignedActivity) this, input, sv, false, false);
	}

	protected void super_readExternal_LWWfAssignedActivity( ObjectInput input) throws IOException, ClassNotFoundException
	{
		super.readExternal(input);
	}

	/**
	 * Columns are keyed by name, so order here does not matter, but each name must match the one
	 * read back in readExternal(PersistentRetrieveIfc).
	 */
	@Override
	public void writeExternal(PersistentStoreIfc store) throws SQLException, DatastoreException
	{
		super.writeExternal(store);
		store.setLong( "activityKey", activityKey );
		store.setTimestamp( "deadline", deadline );
		store.setString( "description", description );
		store.setString( "instructions", instructions );
		store.setString( "name", name );
		store.setLong( "processKey", processKey );
		store.setLong( "repositoryId", repositoryId );
	}

	@Override
	public void readExternal(PersistentRetrieveIfc retrieve) throws SQLException, DatastoreException
	{
		super.readExternal(retrieve);
		activityKey = retrieve.getLong( "activityKey" );
		deadline = (Timestamp)retrieve.getTimestamp( "deadline" );
		description = (String)retrieve.getString( "description" );
		instructions = (String)retrieve.getString( "instructions" );
		name = (String)retrieve.getString( "name" );
		processKey = retrieve.getLong( "processKey" );
		repositoryId = retrieve.getLong( "repositoryId" );
	}

	/**
	 * skipSuper is true when the caller has already read the superclass data.
	 */
	boolean readVersion_6287722571791186635L(ObjectInput input, long version, boolean skipSuper) throws IOException, ClassNotFoundException
	{
		//
		// NOTE:  Sequence of reads is ROOT object down to children
		//

		if ( !skipSuper )
			super.readExternal(input);

		activityKey = input.readLong();
		deadline = (Timestamp) input.readObject();
		description = (String) input.readObject();
		instructions = (String) input.readObject();
		name = (String) input.readObject();
		processKey = input.readLong();
		repositoryId = input.readLong();

		return true;
	}


	/**
	 * Reads the fields written under the given externalization version.
	 * Unknown versions are handed to readOldVersion, and blobbed objects read
	 * that way are marked for rewrite.
	 */
	protected boolean readVersion(LWWfAssignedActivity self, ObjectInput input, long version, boolean overriding, boolean passThru) throws IOException, ClassNotFoundException
	{
		// Only the current UID is read here; any other version goes to readOldVersion.
		if (version == EXTERNALIZATION_VERSION_UID)
		{
			return readVersion_6287722571791186635L(input, version, passThru);
		}

		boolean needsRewrite = readOldVersion( input, version, overriding, passThru);
		// readOldVersion in this class always throws, so this rewrite request runs only when a
		// same-package subclass overrides it and returns.
		if ( input instanceof PDSObjectInput )
		{
			EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		}
		return needsRewrite;
	}
	/**
	 * Delegates to the superclass's readVersion.
	 */
	protected boolean super_readVersion_LWWfAssignedActivity(_LWWfAssignedActivity self, ObjectInput input, long version, boolean overriding, boolean passThru)  throws IOException, ClassNotFoundException
	{
		return super.readVersion(self, input, version, overriding, passThru);
	}

	/**
	 * Invoked for an externalization version other than the current one;
	 * such a version cannot be read here and is rejected.
	 */
	boolean readOldVersion(ObjectInput input, long version, boolean overriding, boolean passThru)  throws IOException, ClassNotFoundException
	{
		// The message carries both UIDs so a mismatch can be traced.
		throw new InvalidClassException( CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
	} // readOldVersion


}
