/*
 * Loads rows into a WTTableModel. It first finds the column classes, either from a supplied list
 * or from numbered properties under a column key looked up by tag, and builds each one as a
 * TableField through reflection. It then turns each input object into a row hash keyed by column
 * name, plus an "Id" reference string. When the rows are work items and pre-querying is on, it
 * first loads their activities, the processes that own them (walking up through nested blocks) and
 * their primary business objects in chunked batch queries, and hands these to each WorkListField
 * column so rows need no lookups of their own. TABLE_COLUMN is static and shared by every
 * instance; the display columns and locale belong to the instance and persist between loads.
 */
package wt.workflow;

import java.beans.PropertyVetoException;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.clients.beans.table.WTTableAction;
import wt.clients.beans.table.WTTableColumn;
import wt.clients.beans.table.WTTableModel;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.ReferenceFactory;
import wt.fc.WTObject;
import wt.fc.WTReference;
import wt.fc.delete.DeleteHelper;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospector;
import wt.log4j.LogR;
import wt.pds.WTResultSet;
import wt.query.ClassAttribute;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.ClassPathRepository;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;
import wt.vc.VersionForeignKey;
import wt.vc.VersionReference;
import wt.workflow.engine.WfActivity;
import wt.workflow.engine.WfBlock;
import wt.workflow.engine.WfContainerReference;
import wt.workflow.engine.WfProcess;
import wt.workflow.engine.WfVariable;
import wt.workflow.work.WorkItem;
import wt.workflow.worklist.PrimaryBusinessObject;
import wt.workflow.worklist.PrimaryBusinessObjectState;
import wt.workflow.worklist.PrimaryBusinessObjectType;
import wt.workflow.worklist.Team;
import wt.workflow.worklist.WorkflowProcessDeadline;
import wt.workflow.worklist.WorkflowProcessDescription;
import wt.workflow.worklist.WorkflowProcessName;
import wt.workflow.worklist.WorkflowProcessStart;

/**
 * Base class from which classes responsible for loading a WTTableModel
 * should be derived.
 * The column key is looked up in wt/clients/util/action.properties as
 * &lt;tag&gt;-column; the column classes are then read from the local properties
 * &lt;column key&gt;1, &lt;column key&gt;2, ... and must implement wt.workflow.TableField.
 */
public abstract class TableLoaderAction extends WTTableAction  implements Serializable{

	private static final String RESOURCE =
					"wt.workflow.work.workResource";
    /**
     * Properties resource in which a "<tag>-column" entry gives the key prefix that
     * getDisplayColumns reads the column class names under.
     */
    private static final String ACTION_RESOURCE =
					"wt/clients/util/action.properties";

	private static final String CLASSNAME =
					TableLoaderAction.class.getName();

	private static final String versionID	= "";
	private static final Logger logger	= 
					LogR.getLogger(CLASSNAME);

	/**
	 * Column key prefix for the current load. Because it is static, a load on any instance
	 * overwrites it for all of them, and it keeps its previous value (initially null) when a
	 * lookup fails.
	 */
	protected static String TABLE_COLUMN	= null;
    private static final ResourceBundle rb;
    private static Class cWFPROCESS;
	private static Class cWFACTIVITY;
    private static Class cWFBLOCK;
    private static ClassInfo ciWTREFERENCE;
    private static ClassInfo ciPERSISTABLE;
    /**
     * When true, LOB reads are switched off during the pre-queries and the process-variable
     * fallback in getPBOReference is not used; read from
     * wt.workflow.TableLoaderAction.disablelobs, default true.
     */
    private static boolean DISABLE_LOBS;
    /**
     * Enables both the batch pre-queries in loadTableItems and the passing of their results to
     * WorkListField columns in setupTableItem; read once from
     * wt.workflow.TableLoaderAction.preQuery, default true.
     */
    private static final boolean PRE_QUERY_PERSISTABLES;
    private static final boolean VERBOSE;
    /**
     * Column class names. Once set or read from properties the vector is kept, so later loads on
     * this instance reuse it rather than re-reading properties for a new tag.
     */
    private Vector displayColumns	= null;
	private Locale locale	= null;
    /**
     * Largest number of ids put into one IN-list query by the batch lookups; default 255, so 600
     * ids become queries of 255, 255 and 90.
     */
    private static int CHUNKSIZE;


	/**
	 * loadTableItems takes as input an enumeration of table objects, a WTTableModel,
	 * a tag, a vector of column class names, and a locale
	 *
	 * @param theEnumeration the objects that correspond to the rows of the table
	 * @param model a WTTableModel into which the table items are loaded
	 * @param theHeader the tag used to look up the column key
	 * @param theNames the column class names to display
	 * @param theLocale the locale for the columns
	 */
	public void loadTableItems(java.util.Enumeration theEnumeration, WTTableModel model, String theHeader,
							   java.util.Vector theNames, java.util.Locale theLocale) {
		// The names are stored first so that getDisplayColumns returns them instead of reading
		// properties; a null or empty vector falls back to the properties.
		setDisplayColumns(theNames);
		loadTableItems(theEnumeration, model, theHeader, theLocale);
	}

	/**
	 * loadTableItems takes as input an enumeration of table objects, a WTTableModel,
	 * a tag, and a locale
	 *
	 * @param theEnumeration the objects that correspond to the rows of the table
	 * @param model a WTTableModel into which the table items are loaded
	 * @param theTag the tag used to look up the column key
	 * @param theLocale the locale for the columns
	 */
	public void loadTableItems(Enumeration theEnumeration, WTTableModel model, String theTag,
							   Locale theLocale) {

		// The locale is stored on the instance and handed to each column field when it is created.
		setLocale(theLocale);
		loadTableItems(theEnumeration, model, theTag);
	}

