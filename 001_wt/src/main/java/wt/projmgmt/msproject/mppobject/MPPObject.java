package wt.projmgmt.msproject.mppobject;

import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import wt.fc.ObjectIdentifier;
import wt.fc.ObjectNoLongerExistsException;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.projmgmt.execution.ProjectPlan;
import wt.projmgmt.msproject.Constants;
import wt.projmgmt.msproject.ImportInfo;
import wt.projmgmt.msproject.Utils;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * Holds the text content of one project file element as a map from element path to text, and links
 * it to the Windchill persistable it is saved as.
 */
public abstract class MPPObject implements Comparable
{
	private final static int MAP_INIT_CAPACITY = 4;

	/**
	 * The name of this object, or a generic name like <CODE>getGenericName()</CODE>
	 * <BLOCKQUOTE><CODE>
	 * String name = get(getNameElement());<BR>
	 * if (name == null)<BR>
	 * &nbsp;&nbsp;name = getGenericName() + " " + getID();<BR>
	 * return name;
	 * </CODE></BLOCKQUOTE>
	 * If you create a subclass that does not use Name as the name element
	 * (for example, Assignment or Predecessor), then you may override this
	 * method to return a more comprehensive name.
	 **/
	public String getName()
	{
		String name = get(getNameElement());
		if (name == null)
			name = getGenericName() + " " + getID();
		return name;
	}
	/**
	 * The generic name of all instances of this class.
	 * For example, "Project", "Task", "Calendar", "Resource", "Assignment", or "Predecessor".
	 **/
	protected abstract String getGenericName();
	/**
	 * The element that holds the name,
	 * or <CODE>null</CODE> if this class has no name.
	 **/
	protected abstract String getNameElement();

	/**
	 * Comparator sorts by ID
	 **/
	public int compareTo(Object o)
	{
		if (o instanceof MPPObject)
			return getID() - ((MPPObject) o).getID();
		return 0;
	}

	/**
	 * Integer.MIN_VALUE means the ID has not been read yet, so getID parses the "ID" element only
	 * on first use.
	 */
	private int id = Integer.MIN_VALUE;
	/**
	 * The unique ID of this object.
	 **/
	public final int getID()
	{
		if (id == Integer.MIN_VALUE) {
			// Parsing as a double accepts values like "3.0"; the cast then drops the fraction, so
			// "3.9" becomes 3.
			try
			{ id = (int) Double.parseDouble(get("ID")); }
			catch (NumberFormatException e)
			{ throw new RuntimeException("ID is undefined: " + this); }
		}
		return id;
	}
	/**
	 * The unique ID of this object.
	 **/
	protected final void setID(int id)
	{
		if (id < 0) throw new IllegalArgumentException("id cannot be negative");
		this.id = id;
		// The ID is also written into the map, so later text dumps and getID agree.
		put("ID", Integer.toString(id));
	}

	/**
	 * The unique ID of this object
	 **/
	public long getUID()
	{
		String UID = get("UID");
		try
		{ return (long) Double.parseDouble(UID); }
		catch (NumberFormatException e)
		{ throw new RuntimeException("UID is undefined: " + UID); }
	}

	private MPPPlan plan;
	/**
	 * The plan this object is contained in.
	 **/
	public MPPPlan getPlan()
	{
		return plan;
	}
	/**
	 * The plan this object is contained in.
	 **/
	public void setPlan(MPPPlan plan)
	{
		// A plan can be set once only; moving an object to another plan throws.
		if (this.plan != null)
			throw new RuntimeException("Plan has already been set");
		this.plan = plan;
	}

	/**
	 * Does this object contain a "Contains" sub-element?
	 **/
	public boolean isContainer()
	{
		return false;
	}

	public ProjectPlan getProjectPlan()
	{
		return getPlan().getProjectPlan();
	}

	/**
	 * The current date recorded in the MPP file.
	 **/
	public Timestamp getCurrentDate()
	{
		return getPlan().getCurrentDate();
	}

	/**
	 * Import information, including settings, warnings, and relations.
	 **/
	public ImportInfo getImportInfo()
	{
		MPPPlan plan = getPlan();
		if (plan == null) return null;
		return plan.getImportInfo();
	}

	// +++++++++++++++++++++
	// Persistable Reference
	// +++++++++++++++++++++
	private Persistable persistable;

