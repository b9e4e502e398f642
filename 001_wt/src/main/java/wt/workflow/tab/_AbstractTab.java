package wt.workflow.tab;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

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
 * This is the generated persistent base of AbstractTab. The stream layout and the datastore
 * columns for name, components and tabSetKey are defined here.
 */
public abstract class _AbstractTab extends WTObject implements Externalizable
{
	static final long serialVersionUID = 1;
	static final String RESOURCE = "wt.workflow.tab.tabResource";
	/**
	 * Holds the name of the subclass AbstractTab, not of this class. Introspection lookups and
	 * validation messages are keyed on that name.
	 */
	static final String CLASSNAME =  AbstractTab.class.getName() ;

	/**
	  * Name of the tab.
	  * @see	#setName
	  * @see	#getName
	**/

	public static final String NAME = "name";
	/**
	 * -1 means not yet looked up. The limit is fetched on the first validation and then cached in
	 * this static, which all instances share.
	 */
	static int NAME_UPPER_LIMIT = -1;
	String  name;



	/**
	  * Return the value of name 

	  * @return  String
		@see	#name
		@see	#setName
		**/

	public String getName ()
	{
		return name;
	}

	/**
	  * Set the value of name

	  * @param name
		@see	#name
		@see	#getName
		**/

	public void setName (String name)
		throws wt.util.WTPropertyVetoException
	{
		// Validation runs before the assignment, so a rejected value leaves the current name
		// unchanged.
		nameValidate( name );
		this.name = name;
	}

	/**
	  * validates a new value for name.
		@see	#setName
		**/
void	nameValidate( String name) 
		throws WTPropertyVetoException {
			// require that the parameter is not null and not a blank String
			if( (name == null) ||
				(name.trim().length() == 0) ){
				// A whitespace-only name counts as blank and is rejected, just like null.
				throw new WTPropertyVetoException ( "wt.fc.fcResource",
					"22",
					new Object[] { new PropertyDisplayName( CLASSNAME, _AbstractTab.NAME) },
					new PropertyChangeEvent(this, _AbstractTab.NAME, this.name, name) );
			}

			// The limit comes from the introspected "UpperLimit" property value. If introspection
			// fails, 200 is used and cached.
			if (NAME_UPPER_LIMIT < 1) {
				try {
					NAME_UPPER_LIMIT = ((Integer)WTIntrospector.getClassInfo(CLASSNAME)
					.getPropertyDescriptor( _AbstractTab.NAME )
					.getValue( "UpperLimit" )).intValue();
				}
				catch (WTIntrospectionException e) {
					NAME_UPPER_LIMIT = 200;
				}
			}
			if ( (name != null) && !PersistenceHelper.checkStoredLength(name.toString(), NAME_UPPER_LIMIT, true)) {
				throw new WTPropertyVetoException( "wt.introspection.introspectionResource",
					"20",
					new Object[] { new PropertyDisplayName( CLASSNAME, _AbstractTab.NAME),
					String.valueOf(Math.min(NAME_UPPER_LIMIT, PersistenceHelper.DB_MAX_SQL_STRING_SIZE/PersistenceHelper.DB_MAX_BYTES_PER_CHAR) ) },
					new PropertyChangeEvent(this, NAME, this.name, name) );
			}

		}

	public static final String COMPONENTS = "components";
	static int COMPONENTS_UPPER_LIMIT = -1;
	String  components;
	/**
	  * This is a JSON string of the table action name and object type. This is an array of json data that could potentially
have many components in that array

	  * @return  String
		@see	#components
		@see	#setComponents
		**/

	public String getComponents ()
	{
		return components;
	}

	/**
	  * Set the value of components

	  * @param components
		@see	#components
		@see	#getComponents
		**/

	public void setComponents (String components)
		throws wt.util.WTPropertyVetoException
	{
		// Validation runs first, so a rejected value leaves the current components unchanged.
		componentsValidate( components );
		this.components = components;
	}

	/**
	  * validates a new value for components.
		@see	#setComponents
		**/
void	componentsValidate( String components) 
		throws WTPropertyVetoException {

			// Components is not required, so null is accepted and skips the length check. The
			// fallback of 4000 equals the upperLimit declared on the property.
			if (COMPONENTS_UPPER_LIMIT < 1) {
				try {
					COMPONENTS_UPPER_LIMIT = ((Integer)WTIntrospector.getClassInfo(CLASSNAME)
					.getPropertyDescriptor( _AbstractTab.COMPONENTS )
					.getValue( "UpperLimit" )).intValue();
				}
				catch (WTIntrospectionException e) {
					COMPONENTS_UPPER_LIMIT = 4000;
				}
			}
			if ( (components != null) && !PersistenceHelper.checkStoredLength(components.toString(), COMPONENTS_UPPER_LIMIT, true)) {
				throw new WTPropertyVetoException( "wt.introspection.introspectionResource",
					"20",
					new Object[] { new PropertyDisplayName( CLASSNAME, _AbstractTab.COMPONENTS),
					String.valueOf(Math.min(COMPONENTS_UPPER_LIMIT, PersistenceHelper.DB_MAX_SQL_STRING_SIZE/PersistenceHelper.DB_MAX_BYTES_PER_CHAR) ) },
					new PropertyChangeEvent(this, COMPONENTS, this.components, components) );
			}

		}