	/**
	 * loadTableItems takes as input an enumeration of table objects, a WTTableModel,
	 * and a tag
	 *
	 * @param theEnumeration the objects that correspond to the rows of the table
	 * @param model a WTTableModel into which the table items are loaded
	 * @param theTag the tag used to look up the column key
	 */
	public void loadTableItems(Enumeration theEnumeration, WTTableModel model, String theTag) {
        boolean isFlag = false;
        boolean isPBR = false;
		// "Id" matches the key that setupTableItem fills with each row's reference string, so the
		// model can identify rows by reference.
		model.setItemIdentifier("Id");
		Vector methodVector = new Vector();
		String className	= null;
		WTTableColumn currentColumn	= null;

		try {
			WTProperties.getLocalProperties();
			int n	= 1;
			try {
				// Takes the first value of the "<tag>-column" entry. If the entry is missing, the
				// enumeration throws a RuntimeException; that and read failures are logged, and
				// TABLE_COLUMN keeps whatever it held before.
				TableLoaderAction.TABLE_COLUMN = (String) ClassPathRepository.getPropertiesMap(ACTION_RESOURCE)
						.values(theTag.concat("-column")).nextElement();
			}
			catch (IOException | RuntimeException cnfe) {
				logger.error("Whoops---Can't find the column key definition for "
							 + theTag.concat("-column"), cnfe);
			}

			// Use the display columns passed in, otherwise read them from the properties
			getDisplayColumns();

			// The column index n advances in the finally block for every entry, even for entries
			// that fail or are skipped, so entries A, B (not a TableField) and C get indices 1 and
			// 3.
			for (int index = 0; index < displayColumns.size(); index++) {
				try {
					className = (String) displayColumns.elementAt(index);

					Class c	= Class.forName(className);

					// If the column implements the TableField interface then
					//  add it as a column in the table.  If not, don't add it and continue
					//  processing.
					if (TableField.class.isAssignableFrom(c)) {
						// Each column's hash holds its reflected methods under their method names
						// and one field instance under "classInstance"; setupTableItem reuses that
						// single instance for every row.
						Hashtable methodsHash	= new Hashtable(6);
						// Do not make any changes to fields without modifying wt.workflow.TableField!!!
						//  If developers modify the interface, this code won't run correctly.


						// --------------------------------------------------------
						// Get 'getColumnName' method.
						// --------------------------------------------------------
						Method getColumn	= null;
						getColumn	= c.getMethod("getColumnName", (Class[]) null);
						methodsHash.put("getColumnName", getColumn);

						// --------------------------------------------------------
						// Get 'setContextObject' method and put into hashtable.
						// --------------------------------------------------------
						methodsHash.put("setContextObject", c.getMethod("setContextObject",
								Class.forName("wt.fc.WTObject")));

						// --------------------------------------------------------
						// Get 'setLocale' method and put into hashtable.
						// --------------------------------------------------------
						Method setLocale	= null;
						setLocale	= c.getMethod("setLocale", Class.forName("java.util.Locale"));
						methodsHash.put("setLocale", setLocale);

						// --------------------------------------------------------
						// Get 'getValue' method and put into hashtable.
						// --------------------------------------------------------
						methodsHash.put("getValue", c.getMethod("getValue", (Class[]) null));

						// --------------------------------------------------------
						// Create instance of TableField and put into hashtable.
						// --------------------------------------------------------
						Object tmpInstance	= c.newInstance();
						methodsHash.put("classInstance", tmpInstance);

						// --------------------------------------------------------
						// Get 'setActivity', 'setProcess' and 'setBusinessObject' methods
						//	and put them into hashtable if this field implements WorkListField.
						// --------------------------------------------------------
						if (Class.forName("wt.workflow.worklist.WorkListField").isAssignableFrom(c)) {
							//put activity into WorkListField
							methodsHash.put("setActivity",
											c.getMethod("setActivity", Class.forName(
											"wt.workflow.engine.WfActivity")));

							// isFlag requests the process pre-query when any WorkListField column
							// is one of these process-level fields.
							if (isFlag == false) {
								if ((c == Team.class) || (c == WorkflowProcessName.class)
								    || (c == WorkflowProcessDeadline.class)
								    || (c == WorkflowProcessStart.class)
								    || (c == WorkflowProcessDescription.class)) {
									isFlag	= true;
								}
							}
							methodsHash.put("setProcess",
											c.getMethod("setProcess", Class.forName(
											"wt.workflow.engine.WfProcess")));

							// isPBR requests the business-object pre-query and also sets isFlag,
							// because getPrimaryBusinessObjectMap works from the process map.
							if (isPBR == false) {
								if ((c == PrimaryBusinessObject.class) || (c == PrimaryBusinessObjectState.class)
								    || (c == PrimaryBusinessObjectType.class)) {
									isPBR	= true;
									isFlag	= true;
								}
							}
							methodsHash.put("setBusinessObject",
											c.getMethod("setBusinessObject", Class.forName(
											"wt.fc.WTObject")));
						}

						// --------------------------------------------------------
						// Put Hashtable of methods into Vector and add column to
						//  model.
						// --------------------------------------------------------
						methodVector.addElement(methodsHash);

						// setLocale runs before getColumnName is read, so the identifier, the
						// header and the display column all take the name after the field has its
						// locale. That same name is the key under which setupTableItem stores each
						// cell.
						currentColumn	= new WTTableColumn(n, 100);
						setLocale.invoke(tmpInstance, new Object[]{getLocale()});
						currentColumn.setIdentifier(getColumn.invoke(tmpInstance, (Object[]) null));
						currentColumn.setHeaderValue(getColumn.invoke(tmpInstance, (Object[]) null));
						model.addColumnDescription(currentColumn);
						model.addDisplayColumn((String) getColumn.invoke(tmpInstance, (Object[]) null));

					}
					else {
						// Warning -- column does not implement TableField--ignore it.
						logger.warn("Warning!  " + c + " does not implement wt.workflow.TableField");
					}

				}
				catch (ClassNotFoundException e) {
					// A failure for one column is logged and the loop moves on, so that column is
					// just absent from the table.
					logger.error("ClassNotFoundException for class definition: " + className
								 + ".  Stack trace follows: \n", e);
				}
				catch (NoSuchMethodException e) {
					logger.error("NoSuchMethodException for class definition: " + className
								 + ".  Stack trace follows: \n", e);
				}
				catch (IllegalAccessException e) {
					logger.error("IllegalAccessFoundException for class definition: " + className
								 + ".  Stack trace follows: \n", e);
				}
				catch (InvocationTargetException e) {
					logger.error("InvocationTargetException for class definition: " + className
								 + ".  Stack trace follows: \n", e);
				}
				catch (InstantiationException e) {
					logger.error("InstantiationException for class definition: " + className
								 + ".  Stack trace follows: \n", e);
				}
				finally {
					n++;
				}
			}
		}
		catch (PropertyVetoException ex) {
			// If the local properties cannot be read, including an IOException from
			// getDisplayColumns, no columns are set up, but the rows below are still loaded.
			logger.error("Unable to get WTProperties.getLocalProperties.  Stack trace follows: \n", ex);
		}
		catch (IOException ex1) {
			logger.error("Unable to get WTProperties.getLocalProperties.  Stack trace follows: \n", ex1);
		}


		// The enumeration is drained into a list so it can be walked twice: once by the
		// pre-queries and once to build the rows.
		Vector tmpList	= new Vector();
		WTObject tmpObject	= null;
		while (theEnumeration.hasMoreElements()) {
			tmpList.addElement(theEnumeration.nextElement());
		}

		WfProcess wfProcess = null;
		WTObject contextObject = null;
		WfActivity wfActivity = null;
		Hashtable activityMap = null;
		Hashtable processMap = null;
		Hashtable pboMap = null;
		// Pre-querying is decided from the first element only. getActivityMap casts every element
		// to WorkItem, so in that case the list must hold only work items.
		if (PRE_QUERY_PERSISTABLES && tmpList.size() > 0 &&
		    tmpList.firstElement() instanceof WorkItem) // prefill map with activities in one query
		{
			try {
                // LOB reads are disabled only while these batch queries run; the finally block
                // turns them back on whether or not the queries succeed.
                if (DISABLE_LOBS) WTResultSet.setLobsDisabled(true);
				activityMap = getActivityMap(tmpList);
				if (isFlag) {
					processMap = getProcessMap(activityMap); // prefill map with processes in one query
				}

				if (isPBR) {
					pboMap = getPrimaryBusinessObjectMap(processMap); // prefill map with primary business objects
				}

			}
			catch (WTException e) {
				// On a query failure the maps that were not reached stay null, and the affected
				// rows fall back to a null activity, process or business object.
				logger.error("TableLoaderAction.loadTableItems: unable to optimize worklist query", e);
			}
			finally {
                WTResultSet.setLobsDisabled(false);
			}
		}


		tmpList.elements();
		Object theWfProcess = null;
		Object curColumn = null;
		ReferenceFactory rf = new ReferenceFactory();
		Object objInstance = null;
		WTReference pboref = null;
        boolean debugEnabled = logger.isDebugEnabled();
		// Each element is cast to WTObject. The activity, process and business object are reset
		// for each row so values never carry over from the previous item.
		for (java.util.Enumeration fubarenum = tmpList.elements(); fubarenum.hasMoreElements();) {
			tmpObject = (WTObject) fubarenum.nextElement();


			WTObject busObject = null;
			wfProcess = null;
			wfActivity = null;
			// Look up activity and process if present (optimized version)
			if (PRE_QUERY_PERSISTABLES && tmpObject instanceof wt.workflow.work.WorkItem && activityMap != null) {
				ObjectReference ref = ((WorkItem) tmpObject).getSource();
				wfActivity = (WfActivity) activityMap.get(ref);
				WfContainerReference processRef = null;
				Object oo = null;
				if (wfActivity != null && processMap != null) {
					processRef = wfActivity.getParentProcessRef();
					oo = processMap.get(processRef);
				}
				if (oo != null) {
                    // A block found here is resolved to its parent process; if that lookup fails,
                    // the error is logged and wfProcess stays null.
                    if (oo instanceof WfBlock) {
						try {
						    wfProcess = ((WfBlock) oo).getParentProcess();
					}
					catch (WTException e) {
								    logger.error("", e);
						}
					} else {
						wfProcess = (WfProcess) oo;
					}
                    if (wfProcess != null) {
                        // When the process holds no business-object reference and LOBs are not
                        // disabled, the "primaryBusinessObject" process variable is read instead.
                        pboref = wfProcess.getBusinessObjectReference(rf);
                        if (pboref == null && !DISABLE_LOBS) {
                            try {
                                pboref = getPBOReference(wfProcess);
                            }
                            catch (WTException e) {
                                logger.error("", e);
                            }
                        }

                        if (pboref != null && pboMap != null) {
                            // getPrimaryBusinessObjectMap stores iterated objects under a
                            // VersionForeignKey and others under an ObjectIdentifier, so this
                            // lookup depends on getKey returning those same key types.
                            busObject = (WTObject) pboMap.get(pboref.getKey());
                            if (debugEnabled && busObject == null) {
                                logger.debug("TableLoaderAction.loadTableItems: null pbo " + pboref.getKey());
                            }
                        }
                        else {
                            if (debugEnabled) {
                                logger.debug("TableLoaderAction.loadTableItems: no pbo for "
                                             + ((WorkItem) tmpObject).getSource());
                            }
                        }
                    }
                    else {
                        if (debugEnabled) {
                            logger.debug("TableLoaderAction.loadTableItems: process null for activity "
                                         + wfActivity.getParentProcessRef());
                        }
					}
				}
                    else {
						if (debugEnabled) {
						if (wfActivity != null) {
							logger.debug("TableLoaderAction.loadTableItems: container null for activity "
                                         + wfActivity.getParentProcessRef());
						}
						else {
							logger.debug("TableLoaderAction.loadTableItems: null for activity for workitem "
										 + tmpObject);
							}
					}
				}
                if (debugEnabled) {
                    ObjectIdentifier oid_activity = (wfActivity == null) ? null : (ObjectIdentifier) PersistenceHelper.getObjectIdentifier(
                            wfActivity);
                    ObjectIdentifier oid_process = (wfProcess == null) ? null : (ObjectIdentifier) PersistenceHelper.getObjectIdentifier(
                            wfProcess);
                    ObjectIdentifier oid_businessobject = (busObject == null) ? null : (ObjectIdentifier) PersistenceHelper.getObjectIdentifier(
                            busObject);
                    logger.debug("TableLoaderAction.loadTableItems: myTableItem=" + tmpObject
								 + ", activity=" + oid_activity
								 + ", process=" + oid_process
								 + ", businessobject=" + oid_businessobject);
				}
			}


			// Rows that do not go through the optimized path pass null for all three, and
			// WorkListField columns receive those nulls through their setters.
			setupTableItem(tmpObject, model, methodVector, wfProcess, wfActivity, busObject);
		}

		// The model is refreshed once, after every row has been added.
		model.refreshModel();
	}

