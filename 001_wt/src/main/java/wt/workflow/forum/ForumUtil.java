package wt.workflow.forum;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.change2.VersionableChangeItem;
import wt.doc.WTDocument;
import wt.enterprise.Managed;
import wt.enterprise.RevisionControlled;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.ResultProcessor;
import wt.fc.WTObject;
import wt.fc.WTReference;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.inf.library.WTLibrary;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.log4j.LogR;
import wt.org.WTGroup;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.org.WTUser;
import wt.ownership.OwnershipHelper;
import wt.part.WTPart;
import wt.pdmlink.PDMLinkProduct;
import wt.pds.PartialResultException;
import wt.pds.StatementSpec;
import wt.pom.Transaction;
import wt.projmgmt.admin.Project2;
import wt.query.ArrayExpression;
import wt.query.AttributeRange;
import wt.query.ClassAttribute;
import wt.query.CompoundQuerySpec;
import wt.query.ConstantExpression;
import wt.query.KeywordExpression;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SQLFunction;
import wt.query.SearchCondition;
import wt.query.SetOperator;
import wt.query.SubSelectExpression;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.vc.Iterated;
import wt.vc.VersionReference;

/**
 * This class contains utility methods for Forums and Topics
 */
public class ForumUtil
{
    
	private static final Logger logger = LogR.getLogger(ForumUtil.class.getName());
	
	private static final String NOTEQUALTO = "NOTEQUALTO";
	private static FlexProxyIntf flexImplObject = null;
	private static boolean isFlexInstalled = true;
	public static final boolean CREATE_DEFAULT_TOPICS;
	public static final String DISCUSSIONTABLE_ID = "netmarkets.forum.discussion";
	public static final String FLEXLIBRARY_DISCUSSIONTABLE_ID = "forum.forumlist";
	public static final HashSet<String> INVALID_ATTRIBUTE_SET = new HashSet<String>();
	public static final HashSet<String> FILTER_SORTING_INVALID_ATTRIBUTE_SET = new HashSet<String>();
	public static final int FORUM_CHUNKSIZE;
    public static final String FILTER_COLUMN_NAME = "FILTER_COLUMN_NAME";
    public static final String FILTER_OPERATOR = "FILTER_OPERATOR";
    public static final String FILTER_VALUE1 = "FILTER_VALUE1";
    public static final String FILTER_VALUE2= "FILTER_VALUE2";
    public static final String TABLE_FILTER_EXPRESSION = "TABLE_FILTER_EXPRESSION";
    public static final HashMap<String, String> OPERATOR_MAP = new HashMap<String, String>();
    public static HashMap<DiscussionTopic, List<DiscussionPosting>> topicPostingsMap = new HashMap<DiscussionTopic, List<DiscussionPosting>>();
    public static Map<DiscussionTopic, SubjectOfForum> topicSubjectMap = Collections.synchronizedMap(new HashMap<DiscussionTopic, SubjectOfForum>());
    public static Map<DiscussionForum, WTObject> forumSubjectMap = Collections.synchronizedMap(new HashMap<DiscussionForum, WTObject>());
    public static ConcurrentHashMap<Long, Timestamp> topicLastPostDateMap = new ConcurrentHashMap<Long, Timestamp>();
    public static HashMap<Long, String> topicParticipantsMap = new HashMap<Long, String>();
    public static HashMap<DiscussionTopic, TopicVisitData> topicVisitData = new HashMap<DiscussionTopic, TopicVisitData>();
    public static HashMap<String, String> SubjectNameMap = new HashMap<String, String>();
    protected static final Pattern UNNECESSARY_ESCAPE_PATTERN = Pattern.compile("(?<!\\\\)((?>\\\\\\\\)*)\\\\(?![\\\\%_,/])");
    private WTSet discussedItems = null; 
    private static final boolean IS_DELETE_TOPIC_OWNER_ONLY;
    private static final String TOPIC_STATE_CRITERIA = "TOPIC_STATE_CRITERIA";
    private static final String PARTICIPANTS_CRITERIA = "PARTICIPANTS_CRITERIA";
    private static final String CREATE_TIMESTAMP_CRITERIA = "CREATE_TIMESTAMP_CRITERIA";
    private static final String TOPIC_NAME_CRITERIA = "TOPIC_NAME_CRITERIA";
    private static final String OWNERSHIP_CRITERIA = "OWNERSHIP_CRITERIA";
    private static final String LAST_MODIFIED_CRITERIA = "LAST_MODIFIED_CRITERIA";
    public static final String TOPICPARTICIPANT_FILTER_CRITERIA_SEPARATOR;
    public static final String TOPICPARTICIPANT_FILTER_CRITERIA_FORMAT;
    private static final String IS_MATCH_ALL = "isMatchAll";
    public static final String EDIT_DRAFT = "editDraft";
    private static final String STATUS = "status";
    private static final String TYPE_ICON = "type_icon";
    public static final boolean TREEVIEWANDREPLYPOSTINGENABLED; 
    public static final boolean REPLYTOCOMMENT;
    
	static
	{
		try {
			WTProperties wtproperties = WTProperties.getLocalProperties();
            CREATE_DEFAULT_TOPICS = wtproperties.getProperty("wt.workflow.forum.CreateDefaultTopics.enabled", false); 
            TREEVIEWANDREPLYPOSTINGENABLED = wtproperties.getProperty("wt.workflow.forum.TreeViewAndReplyPosting.enabled", true);
            REPLYTOCOMMENT = wtproperties.getProperty("wt.workflow.forum.ReplyToComment.enabled", false);
            TOPICPARTICIPANT_FILTER_CRITERIA_SEPARATOR = wtproperties.getProperty("wt.workflow.forum.topicParticipantNameFilterSeparator", ",");
            TOPICPARTICIPANT_FILTER_CRITERIA_FORMAT = wtproperties.getProperty("wt.workflow.forum.topicParticipantNameFilterFormat", "LAST:,:FIRST: : MIDDLE" );
            FORUM_CHUNKSIZE = wtproperties.getProperty("wt.workflow.forum.chunkSize", 200);
            IS_DELETE_TOPIC_OWNER_ONLY = wtproperties.getProperty("wt.workflow.forum.topic.delete.ownerOnly", true);
            INVALID_ATTRIBUTE_SET.add("infoPageAction");
            INVALID_ATTRIBUTE_SET.add("statusFamily_Share");
            INVALID_ATTRIBUTE_SET.add("statusFamily_General");
            OPERATOR_MAP.put("EQUALTO", "LIKE");
            OPERATOR_MAP.put(NOTEQUALTO, "NOT LIKE");
            OPERATOR_MAP.put("IS_NULL", "IS NULL");
            OPERATOR_MAP.put("NOT_NULL", "IS NOT NULL");
            OPERATOR_MAP.put("BETWEEN", "BETWEEN");
            logger.debug("Create Default Topics=" + CREATE_DEFAULT_TOPICS);
            FILTER_SORTING_INVALID_ATTRIBUTE_SET.add(EDIT_DRAFT);
            FILTER_SORTING_INVALID_ATTRIBUTE_SET.add(STATUS);
            FILTER_SORTING_INVALID_ATTRIBUTE_SET.add(TYPE_ICON);
            FILTER_SORTING_INVALID_ATTRIBUTE_SET.addAll(INVALID_ATTRIBUTE_SET);
        } catch (Throwable throwable) {
             
        	 logger.error("Error initializing " + wt.workflow.forum.ForumUtil.class.getName());
             throwable.printStackTrace(System.err);
             throw new ExceptionInInitializerError(throwable);
        }
    }
	
	/**
	 * Method to retrieve the references of the latest version of the SubjectOfForum
	 * @param aDiscussion - DiscussionForum or DiscussionTopic (including inherited)
	 * @return - VersionReference of the latest version of the SubjectOfForum
	 * @throws WTException
	 */
	public static WTReference getSubject(Discussion aDiscussion, boolean DEBUG) throws WTException
	{
        
		if(DEBUG)
			logger.debug("getSubject: IN" + aDiscussion);
		
		SubjectOfForum subject = null;
		Discussion aTopic = aDiscussion;
		
		if(topicSubjectMap.containsKey(aDiscussion)){
			subject = topicSubjectMap.get(aDiscussion);
		}else{
			
			while(!(aDiscussion instanceof DiscussionForum)){
				aDiscussion = (Discussion)aDiscussion.getParent();
				if(DEBUG)
					logger.debug(" Parent Is" + aDiscussion);
			}
			
			if(aDiscussion instanceof DiscussionForum){
				if(forumSubjectMap.containsKey((DiscussionForum)aDiscussion)){
					subject = (SubjectOfForum)forumSubjectMap.get((DiscussionForum)aDiscussion);
				}else{
					subject = ((DiscussionForum) aDiscussion).getSubject();
					forumSubjectMap.put((DiscussionForum)aDiscussion, (WTObject)subject);
				}
				if(aTopic instanceof DiscussionTopic){
					topicSubjectMap.put((DiscussionTopic)aTopic, subject);
				}			
			}
		}
		WTReference wtReferenceObject = null;

		if(subject!=null)
		{     
		        if (subject instanceof Iterated) {
				  wtReferenceObject = VersionReference.newVersionReference((Iterated) subject);
			} else {
				  wtReferenceObject = ObjectReference.newObjectReference(subject);
			}
		}
		
		return wtReferenceObject;
	}

	/**
	 * Method to return the flex impl object
	 */
	public static FlexProxyIntf getFlexImpl() {
		
        if (flexImplObject == null) {
              logger.debug("flexImplObject is null..creating an instance");
              try{

            	  Class aClass0 =  Class.forName("com.lcs.wc.util.proxy.FlexProxyImpl");
                  Constructor aConstructor0 = aClass0.getConstructor(null); 
                  flexImplObject=(FlexProxyIntf)aConstructor0.newInstance(null);
            	  
              }catch(  ClassNotFoundException ex )
              {
                  isFlexInstalled=false;
                  flexImplObject = new DefaultFlexPlaceHolder();               
              }catch(NoSuchMethodException ex){
            	  ex.printStackTrace();
              }catch (IllegalArgumentException ex) {
            	  ex.printStackTrace();
			}catch (InstantiationException ex) {
				ex.printStackTrace();
			}catch (IllegalAccessException ex){
	    	  ex.printStackTrace();
			}catch (InvocationTargetException ex) {
		    	  ex.printStackTrace();
			}
              
        }
        logger.debug("returning flexImplObject");
        return flexImplObject;
  }
	
	/**
	 * Checks whether the logged in user is vendor.
	 */
	public static boolean isUserVendor() {
		
        logger.debug("ForumUtil IN");
        boolean isVendor = false;
        FlexProxyIntf aFlexProxyIntf = getFlexImpl();
        if(null!=aFlexProxyIntf){
        	try{
        		isVendor = aFlexProxyIntf.isUserExternal();
        	}catch (WTException e) {
            	e.printStackTrace();
			}        	
        }
        logger.debug("ForumUtil OUT - isVendor:"+ isVendor);
        return isVendor;
	}
	
	/**
	 * Checks whether the given user is vendor.
	 */
	public static boolean isUserVendor(WTPrincipalReference wtprincipalreference) {
		
        logger.debug("ForumUtil IN..isUserVendor");
        boolean isVendor = false;
        Vector users = new Vector();
        users.add(wtprincipalreference);
        FlexProxyIntf aFlexProxyIntf = getFlexImpl();
        if(null!=aFlexProxyIntf){
        	try{
				Vector externalUsers = aFlexProxyIntf.getExternalUsersFromList(users);
				if(null!=externalUsers) {
					isVendor = externalUsers.contains(wtprincipalreference);
			    }
        	}catch (WTException e) {
			    	logger.error(e);
			}        	
        }
        logger.debug("ForumUtil OUT - isUserVendor:"+ isVendor);
        return isVendor;
	}
	
	/**
	 * Get list of vendor users from given user list
	 */
	public static Vector<WTPrincipalReference> getExternalUsersFromList(Vector<WTPrincipalReference> users) {
		
		if (logger.isDebugEnabled())
            logger.debug("ForumUtil IN..getExternalUsersFromList()");
        Vector externalUsers = new  Vector();
        FlexProxyIntf aFlexProxyIntf = getFlexImpl();
        if(null!=aFlexProxyIntf){
        	try{
        		externalUsers = aFlexProxyIntf.getExternalUsersFromList(users);
        	}catch (WTException e) {
        				logger.error(e);
        	}	
        }	
        if (logger.isDebugEnabled())
            logger.debug("ForumUtil OUT - getExternalUsersFromList():"+ externalUsers.size());
        return externalUsers;
	}

	/**
	 * Creates TopicVisitData for a given topic and logged in user
	 */
	public static void createTopicVisitData(DiscussionTopic aDiscussionTopic) throws WTException {
		
		logger.debug("ForumUtil.createTopicVisitData IN");
		updateTopicVisitData(aDiscussionTopic, TopicVisitData.newTopicVisitData(), true);
		logger.debug("ForumUtil.createTopicVisitData OUT");
	}
	
	/**
	 * Updates TopicVisitData with current time for a given topic and logged in user
	 */
	public static void updateTopicVisitData(DiscussionTopic aDiscussionTopic, TopicVisitData aTopicVisitData)throws WTException {
		
		updateTopicVisitData(aDiscussionTopic, aTopicVisitData, false);
	}
	
	/**
	 * Updates TopicVisitData with current time for a given topic and logged in user
	 */
	public static void updateTopicVisitData(DiscussionTopic aDiscussionTopic, TopicVisitData topicVisitData, boolean isNewTopicVisitData) throws WTException {        
		
		logger.debug("ForumUtil.updateTopicVisitData IN");		
		logger.debug("DiscussionTopic ="+ aDiscussionTopic.getName());
		logger.debug("isNewTopicVisitData ="+ isNewTopicVisitData);
		long curTime = Calendar.getInstance().getTimeInMillis();
		Timestamp currentTime = new Timestamp(curTime);
		try{
			if(isNewTopicVisitData){
				topicVisitData.setUser(WTPrincipalReference.newWTPrincipalReference(SessionHelper.getPrincipal()));
				topicVisitData.setDiscussionTopic(aDiscussionTopic);
			}
			topicVisitData.setLastVisitedTime(currentTime);
			logger.debug("setting current time " + currentTime);
			
			Transaction trx = null;
			try {
				trx = new Transaction();
				topicVisitData = (TopicVisitData) PersistenceHelper.manager.save(topicVisitData);
				trx.commit();
				trx = null;
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				if(trx != null){
					trx.rollback();
					logger.error("Error saving topic data");
				}
			}			
		}catch(WTPropertyVetoException e){
			e.printStackTrace();
		}
		logger.debug("ForumUtil.updateTopicVisitData OUT");
	}
	
	/**
	 * Creates the TopicVisitData for a given topic if topic is newly accessed by a user or
	 * Updates the existing TopicVisitData with current time for that topic and logged in user
	 */
	public static void createOrUpdateTopicVisitData(DiscussionTopic aDiscussionTopic) throws WTException {
		
		logger.debug("ForumUtil.createOrUpdateTopicVisitData IN");
		WTPrincipal aUser = SessionHelper.getPrincipal();
		logger.debug("User =" + aUser.getName());
		List<DiscussionTopic> aTopicList= new ArrayList<DiscussionTopic>();
		aTopicList.add(aDiscussionTopic);
		HashMap aTopicVisitDataMap = getVisitDataOfUserForTopics(aUser, aTopicList);
		TopicVisitData aTopicVisitData = (TopicVisitData) aTopicVisitDataMap.get(aDiscussionTopic);
		
		if( aTopicVisitData == null){
			createTopicVisitData(aDiscussionTopic);
		}else{
			updateTopicVisitData(aDiscussionTopic, aTopicVisitData);
		}
		logger.debug("ForumUtil.createOrUpdateTopicVisitData OUT");
	}

	/**
	 * Returns the TopicVisitData for a given topic and logged in user
	 */
	@Deprecated
	public static TopicVisitData getTopicVisitDataByUserAndTopic(WTPrincipal aUser, DiscussionTopic aDiscussionTopic) throws WTException {
		
		TopicVisitData aTopicVisitData = null;
		try{
			logger.debug("ForumUtil.getTopicVisitDataByUserAndTopic IN");
			ObjectIdentifier aUserOID = PersistenceHelper.getObjectIdentifier(aUser);
			QuerySpec aQuerySpec = new QuerySpec();
			SearchCondition aSearchCondition1 =  new SearchCondition(TopicVisitData.class, "user.key.id", "=", aUserOID.getId());
			SearchCondition aSearchCondition2 =  new SearchCondition(TopicVisitData.class, "theDiscussionTopicReference.key.id", "=",
					                                                 PersistenceHelper.getObjectIdentifier(aDiscussionTopic).getId());
			aQuerySpec.appendClassList(TopicVisitData.class, true);
			aQuerySpec.appendWhere(aSearchCondition1, new int[]{0});
			aQuerySpec.appendAnd();
			aQuerySpec.appendWhere(aSearchCondition2, new int[]{0});
			logger.debug("Query ="+ aQuerySpec);
			
			QueryResult qrTopicVisitData = PersistenceServerHelper.manager.query(aQuerySpec);
			Object[] aRow = null;
			while(qrTopicVisitData.hasMoreElements()){
				aRow = (Object[]) qrTopicVisitData.nextElement();
				aTopicVisitData = (TopicVisitData)aRow[0];			
			}
			logger.debug("ForumUtil.getTopicVisitDataByUserAndTopic OUT");		
		}catch(QueryException e){
			e.printStackTrace();
		}
		return aTopicVisitData;
	}

