package wt.pds.passwordexpiry;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.apache.log4j.Logger;

import wt.dataservice.DSProperties;
import wt.dataservice.DataServiceFactory;
import wt.dataservice.Datastore;
import wt.dataservice.Oracle;
import wt.dataservice.PostgreSQL;
import wt.dataservice.SQLServer;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.inf.container.WTContainerHelper;
import wt.log4j.LogR;
import wt.notify.NotificationHelper;
import wt.notify.SimpleEmailNotification;
import wt.notify.WTDistributionList;
import wt.org.UserNotFoundException;
import wt.org.WTGroup;
import wt.org.WTPrincipal;
import wt.query.ConstantExpression;
import wt.query.ExternalTableExpression;
import wt.query.KeywordExpression;
import wt.query.NullTableExpression;
import wt.query.QuerySpec;
import wt.query.SQLFunction;
import wt.query.SearchCondition;
import wt.query.TableColumn;
import wt.queue.QueueHelper;
import wt.queue.ScheduleQueue;
import wt.queue.WtQueue;
import wt.scheduler.ScheduleItem;
import wt.scheduler.SchedulingHelper;
import wt.scheduler.StandardSchedulingService;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;

/**
 * <p><b>Service Overview</b></p>
 * <p>Proactively warns administrators if the password used to connect to the Windchill datastore (database)
 * is close to expiration.</p>
 *
 * <p><b>Principles of Operation</b></p>
 * <p>The service is configured via property wt.pds.passwordExpirationChecking.enabled
 * It can be enabled or disabled.
 * When enabled, it queries the Windchill Datastore and
 * calculates if the password is going to expire within specified time (default is 15 days).
 * If so, sends a notification to system administrators.
 * Moreover, it logs a warning at WARN Level.
 * When disabled, it does nothing.</p>
 * <br>
 */

public class PasswordExpiryWarningService {
	
	private static final String CLASSNAME = PasswordExpiryWarningService.class.getName();
    
    /**
     * Resource file for i18n.
     */
    private static final String RESOURCE
            = "wt.pds.passwordexpiry.passwordExpiryResource";

	/**
	 * Windchill codebase URL
	 */
	private static final String URL;
	/**
	* Standard log4j Logger
	*/
	private static final Logger logger = LogR.getLogger(CLASSNAME);
	/**
	 * If service is enabled
	 */
	private static final boolean ENABLED;
	/**
	 * How to enable or disable the service?
	 */
	private static final String ENABLED_PROPERTY =
	    "wt.pds.passwordExpirationChecking.enabled";
	/**
	 * How long before schema password expiration to start checking
	 */
	private static long WARN_DAYS = 15L;
	/**
	 * How to configure check threshold
	 */
	private static final String WARN_DAYS_PROPERTY =
	    "wt.pds.passwordExpirationChecking.days";
	/**
	 * Scheduler Queue
	 */
	private static final String QUEUE_NAME = "commonScheduleQueue";
	/**
	 * Name of code ScheduleItem (eliminates duplicates)
	 */
	private static final String SCHEDULE_ITEM_NAME =
	    "PasswordExpiryWarningServiceScheduleItem";
	