	/**
	 * setupTableItem adds a single row to the model for the given object
	 *
	 * @param myTableElement the object for which the row is created
	 * @param model the WTTableModel into which the table items are loaded
	 * @param methodVector contains <String, Method> hashes for each desired column
	 * @param wfProcess the pre-queried process, or null
	 * @param wfActivity the pre-queried activity, or null
	 * @param busObject the pre-queried primary business object, or null
	 */

	public void setupTableItem(WTObject myTableElement, WTTableModel model, java.util.Vector methodVector, WfProcess wfProcess, WfActivity wfActivity, WTObject busObject) {
		try {
			java.util.Hashtable myTableItem	= null;
			// Rows whose activity is marked for delete are left out of the table; no cell is
			// computed for them.
			if (DeleteHelper.isMarkedForDelete(wfActivity)) {
				if (logger.isDebugEnabled())
					logger.debug("TableLoaderAction.setupTableItem: skipping item from a marked-for-delete container. " + wfActivity.toString());
				return;
			}
			myTableItem = new java.util.Hashtable();
            // The reference string of the row object is the item id
			ReferenceFactory rf = new ReferenceFactory();
			// The reference string becomes the row's "Id" entry, which is the item identifier that
			// loadTableItems set on the model.
			String refstring = rf.getReferenceString(myTableElement);
			myTableItem.put("Id", refstring);

			Enumeration worker = methodVector.elements();
			Hashtable methodHash = null;
			Method columnName = null;
			Method getValue = null;
			Method setContext = null;
			// One args array is reused for every single-argument invoke, and its slot is
			// overwritten before each call.
			Object[] args = new Object[1];

			while (worker.hasMoreElements()) {
				methodHash = (Hashtable) worker.nextElement();

				setContext = (Method) methodHash.get("setContextObject");
				columnName = (Method) methodHash.get("getColumnName");
				getValue = (Method) methodHash.get("getValue");

				args[0] = myTableElement;
				// The context is set before the optional setters and before getValue, because each
				// field instance is shared across all rows and must be pointed at this row first.
				setContext.invoke(methodHash.get("classInstance"), args);

				// Pass the pre-queried activity, process and business object to the field
				if (PRE_QUERY_PERSISTABLES) {
					Method m = (Method) methodHash.get("setActivity");
					if (m != null) {
						args[0] = wfActivity;
						m.invoke(methodHash.get("classInstance"), args);
					}

                    m = (Method) methodHash.get("setProcess");
					if (m != null) {
						args[0] = wfProcess;
						m.invoke(methodHash.get("classInstance"), args);
					}

					m = (Method) methodHash.get("setBusinessObject");
					if (m != null) {
						args[0] = busObject;
						m.invoke(methodHash.get("classInstance"), args);
					}
				}
				// Hashtable rejects null keys and values, so a column whose name or value is null
				// throws here; the generic catch logs it and the whole row is dropped.
				myTableItem.put(columnName.invoke(methodHash.get("classInstance"), (Object[]) null), getValue.invoke(methodHash.get("classInstance"), (Object[]) null));
			}


			// The row is added only after every column has filled its cell.
			model.addItem(myTableItem);

		}			catch (InvocationTargetException ite) {
            // For reflective call failures, the exception thrown by the field itself is logged
            // rather than the wrapper; in either case the row is not added.
            logger.error("wt.workflow.TableLoaderAction.setupTableItem: ", ite.getTargetException());
        }
        catch (Exception ex) {
				logger.error("", ex);
			}
	}