	/**
	 * Returns the TopicVisitData for a given users and topics
	 */
	@SuppressWarnings("unused")
	public static HashMap getVisitDataOfUserForTopics(WTPrincipal aUser, List aTopicList) throws WTException {
		HashMap topicVisitDataMap = new HashMap();
		try{
			logger.debug("ForumUtil.getVisitDataOfUserForTopics IN");
			long topicIds []= new long[aTopicList.size()];
			int index = 0;
			Iterator aTopicItr = aTopicList.iterator();
			while(aTopicItr.hasNext()){
    			Persistable aTopic = (Persistable) aTopicItr.next();
    			topicIds[index++] = PersistenceHelper.getObjectIdentifier(aTopic).getId();
    		}
			logger.debug("Processing the topics = " + aTopicList.size() +" Topics =" + aTopicList);
			ObjectIdentifier aUserOID = PersistenceHelper.getObjectIdentifier(aUser);			
			QuerySpec aQuerySpec = new QuerySpec();
			
			SearchCondition aSearchCondition1 =  new SearchCondition(TopicVisitData.class, "user.key.id", "=", aUserOID.getId());
			SearchCondition aSearchCondition2 =  new SearchCondition(new ClassAttribute(TopicVisitData.class, "theDiscussionTopicReference.key.id"), "IN", new ArrayExpression(topicIds));
			SearchCondition aSearchCondition3 = null;
			aSearchCondition3 = new SearchCondition(TopicVisitData.class, "theDiscussionTopicReference.key.id", DiscussionTopic.class, "thePersistInfo.theObjectIdentifier.id");
			
			int ii = aQuerySpec.appendClassList(TopicVisitData.class, true);
			int jj = aQuerySpec.appendClassList(DiscussionTopic.class, true);
			aQuerySpec.appendWhere(aSearchCondition1, new int[]{0});
			aQuerySpec.appendAnd();
			aQuerySpec.appendWhere(aSearchCondition2, new int[]{0});
			aQuerySpec.appendAnd();
			aQuerySpec.appendWhere(aSearchCondition3, new int[]{ii,jj});
			logger.debug("Query ="+ aQuerySpec);
			QueryResult qrTopicVisitData = PersistenceServerHelper.manager.query(aQuerySpec);
			Object[] aRow = null;
			DiscussionTopic aTopic = new DiscussionTopic();
			TopicVisitData aTopicVisitData = new TopicVisitData();
			
			while(qrTopicVisitData.hasMoreElements()){
				aRow = (Object[]) qrTopicVisitData.nextElement();
				aTopicVisitData = (TopicVisitData)aRow[0];
				aTopic = (DiscussionTopic)aRow[1];
				topicVisitDataMap.put(aTopic, aTopicVisitData);			
			}
			
			logger.debug("Populated the topicVisitDataMap = " + topicVisitDataMap.size() +" topicVisitDataMap " + topicVisitDataMap);
			logger.debug("ForumUtil.getVisitDataOfUserForTopics OUT");
			return topicVisitDataMap;
		}catch(QueryException e){
            logger.debug(e.getMessage(), e);
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Returns the Unread posting details for that topic eg.LAST_POST_DATE & UNREAD_POST_COUNT for a given user
	 */
	@Deprecated
	public static HashMap<String,Object> getUnreadPostDetails(WTPrincipal aUser, DiscussionTopic aDiscussionTopic) throws WTException {
		
		logger.debug("ForumUtil.getUnreadPostDetails IN for User "+ aUser.getName());
		HashMap<String,Object> unreadPostDetailsMap = new HashMap<String,Object>();
		TopicVisitData aTopicVisitData = getTopicVisitDataByUserAndTopic(aUser, aDiscussionTopic);
		Timestamp lastVisitedTime = null;
		if(aTopicVisitData != null){
			lastVisitedTime = aTopicVisitData.getLastVisitedTime();
		}
		unreadPostDetailsMap = countPostingsForTopicSinceLastVisit(aDiscussionTopic, lastVisitedTime);
		logger.debug("ForumUtil.getUnreadPostDetails OUT ");
		return unreadPostDetailsMap;
	}
	
	/**
	 * Returns the Unread posting details for that topic eg.LAST_POST_DATE & UNREAD_POST_COUNT for a given user
	 */
	@Deprecated
	public static HashMap<String,Object> getUnreadPostDetailsForTopic(WTPrincipal aUser, DiscussionTopic aDiscussionTopic,TopicVisitData aTopicVisitData) throws WTException {
		
		logger.debug("ForumUtil.getUnreadPostDetailsForTopic IN for User = " +aUser.getName());
		HashMap<String,Object> unreadPostDetailsMap = new HashMap<String,Object>();
		Timestamp lastVisitedTime = null;
		if(aTopicVisitData!=null){
			lastVisitedTime = aTopicVisitData.getLastVisitedTime();
		}else{
		    logger.debug(" lastVisitedTime from topicVisitData is null");
		}
		unreadPostDetailsMap = countPostingsForTopicSinceLastVisit(aDiscussionTopic, lastVisitedTime);
		logger.debug("ForumUtil.getUnreadPostDetailsForTopic OUT ");
		return unreadPostDetailsMap;
	}

	/**
	 *  Returns the number of posting made since a given user visited the topic for the last time
	 */
	@Deprecated
	public static HashMap<String,Object> countPostingsForTopicSinceLastVisit(DiscussionTopic aDiscussionTopic, Timestamp lastVisitedTime) throws WTException {
		
		logger.debug("ForumUtil.countPostingsForTopicSinceLastVisit IN");
		logger.debug("- topicOid = " + aDiscussionTopic + " lastVisitedTime = " +lastVisitedTime);
		HashMap<String,Object> unreadPostDetailsMap = new HashMap<String,Object>();
		QuerySpec aQuerySpec = new QuerySpec();
		aQuerySpec.setAdvancedQueryEnabled(true);
		aQuerySpec.appendClassList(DiscussionPosting.class, false);
		SQLFunction countFunction = SQLFunction.newSQLFunction("COUNT", KeywordExpression.Keyword.COLUMN_WILDCARD.newKeywordExpression());
		aQuerySpec.appendSelect(countFunction, false);
		SQLFunction maxFunction = SQLFunction.newSQLFunction("MAX", new ClassAttribute(DiscussionPosting.class, "thePersistInfo.createStamp"));
		aQuerySpec.appendSelect(maxFunction, false);
		SearchCondition aSearchCondition1 =  new SearchCondition(DiscussionPosting.class, "theDiscussionTopicReference.key.id", "=",
				                                                 PersistenceHelper.getObjectIdentifier(aDiscussionTopic).getId());
		aQuerySpec.appendWhere(aSearchCondition1, new int[]{});
		if( lastVisitedTime != null ){
			SearchCondition aSearchCondition2 = new SearchCondition(DiscussionPosting.class, "thePersistInfo.createStamp", ">", lastVisitedTime);
			aQuerySpec.appendAnd();
			aQuerySpec.appendWhere(aSearchCondition2, new int[]{});
		}
		
		long currentLoggedInUserId = PersistenceHelper.getObjectIdentifier(SessionHelper.getPrincipal()).getId();
		SearchCondition aSearchCondition3 = new SearchCondition(DiscussionPosting.class, "ownership.owner.key.id", "<>", currentLoggedInUserId );
		aQuerySpec.appendAnd();
		aQuerySpec.appendWhere(aSearchCondition3, new int[]{});
			
		SearchCondition searchConStateNotDraft = new SearchCondition(DiscussionPosting.class, "state", "<>", 2);
        SearchCondition searchConStateNULL = new SearchCondition(new ClassAttribute(DiscussionPosting.class, "state"), SearchCondition.IS_NULL);
        aQuerySpec.appendAnd();
        aQuerySpec.appendOpenParen();
        aQuerySpec.appendWhere(searchConStateNotDraft,new int[]{});
        aQuerySpec.appendOr();
        aQuerySpec.appendWhere(searchConStateNULL,new int[]{});
        aQuerySpec.appendCloseParen();
        
		logger.debug("Query ="+ aQuerySpec);
		QueryResult qrUnreadPosts = PersistenceServerHelper.manager.query(aQuerySpec);
		Object[] aRow = null;
		while(qrUnreadPosts.hasMoreElements()){
			aRow = (Object[]) qrUnreadPosts.nextElement();
			int count = ((BigDecimal)aRow[0]).intValue();
			Timestamp aTimestamp = (Timestamp)aRow[1];
			logger.debug("LAST_POST_DATE = " + aTimestamp);
			logger.debug("UNREAD_POST_COUNT=" + count);
			unreadPostDetailsMap.put("LAST_POST_DATE", aTimestamp);
			unreadPostDetailsMap.put("UNREAD_POST_COUNT", count);
		}
		logger.debug("ForumUtil.countPostingsForTopicSinceLastVisit OUT");		
		return unreadPostDetailsMap;
	}
	
	/**
	 * Returns the number of posting made since a given user visited the topic for the last time
	 */
	public static List<HashMap<String, Object>> countPostingsForTopicSinceLastVisit(List topics, WTPrincipal user) throws WTException {

        boolean isDebugEnabled = logger.isDebugEnabled();
        if (isDebugEnabled)
          logger.debug("ForumUtil.countPostingsForTopicSinceLastVisit (MultiObject) IN : " + new Date());

        Object[] aRow = null;
        List<HashMap<String, Object>> resultsVector = new ArrayList();
        Map<Long, DiscussionTopic> topicOidMap = new HashMap();
        Iterator itr = topics.iterator();
        Object aTopicObject = null;
        while (itr.hasNext())
        {
            aTopicObject = itr.next();
            if (aTopicObject instanceof DiscussionTopic)
            {
                topicOidMap.put(PersistenceHelper.getObjectIdentifier((DiscussionTopic)aTopicObject).getId(), (DiscussionTopic)aTopicObject);
            }
        }
        
        if (topicOidMap.isEmpty())
        	return resultsVector;
        
        QuerySpec aQuerySpec = new QuerySpec();
        aQuerySpec.setAdvancedQueryEnabled(true);
        
        int postingPos = aQuerySpec.appendClassList(DiscussionPosting.class, false);
        int visitPos = aQuerySpec.appendClassList(TopicVisitData.class, false);
        
        SearchCondition discTopicIdSC = new SearchCondition(new ClassAttribute(DiscussionPosting.class, "theDiscussionTopicReference.key.id"),
                                                              SearchCondition.IN,
                                                              new ArrayExpression(topicOidMap.keySet().toArray()));
        long currentLoggedInUserId = PersistenceHelper.getObjectIdentifier(user).getId();
        SearchCondition ownershipCond = new SearchCondition(DiscussionPosting.class, "ownership.owner.key.id", "<>", currentLoggedInUserId);
        
        SearchCondition searchConStateNotDraft = new SearchCondition(DiscussionPosting.class, "state", "<>", 2);
        SearchCondition searchConStateNULL = new SearchCondition(new ClassAttribute(DiscussionPosting.class, "state"), SearchCondition.IS_NULL);
        
        SearchCondition visitUserSC = new SearchCondition(TopicVisitData.class, "user.key.id", SearchCondition.EQUAL, currentLoggedInUserId);

        SearchCondition vitisDiscussionTopicSC = new SearchCondition( new ClassAttribute(DiscussionPosting.class, "theDiscussionTopicReference.key.id"),
                                                                      SearchCondition.EQUAL,
                                                                      new ClassAttribute(TopicVisitData.class, "theDiscussionTopicReference.key.id"));
        // outer join so that postings without visit data are also considered
        try
        {
            vitisDiscussionTopicSC.setOuterJoin(2);
        }
        catch(WTPropertyVetoException e)
        {
            e.printStackTrace();
        }
        SearchCondition vitisModifyStampSC = new SearchCondition( new ClassAttribute(DiscussionPosting.class, "thePersistInfo.modifyStamp"),
                                                                      SearchCondition.GREATER_THAN,
                                                                      new ClassAttribute(TopicVisitData.class, "lastVisitedTime" ) );

        SQLFunction maxFunction;
        SQLFunction countFunction;

        KeywordExpression clw = KeywordExpression.Keyword.COLUMN_WILDCARD.newKeywordExpression();
        countFunction = SQLFunction.newSQLFunction("COUNT", clw);
        aQuerySpec.appendSelect( countFunction, false);
        ClassAttribute createStampAttr = new ClassAttribute(DiscussionPosting.class, "thePersistInfo.createStamp");
        maxFunction = SQLFunction.newSQLFunction("MAX", createStampAttr);
        aQuerySpec.appendSelect(maxFunction, false);
        
        aQuerySpec.appendSelect( new ClassAttribute(DiscussionPosting.class, "theDiscussionTopicReference.key.id"), false );

        aQuerySpec.appendWhere(discTopicIdSC, new int[]{postingPos});
        aQuerySpec.appendAnd();
        aQuerySpec.appendWhere(ownershipCond, new int[]{postingPos});

        aQuerySpec.appendAnd();
        aQuerySpec.appendOpenParen();
        aQuerySpec.appendWhere(searchConStateNotDraft,new int[]{postingPos});
        aQuerySpec.appendOr();
        aQuerySpec.appendWhere(searchConStateNULL,new int[]{postingPos});
        aQuerySpec.appendCloseParen();
        
        aQuerySpec.appendAnd();
        aQuerySpec.appendWhere(visitUserSC, new int[]{ visitPos });
        aQuerySpec.appendAnd();
        aQuerySpec.appendWhere(vitisDiscussionTopicSC, new int[]{ postingPos, visitPos });
        aQuerySpec.appendAnd();
        aQuerySpec.appendWhere(vitisModifyStampSC, new int[]{ postingPos, visitPos });
        aQuerySpec.appendGroupBy( new ClassAttribute( DiscussionPosting.class, "theDiscussionTopicReference.key.id" ), new int[]{ postingPos }, false );

        if (isDebugEnabled)
            logger.debug("ForumUtil.countPostingsForTopicSinceLastVisit (MultiObject) QS 1 : " + aQuerySpec);
        QueryResult qrUnreadPosts = PersistenceServerHelper.manager.query(aQuerySpec);
        aRow = null;
        while(qrUnreadPosts.hasMoreElements()){
            
        	HashMap<String, Object> unreadPostDetailsMap = new HashMap<String, Object>();
            
            aRow = (Object[]) qrUnreadPosts.nextElement();
            int count = ((BigDecimal)aRow[0]).intValue();
            Timestamp aTimestamp = (Timestamp)aRow[1];
            BigDecimal discTopicIdBD = (BigDecimal)aRow[2];
            if (discTopicIdBD == null)
                continue;
            if (isDebugEnabled)
            {
               logger.debug("LAST_POST_DATE = " + aTimestamp);
               logger.debug("UNREAD_POST_COUNT=" + count);
               logger.debug("DISCUSSION_TOPIC_ID=" + discTopicIdBD);
            }
            unreadPostDetailsMap.put("LAST_POST_DATE", aTimestamp);
            unreadPostDetailsMap.put("UNREAD_POST_COUNT", count);
            unreadPostDetailsMap.put("DISCUSSION_TOPIC", topicOidMap.get(discTopicIdBD.longValue()));
            
            resultsVector.add(unreadPostDetailsMap);
            topicOidMap.remove(discTopicIdBD.longValue());
        }

        if (topicOidMap.isEmpty())
        	return resultsVector;
        
        QuerySpec qSpec = new QuerySpec();
        qSpec.setAdvancedQueryEnabled(true);
        postingPos = qSpec.appendClassList(DiscussionPosting.class, false);
        visitPos = qSpec.appendClassList(TopicVisitData.class, false);
        // Select clause
        qSpec.appendSelect(SQLFunction.newSQLFunction("COUNT", clw), false);
        qSpec.appendSelect(SQLFunction.newSQLFunction("MAX", createStampAttr), false);
        qSpec.appendSelect( new ClassAttribute(DiscussionPosting.class, "theDiscussionTopicReference.key.id"), false );
        // Where Clause
        discTopicIdSC = new SearchCondition(new ClassAttribute(DiscussionPosting.class, "theDiscussionTopicReference.key.id"), SearchCondition.IN, new ArrayExpression(topicOidMap.keySet().toArray()));
        qSpec.appendWhere(discTopicIdSC, new int[]{postingPos});
        qSpec.appendAnd();
        qSpec.appendWhere(ownershipCond, new int[]{postingPos});
        qSpec.appendAnd();
        qSpec.appendOpenParen();
        qSpec.appendWhere(searchConStateNotDraft,new int[]{postingPos});
        qSpec.appendOr();
        qSpec.appendWhere(searchConStateNULL,new int[]{postingPos});
        qSpec.appendCloseParen();

        qSpec.appendAnd();
        qSpec.appendWhere(visitUserSC, new int[]{ visitPos });
        qSpec.appendAnd();
        qSpec.appendWhere(vitisDiscussionTopicSC, new int[]{ postingPos, visitPos }); 
        // Group BY Clause
        qSpec.appendGroupBy( new ClassAttribute( DiscussionPosting.class, "theDiscussionTopicReference.key.id" ), new int[]{ postingPos }, false );

        if (isDebugEnabled)
            logger.debug("ForumUtil.countPostingsForTopicSinceLastVisit (MultiObject) QS 2 : " + qSpec);
        QueryResult resultQS = PersistenceServerHelper.manager.query(qSpec);
        aRow = null;
        while(resultQS.hasMoreElements()){
            aRow = (Object[]) resultQS.nextElement();
            BigDecimal discTopicIdBD = (BigDecimal)aRow[2];
            if (discTopicIdBD == null)
                continue;
            if (isDebugEnabled)
               logger.debug("DISCUSSION_TOPIC_ID=" + discTopicIdBD);
            topicOidMap.remove(discTopicIdBD.longValue());
        }
        if (topicOidMap.isEmpty())
           return resultsVector;

        QuerySpec lastQSpec = new QuerySpec();
        lastQSpec.setAdvancedQueryEnabled(true);
        postingPos = lastQSpec.appendClassList(DiscussionPosting.class, false);

        // Select clause
        lastQSpec.appendSelect(SQLFunction.newSQLFunction("COUNT", clw), false);
        maxFunction = SQLFunction.newSQLFunction("MAX", new ClassAttribute(DiscussionPosting.class, "thePersistInfo.createStamp"));
        lastQSpec.appendSelect(maxFunction, false);
        lastQSpec.appendSelect( new ClassAttribute(DiscussionPosting.class, "theDiscussionTopicReference.key.id"), false );
        // Where Clause
        discTopicIdSC = new SearchCondition(new ClassAttribute(DiscussionPosting.class, "theDiscussionTopicReference.key.id"), SearchCondition.IN, new ArrayExpression(topicOidMap.keySet().toArray()));
        lastQSpec.appendWhere(discTopicIdSC, new int[]{postingPos});
        lastQSpec.appendAnd();
        lastQSpec.appendWhere(ownershipCond, new int[]{postingPos});
        lastQSpec.appendAnd();
        lastQSpec.appendOpenParen();
        lastQSpec.appendWhere(searchConStateNotDraft,new int[]{postingPos});
        lastQSpec.appendOr();
        lastQSpec.appendWhere(searchConStateNULL,new int[]{postingPos});

        lastQSpec.appendCloseParen();
        // Group BY Clause
        lastQSpec.appendGroupBy( new ClassAttribute( DiscussionPosting.class, "theDiscussionTopicReference.key.id" ), new int[]{ postingPos }, false );


        if (isDebugEnabled)
           logger.debug("ForumUtil.countPostingsForTopicSinceLastVisit (MultiObject) QS 3 : " + lastQSpec);
        
        QueryResult lastQR = PersistenceServerHelper.manager.query(lastQSpec);
        aRow = null;
        while(lastQR.hasMoreElements()){
            HashMap<String, Object> unreadPostDetailsMap = new HashMap<String, Object>();
            aRow = (Object[]) lastQR.nextElement();
            int count = ((BigDecimal)aRow[0]).intValue();
            Timestamp aTimestamp = (Timestamp)aRow[1];
            BigDecimal discTopicIdBD = (BigDecimal)aRow[2];
            if (discTopicIdBD == null)
                continue;
            if (isDebugEnabled)
            {               
               logger.debug("LAST_POST_DATE = " + aTimestamp);
               logger.debug("UNREAD_POST_COUNT=" + count);
               logger.debug("DISCUSSION_TOPIC_ID=" + discTopicIdBD);
            }
            unreadPostDetailsMap.put("LAST_POST_DATE", aTimestamp);
            unreadPostDetailsMap.put("UNREAD_POST_COUNT", count);
            unreadPostDetailsMap.put("DISCUSSION_TOPIC", topicOidMap.get(discTopicIdBD.longValue()));
            
            resultsVector.add(unreadPostDetailsMap);
        }
        if (isDebugEnabled)
        	logger.debug("ForumUtil.countPostingsForTopicSinceLastVisit (MultiObject) OUT : " + new Date());
		return resultsVector;
	}
	
	
	/**
	 * Returns the last post date for the topic
	 */
	public static Timestamp getLastPostDateForTopic(DiscussionTopic aDiscussionTopic) throws WTException {
		
		logger.debug("ForumUtil.getLastPostDateForTopic IN");
		Timestamp aTimestamp = null;
		QuerySpec aQuerySpec = new QuerySpec();
		aQuerySpec.setAdvancedQueryEnabled(true);
		aQuerySpec.appendClassList(DiscussionPosting.class, false);
		SQLFunction maxFunction = SQLFunction.newSQLFunction("MAX", new ClassAttribute(DiscussionPosting.class, "thePersistInfo.modifyStamp"));
		aQuerySpec.appendSelect(maxFunction, false);
		SearchCondition aSearchCondition1 =  new SearchCondition(DiscussionPosting.class, "theDiscussionTopicReference.key.id", "=",
				                                                 PersistenceHelper.getObjectIdentifier(aDiscussionTopic).getId());
		aQuerySpec.appendWhere(aSearchCondition1, new int[]{});
		logger.debug("Query ="+ aQuerySpec);
		QueryResult qrUnreadPosts = PersistenceServerHelper.manager.query(aQuerySpec);
		Object[] aRow = null;
		while(qrUnreadPosts.hasMoreElements()){
			aRow = (Object[]) qrUnreadPosts.nextElement();
			aTimestamp = (Timestamp)aRow[0];			
		}
		logger.debug("ForumUtil.getLastPostDateForTopic OUT");		
		return aTimestamp;
	}
	
	/**
	 * Returns the last post dates for Topics in the given list
	 */
	public static HashMap getLastPostDatesForTopics(List topicList) throws WTException
	{		
		boolean isDebugEnabled = logger.isDebugEnabled();
		if(isDebugEnabled)
			logger.debug("ForumUtil.getLastPostDatesForTopics IN");
		HashMap<Long, Timestamp> topicLastPostDateMap = new HashMap<Long, Timestamp>();
		Iterator aTopicItr = null;
		if(topicList ==null || topicList.isEmpty())
			return topicLastPostDateMap;
		
		// Prepare Topic Ids Array
		long topicIds []= new long[topicList.size()];
		int index = 0;
		aTopicItr = topicList.iterator();
		while(aTopicItr.hasNext())
		{
			Persistable aTopic = (Persistable) aTopicItr.next();
			topicIds[index++] = PersistenceHelper.getObjectIdentifier(aTopic).getId();
		}
		QuerySpec aQuerySpec = new QuerySpec();
		aQuerySpec.setAdvancedQueryEnabled(true);
		
		int postingPosition = aQuerySpec.appendClassList(DiscussionPosting.class, false);
		int topicPosition = aQuerySpec.appendClassList(DiscussionTopic.class, false);
		SQLFunction maxFunction = SQLFunction.newSQLFunction("MAX", new ClassAttribute(DiscussionPosting.class, "thePersistInfo.modifyStamp"));
		aQuerySpec.appendSelect(maxFunction, new int[]{postingPosition}, false);
		aQuerySpec.appendSelect(new ClassAttribute(DiscussionTopic.class, "thePersistInfo.theObjectIdentifier.id"), new int[]{topicPosition}, false);
		SearchCondition searchCond1 = new SearchCondition(new ClassAttribute(DiscussionTopic.class, "thePersistInfo.theObjectIdentifier.id"), "IN", new ArrayExpression(topicIds));
		SearchCondition searchCond2 =  new SearchCondition(DiscussionPosting.class, "theDiscussionTopicReference.key.id",
                DiscussionTopic.class, "thePersistInfo.theObjectIdentifier.id");
        
        try
        {
          searchCond2.setOuterJoin(1);
          if (isDebugEnabled)
        	  logger.debug("Setting the LEFT OUTER JOIN =" + aQuerySpec);
        }
        catch(WTPropertyVetoException e)
        {
        	if (isDebugEnabled)
        		logger.debug("Exception occured while setting the Left Outer join for the QuerySpec =" + aQuerySpec);
            e.printStackTrace();
            throw new WTException(e);
        }
        
        aQuerySpec.appendWhere(searchCond1, new int[]{topicPosition});
        aQuerySpec.appendAnd();
        aQuerySpec.appendWhere(searchCond2, new int[]{postingPosition, topicPosition});
        aQuerySpec.appendGroupBy(new ClassAttribute(DiscussionTopic.class, "thePersistInfo.theObjectIdentifier.id"), new int[]{topicPosition}, false);
        
		if(isDebugEnabled)
			logger.debug("Query ="+ aQuerySpec);
		
		QueryResult qrPostDatesForTopics = PersistenceServerHelper.manager.query(aQuerySpec);
		
		Object[] aRow = null;
		if(isDebugEnabled)
			logger.debug("Resultant number of topics = " + qrPostDatesForTopics.size() );
		Timestamp aTimestamp = null;
		long topicOid = 0L;
		
		while(qrPostDatesForTopics.hasMoreElements()){
			aRow = (Object[]) qrPostDatesForTopics.nextElement();
			aTimestamp = (Timestamp)aRow[0];
			topicOid = ((BigDecimal)aRow[1]).longValue();
			if(aTimestamp != null)
				topicLastPostDateMap.put(topicOid, aTimestamp);		
		}
		if(isDebugEnabled)
			logger.debug("Populated the topicLastPostDateMap = size = " + topicLastPostDateMap.size() + "topicLastPostDateMap" + topicLastPostDateMap );
		
		if(isDebugEnabled)
			logger.debug("ForumUtil.getLastPostDatesForTopics OUT");		
		return topicLastPostDateMap;
	}
		
	
	/**
	 * Returns Set containing the topics for objects other than the current root container for the discussion
	 */
	public static Set getTopicsOfAssociatedComponents(SubjectOfForum aSubjectOfForum, Discussion aDiscussion, boolean excludeRoot) throws WTException {
		logger.debug("::: ForumUtil.getTopicsOfAssociatedComponents() : IN");
		Vector vForums = new Vector();
		Set aTopicsSet = new HashSet();
		FlexProxyIntf aFlexProxyIntf = getFlexImpl();
		DiscussionResultProcessor aDiscussionResultProcessor = new DiscussionResultProcessor();

		if(aFlexProxyIntf != null){
			if(aFlexProxyIntf.hasViewAccess((WTObject)aSubjectOfForum) ){
				if(aSubjectOfForum instanceof WTLibrary){
					aTopicsSet = getAllTopicsForUser(aSubjectOfForum, aDiscussion, excludeRoot, aDiscussionResultProcessor);
				}else{
					Vector vAssociatedObjects = aFlexProxyIntf.listAssociatedObjects((WTObject)aSubjectOfForum);
					vAssociatedObjects.add(aSubjectOfForum);
					Vector vFilteredAssociatedObjects = aFlexProxyIntf.filterObjectsWithViewPermission(vAssociatedObjects);
					long[] forumOIDs = getForumsOfObjects(aDiscussion, vFilteredAssociatedObjects);
					aTopicsSet = getTopicsOfForumSubjects(aSubjectOfForum, aDiscussion, forumOIDs, isUserVendor(), aDiscussionResultProcessor);
				}
			}
		}
		
		if(logger.isDebugEnabled()){
			logger.debug("::: ForumUtil.getTopicsOfAssociatedComponents() : Number of Topics => " + aTopicsSet.size()
				      + "SubjectOfForum :: " + aSubjectOfForum);
		}
		
		if(logger.isDebugEnabled()){
			logger.debug("::: ForumUtil.getTopicsOfAssociatedComponents() : OUT ");
		}
		return aTopicsSet;
	}
	
	
	
	public static Set getParticipatedTopicsofForums(long[] forumOIDs) throws WTException {
		logger.debug("ForumUtil.getParticipatedTopicsForObjects ::: IN");
		Set aTopicsSet = new HashSet();
		QuerySpec aQuerySpec = new QuerySpec(DiscussionTopic.class);
		SessionHelper.getPrincipal();
		aQuerySpec.setAdvancedQueryEnabled(true);
		
		ClassAttribute forumRef = new ClassAttribute(DiscussionTopic.class, "forumReference.key.id");
		SearchCondition previledgedSC = new SearchCondition(forumRef, SearchCondition.IN, new ArrayExpression(forumOIDs));
		
		aQuerySpec.appendWhere(previledgedSC);
		aQuerySpec.appendOrderBy(DiscussionTopic.class, "thePersistInfo.createStamp", true);
		
		logger.debug("The QuerySpec to get Object Discussion Topics for the User: "+ aQuerySpec);
	    QueryResult qrParticipants = PersistenceHelper.manager.find(aQuerySpec);
	    logger.debug("ForumUtil.getParticipatedTopicsForObjects ::: OUT");
	    while(qrParticipants.hasMoreElements()){
	    	DiscussionTopic aTopic = (DiscussionTopic) qrParticipants.nextElement();
	    	aTopicsSet.add(aTopic);
		}
		return aTopicsSet;
	}
	
	/**
	 * Method to retrieve the topics of the given forums. If the logged in user is a vendor,
	 * only the topics in which the user is a participant are retrieved.
	 * The results are collected by the given DiscussionResultProcessor.
	 * @param aSubjectOfForum
	 * @param aDiscussion
	 * @param forumOIDs
	 * @param isVendor
	 * @param aDiscussionResultProcessor
	 * @throws WTException
	 * @throws WTRuntimeException
	 * @throws QueryException
	 */
	private static Set<DiscussionTopic> getTopicsOfForumSubjects(SubjectOfForum aSubjectOfForum,
			Discussion aDiscussion, long[] forumOIDs, boolean isVendor, DiscussionResultProcessor aDiscussionResultProcessor)
			throws WTException, WTRuntimeException, QueryException {
		if (logger.isDebugEnabled())
			logger.debug("ForumUtil.getTopicsOfForumSubjects ::: IN");

		WTPrincipal aLoggedInUser = SessionHelper.getPrincipal();
		QuerySpec aQuerySpecNonIteratedOnes = new QuerySpec();
		try {
			aQuerySpecNonIteratedOnes.setAdvancedQueryEnabled(true);
			aQuerySpecNonIteratedOnes.setQuerySet(true);
			aQuerySpecNonIteratedOnes.appendClassList(DiscussionTopic.class, true);

			ClassAttribute forumRef = new ClassAttribute(DiscussionTopic.class, "forumReference.key.id");
			SearchCondition previledgedSC = new SearchCondition(forumRef, SearchCondition.IN, new ArrayExpression(forumOIDs));
					
			aQuerySpecNonIteratedOnes.appendWhere(previledgedSC);
			if (isVendor)
			{
				QuerySpec subSpec = new QuerySpec();
				subSpec.setAdvancedQueryEnabled(true);
				int groupPosition = subSpec.appendClassList(DiscussionRecipientUserLink.class, false);
				subSpec.appendSelect(new ClassAttribute(
						DiscussionRecipientUserLink.class, "roleAObjectRef.key.id"),
						new int[] { groupPosition }, false);
				SearchCondition aSearchCondition =  new SearchCondition(DiscussionRecipientUserLink.class, "roleBObjectRef.key.id", "=",
						PersistenceHelper.getObjectIdentifier(aLoggedInUser).getId());
				subSpec.appendWhere(aSearchCondition, new int[] { groupPosition });
	
				aQuerySpecNonIteratedOnes.appendAnd();
				aQuerySpecNonIteratedOnes.appendWhere(
						new SearchCondition(new ClassAttribute(DiscussionTopic.class,
								"thePersistInfo.theObjectIdentifier.id"),
								SearchCondition.IN, new SubSelectExpression(subSpec)));
			}
			aQuerySpecNonIteratedOnes.appendOrderBy(DiscussionTopic.class, "thePersistInfo.createStamp", true);
			
			PersistenceServerHelper.manager.query(aQuerySpecNonIteratedOnes, aDiscussionResultProcessor);
		}catch(WTException e){
			if(logger.isDebugEnabled())
				logger.debug("Exception occured while retrieving the topics for Subject forums." + e.getMessage());
		    e.printStackTrace();
			throw e;
		}catch(WTPropertyVetoException e){
			if (logger.isDebugEnabled())
				logger.debug("Exception occured while retrieving the topics for Subject forums."+ e.getMessage());
			e.printStackTrace();
			throw new WTException(e);
		}
		if (logger.isDebugEnabled())
			logger.debug("ForumUtil.getTopicsOfForumSubjects ::: OUT");
		
		return aDiscussionResultProcessor.getTopics();
	}
	
	public static long[] getForumsOfObjects(Discussion aDiscussion, Vector vAssociatedObjects) throws WTException, WTRuntimeException {
	    WTArrayList ca = new WTArrayList(vAssociatedObjects);
	    WTKeyedMap map = ForumHelper.service.getForumsMap(ca);       
	    long[] forumOIDs =  new long[map != null && !map.isEmpty() ? map.size() + 1 : 1];
   		int forumIndex = 0;
		if (!map.isEmpty()) {
		   WTArrayList hierarchyRefs = null;
		   WTKeyedMap.WTEntry mapEntry = null;
	       DiscussionForum theForum = null;
	       Iterator mapIterator = map.entrySet().iterator();
	       while (mapIterator.hasNext()) {
	          mapEntry = (WTKeyedMap.WTEntry)mapIterator.next();
	          hierarchyRefs = (WTArrayList)mapEntry.getValue();
	          if ((hierarchyRefs != null) & !hierarchyRefs.isEmpty()) {
	             theForum = (DiscussionForum)((ObjectReference)hierarchyRefs.get(0)).getObject();
		      
		      //Adding the OID of forums into array
				forumIndex++; //OID index starts from 1 in this array
				forumOIDs[forumIndex] = theForum.getPersistInfo().getObjectIdentifier().getId();
	          }
	       }
        }
		return forumOIDs;
	}
	
	
	
	/**
	 * Returns Set containing the topics for objects other than the current root container for the discussion
	 */
	 public static Set<DiscussionTopic> getTopicsOfAssociatedComponentsOfLibrary(SubjectOfForum aSubjectOfForum, Discussion aDiscussion) throws WTException {
		if(logger.isDebugEnabled())
			logger.debug("::: ForumUtil.getTopicsOfAssociatedComponentsOfLibrary() : IN");
		
		HashSet<DiscussionTopic> hsTopic = new HashSet<DiscussionTopic>();
		QueryResult qrTopics = new QueryResult();

		QuerySpec aQuerySpec = new QuerySpec();
		try {

			aQuerySpec.setAdvancedQueryEnabled(true);
			aQuerySpec.setQuerySet(true);
			int topicPosition = aQuerySpec.appendClassList(DiscussionTopic.class, true);
			SearchCondition aSearchCondition =  new SearchCondition(DiscussionTopic.class, "containerReference.key.id", "=",
					                                                 aSubjectOfForum.getPersistInfo().getObjectIdentifier().getId());
			aQuerySpec.appendWhere(aSearchCondition, new int[]{topicPosition});
			aQuerySpec.appendAnd();
			aQuerySpec.appendWhere(new SearchCondition(DiscussionTopic.class, "forumReference.key.id", "<>", 
					                                                 aDiscussion.getPersistInfo().getObjectIdentifier().getId()), new int[]{topicPosition});
			aQuerySpec.appendOrderBy(DiscussionTopic.class, "thePersistInfo.createStamp", true);

			if(logger.isDebugEnabled())
				logger.debug("The QuerySpec : "+ aQuerySpec);
			
			qrTopics = PersistenceHelper.manager.find(aQuerySpec);
			
			while(qrTopics.hasMoreElements()){
				Object aObj[] = (Object[]) qrTopics.nextElement();
				hsTopic.add((DiscussionTopic)aObj[0]);
			}
		}catch(WTException e){
		
			if(logger.isDebugEnabled())
				logger.debug("Exception occured while executing query : " + aQuerySpec);
			throw e;
		}catch(WTPropertyVetoException e){
				if(logger.isDebugEnabled())
					logger.debug("Exception occured while executing query : " + aQuerySpec);
			 throw new WTException(e);
		}
		if(logger.isDebugEnabled())
			logger.debug("::: Total number of Topics := " + hsTopic.size());
		
		if(logger.isDebugEnabled())
			logger.debug("::: ForumUtil.getTopicsOfAssociatedComponentsOfLibrary() : OUT");
		return hsTopic;
	}
	
	/**
	 * Method to retrieve all the topics of the forum subjects under the given subject for the logged in user.
	 * @param aSubjectOfForum
	 * @param aDiscussion
	 * @param excludeRoot
	 * @param aDiscussionResultProcessor
	 * @throws WTException
	 */
	private static Set<DiscussionTopic> getAllTopicsForUser(SubjectOfForum aSubjectOfForum, Discussion aDiscussion, boolean excludeRoot, DiscussionResultProcessor aDiscussionResultProcessor) throws WTException{
		if(logger.isDebugEnabled())
			logger.debug("::: ForumUtil.getAllTopicsForUser : IN");
		boolean isVendor = isUserVendor();
		fetchForumSubjectsWithTopics(aSubjectOfForum, aDiscussion, excludeRoot, SessionHelper.getPrincipal(), isVendor,
						getClassTypesHavingForum(), aDiscussionResultProcessor, null);
		if(logger.isDebugEnabled())
			logger.debug("::: ForumUtil.getAllTopicsForUser : OUT");
		return aDiscussionResultProcessor.getTopics();
	}
	
	/**
	 * Method to retrieve the different class type instances which can be associated to the forums.
	 * This method executes the below QuerySpec to retrieve the different class types having Forums
	 * ->select distinct roleBObjectRef.key.classname from ForumSubject t;
	 * @return Vector
	 */
	public static Vector<String> getClassTypesHavingForum()
	{   
        logger.debug("getClassTypesHavingForum() IN:");
        Vector<String> vecClassTypes = new Vector<String>();
        String strClassTypes = "";
        try
        {
	        QuerySpec tmpSpec = new QuerySpec();
	        tmpSpec.setAdvancedQueryEnabled(true);
	        tmpSpec.setDistinct(true);
	        tmpSpec.appendClassList(ForumSubject.class, false);
	        tmpSpec.appendSelect(new ClassAttribute(ForumSubject.class, "roleBObjectRef.key.classname"), false);
            if(logger.isDebugEnabled())
	            logger.debug("QuerySpec to retrieve all the class types having forums :"+ tmpSpec);
            QueryResult qResult = PersistenceHelper.manager.find((StatementSpec)tmpSpec);
            if(logger.isDebugEnabled())
                logger.debug("Total Number of Class Types having Forums :"+ qResult.size());
            while (qResult.hasMoreElements())
            {
	            Object[] row = (Object[])qResult.nextElement();
	            strClassTypes = (String)row[0];
	            vecClassTypes.add(strClassTypes);
	            if(logger.isDebugEnabled())
	            	logger.debug("Class Type having Forum :"+ strClassTypes);
            }
        }catch(WTPropertyVetoException e)
        {
        	if(logger.isDebugEnabled())
        		logger.debug("Exception occured while retrieving the class types having forums :" + e);
            e.printStackTrace();
        }catch(QueryException e)
        {
        	if(logger.isDebugEnabled())
        		logger.debug("Exception occured while retrieving the class types having forums :" + e);
            e.printStackTrace();
        }catch(WTException e)
        {
        	if(logger.isDebugEnabled())
        		logger.debug("Exception occured while retrieving the class types having forums :" + e);
            e.printStackTrace();
        }
        if(logger.isDebugEnabled())
            logger.debug("getClassTypesHavingForum() OUT:");
        return vecClassTypes;
	}
	
	/**
	 * Method to construct QuerySpec to retrieve the Iterated Subjects & their Associated Discussion Topics.
	 * @param aSubjectOfForum
	 * @param aDiscussion       
	 * @param excludeRoot
	 * @param aLoggedInUser
	 * @param isVendor
	 * @param aClassTypesVector
	 * @param aDiscussionResultProcessor
	 * @param aDiscussionTopicFilterCriteriaList
	 * @throws WTException
	 */
	private static void fetchForumSubjectsWithTopics(SubjectOfForum aSubjectOfForum, Discussion aDiscussion,
										boolean excludeRoot, WTPrincipal aLoggedInUser, boolean isVendor, Vector aClassTypesVector,
										DiscussionResultProcessor aDiscussionResultProcessor, Vector aDiscussionTopicFilterCriteriaList) throws WTException
	{
		boolean isDebugEnabled = logger.isDebugEnabled();
		if(isDebugEnabled)
			logger.debug("ForumUtil.fetchIteratedForumSubjectsWithTopics :: IN");
		QuerySpec aQuerySpecForEachClass = new QuerySpec();
		List <Long> aForumList = new ArrayList<Long>();
		ArrayList<HashMap> aNameCriteriaArrayList = new ArrayList<HashMap>();
		boolean needAsynchronousRendering = true;
		boolean hasCriteria = false;
		HashMap filterCriteria = new HashMap();
		
		if(aDiscussionTopicFilterCriteriaList != null && !aDiscussionTopicFilterCriteriaList.isEmpty()){
			filterCriteria = populateCriteriaMap(aDiscussionTopicFilterCriteriaList, aNameCriteriaArrayList,aDiscussionResultProcessor);  
			hasCriteria = !filterCriteria.isEmpty();
			
			if(hasCriteria){
				try{
					QuerySpec aIntermediateQuerySpec = new QuerySpec();
					aIntermediateQuerySpec.setAdvancedQueryEnabled(true);
					aIntermediateQuerySpec.setFetchSize(500);
					aIntermediateQuerySpec.setQueryLimit(500);
					aIntermediateQuerySpec.appendClassList(DiscussionTopic.class, false);
					aIntermediateQuerySpec.appendSelect(
							new ClassAttribute(DiscussionTopic.class,  "thePersistInfo.theObjectIdentifier.id"),
							new int[]{aIntermediateQuerySpec.getFromClause().getPosition(DiscussionTopic.class)}, false);
					if (!filterCriteria.isEmpty()){		            	
		                aIntermediateQuerySpec = appendTopicFilterCriterias(aIntermediateQuerySpec, filterCriteria);
		            }
					if(isDebugEnabled)
						logger.debug(" The intermediate queryspec constructed after applying filter criterias ::: " + aIntermediateQuerySpec);
					QueryResult qResult = PersistenceHelper.manager.find((StatementSpec)aIntermediateQuerySpec);
					if(qResult.size() < 500){//Simply process the values as the intermediate results are less than 500 records.
						needAsynchronousRendering = false;
					    Enumeration enumResults =  qResult.getEnumeration();
						while( enumResults.hasMoreElements() ){		
							Object[] o = (Object[])enumResults.nextElement();
							if (o != null && o[0] != null)
								aForumList.add(Long.parseLong(o[0].toString()));
					    }	
					}
					
				}catch(WTPropertyVetoException wtPropExv){		
					logger.debug("VetoPropertyException occured while generating intermediate queryspec..." + wtPropExv);
				}catch(PartialResultException pEx){
					needAsynchronousRendering = true;
					logger.debug("PartialResultException occured...Need asynchronous rendering of the results...continueing..." + pEx);
				}catch(WTException wtEx){
					logger.debug("WTException occured while retrieving intermediate results..." + wtEx);
				}			
			}
		}
			
		if(isDebugEnabled)
			logger.debug(" ::: hasCriteria :::   " + hasCriteria);
		if(isDebugEnabled)
			logger.debug(" ::: needAsynchronousRendering :::   " + needAsynchronousRendering);
		if(isDebugEnabled)
			logger.debug(" ::: topicIds size :::   " + (aForumList != null ? aForumList.size() : "0"));
		
		try{
			Iterator aItr = Arrays.asList(WTIntrospector.getClassInfo(SubjectOfForum.class).getDescendentInfos()).iterator();
			while(aItr.hasNext())
			{
				ClassInfo info = (ClassInfo)aItr.next();    
				Class aClass = info.getConcreteClass();
				if((aClass != null) && (aClassTypesVector.contains(aClass.getName()))){
					if(Iterated.class.isAssignableFrom(aClass)){
						aQuerySpecForEachClass = getQuerySpecForIteratedForumSubjects(aSubjectOfForum, aDiscussion, excludeRoot, aLoggedInUser, isVendor, info); 
						if(needAsynchronousRendering){
							if(hasCriteria){
								aQuerySpecForEachClass.appendAnd();
								aQuerySpecForEachClass = appendTopicFilterCriterias(aQuerySpecForEachClass,filterCriteria);
							}
						}else{
							if(aForumList.size() == 0){
								if(isDebugEnabled)
									logger.debug(" ::: No Results to display. Returning ::: ");
								return;
							}else{
								SearchCondition discussionTopicSC = null;
								discussionTopicSC = new SearchCondition(new ClassAttribute(DiscussionTopic.class, "thePersistInfo.theObjectIdentifier.id"),
									                        			SearchCondition.IN,
									                        		new ArrayExpression(aForumList.toArray()));
								aQuerySpecForEachClass.appendAnd();
								aQuerySpecForEachClass.appendWhere(discussionTopicSC, new int[]{aQuerySpecForEachClass.getFromClause().getPosition(DiscussionTopic.class)});	
							}							
						}		
						if(isDebugEnabled)
							logger.debug("Processing Iterated Forum Subjects... "+ aQuerySpecForEachClass);
						PersistenceServerHelper.manager.query(aQuerySpecForEachClass, aDiscussionResultProcessor);	
					}else {
						aQuerySpecForEachClass = getQuerySpecForNonIteratedForumSubjects(aSubjectOfForum, aDiscussion, excludeRoot, aLoggedInUser, isVendor,info); 
						if(needAsynchronousRendering){
							if(hasCriteria){
								aQuerySpecForEachClass.appendAnd();
								aQuerySpecForEachClass = appendTopicFilterCriterias(aQuerySpecForEachClass,filterCriteria);
							}
						}else{
							if(aForumList.size() == 0){
								if(isDebugEnabled)
									logger.debug(" ::: No Results to display. Returning ::: ");
								return;
							}else{
								SearchCondition discussionTopicSC = null;
								discussionTopicSC = new SearchCondition(new ClassAttribute(DiscussionTopic.class, "thePersistInfo.theObjectIdentifier.id"),
									                        			SearchCondition.IN,
									                        			new ArrayExpression(aForumList.toArray()));
								aQuerySpecForEachClass.appendAnd();
								aQuerySpecForEachClass.appendWhere(discussionTopicSC, new int[]{aQuerySpecForEachClass.getFromClause().getPosition(DiscussionTopic.class)});	
							}							
						}
						if(isDebugEnabled)
							logger.debug("Processing non Iterated Forum Subjects... "+ aQuerySpecForEachClass);
						PersistenceServerHelper.manager.query(aQuerySpecForEachClass, aDiscussionResultProcessor);
					}			             	
				}			
			}	
						
		}catch(WTPropertyVetoException e){
			if(logger.isDebugEnabled())
				logger.debug("WTPropertyVetoException occured while fetching the topics..." + e.getLocalizedMessage());
			e.printStackTrace();
		}catch(WTException e){
			if(logger.isDebugEnabled())
				logger.debug("WTException occured while fetching the topics..." + e.getLocalizedMessage());
			e.printStackTrace();
			throw e;
		}
		if(logger.isDebugEnabled())
		    logger.debug("ForumUtil.fetchForumSubjectsWithTopics :: OUT");
		return;	
	}
	
	/**
	 * Method to segregate the name, state & other filter criteria from the Vector object
	 * @param aDiscussionTopicFilterCriteriaList
	 * @param aNameCriteriaArrayList
	 * @param aDiscussionResultProcessor
	 */
	public static HashMap<String,ArrayList> populateCriteriaMap(Vector aDiscussionTopicFilterCriteriaList, ArrayList<HashMap> aNameCriteriaArrayList, DiscussionResultProcessor aDiscussionResultProcessor){
		
		HashMap map = new HashMap<String,ArrayList>();
		ArrayList<HashMap> stateList = new ArrayList<HashMap>();
		ArrayList<HashMap> participantsList = new ArrayList<HashMap>();
		ArrayList<HashMap> createTimeStampList = new ArrayList<HashMap>();
		ArrayList<HashMap> topicNameList = new ArrayList<HashMap>();
		ArrayList<HashMap> ownershipList = new ArrayList<HashMap>();
		ArrayList<HashMap> modifiedList = new ArrayList<HashMap>();
		ArrayList<Boolean> isMatchAllList = new ArrayList<Boolean>();
		
		boolean hasCriteria = false;
		Iterator aItr = aDiscussionTopicFilterCriteriaList.iterator();        				
		String columnName = "";
		
		ArrayList<Boolean> matach =  new ArrayList<Boolean>(1); 
		
		while(aItr.hasNext()){
			HashMap aHashMap = (HashMap) aItr.next();
			columnName = (String)aHashMap.get(FILTER_COLUMN_NAME);
			if(matach.size() == 0){
				matach.add((Boolean)aHashMap.get(IS_MATCH_ALL));
			}
			if("forumReference.subject.name".equals(columnName)){
				if(aNameCriteriaArrayList != null){
					aNameCriteriaArrayList.add(aHashMap);
					aDiscussionResultProcessor.setFilterCriteria(aNameCriteriaArrayList);
				}
			} else if("topicClosed".equals(columnName)){
				stateList.add(aHashMap);
				hasCriteria = true;
				map.put(TOPIC_STATE_CRITERIA, stateList);
			} else if("participants".equals(columnName)){
				participantsList.add(aHashMap);
				hasCriteria = true;
				map.put(PARTICIPANTS_CRITERIA, participantsList);
			} else if("createTimestamp".equals(columnName) || "created".equals(columnName)){
				createTimeStampList.add(aHashMap);
				hasCriteria = true;
				map.put(CREATE_TIMESTAMP_CRITERIA, createTimeStampList);
			} else if("objName".equals(columnName)){
				topicNameList.add(aHashMap);
				hasCriteria = true;
				map.put(TOPIC_NAME_CRITERIA, topicNameList);
			} else if("ownership.owner".equals(columnName)){
				ownershipList.add(aHashMap);
				hasCriteria = true;
				map.put(OWNERSHIP_CRITERIA, ownershipList);
			} else if("last_updated".equals(columnName)){
				modifiedList.add(aHashMap);
				hasCriteria = true;
				map.put(LAST_MODIFIED_CRITERIA, modifiedList);
			}
		}			
		if(hasCriteria){
			map.put(IS_MATCH_ALL, matach);
		}
		
		return map;
	}
	
	/**
	 * Method to append Topic filter criterias to QuerySpec
	 * @param aDiscussionQuerySpec
	 * @param map
	 * @throws QueryException
	 * @throws WTException
	 */
	public static QuerySpec appendTopicFilterCriterias(QuerySpec aDiscussionQuerySpec, HashMap<String,ArrayList> map) throws QueryException, WTException{
		
		 boolean isDebugEnabled = logger.isDebugEnabled();
		 if(isDebugEnabled)
			    logger.debug("ForumUtil.appendTopicFilterCriterias() IN");
		 boolean filterApplied = false;
		 ArrayList trueList = map.get(IS_MATCH_ALL);
		 boolean isMatchAll = false;
		 if(trueList != null && trueList.size()>0){
			 isMatchAll = (Boolean)trueList.get(0);
		 } 
		 if(map.isEmpty()){
			 return aDiscussionQuerySpec;
		 }
		 aDiscussionQuerySpec.appendOpenParen();
		 //1. Append Discussion Topic State Filter Criteria, if specified 
		 ArrayList stateFilterCriteriaArrayList = map.get(TOPIC_STATE_CRITERIA);
		 if(stateFilterCriteriaArrayList != null && !stateFilterCriteriaArrayList.isEmpty()){
			
			 if(filterApplied){ 
                 if(isMatchAll)           	 
                     aDiscussionQuerySpec.appendAnd();
                 else
                	 aDiscussionQuerySpec.appendOr();
			 }
			 
			 aDiscussionQuerySpec.appendOpenParen(); 
			 aDiscussionQuerySpec = appendStateFilterCriteria(aDiscussionQuerySpec, stateFilterCriteriaArrayList,isMatchAll);
			 aDiscussionQuerySpec.appendCloseParen();
			 if(isDebugEnabled)
					logger.debug("QuerySpec constructed after applying TOPIC_STATE_CRITERIA filter criteria :::" + aDiscussionQuerySpec);
			 filterApplied = true;		 
		 }
		 
		 //2. Append Discussion Topic Name Filter Criteria, if specified 
		 ArrayList topicNameCriteriaArrayList = map.get(TOPIC_NAME_CRITERIA);
		 if(topicNameCriteriaArrayList != null && !topicNameCriteriaArrayList.isEmpty()){
			 if(filterApplied){ 
                 if(isMatchAll)           	 
                     aDiscussionQuerySpec.appendAnd();
                 else
                	 aDiscussionQuerySpec.appendOr();
			 }
			 aDiscussionQuerySpec.appendOpenParen(); 
			 aDiscussionQuerySpec = appendTopicNameCriteria(aDiscussionQuerySpec,topicNameCriteriaArrayList, isMatchAll);
			 aDiscussionQuerySpec.appendCloseParen();
			 if(isDebugEnabled)
					logger.debug("QuerySpec constructed after applying TOPICNAME_CRITERIA filter criteria :::" + aDiscussionQuerySpec);
			 filterApplied = true;		 
		 }
		 
		 //3. Append Discussion Topic CREATE TIME STAMP Filter Criteria, if specified 
		 ArrayList createTimeStampFilterCriteriaArrayList = map.get(CREATE_TIMESTAMP_CRITERIA);
		 if(createTimeStampFilterCriteriaArrayList != null && !createTimeStampFilterCriteriaArrayList.isEmpty()){
			 if(filterApplied){ 
                 if(isMatchAll)           	 
                     aDiscussionQuerySpec.appendAnd();
                 else
                	 aDiscussionQuerySpec.appendOr();
			 }
			 aDiscussionQuerySpec.appendOpenParen(); 
			 aDiscussionQuerySpec = appendDateFilterCriteria(aDiscussionQuerySpec, createTimeStampFilterCriteriaArrayList,"thePersistInfo.createStamp", isMatchAll);
			 aDiscussionQuerySpec.appendCloseParen();
			 if(isDebugEnabled)
					logger.debug("QuerySpec constructed after applying CREATETIMESTAMP_CRITERIA filter criteria :::" + aDiscussionQuerySpec);
			 filterApplied = true;		 
		 }
		 
		//4. Append Discussion Topic LAST MODIFIED Filter Criteria, if specified 
		 ArrayList lastModifiedFilterCriteriaArrayList = map.get(LAST_MODIFIED_CRITERIA);
		 if(lastModifiedFilterCriteriaArrayList != null && !lastModifiedFilterCriteriaArrayList.isEmpty()){
			 
			 if(filterApplied){ 
                 if(isMatchAll)           	 
                     aDiscussionQuerySpec.appendAnd();
                 else
                	 aDiscussionQuerySpec.appendOr();
			 }
			 aDiscussionQuerySpec.appendOpenParen(); 
			 aDiscussionQuerySpec = appendDateFilterCriteria(aDiscussionQuerySpec, lastModifiedFilterCriteriaArrayList,"thePersistInfo.modifyStamp", isMatchAll);
			 aDiscussionQuerySpec.appendCloseParen();
			 if(isDebugEnabled)
					logger.debug("QuerySpec constructed after applying LASTMODIFIED_CRITERIA filter criteria :::" + aDiscussionQuerySpec);
			 filterApplied = true;		 
		 }
		 
		 //5. Append Discussion Topic PARTICIPANTS Filter Criteria, if specified 
		 ArrayList participantsArrayList = map.get(PARTICIPANTS_CRITERIA);
		 if(participantsArrayList != null && !participantsArrayList.isEmpty()){
			 if(filterApplied){ 
                 if(isMatchAll)           	 
                     aDiscussionQuerySpec.appendAnd();
                 else
                	 aDiscussionQuerySpec.appendOr();
			 }
			 QuerySpec participantQuerySpec = new QuerySpec();
			 int discussionRecipientUserPos = participantQuerySpec.addClassList(DiscussionRecipientUserLink.class, false);
			 participantQuerySpec.addClassList(WTUser.class, false);	
			 participantQuerySpec.appendSelect(new ClassAttribute(DiscussionRecipientUserLink.class, "roleAObjectRef.key.id"), false);
			 participantQuerySpec.appendJoin(discussionRecipientUserPos,"principal", participantQuerySpec.getFromClause().getPosition(WTUser.class));	
			 participantQuerySpec = appendUserCriteria(participantQuerySpec, participantsArrayList, isMatchAll);
			 aDiscussionQuerySpec.appendWhere(new SearchCondition(new ClassAttribute(DiscussionTopic.class,"thePersistInfo.theObjectIdentifier.id"), SearchCondition.IN, new SubSelectExpression(participantQuerySpec)));
			 if(isDebugEnabled)
					logger.debug("QuerySpec constructed after applying PARTICIPANTS_CRITERIA filter criteria :::" + aDiscussionQuerySpec);
			 filterApplied = true;		
		 }
		 
		 //6. Append Discussion Topic OWNER Filter Criteria, if specified 
		 ArrayList ownerArrayList = map.get(OWNERSHIP_CRITERIA);
		 if(ownerArrayList != null && !ownerArrayList.isEmpty()){
			 if(filterApplied){ 
                 if(isMatchAll)           	 
                     aDiscussionQuerySpec.appendAnd();
                 else
                	 aDiscussionQuerySpec.appendOr();
			 }
			 QuerySpec ownerQuerySpec = new QuerySpec();
			 int discussionTopicPos = ownerQuerySpec.appendClassList(DiscussionTopic.class, false);
			 int userPos = ownerQuerySpec.addClassList(WTUser.class, false);
			 ownerQuerySpec.appendSelect(new ClassAttribute(DiscussionTopic.class, "thePersistInfo.theObjectIdentifier.id"), false);		
			 ownerQuerySpec.appendWhere(new SearchCondition(DiscussionTopic.class, "ownership.owner.key.id", WTUser.class, "thePersistInfo.theObjectIdentifier.id"), new int[]{discussionTopicPos, userPos});
			 ownerQuerySpec.appendAnd();
			 ownerQuerySpec = appendUserCriteria(ownerQuerySpec, ownerArrayList, isMatchAll);
			 
			 aDiscussionQuerySpec.appendWhere(new SearchCondition(new ClassAttribute(DiscussionTopic.class,"thePersistInfo.theObjectIdentifier.id"), SearchCondition.IN, new SubSelectExpression(ownerQuerySpec)));
			 filterApplied = true;
		 }
		
		 aDiscussionQuerySpec.appendCloseParen();
		 if(isDebugEnabled)
			 logger.debug("QuerySpec constructed after applying filter criterias :::" + aDiscussionQuerySpec);
		 
		 if(isDebugEnabled)
			 logger.debug("ForumUtil.appendTopicFilterCriterias() :: OUT");		 
		 return aDiscussionQuerySpec;
	}
	 
	/**
	 * Method to append Discussion Topic Name filtering criteria
	 * @param aDiscussionQuerySpec
	 * @param topicNameFilterCriteriaArrayList
	 * @param isMatchAll
	 * @return QuerySpec
	 * @throws WTException
	 */
	private static QuerySpec appendTopicNameCriteria(QuerySpec aDiscussionQuerySpec, ArrayList topicNameFilterCriteriaArrayList,boolean isMatchAll) throws WTException {
		
		boolean isDebugEnabled = logger.isDebugEnabled();
		if(isDebugEnabled)
			logger.debug("ForumUtil.appendTopicNameCriteria() IN");
		boolean isFirstFilter = true;
		String value1 = null;
				
		aDiscussionQuerySpec.appendOpenParen();//Open Paranthesis for Name
		
		//Each criteria map holds the operator and the value to match.
		Iterator aIter = topicNameFilterCriteriaArrayList.iterator();
		while(aIter.hasNext()){
			String operator = null;
			HashMap aHashMap = (HashMap) aIter.next();
			operator = (String)aHashMap.get(FILTER_OPERATOR);
			value1 = (String)aHashMap.get(FILTER_VALUE1);
			if(value1 != null && !value1.isEmpty()){
			
				value1 = convertToSQLString(value1).toLowerCase();
	            
	            if(isDebugEnabled)
	                logger.debug("Value for filter : topicName = " + value1);	           
	            if(!isFirstFilter){
	            	 aDiscussionQuerySpec.appendOr();
	            }
            	
	            aDiscussionQuerySpec.appendOpenParen(); //Open paranthesis for each name	                	                                	            	
                if(value1 != null){
	            	aDiscussionQuerySpec.appendWhere(
	            			new SearchCondition(SQLFunction.newSQLFunction("LOWER",new ClassAttribute(DiscussionTopic.class,"name")), OPERATOR_MAP.get(operator), ConstantExpression.newExpression(value1)), 
	            			new int[] { aDiscussionQuerySpec.getFromClause().getPosition(DiscussionTopic.class) });
                }
                aDiscussionQuerySpec.appendCloseParen();//Close paranthesis for each name
	            isFirstFilter = false;	            
	        }
		}
		aDiscussionQuerySpec.appendCloseParen();//Close paranthesis for Name
		if(isDebugEnabled)
			logger.debug("QuerySpec constructed with topic name Criteria" + aDiscussionQuerySpec);
		
		if(isDebugEnabled)
			logger.debug("ForumUtil.appendTopicNameCriteria() OUT");		
	    return aDiscussionQuerySpec;
	}	
	
	/**
	 * Method to append User ( Participant/Owner) filtering criteria
	 * @param aDiscussionQuerySpec
	 * @param topicUserFilterCriteriaArrayList
	 * @param isMatchAll
	 * @return QuerySpec
	 * @throws WTException
	 */
	
	private static QuerySpec appendUserCriteria(QuerySpec aDiscussionQuerySpec, ArrayList topicUserFilterCriteriaArrayList,boolean isMatchAll) throws WTException {
		
		boolean isDebugEnabled = logger.isDebugEnabled();
		String operator = null;
		
		if(isDebugEnabled)
			logger.debug("ForumUtil.appendUserCriteria() IN");
		boolean isFirstFilter = true;	
		
		aDiscussionQuerySpec.appendOpenParen();//Open Paranthesis for Name
		
		//Each criteria map holds the operator and the user names to match.
		Iterator aIter = topicUserFilterCriteriaArrayList.iterator();
        while(aIter.hasNext()){
			
			HashMap aHashMap = (HashMap) aIter.next();
			operator = (String)aHashMap.get(FILTER_OPERATOR);
			String value = (String)aHashMap.get(FILTER_VALUE1);
			Vector userInfoVec =  new Vector();
			if(value != null && !value.isEmpty()){
			
				value = convertToSQLString(value).toLowerCase();
	            
	            if(isDebugEnabled)
	                logger.debug("Filter userName: " + value);
	            
	            //Tokenize the given string to retrieve the User Name. Delimiter=";"
	            String delims = ";";
	            StringTokenizer tokens = new StringTokenizer(value, delims);
	            String token = "";
	            while(tokens.hasMoreTokens()) 
	            {
	            	Map userInfoHashMap = new HashMap();
	                token = tokens.nextToken();
	                userInfoHashMap.put("fullName", token);
	                StringTokenizer tokens1 = new StringTokenizer(token, TOPICPARTICIPANT_FILTER_CRITERIA_SEPARATOR);
	                if(tokens1.hasMoreTokens())
	                	userInfoHashMap.put("lastName", tokens1.nextToken());
	                userInfoVec.add(userInfoHashMap);	               
	            }
			}
			
			Iterator aItr = userInfoVec.iterator();
			while(aItr.hasNext()){
				
				Map tmpHashMap = (Map)aItr.next();
				String fullName =  (String) tmpHashMap.get("fullName");
				String lastName =  (String) tmpHashMap.get("lastName");
				
		        if(!isFirstFilter){
		        	aDiscussionQuerySpec.appendOr();
		        }
	          	
	          	aDiscussionQuerySpec.appendOpenParen();
	          	if(fullName != null){
	          		aDiscussionQuerySpec.appendWhere(
	          				new SearchCondition(SQLFunction.newSQLFunction("LOWER",new ClassAttribute(WTUser.class,"fullName")), OPERATOR_MAP.get(operator), ConstantExpression.newExpression(fullName)), 
	          				new int[] { aDiscussionQuerySpec.getFromClause().getPosition(WTUser.class) });
	            }
	          	
	          	if(lastName != null){
	          		aDiscussionQuerySpec.appendOr();
	          		aDiscussionQuerySpec.appendWhere(
	          				new SearchCondition(SQLFunction.newSQLFunction("LOWER",new ClassAttribute(WTUser.class,"last")), OPERATOR_MAP.get(operator), ConstantExpression.newExpression(lastName)), 
	          				new int[] { aDiscussionQuerySpec.getFromClause().getPosition(WTUser.class) });
	            }
	          	
	          	aDiscussionQuerySpec.appendCloseParen();
	          
	          	isFirstFilter = false;
			}
	     }
		aDiscussionQuerySpec.appendCloseParen();//Close paranthesis for Name
		
		if(isDebugEnabled)
			logger.debug("QuerySpec with User Criteria : " +aDiscussionQuerySpec);
		
		if(isDebugEnabled)
			logger.debug("ForumUtil.appendUserCriteria() OUT");		
	    return aDiscussionQuerySpec;
	}	
	
	/**
	 * Method to construct discussion query spec for Iterated Subjects based on the following criteria
	 * <P>
	 * -> The topic's forum is linked to an iteration of the given subject class (by branch id).<br>
	 * -> The topic is contained in the given subject.<br>
	 * -> The root forum is excluded if excludeRoot is true.<br>
	 * -> Logged in user should be participant of the discussion topic if he is a vendor
	 * </P>
	 * @param aSubjectOfForum - SubjectOfForum for which the discussions are being retrieved.
	 * @param aDiscussion	 - Discussion for which the discussions are being retrieved
	 * @param excludeRoot	 - Boolean value whether to exclude the Root Container of the Discussion.
	 * @param aLoggedInUser  - Logged in User.
	 * @param isVendor		 - Boolean value whether the logged in user is vendor or not.
	 * @param info			 - ClassInfo of the subject class
	 * @return aQuerySpecForEachClass QuerySpec
	 * @throws WTException
	 */
	private static QuerySpec getQuerySpecForIteratedForumSubjects(SubjectOfForum aSubjectOfForum, 
			Discussion aDiscussion, boolean excludeRoot, WTPrincipal aLoggedInUser, boolean isVendor, ClassInfo info)
			throws QueryException, WTPropertyVetoException, WTIntrospectionException {
		boolean isDebugEnabled = logger.isDebugEnabled();
		if (isDebugEnabled)
			logger.debug("ForumUtil.getQuerySpecForIteratedForumSubjects : IN");
		QuerySpec aQuerySpecForEachClass = new QuerySpec();
		aQuerySpecForEachClass.setAdvancedQueryEnabled(true);
		aQuerySpecForEachClass.setDescendantQuery(false);
		aQuerySpecForEachClass.setQuerySet(true);

		int discussionTopicPos = aQuerySpecForEachClass.appendClassList(DiscussionTopic.class, true);
		int iteratedForumSubjectLinkPos = aQuerySpecForEachClass.appendClassList(IteratedForumSubjectLink.class, false);
		int iteratedSubjectPos = aQuerySpecForEachClass.appendClassList(info.getConcreteClass(), true);

		// Appending where condition to equate the DiscussionTopic.forumReference.key.id<=>IteratedForumSubjectLink.roleAObjectRef.id

		SearchCondition scTopicForumRefLinkRef = new SearchCondition(
				DiscussionTopic.class,	"forumReference.key.id", IteratedForumSubjectLink.class, "roleAObjectRef.key.id");

		// appending sc for iteratedforumsubjectlink references with the iterated
		// subject ref
		SearchCondition scIteratedForumSubjectBranchIdRef = new SearchCondition(IteratedForumSubjectLink.class,
				"roleBObjectRef.key.branchId", Iterated.class, "iterationInfo.branchId");
		
		
		aQuerySpecForEachClass.appendWhere(scTopicForumRefLinkRef, new int[] { discussionTopicPos,iteratedForumSubjectLinkPos });
		aQuerySpecForEachClass.appendAnd();
		aQuerySpecForEachClass.appendWhere(scIteratedForumSubjectBranchIdRef, new int[] {iteratedForumSubjectLinkPos, iteratedSubjectPos });
		
		//appending where condition to limit the discussion topics of forums associated to this subject.
																	
		SearchCondition scForumSubjectRef = new SearchCondition(
				DiscussionTopic.class,"containerReference.key.id", "=",
				aSubjectOfForum.getPersistInfo().getObjectIdentifier().getId());
		aQuerySpecForEachClass.appendAnd();
		aQuerySpecForEachClass.appendWhere(scForumSubjectRef, new int[] {discussionTopicPos });
		
		//appending where condition for eliminating the root container if excludeRoot flag is true
		if (excludeRoot) {
			aQuerySpecForEachClass.appendAnd();
			SearchCondition scRootContainerRef = new SearchCondition(DiscussionTopic.class, "forumReference.key.id",
					"<>", aDiscussion.getPersistInfo().getObjectIdentifier().getId());
			aQuerySpecForEachClass.appendWhere(scRootContainerRef, new int[] { discussionTopicPos });
		}

		// appending sub-query spec for fetching all the participated topics of
		// the vendor.
		if (isVendor) {
			// queryspec for fetching the current user's group information.
			QuerySpec subQuerySpec = new QuerySpec();
			subQuerySpec.setAdvancedQueryEnabled(true);
			int userGroupLinkIndex = subQuerySpec.appendClassList(DiscussionRecipientUserLink.class, false);
			subQuerySpec.appendSelect(new ClassAttribute(
					DiscussionRecipientUserLink.class, "roleAObjectRef.key.id"),
					new int[] { userGroupLinkIndex }, false);
			SearchCondition scUserGroupRef = new SearchCondition(DiscussionRecipientUserLink.class, "roleBObjectRef.key.id", "=",
							PersistenceHelper.getObjectIdentifier(aLoggedInUser).getId());
			subQuerySpec.appendWhere(scUserGroupRef, new int[] { userGroupLinkIndex });

			if (isDebugEnabled)
				logger.debug("The QuerySpec to get Discussion Topics for the User: "+ subQuerySpec);

			// appending sub-query as SubSelectExpression based on
			// DiscussionTopic.thePersistInfo.theObjectIdentifier.id<=>
			// DisucssionRecipientTopicLinkRef.roleAObjectRef.key.id
			SearchCondition scSubQuery = new SearchCondition(
					new ClassAttribute(DiscussionTopic.class,"thePersistInfo.theObjectIdentifier.id"), 
					SearchCondition.IN, new SubSelectExpression(subQuerySpec));

			aQuerySpecForEachClass.appendAnd();
			aQuerySpecForEachClass.appendWhere(scSubQuery);
		}

		if (isDebugEnabled)
			logger.debug("Query Spec to retrieve the topics for the Iterated Subjects : "+ aQuerySpecForEachClass);

		if (isDebugEnabled)
			logger.debug("ForumUtil.getQuerySpecForIteratedForumSubjects : OUT");
		return aQuerySpecForEachClass;
	}

	/**
	 * Method to construct QuerySpec to retrieve the Non-Iterated SubjectOfForum & their Associated DiscussionTopics based on the below
	 * mentioned criteria.<br>
	 * -> The topic's forum is linked to an object of the given subject class.<br>
	 * -> The topic is contained in the given subject.<br>
	 * -> The root forum is excluded if excludeRoot is true.<br>
	 * -> Logged in user should be participant of the discussion topic if he is a vendor<br>
	 * @param aSubjectOfForum - SubjectOfForum for which the discussions are being retrieved.
	 * @param aDiscussion	 - Discussion for which the discussions are being retrieved
	 * @param excludeRoot	 - Boolean value whether to exclude the Root Container of the Discussion.
	 * @param aLoggedInUser  - Logged in User.
	 * @param isVendor		 - Boolean value whether the logged in user is vendor or not.
	 * @param info			 - ClassInfo of the subject class
	 * @return QuerySpec
	 * @throws WTException
	 */
	
	private static QuerySpec getQuerySpecForNonIteratedForumSubjects(SubjectOfForum aSubjectOfForum, Discussion aDiscussion, 
			boolean excludeRoot, WTPrincipal aLoggedInUser, boolean isVendor, ClassInfo info) throws WTException{
					
        boolean isDebugEnabled = logger.isDebugEnabled();
        if(isDebugEnabled)
        	logger.debug(":: ForumUtil.getQuerySpecForNonIteratedForumSubjects() :: IN");
		
        QuerySpec aQuerySpecForEachClass = new QuerySpec();
		try{
			aQuerySpecForEachClass.setAdvancedQueryEnabled(true);
			aQuerySpecForEachClass.setQuerySet(true);
			aQuerySpecForEachClass.setDescendantQuery(false);
			int discussionTopicPos = aQuerySpecForEachClass.appendClassList(DiscussionTopic.class, true);
			
			int forumSubjectLinkPos = aQuerySpecForEachClass.appendClassList(ForumSubjectLink.class, false);
			int nonIteratedSubjectPos = aQuerySpecForEachClass.appendClassList(info.getConcreteClass(), true);
			
			// Topic.forumReference.key<=>ForumSubjectLink.roleAObjectRef.key
			SearchCondition topicForumLinkRef = new SearchCondition(DiscussionTopic.class,
					"forumReference.key.id", ForumSubjectLink.class, "roleAObjectRef.key.id");
			
			// ForumSubjectLink.roleBObjectRef.key<=>ForumSubject.thePersistInfo.theObjectIdentifier.key
			SearchCondition scForumSubjectPersistRef = new SearchCondition(ForumSubjectLink.class,
					"roleBObjectRef.key.id", SubjectOfForum.class,"thePersistInfo.theObjectIdentifier.id");
			aQuerySpecForEachClass.appendWhere(topicForumLinkRef, new int[] { discussionTopicPos, forumSubjectLinkPos });
			aQuerySpecForEachClass.appendAnd();
			aQuerySpecForEachClass.appendWhere(scForumSubjectPersistRef, new int[] { forumSubjectLinkPos,nonIteratedSubjectPos });

			// appending the condition to restrict the search to object specific
			// forums
			SearchCondition scForumSubjectRef = new SearchCondition(
					DiscussionTopic.class,"containerReference.key.id","=",
					 aSubjectOfForum.getPersistInfo().getObjectIdentifier().getId());
			aQuerySpecForEachClass.appendAnd();
			aQuerySpecForEachClass.appendWhere(scForumSubjectRef,new int[] { discussionTopicPos });
			
			// appending the condition for eliminating the root container if
			// exclude root is true
			if (excludeRoot) {
				aQuerySpecForEachClass.appendAnd();
				SearchCondition scRootContainerRef = new SearchCondition(
						DiscussionTopic.class,"forumReference.key.id", "<>", 
						aDiscussion.getPersistInfo().getObjectIdentifier().getId());
				aQuerySpecForEachClass.appendWhere(scRootContainerRef,new int[] { discussionTopicPos });
			}
	
			// appending sub-query spec for fetching all the participated topics of
			// the vendor.
			if (isVendor) {
				// queryspec for fetching the current user's group information.
				QuerySpec aSubQuerySpec = new QuerySpec();
				aSubQuerySpec.setAdvancedQueryEnabled(true);
				int userGroupLinkIndex = aSubQuerySpec.appendClassList(DiscussionRecipientUserLink.class, false);
				aSubQuerySpec.appendSelect(new ClassAttribute(DiscussionRecipientUserLink.class,	"roleAObjectRef.key.id"),
						new int[] { userGroupLinkIndex }, false);
	
				SearchCondition userGroupSC = new SearchCondition(
						DiscussionRecipientUserLink.class,	"roleBObjectRef.key.id","=", PersistenceHelper.getObjectIdentifier(aLoggedInUser).getId());
	
				aSubQuerySpec.appendWhere(userGroupSC,new int[] { userGroupLinkIndex });
	
				if (isDebugEnabled)
					logger.debug("The QuerySpec to get Discussion Topics for the User: "+ aSubQuerySpec);
	
				// appending sub-query as SubSelectExpression based on
				// Topic.thePersistInfo.theObjectIdentifier.id<=>Disucssions.roleAObjectRef
				// .key.id
				SearchCondition scSubQuery = new SearchCondition(
						new ClassAttribute(DiscussionTopic.class,"thePersistInfo.theObjectIdentifier.id"), 
						SearchCondition.IN,new SubSelectExpression(aSubQuerySpec));
	
				aQuerySpecForEachClass.appendAnd();
				aQuerySpecForEachClass.appendWhere(scSubQuery);
			}
		if(isDebugEnabled)
			logger.debug(":: QuerySpec to fetch the Non-Iterated Subjects & Associated Topics := "+ aQuerySpecForEachClass);
		}catch(WTPropertyVetoException e){
			if(logger.isDebugEnabled())
				logger.debug("Exception occcured while setting the property for the QuerySpec:"+e.getMessage());
			e.printStackTrace();
			throw new WTException(e);
		}catch(WTException e){
			if(logger.isDebugEnabled())
				logger.debug("Exception occcured while constructing the QuerySpec for Non-Iterated Forum Subjects:"+e.getMessage());
			e.printStackTrace();
			throw e;
		}
		if(isDebugEnabled)
			logger.debug(":: ForumUtil.getQuerySpecForNonIteratedForumSubjects() :: OUT");
		return aQuerySpecForEachClass;
	}	
	
	/**
	 * Method to process the remaining topics collected by the DiscussionResultProcessor.
	 * The subjects are filtered by name and access permission; the topics of the
	 * remaining subjects are added to the processor.
	 * @param discussionResultProcessor Instance of the DiscussionResultProcessor  
	 * @throws WTException
	 */
	private static void processRemainingTopics(DiscussionResultProcessor discussionResultProcessor) throws WTException{
		if(logger.isDebugEnabled())
			logger.debug("::: ForumUtil.processRemainingTopics : IN");
		
		if(discussionResultProcessor.getResult() != null && !discussionResultProcessor.getResult().isEmpty()){
		    discussionResultProcessor.getResultProcessor();		    
		    Vector filteredObjects = new Vector(getFlexImpl().filterObjectsByNameAndAccessPermisison(new Vector(discussionResultProcessor.getResult().keySet()), 
		    																			  discussionResultProcessor.getFilterCriteria())); 
		    SubjectOfForum subjectOfForum = null;
			Iterator aTopcisItr = null; 
			DiscussionTopic aTopic = null;
			ArrayList aTopics = null;
			Iterator aItr = discussionResultProcessor.getResult().keySet().iterator();
			while(aItr.hasNext()){
				subjectOfForum = (SubjectOfForum) aItr.next();
				if(filteredObjects.contains(subjectOfForum)){
					aTopics = (ArrayList)discussionResultProcessor.getResult().get(subjectOfForum);
					aTopcisItr = aTopics.iterator();
					while(aTopcisItr.hasNext()){
						aTopic = (DiscussionTopic)aTopcisItr.next();
						discussionResultProcessor.addElement(aTopic);
						topicSubjectMap.put(aTopic, subjectOfForum);
					}
				}
			}			
		}		
		if(logger.isDebugEnabled())
			logger.debug("::: ForumUtil.processRemainingTopics : OUT");
	}
	
	/**
	 * Method to filter the given set of discussion topics for the logged in user.
	 * A vendor only gets the topics contained in the given set.
	 * 
	 * @param aPreFilteredTopics the topics to filter
	 * @param aSubjectOfForum the subject of the forum
	 * @param aDiscussion the root container of the discussion
	 * @param aSetOfOiDs the topics available to a vendor
	 * @return the filtered set of discussion topics
	 * @throws WTException
	 */
	public static Set<DiscussionTopic> filterTopicsForUser(Set<DiscussionTopic> aPreFilteredTopics, SubjectOfForum aSubjectOfForum, Discussion aDiscussion, Set aSetOfOiDs) throws WTException{
		Set<DiscussionTopic> aTopicsSet  = new HashSet<DiscussionTopic>();		 
		boolean isVendor = isUserVendor();
		
		for(DiscussionTopic aDiscussionTopic : aPreFilteredTopics){
			boolean contains = aSetOfOiDs.contains(aDiscussionTopic);
			if(isVendor && !contains){
				continue;
			}
			aTopicsSet.add(aDiscussionTopic);
		}
		
		return aTopicsSet;
	}	
	
	/**
	 * Method to construct QuerySpec for filtering Iterative SubjectOfForum by name.
	 * The QuerySpec formed is used in UNION for performing the Name filtering for Iterated Subjects.
	 * 
	 * The QuerySpec formed looks as
	 * 
	 * <i>select  m.name as "A1" from wt.doc.WTDocument m where ((lower(m.name)  like '%'  ESCAPE \) and m.thePersistInfo.theObjectIdentifier.id in (select r.roleBObjectRef.key.branchId from wt.forum.IteratedForumSubjectLink r</i>
	 * @param aNameCriteriaArrayList
	 * @param aIterClass
	 * @return QuerySpec
	 * @throws WTException
	 * @throws WTPropertyVetoException
	 */
	@Deprecated
	private static CompoundQuerySpec appendNameFilterCriteriaForIteratedSubject(Class aIterClass,	ArrayList aNameCriteriaArrayList) throws WTPropertyVetoException, WTException {
		
		logger.debug("ForumUtil.appendNameFilterCriteriaForIteratedSubject() IN");
		CompoundQuerySpec aCompoundQuerySpec = new CompoundQuerySpec();
		if(aIterClass != null && IteratedSubjectOfForum.class.isAssignableFrom(aIterClass)){
			List aClassInfoList = Arrays.asList(WTIntrospector.getClassInfo(aIterClass).getDescendentInfos());			
			aCompoundQuerySpec.setAdvancedQueryEnabled(true);			
			ClassAttribute iteratedSubjectBO = new ClassAttribute(Iterated.class,"iterationInfo.branchId");
			int index = 0;
			Iterator aItr = aClassInfoList.iterator();
			while(aItr.hasNext()){
				ClassInfo info = (ClassInfo)aItr.next();
				String aClassName = info.getClassname();
				try {
					if(info.getConcreteClass() != null && 
							Iterated.class.isAssignableFrom(info.getConcreteClass()) && FlexSubjectOfForum.class.isAssignableFrom(info.getConcreteClass())){
						
						logger.debug("Appending master>name criteria for the Iterated class = "+ info.getConcreteClass());
						QuerySpec aQuerySpecForEachClass = appendNameFilterCriteria(aNameCriteriaArrayList, info, "master>name", iteratedSubjectBO);
						if(index != 0)
							aCompoundQuerySpec.setSetOperator(SetOperator.UNION_ALL);
						aCompoundQuerySpec.addComponent(aQuerySpecForEachClass);			
					}
				} catch (WTException e) {				
					logger.debug("Iterated class = "+ info.getConcreteClass() + " does not have 'master>name' column available.");
					logger.debug("Appending name criteria for the class = "+ info.getConcreteClass());
					try{
						QuerySpec aQuerySpecForEachClass = appendNameFilterCriteria(aNameCriteriaArrayList, info, "name", iteratedSubjectBO);
						aCompoundQuerySpec.addComponent(aQuerySpecForEachClass);
						if(index != 0)
							aCompoundQuerySpec.setSetOperator(SetOperator.UNION_ALL);
						aCompoundQuerySpec.addComponent(aQuerySpecForEachClass);	
					}catch (WTException ex) {
						logger.debug("The Iterated class = "+ info.getConcreteClass() + " does not have 'name' column available.");
						logger.debug("Performing complete UNION for the class = "+ info.getConcreteClass());
						QuerySpec qSpec = new QuerySpec();
						qSpec.appendSelect(iteratedSubjectBO, true);
						int iForumSubjectLinkPos = qSpec.appendClassList(IteratedForumSubjectLink.class, false);
						int iteratedSubjectPos = qSpec.appendClassList(info.getConcreteClass(),false);
						SearchCondition scIteratedSubject = new SearchCondition(IteratedForumSubjectLink.class,"roleBObjectRef.key.branchId", 
								info.getConcreteClass(), "iterationInfo.branchId"); 
						
						qSpec.appendWhere(scIteratedSubject, new int[]{iForumSubjectLinkPos,iteratedSubjectPos});
						if(index != 0)
							aCompoundQuerySpec.setSetOperator(SetOperator.UNION_ALL);
						aCompoundQuerySpec.addComponent(qSpec);
					}
				}
				index++;
			}			
		}
		logger.debug("QuerySpec for Iterated Objects = " +aCompoundQuerySpec);
		logger.debug("ForumUtil.appendNameFilterCriteriaForIteratedSubject() OUT");
		return aCompoundQuerySpec;
	}
	
	
	/**
	 * Method to append the Forum Subject Name filter criteria for the specified ClassInfo.
	 * @param aQuerySpec
	 * @param aClassInfo
	 * @param aNameCriteriaArrayList
	 * @param useAND
	 * @return aQuerySpec
	 * @throws WTPropertyVetoException
	 * @throws WTException
	 */
	private static QuerySpec appendForumSubjectNameFilterCriteria( QuerySpec aQuerySpec, ClassInfo aClassInfo, ArrayList aNameCriteriaArrayList, boolean useAND) throws WTPropertyVetoException, WTException{
		boolean isDebugEnabled = logger.isDebugEnabled();
		if(isDebugEnabled)
			logger.debug("ForumUtil.appendForumSubjectNameFilterCriteria() IN");
		Class aSubjectClass = aClassInfo.getConcreteClass();
		SearchCondition aNameSearchCon = new SearchCondition();
		boolean isNameColumnAvailableForClass = false;
		if( aNameCriteriaArrayList != null && !aNameCriteriaArrayList.isEmpty()){
			Iterator aNameItr = aNameCriteriaArrayList.iterator();
			int index = 0;
			while(aNameItr.hasNext()){
				
				HashMap aHashMap = (HashMap)aNameItr.next();
				String columnName =  (String)aHashMap.get(FILTER_COLUMN_NAME);			
				String operator = (String)aHashMap.get(FILTER_OPERATOR);
				String value1 = (String)aHashMap.get(FILTER_VALUE1);
				if(isDebugEnabled){
					logger.debug(" value1 :::" +value1);
					logger.debug(" operator :::" +operator);
				}
				value1 = convertToSQLString(value1);
				if(value1 != null && !value1.isEmpty()){
					value1 = value1.toLowerCase();
				}
				if(index != 0){
					aQuerySpec.appendOr();						
				}
				index++;
				try{
					if("NOT_NULL".equalsIgnoreCase(operator) || "IS_NULL".equalsIgnoreCase(operator)){
						aNameSearchCon = new SearchCondition(new ClassAttribute(aSubjectClass,"master>name") ,  OPERATOR_MAP.get(operator));
					}else
						aNameSearchCon = new SearchCondition(SQLFunction.newSQLFunction("LOWER", new ClassAttribute(aSubjectClass , "master>name")), 
							 OPERATOR_MAP.get(operator), ConstantExpression.newExpression(value1));
					isNameColumnAvailableForClass = true;
				}catch(WTException e){
					logger.debug("Class = "+aSubjectClass + " does not have 'master>name' column available.");
					logger.debug("Appending name criteria for the class = "+aSubjectClass);
					try{
						if("NOT_NULL".equalsIgnoreCase(operator) || "IS_NULL".equalsIgnoreCase(operator)){
							aNameSearchCon = new SearchCondition(new ClassAttribute(aSubjectClass,"name"), OPERATOR_MAP.get(operator));
						}else
							aNameSearchCon = new SearchCondition(SQLFunction.newSQLFunction("LOWER", new ClassAttribute(aSubjectClass,"name")), OPERATOR_MAP.get(operator),
								ConstantExpression.newExpression(value1));
						isNameColumnAvailableForClass = true;
					}catch(WTException ex){
						logger.debug("The class = "+aSubjectClass + " does not have 'name' column available.");
					}
				}
			}
			if(isDebugEnabled)
				logger.debug(" isNameColumnAvailableForClass ::: " + isNameColumnAvailableForClass);
			if(isNameColumnAvailableForClass){
				if(useAND){
					aQuerySpec.appendAnd();
				}else{
					aQuerySpec.appendOr();
				}
				aQuerySpec.appendWhere(aNameSearchCon, new int[]{aQuerySpec.getFromClause().getPosition(aSubjectClass)});
			}			
		}
		if(isDebugEnabled)
			logger.debug("QuerySpec constructed with Forum Subject Name Criteria = "+ aQuerySpec);
		if(isDebugEnabled)
			logger.debug("ForumUtil.appendForumSubjectNameFilterCriteria() OUT");
		return aQuerySpec;
	}
	
	
	/**
	 * Method to construct QuerySpec for filtering non Iterative SubjectOfForum by name.
	 * The QuerySpec formed is used in UNION for performing the Name filtering for Non-Iterated Subjects.
	 * 
	 * The QuerySpec formed looks as:
	 * <i>select m.thePersistInfo.theObjectIdentifier.id as "A1" from wt.part.WTPart m , wt.forum.ForumSubjectLink l where 
	 * (m.thePersistInfo.theObjectIdentifier.id = l.roleBObjectRef.key.id)</i>
	 * 
	 * @param aNameCriteriaArrayList
	 * @param aClass
	 * @return QuerySpec
	 * @throws WTException
	 * @throws WTPropertyVetoException
	 */
	private static CompoundQuerySpec appendNameFilterCriteriaForNonIteratedSubjects(Class aClass,	ArrayList aNameCriteriaArrayList) throws WTException, WTPropertyVetoException {
		
		if(logger.isDebugEnabled())
			logger.debug("ForumUtil.appendNameFilterCriteriaForNonIteratedSubjects() IN");
		
		CompoundQuerySpec aCompoundQuerySpec = new CompoundQuerySpec();
		
		if(aClass != null && SubjectOfForum.class.isAssignableFrom(aClass)){
			
			List aClassInfoList = Arrays.asList(WTIntrospector.getClassInfo(aClass).getDescendentInfos());			
			aCompoundQuerySpec.setAdvancedQueryEnabled(true);	
			
			QuerySpec aQuerySpecForEachClass = new QuerySpec();
			ClassAttribute subjectIteratedBO = new ClassAttribute(SubjectOfForum.class,"thePersistInfo.theObjectIdentifier.id");
			int index = 0;
			Iterator aItr = aClassInfoList.iterator();
			while(aItr.hasNext()){
				
				ClassInfo info = (ClassInfo)aItr.next();
				String aClassName = info.getClassname();
				try {
					if(info.getConcreteClass() != null && !Iterated.class.isAssignableFrom(info.getConcreteClass()) 
							&& FlexSubjectOfForum.class.isAssignableFrom(info.getConcreteClass())){
						
						logger.debug("Appending name criteria for the Non-Iterated class = "+ info.getConcreteClass());
						aQuerySpecForEachClass = appendNameFilterCriteria(aNameCriteriaArrayList, info, "name", subjectIteratedBO);
						if(index != 0)
							aCompoundQuerySpec.setSetOperator(SetOperator.UNION_ALL);
						aCompoundQuerySpec.addComponent(aQuerySpecForEachClass);
					}	
				} catch (WTException e) {				
					logger.debug("The class = "+info.getConcreteClass() + " does not have 'name' column available.");
					logger.debug("Performing the complete UNION for the Non-Iterated class = "+info.getConcreteClass());
					
					QuerySpec qSpec = new QuerySpec();
					qSpec.appendSelect(subjectIteratedBO, true);
					int iForumSubjectLinkPos = qSpec.appendClassList(ForumSubjectLink.class, false);
					int iteratedSubjectPos = qSpec.appendClassList(info.getConcreteClass(),false);
					SearchCondition aSearchCon = new SearchCondition(ForumSubjectLink.class,"roleBObjectRef.key.id", 
							info.getConcreteClass(), "thePersistInfo.theObjectIdentifier.id"); 
					qSpec.appendWhere(aSearchCon, new int[]{iForumSubjectLinkPos,iteratedSubjectPos});
					if(index != 0)
						aCompoundQuerySpec.setSetOperator(SetOperator.UNION_ALL);
					aCompoundQuerySpec.addComponent(qSpec);
				}
				index++;
			}			
		}
		
		logger.debug("QuerySpec for Non Iterated Forum Subjects = " + aCompoundQuerySpec);
		logger.debug("ForumUtil.appendNameFilterCriteriaForNonIteratedSubjects() OUT");
		return aCompoundQuerySpec;
	}
	
	
	/**
	 * Method to append name filter criteria for the class & specified column
	 * @param aNameCriteriaArrayList - ArrayList containing the filter criterias.
	 * @param info - ClassInfo of the class.
	 * @param aColumnName - Column Name of the Class.
	 * @param subjectIterableBOAtr - attribute to select.
	 * @return QuerySpec
	 * @throws QueryException
	 * @throws WTIntrospectionException
	 */
	private static QuerySpec appendNameFilterCriteria(ArrayList aNameCriteriaArrayList, ClassInfo info, String aColumnName, ClassAttribute subjectIterableBOAtr) throws QueryException, WTIntrospectionException{
		
		QuerySpec aQuerySpec = new QuerySpec();
		
		aQuerySpec.appendSelect(subjectIterableBOAtr, true);

		if (aNameCriteriaArrayList != null && !aNameCriteriaArrayList.isEmpty()) {

			Iterator aItr = aNameCriteriaArrayList.iterator();
			int qsPosition = aQuerySpec.appendClassList(info.getConcreteClass(), false);
			int index = 0;
			while (aItr.hasNext()) {
				HashMap aHashMap = (HashMap) aItr.next();
				String columnName = (String) aHashMap.get(FILTER_COLUMN_NAME);
				String operator = (String) aHashMap.get(FILTER_OPERATOR);
				String value = (String) aHashMap.get(FILTER_VALUE1);

				value = convertToSQLString(value);

				if (index != 0) {
					aQuerySpec.appendOr();
				}
				index++;
				SearchCondition aSearchCondition = null;
				if ("NOT_NULL".equalsIgnoreCase(operator)	|| "IS_NULL".equalsIgnoreCase(operator)) {
					aSearchCondition = new SearchCondition(new ClassAttribute(
							info.getConcreteClass(), aColumnName), OPERATOR_MAP.get(operator));
				} else
					aSearchCondition = new SearchCondition(info.getConcreteClass(),
							aColumnName, OPERATOR_MAP.get(operator), value);
				aQuerySpec.appendWhere(aSearchCondition, new int[] { qsPosition });
			}
		}
		return aQuerySpec;
	}
	
	
	
	/**
	 * Method to return all the topics of the given forum in which the given user is a participant.
	 * @param aLoggedInUser
	 * @param aContainer
	 * @param aForum
	 * @param aResultProcessor
	 * @return Vector
	 * @throws WTException
	 */
	public static Vector getGeneralTopicsForUser(WTPrincipal aLoggedInUser, WTContainer aContainer, DiscussionForum aForum, ResultProcessor aResultProcessor) throws WTException{
		
		if(logger.isDebugEnabled())
			logger.debug("::: ForumUtil.getGeneralTopicsForUser() : IN");
		
		QuerySpec aQuerySpec = new QuerySpec();
		aQuerySpec.setAdvancedQueryEnabled(true);
		int topicPos = aQuerySpec.appendClassList(DiscussionTopic.class, true);
		int userLinkPos = aQuerySpec.appendClassList(DiscussionRecipientUserLink.class, false);
		
		SearchCondition scForumReference = new SearchCondition(DiscussionTopic.class, "forumReference.key", SearchCondition.EQUAL, 
					PersistenceHelper.getObjectIdentifier(aForum));	
		aQuerySpec.appendWhere(scForumReference, new int[]{topicPos});
		aQuerySpec.appendAnd();
		
		SearchCondition scUserLinkTopicRef  = new SearchCondition(DiscussionRecipientUserLink.class, "roleBObjectRef.key.id", SearchCondition.EQUAL, 
						PersistenceHelper.getObjectIdentifier(aLoggedInUser).getId());			
		aQuerySpec.appendWhere(scUserLinkTopicRef, new int[]{userLinkPos});
		aQuerySpec.appendAnd();
		
		SearchCondition scRoleBObjectRef =  new SearchCondition(DiscussionTopic.class, "thePersistInfo.theObjectIdentifier.id",
				                                                DiscussionRecipientUserLink.class, "roleAObjectRef.key.id");			
		aQuerySpec.appendWhere(scRoleBObjectRef, new int[]{topicPos, userLinkPos});
		
		if(logger.isDebugEnabled())
			logger.debug("The QuerySpec to get General Discussion Topics for the User: "+ aQuerySpec);
		
	    DiscussionResultProcessor aDiscussionResultProcessor = new DiscussionResultProcessor(aResultProcessor);	    
	    PersistenceHelper.manager.find(aQuerySpec, aDiscussionResultProcessor);
	    Vector<DiscussionTopic> aVector = new Vector<DiscussionTopic>();
	    aVector.addAll(aDiscussionResultProcessor.getTopics());
	    
	    if(logger.isDebugEnabled())
	    	logger.debug("::: Total Genral Topics for user = " + aVector.size() + "\t User =="+ aLoggedInUser);
		
		if(logger.isDebugEnabled())
			logger.debug("::: ForumUtil.getGeneralTopicsForUser() : OUT");
		return aVector;
	}
	
	/**
	 * Method to return the Discussion Topics of the given subject, other than those of the given forum,
	 * in which the logged in user is a participant
	 * @param aSubjectOfForum
	 * @param aDiscussion
	 * @throws WTException
	 */
	public static Set<DiscussionTopic> getParticipatedTopicsForUserWithinContainer(SubjectOfForum aSubjectOfForum, Discussion aDiscussion) throws WTException{
		
		logger.debug("::: ForumUtil.getParticipatedTopicsForUserWithinContainer : IN");
		QueryResult qResult = new QueryResult();
		Vector vForums = new Vector();
		WTPrincipal aLoggedInUser = SessionHelper.getPrincipal();
		QuerySpec aDicussionQuerySpec = new QuerySpec();
		aDicussionQuerySpec.setAdvancedQueryEnabled(true);
		Set aTopicSet = new HashSet();
		
		int discussionTopicPos = aDicussionQuerySpec.appendClassList(DiscussionTopic.class, true);
		
		SearchCondition containerRefSC = new SearchCondition(DiscussionTopic.class, "containerReference.key.id", 
				SearchCondition.EQUAL, aSubjectOfForum.getPersistInfo().getObjectIdentifier().getId());			
		aDicussionQuerySpec.appendWhere(containerRefSC, new int[]{discussionTopicPos});
		aDicussionQuerySpec.appendAnd();
		
		SearchCondition rootContainerSC = new SearchCondition(DiscussionTopic.class, "forumReference.key.id", "<>", PersistenceHelper.getObjectIdentifier(aDiscussion).getId() );
		aDicussionQuerySpec.appendWhere(rootContainerSC, discussionTopicPos);	
		
		//Appending sub-query expression to retrieve all the topics of this subject in which the logged in user is a participant.
		
		QuerySpec aSubQuerySpec = new QuerySpec();
		aSubQuerySpec.setAdvancedQueryEnabled(true);
		int subQueryDiscussionLinkPos = aSubQuerySpec.appendClassList(DiscussionRecipientUserLink.class, false);
		aSubQuerySpec.appendSelect(new ClassAttribute(DiscussionRecipientUserLink.class, "roleAObjectRef.key.id"), 
				new int[]{subQueryDiscussionLinkPos}, false);
		
		SearchCondition aSearchCondition =  new SearchCondition(DiscussionRecipientUserLink.class, "roleBObjectRef.key.id", "=",
				PersistenceHelper.getObjectIdentifier(aLoggedInUser).getId());
		
		aSubQuerySpec.appendWhere(aSearchCondition, new int[]{subQueryDiscussionLinkPos});
		
		if(logger.isDebugEnabled())
			logger.debug("The QuerySpec to get Discussion Topics for the User: "+ aDicussionQuerySpec);
		
		aDicussionQuerySpec.appendAnd();
		aDicussionQuerySpec.appendWhere(new SearchCondition(new ClassAttribute(DiscussionTopic.class,"thePersistInfo.theObjectIdentifier.id"), SearchCondition.IN, 
						new SubSelectExpression(aSubQuerySpec)));	
		
		
		QueryResult qrSubjectTopics = PersistenceHelper.manager.find(aDicussionQuerySpec);
		
		while(qrSubjectTopics.hasMoreElements()){
			Object[] aObj = (Object[]) qrSubjectTopics.nextElement();
			aTopicSet.add((DiscussionTopic)aObj[0]);
		}

		if(logger.isDebugEnabled())
			logger.debug("The QuerySpec : " +aDicussionQuerySpec);
		
		logger.debug("ForumUtil.getParticipatedTopicsForUserWithinContainer ::: OUT");
		
		return aTopicSet;
	}
	
	
	/**
	 * Returns true if flex is Installed in the system
	 */
	public static boolean isFlexInstalled() {
		
		getFlexImpl();
        return isFlexInstalled;
	}	
	
	/**
	 * Returns Hashmap containing list of participants (users/groups) for the given topics
	 */
	public static HashMap<Long, String> getDiscussionRecipientsList(List aTopicList,boolean isVendorPrivate) throws WTException {
		
		boolean isDebugEnabled = logger.isDebugEnabled();
		if(isDebugEnabled)
			logger.debug(" getDiscussionRecipientsList() IN ");
		if(aTopicList ==null || aTopicList.isEmpty())
			return new HashMap<Long, String>();
		
		if(isDebugEnabled)
			logger.debug(" Number of topics to process "+ aTopicList.size() + "Topics =" + aTopicList);
		HashMap<Long, String> topicParticipantsMap = new HashMap<Long, String>();
		String participantNames = null;
		// Preparing the Topic Ids Array 
		long topicIds []= new long[aTopicList.size()];
		int index = 0;
		Iterator aTopicItr = null;
		aTopicItr = aTopicList.iterator();
		while(aTopicItr.hasNext()){
			Persistable aTopic = (Persistable) aTopicItr.next();
			topicIds[index++] = PersistenceHelper.getObjectIdentifier(aTopic).getId();
		}
		
		try{
		  CompoundQuerySpec aCompoundQuerySpec = new CompoundQuerySpec();
		  aCompoundQuerySpec.setAdvancedQueryEnabled(true);
		  QuerySpec userRecipientQS = new QuerySpec();
		  int userLinkPos = userRecipientQS.appendClassList(DiscussionRecipientUserLink.class, false);
		  int userPos = userRecipientQS.appendClassList(WTUser.class, false);
		  
		  SearchCondition userLinkTopicRef  = new SearchCondition(new ClassAttribute(DiscussionRecipientUserLink.class, 
		              													"roleAObjectRef.key.id"), SearchCondition.IN, new ArrayExpression(topicIds));	
		  userRecipientQS.appendSelect(new ClassAttribute(DiscussionRecipientUserLink.class, "roleAObjectRef.key.id") , false);
		  userRecipientQS.appendSelect(new ClassAttribute(WTUser.class, "name") , false);
		  userRecipientQS.appendSelect(new ClassAttribute(WTUser.class, "last") , false);
		  userRecipientQS.appendSelect(new ClassAttribute(WTUser.class, "fullName") , false);
		  userRecipientQS.appendSelect(new ClassAttribute(WTUser.class, "thePersistInfo.theObjectIdentifier.classname") , false);
		  
		  userRecipientQS.appendJoin(userLinkPos,"principal", userPos);
		  userRecipientQS.appendWhere(userLinkTopicRef, new int[]{userLinkPos});
		  if(isDebugEnabled)
			  logger.debug("Query to fetch Users = "+ userRecipientQS);
		  aCompoundQuerySpec.addComponent(userRecipientQS);
		  
		  
		  aCompoundQuerySpec.setSetOperator(SetOperator.UNION);
		  
		  QuerySpec groupRecipientQS = new QuerySpec();
		  int groupLinkPos = groupRecipientQS.appendClassList(DiscussionRecipientUserLink.class, false);
		  int groupPos = groupRecipientQS.appendClassList(WTGroup.class, false);
		  
		  SearchCondition discussionGroupRef = new SearchCondition(new ClassAttribute(DiscussionRecipientUserLink.class, "roleAObjectRef.key.id"), SearchCondition.IN, new ArrayExpression(topicIds));
		  
		  groupRecipientQS.appendSelect(new ClassAttribute(DiscussionRecipientUserLink.class, "roleAObjectRef.key.id" ), false);
		  groupRecipientQS.appendSelect(new ClassAttribute(WTGroup.class, "name" ), false);
		  groupRecipientQS.appendSelect(new ConstantExpression(new String("")), false);
		  groupRecipientQS.appendSelect(new ConstantExpression(new String("")), false);
		  groupRecipientQS.appendSelect(new ClassAttribute(WTGroup.class, "thePersistInfo.theObjectIdentifier.classname" ), false);
		 
		  groupRecipientQS.appendJoin(groupLinkPos, "principal", groupPos);
		  groupRecipientQS.appendWhere(discussionGroupRef, new int[]{groupLinkPos});
		  if(isDebugEnabled)
			  logger.debug("Query to fetch groups ="+ groupRecipientQS);
		  aCompoundQuerySpec.addComponent(groupRecipientQS);
		  if(isDebugEnabled)
			  logger.debug("Query to fetch all participants for the given topics ="+ aCompoundQuerySpec);
		  
		  QueryResult qR = PersistenceServerHelper.manager.query(aCompoundQuerySpec);
		  Object [] row ;
		  
		  participantNames = new String();
		  while(qR.hasMoreElements()){
			  row = (Object[]) qR.nextElement();
		  		long topicOid = ((BigDecimal)row[0]).longValue();
				String classname = (String)(row[4]);
				String participantName = ((String)row[1]);
				if(classname != null && classname.contains("WTUser")){
				    WTUser participant = WTUser.newWTUser(participantName);
				    try{
						participant.setLast((String)(row[2]));
					
					    participant.setFullName((String)(row[3]));
					    participantName = participant.getFullName();
					    participant = null;
					}catch (WTPropertyVetoException e) {
					    e.printStackTrace();
					}
				}
				if(topicParticipantsMap.containsKey(topicOid)){
					participantNames = (String)topicParticipantsMap.get(topicOid);
					participantNames += (";" + participantName);
				}else{
					participantNames = participantName;
				}
				topicParticipantsMap.put(topicOid, participantNames);
			  
		  }
		}catch (WTException e) {
			logger.debug("Exception occured while getting participant list for the topics =" + aTopicList);
			e.printStackTrace();
			throw e;
		}catch (WTPropertyVetoException e) {
			logger.debug("WTPropertyVetoException occured while getting participant list for the topics =" + aTopicList);
			e.printStackTrace();
			throw new WTException(e);
		}
		if(isDebugEnabled)
			logger.debug("Populated the topicParticipantsMap = size = " + topicParticipantsMap.size() + " The topicParticipantsMap" + topicParticipantsMap );
		if(isDebugEnabled)
			logger.debug(" getDiscussionRecipientsList() OUT ");
		return topicParticipantsMap;
	}
	
	 public static String getSubjectName(WTObject aSubject)
	  {
	    logger.debug("ForumUtil.getSubjectName() IN");
	    String forumName = new String();
	
	    if ((aSubject instanceof RevisionControlled)) {
	      forumName = ((RevisionControlled)aSubject).getName();
	    } else if ((aSubject instanceof Managed)) {
	      forumName = ((Managed)aSubject).getName();
	    } else if ((aSubject instanceof VersionableChangeItem)) {
	      forumName = ((VersionableChangeItem)aSubject).getName();
	    } else if ((aSubject instanceof WTDocument)) {
	      forumName = ((WTDocument)aSubject).getName();
	    } else if ((aSubject instanceof WTLibrary)) {
	      forumName = ((WTLibrary)aSubject).getName();
	    } else if ((aSubject instanceof PDMLinkProduct)) {
	      forumName = ((PDMLinkProduct)aSubject).getName();
	    } else if ((aSubject instanceof WTPart)) {
	      forumName = ((WTPart)aSubject).getName();
	    } else if ((aSubject instanceof Project2)) {
	      forumName = ((Project2)aSubject).getName();
	    }
	    else {
	      try {
	        forumName = 
	          aSubject.getDisplayIdentifier().getLocalizedMessage(SessionHelper.getLocale());
	      } catch (WTException e) {
	        e.printStackTrace();
	      }
	    }
	    logger.debug(" Display Name of the subject subject = " + forumName);
	    logger.debug("ForumUtil.getSubjectName() OUT");
	    return forumName;
	  }

	/**
	 * Method to determine whether the user is participant of the discussion or not.
	 * @param user principal logged in user principal.
	 * @param aDiscussion discussion object.
	 * @return the result status
	 */
	public static boolean isUserParticipantForTopic(WTPrincipal user, DiscussionTopic aDiscussion) {
		if (logger.isDebugEnabled())
			logger.debug("Inside...isUserParticipantForTopic()");
		try {
			ArrayList participantList = getParticipantForTopic(aDiscussion);
			if (participantList != null && participantList.contains(user)) {
				if (logger.isDebugEnabled())
					logger.debug("Out...isUserParticipantForTopic()... return true for user:"+ user.getName()
							+ " & topic:" + aDiscussion.getName());
				return true;
			}
		} catch (Exception exp) {
			logger.error(exp);
		}
		if (logger.isDebugEnabled())
			logger.debug("Out...isUserParticipantForTopic()... return false for user:"+ user.getName()
					+ " & topic:" + aDiscussion.getName());
		return false;
	}

	/**
	 * Method to get the Participant for Discussion Topic.
	 * @param aDiscussion a DiscussionTopic object
	 * @return ArrayList participantList
	 * @throws WTException
	 */
	public static ArrayList<WTPrincipal> getParticipantForTopic(Discussion aDiscussion) throws WTException {
		ArrayList participantList = new ArrayList();
		QueryResult qResult = ForumUtil.getDiscussionRecipientLinks(aDiscussion);
		while (qResult.hasMoreElements()) {
			Object[] objs = (Object[]) qResult.nextElement();
			DiscussionRecipientUserLink su = (DiscussionRecipientUserLink) objs[0];
			participantList.add((WTPrincipal) su.getRoleBObject());
		}
		return participantList;
	}

	/**
	 * Get the DiscussionRecipientUserLink objects of the given discussion.
	 * 
	 * @param aDiscussion
	 *            The discussion for which to find the recipient links.
	 * @return QueryResult containing the links.
	 */
	public static QueryResult getDiscussionRecipientLinks(
			Discussion aDiscussion) throws WTException {
		QuerySpec qSpec = null;
		qSpec = new QuerySpec();
		int i = qSpec.appendClassList(DiscussionRecipientUserLink.class, true);
		SearchCondition sc = new SearchCondition(
				DiscussionRecipientUserLink.class, "roleAObjectRef.key.id",
				SearchCondition.EQUAL, PersistenceHelper.getObjectIdentifier(
						aDiscussion).getId());
		qSpec.appendWhere(sc, new int[] { i });
		return PersistenceServerHelper.manager.query(qSpec);
	}
	
	/**
	 * Method to retrieve a set of unique discussion topics of a given forum.
	 * @param aDiscussionForum
	 * @param aResultProcessor
	 * @return Set
	 * @throws WTException
	 */
	public static Set renderTopicsOfForum(DiscussionForum aDiscussionForum, ResultProcessor aResultProcessor) throws WTException {
        logger.debug(" ForumUtil.renderTopicsOfForum IN");
        QuerySpec aQuerySpec = new QuerySpec();
        DiscussionResultProcessor aDiscussionResultProcessor = new DiscussionResultProcessor(aResultProcessor);
        
        try{
            aQuerySpec.setAdvancedQueryEnabled(true);
            aQuerySpec.setDistinct(true);
            aQuerySpec.setQuerySet(true);
            int topicPos = aQuerySpec.appendClassList(DiscussionTopic.class, true);
            
            SearchCondition scTopicFolderRef = new SearchCondition(DiscussionTopic.class, "forumReference.key", "=", PersistenceHelper.getObjectIdentifier(aDiscussionForum));
            aQuerySpec.appendWhere(scTopicFolderRef, new int[]{topicPos});
            aQuerySpec.appendOrderBy(DiscussionTopic.class, "name", false);
            logger.debug(" QuerySpec to fetch topics for this forum "+ aQuerySpec);
            
            PersistenceHelper.manager.find(aQuerySpec, aDiscussionResultProcessor);
            
        }catch(QueryException e){
        	logger.debug("Error occured while retrieving topics for the forum: "+aDiscussionForum.getName() + "\t"+ aDiscussionForum);
            e.printStackTrace();
            throw new WTException(e);
        }catch(WTPropertyVetoException e){
        	logger.debug("Error occured while setting property of QuerySpec while retrieving topics for the forum: "+ aDiscussionForum.getName()+"\t"+ aDiscussionForum);
            e.printStackTrace();
            throw new WTException(e);
        }
        
        logger.debug(" Total number of topics for this forum : "+ aResultProcessor.size());
        logger.debug(" ForumUtil.renderTopicsOfForum OUT");
        return aDiscussionResultProcessor.getTopics();
	}
	
	
	/**
	 * Method to retrieve all the topics for all the associated components with the given object.
	 * @param aSubjectOfForum the object for which the associated components are being retrieved.
	 * @param aDiscussion the discussion for which the associated components are being retrieved.
	 * @param aResultProcessor instance of the resultprocessor for the topics.
	 * @param excludeRoot flag to indicate whether the root forum is excluded.
	 * @return Set
	 * @throws WTException
	 */
	public static Set<DiscussionTopic> renderTopicsOfAssociatedComponents(SubjectOfForum aSubjectOfForum, DiscussionForum aDiscussion, ResultProcessor aResultProcessor,
			boolean excludeRoot) throws WTException {
		logger.debug("::: ForumUtil.renderTopicsOfAssociatedComponents() : IN");
		Set aTopicSet  = new HashSet();
	    
		try {
			Vector vector = new Vector();
			FlexProxyIntf flexProxyIntf = getFlexImpl();
			DiscussionResultProcessor aDiscussionResultProcessor = new DiscussionResultProcessor(aResultProcessor);
			// Checking Permissions for the component
			if (flexProxyIntf != null&& flexProxyIntf.hasViewAccess((WTObject)aSubjectOfForum)) {
				if (aSubjectOfForum instanceof WTLibrary) {
					aTopicSet = getAllTopicsForUser(aSubjectOfForum, aDiscussion, excludeRoot, aDiscussionResultProcessor);
				} else {
					aTopicSet = getTopicsOfContainedObjects(aSubjectOfForum, aDiscussion, flexProxyIntf, aDiscussionResultProcessor);
				}
			}	

			if (logger.isDebugEnabled()) {
				logger.debug("::: ForumUtil.renderTopicsOfAssociatedComponents() : Number of Topics => " + aTopicSet.size()
						+ "SubjectOfForum :: " + aSubjectOfForum);
			}

			logger.debug("::: ForumUtil.renderTopicsOfAssociatedComponents() : OUT ");

		} catch (WTException e) {
			e.printStackTrace();
			throw e;
		}

		return aTopicSet;
	}
	
	/**
	 * Method to construct queryspec to fetch all the topics of an conatined object.
	 * @param aSubjectOfForum
	 * @param aDiscussion
	 * @param aFlexProxy
	 * @param aDiscussionResultProcessor
	 * @return Set
	 * @throws WTException
	 * @throws QueryException
	 */
	private static Set<DiscussionTopic> getTopicsOfContainedObjects(SubjectOfForum aSubjectOfForum, 
			DiscussionForum aDiscussion, FlexProxyIntf aFlexProxy, DiscussionResultProcessor aDiscussionResultProcessor) throws WTException, QueryException{
		
		logger.debug("::: ForumUtil.getTopicsOfContainedObjects() : IN");
		Vector vAssociatedObjects = new Vector();
		Set<DiscussionTopic> aTopicsSet = new HashSet<DiscussionTopic>();
		vAssociatedObjects = aFlexProxy.listAssociatedObjects((WTObject) aSubjectOfForum);
		vAssociatedObjects.add(aSubjectOfForum);

		Vector vFilteredAssociatedObjects = aFlexProxy.filterObjectsWithViewPermission(vAssociatedObjects);
		long[] forumOIDs = getForumsOfObjects(aDiscussion, vFilteredAssociatedObjects);
		aTopicsSet = getTopicsOfForumSubjects(aSubjectOfForum, aDiscussion, forumOIDs, isUserVendor(), aDiscussionResultProcessor);
		logger.debug("::: ForumUtil.getTopicsOfContainedObjects() : OUT");
		return aTopicsSet;
	}
	
	/**
	 * Method to retrieve the set of DiscussionTopics for a given subject of forum if the filter criteria is applied.

	 * @param aSubjectOfForum - subject of forum
	 * @param aDiscussion - the forum on which this post belongs.
	 * @param aResultProcessor - DiscussionResultProcessor instance
	 * @param aDiscussionTopicFilterCriteriaArrayList - Filter Criterainstance
	 * @return Set - of Discussion Topics
	 * @throws WTException
	 */
	public static Set<DiscussionTopic> renderTopicsOfWithFilterCriteria(SubjectOfForum aSubjectOfForum, DiscussionForum aDiscussion, ResultProcessor aResultProcessor, 
		Vector aDiscussionTopicFilterCriteriaArrayList) throws WTException {
				
		logger.debug("::: ForumUtil.renderTopicsOfWithFilterCriteria() : IN");
		Set<DiscussionTopic> aTopicSet  = new HashSet<DiscussionTopic>();
		    
		try {
			Vector vector = new Vector();
			FlexProxyIntf flexProxyIntf = getFlexImpl();
			DiscussionResultProcessor aDiscussionResultProcessor = new DiscussionResultProcessor(aResultProcessor);
			// Checking Permissions for the component
			if (flexProxyIntf != null && flexProxyIntf.hasViewAccess((WTObject)aSubjectOfForum)) {
				if (aSubjectOfForum instanceof WTLibrary) {
						aTopicSet = getAllTopicsForUserWithFilterCriteria(aSubjectOfForum, aDiscussion, aDiscussionResultProcessor,aDiscussionTopicFilterCriteriaArrayList);
					}
				else {
					aTopicSet = getTopicsOfContainedObjects(aSubjectOfForum, aDiscussion, flexProxyIntf, aDiscussionResultProcessor);
				 }
			 }
			if (logger.isDebugEnabled())
				logger.debug("::: ForumUtil.renderTopicsOfWithFilterCriteria() : Number of Topics => " + aTopicSet.size()
						+ "SubjectOfForum :: " + aSubjectOfForum);
			logger.debug("::: ForumUtil.renderTopicsOfWithFilterCriteria() : OUT ");
		} catch (WTException e) {
			e.printStackTrace();
			throw e;
		}
		return aTopicSet;
	}
	
	
	/**
	 * Method to construct QuerySpec to retrieve the Iterated Subjects & their Associated Discussion Topics based on the filter criteria.
	 * @param aSubjectOfForum - instance of subject of forum
	 * @param aDiscussion - the forum on which this post belongs
	 * @param aDiscussionResultProcessor - DiscussionResultProcessor instance
	 * @param aDiscussionTopicFilterCriteriaList the filter criteria list.
	 * @throws WTException
	 */
	private static Set<DiscussionTopic> getAllTopicsForUserWithFilterCriteria(SubjectOfForum aSubjectOfForum, DiscussionForum aDiscussion, DiscussionResultProcessor aDiscussionResultProcessor, Vector aDiscussionTopicFilterCriteriaList) throws WTException{
	    logger.debug("::: ForumUtil.getAllTopicsForUserWithFilterCriteria : IN");
	    boolean isVendor = isUserVendor();
	    fetchForumSubjectsWithTopics(aSubjectOfForum, aDiscussion, false, SessionHelper.getPrincipal(), isVendor, getClassTypesHavingForum(), aDiscussionResultProcessor, aDiscussionTopicFilterCriteriaList);
	    logger.debug("::: ForumUtil.getAllTopicsForUserWithFilterCriteria : OUT");
	    return aDiscussionResultProcessor.getTopics();
	}
	
	
	
	/**
	 * Method to append State filtering criteria to the QuerySpec pass in the parameter.
	 * 
	 * For a closed state ("true") the topic state is compared with 1 (with a null check for NOTEQUALTO),
	 * otherwise the topic state is compared with 0 or is null.
	 * @param aQuerySpec
	 * @param aStateFilterCriteriaArrayList
	 * @return QuerySpec
	 * @throws QueryException
	 */
	private static QuerySpec appendStateFilterCriteria(QuerySpec aQuerySpec, ArrayList aStateFilterCriteriaArrayList, boolean isMatchAll) throws QueryException{
		logger.debug("::: ForumUtil.appendStateFilterCriteria : IN");
		Iterator aStateItr = aStateFilterCriteriaArrayList.iterator();
		int index = 0;		
		SearchCondition aSearchCondition = new SearchCondition();
		while(aStateItr.hasNext()){
			
			HashMap aHashMap = (HashMap)aStateItr.next();
	        String operator = (String)aHashMap.get(FILTER_OPERATOR);
			String value1 = (String)aHashMap.get(FILTER_VALUE1);
		    Integer state = Integer.valueOf(0);
		    if(index != 0){
		    	aQuerySpec.appendOr();
		    }   
		    
		    
		    logger.debug(" State to filter on ::" + state);
		    if("true".equals(value1) ){
		    	state = Integer.valueOf(1);		        
		        if(NOTEQUALTO.equals(operator)){
		        	aQuerySpec.appendOpenParen();
		        }
		        SearchCondition aSC1 = new SearchCondition(DiscussionTopic.class, "state", OPERATOR_MAP.get(operator), state); 
				aQuerySpec.appendWhere(aSC1, new int[]{aQuerySpec.getFromClause().getPosition(DiscussionTopic.class)});
				
		        if(NOTEQUALTO.equals(operator)){
		        	aQuerySpec.appendOr();
		        	SearchCondition aSC2 = new SearchCondition(new ClassAttribute(DiscussionTopic.class, "state"), SearchCondition.IS_NULL);
		        	aQuerySpec.appendWhere(aSC2, new int[]{aQuerySpec.getFromClause().getPosition(DiscussionTopic.class)});
		        	aQuerySpec.appendCloseParen();
		        }
		    }else{
		        
		    	aQuerySpec.appendOpenParen();
		    	state = Integer.valueOf(0);
		    	SearchCondition aSC1 = new SearchCondition(DiscussionTopic.class, "state", OPERATOR_MAP.get(operator), state);
		        aQuerySpec.appendWhere(aSC1, new int[] {aQuerySpec.getFromClause().getPosition(DiscussionTopic.class) });
		        aQuerySpec.appendOr();
		        SearchCondition aSC2 = new SearchCondition(new ClassAttribute(DiscussionTopic.class, "state"), SearchCondition.IS_NULL);
		        aQuerySpec.appendWhere(aSC2, new int[]{aQuerySpec.getFromClause().getPosition(DiscussionTopic.class)});		  
		        aQuerySpec.appendCloseParen();
		    }
		    
		    index++;
		    }
		    logger.debug("::: QuerySpec constructed to filter the topics with State Filter Criteria :: " +aQuerySpec);
		    logger.debug("::: ForumUtil.appendStateFilterCriteria : OUT");
		    return aQuerySpec;
	}
	
	private static QuerySpec appendDateFilterCriteria(QuerySpec aDiscussionQuerySpec, ArrayList dateFilterCriteriaArrayList, String aDateColumn, boolean isMatchAll) throws QueryException, WTException{
		logger.debug("ForumUtil.appendDateFilterCriteria :: IN");
		boolean isDebugEnabled = logger.isDebugEnabled();
		Iterator aDateItr = dateFilterCriteriaArrayList.iterator();
		int index = 0;		
		SearchCondition aSearchCondition = new SearchCondition();
		while(aDateItr.hasNext()){
			
			HashMap aHashMap = (HashMap)aDateItr.next();
            String operator = (String)aHashMap.get(FILTER_OPERATOR);
			String value1 = (String)aHashMap.get(FILTER_VALUE1);
			String value2 = (String)aHashMap.get(FILTER_VALUE2);
			
			if(index != 0){
				aDiscussionQuerySpec.appendOr();
			}    
		        
			Timestamp startTimeStamp = new Timestamp((new Date()).getTime());
		    Timestamp endTimeStamp = new Timestamp((new Date()).getTime());
		    SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
		    Date date = null;
		    long startTime1 = 0;
		    long endTime2 = 0;
		    if(value1 != null && !value1.isEmpty()){
		    	try{
		    		
		    		if(isDebugEnabled)
		    			logger.debug("value1 :: "+value1);
		        	startTime1 = Long.parseLong(value1);		        	
		        	date = dateFormat.parse(dateFormat.format(new java.sql.Date(startTime1)));
		        	java.sql.Date date1 = new java.sql.Date(date.getTime());
		        	
					startTimeStamp = new Timestamp(date1.getTime());
					if(isDebugEnabled)
						logger.debug("startTimeStamp :: "+startTimeStamp);
					
		        } catch (ParseException e) {
		        	logger.debug("Exception occured while parsing the Start Date for Date Filter Criteiria" + e);
					throw new WTException(e);
		        }
		    }
		    
		    if(value2 != null && !value2.isEmpty()){
		        try{
		        	if(isDebugEnabled)
		        		logger.debug(" value2 :: "+value2);
		            endTime2 = Long.parseLong(value2);		            
		            date = dateFormat.parse(dateFormat.format(new java.sql.Date(endTime2)));
		        	java.sql.Date date2 = new java.sql.Date(date.getTime());
					
		        	endTimeStamp = new Timestamp(date2.getTime());
		        	if(isDebugEnabled)
						logger.debug("endTimeStamp :: "+endTimeStamp);
		        } catch (ParseException e) {
		        	logger.debug("Exception occured while parsing the End Date for Date Filter Criteiria" + e);
					throw new WTException(e);
		        }
		    }
		    
		    if(isDebugEnabled){
		    	logger.debug(" startTimeStamp :: " + startTimeStamp);
		    	logger.debug(" endTimeStamp :: " + endTimeStamp);
		    }
		    if(value1 == null || value1.isEmpty()){
		    	operator = "IS_NULL";
		    }
	        if("EQUALTO".equals(operator)){
	        	endTimeStamp = new Timestamp(startTimeStamp.getTime() + 86400000L);
	        	aSearchCondition = new SearchCondition(DiscussionTopic.class, aDateColumn , true, new AttributeRange(startTimeStamp, endTimeStamp ));
	        	aDiscussionQuerySpec.appendWhere(aSearchCondition, new int[]{aDiscussionQuerySpec.getFromClause().getPosition(DiscussionTopic.class)});	
	        }else if(NOTEQUALTO.equals(operator)){
	            aSearchCondition = new SearchCondition(DiscussionTopic.class, aDateColumn , OPERATOR_MAP.get(operator), startTimeStamp);
	            aDiscussionQuerySpec.appendWhere(aSearchCondition, new int[]{aDiscussionQuerySpec.getFromClause().getPosition(DiscussionTopic.class)});

	          }else if("IS_NULL".equals(operator)){	
	        	  aSearchCondition = new SearchCondition(new ClassAttribute(DiscussionTopic.class, aDateColumn), SearchCondition.IS_NULL);	
	        	  aDiscussionQuerySpec.appendWhere(aSearchCondition, new int[]{aDiscussionQuerySpec.getFromClause().getPosition(DiscussionTopic.class)});	

	          }else if("NOT_NULL".equals(operator)){
	        	  aSearchCondition =  new SearchCondition(new ClassAttribute(DiscussionTopic.class, aDateColumn), SearchCondition.IS_NOT_NULL);
	        	  aDiscussionQuerySpec.appendWhere(aSearchCondition, new int[]{aDiscussionQuerySpec.getFromClause().getPosition(DiscussionTopic.class)});

	          }
	          if("BETWEEN".equals(operator)){   
	            endTimeStamp = new Timestamp(endTimeStamp.getTime() + 86400000L);
	            aSearchCondition = new SearchCondition(DiscussionTopic.class, aDateColumn , true, new AttributeRange(startTimeStamp, endTimeStamp ));
	            aDiscussionQuerySpec.appendWhere(aSearchCondition, new int[]{aDiscussionQuerySpec.getFromClause().getPosition(DiscussionTopic.class)});
	        }
	        index++;
		}
		logger.debug("QuerySpec constructed with Topic Date Criteria == " +aDiscussionQuerySpec);
		logger.debug("ForumUtil.appendDateFilterCriteria :: OUT");
		return aDiscussionQuerySpec;
	}
	
	
	/**
	 * Method to segregate the Name and State Filter criterias from the filtering criteria list and append them to respective queries for Iterated and Non-Iterated comonents.
	 * @param aNameCriteriaArrayList
	 * @param aStateCriteriaArrayList
	 * @param isVendor
	 * @param isNameFilterCriteriaApplied
	 * @param isStateFilterCriteriaApplied
	 * @param filterApplied
	 * @param aDiscussionQuerySpec
	 * @param aQuerySpecForNonIteratedSubjects
	 * @throws WTException
	 * @throws QueryException
	 */
	@Deprecated
	private static void appendNameAndStateFilterCriteria(ArrayList aNameCriteriaArrayList, ArrayList aStateCriteriaArrayList, boolean isVendor,  boolean isNameFilterCriteriaApplied, 
			boolean isStateFilterCriteriaApplied, boolean filterApplied, QuerySpec aDiscussionQuerySpec, QuerySpec aQuerySpecForNonIteratedSubjects) throws WTException, QueryException{
		logger.debug("ForumUtil.appendNameAndStateFilterCriteria() IN");
		CompoundQuerySpec aCompoundQuerySpec = null;
		if( aNameCriteriaArrayList != null && !aNameCriteriaArrayList.isEmpty() && (isVendor || isNameFilterCriteriaApplied)){
			try {
				aCompoundQuerySpec = appendNameFilterCriteriaForIteratedSubject(IteratedSubjectOfForum.class, aNameCriteriaArrayList);
				aDiscussionQuerySpec.appendAnd();	
				aDiscussionQuerySpec.appendWhere(new SearchCondition(new ClassAttribute(IteratedForumSubjectLink.class,	"roleBObjectRef.key.branchId"),
						SearchCondition.IN, new SubSelectExpression(aCompoundQuerySpec)), new int[] { 1 }); 
				
				aCompoundQuerySpec = appendNameFilterCriteriaForNonIteratedSubjects(SubjectOfForum.class, aNameCriteriaArrayList);
				aQuerySpecForNonIteratedSubjects.appendAnd();	
				aQuerySpecForNonIteratedSubjects.appendWhere(new SearchCondition(new ClassAttribute(ForumSubjectLink.class,	"roleBObjectRef.key.id"),
						SearchCondition.IN, new SubSelectExpression(aCompoundQuerySpec)), new int[] { 1 }); 				
				logger.debug("Name Filter criteria appended..."+"\n QuerySpec for Iterated Subjects with Name Filter criteria ==> "+ aDiscussionQuerySpec +
							"QuerySpec for Non-Iterated Subjects with Name Filter criteria ==>" + aQuerySpecForNonIteratedSubjects);
			} catch (WTPropertyVetoException e) {
				e.printStackTrace();
				throw new WTException(e);
			}			
		}
		
		if(aStateCriteriaArrayList != null && !aStateCriteriaArrayList.isEmpty() && (isVendor || isStateFilterCriteriaApplied))
		{			
			try{						
				aDiscussionQuerySpec.appendAnd();
				aQuerySpecForNonIteratedSubjects.appendAnd();
				appendFilterCriteriaForState(aDiscussionQuerySpec, aQuerySpecForNonIteratedSubjects, aStateCriteriaArrayList);
				
				logger.debug("Iterated Subject Compound query with the State criteria ==> ." + aDiscussionQuerySpec);
				logger.debug("Non-Iterated Query Spec with State criteria." + aQuerySpecForNonIteratedSubjects);			
			}catch (Exception e) {
				logger.debug("Error occured while constructing the State filter criteria. \n Iterated QuerySpec ==> "+ aDiscussionQuerySpec + "\n QuerySpec for the Non-Iterated Objects ==>" + aQuerySpecForNonIteratedSubjects);
				e.printStackTrace();
				throw new WTException(e);
			}
		}
		logger.debug("ForumUtil.appendNameAndStateFilterCriteria() OUT");
	}
		
	/**
	 * Method to construct the filter criteria for the State of the discussion topic (CLOSED or NOT CLOSED).
	 * This method appends the conditions to both the Iterated Subjects and Non-Iterated Subjects QuerySpecs.
	 * @param aIteratedQuerySpec
	 * @param aNonIteratedQueryspec
	 * @param aStateFilterCriteriaArrayList
	 * @throws QueryException
	 */
	@Deprecated
	private static void appendFilterCriteriaForState(QuerySpec aIteratedQuerySpec, QuerySpec aNonIteratedQueryspec,ArrayList aStateFilterCriteriaArrayList) throws QueryException{
		
		Iterator aStateItr = aStateFilterCriteriaArrayList.iterator();
		int index = 0;
		
		aIteratedQuerySpec.appendOpenParen();
		aNonIteratedQueryspec.appendOpenParen();
		
		SearchCondition aSearchCondition = new SearchCondition();
		while(aStateItr.hasNext()){
			
			HashMap aHashMap = (HashMap)aStateItr.next();
			String operator = (String)aHashMap.get(FILTER_OPERATOR);
			String value1 = (String)aHashMap.get(FILTER_VALUE1);
		    Integer state = Integer.valueOf(0);
		    if(index != 0){
		    	aIteratedQuerySpec.appendOr();
		    	aNonIteratedQueryspec.appendOr();
		    }
		    
		    if("true".equals(value1) ){
		    	state = Integer.valueOf(1);
		    	aSearchCondition = new SearchCondition(DiscussionTopic.class, "state", OPERATOR_MAP.get(operator), state);
		    	aIteratedQuerySpec.appendWhere(aSearchCondition, new int[] {0 });
		    	aNonIteratedQueryspec.appendWhere(aSearchCondition, new int[] {0 });
		    }else{
		    	state = Integer.valueOf(0);
		        aSearchCondition = new SearchCondition(DiscussionTopic.class, "state", OPERATOR_MAP.get(operator), state);
		        aIteratedQuerySpec.appendWhere(aSearchCondition, new int[] {0 });
		        aNonIteratedQueryspec.appendWhere(aSearchCondition, new int[] {0 });
		        aIteratedQuerySpec.appendOr();
		        aNonIteratedQueryspec.appendOr();
		        aSearchCondition = new SearchCondition(new ClassAttribute(DiscussionTopic.class, "state"), SearchCondition.IS_NULL);
		        aIteratedQuerySpec.appendWhere(aSearchCondition, new int[] {0 });
		        aNonIteratedQueryspec.appendWhere(aSearchCondition, new int[] {0 });
		    }
		    index++;
		}
		aIteratedQuerySpec.appendCloseParen();
		aNonIteratedQueryspec.appendCloseParen();
	}
	
	/**
	 * Method  to convert the give string to SQL string
	 * @param filterCriteriaValue
	 * @return String
	 */
	public static String convertToSQLString(String filterCriteriaValue){
	    
		logger.debug("ForumUtil.convertToSQLString() IN");
	
		if(null==filterCriteriaValue || "".equals(filterCriteriaValue))
	    {
			logger.debug("Entered filter criteria is null or empty = "+filterCriteriaValue);
			return ""; 
	    }
		// escape the individual constant strings
		filterCriteriaValue = filterCriteriaValue.replaceAll("[\\\\']", "\\\\$0");
	
	    // fix string so that tokenizer does not eat tokens
	    if(filterCriteriaValue.startsWith("*"))
	        filterCriteriaValue = "%"+filterCriteriaValue.substring(1);
	
	    //Replace any * with % not preceded with a backslash \
	    filterCriteriaValue = filterCriteriaValue.replaceAll("([^\\\\](?>\\\\\\\\\\\\\\\\)*+)\\*", "$1%");
	    if(logger.isDebugEnabled())
	        logger.debug("convertToSQLString -> after replacing wildcards ->  " +filterCriteriaValue );
	
	    //Strip off all ESCAPES
	    filterCriteriaValue = filterCriteriaValue.replaceAll("\\\\(.)", "$1");
	    
	    if(logger.isDebugEnabled())
	        logger.debug("convertToSQLString -> term after unescaping: " +filterCriteriaValue );
	
		filterCriteriaValue = UNNECESSARY_ESCAPE_PATTERN.matcher(filterCriteriaValue).replaceAll("$1");
		
		logger.debug("Formatted entered filter criteria = "+filterCriteriaValue);
		logger.debug("ForumUtil.convertToSQLString() OUT");
	    return filterCriteriaValue;
	}
	
	/**
	 * Method to return a list of topics and it's associated postings.<br>
	 * The topics of the given container are joined (left outer join) with their root postings.
	 * For non-administrators only postings which are not drafts, have no state or are owned
	 * by the logged in user are considered.
	 * 
	 * @param aContainer - Container for which the discussion topics are to be retrieved.
	 * @return Returns the topics with their associated postings. The return type is a Map with key as 
	 * Discussion Topic Id and its value is List of postings.
	 * @throws WTException
	 */
	public static Map getTopicsAndAssociatedPostings(WTContainer aContainer) throws WTException{
		if(logger.isDebugEnabled())
			logger.debug("ForumUtil.getTopicsAndAssociatedPostings : IN");
		QuerySpec querySpec = new QuerySpec();
		int topicPos = querySpec.appendClassList(DiscussionTopic.class, false);
		querySpec.appendSelect(new ClassAttribute(DiscussionTopic.class, "thePersistInfo.theObjectIdentifier.id"), new int[] {topicPos}, false);	
		int postPos = querySpec.appendClassList(DiscussionPosting.class, true);
		Map map = new HashMap();

		// appending the search condition to fetch only DiscussionTopic for the given container.
		SearchCondition scTopicRef = new SearchCondition(DiscussionTopic.class, "containerReference.key","=", PersistenceHelper.getObjectIdentifier(aContainer));
		querySpec.appendWhere(scTopicRef, new int[]{topicPos});	
		// appending left outer join search condition to consider the topics with/without postings.
		querySpec.appendAnd();
		SearchCondition leftOuterSC = new SearchCondition(DiscussionPosting.class, "theDiscussionTopicReference.key.id", DiscussionTopic.class, "thePersistInfo.theObjectIdentifier.id");
	    try{
	    	      leftOuterSC.setOuterJoin(1);
	    	      if(logger.isDebugEnabled())
	    	    	logger.debug("Setting the LEFT OUTER JOIN =" +querySpec);
	    }catch(WTPropertyVetoException veto){
	    	if(logger.isDebugEnabled())
	        	logger.debug("Exception occured while setting the Left Outer join for the QuerySpec =" +querySpec);
	        veto.printStackTrace();
	        throw new WTException(veto);
	    }
	    querySpec.appendWhere(leftOuterSC, new int[]{postPos, topicPos});
	    // only root postings: no parent posting reference
	    SearchCondition aSC2 = new SearchCondition(new ClassAttribute(DiscussionPosting.class, "parentPostingReference.key.id"), SearchCondition.IS_NULL);
	    querySpec.appendAnd();
	    querySpec.appendOpenParen();
	    querySpec.appendWhere(aSC2,new int[]{postPos});
	    querySpec.appendOr();
	    querySpec.appendWhere(new SearchCondition(DiscussionPosting.class,"parentPostingReference.key.id","=",new Long(0L)), new int[]{postPos});
	    querySpec.appendCloseParen();
	    
	    
	    WTContainerRef wtContainerReference = WTContainerHelper.service.getExchangeRef();
	    WTPrincipal aLoggedInUser = SessionHelper.getPrincipal();
	    // For non-administrators, only postings which are not drafts or which are owned by the user
	    if(!WTContainerHelper.service.isAdministrator(wtContainerReference,aLoggedInUser)){
		    querySpec.appendAnd();
		    querySpec.appendOpenParen();	    			
		    SearchCondition searchConStateNotDraft = new SearchCondition(DiscussionPosting.class, "state", "<>", 2);
		    querySpec.appendWhere(searchConStateNotDraft,new int[]{postPos});
		    querySpec.appendOr();
		    SearchCondition searchConStateNULL = new SearchCondition(new ClassAttribute(DiscussionPosting.class, "state"), SearchCondition.IS_NULL);
		    querySpec.appendWhere(searchConStateNULL,new int[]{postPos});
		    querySpec.appendOr();
		    querySpec.appendWhere(OwnershipHelper.getSearchCondition(DiscussionPosting.class, aLoggedInUser,true),new int[]{postPos});
		    querySpec.appendCloseParen();
	    }
	    
		QueryResult qResult = PersistenceHelper.manager.find(querySpec);

		if(logger.isDebugEnabled())
			logger.debug("QuerySpec to find Topics & Their Associated postings = " + querySpec);
		
		Object aObj[] = null;
		
		while(qResult.hasMoreElements()){
			aObj = (Object[])qResult.nextElement();
			long topicOid = 0L; 
			List postings = null;
			topicOid = ((BigDecimal)aObj[0]).longValue();
            DiscussionPosting aPosting = (DiscussionPosting) aObj[1];
            if(!map.containsKey(topicOid)){//If already not present , create a list for the new key =>topic oid
                postings = new ArrayList();
            }else{
                postings = (List)map.get(topicOid);
            }
            if(aPosting != null && !postings.contains(aPosting)){
            	postings.add(aPosting);
            }
            map.put(topicOid, postings);
         }
 	
		if(logger.isDebugEnabled())
			logger.debug("ForumUtil.getTopicsAndAssociatedPostings : OUT");
		
		return map;
	}
	
	public HashSet filterDiscussedItems(HashSet<Long> _vitems, HashSet<Long> _viterateditems)
	{
		HashSet vtemp = new HashSet();
		if(logger.isDebugEnabled())
			logger.debug("filterDiscussedItems START with total oids :" + _vitems.size() + " and total iterated oids :" + _viterateditems);
		
		boolean oldVal = SessionServerHelper.manager.setAccessEnforced(false);
		
		try
		{
			Object[] aObj = null;
			QueryResult qRes = null;
			QuerySpec qs = null;
			QueryResult finalRes = new QueryResult();
			
			if(_vitems.size() > 0)
			{
				long objarray[] = convertOidSetToArray(_vitems);
				qs = getQuerySpecForDiscussedOids(ForumSubjectLink.class,objarray);
				qRes = PersistenceHelper.manager.find((StatementSpec)qs);
				finalRes.append(qRes.getObjectVectorIfc());
			}
			
			if(_viterateditems.size() > 0)
			{
				long objarray[] = convertOidSetToArray(_viterateditems);
				qs = getQuerySpecForDiscussedOids(IteratedForumSubjectLink.class,objarray);
				qRes = PersistenceHelper.manager.find((StatementSpec)qs);
				finalRes.append(qRes.getObjectVectorIfc());
			}
			
			while(finalRes.hasMoreElements())
			{
				aObj = (Object[])finalRes.nextElement();
				long oidval =  (((BigDecimal)aObj[0]).longValue());
				vtemp.add(oidval);
			}
			
			if(logger.isDebugEnabled())
				logger.debug("FilterDiscussedItems END ; Total discussed objects :" + vtemp.size());
		}catch(WTException e)
		{
			e.printStackTrace();
		}finally
		{
			SessionServerHelper.manager.setAccessEnforced(oldVal);
		}
		
		
		return vtemp;
		
	}
	
	
	private long[] convertOidSetToArray(HashSet<Long> _vitems)
	{
		Object _oitems[] = _vitems.toArray();
		long oids[] = new long[_vitems.size()];
		int counter = 0;
		for(Object ref : _oitems)
		{
			long _l = ((Long)ref).longValue();
			oids[counter++] = _l;
		}
		return oids;
	}
	
	private QuerySpec getQuerySpecForDiscussedOids(Class linkClass,long objarray[]) throws QueryException
	{
		if(logger.isDebugEnabled())
			logger.debug("getQuerySpecForDiscussedOids START ; linkClass :" + linkClass.getName());
		QuerySpec qs = new QuerySpec();
		 
		 int fslLinkIndex = qs.appendClassList(linkClass, false);
		 int frumIndex = qs.appendClassList(DiscussionForum.class, false);
		 int topicIndex = qs.appendClassList(DiscussionTopic.class, false);
		 
		 qs.appendSelectAttribute("roleBObjectRef.key.id", fslLinkIndex, false);
		
		 //Forum -> Link Join
		 SearchCondition forumlinksc = new SearchCondition(DiscussionForum.class,"thePersistInfo.theObjectIdentifier.id",
		         linkClass, "roleAObjectRef.key.id");
		 qs.appendWhere(forumlinksc, new int[] { frumIndex, fslLinkIndex });
		 qs.appendAnd();
		 
		 //Link -> SubjectOfForum Join
		 if(ForumSubjectLink.class.equals(linkClass))
		 {
			 SearchCondition itemsc = new SearchCondition(linkClass,"roleBObjectRef.key.id",objarray);
			 qs.appendWhere(itemsc, new int[] { fslLinkIndex });
		 }else if(IteratedForumSubjectLink.class.equals(linkClass))
		 {
			 SearchCondition itemsc = new SearchCondition(linkClass,"roleBObjectRef.key.branchId",objarray);
			 qs.appendWhere(itemsc, new int[] { fslLinkIndex });
		 }
		 
		 qs.appendAnd();
		 
		 //Topic - > ForumJoin
		 SearchCondition topicsc = new SearchCondition(DiscussionForum.class,"thePersistInfo.theObjectIdentifier.id",DiscussionTopic.class,"forumReference.key.id");
		 qs.appendWhere(topicsc, new int[] { frumIndex, topicIndex });
		 if(logger.isDebugEnabled())
			logger.debug("getQuerySpecForDiscussedOids END ; qs :" + qs);
		return qs;
	}
	
	/**
	 * validate if the user has the given access to the forum subject object. If the logged in user is vendor
	 * & is not a participant of the said discussion topic,the access check fails even though the 
	 * user might have access on the object.
	 * @param aDiscussion discussion topic or posting.
	 * @param accesspermission permission to check.
	 * @return true / false
	 */
	public static boolean hasAccessToDiscussionSubject(Discussion aDiscussion,AccessPermission accesspermission) throws WTException
	{
		if (logger.isDebugEnabled())
			logger.debug(">>> hasAccessToDiscussionSubject()");
		boolean flag = false;
		WTPrincipal user = SessionHelper.getPrincipal();
		DiscussionTopic aTopic = null;
		DiscussionForum aForum = null;
		
		if (logger.isDebugEnabled())
			logger.debug("getting DiscussionTopic from Discussion ");
		if (aDiscussion instanceof DiscussionTopic) {
			aTopic = (DiscussionTopic) aDiscussion;
		} else if (aDiscussion instanceof DiscussionPosting) {
			aTopic = ((DiscussionPosting) aDiscussion).getDiscussionTopic();
		}

		if (logger.isDebugEnabled())
			logger.debug("getting DiscussionForum from DiscussionTopic ");
		if (aTopic != null) {
			aForum = aTopic.getForum();
		}

		if (aForum != null) {
			SubjectOfForum aSubjectOfForum = aForum.getSubject();
			
			flag = AccessControlHelper.manager.hasAccess(user,
					aSubjectOfForum, accesspermission);

			boolean isFlexInstalled = ForumUtil.isFlexInstalled();
			WTPrincipalReference userRef = WTPrincipalReference.newWTPrincipalReference(user);
			boolean isVendor = ForumUtil.isUserVendor(userRef);
			boolean isUserParticipantForTopic = isUserParticipantForTopic(user, aTopic);

			if (logger.isDebugEnabled())
				logger.debug("SubjectOfForum = " + aSubjectOfForum
						+ " ,hasAccessToSubjectOfForum = " + flag
						+ " ,isFlexInstalled = " + isFlexInstalled
						+ " ,isUserVendor = " + isVendor
						+ " ,isUserParticipantForTopic = "
						+ isUserParticipantForTopic);
			if (flag) {
				if (isFlexInstalled && isVendor) {
					if (!isUserParticipantForTopic) {
						flag = false;
					}
				}
			}
		}

		logger.debug("hasAccess = " + flag);
		if (logger.isDebugEnabled())
			logger.debug("<<< hasAccessToDiscussionSubject()");
		return flag;
	}
	
	public static SearchCondition getSCForIsDiscussed(Boolean isDiscussed, Class subjectClass) throws QueryException	{
		String operator = "NOT IN";//Default - not discussed.
		
		if(isDiscussed){
			operator = "IN";
		}
		
		QuerySpec subSpec = new QuerySpec();
		subSpec.setAdvancedQueryEnabled(true);
		int linkIndex = subSpec.appendClassList(ForumSubjectLink.class, false);
		int frumIndex = subSpec.appendClassList(DiscussionForum.class, false);
		int topicIndex = subSpec.appendClassList(DiscussionTopic.class, false);

		subSpec.appendSelectAttribute("roleBObjectRef.key.id",linkIndex, false);

		// Forum -> Link Join
		SearchCondition forumlinksc = new SearchCondition(DiscussionForum.class,
				"thePersistInfo.theObjectIdentifier.id",ForumSubjectLink.class, "roleAObjectRef.key.id");
		subSpec.appendWhere(forumlinksc, new int[] { frumIndex, linkIndex });
		subSpec.appendAnd();

		// Topic - > ForumJoin
		SearchCondition topicsc = new SearchCondition(DiscussionForum.class,
				"thePersistInfo.theObjectIdentifier.id", DiscussionTopic.class,	"forumReference.key.id");
		subSpec.appendWhere(topicsc, new int[] { frumIndex, topicIndex });
		
		SubSelectExpression subSelect = new SubSelectExpression(subSpec);
		ClassAttribute classoid = new ClassAttribute(subjectClass,"thePersistInfo.theObjectIdentifier.id");
		return new SearchCondition(classoid, operator, subSelect);
	}
	
	public static boolean hasDeleteAccessDiscussionTopicOrPostings(boolean isAdmin, boolean isOwner, boolean hasChildren) throws WTException {
		
		String logMsg = null;
		boolean hasDeleteAccess = isAdmin;
		if(!isAdmin) {
			if(isOwner) {
				if(IS_DELETE_TOPIC_OWNER_ONLY) {
					hasDeleteAccess = true;
				}else{
					hasDeleteAccess = !hasChildren;
				}
			}else {
				hasDeleteAccess = false;
			}
		}

		if(logger.isDebugEnabled()) {
			logMsg = (isAdmin)? "User is admin. " : "User is not admin. ";
			if(!isAdmin) {
				logMsg += (IS_DELETE_TOPIC_OWNER_ONLY)? 
						"The property to delete topic/posting for owner user is enabled. " : "The property to delete topic/posting for owner user is disabled. ";
				logMsg += (isOwner)? "User is owner. " : "User is not owner. ";
				logMsg += (hasChildren)? "Topic/Posting has children. " : "Topic/Posting has no children. ";
			}
			logMsg += (hasDeleteAccess)? "So user can delete the topic/posting. " : "So user cannot delete the topic/posting. ";
			logger.debug(logMsg);
		}
		return hasDeleteAccess;
	}
	
}