    /**
     * Default notification sender
     */
    private static final String DEFAULT_NOTIFICATION_SENDER;
    
    
    /**
     * Static initializer.
     */
    static {
        
    	try {
			WTProperties localProperties =
					WTProperties.getLocalProperties();
			
			// This property defaults to true, so the service runs unless it is explicitly
			// disabled.
			ENABLED = localProperties.getProperty(ENABLED_PROPERTY, true);
			URL = localProperties.getProperty("wt.server.codebase");
			DEFAULT_NOTIFICATION_SENDER =
				localProperties.getProperty("wt.notify.notificationSenderEmail");
			// WARN_DAYS keeps its default of 15 when the property is missing or cannot be parsed.
			// Negative values are accepted and then suppress every warning.
			String days = localProperties.getProperty(WARN_DAYS_PROPERTY);
			if ( days != null ) {
				try {
					WARN_DAYS = Long.parseLong(days);
				} catch (NumberFormatException e) {
					logger.warn("Invalid wt.properties entry: "
						+ WARN_DAYS_PROPERTY);
					logger.warn(e);
				}
			}
			// initialization complete
			if ( ENABLED ) {
			    logger.info("Datastore password expiry warnings will commence "
			                + WARN_DAYS + " days in advance of expiration."
			                + " (Configurable via property: "
			                + WARN_DAYS_PROPERTY
			                + ")");
			} else {
                logger.info("Datastore password expiry warnings disabled.");
            }
    	} catch (Throwable initializationError) {
			logger.error("Error initializing "
							+ PasswordExpiryWarningService.class.getName());
			initializationError.printStackTrace(System.err);
			// Any failure here makes the class unusable. Later uses get NoClassDefFoundError
			// instead of running with partly set fields.
			throw new ExceptionInInitializerError(initializationError);
		}
    }
    
    
    /**
	 * Installation or Update Initializer 
	 * (Only called for configured Queue)
	 */
    public static void initialize(WtQueue queue)
            throws WTException
    {
        logger.debug("IN initialize(WtQueue)");
        // A queue other than the expected one is logged and ignored, so no schedule item is
        // touched.
        if ( ! QUEUE_NAME.equals( queue.getName() ) )  {
            logger.error("The input queue is: " + queue.getName() + ". "
                             + "Expected: " + QUEUE_NAME
						     + ". "
							 + "Verify the entries in "
							 + "queueInitializers.property file.");
            return;
        }
        logger.debug("Got the correct queue.");

        // initializers do not have session admin credentials
        SessionContext sessionContext = SessionContext.newContext();
        try {
        	SessionHelper.manager.setAdministrator();
        	// The existing item is always removed first. If the service is then disabled, no item
        	// remains, and when it is enabled, the item is rebuilt with the current settings.
        	deletePasswordExpiryScheduleItem();
			if ( ENABLED ) {
				createPasswordExpiryScheduleItem();
			}
        } catch (UserNotFoundException e) {
        	// this is OK during installation
        	logger.error("failed to set Administrator (ok if installation)");
        } catch (WTException e) {
        	// Other failures are only logged, so queue initialization continues.
        	logger.error(e);
        } finally {
        	SessionContext.setContext(sessionContext);
        }
        logger.debug("OUT initialize(WtQueue)");
    }
    
	
    /**
     * Connects to the database and returns the number of days until expiration.
     * Expects the current user to be the Windchill database user.
     * @return days until expiration of current user database password.
     */
	protected static Number getDaysUntilExpiration() throws WTException {
		
		logger.debug( "IN getDaysUntilExpiration()" );
		Number daysUntilExpiration = null;

		Datastore datastore = DataServiceFactory.getDefault().getDatastore();
		if ( datastore instanceof SQLServer ) {

		    QuerySpec querySpec = new QuerySpec();

		    // Calculate days until expiration. Returns null if password does
			// not expire.
		    SQLFunction dayLooker =
			    SQLFunction.newSQLFunction(
					    "LOGINPROPERTY",
		                ConstantExpression.newExpression(
		                		DSProperties.DB_SCHEMA_USER),
		                ConstantExpression
		                		.newExpression("DaysUntilExpiration") );
		    // Cast to Integer simplifies the database result
		    SQLFunction daysAsInt
		    	= SQLFunction.newSQLFunction("CONVERT",
		                    new KeywordExpression("INT"), dayLooker);
		    
		    querySpec.appendSelect( daysAsInt, false );
		    querySpec.appendFrom( new NullTableExpression() );
		    QueryResult dayQueryResult = PersistenceHelper.manager.find( querySpec );
		    if ( dayQueryResult.hasMoreElements() ) {
		    	Object obj = dayQueryResult.nextElement();
		    	// Each row comes back as an Object[] because the select is a bare expression and
		    	// not a persistable class.
		    	if ( obj instanceof Object[] ) {
		    		Object[] dayArray = (Object[]) obj;
		    		daysUntilExpiration = null;
		    		logger.debug("QueryReturned Object[] of length "
                            + dayArray.length);
		    		// A single null column means LOGINPROPERTY reported no expiration, so the
		    		// method returns null rather than a count.
		    		if ( dayArray.length == 1 && dayArray[0] == null ) {
		    			// no expiration
		    		} else if ( dayArray.length == 1
                                && dayArray[0] instanceof Number ) {
		    			daysUntilExpiration = (Number) dayArray[0];
		    			logger.debug(daysUntilExpiration 
                                     + " days until PDS password expiration");
		    		} else {
		    			// Didn't get what we were looking for
                        logger.error("Unexpected QueryResult");
		    			throw new WTException("Unexpected QueryResult");
		    		}
		    	} else if ( obj == null ) {
		    		// not sure this is correct way to do MSSQL
                    logger.debug("Object[0] == null");
		    		daysUntilExpiration = null;
		    	} else {
		    		// Didn't get what we were looking for
                    logger.error("Unexpected QueryResult");
		    		throw new WTException("Unexpected QueryResult");
		    	}
		    } else {
		    	// Didn't get what we were looking for.
                logger.error("Unexpected QueryResult; No results returned");
		    	throw new WTException(
		    			"Unexpected QueryResult; No results returned");
		    }
		    
		} else if ( ( datastore instanceof Oracle ) 
                     || ( datastore instanceof PostgreSQL ) ) {
			QuerySpec passwordQuery = new QuerySpec();
			// Advanced query mode is turned on before the select and from clauses name raw columns
			// and an external table instead of mapped classes.
			passwordQuery.setAdvancedQueryEnabled(true);
			if ( datastore instanceof Oracle ) {
		        // user_users holds only the connected schema user, so one row is expected without
		        // any filter.
		        passwordQuery.appendFrom( new ExternalTableExpression( "user_users" ) );
			    passwordQuery.appendSelect(
			                  new TableColumn( null, "EXPIRY_DATE" ), false );
			} else {
				// PostgreSQL
		        passwordQuery.appendFrom( new ExternalTableExpression( "pg_roles" ) );
			    passwordQuery.appendSelect(
			                  new TableColumn( null, "rolvaliduntil" ), false );
			    // pg_roles lists every role, so the rows are limited to the connected role. That
			    // keeps the result at one row, which the size check below demands.
			    passwordQuery.appendWhere( 
				                  new SearchCondition( 
								  new TableColumn( null, "rolname" ),
								  "=",
								  new KeywordExpression( "current_user" ) ), null );
			}

			// returns a Timestamp
			QueryResult queryResult = PersistenceHelper.manager.find( passwordQuery );
			Timestamp passwordExpiry = null;

			int size = queryResult.size();
			if ( logger.isDebugEnabled() ) {
				logger.debug("getDaysUntilExpiration(): size=" + size);
			}
			// Zero rows, or more than one, cannot be tied to a single password, so the method
			// fails instead of guessing.
			if ( size != 1 ) {
                logger.error("Unexpected QueryResult: size="
                             + size);
				throw new WTException("Unexpected QueryResult: size="
					                      + size);
			} else {
				// This cast and the one below assume that the single row holds one column that the
				// driver maps to java.sql.Timestamp.
				Object[] objs = (Object[]) queryResult.nextElement();
				passwordExpiry = (Timestamp) objs[0];
				logger.debug("Password expires on: " + passwordExpiry);
				
				// null means the password doesn't expire
				if ( passwordExpiry != null ) {
		        	// Both calendars use the JVM default time zone. The difference is taken in
		        	// epoch milliseconds, so the zone does not change the result.
		        	Calendar today = new GregorianCalendar();
		        	Calendar expiration = new GregorianCalendar();
		        	expiration.setTime(passwordExpiry);
					long daysUntilExpiration2
						= PasswordExpiryWarningService.daysBetween(today, expiration);
					if ( logger.isDebugEnabled() ) {
						logger.debug("getDaysUntilExpiration(): expiration="
					                 + expiration
					                 + " days=" + daysUntilExpiration2 );
					}
					daysUntilExpiration = new Long( daysUntilExpiration2 );
				}
			}
			
		} else {
			logger.error("Unknown Datastore " + datastore);
			// Any datastore other than SQL Server, Oracle or PostgreSQL is rejected with an
			// unchecked exception, not a WTException.
			throw new UnsupportedOperationException("Unknown Datastore "
					                                    + datastore);
		}

		logger.debug( "OUT getDaysUntilExpiration()" );
		return daysUntilExpiration;
	}
	