	/**
	 * setDisplayColumns sets the column class names to display
	 */
	void setDisplayColumns(Vector theVectors) {
		displayColumns = theVectors;
	}

	/**
	 * getDisplayColumns returns the display columns if those were passed in, otherwise
	 * reads the local properties TABLE_COLUMN + 1, 2, ... into the display columns vector
	 */
	Vector getDisplayColumns() throws IOException {
		// A non-empty vector, whether passed in or read earlier, is returned unchanged, so the
		// properties are read again only while the vector is missing or empty.
		if (displayColumns != null && displayColumns.size() > 0) {
			return displayColumns;
		}

		WTProperties props = WTProperties.getLocalProperties();
		int i = 1;
		String columnString	= null;
		displayColumns = new Vector();
		// Reading stops at the first missing index: with keys <prefix>1, <prefix>2 and <prefix>4,
		// only two columns are read.
		while ((columnString = props.getProperty(TABLE_COLUMN + String.valueOf(i))) != null) {
			displayColumns.addElement(columnString);
			i++;
		}
		return displayColumns;
	}

	/**
	 * TableLoaderAction - the constructor of the class
	 */
	public TableLoaderAction(String pkg) {
		super(pkg);
	}

	/**
	 * setLocale is a self-explanatory set method
	 */
	void setLocale(Locale locale) {
		this.locale = locale;
	}