	/**
	 * Gets the Persistable ID (the oid).
	 * @return 0 if the Pesistable does not have an ID.
	 **/
	public final long getPersistableID()
	{
		if (persistable != null)
			return PersistenceHelper.getObjectIdentifier(persistable).getId();

		String id_s = get("PTC.ID");
		if (id_s == null) return 0;
	
		try
		{		
			// A stored ID such as "12345.0" is cut to "12345" before parsing.
			int period = id_s.indexOf(".");
			if(period > -1) {
				id_s = id_s.substring(0, period);
			}
			return Long.parseLong(id_s);
		}
		catch (NumberFormatException e)
		{
			if (Constants.WARNING_VERBOSE)
				System.out.println(this + " has a malformed ID (" + id_s + ")");
			// A malformed ID counts the same as no ID, so getObjectIdentifier returns null and
			// refresh finds nothing.
			return 0;
		}
	}
	/**
	 * Gets the Persistable class.
	 * @return <CODE>null</CODE> if the Pesistable does not have a class or it is malformed.
	 **/
	public final Class getPersistableClass()
	{
		if (persistable != null)
			return persistable.getClass();

		String class_s = get("PTC.CLASS");
		if (class_s == null) return null;
	
		try
		{ return Class.forName(class_s); }
		catch (ClassNotFoundException e)
		{
			if (Constants.WARNING_VERBOSE)
				System.out.println(this + " has a malformed class name (" + class_s + ")");
			return null;
		}
	}

	/**
	 * Gets the ObjectIdentifier from getPersistableID() and getPersistableClass().
	 * @return <CODE>null</CODE> if the Pesistable does not have an ID or class.
	 **/
	public ObjectIdentifier getObjectIdentifier()
	{
		if (persistable != null)
			return PersistenceHelper.getObjectIdentifier(persistable);

		long id = getPersistableID();
		// 0 is the "no ID" result of getPersistableID, so it never makes an identifier.
		if (id == 0) return null;
		Class clss = getPersistableClass();
		if (clss == null) return null;

		return new ObjectIdentifier(clss, id);
	}

	/**
	 * The persistable whose fields this MPPObject represents.
	 *
	 * @return the persistable, never <CODE>null</CODE>.
	 * @exception WTException if a persistable could not be retrieved or created.
	 **/
	public final Persistable getPersistable()
		throws WTException
	{
		if (persistable == null) {
			// First try to reuse the existing object; only if it is missing or not valid for this
			// plan is a new one created.
			persistable = refreshPersistable();

			if (!isValidPersistable(persistable)) {
				persistable = createPersistable();
				// A created object that still fails validation is dropped, so the caller gets an
				// exception rather than an object from another plan.
				if (!isValidPersistable(persistable)) {
					persistable = null;
				}
			}
			if (persistable == null) {
				throw new WTException("persistable was not found");
			}
		}
		if (Constants.SAVE_VERBOSE)
			System.out.println("  got persistable: " + persistable);
		return persistable;
	}
	/**
	 * Sets the cache to <CODE>persistable</CODE>.
	 * <B>Throws a RuntimeException
	 * if the persistable was already set, or was previously refreshed.</B>
	 **/
	protected final void setPersistable(Persistable persistable)
	{
		// The cache can be filled only once; changes after that must go through
		// updatePersistableCache, which keeps the same object.
		if (this.persistable != null) {
			// there are no legitimate ways in which we should set the cache twice.
			throw new RuntimeException(
				"Persistable of " + this + " is already set to " + this.persistable);
		}
		if (Constants.SAVE_VERBOSE)
			System.out.println("Set persistable of " + this + " to " + persistable);
		this.persistable = persistable;
	}
	/**
	 * Updates the cache to <CODE>persistable</CODE>. The persistable must equal the
	 * existing one.
	 * <B>Throws a RuntimeException
	 * if the persistable was not already set, or was not already equivalent.</B>
	 **/
	protected final void updatePersistableCache(Persistable persistable)
	{
		if (this.persistable == null) {
			throw new RuntimeException(
				"Use setPersistable or refreshPersistable to set the persistable cache for the first time.");
		}
		if (persistable == null) {
			throw new RuntimeException("Cannot update persistable cache to null");
		}
		// Only a newer copy of the same database object may replace the cache, for example after a
		// save returns a fresh copy.
		if (!PersistenceHelper.isEquivalent(this.persistable, persistable)) {
			throw new RuntimeException("Cannot change the persistable when updating the cache");
		}
		this.persistable = persistable;
	}

