package wt.reservation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.log4j.LogR;
import wt.method.RemoteMethodServer;
import wt.services.ServiceFactory;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.workflow.definer.WfExpression;
import wt.workflow.engine.WfConnector;
import wt.workflow.engine.WfExecutionObject;
import wt.workflow.work.WfAssignment;

public class ReservationHelper {

	static final Logger logger = LogR.getLogger(ReservationHelper.class.getName());
	private static final ReservationService service = ServiceFactory.getService(ReservationService.class);
	
	private static final String RESOURCE = reservationResource.class.getName();
	
	/*
	 * Reservation has a server property (expiresAfter) that sets a default value for minutes reservation objects are held 
	 * assuming it wasn't set explicitly when the reservation was created.  
	 */
	static final int EXPIRES_AFTER_DEFAULT = 120;
	static final String EXPIRES_AFTER_PROPERTY_NAME = "ReservationService.expiresAfter";
	
	/**
	 * Values below 1 mean "not yet read". getDefaultExpiresAfter always stores a value of 1 or
	 * more, so after the first call the property is not read again.
	 */
	static int EXPIRES_AFTER_VALUE = -1;

	
	/*
	 * Sets that cache classes to improve performance of isWorkflowExecution() 
	 */
	private static final Set<Class<?>> WORKFLOW_CLASSES = new HashSet<Class<?>>();
	/**
	 * Holds classes already found not to be workflow classes, so a repeated stack frame skips the
	 * subclass scan. Both sets are only touched inside methods synchronized on this class.
	 */
	private static final Set<Class<?>> NOT_WORKFLOW_CLASSES = new HashSet<Class<?>>(100);
	
	
	/**
	 * Gets the reservation service.
	 * 
	 * @return the reservation service
	 */
	public static ReservationService getService() {
		return service;
	}
		
	/**
	 * Gets default minutes reservations are held prior to release.  The default is read from the server property
	 * {@link #EXPIRES_AFTER_PROPERTY_NAME}, whereby it should not be zero nor negative.  A non-positive value logs an error and
	 * substitutes {@link #EXPIRES_AFTER_DEFAULT}.  If property is not set, {@link #EXPIRES_AFTER_DEFAULT} is used. 
	 * 
	 * @return the default number of minutes a reservation is held
	 */
	@SuppressWarnings("boxing")
	static synchronized int getDefaultExpiresAfter() {
		// The cached value is 1 or more once set, so the server property is read at most once per
		// cache reset.
		if(EXPIRES_AFTER_VALUE < 1) {
			int value = -1;
			try {
				// An unset property yields 120. A failed read leaves value at -1, which the next
				// check catches.
				value = WTProperties.getServerProperties().getProperty(EXPIRES_AFTER_PROPERTY_NAME, EXPIRES_AFTER_DEFAULT);	
			} catch(Exception e) {
				logger.error(e.getLocalizedMessage(), e);
			}
			// Both a failed read and a configured value of 0 or less end here. For example, a
			// property of 0 becomes 120 and an error is logged.
			if(value < 1) {
				value = EXPIRES_AFTER_DEFAULT;
				logger.error(WTMessage.getLocalizedMessage(RESOURCE, "INVALID_EXPIRES_AFTER_PROPERTY", new Object[] {EXPIRES_AFTER_PROPERTY_NAME, EXPIRES_AFTER_DEFAULT}));
			}
			
			EXPIRES_AFTER_VALUE = value;
		}
		
		return EXPIRES_AFTER_VALUE;
	}
	
	/**
	 * Filter a collection of {@link Reservation} objects by whether they are {@link Reservation#isGranted()}.
	 * 
	 * @param reservations - reservations to filter
	 * @param isGranted - true to include granted reservations and exclude unsuccessful reservation requests, false otherwise
	 *
	 * @return a new Set containing filtered reservations
	 */
	public static Set<Reservation> filterByGranted(final Set<Reservation> reservations, final boolean isGranted) {
		final Set<Reservation> filtered;
		
		// Null or empty input gives a new empty set, never null.
		if(reservations == null || reservations.isEmpty()) {
			filtered = new HashSet<Reservation>(0);
		} else {
			filtered = new HashSet<Reservation>();
			for(final Reservation reservation : reservations) {
				// A null element in the set throws NullPointerException here.
				if(reservation.isGranted() == isGranted) {
					filtered.add(reservation);
				}
			}
		}
			
		return filtered;
	}
	
	/**
	 * Filter a collection of {@link Reservation} objects by whether they contain an error/status message.
	 * 
	 * @param reservations - reservations to filter
	 * @param hasMessage - true to include reservations with a message, false otherwise
	 *
	 * @return a new Set containing filtered reservations
	 */
	public static Set<Reservation> filterByMessage(final Set<Reservation> reservations, final boolean hasMessage) {
		final Set<Reservation> filtered;
		
		if(reservations == null || reservations.isEmpty()) {
			filtered = new HashSet<Reservation>(0);
		} else {
			filtered = new HashSet<Reservation>();
			for(final Reservation reservation : reservations) {
				// This reads as (getErrorMessage() != null) == hasMessage, because equality
				// operators group left to right.
				if(reservation.getErrorMessage() != null == hasMessage) {
					filtered.add(reservation);
				}
			}
		}
			
		return filtered;
	}
	