	/**
	 * getLocale is a self-explanatory get method; defaults to the context locale
	 */
	Locale getLocale() {
		// With no locale set, the locale of the current WTContext is stored and used from then on.
		if (locale == null) {
			setLocale(WTContext.getContext().getLocale());
		}
		return locale;
	}

	static {
		// The settings are read once per class load. Any failure, such as a missing resource
		// bundle or class, is rethrown as ExceptionInInitializerError, so the class cannot be used
		// at all.
		try {
				rb	= ResourceBundle.getBundle(RESOURCE, WTContext.getContext().getLocale());
			WTProperties props	= WTProperties.getLocalProperties();
            PRE_QUERY_PERSISTABLES = props.getProperty("wt.workflow.TableLoaderAction.preQuery", true);
            VERBOSE = props.getProperty("wt.workflow.TableLoaderAction.verbose", false);


			cWFPROCESS	= Class.forName("wt.workflow.engine.WfProcess");
			cWFACTIVITY	= Class.forName("wt.workflow.engine.WfActivity");
            cWFBLOCK	= Class.forName("wt.workflow.engine.WfBlock");
            ciWTREFERENCE = WTIntrospector.getClassInfo(WTReference.class);
            ciPERSISTABLE = WTIntrospector.getClassInfo(Persistable.class);
            CHUNKSIZE = props.getProperty("wt.workflow.TableLoaderAction.chunkSize", 255);
            DISABLE_LOBS = props.getProperty("wt.workflow.TableLoaderAction.disablelobs", true);
            // The verbose property forces this class's logger to DEBUG, which switches on every
            // debug branch guarded by isDebugEnabled.
            if (VERBOSE) {
                if (!logger.isDebugEnabled()) {
                    logger.setLevel(Level.DEBUG);
                }
            }

		}
		catch (Throwable t) {
			throw	new ExceptionInInitializerError(t);
		}
	}


    /**
     * Maps each activity's ObjectReference to its WfActivity for the work items' sources.
     * References are grouped by referenced class so each query targets one class, and the ids are
     * sent in CHUNKSIZE slices; for example, 300 ids of one class cost two queries, of 255 and 45.
     */
    private Hashtable getActivityMap(Vector v) throws WTException
	{
		Vector ro = new Vector();
		Hashtable activityhash = new Hashtable();
        Hashtable classhash = new Hashtable();
        logger.debug("TableLoaderAction.getActivityMap: enter");
		for (java.util.Enumeration fubarenum = v.elements(); fubarenum.hasMoreElements();)
		{
			WorkItem workitem = (WorkItem) fubarenum.nextElement();
			ObjectReference ref = workitem.getSource();
			// Only sources that have an object id are queried, so every idarray slot below gets
			// filled.
			if (ref != null) {
				ObjectIdentifier id = ref.getObjectId();
				if (ref != null && id != null) {
					ro.addElement(ref);
				}
			}
		}

		for (java.util.Enumeration enumeration = ro.elements(); enumeration.hasMoreElements();)
		{
            ObjectReference ref = (ObjectReference) enumeration.nextElement();
			if (ref != null) {
                Class theclass = ref.getReferencedClass();
                Vector theset = (Vector) classhash.get(theclass);
                if (theset == null) {
                    theset = new Vector();
                    classhash.put(theclass, theset);
                }
                theset.addElement(ref);
			}
		}

        for (java.util.Enumeration classenum = classhash.keys(); classenum.hasMoreElements();)
		{
			Class theclass = (Class) classenum.nextElement();
            Vector theset = (Vector) classhash.get(theclass);
            ObjectReference[] objarray = new ObjectReference[theset.size()];
            theset.copyInto(objarray);

            long[] idarray = new long[objarray.length];
            for (int i = 0; i < idarray.length; i++)
            {
                ObjectIdentifier ent = objarray[i].getObjectId();
                if (ent != null)
                {
                    idarray[i] = ent.getId();
                }
            }
            for (int i = 0; i < idarray.length; i += TableLoaderAction.CHUNKSIZE)
            {
                long[] subarray = new long[Math.min(TableLoaderAction.CHUNKSIZE, idarray.length - i)];
                for (int s = 0; s < subarray.length; s++) subarray[s] = idarray[i + s];
            QuerySpec spec = new QuerySpec();
                try
                {
                    spec.appendClassList(theclass, true);
                    spec.appendWhere(new SearchCondition(theclass,
                        "thePersistInfo.theObjectIdentifier.id", subarray));
                    // Descendant classes are excluded, so each query returns rows of exactly the
                    // grouped class.
                    spec.setDescendantQuery(false);
                }
                catch (WTPropertyVetoException _ex)
                {
                    throw new WTException(_ex);
                }
                QueryResult qr = PersistenceHelper.manager.find(spec);
            while (qr.hasMoreElements())
            {
                Persistable array[] = (Persistable[]) qr.nextElement();
                for (int j = 0; j < array.length; j++)
                {
                    if (array[j] instanceof WfActivity)
				{
                        WfActivity wfactivity = (WfActivity) array[j];
                    // Map keys are rebuilt from the loaded objects, so a later lookup by a work
                    // item's source reference depends on ObjectReference equality.
                    ObjectReference ref = ObjectReference.newObjectReference(wfactivity);
                    activityhash.put(ref, wfactivity);
                }
            }
        }
        }
        }

        // This second pass only warns about work items whose activity was not found; those rows
        // later get a null activity.
        for (java.util.Enumeration fubarenum = v.elements(); fubarenum.hasMoreElements();) {
			WorkItem workitem = (WorkItem) fubarenum.nextElement();
			ObjectReference ref = workitem.getSource();
            if (ref != null && (WfActivity) activityhash.get(ref) == null) {
                logger.warn("WARNING: couldn't find WfActivity: " + ref + ", for Workitem: " + workitem);
            }
        }
		return activityhash;
	}

