/*
 * Provides static helpers for view and markup objects. They build a viewing URL from a configured
 * base, check markup locks against the session principal, and find the newest clash report of a
 * document. They also build database queries that pair each clash markup with its most recently
 * created link to a clash report. Two nested enums map stored integer codes to interference
 * statuses and pair each status with a currently-detected flag, giving localized labels, tooltips
 * and icon paths. A static initializer reads local properties and fails class initialization if
 * the view URL property is absent, so every static member depends on it succeeding. The class is
 * Externalizable, writing only a version number and accepting the current or one older version on
 * read.
 */
package wt.viewmarkup;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import wt.doc.WTDocument;
import wt.epm.EPMDocument;
import wt.fc.EvolvableHelper;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.ReferenceFactory;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedMap;
import wt.locks.LockHelper;
import wt.org.WTPrincipal;
import wt.part.WTPart;
import wt.pds.PDSObjectInput;
import wt.query.ClassAttribute;
import wt.query.ColumnExpression;
import wt.query.QuerySpec;
import wt.query.SQLFunction;
import wt.query.SearchCondition;
import wt.query.SubSelectExpression;
import wt.query.TableColumn;
import wt.services.ServiceFactory;
import wt.session.SessionMgr;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.wvs.VisualizationHelperFactory;

/**
 * Instances hold no fields, so the externalized form is a single version long.
 */
public class ViewMarkUpHelper implements Externalizable
{

	private static final String        RESOURCE      = "wt.viewmarkup.viewmarkupResource";
	private static final String        CLASSNAME     = ViewMarkUpHelper.class.getName();

	/**
	 * Looked up once when the class initializes; getLatestInterferenceReport and
	 * isLatestInterferenceReport both go through this service.
	 */
	public static final ViewMarkUpService service       = ServiceFactory.getService(ViewMarkUpService.class);

	static final long                  serialVersionUID = 1L;

	/**
	 * Written as the whole externalized form and compared on read, so changing it makes previously
	 * stored streams fail unless readOldVersion accepts them.
	 */
	public static final long           EXTERNALIZATION_VERSION_UID         = 957977401221134810L;
	/**
	 * The one older stream version readOldVersion accepts; any other unknown version is rejected
	 * with InvalidClassException.
	 */
	protected static final long        OLD_FORMAT_VERSION_UID              = -6872472475371097770L;

	/**
	 * Set from wt.viewmarkup.verbose in the static initializer, defaulting to false when the
	 * property is absent.
	 */
	private static boolean                             VERBOSE = false;
	/**
	 * Base prefix used by launchViewableURL; it is null only until the static initializer runs,
	 * which throws when the property is missing.
	 */
	private static String							   ViewURLProperty = null;

	public static final String VIEWMARKUP_DERIVED_FROM_REF = "viewMarkUpDerivedFromRef";
	public static final String VIEWMARKUP_REPRESENTABLE = "viewMarkUpRepresentable";
	public static final String VIEWMARKUP_NO_DUPLICATE_CHECK = "viewMarkUpNoDuplicateCheck";
	public static final String VIEWMARKUP_NO_STORE_MARKUP_FLAG = "viewMarkUpNoStoreMarkUpFlag";

	/**
	 * Row positions that match the outer queries built below, which append
	 * LifeCycleManagedWtMarkUp first and ClashToClashReportLink second as selected classes.
	 */
	public static final int CLASH_RESULT_INDEX = 0;
	public static final int CLASH_LINK_RESULT_INDEX = 1;

	public static final String CLASH_STATUS_ICON_NEW = "clash_status_new.png";
	public static final String CLASH_STATUS_ICON_EXISTING = "clash_status_existing.png";
	public static final String CLASH_STATUS_ICON_MODIFIED_BOTH = "clash_status_modified.png";
	public static final String CLASH_STATUS_ICON_MODIFIED_PART = "clash_status_modified_part.png";
	public static final String CLASH_STATUS_ICON_MODIFIED_LOCATION = "clash_status_modified_location.png";
	public static final String CLASH_STATUS_ICON_NEW_EXTANT = "clash_status_new_extant.png";
	public static final String CLASH_STATUS_ICON_EXISTING_EXTANT = "clash_status_existing_extant.png";
	public static final String CLASH_STATUS_ICON_MODIFIED_BOTH_EXTANT = "clash_status_modified_extant.png";
	public static final String CLASH_STATUS_ICON_MODIFIED_PART_EXTANT = "clash_status_modified_part_extant.png";
	public static final String CLASH_STATUS_ICON_MODIFIED_LOCATION_EXTANT = "clash_status_modified_location_extant.png";

