/*
 * Rebuilds the membership links of each license group and keeps one scheduled run of that rebuild
 * on the common schedule queue. createLicenseGroupMembershipLinks replaces every non-root group's
 * links with its current members and then calls addQueueEntry. That method gets or creates the
 * queue, skips scheduling if a READY entry for the rebuild already exists, and otherwise adds an
 * entry timed for the next local midnight or for a weekly day and time. The run time settings are
 * read once from local properties when the class loads.
 */
package wt.org;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.log4j.LogR;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.queue.QueueHelper;
import wt.queue.ScheduleQueue;
import wt.queue.ScheduleQueueEntry;
import wt.queue.WtQueue;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;

/**
 * Maintains group membership links for LicenseGroups and reschedules itself
 * on the common schedule queue.
 */
public class LicenseGroupMembershipLinks {

   protected static final String CLASSNAME = LicenseGroupMembershipLinks.class.getName();

   private static final String QUEUE_NAME = "commonScheduleQueue";

   /**
    * Day of week (default 1) and "hh:mm:AM|PM" time (default "01:00:AM") are used only when the
    * daily flag, which defaults to true, is false.
    */
   private static final int LICENSEGROUP_CREATEMEMBERSHIPLINK_QUEUE_DAY;
   private static final String LICENSEGROUP_CREATEMEMBERSHIPLINK_QUEUE_TIME;
   private static final boolean LICENSEGROUP_CREATEMEMBERSHIPLINK_DAILY;
   private static boolean VERBOSE_MEMBERSHIPLINKSQUEUE;

   private static final Logger logger = LogR.getLogger(CLASSNAME);

   static {
      // Any failure reading properties becomes ExceptionInInitializerError, so the class cannot be
      // loaded and no run happens.
      try {
          WTProperties wtproperties = WTProperties.getLocalProperties();
          LICENSEGROUP_CREATEMEMBERSHIPLINK_QUEUE_TIME = wtproperties.getProperty("wt.org.CreateLicenseGroupMembershipLinkWeeklyQueueTime","01:00:AM" );
          LICENSEGROUP_CREATEMEMBERSHIPLINK_QUEUE_DAY = wtproperties.getProperty("wt.org.CreateLicenseGroupMembershipLinkDayOfWeek",1);
          LICENSEGROUP_CREATEMEMBERSHIPLINK_DAILY = wtproperties.getProperty("wt.org.CreateLicenseGroupMembershipLinkDaily",true);

      } catch(Throwable throwable) {
          throw new ExceptionInInitializerError(throwable);
      }
   }

   /**
    * The source argument is only logged. Queued runs receive the message built in addQueueEntry.
    * Groups that are not found or that need repair are skipped. If no group qualifies,
    * addQueueEntry is never reached and no next run is scheduled.
    */
   public static void createLicenseGroupMembershipLinks(String source) throws WTException, InterruptedException, WTPropertyVetoException {
      logger.debug(source);
      logger.debug(" start createLicenseGroupMembershipLinks " + new Timestamp(System.currentTimeMillis()));
      WTGroup licenseGroup;
      ArrayList membersOfLicenseGroup;
      ArrayList licenseGroupMembershipLinkMembers;
      WTSet updatedMembersOfLicenseGroup;
      WTSet currentMembershipLinks;
      for (LicenseGroups licGroup : LicenseGroups.values()) {
         if (!LicenseGroups.ROOT.equals(licGroup)) {
            licenseGroup = LicenseGroupHelper.findGroup(licGroup, false, true);            
            if ((licenseGroup != null) && licenseGroup.isRepairNeeded() != true) {
               membersOfLicenseGroup = Collections.list(OrganizationServicesHelper.manager.members(licenseGroup, true, false));
               licenseGroupMembershipLinkMembers = Collections.list(MembershipLinkServerHelper.getMembersFromMembershipLink(licenseGroup));
               updatedMembersOfLicenseGroup = new WTHashSet(membersOfLicenseGroup);
               currentMembershipLinks = new WTHashSet(licenseGroupMembershipLinkMembers);
               // All existing links are deleted before the current members are linked, so a member
               // who has left the group loses its link. A group with no members ends up with no
               // links.
               if (currentMembershipLinks.size() != 0) {
                  logger.debug(" deleting old license group membershiplinks ");
                  MembershipLinkServerHelper.deleteGroupMembershipLinks(licenseGroup, currentMembershipLinks);
               }
               if (updatedMembersOfLicenseGroup.size() != 0) {
                  logger.debug(" creating new or updating license group membershiplinks ");
                  MembershipLinkServerHelper.createGroupMembershipLinks(licenseGroup, updatedMembersOfLicenseGroup);
               }
               // The sleep and the reschedule run once per qualifying group. After the first call,
               // the READY-entry check in addQueueEntry stops later calls from adding more
               // entries.
               Thread.sleep(1000);
               logger.debug(" Rescheduling createLicenseGorupMembershipLinks ");
               addQueueEntry();
               logger.debug(" End createLicenseGorupMembershipLinks " + new Timestamp(System.currentTimeMillis()));
            }
         }
      }
   }