	/**
	 * Calculate whole days between two Calendar instances.
	 * @param today Today's Calendar instance.
	 * @param expiration Expiration date
	 * @return Whole days by which today is earlier than expiration
	 */
	public static long daysBetween(Calendar today, Calendar expiration) {
        long todayTime = today.getTimeInMillis();
        long expiredTime = expiration.getTimeInMillis();
        // Integer division truncates toward zero, so any remaining part of a day is dropped: 36
        // hours ahead gives 1, and 12 hours ahead gives 0. Past dates give negative values, but
        // anything less than a full day past also gives 0.
        return (expiredTime - todayTime) / (1000 * 60 * 60 * 24);
    }
	
	/**
	 * The method supplied to the scheduler.
	 * The scheduler must catch any thrown exceptions,
	 * so throw it for the scheduler to manage.
	 * @throws WTException
	 * @throws WTPropertyVetoException
	 */
	public static void sendNotification()
			throws WTException, WTPropertyVetoException {
		
		logger.debug("IN sendNotification()");
		
		// The check is repeated at run time, so an item left over from an enabled state sends
		// nothing once ENABLED is false.
		if ( ! ENABLED ) {
			logger.info("Service not enabled. Not sending notifications.");
			return;
		}

		Number daysUntilExpiration = getDaysUntilExpiration();
		// A null result covers both a password with no expiration and an empty first row on SQL
		// Server.
		if ( daysUntilExpiration == null ) {
			logger.info("Datastore password has no expiration.");
		} else {
			long expiresIn = daysUntilExpiration.longValue();
			// The warning window runs from 0 to WARN_DAYS inclusive. With the default of 15,
			// values 0 through 15 send mail, 16 or more only log at INFO, and -1 or below (already
			// expired by at least a whole day) also only log at INFO.
			if ( expiresIn <= WARN_DAYS && expiresIn > -1 ) {
			    logger.warn("Datastore password expiring in "
					        + expiresIn + " days!");
				sendSimpleNotifications(expiresIn);
			} else {
                logger.info("Datastore password expiring in "
                            + expiresIn + " days.");
			}
		}
		logger.debug("OUT sendNotification()");
	}