	/**
	 * Each constant pairs an InterferenceStatus with a currently-detected flag and a distinct
	 * ordering from 1 to 10. The five constants flagged true take 1 to 5 and the five flagged
	 * false take 6 to 10, so sorting by ordering puts the flagged ones first.
	 */
	public static enum InterferenceStatusAndCurrentlyBeingDetected
	{
		NEW("wt.viewmarkup.viewmarkupResource","NEW_INTERFERENCE","NEW_INTERFERENCE_TOOLTIP", CLASH_STATUS_ICON_NEW, 6, InterferenceStatus.NEW, false),
		EXISTING("wt.viewmarkup.viewmarkupResource","EXISTING_INTERFERENCE","EXISTING_INTERFERENCE_TOOLTIP", CLASH_STATUS_ICON_EXISTING, 7, InterferenceStatus.EXISTING, false),
		MODIFIED_PART("wt.viewmarkup.viewmarkupResource","MODIFIED_PART_INTERFERENCE","MODIFIED_PART_INTERFERENCE_TOOLTIP", CLASH_STATUS_ICON_MODIFIED_PART, 8, InterferenceStatus.MODIFIED_PART, false),
		MODIFIED_LOCATION("wt.viewmarkup.viewmarkupResource","MODIFIED_LOCATION_INTERFERENCE","MODIFIED_LOCATION_INTERFERENCE_TOOLTIP", CLASH_STATUS_ICON_MODIFIED_LOCATION, 9, InterferenceStatus.MODIFIED_LOCATION, false),
		MODIFIED("wt.viewmarkup.viewmarkupResource","MODIFIED_INTERFERENCE","MODIFIED_INTERFERENCE_TOOLTIP", CLASH_STATUS_ICON_MODIFIED_BOTH, 10, InterferenceStatus.MODIFIED, false),
		NEW_EXTANT("wt.viewmarkup.viewmarkupResource","NEW_INTERFERENCE_EXTANT","NEW_INTERFERENCE_TOOLTIP_EXTANT", CLASH_STATUS_ICON_NEW_EXTANT, 1, InterferenceStatus.NEW, true),
		EXISTING_EXTANT("wt.viewmarkup.viewmarkupResource","EXISTING_INTERFERENCE_EXTANT","EXISTING_INTERFERENCE_TOOLTIP_EXTANT", CLASH_STATUS_ICON_EXISTING_EXTANT, 2, InterferenceStatus.EXISTING, true),
		MODIFIED_PART_EXTANT("wt.viewmarkup.viewmarkupResource","MODIFIED_PART_INTERFERENCE_EXTANT","MODIFIED_PART_INTERFERENCE_TOOLTIP_EXTANT", CLASH_STATUS_ICON_MODIFIED_PART_EXTANT, 3, InterferenceStatus.MODIFIED_PART, true),
		MODIFIED_LOCATION_EXTANT("wt.viewmarkup.viewmarkupResource","MODIFIED_LOCATION_INTERFERENCE_EXTANT","MODIFIED_LOCATION_INTERFERENCE_TOOLTIP_EXTANT", CLASH_STATUS_ICON_MODIFIED_LOCATION_EXTANT, 4, InterferenceStatus.MODIFIED_LOCATION, true),
		MODIFIED_EXTANT("wt.viewmarkup.viewmarkupResource","MODIFIED_INTERFERENCE_EXTANT","MODIFIED_INTERFERENCE_TOOLTIP_EXTANT", CLASH_STATUS_ICON_MODIFIED_BOTH_EXTANT, 5, InterferenceStatus.MODIFIED, true);

		private static final String SEP = "/";
		private String resourceBundle;
		private String statusKey;
		private String toolTipKey;
		/**
		 * The same value for every constant; no constructor argument sets it.
		 */
		private String componentName = "status";
		private String icon;
		/**
		 * Held as Integer, and getInstance(int) compares it through intValue so boxed identity
		 * plays no part.
		 */
		private Integer order;
		private InterferenceStatus interferenceStatus;
		private boolean isCurrentBeingDetected;
		/**
		 * Filled by the static block below. Enum constants are constructed before that block runs,
		 * but getIconPath reads this field only when called, so it sees the final value.
		 */
		private static String mIconDirectory = "";