   /**
    * A WTException while getting or creating the queue is logged and printed, not rethrown, so the
    * rebuild still completes without a new schedule.
    */
   protected static void addQueueEntry() throws WTException, WTPropertyVetoException {
      try {
            ScheduleQueue queue = (ScheduleQueue)QueueHelper.manager.getQueue(QUEUE_NAME, ScheduleQueue.class);
            if (queue == null) {
               queue = QueueHelper.manager.createScheduleQueue(QUEUE_NAME);
            }
            addQueueEntry(queue);
      } catch (WTException e) {
         logger.debug("LicenseGroupMembershipLinks.addQueueEntry() failed to get schedule queue: " + QUEUE_NAME);
         e.printStackTrace();
      }
   }

   /**
    * Adds nothing when a READY entry already exists, so there is at most one pending run from this
    * path.
    */
   protected static void addQueueEntry(WtQueue queue) throws WTException,  WTPropertyVetoException {
      String message=null;
      WTPrincipal currPrinc = null;
      boolean exists=checkExistsQueueEntry((ScheduleQueue)queue);
      if (exists) {
         return;
      }
      try {
         java.sql.Timestamp ts=null;
         if(LICENSEGROUP_CREATEMEMBERSHIPLINK_DAILY)
            ts = getFutureTime() ;
         else
            ts=  calculateScheduleTime( LICENSEGROUP_CREATEMEMBERSHIPLINK_QUEUE_TIME, LICENSEGROUP_CREATEMEMBERSHIPLINK_QUEUE_DAY);
         message="@@@@*>>> create License group MembershipLinks Schedule queue entry to run at "+  ts ;
         logger.debug(" LicenseGroupMembershipLinks.addQueueEntry() - message: " + message);
         // The entry is added as the administrator. The previous effective principal is restored
         // in the finally block, even when addEntry fails.
         WTPrincipal operator = SessionHelper.manager.getAdministrator();
         currPrinc = SessionContext.setEffectivePrincipal(operator);
         logger.debug(" LicenseGroupMembershipLinks.addQueueEntry() - Adding task to the queue.");
         Class[] argTypes = new Class[1];
         argTypes[0] = java.lang.String.class;
         Object[] paraObj = new Object[1];
         paraObj[0] = message;
         ((ScheduleQueue)queue).addEntry(operator, "createLicenseGroupMembershipLinks",  LicenseGroupMembershipLinks.class.getName(), argTypes, paraObj, ts);
             
         } catch (WTException e) {
            logger.debug("LicenseGroupMembershipLinks.addQueueEntry() failed to add entry to schedule queue; message: " + message);
            e.printStackTrace();
         } finally {
            if (currPrinc != null) {
               SessionContext.setEffectivePrincipal(currPrinc);
            }
         }  
   }

   /**
    * Finds every queue entry targeting this class and method. READY entries mean a run is already
    * pending. FAILED and SEVERE entries are deleted so they do not pile up. Entries with any other
    * status are left alone.
    */
   private static boolean checkExistsQueueEntry(ScheduleQueue queue) throws WTException, WTPropertyVetoException {
      boolean exist=false;
      // if exists, find all ready and delete the failed ones
      QuerySpec query = new QuerySpec(ScheduleQueueEntry.class);
      SearchCondition methodCondition = new SearchCondition(ScheduleQueueEntry.class, "targetMethod", SearchCondition.EQUAL, "createLicenseGroupMembershipLinks");
      query.appendWhere(methodCondition);
      query.appendAnd();
      SearchCondition classCondition = new SearchCondition(ScheduleQueueEntry.class, "targetClass", SearchCondition.EQUAL, LicenseGroupMembershipLinks.class.getName());
      query.appendWhere(classCondition);
      QueryResult result = PersistenceHelper.manager.find(query);
      WTSet remove =new WTHashSet();
      while (result.hasMoreElements()) {
         ScheduleQueueEntry entry = (ScheduleQueueEntry)result.nextElement();
         if ("READY".equals(entry.getStatusInfo().getCode()))
            exist= true;        
         else  if ("FAILED".equals(entry.getStatusInfo().getCode())||"SEVERE".equals(entry.getStatusInfo().getCode())) 
            remove.add(entry); 
      }
      if(!remove.isEmpty()) 
         PersistenceServerHelper.manager.remove(remove);
      return exist;
   }  
    
