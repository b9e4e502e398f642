/*
 * Builds an authenticated gateway URL that runs the ALLINSTANCES action on the master of a
 * mastered or versioned object, and serializes its two string properties in a version-tagged
 * format. writeExternal writes a version long, then the superclass state, then actionName and
 * classURL. readExternal reads that long and readVersion picks a reader: the current version reads
 * superclass state and both strings, the old format reads only the strings, and other values go to
 * the superclass reader first. The setters reject strings longer than 200 characters.
 */
package wt.part;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.URL;
import java.util.Locale;
import java.util.Properties;

import wt.enterprise.URLActionDelegate;
import wt.fc.EvolvableHelper;
import wt.fc.Persistable;
import wt.fc.ReferenceFactory;
import wt.httpgw.GatewayURL;
import wt.introspection.PropertyDisplayName;
import wt.pds.PDSObjectInput;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;
import wt.vc.Mastered;
import wt.vc.Versioned;

/**
 * The All Instances URL Action for part actions.
 * 
 */
public class AllInstancesURLActionDelegate extends AllInstancesActionDelegate implements
		URLActionDelegate, Externalizable
{

	/**
	 * Bundle that supplies the localized link label in getURLLabel.
	 */
	private static final String RESOURCE = "wt.part.partResource";
	private static final String CLASSNAME = AllInstancesURLActionDelegate.class.getName();

	/**
	 * Both strings are serialized after the superclass state and are capped at 200 characters by
	 * their setters.
	 */
	private String actionName = null;
	private String classURL = null;

	static final long serialVersionUID = 1;
	public static final long EXTERNALIZATION_VERSION_UID = 2668089926811447674L;
	/**
	 * A stream tagged with this value holds only actionName and classURL, with no superclass state
	 * before them.
	 */
	protected static final long OLD_FORMAT_VERSION_UID = 4761121810684728843L;
	private static final String RESOURCE_ENT = "wt.enterprise.enterpriseResource";

	/**
	 * Writes this Externalizable object to an ObjectOutput stream.
	 * 
	 * @throws java.io.IOException
	 *             if an IO error occurs
	 **/
	public void writeExternal(ObjectOutput output) throws IOException
	{
		// The version goes first so readExternal can choose a reader before anything else is
		// consumed. The order of the writes after it must match readVersion2668089926811447674L.
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeObject(this.actionName);
		output.writeObject(this.classURL);
	}

	/**
	 * Reads this Externalizable object from an ObjectInput stream performing
	 * version control, dispatching to version specific methods as necessary.
	 * 
	 * @throws java.io.IOException
	 *             if an IO error occurs
	 **/
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
	{
		long version = input.readLong();
		readVersion(this, input, version, false, false);
	}

	protected boolean readVersion(AllInstancesURLActionDelegate readInto, ObjectInput input,
			long version, boolean superCalled, boolean localVersion) throws IOException,
			ClassNotFoundException
	{
		boolean changed = false;
		if (version == EXTERNALIZATION_VERSION_UID)
		{ // current version
			changed = readVersion2668089926811447674L(input, version, localVersion);
		}
		else
		{
			// Any stream not tagged with the current version takes this path. For PDSObjectInput
			// the stored object is then flagged for rewriting.
			changed = readOldVersion(input, version, superCalled, localVersion);
			if (input instanceof PDSObjectInput)
			{
				EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
			}
		}
		return changed;
	}

	/**
	 * Read Older Versions of the class *
	 */
	private boolean readOldVersion(ObjectInput input, long version, boolean superCalled,
			boolean localVersion) throws IOException, ClassNotFoundException
	{
		boolean changed = true;
		if (version == OLD_FORMAT_VERSION_UID)
		{
			this.actionName = (String) input.readObject();
			this.classURL = (String) input.readObject();
		}
		else
		{
			// localVersion is true only on the nested re-read below. An unknown tag there fails
			// instead of going back to the superclass reader.
			if (localVersion)
			{
				throw new InvalidClassException(
						CLASSNAME,
						"Local class not compatible: stream classdesc externalizationVersionUID="
								+ version + " local class externalizationVersionUID="
								+ EXTERNALIZATION_VERSION_UID);
			}

			// An unrecognized tag is handed to the superclass reader, which consumes the
			// superclass's own state.
			changed = super.readVersion(this, input, version, false, false);
			// After the superclass accepts the tag, this class's fields follow under a second
			// version long. That long is read with localVersion true, so it must be the current or
			// old-format value, or InvalidClassException is thrown. The nested call is skipped for
			// the one tag listed here.
			if (changed && !superCalled && version != 957977401221134810L)
			{
				readVersion(this, input, input.readLong(), false, true);
			}
		}

		return changed;
	}

	public String getActionName()
	{
		return this.actionName;
	}

	public void setActionName(String theActionName) throws WTPropertyVetoException
	{
		// Validation runs first, so a rejected value leaves the field unchanged.
		actionNameValidate(theActionName);
		this.actionName = theActionName;
	}

	private void actionNameValidate(String proposedvalue) throws WTPropertyVetoException
	{
		// Null is allowed. A 200-character string passes and a 201-character one is vetoed.
		if (proposedvalue != null && proposedvalue.length() > 200)
		{
			Object args[] = { new PropertyDisplayName(CLASSNAME, "actionName"), "200" };
			throw new WTPropertyVetoException(
					"wt.introspection.introspectionResource",
					"20",
					args,
					new PropertyChangeEvent(this, "actionName", // property name
							this.actionName, // old value
							proposedvalue)); // proposed value
		}
	}

	public String getClassURL()
	{
		return this.classURL;
	}

	public void setClassURL(String theClassURL) throws WTPropertyVetoException
	{
		classURLValidate(theClassURL);
		this.classURL = theClassURL;
	}

	private void classURLValidate(String proposedvalue) throws WTPropertyVetoException
	{
		if (proposedvalue != null && proposedvalue.length() > 200)
		{
			Object args[] = { new PropertyDisplayName(CLASSNAME, "classURL"), "200" };
			throw new WTPropertyVetoException(
					"wt.introspection.introspectionResource",
					"20",
					args,
					new PropertyChangeEvent(this, "classURL", // property name
							this.classURL, // old value
							proposedvalue)); // proposed value
		}
	}

	/**
	 * Compose this action's URL for the specified object.
	 * 
	 * @param object
	 *            a Versioned object.
	 * @return the composed URL as a String.
	 */
	public String URL(Object object) throws WTException
	{
		Object[] parm = { AllInstancesURLActionDelegate.class.getName() };
		URL theURL = null;
		Boolean bva = null;
		Mastered master = null;
		// The superclass's enableable result is checked at 208. A null or false result ends in the
		// exception at 241.
		bva = enableable(object);

		if (object instanceof Mastered)
		{
			master = (Mastered) object;
		}
		else
		{
			if (object instanceof Versioned)
			{
				master = ((Versioned) object).getMaster();
			}
			else
			{
				throw new WTException(RESOURCE_ENT, "0", parm);
			}
		}
		if ((bva != null) && (bva.booleanValue()))
		{
			// The Persistable check is made on the object passed in, not on its master.
			if (!(object instanceof Persistable))
			{
				throw new WTException(RESOURCE_ENT, "0", parm);
			}
			Properties args = null;

			try
			{
				args = new Properties();
				ReferenceFactory rf = new ReferenceFactory();
				args.put("action", "ALLINSTANCES");
				// The oid parameter names the master, not the version, so the URL is the same for
				// every version of one master.
				args.put("oid", rf.getReferenceString(master));
				// Class.forName makes a URLProcessor that cannot be loaded fail with
				// ClassNotFoundException, which is wrapped below.
				theURL = GatewayURL.buildAuthenticatedURL(
						Class.forName("wt.enterprise.URLProcessor").getName(),
						"URLTemplateAction", args);
			}
			catch (WTException wte)
			{
				// Failures are rethrown under the same message key and class-name argument as the
				// type-check failures, keeping the cause.
				throw new WTException(wte, RESOURCE_ENT, "0", parm);
			}
			catch (ClassNotFoundException cnfe)
			{
				throw new WTException(cnfe, RESOURCE_ENT, "0", parm);
			}
			finally
			{
				args = null;
			}
		}
		else
		{
			throw new WTException(RESOURCE_ENT, "0", parm);
		}
		return theURL.toString();
	}

	public String getURLLabel(Locale locale)
	{
		return WTMessage.getLocalizedMessage(RESOURCE, "113", null, locale);
	}

	private boolean readVersion2668089926811447674L(ObjectInput input, long version,
			boolean localVersion) throws IOException, ClassNotFoundException
	{
		// When localVersion is true, super.readVersion has already read the superclass state, so
		// reading it again would consume the wrong bytes.
		if (!localVersion)
		{
			super.readExternal(input);
		}
		this.actionName = (String) input.readObject();
		this.classURL = (String) input.readObject();
		return true;
	}
}