		static
		{
			// Strips at most one leading separator, then always appends one, so "/a/b" becomes
			// "a/b/". A directory that already ends in the separator would end in two.
			mIconDirectory = new VisualizationHelperFactory().getVisHelper().getWvsIconDirectory();
			if (mIconDirectory.startsWith(SEP))
			{
				mIconDirectory = mIconDirectory.substring(SEP.length(), mIconDirectory.length());
			}
			mIconDirectory += SEP;
		}

		/**
		 * Every constant passes the same resource bundle name; only the keys, icon, ordering,
		 * status and flag differ.
		 */
		InterferenceStatusAndCurrentlyBeingDetected(String resourceBundle, String statusKey, String toolTipKey, String icon, int ordering, InterferenceStatus interferenceStatus, boolean isCurrentBeingDetected)
		{
			this.resourceBundle = resourceBundle;
			this.statusKey = statusKey;
			this.toolTipKey = toolTipKey;
			this.icon = icon;
			this.order = ordering;
			this.interferenceStatus = interferenceStatus;
			this.isCurrentBeingDetected = isCurrentBeingDetected;
		}

		/**
		 * Scans values in declaration order and returns the constant whose ordering equals the
		 * argument, or null when none does. For example, 3 gives MODIFIED_PART_EXTANT, 8 gives
		 * MODIFIED_PART, and 0 or 11 give null.
		 */
		public static InterferenceStatusAndCurrentlyBeingDetected getInstance(int ordering)
		{
			InterferenceStatusAndCurrentlyBeingDetected statusAndCurrentlyBeingDetected = null;
			for (InterferenceStatusAndCurrentlyBeingDetected item : InterferenceStatusAndCurrentlyBeingDetected.values())
			{
				if (item.getOrdering().intValue() == ordering)
				{
					statusAndCurrentlyBeingDetected = item;
					break;
				}
			}
			return statusAndCurrentlyBeingDetected;
		}

		/**
		 * Both the status code and the flag must match. For example, (5, false) gives MODIFIED and
		 * (5, true) gives MODIFIED_EXTANT, while -2 (NOT_SET) has no paired constant and yields
		 * null.
		 */
		public static InterferenceStatusAndCurrentlyBeingDetected getInstance(int status, boolean isCurrentBeingDetected)
		{
			InterferenceStatusAndCurrentlyBeingDetected statusAndCurrentlyBeingDetected = null;
			for (InterferenceStatusAndCurrentlyBeingDetected item : InterferenceStatusAndCurrentlyBeingDetected.values())
			{
				if (item.getInterferenceStatus().getValue() == status && item.isCurrentlyDetected() == isCurrentBeingDetected)
				{
					statusAndCurrentlyBeingDetected = item;
					break;
				}
			}
			return statusAndCurrentlyBeingDetected;
		}

		/**
		 * Resolves statusKey in the constant's bundle for the given locale with no insert
		 * arguments; getLocalizedToolTip does the same with toolTipKey.
		 */
		public String getLocalizedStatus(Locale locale)
		{
			return WTMessage.getLocalizedMessage(resourceBundle, statusKey, null, locale);
		}

		public String getLocalizedToolTip(Locale locale)
		{
			return WTMessage.getLocalizedMessage(resourceBundle, toolTipKey, null, locale);
		}

		public String getComponentName()
		{
			return componentName;
		};

		/**
		 * Returns a relative path made of the trimmed icon directory plus the icon file name, e.g.
		 * "a/b/" followed by "clash_status_new.png".
		 */
		public String getIconPath()
		{
			return mIconDirectory + icon;
		}

		public Integer getOrdering()
		{
			return order;
		}

		public InterferenceStatus getInterferenceStatus()
		{
			return interferenceStatus;
		}

		public boolean isCurrentlyDetected()
		{
			return isCurrentBeingDetected;
		}
	}

	/**
	 * Integer codes for interference statuses. NOT_SET (-2) is the only code with no display
	 * constant in the enum above.
	 */
	public static enum InterferenceStatus
	{
		NOT_SET(-2), NEW(1), EXISTING(2), MODIFIED_PART(3), MODIFIED_LOCATION(4), MODIFIED(5);

		private final int value;

		private InterferenceStatus(int value)
		{
			this.value = value;
		}

		public int getValue()
		{
			return value;
		}