    /**
     * Returns a map from container reference to the WfProcess that owns it. It covers both
     * processes that directly own activities and blocks whose requester chain ends at a process.
     */
    private Hashtable getProcessMap(Hashtable activityhash) throws WTException
	{
		Hashtable processhash = new Hashtable();

        Vector pv = new Vector();
        Vector bref = new Vector();

        logger.debug("TableLoaderAction.getProcessMap: " + " read parent process refs for activities ");
        java.util.Enumeration activityenum = activityhash.elements();
        boolean isDebugEnabled = logger.isDebugEnabled();
		while (activityenum.hasMoreElements())
		{
            WfActivity activity = (WfActivity) activityenum.nextElement();
            WfContainerReference activityref = activity.getParentProcessRef();
            if (activityref == null)
            {
                if (isDebugEnabled) logger.debug(
                                "TableLoaderAction.getProcessMap:   wfcontainerreference is null for WfActivity " +
                    PersistenceHelper.getObjectIdentifier(activity));
            }
            else
            {
                if (isDebugEnabled) logger.debug(
                                "TableLoaderAction.getProcessMap:   " +
                    PersistenceHelper.getObjectIdentifier(activity) + " " + activityref);
                    // Parent containers are split by class: processes go straight into pv, blocks
                    // need their requester chain walked first, and anything else only triggers a
                    // warning.
                    Class cp = activityref.getReferencedClass();
                if (cWFPROCESS.isAssignableFrom(cp))
                    pv.addElement(activityref);
                else if (cWFBLOCK.isAssignableFrom(cp))
                    bref.addElement(activityref);
                else
                    logger.warn("TableLoaderAction.getProcessMap: WARNING class is neither process nor block: " + cp);
            }
        }

        Hashtable blockhash = new Hashtable();
        Hashtable blockrequesterhash = new Hashtable();

        Hashtable processblockhash = new Hashtable();
        Hashtable blockrequesterlistmap = new Hashtable();
        if (bref.size() > 0)
        {
            // traverseBlocks loads every block on the chains, along with the activities that
            // requested them, into blockhash using batched queries, so the walk below needs no
            // further database access.
            blockhash = traverseBlocks(bref, blockhash);

            java.util.Enumeration enumeration = bref.elements();
            logger.debug("TableLoaderAction.getProcessMap: read requesterRefs for WfBlocks");
            isDebugEnabled = logger.isDebugEnabled();
            while (enumeration.hasMoreElements())
            {
                ObjectReference blockref = (ObjectReference) enumeration.nextElement();
                WfBlock wfblock = (WfBlock) blockhash.get(blockref);
                if (wfblock == null)
                {
                    if (isDebugEnabled) logger.debug(
                                    "TableLoaderAction.getProcessMap: no block for blockref " +
                        blockref);
                }
                else
                {
                    ObjectReference requesterref = wfblock.getRequesterRef();
                    Class cp = (requesterref == null) ? null : requesterref.getReferencedClass();
                    // Walks up through nested blocks and activities using the objects already in
                    // blockhash. The loop stops when the reference is a WfProcess or becomes
                    // null.
                    while (requesterref != null && !cWFPROCESS.isAssignableFrom(cp))
                    {
                        Object obj = blockhash.get(requesterref);
                        // requesterref is cleared first, so when the next link was not loaded the
                        // loop ends instead of repeating the same reference.
                        requesterref = null;
                        if (obj instanceof wt.workflow.engine.WfBlock)
                            requesterref = ((WfBlock) obj).getRequesterRef();
                        else
                        if (obj instanceof WfActivity)
                            requesterref = ((WfActivity) obj).getParentProcessRef();
                        cp = (requesterref == null) ? null : requesterref.getReferencedClass();

                        if (isDebugEnabled) logger.debug(
                                        "TableLoaderAction.getProcessMap:   nested block's requesterRef " +
                            requesterref);
                    }
                    if (requesterref == null)
                    {
                        if (isDebugEnabled) logger.debug(
                                        "TableLoaderAction.getProcessMap:   no requesterRef for block " +
                            blockref);
                        // A chain that never reaches a process leaves this block out of the
                        // result, so rows under it get no process.
                        continue;
                    }
                    if (cWFPROCESS.isAssignableFrom(cp))
                    {
                        // The contains check adds each process reference only once, even when
                        // several blocks lead to the same process.
                        if (!pv.contains(requesterref))
                            pv.addElement(requesterref);
                    }
                    else
                    {
                        if (isDebugEnabled) logger.debug(
                                        "TableLoaderAction.getProcessMap:   unexpected parent class found for block " +
                            cp);
				}
                    blockrequesterhash.put(blockref, requesterref);
                    // Block references are grouped by their owning process so that each loaded
                    // process can be registered under every one of its blocks.
                    Vector vv = (Vector) blockrequesterlistmap.get(requesterref);
                    if (vv == null)
                    {
				vv = new Vector();
                        blockrequesterlistmap.put(requesterref, vv);
                    }
                    vv.addElement(blockref);
                    if (isDebugEnabled) logger.debug(
                                    "TableLoaderAction.getProcessMap:   blockref " + blockref +
                        " requesterRef " + requesterref);
                }
			}
		}

        if (pv.size() > 0)
        {
            logger.debug("TableLoaderAction.getProcessMap: read wfprocess for blocks & activities");
            // All collected process references, whether direct or reached through blocks, are
            // loaded together in chunked queries.
            QueryResult qr = queryParentByClass(WfProcess.class, pv);
            isDebugEnabled = logger.isDebugEnabled();
			while (qr.hasMoreElements())
			{
                Persistable array[] = (Persistable[]) qr.nextElement();
                for (int i = 0; i < array.length; i++)
                {
                    if (array[i] instanceof WfProcess)
                    {
                        WfProcess wfprocess = (WfProcess) array[i];
                        ObjectReference ref = ObjectReference.newObjectReference(wfprocess);
                        Vector vv = (Vector) blockrequesterlistmap.get(ref);
                        if (vv != null)
                        {
                            java.util.Enumeration vb = vv.elements();
                            while (vb.hasMoreElements())
                            {
				ObjectReference v = (ObjectReference) vb.nextElement();
                                if (isDebugEnabled) logger.debug(
                                        "TableLoaderAction.getProcessMap:   blockref " + v +
                                    " for process " + ref);
                                WfBlock wf = (WfBlock) blockhash.get(v);
                                if (wf != null) {
                                    // Each block under this process gets a container key pointing
                                    // at the process; this is how an activity whose parent is a
                                    // block finds its process in loadTableItems.
                                    processblockhash.put(WfContainerReference.newWfContainerReference(wf), wfprocess);
                                }
                            }
                        }
                        processblockhash.put(WfContainerReference.newWfContainerReference(wfprocess), wfprocess);
                    }
                }

			}
		}
		return processblockhash;

    }