	public static final String TAB_SET_KEY = "tabSetKey";
	static int TAB_SET_KEY_UPPER_LIMIT = -1;
	String  tabSetKey;
	/**
	  *  tabSetKey for each type Identifier. TabSetKey usually the component specific like 'infoPage', 'home-page' ,
'miniInfoPage' etc.

	  * @return  String
		@see	#tabSetKey
		@see	#setTabSetKey
		**/

	public String getTabSetKey ()
	{
		return tabSetKey;
	}

	/**
	  * Set the value of tabSetKey

	  * @param tabSetKey
		@see	#tabSetKey
		@see	#getTabSetKey
		**/

	public void setTabSetKey (String tabSetKey)
		throws wt.util.WTPropertyVetoException
	{
		// Validation runs first, so a rejected value leaves the current tabSetKey unchanged.
		tabSetKeyValidate( tabSetKey );
		this.tabSetKey = tabSetKey;
	}

	/**
	  * validates a new value for tabSetKey.
		@see	#setTabSetKey
		**/
void	tabSetKeyValidate( String tabSetKey) 
		throws WTPropertyVetoException {
			// require that the parameter is not null and not a blank String
			if( (tabSetKey == null) ||
				(tabSetKey.trim().length() == 0) ){
				// Like name, tabSetKey must be neither null nor whitespace-only.
				throw new WTPropertyVetoException ( "wt.fc.fcResource",
					"22",
					new Object[] { new PropertyDisplayName( CLASSNAME, TAB_SET_KEY) },
					new PropertyChangeEvent(this, TAB_SET_KEY, this.tabSetKey, tabSetKey) );
			}

			// The limit is cached on first use, with 200 as the fallback when introspection fails.
			if (TAB_SET_KEY_UPPER_LIMIT < 1) {
				try {
					TAB_SET_KEY_UPPER_LIMIT = ((Integer)WTIntrospector.getClassInfo(CLASSNAME)
					.getPropertyDescriptor( _AbstractTab.TAB_SET_KEY )
					.getValue( "UpperLimit" )).intValue();
				}
				catch (WTIntrospectionException e) {
					TAB_SET_KEY_UPPER_LIMIT = 200;
				}
			}
			if ( (tabSetKey != null) && !PersistenceHelper.checkStoredLength(tabSetKey.toString(), TAB_SET_KEY_UPPER_LIMIT, true)) {
				throw new WTPropertyVetoException( "wt.introspection.introspectionResource",
					"20",
					new Object[] { new PropertyDisplayName( CLASSNAME, _AbstractTab.TAB_SET_KEY),
					String.valueOf(Math.min(TAB_SET_KEY_UPPER_LIMIT, PersistenceHelper.DB_MAX_SQL_STRING_SIZE/PersistenceHelper.DB_MAX_BYTES_PER_CHAR) ) },
					new PropertyChangeEvent(this, TAB_SET_KEY, this.tabSetKey, tabSetKey) );
			}

		}



	/**
	  * return the classname of this object

	  * @return CLASSNAME
		**/

	public String getConceptualClassname ()
	{
		return CLASSNAME;
	}

	/**
	  * get introspection class information

	  * @return ClassInfo
		@see	#getClassInfo
		**/

	public ClassInfo getClassInfo ()
		throws WTIntrospectionException
	{
		return WTIntrospector.getClassInfo(getConceptualClassname());
	}

	public String getType ()
	{
		try
		{
			return getClassInfo().getDisplayName();
		}
		catch (WTIntrospectionException e)
		{
			// Without class info, the last dotted segment of the class name is used. For example,
			// "wt.workflow.tab.AbstractTab" gives "AbstractTab".
			return WTStringUtilities.tail(getConceptualClassname(), '.');
		}
	}

	/**
	  * Externalization version written ahead of the object contents.
		**/

	public static final long EXTERNALIZATION_VERSION_UID = 1743931152470582958L;

	/**
	  * Method for Externalizable support.

	  * @param output stream to write object contents to
		@exception java.io.IOException error writing to output stream
		**/

	public void writeExternal (ObjectOutput output)
		throws IOException
	{
		// The stream order is: version marker, superclass state, then components, name, tabSetKey.
		// readVersion1743931152470582958L reads in exactly this order, so changing it requires a
		// new version UID.
		output.writeLong (EXTERNALIZATION_VERSION_UID);
		super.writeExternal (output);
		output.writeObject(components);
		output.writeObject(name);
		output.writeObject(tabSetKey);
	}

	/**
	  * Method for Externalizable support (need to call super.writeExternal() within your
	  * writeExternal).

	  * @param output stream to write object contents to
		@exception java.io.IOException error writing to output stream
		**/

	protected void super_writeExternal_AbstractTab (ObjectOutput output)
		throws IOException
	{
		// Lets subclasses write only the WTObject state, skipping this class's fields.
		super.writeExternal (output);
	}