		/**
		 * Linear scan; returns null for any code that matches no constant, e.g. 0 or 6.
		 */
		public static InterferenceStatus getInstance(int interferenceStatus)
		{
			InterferenceStatus status = null;
			for (InterferenceStatus item : InterferenceStatus.values())
			{
				if (item.getValue() == interferenceStatus)
				{
					status = item;
					break;
				}
			}
			return status;
		}
	}

   /**
    * Runs once when the class is first initialized. Any failure, including a missing view URL, is
    * rethrown as ExceptionInInitializerError, so the class cannot be initialized and later uses of
    * it fail as well.
    */
   static
   {
	   try {
		   WTProperties localProperties = WTProperties.getLocalProperties();
		   VERBOSE = localProperties.getProperty("wt.viewmarkup.verbose", false);
		   ViewURLProperty = localProperties.getProperty("wt.viewmarkup.ViewURL",(String)null );
		   // The explicit throw turns an absent property into an initialization failure rather
		   // than leaving a null prefix for launchViewableURL to concatenate.
		   if( ViewURLProperty == null ) throw new WTException( "Property wt.viewmarkup.ViewURL not set!  ERROR!" );
	   } catch (Throwable e) {
		   System.err.println("Error initializing " + ViewableActionDelegate.class.getName());
		   e.printStackTrace( System.err );
		   throw new ExceptionInInitializerError(e);
	   }
   }

   /**
    * Only the version number is written, because there is no instance state to save.
    */
   public void writeExternal(ObjectOutput output) throws IOException
   {
      output.writeLong(EXTERNALIZATION_VERSION_UID);
   }

   /**
    * Reads the version long and lets readVersion accept or reject it; nothing further is read,
    * which matches writeExternal.
    */
   public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
   {
      readVersion(this, input, input.readLong(), false, false);
   }

   /**
    * The current version returns straight away. Any other version goes to readOldVersion, which
    * either accepts it or throws, and the rewrite request below is reached only after acceptance.
    */
   protected boolean readVersion(ViewMarkUpHelper helper, ObjectInput input, long externalizationVersion, boolean isExternalizc, boolean obeyExternalizabl_EVO) throws IOException, ClassNotFoundException
   {
      if(externalizationVersion == EXTERNALIZATION_VERSION_UID)
      {
         return readVersion957977401221134810L(input, externalizationVersion, obeyExternalizabl_EVO);
      }
      boolean hasSuperclassDataBeenRetrieved = readOldVersion(input, externalizationVersion, isExternalizc, obeyExternalizabl_EVO);
      // Objects read in an older format from the datastore are flagged to be written back in the current one
      if(input instanceof PDSObjectInput) EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
      return hasSuperclassDataBeenRetrieved;
   }
   
   private boolean readOldVersion(ObjectInput input, long externalizationVersion, boolean isExternalizc, boolean obeyExternalizabl_EVO) throws IOException, ClassNotFoundException
   {
      // Returns true only for the one old version; every other value falls through to the
      // InvalidClassException, which reports both the stream's and the local version numbers.
      boolean hasBeenRetrieved = true;
      if(externalizationVersion == OLD_FORMAT_VERSION_UID)
         return hasBeenRetrieved;
		throw new InvalidClassException(CLASSNAME, (new StringBuilder()).append("Local class not compatible: stream classdesc externalizationVersionUID=").append(externalizationVersion).append(" local class externalizationVersionUID=").append(EXTERNALIZATION_VERSION_UID).toString());
   }
   /**
	 * Builds the URL for viewing the given viewable from the configured
	 * wt.viewmarkup.ViewURL property and the viewable's reference string.
	 * 
	 * @return The URL to be viewed
	 *  
	 * @exception WTException
	 *                If the resulting URL is malformed
	 */
	public static URL launchViewableURL(Viewable viewable) throws WTException
	{
		Properties props = new Properties();
		ReferenceFactory rf = new ReferenceFactory();
		// The viewable's reference string is appended directly to the configured prefix with no
		// separator, so the property must end exactly where the reference string should begin.
		String refStringView = rf.getReferenceString(viewable);

		String urlString=ViewMarkUpHelper.ViewURLProperty + refStringView;
		URL retUrl;
		try {
			// A prefix that does not form a valid URL surfaces here as MalformedURLException and
			// is wrapped in WTException.
			retUrl = new URL(urlString);
		} catch (MalformedURLException me)
		{
			throw new WTException(me);
		}
		return retUrl;
    }
	