	/**
	 * Refresh the persistable.
	 *
	 * @return the persistable for this object, or <CODE>null</CODE> if it is
	 * unable to refresh it.
	 **/
	protected Persistable refreshPersistable()
		throws WTException
	{
		ObjectIdentifier oid = getObjectIdentifier();
		if (oid == null)
			return null;
	
		try
		{ return PersistenceHelper.manager.refresh(oid); }
		catch (ObjectNoLongerExistsException e)
		{
			if (Constants.VERBOSE)
				System.out.println(this + " is not persistent");
		}

		return null;
	}
	/**
	 * Create the persistable.
	 *
	 * @return the persistable for this object, or <CODE>null</CODE> if it is
	 * unable to create it.
	 **/
	protected abstract Persistable createPersistable()
		throws WTException;
	/**
	 * Check whether there is a valid persistable.
	 *
	 * @param persistable a persistable, may be <CODE>null</CODE>.
	 * @return whether <CODE>persistable</CODE> could be the persistable for
	 * this object.
	 **/
	protected boolean isValidPersistable(Persistable persistable)
		throws WTException
	{
		if (persistable == null)
			return false;
		// An object is valid only when it belongs to the same project plan as this import.
		return PersistenceHelper.isEquivalent(
			getProjectPlan(),
			Utils.getProjectPlan(persistable)
		);
	}

	// +++++++++++++
	// Save
	// +++++++++++++
	/**
	 * Saves the persistable, with values updated from this object, and returns it.
	 * If the <CODE>persistable</CODE> is not a valid persistent object
	 * then create it.
	 *
	 * @return the persistable, the value returned by
	 * <CODE>PersistenceHelper.manager.save(persistable)</CODE>
	 **/
	public final Persistable savePersistable()
		throws WTException, WTPropertyVetoException
	{
		if (Constants.SAVE_VERBOSE || Constants.TIMING_VERBOSE)
			System.out.println("Start Save: " + this + "[" + new Date() + "]");

		// getPersistable must run first so there is always something to update; it throws if
		// nothing can be found or created.
		persistable = getPersistable();

		if (Constants.SAVE_VERBOSE)
			System.out.println("  Update: " + persistable);
		persistable = updatePersistable(persistable);

		// The saved copy returned by save replaces the cache, because the object passed in may now
		// be out of date.
		persistable = PersistenceHelper.manager.save(persistable);

		if (Constants.SAVE_VERBOSE || Constants.TIMING_VERBOSE) {
			// This runs after the save, so the persistable is cached and getObjectIdentifier will
			// not return null here.
			String msg = "End Save:   " + this + "[" + new Date() + "]" +
			"[" + getObjectIdentifier().getId() + "]";

			System.out.println(msg);
		}

		return persistable;
	}
	/**
	 * Update a persistable with this object's values.
	 *
	 * @param persistable the existing persistable.
	 * @return the persistable.
	 **/
	protected abstract Persistable updatePersistable(Persistable persistable)
		throws WTException, WTPropertyVetoException;

	// +++++++++++++
	// Text Content
	// +++++++++++++
	private final Map map = new HashMap(MAP_INIT_CAPACITY);
	/**
	 * Gets the TEXT CONTENT of an element.
	 **/
	public String get(final String pathToElement)
	{
		return (String) map.get(pathToElement);
	}
	/**
	 * Sets the TEXT CONTENT of an element.
	 **/
	public String put(String pathToElement, String value)
	{
		// Null values are rejected, so get returning null always means the element is absent.
		if (value == null) throw new NullPointerException();
		return (String) map.put(pathToElement, value);
	}
	/**
	 * Does this object contain a TEXT CONTENT for the element?
	 **/
	public boolean containsKey(final String name)
	{
		return map.containsKey(name);
	}
	/**
	 * Keys are paths to text content elements.
	 **/
	public Set keySet()
	{
		return map.keySet();
	}
	/**
	 * Returns the map entries.
	 **/
	public Set entrySet()
	{
		return map.entrySet();
	}

	public String toString()
	{
		String name = get("Name");
		return
			Utils.getSubstringAfterLastPeriod(super.toString()) +
			(name != null ? "[" + name + "]" : "");
	}
	/**
	 * Calls <CODE>printImpl</CODE> in between new-lines and dashes.
	 **/
	public final void print()
	{
		System.out.println("-------------------------------------------");
		System.out.println(this.toString());
		printImpl();
		System.out.println("-------------------------------------------");
	}
	/**
	 * Prints all elements and content.
	 **/
	protected void printImpl()
	{
		Utils.printMap(map);
	}
	protected final void printUpdate(String element)
	{
		System.out.println("    setting "+element+": " + this.get(element));
	}
	protected final void printUpdate(String element, Object value)
	{
		System.out.println("    setting "+element+": " + this.get(element)+" ["+value+"]");
	}
	protected final void printNoUpdate(String element)
	{
		System.out.println("    skipping "+element+": " + this.get(element));
	}
	protected final void printNoUpdate(String element, String reason)
	{
		System.out.println("    skipping "+element+": " + this.get(element)+" ["+reason+"]");
	}
	protected final void printRollUp(String element)
	{
		System.out.println("    roll-up "+element);
	}
	protected final void printMsg(String message)
	{
		System.out.println("    "+message);
	}
}