	/**
	 * Get the reference of each {@link Reservable} object belonging to Reservations. 
	 * 
	 * @param reservations  the reservations to read references from
	 * @return a collection of {@link Reservable} references
	 */
	public static WTSet getReservableRefs(final Collection<Reservation> reservations) {
		final WTSet set;
		
		if(reservations == null || reservations.isEmpty()) {
			set = new WTHashSet(0);
		} else {
			// Sized to the input. Null references are skipped and equal references collapse, so
			// the result can be smaller.
			set = new WTHashSet(reservations.size());
			for(final Reservation reservation : reservations) {
				final ObjectReference ref = reservation.getReservableRef();
				if(ref != null) {
					set.add(ref);
				}
			};
		}
		
		return set;
	}
	
	/**
	 * Get a list of {@link ReservationType} types.
	 * 
	 * @return a list of publicly-supported types of enumeration
	 * @see ReservationType
	 */
	public static List<ReservationType> getReservationTypes() {
		// The copy is needed because the list from Arrays.asList is fixed-size and its remove
		// would throw UnsupportedOperationException.
		final List<ReservationType> list = new ArrayList<ReservationType>(Arrays.asList(ReservationType.getReservationTypeSet()));
		list.remove(ReservationType.INTERNAL);
		return list;
	}
	
	/**
	 * Test for an ObjectReference's persistence.  Null objects return false.
	 * 
	 * @param ref  the object reference to test
	 * @return true if the ObjectReference is has a non-null key and is assigned, false otherwise
	 */
	@SuppressWarnings("null")
	static boolean isPersistedObject(final ObjectReference ref) {
		// A non-null key is cast to ObjectIdentifier, so any other key type throws
		// ClassCastException.
		return ref == null ? false : ref.getKey() == null ? false : ((ObjectIdentifier)ref.getKey()).isAssigned();
	}
	
	/**
	 * Is this executing in a workflow context? 
	 * 
	 * @return true if this is executing from a workflow process, false otherwise
	 */
	public static boolean isWorkflowExecution() {
		boolean result = false;
		
		try {
			// Outside the method server the answer is always false and the stack is not walked.
			if(!isRemoteMethodServer()) {
				logger.debug("isWorkflowExecution: called from client");
				return result;
			}
			
			final StackTraceElement[] callStack = Thread.currentThread().getStackTrace();
			
			if(logger.isDebugEnabled()) logger.debug("isWorkflowExecution: call stack:\n" + Arrays.toString(callStack));
			
			if(callStack == null || callStack.length == 0) {
				return false;
				
			} else {
				// Frames are scanned innermost first, and the scan stops at the first frame whose
				// class is a workflow class.
				for(int i=0; i < callStack.length; i++) {
					// A class that cannot be loaded comes back null and counts as non-workflow.
					final Class<?> callingClass = classForName(callStack[i].getClassName());
					result = isWorkflowClass(callingClass);
					if(result) {
						if(logger.isDebugEnabled()) logger.debug("isWorkflowExecution callingClass: " + callingClass.getName());
						break;
					}
				}
			}
			
		} finally {
			if(logger.isDebugEnabled()) logger.debug("isWorkflowExecution result: " + result);
		}
		
		return result;
	}

	/**
	 * Tests whether a class is, or derives from, one of the workflow base classes.  Results are cached.
	 * 
	 * @param callingClass  the class to test, may be null
	 * @return true if the class is a workflow class, false otherwise
	 */
	private static synchronized boolean isWorkflowClass(final Class<?> callingClass) {
		boolean result = false;
		
		if(callingClass == null || NOT_WORKFLOW_CLASSES.contains(callingClass)) {
			result = false;				
		} else {		
			// The cache is seeded lazily, on first use and again after clearWorkflowClasses.
			if(WORKFLOW_CLASSES.isEmpty()) {
				WORKFLOW_CLASSES.addAll(getWorkflowBaseClasses());
			}
			
			if(WORKFLOW_CLASSES.contains(callingClass)) {
				result = true;
				
			} else {
				for(Class<?> known : WORKFLOW_CLASSES) {
					// A matching subclass is cached so later lookups hit contains directly. The
					// break right after add ends the iteration before the modified set could throw
					// ConcurrentModificationException.
					if(known.isAssignableFrom(callingClass)) {
						result = true;
						WORKFLOW_CLASSES.add(callingClass);
						break;
					} 
				}

				if(!result) {
					// This negative cache grows by one entry per distinct non-workflow class seen.
					NOT_WORKFLOW_CLASSES.add(callingClass);
				}
			}
		}

		return result;
	}
	
	/**
	 * @return the workflow base classes used to seed the workflow class cache
	 */
	private static synchronized List<Class<?>> getWorkflowBaseClasses() {
		final Class<?>[] classes = new Class<?>[] {
				WfExecutionObject.class, 
				WfConnector.class,
				WfExpression.class, 
				WfAssignment.class
		};
		
		return Arrays.asList(classes);
	}
	
	/**
	 * Clear workflow and non-workflow class caches. 
	 */
	static synchronized void clearWorkflowClasses() {
		// The next isWorkflowClass call reseeds the base classes.
		WORKFLOW_CLASSES.clear();
		NOT_WORKFLOW_CLASSES.clear();
	}

	/**
	 * @param name  the fully qualified class name
	 * @return the loaded class, or null if it cannot be loaded
	 */
	private static Class<?> classForName(final String name) {
		Class<?> clazz = null;
		
		try {
			// Any Throwable, including linkage errors, is swallowed and yields null.
			clazz = Class.forName(name);
		} catch(Throwable t) {
			if(logger.isDebugEnabled()) {
				logger.debug(t.getLocalizedMessage(), t);
			}
		}
		
		return clazz;
	}
	
	/**
	 * Test whether this is executing inside the method server.
	 * 
	 * @return true if executing inside the method server, false otherwise
	 */
	private static boolean isRemoteMethodServer() {
		return RemoteMethodServer.ServerFlag;
	}
	
}