	public static URL launchMarkUpURL(MarkUp markUp) throws WTException
	{

		return null;
	}
	
      
	 public static boolean locked(MarkUp markUp) throws WTException
	 {
		// Delegates straight to LockHelper for the markup's lock state.
		return LockHelper.isLocked(markUp);
		
	 }
	 
	 public static boolean lockedByMe(MarkUp markUp) throws WTException
	 {
		 // Compares the locker's name with the session principal's name, so any two principals
		 // with equal names are treated as the same.
		 if (LockHelper.getLocker(markUp).getName().equals(SessionMgr.getPrincipal().getName()))
			 return true;
		 else 
			 return false;

		 
	 }
	 
   /**
    * The current format stores nothing after the version long, so nothing is read and true is
    * returned.
    */
   private boolean readVersion957977401221134810L(ObjectInput input, long externalizationVersion, boolean obeyExternalizabl_EVO)
		 throws IOException, ClassNotFoundException
   {
	   boolean hasBeenRetriever = true;
	   return hasBeenRetriever;
   }
   /**
    * Walks every list in the map returned for CLASH_REPORT markups and keeps the one with the
    * greatest create timestamp. It returns null when the map is null or empty. Each listed object
    * must be a LifeCycleManagedWtMarkUp or the cast fails.
    */
   public static WTMarkUp getLatestInterferenceReport(WTDocument document) throws WTException {
		WTMarkUp id = null;
		LifeCycleManagedWtMarkUp reportToReturn = null;
		WTKeyedMap map = service.getMarkUps(document, MarkUpType.CLASH_REPORT, false);
		if(map != null && map.size() > 0) {
			Iterator entries = map.entrySet().iterator();
			while(entries.hasNext()) {
				Map.Entry thisEntry = (Map.Entry)entries.next();
				WTArrayList list = (WTArrayList)thisEntry.getValue();
				Iterator listEntries = list.persistableIterator();
				while(listEntries.hasNext()) {
					LifeCycleManagedWtMarkUp thisMarkUp = (LifeCycleManagedWtMarkUp)listEntries.next();
					// The comparison is strictly later, so on equal timestamps the first report
					// met is kept; with reports stamped t1, t2, t2, the first t2 report is
					// returned.
					if(reportToReturn == null || reportToReturn.getCreateTimestamp().compareTo(thisMarkUp.getCreateTimestamp()) < 0) {
						reportToReturn = thisMarkUp;
					}
				}
			}	
		}
		return reportToReturn;
	
	}
	public static boolean isLatestInterferenceReport(LifeCycleManagedWtMarkUp markUp) throws WTException {
		boolean isLatest = false;
		// The markup's viewable must be a WTDocument for this cast to succeed.
		WTMarkUp latestInterferenceReport = getLatestInterferenceReport((WTDocument) service.getViewable(markUp));
		// Timestamps are compared rather than identity, so a markup that shares the newest create
		// timestamp with a different report also counts as latest.
		if (((LifeCycleManagedWtMarkUp)latestInterferenceReport).getCreateTimestamp().equals(markUp.getCreateTimestamp()))
			isLatest = true;
		return isLatest;

	}
	/**
	 * @param collection - a WTCollection containing the LifeCycleManagedWtMarkUps to look up
	 * @return QuerySpec, or null if the collection holds no LifeCycleManagedWtMarkUps
	 */
	public static QuerySpec buildLatestAssociatedClashToClashReportLinksQuerySpec(WTCollection collection) throws WTException {
		// Builds a two-level query. The inner select groups ClashToClashReportLink rows by role A
		// id and takes the maximum createStamp as MAXCREATE. The outer select joins
		// LifeCycleManagedWtMarkUp, the link and that subselect, so each row is a markup with its
		// newest link. Here the inner select counts only links whose role B is one of the given
		// markups.
		QuerySpec query = null;
		int clashToClashReportLinkClassIndex = 0;
		int markUpIndex = 0;
		int linkIndex = 0;
		
		// Extract out the LifeCycleManagedWtMarkUps
		WTCollection markUpsCollection = collection.subCollection(LifeCycleManagedWtMarkUp.class, true);
		
		// When nothing qualifies, no query is built and null is returned, so callers must check
		// for null before executing.
		if(!markUpsCollection.isEmpty())
		{
			try
			{
				//Build inner subselect
				QuerySpec inlineQuery = new QuerySpec();
				// Separate alias prefixes for the inner and outer queries keep their table aliases
				// apart, since both name the link class.
				inlineQuery.getFromClause().setAliasPrefix("INNER");
				// Passing false keeps the link class itself out of the select list, so the inner
				// query returns only the grouped id and the aggregate.
				clashToClashReportLinkClassIndex = inlineQuery.appendClassList(ClashToClashReportLink.class, false);
				inlineQuery.appendSelect( new ClassAttribute(ClashToClashReportLink.class,"roleAObjectRef.key.id"), new int[] { clashToClashReportLinkClassIndex }, false);
				
				ClassAttribute aAttribue = new ClassAttribute(ClashToClashReportLink.class, "thePersistInfo.createStamp");
				SQLFunction maxTimeStamp = SQLFunction.newSQLFunction("MAX", new ColumnExpression[] {aAttribue});
				// The outer query reads this alias back through a TableColumn, so the two names
				// must stay identical.
				maxTimeStamp.setColumnAlias("MAXCREATE");
				
				inlineQuery.appendSelect(maxTimeStamp, new int[] {clashToClashReportLinkClassIndex}, true);
				// The filter is applied before grouping, so MAX is taken only over links whose
				// role B is among the collection's ids.
				inlineQuery.appendWhere(new SearchCondition(ClashToClashReportLink.class,"roleBObjectRef.key.id",markUpsCollection.toIdArray()),new int[] { clashToClashReportLinkClassIndex });
				inlineQuery.appendGroupBy(new ClassAttribute(ClashToClashReportLink.class,"roleAObjectRef.key.id"), new int[] { clashToClashReportLinkClassIndex }, false);
		        
				// Create a subselect expression
				SubSelectExpression subSelect = new SubSelectExpression(inlineQuery);
				subSelect.setAdvancedQueryEnabled(true);
				
				// Build outer query
				query = new QuerySpec();
				query.setAdvancedQueryEnabled(true);
				query.getFromClause().setAliasPrefix("CLASH");
				// Passing true selects the markup and then the link, giving the result positions
				// named by CLASH_RESULT_INDEX and CLASH_LINK_RESULT_INDEX. The returned indices
				// are what each condition's int array refers to.
				markUpIndex = query.appendClassList(LifeCycleManagedWtMarkUp.class, true);
				linkIndex = query.appendClassList(ClashToClashReportLink.class, true);
				int subSelectIndex = query.appendFrom(subSelect);
				// Joins the link to its group in the subselect by role A id.
				query.appendWhere(
						new SearchCondition(
								new ClassAttribute(ClashToClashReportLink.class,"roleAObjectRef.key.id"),
										"=",
										new ClassAttribute(ClashToClashReportLink.class,"roleAObjectRef.key.id")),
						new int[] {linkIndex,subSelectIndex});
				query.appendAnd();
				// Keeps only the link whose createStamp equals its group's maximum; if two links
				// of one group share that stamp, both rows are returned.
				query.appendWhere(
						new SearchCondition(
								new ClassAttribute(ClashToClashReportLink.class,"thePersistInfo.createStamp"),
										"=",
										new TableColumn(query.getFromClause().getAliasAt(subSelectIndex),"MAXCREATE")),
						new int[] {linkIndex,subSelectIndex});
				query.appendAnd();
				// Ties the markup's own object id to the grouped role A id, so each row's markup
				// is the object the link's role A refers to.
				query.appendWhere(
						new SearchCondition(
								new ClassAttribute(LifeCycleManagedWtMarkUp.class,"thePersistInfo.theObjectIdentifier.id"),
										"=",
										new ClassAttribute(ClashToClashReportLink.class,"roleAObjectRef.key.id")),
						new int[] {markUpIndex,subSelectIndex});
			}
			catch(WTPropertyVetoException wt)
			{
				throw new WTException(wt, "Unable to buildLatestAssociatedClashToClashReportLinksQuerySpec");
			}
		}
		return query;
	}
	