	/**
	 * Loads the blocks for refs, records each one in blockhash and follows its requester: a
	 * requester that is a block is queued for the next level, and any other is loaded as an
	 * activity whose parent block, if any, is also queued. The method recurses on the queued
	 * blocks one level at a time until none remain, filling and returning the same blockhash.
	 */
	private Hashtable traverseBlocks(Vector refs, Hashtable blockhash) throws WTException
	{
        Vector bv = new Vector();
        Vector activityref = new Vector();
		QueryResult qr = queryParentByClass(WfBlock.class, refs);
			while (qr.hasMoreElements())
			{
            Persistable array[] = (Persistable[]) qr.nextElement();
                for (int i = 0; i < array.length; i++)
                {
                    if (array[i] instanceof WfBlock)
                    {
                        WfBlock block = (WfBlock) array[i];
                        blockhash.put(ObjectReference.newObjectReference(block), block);
                        ObjectReference r = block.getRequesterRef();
                        if (r == null) {
                            logger.warn("TableLoaderAction.traverseBlocks: WARNING - null requester ref for WfBlock: " + block);
				}
				else
				{
                        Long rkey = new Long(r.getObjectId().getId());
                        // Only an exact WfBlock classname counts as a block here. Any other
                        // requester not already in blockhash is treated as an activity, and each
                        // requester must have a non-null object id.
                        if (r.getObjectId().getClassname().equals("wt.workflow.engine.WfBlock")){
                                bv.addElement(r);
                        } else {
                            if (blockhash.get(r) == null) {
                        activityref.addElement(r);
				}
                        }
                    }
                }
            }
        }

        if (activityref.size() > 0) {
            qr = queryParentByClass(WfActivity.class, activityref);
            while (qr.hasMoreElements()) {
                Persistable[] array = (Persistable[]) qr.nextElement();
                for (int i = 0; i < array.length; i++) {
                    if (array[i] instanceof WfActivity) {
                        WfActivity wfa = (WfActivity) array[i];
                        // Loaded activities go into the same blockhash, so getProcessMap can walk
                        // through them to their parent process reference.
                        blockhash.put(ObjectReference.newObjectReference(wfa), wfa);
                        ObjectReference ref = wfa.getParentProcessRef();

                        if (ref == null) {
                            logger.warn(
                                    "TableLoaderAction.traverseBlocks: WARNING - null requester ref for WfActivity: " +
                                    wfa);
                        } else {
                            if (ref.getObjectId().getClassname().equals(
                                        "wt.workflow.engine.WfBlock")) {
                                bv.addElement(ref);
					}
				}
			}
		}
            }
        }

        // Recursion stops once a level yields no requester or parent that is a block.
        if (bv.size() > 0)
            blockhash = traverseBlocks(bv, blockhash);
        return blockhash;
	}

    /**
     * Loads objects of theclass by the object ids of the references in v, in CHUNKSIZE slices, and
     * appends every slice to one QueryResult. Each reference must have a non-null object id; an
     * empty vector gives an empty result without running a query.
     */
    private QueryResult queryParentByClass(Class theclass, Vector v) throws WTException, QueryException {
        QueryResult qr = new QueryResult();
        long[] idarray = new long[v.size()];
        int idx = 0;
        for (java.util.Enumeration enumeration = v.elements(); enumeration.hasMoreElements();) {
            ObjectReference ref = (ObjectReference)enumeration.nextElement();
                    long nextid = ref.getObjectId().getId();
                idarray[idx++] = nextid;
		}
            for (int i = 0; i < idarray.length; i += TableLoaderAction.CHUNKSIZE) {
                long[] subarray = new long[Math.min(TableLoaderAction.CHUNKSIZE, idarray.length - i)];
                for (int s = 0; s < subarray.length; s++)
                    subarray[s] = idarray[i + s];
		QuerySpec spec = new QuerySpec();		
                spec.appendClassList(theclass, true);
                spec.appendWhere(
                        new SearchCondition(theclass,
                            "thePersistInfo.theObjectIdentifier.id", subarray));
                qr.append(PersistenceHelper.manager.find(spec).getObjectVectorIfc());
			}
        return qr;
	}