	/**
	  * Method for Externalizable support.

	  * @param input stream to read object contents from
		@exception java.io.IOException error reading from input stream
		@exception java.lang.ClassNotFoundException error loading non-system class
		**/

	public void readExternal (ObjectInput input)
		throws IOException, ClassNotFoundException
	{
		long version = input.readLong ();
		// A fresh read is neither external nor from a subclass, so the superclass state is read
		// first.
		readVersion ( (AbstractTab) this, input,  version, false, false );
	}

	/**
	  * Method for Externalizable support (need to call super.readExternal() within your
	  * readExternal).

	  * @param input stream to read object contents from
		@exception java.io.IOException error reading from input stream
		@exception java.lang.ClassNotFoundException error loading non-system class
		**/

	protected void super_readExternal_AbstractTab (ObjectInput input)
		throws IOException, ClassNotFoundException
	{
		// Lets subclasses read only the WTObject state, skipping this class's fields.
		super.readExternal (input);
	}

	/**
	  * Method for WTStore support (need to call super.writeExternal() within your
	  * writeExternal).

	  * @param output stream to write object contents to
		@exception java.sql.SQLException error writing to WTStore
		@exception wt.pom.DatastoreException error in WTStore
		**/

	public void writeExternal (PersistentStoreIfc output)
		throws SQLException, DatastoreException
	{
		super.writeExternal (output);
		// Datastore columns are set by name, so their order here does not have to match the stream
		// order.
		output.setString( "components",  components );
		output.setString( "name",  name );
		output.setString( "tabSetKey",  tabSetKey );
	}

	/**
	  * Method for WTStore support (need to call super.readExternal() within your
	  * readExternal).

	  * @param input stream to read object contents from
		@exception java.sql.SQLException error reading from WTStore
		@exception wt.pom.DatastoreException error in WTStore
		**/

	public void readExternal (PersistentRetrieveIfc input)
		throws SQLException, DatastoreException
	{
		super.readExternal (input);
		components  = (String) input.getString( "components" );
		name  = (String) input.getString( "name" );
		tabSetKey  = (String) input.getString( "tabSetKey" );
	}

	/**
	  * Method for Externalizable support (need to call super.readVersion() within your
	  * readVersion).
	  * Version UID: 1743931152470582958
		@return boolean true if this version requested an immediate rewrite
		**/

	boolean readVersion1743931152470582958L (ObjectInput input, long version, boolean calledFromSuper)
		throws IOException, ClassNotFoundException
	{

		// When a subclass readVersion has already consumed the superclass state, it passes true so
		// that state is not read twice.
		if (!calledFromSuper)
			super.readExternal (input);
		components  = (String) input.readObject();
		name  = (String) input.readObject();
		tabSetKey  = (String) input.readObject();

		return true;
	}

	/**
	  * Method for Externalizable support (need to call super.readVersion() within your
	  * readVersion).

	  * @param input stream to read object contents from
	  * @param version externalization version to read
	  * @param calledFromSuper is a boolean: true if this is being called from
	  * the readVersion method of a subclass, false otherwise
		@exception java.io.IOException error reading from input stream
		@exception java.lang.ClassNotFoundException error loading non-system class
		**/

	protected boolean readVersion (AbstractTab obj, ObjectInput input, long version, boolean calledExternally, boolean calledFromSuper)
		throws IOException, ClassNotFoundException
	{

		// Only the current UID is read directly. This class defines no older format, so
		// readOldVersion throws for any other value.
		if (version == EXTERNALIZATION_VERSION_UID)
			return readVersion1743931152470582958L(input, version, calledFromSuper);
		boolean success = readOldVersion(input, version, calledExternally, calledFromSuper);
		// an old format read from the datastore should be rewritten in the current format
		if (input instanceof PDSObjectInput)
			EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		return success;
	}

	/**
	  * Method for Externalizable support (need to call super.readVersion() within your
	  * readVersion).

	  * @param obj object of class wt.workflow.tab.AbstractTab
	  * @param input stream to read from
	  * @param calledFromSuper is a boolean: true if this is being called from
	  * the readVersion method of a subclass, false otherwise
		@return boolean true if this version requested an immediate rewrite
		@exception java.io.IOException error reading from input stream
		@exception java.lang.ClassNotFoundException error loading non-system class
		**/

	protected boolean super_readVersion_AbstractTab (_AbstractTab obj, java.io.ObjectInput input,  long version,  boolean calledExternally, boolean calledFromSuper )
		throws IOException, ClassNotFoundException
	{
		// Lets subclasses reach the WTObject version handling, bypassing this class's override.
		return super.readVersion(obj, input,  version,  calledExternally, calledFromSuper );
	}

	/**
	  * Method for Externalizable support.  Handles old version format.
	  */

	boolean readOldVersion (ObjectInput input, long version, boolean calledExternally, boolean calledFromSuper)
		throws IOException, ClassNotFoundException
	{
		{
			throw new InvalidClassException (CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="+version+" local class externalizationVersionUID="+EXTERNALIZATION_VERSION_UID);
		}
	}

}