	/**
	 * @param collection - a WTCollection containing a mix of EPMDocuments and WTParts
	 * @return QuerySpec
	 */
	public static QuerySpec buildLatestReferencingClashToClashReportLinksQuerySpec(WTCollection collection) throws WTException {
		// Same two-level shape as the method above, but the inner select keeps links that refer to
		// any of the given parts or EPM documents through either clash item.
		QuerySpec query = null;
		int clashToClashReportLinkClassIndex = 0;
		int markUpIndex = 0;
		int linkIndex = 0;
		
		// Extract out the EPMDocuments and WTParts
		WTCollection referencedDataCollection = new WTHashSet();
		WTCollection tempCollection = collection.subCollection(WTPart.class, true);
		if(!tempCollection.isEmpty()) {
			referencedDataCollection.addAll(tempCollection);
		}
		tempCollection = collection.subCollection(EPMDocument.class, true);
		if(!tempCollection.isEmpty()) {
			referencedDataCollection.addAll(tempCollection);
		}
		
		// When neither parts nor EPM documents are present, null is returned instead of a query.
		if(!referencedDataCollection.isEmpty())
		{
			try
			{
				//Build inner subselect
				QuerySpec inlineQuery = new QuerySpec();
				inlineQuery.getFromClause().setAliasPrefix("INNER");
				clashToClashReportLinkClassIndex = inlineQuery.appendClassList(ClashToClashReportLink.class, false);
				inlineQuery.appendSelect( new ClassAttribute(ClashToClashReportLink.class,"roleAObjectRef.key.id"), new int[] { clashToClashReportLinkClassIndex }, false);
				
				ClassAttribute aAttribue = new ClassAttribute(ClashToClashReportLink.class, "thePersistInfo.createStamp");
				SQLFunction maxTimeStamp = SQLFunction.newSQLFunction("MAX", new ColumnExpression[] {aAttribue});
				maxTimeStamp.setColumnAlias("MAXCREATE");
				
				inlineQuery.appendSelect(maxTimeStamp, new int[] {clashToClashReportLinkClassIndex}, true);
				// The same id array is built twice, once for each of the two clash item
				// references.
				inlineQuery.appendWhere(new SearchCondition(ClashToClashReportLink.class,"clashItem1Reference.key.id",referencedDataCollection.toIdArray()),new int[] { clashToClashReportLinkClassIndex });
				// The OR joins the two item conditions, so a link matches when either its first or
				// its second clash item is among the gathered objects.
				inlineQuery.appendOr();
				inlineQuery.appendWhere(new SearchCondition(ClashToClashReportLink.class,"clashItem2Reference.key.id",referencedDataCollection.toIdArray()),new int[] { clashToClashReportLinkClassIndex });
				inlineQuery.appendGroupBy(new ClassAttribute(ClashToClashReportLink.class,"roleAObjectRef.key.id"), new int[] { clashToClashReportLinkClassIndex }, false);
		        
				// Create a subselect expression
				SubSelectExpression subSelect = new SubSelectExpression(inlineQuery);
				subSelect.setAdvancedQueryEnabled(true);
				
				// Build outer query
				query = new QuerySpec();
				query.setAdvancedQueryEnabled(true);
				query.getFromClause().setAliasPrefix("CLASH");
				markUpIndex = query.appendClassList(LifeCycleManagedWtMarkUp.class, true);
				linkIndex = query.appendClassList(ClashToClashReportLink.class, true);
				int subSelectIndex = query.appendFrom(subSelect);
				query.appendWhere(
						new SearchCondition(
								new ClassAttribute(ClashToClashReportLink.class,"roleAObjectRef.key.id"),
										"=",
										new ClassAttribute(ClashToClashReportLink.class,"roleAObjectRef.key.id")),
						new int[] {linkIndex,subSelectIndex});
				query.appendAnd();
				query.appendWhere(
						new SearchCondition(
								new ClassAttribute(ClashToClashReportLink.class,"thePersistInfo.createStamp"),
										"=",
										new TableColumn(query.getFromClause().getAliasAt(subSelectIndex),"MAXCREATE")),
						new int[] {linkIndex,subSelectIndex});
				query.appendAnd();
				query.appendWhere(
						new SearchCondition(
								new ClassAttribute(LifeCycleManagedWtMarkUp.class,"thePersistInfo.theObjectIdentifier.id"),
										"=",
										new ClassAttribute(ClashToClashReportLink.class,"roleAObjectRef.key.id")),
						new int[] {markUpIndex,subSelectIndex});
			}
			catch(WTPropertyVetoException wt)
			{
				throw new WTException(wt, "Unable to buildLatestReferencingClashToClashReportLinksQuerySpec");
			}
		}
		return query;
	}
	/**
	 * @param assignedTo - the principal the clashes are assigned to
	 * @return QuerySpec, or null if assignedTo is null
	 */
	public static QuerySpec buildLatestAssignedClashToClashReportLinks(WTPrincipal assignedTo) throws WTException {
		// Same two-level shape again. Here the inner select has no filter, so the maximum is taken
		// over all links of each role A id, and the outer query then narrows the result by markup
		// type and assignee.
		QuerySpec query = null;
		int clashToClashReportLinkClassIndex = 0;
		int markUpIndex = 0;
		int linkIndex = 0;
		
		// A null principal produces no query, and null is returned.
		if(assignedTo != null)
		{
			try
			{
				//Build inner subselect
				QuerySpec inlineQuery = new QuerySpec();
				inlineQuery.getFromClause().setAliasPrefix("INNER");
				clashToClashReportLinkClassIndex = inlineQuery.appendClassList(ClashToClashReportLink.class, false);
				inlineQuery.appendSelect( new ClassAttribute(ClashToClashReportLink.class,"roleAObjectRef.key.id"), new int[] { clashToClashReportLinkClassIndex }, false);
				
				ClassAttribute aAttribue = new ClassAttribute(ClashToClashReportLink.class, "thePersistInfo.createStamp");
				SQLFunction maxTimeStamp = SQLFunction.newSQLFunction("MAX", new ColumnExpression[] {aAttribue});
				maxTimeStamp.setColumnAlias("MAXCREATE");
				
				inlineQuery.appendSelect(maxTimeStamp, new int[] {clashToClashReportLinkClassIndex}, true);
				inlineQuery.appendGroupBy(new ClassAttribute(ClashToClashReportLink.class,"roleAObjectRef.key.id"), new int[] { clashToClashReportLinkClassIndex }, false);
		        
				// Create a subselect expression
				SubSelectExpression subSelect = new SubSelectExpression(inlineQuery);
				subSelect.setAdvancedQueryEnabled(true);
				
				// Build outer query
				query = new QuerySpec();
				query.setAdvancedQueryEnabled(true);
				query.getFromClause().setAliasPrefix("CLASH");
				markUpIndex = query.appendClassList(LifeCycleManagedWtMarkUp.class, true);
				linkIndex = query.appendClassList(ClashToClashReportLink.class, true);
				int subSelectIndex = query.appendFrom(subSelect);
				query.appendWhere(
						new SearchCondition(
								new ClassAttribute(ClashToClashReportLink.class,"roleAObjectRef.key.id"),
										"=",
										new ClassAttribute(ClashToClashReportLink.class,"roleAObjectRef.key.id")),
						new int[] {linkIndex,subSelectIndex});
				query.appendAnd();
				query.appendWhere(
						new SearchCondition(
								new ClassAttribute(ClashToClashReportLink.class,"thePersistInfo.createStamp"),
										"=",
										new TableColumn(query.getFromClause().getAliasAt(subSelectIndex),"MAXCREATE")),
						new int[] {linkIndex,subSelectIndex});
				query.appendAnd();
				query.appendWhere(
						new SearchCondition(
								new ClassAttribute(LifeCycleManagedWtMarkUp.class,"thePersistInfo.theObjectIdentifier.id"),
										"=",
										new ClassAttribute(ClashToClashReportLink.class,"roleAObjectRef.key.id")),
						new int[] {markUpIndex,subSelectIndex});
				query.appendAnd();
				// Restricts the outer rows to markups whose MarkUpType is CLASH.
				query.appendWhere(new SearchCondition(LifeCycleManagedWtMarkUp.class, "MarkUpType",
						"=", MarkUpType.CLASH),new int[]{markUpIndex});
				query.appendAnd();
				
				// A fresh reference to the principal supplies the object identifier that is
				// compared with each markup's assignedToReference key.
				ObjectIdentifier principalid = (ObjectIdentifier)ObjectReference.newObjectReference(assignedTo).getKey();
				query.appendWhere(
						new SearchCondition(
								LifeCycleManagedWtMarkUp.class, "assignedToReference.key", 
								"=",
								principalid),
						new int[] {markUpIndex});
				
			}
			catch(WTPropertyVetoException wt)
			{
				throw new WTException(wt, "Unable to buildLatestAssociatedClashToClashReportLinksQuerySpec");
			}
		}
		return query;
	}
	
}