   /**
    * Returns the next local midnight. Example in UTC+2 with no DST at 22:30 local (20:30 UTC):
    * adding the offset gives local milliseconds, dividing by the day length and adding one gives
    * tomorrow, and subtracting the offset gives 22:00 UTC, which is 00:00 local.
    */
   private static java.sql.Timestamp getFutureTime() {
      java.util.Calendar calendar = java.util.Calendar.getInstance();
      long zoneOffset = calendar.get(java.util.Calendar.ZONE_OFFSET);
      long dstOffset = calendar.get(java.util.Calendar.DST_OFFSET);
      long offset = zoneOffset + dstOffset;
      long mSecsPerDay = 1440L * 60 * 1000L;
      long time = calendar.getTimeInMillis();
      time += offset;
      long days = time / mSecsPerDay;
      days = days + 1; //tomorrow
      time = days * mSecsPerDay;
      time -= offset; // convert back to GMT
      return new java.sql.Timestamp(time);
   }

   /**
    * A startDay of -1 means daily, and any other value sets DAY_OF_WEEK, where 1 is
    * Calendar.SUNDAY. A bad format or a parse exception falls back to "01:00:AM" for the same day.
    */
   private static java.sql.Timestamp calculateScheduleTime(String sTime, int startDay ) { 
      try {  
         StringTokenizer st =  new StringTokenizer(sTime, ":");
         int sHour = (new Integer(st.nextToken())).intValue();
         int sMinute = (new Integer(st.nextToken())).intValue();
         String at= st.nextToken();
         // Example "12:30:PM" passes this check. HOUR becomes 0 and AM_PM is PM, which gives
         // 12:30.
         if ( (sHour > 12)   || (sMinute > 60) || ((!at.equalsIgnoreCase("AM"))&&(!at.equalsIgnoreCase("PM"))) ) { 
            System.out.println("Schedule time is not in the proper format.  Setting schedule time to default");
            return   calculateScheduleTime("01:00:AM", startDay) ;// fall back to 1:00 AM
         }
         int amPmVal = Calendar.PM; 
         if (at.equalsIgnoreCase("AM") )
            amPmVal = Calendar.AM;
			// Create a GregorianCalendar in the context's Locale and TimeZone
         java.util.Calendar calendar =  new java.util.GregorianCalendar(WTContext.getContext().getTimeZone(),WTContext.getContext().getLocale());
         if (startDay != -1) { 
            //weekly task
            int dayOfWeek = startDay ;
            calendar.set(java.util.Calendar.DAY_OF_WEEK, dayOfWeek) ;
         }
         calendar.set(java.util.Calendar.SECOND, 0);
         calendar.set(java.util.Calendar.MINUTE, sMinute);
         // HOUR runs 0-11, so 12 o'clock maps to 0
         calendar.set(java.util.Calendar.HOUR, sHour % 12);
         calendar.set(java.util.Calendar.AM_PM, amPmVal);
         long time = calendar.getTimeInMillis(); 
         // A time already past this week moves forward: one day (86400000 ms) for daily, one week
         // (604800000 ms) for weekly.
         if (time < System.currentTimeMillis()) {
            if (startDay == -1)        
               time = time + 86400000L; //Its a daily task, add one day
            else
               time = time + 604800000L; //Its a weekly task, add one week
         }
         java.sql.Timestamp ts = new java.sql.Timestamp(time);
         return (ts);
      } catch ( Exception exc) {
         System.out.println("Schedule time is not in the proper format.  Setting schedule time to default");
         return   calculateScheduleTime("01:00:AM", startDay) ;
      }
   }

}