    /**
     * Inner method associated with {@link #sendNotification()}
     * @param daysUntilExpiration
     * @throws WTException
     */
    protected static void sendSimpleNotifications(long daysUntilExpiration) throws WTException {
        
		logger.debug("IN sendSimpleNotifications");
        
		WTMessage subjectMessage;
		// A value of 0 gets its own message key, "1", which takes only the URL. Every other value
		// uses key "0", with the day count as the first argument and the URL as the second.
		if ( daysUntilExpiration == 0 ) {
			subjectMessage = new WTMessage(RESOURCE,
					"1", new String[] { URL });
		} else {
			subjectMessage = new WTMessage(RESOURCE,
					"0", new String[] {
							new Long(daysUntilExpiration).toString(), URL });
		}
        logger.debug("Subject is: " + subjectMessage);

		// Only send notification to Exchange container administrators.
		WTGroup admins
			= WTContainerHelper.service.getExchangeContainer().getAdministrators();
        WTDistributionList list = new WTDistributionList();
        SimpleEmailNotification notification = new SimpleEmailNotification();
        
        list.addPrincipal(admins);
        notification.setDistributionList(list);
        // The sender comes from wt.notify.notificationSenderEmail and may be null when that
        // property is not set.
        notification.setSender(DEFAULT_NOTIFICATION_SENDER);
		notification.setSubject(subjectMessage.toString());
        logger.debug("SimpleEmailNotification Subject: " + notification.getSubject());
        logger.debug("SimpleEmailNotification Sender: " + notification.getSender());
        logger.debug("Sending datastore password expiry notification to following DistributionList: " + notification.getDistributionList());
        logger.info("Sending datastore password expiry warning notification");
		NotificationHelper.manager.send(notification);
        
        logger.debug("OUT sendSimpleNotifications");
    }
    
	
	/**
	 * Disposable Windchill Scheduler Queue item.
	 * The scheduler repeatedly enqueues this simplest of ScheduleItems.
	 * @throws WTException
	 */
	protected static void createPasswordExpiryScheduleItem()
			throws WTException {
		
		logger.debug("IN createPasswordExpiryScheduleItem");
		
		// get local copy of Windchill context
		TimeZone timeZone = WTContext.getContext().getTimeZone();
		
		// The item is created only when none with SCHEDULE_ITEM_NAME exists. After the delete in
		// initialize, this normally finds nothing.
		if ( getPasswordExpiryScheduleItem() == null ) {
			// Calendar is pretty tricky with daylight saving
			Calendar nowCal = Calendar.getInstance(timeZone);
			// Setting the fields from their own values rebuilds the time at whole seconds in the
			// context time zone. Milliseconds are kept, because clear() is not called.
			nowCal.set(nowCal.get(Calendar.YEAR),
					   nowCal.get(Calendar.MONTH),
					   nowCal.get(Calendar.DAY_OF_MONTH),
					   nowCal.get(Calendar.HOUR_OF_DAY),
					   nowCal.get(Calendar.MINUTE),
					   nowCal.get(Calendar.SECOND));
			// finally, specific to java.sql.Timestamp
			Timestamp now = new Timestamp( nowCal.getTimeInMillis() );
	        // The queue lookup and the item creation run as the administrator. The previous
	        // principal is restored in the finally block.
	        WTPrincipal oldPrincipal = SessionContext.setEffectivePrincipal(SessionHelper.manager.getAdministrator());
	      try {
		        ScheduleQueue scheduleQueue1 = (ScheduleQueue)QueueHelper.manager.getQueue(QUEUE_NAME, ScheduleQueue.class);
		        logger.debug("Got Queue: " + scheduleQueue1);
		        // A missing queue is only logged. The item is still built and added, and it names
		        // the queue only as a string.
		        if(null == scheduleQueue1){
		        	logger.error("Missing queue: " + QUEUE_NAME);
		        }
		        
				ScheduleItem passwordExpiryScheduleItem
						= ScheduleItem.newScheduleItem();
				passwordExpiryScheduleItem.setQueueName(QUEUE_NAME);
				// "wt.pds.passwordexpiry.PasswordExpiryWarningService
				// sendNotification"
				passwordExpiryScheduleItem.setMethod(CLASSNAME,
						"sendNotification");
				// The scheduler looks up this item by this name, and addItemUnique relies on it to
				// avoid duplicates.
				passwordExpiryScheduleItem.setItemName(SCHEDULE_ITEM_NAME);
				passwordExpiryScheduleItem.setItemDescription(SCHEDULE_ITEM_NAME);
				
				// must be NOW to use immediate
				passwordExpiryScheduleItem.setStartDate(now);
				// The measurement unit value 3 and the periodicity of 1 together set the repeat
				// interval.
				passwordExpiryScheduleItem.setMeasurementUnit(3);
				// java.lang.Long
				passwordExpiryScheduleItem.setPeriodicity(new Long(1));
				// repeat forever
				passwordExpiryScheduleItem.setToBeRun( -1 );
		
				// Process item the queue as it is added on initialization.
				// If Initializer only adds the schedule item,
				// the item is created but doesn't run,
				// until the next time the Initializer runs,
				// which can be as long as it takes to restart
				// and that's not the intent.
				passwordExpiryScheduleItem.setImmediateMode( true );
		
				// The scheduled call runs as the principal in effect here, which is the
				// administrator set above.
				passwordExpiryScheduleItem.setPrincipalRef(
						SessionHelper.manager.getPrincipalReference() );
				logger.debug("Adding ScheduleItem to queue: "
						         + passwordExpiryScheduleItem);
				StandardSchedulingService.addItemUnique(
						passwordExpiryScheduleItem, null, null);

			} catch (WTPropertyVetoException e) {
				throw new WTException(e);
			} finally {
				SessionContext.setEffectivePrincipal( oldPrincipal );
			}
		}
		logger.debug("OUT createPasswordExpiryScheduleItem");
	}
	
	
	/**
	 * Discovers and returns the scheduled task for this service.
	 */
	protected static ScheduleItem getPasswordExpiryScheduleItem()
			throws WTException {

		logger.debug("IN getPasswordExpiryScheduleItem");
		
		ScheduleItem passwordExpiryScheduleItem = null;
		
		QuerySpec querySpec = new QuerySpec( ScheduleItem.class );
		querySpec.appendWhere(
				new SearchCondition( ScheduleItem.class, "itemName", "=",
						SCHEDULE_ITEM_NAME ),
				new int[] { 0 } );
		QueryResult result = PersistenceServerHelper.manager.query(querySpec);
		if ( result.hasMoreElements() ) {
			logger.debug("PasswordExpiryScheduleItem found");
			// Only the first match is returned. Any further items with the same name are ignored
			// here and are not deleted.
			passwordExpiryScheduleItem = (ScheduleItem) result.nextElement();
		} else {
			logger.debug("PasswordExpiryScheduleItem not found");
		}
		logger.debug("OUT getPasswordExpiryScheduleItem");
		return passwordExpiryScheduleItem;
	}
	
	
	/**
	 * Deletes the ScheduleItem when upgrading or toggling the service.
	 */
	protected static void deletePasswordExpiryScheduleItem()
	        throws WTException {
		
		logger.debug("IN deletePasswordExpiryScheduleItem");
		
		ScheduleItem existingItem = getPasswordExpiryScheduleItem();
		if ( existingItem != null ) {
			logger.debug("Removing the existing PasswordExpirySchedule item.");
			SchedulingHelper.service.removeItem( existingItem );
		}
		
		logger.debug("OUT deletePasswordExpiryScheduleItem");
	}
	
	
}