	/**
	 * Gathers the business-object references of the processes in processhash, groups them by
	 * referenced class and loads them in chunked queries. A process can appear under several
	 * container keys, so its reference may be collected more than once.
	 */
	private Hashtable getPrimaryBusinessObjectMap(Hashtable processhash) throws WTException
	{
		Hashtable pbohash = new Hashtable();

        ReferenceFactory rf = new ReferenceFactory();
        Vector rv = new Vector();
        Hashtable classref = new Hashtable();
		WTReference pboref = null;
        for (java.util.Enumeration enumeration = processhash.elements();enumeration.hasMoreElements();){
			Object obj = enumeration.nextElement();
            if (!(obj instanceof WfProcess))
				continue;
            WfProcess wfprocess = (WfProcess) obj;

			pboref = wfprocess.getBusinessObjectReference(rf);
			//  Not all Processes have Primary Business Objects associated with them,
			//  so the reference may be null

            if (pboref == null && !DISABLE_LOBS) {
                pboref = getPBOReference(wfprocess);
            }

            if (pboref == null) {
                boolean isDebugEnabled = logger.isDebugEnabled();
				if (isDebugEnabled) {
                    logger.debug("getPrimaryBusinessObjectMap: null wtreference for process " +
                                 wfprocess);
                }
                continue;
			}
            Class cp = pboref.getReferencedClass();
            Vector theset = (Vector) classref.get(cp);
            if (theset == null) {
            theset = new Vector();
                classref.put(cp, theset);
        }
            theset.addElement(pboref);
        }
        boolean isDebugEnabled = logger.isDebugEnabled();
        for (java.util.Enumeration classenum = classref.keys();
             classenum.hasMoreElements();) {
            Class theclass = (Class) classenum.nextElement();
            Vector theset = (Vector) classref.get(theclass);
            WTReference[] objarray = new WTReference[theset.size()];
            theset.copyInto(objarray);
            for (int i = 0; i < objarray.length;
                 i += TableLoaderAction.CHUNKSIZE) {
                long[] subarray = new long[Math.min(TableLoaderAction.CHUNKSIZE, objarray.length - i)];
                long[] idarray = new long[subarray.length];
                // A chunk is treated as versioned as soon as any of its references is a
                // VersionReference. The branch-id attribute and the latest-iteration condition
                // then apply to the whole chunk, so only the latest iteration of each version
                // comes back.
                boolean isVersioned = false;
                for (int s = 0; s < subarray.length; s++) {
                    if (objarray[i + s] instanceof VersionReference) {
                        idarray[s] = ((VersionForeignKey)objarray[i + s].getKey()).getBranchId();
                        isVersioned = true;
                    } else {
                        idarray[s] = ((ObjectIdentifier)objarray[i + s].getKey()).getId();
                    }
                    subarray[s] = idarray[s];
                }
                String attr = (isVersioned) ? "iterationInfo.branchId" : "thePersistInfo.theObjectIdentifier.id";
                QuerySpec spec = new QuerySpec();
                spec.appendClassList(theclass, true);
                spec.appendWhere(new SearchCondition(theclass, attr, subarray));
                if (isVersioned) {
                    spec.appendAnd();
                    spec.appendWhere(new SearchCondition(new ClassAttribute(theclass,"iterationInfo.latest"),"TRUE", null));
                }
                QueryResult qr = PersistenceHelper.manager.find(spec);
                while (qr.hasMoreElements()) {
                    Persistable array[] = (Persistable[]) qr.nextElement();
                    for (int j = 0; j < array.length; j++) {
                        Persistable obj = array[j];
                        // Iterated objects are keyed by class and branch, and all others by object
                        // identifier; loadTableItems looks them up by the reference's getKey.
                        if (obj instanceof Iterated) {
                            VersionForeignKey vfk = VersionForeignKey.newVersionForeignKey(theclass, ((Iterated) obj).getBranchIdentifier());
                            pbohash.put(vfk, obj);
                            if (isDebugEnabled) {
                                String vr = vfk.getConceptualClassname() + ":" + vfk.getBranchId();
                                logger.debug("TableLoaderAction.getPrimaryBusinessObjectMap: add vr=" + vr);
                            }
                        } else {
                            ObjectIdentifier oid = (ObjectIdentifier) PersistenceHelper.getObjectIdentifier(obj);
                            pbohash.put(oid, obj);
                            if (isDebugEnabled) {
                                logger.debug("TableLoaderAction.getPrimaryBusinessObjectMap: add oid=" + oid);
                            }
                        }
                    }
                }
            }
        }
        return pbohash;
	}

    /**
     * Fallback for a process that holds no business-object reference. It reads the
     * "primaryBusinessObject" context variable and, if the variable's declared type is a
     * WTReference or Persistable class, turns its value, which is cast to a reference string, into
     * a reference through ReferenceFactory. It returns null when the variable or its class info is
     * missing or the type is neither.
     */
    private static WTReference getPBOReference(WfProcess wfprocess) throws WTException {
        WTReference pboref = null;

        WfVariable pbo_wfvar = wfprocess.getContext().getVariable("primaryBusinessObject");
        if (pbo_wfvar == null) {
            return null;
        }

        ReferenceFactory rf = new ReferenceFactory();

        ObjectIdentifier oid = null;
        ClassInfo ci = WTIntrospector.getClassInfo(pbo_wfvar.getTypeName());
        if (ci == null) {
            logger.info("getPrimaryBusinessObjectMap null classinfo for wfvariable " +
                         pbo_wfvar);
            return null;
        }
        if (ciWTREFERENCE.isSuperclassOf(ci))
            pboref = rf.getReference((String) pbo_wfvar.getValueObject());
        if (ciPERSISTABLE.isSuperclassOf(ci))
            pboref = rf.getReference((String) pbo_wfvar.getValueObject());
        return pboref;
    }
 }
