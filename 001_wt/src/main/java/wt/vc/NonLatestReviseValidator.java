package wt.vc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import wt.access.agreement.AuthorizationAgreement;
import wt.doc.WTDocument;
import wt.epm.EPMDocument;
import wt.epm.familytable.EPMSepFamilyTable;
import wt.facade.mpmlink.MPMLinkFacade;
import wt.fc.ObjectReference;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTList;
import wt.identity.IdentityFactory;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainerRef;
import wt.introspection.WTIntrospector;
import wt.part.WTPart;
import wt.pds.StatementSpec;
import wt.preference.PreferenceHelper;
import wt.query.ClassAttribute;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.query.SetOperator;
import wt.query.SubSelectExpression;
import wt.sandbox.SandboxHelper;
import wt.series.MultilevelSeries;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;
import wt.vc.views.ViewManageable;
import wt.vc.views.ViewReference;
import wt.vc.wip.WorkInProgressState;
import wt.vc.wip.Workable;

/**
* Class to check non latest revise is not allowed. 
* 
*/
public class NonLatestReviseValidator extends AbstractPreferenceValidator {

    private static Collection<Object> ALL_VALID_TYPES = null;
    private static final Class[] VALID_TYPES = {
        EPMDocument.class,
        EPMSepFamilyTable.class,//family table
        WTPart.class,//part
        WTDocument.class,//document
        AuthorizationAgreement.class
    };
 
    private final static String NON_LATEST_REVISE_PREF = "/com/ptc/allowNonLatestRevise";	

    private static final String RESOURCE = "wt.vc.vcResource";
    
    static {
        try {
            ALL_VALID_TYPES = initializeValidTypes(VALID_TYPES);
            // Add the MPM related types when MPMLink is installed
            if (MPMLinkFacade.isInstalled()) {
                // MPM classes are loaded by name only when MPMLink is installed, so this class has
                // no link-time dependency on them.
                final Class[] VALID_MPM_TYPES = {
                        Class.forName("com.ptc.windchill.mpml.processplan.MPMProcessPlan"),          //Process Plan
                        Class.forName("com.ptc.windchill.mpml.processplan.operation.MPMOperation"),  //Operation
                        Class.forName("com.ptc.windchill.enterprise.data.EnterpriseData")            //Data
                };
              ALL_VALID_TYPES.addAll(initializeValidTypes(VALID_MPM_TYPES));
            }
        }
        catch (Throwable t) {
            t.printStackTrace(System.err);
            // Any failure building the type list makes this class unusable. The stack trace is
            // printed first so the cause is visible even if the error is later swallowed.
            throw new ExceptionInInitializerError(t);
        }
    }

    
    public static final boolean isEnabled(Versionable object) throws WTException {
        if (object == null) {
            return false;
        } else {
            // The single object is wrapped in a collection; the result is true only if it lands in
            // the enabled group.
            return checkEnabled(new WTArrayList(Arrays.asList(new Versionable[] {object}))).get(Boolean.TRUE) != null;
        }
    }

    /**
     * Splits the given objects into those for which the preference enables the check (key TRUE)
     * and those for which it does not (key FALSE).
     **/
    public static Map<Boolean, WTCollection> checkEnabled(WTCollection versionables) throws WTException {
        
        if (versionables == null) {
            return new HashMap();
        }
        
        // We'll segment our modifiable collection into three queues:
        // enabled, disabled, and contained objects whose container preference decides.
        if (versionables.size() == 0) {
            return new HashMap();
        }

        Map result = new HashMap();

        WTList enabled = new WTArrayList();
        WTList disabled = new WTArrayList();
        WTList containedQueue = new WTArrayList();
        
        for (Iterator classIterator = versionables.classIterator(); classIterator.hasNext(); ) {
            Class clazz = (Class)classIterator.next();
                        
            // Each class is sorted once, and every object of that class goes to the same queue.
            if (!Versioned.class.isAssignableFrom(clazz)) {
                // Non-versioned objects can not determine whether a non-latest successor exists.
                disabled.addAll(versionables.subCollection(clazz, false));
            } else if (!ALL_VALID_TYPES.contains(clazz)) {
                // Not a handled type
                disabled.addAll(versionables.subCollection(clazz, false));
            } else {
                if (WTContained.class.isAssignableFrom(clazz)) {
                    containedQueue.addAll(versionables.subCollection(clazz, false));
                }
            }
        }

        // Objects are grouped by container so the preference is read once per container, not once
        // per object.
        WTKeyedMap containerMap = getContainerMap(containedQueue);
        for (Iterator cItr = containerMap.wtKeySet().iterator(); cItr.hasNext();) {
            WTContainerRef containerRef = (WTContainerRef)cItr.next();
            // Read per container with "WINDCHILL" as the preference client name. Only a Boolean
            // TRUE enables the check; null or any non-Boolean value disables it.
            Object pref = PreferenceHelper.service.getValue(containerRef, NON_LATEST_REVISE_PREF, "WINDCHILL", null);

            if (pref == null) {
                // No preference value...disabled.
                disabled.addAll((WTCollection)containerMap.get(containerRef));
            } else if (pref instanceof Boolean) {
                if (pref.equals(Boolean.TRUE)) {
                    enabled.addAll((WTCollection)containerMap.get(containerRef));
                }
                if (pref.equals(Boolean.FALSE)) {
                    disabled.addAll((WTCollection)containerMap.get(containerRef));
                }
            } else {
                // Not a boolean...disabled.
                disabled.addAll((WTCollection)containerMap.get(containerRef));
            }
        }

        // Build map...
        if (enabled.size() > 0) {
            result.put(Boolean.TRUE, enabled);
        }
        if (disabled.size() > 0) {
            result.put(Boolean.FALSE, disabled);
        }

        return result;
    }

    public static boolean isCheckEnabled(WTCollection modifiable) throws WTException {
        Map checkEnabledResults = checkEnabled(modifiable);
        if (checkEnabledResults.size() == 0) {
            return false;
        } else {
            // True only when no object is disabled and the map is non-empty, so one disabled
            // object turns the check off for the whole collection.
            return checkEnabledResults.get(Boolean.FALSE) == null;
        }
    }    
    
    /**
    * Query, inflate and populate a collection of iterations to check.  The intersection of "latest" objects from the
    * input WTCollection and the working versions of the objects from the latest iterations will be populated and
    * compared.  The WTKeyedMap will be populated with Versioned objects as keys and the WTException as the values.
    **/
    public static WTKeyedMap validateNonLatestReviseSuccessors(WTCollection modifiable, boolean throwOnError) throws WTException {
        
        // Nothing is queried unless the check is enabled for every object.
        if (isCheckEnabled(modifiable)) {
            // Now query the intersection of these objects for all working versions.
            StatementSpec spec = getFindWorkingCopiesSpec(modifiable);
            WTHashSet successors = new WTHashSet();
            // The result set is a hash set, so duplicate rows from the union collapse into one
            // successor.
            PersistenceServerHelper.manager.query(spec, successors);
            
            if (successors.size() > 0) {
                return validateNonLatestReviseSuccessors(modifiable, successors, throwOnError, false);
            }
        }
        return new WTKeyedHashMap(0);
    }

    
    /**
    * Query, inflate and populate a collection of iterations to check.  The versions of the input objects that are
    * checked out to a sandbox will be populated and compared with the input objects.  The WTKeyedMap will be 
    * populated with Versioned objects as keys and the WTException as the values.
    **/
     public static WTKeyedMap validateNonLatestReviseSandboxSuccessors(WTCollection modifiable, boolean throwOnError) throws WTException {
        
        if (isCheckEnabled(modifiable)) {
			// Create a set to hold the sandboxed instances
   			WTHashSet successors = new WTHashSet();
            
            // Process each class
       		for (Iterator classIterator = modifiable.classIterator(); classIterator.hasNext(); ) {
        		Class clazz = (Class)classIterator.next();
        		// Only Workable classes can be checked out, so other classes have no sandboxed
        		// successors.
        		if (!Workable.class.isAssignableFrom(clazz)) {
        			// Non-workable objects can not have their successors sandboxed.
        			continue;
        		}
        		WTCollection classCollection = modifiable.subCollection(clazz);
        		
        		// Collect the masters of the included objects for allVersionsOf
        		WTCollection classPersistables = new WTArrayList();
        		Iterator persistableIterator = classCollection.persistableIterator();
        		while (persistableIterator.hasNext()) {
        			Versioned persistable = (Versioned)persistableIterator.next();
        			// allVersionsOf takes masters, so each input is replaced by its master.
        			classPersistables.add(persistable.getMaster());
        		}
        		
        		// Find versions of the specified data that are checked out to a sandbox
            	QueryResult queryResult = VersionControlHelper.service.allVersionsOf(classPersistables, clazz);
				while (queryResult.hasMoreElements()) {
					Workable successor = (Workable)queryResult.nextElement();
					// Of all versions sharing these masters, only those checked out to a sandbox
					// count as successors.
					if (SandboxHelper.isCheckedOutToSandbox(successor)) {
	                	successors.add(successor);
                	}
				}
			}
            
            // Now compare the input objects against the sandboxed versions
            if (successors.size() > 0) {
                return validateNonLatestReviseSuccessors(modifiable, successors, throwOnError, true);
            }
        }
        return new WTKeyedHashMap(0);
    }   
    
    /**
    * Compare a collection of input objects to any version successors.  If any of these successors are not newer versions then
    * exceptions will either be written to the output map or thrown depending on the given throwOnError value.  
    * The WTKeyedMap will be populated with Versioned objects as keys and the WTException as the values. The parameter
    * compareSandbox indicates the successors were retrieved from a sandbox so that the appropriate error message will be 
    * shown.
    */
    protected static WTKeyedMap validateNonLatestReviseSuccessors(WTCollection inputs, WTCollection successors, boolean throwOnError, boolean compareSandbox) throws WTException {

        // Shove all of the candidates into one collection and inflate them all at the same time.
        if (successors != null && !successors.isEmpty()) {

            // Turn off access enforcement while inflating the successors
            boolean oldEnforce = SessionServerHelper.manager.setAccessEnforced( false );
            // Access enforcement is off only around the inflate so successors the user cannot read
            // still get compared; the finally block restores the caller's setting even when
            // inflating fails.
            try {
                successors.inflate();
            } finally {
                // back to normal
                SessionServerHelper.manager.setAccessEnforced( oldEnforce );
            }

        }


        // Look at each input against the successors sharing its master and compare their
        // respective version labels.
        WTKeyedHashMap errors = new WTKeyedHashMap();

        // Iterate across all input arguments.
        for (Iterator iterator = inputs.persistableIterator(); iterator.hasNext(); ) {
            Versioned versioned = (Versioned)iterator.next();
            ObjectReference versionedRef = versioned.getMasterReference();

            // Iterate across all successors.
            for (Iterator successorIterator = successors.persistableIterator(); successorIterator.hasNext(); ) {
                Versioned successor = (Versioned)successorIterator.next();
                if (versionedRef.equals(successor.getMasterReference())) {
                    // If they are ViewManageable instances, then ensure they are in the same View before validating
                    if (versioned instanceof ViewManageable && successor instanceof ViewManageable) {
                        ViewReference versionedView = ((ViewManageable)versioned).getView();
                        ViewReference successorView = ((ViewManageable)successor).getView();
                        // Only successors in the same view are compared; two null views count as
                        // the same. If only one side is ViewManageable, the view is ignored.
                        if ((versionedView == null && successorView == null) || (versionedView != null && successorView != null && versionedView.equals(successorView))) {
                            validateVersions(versioned, successor, throwOnError, errors, compareSandbox);
                        }
                    } else {
                        validateVersions(versioned, successor, throwOnError, errors, compareSandbox);
                    }
                }
            }
        }

        return errors;
    }


    protected static void validateVersions(Versioned versioned, Versioned successor, boolean throwOnError, WTKeyedMap errors, boolean compareSandbox) throws WTException {
        MultilevelSeries versionedVid = VersionControlHelper.getVersionIdentifierSeries(versioned);
        MultilevelSeries successorVid = VersionControlHelper.getVersionIdentifierSeries(successor);

        // Set the series values without validating them, as they are only used for comparison.
        try {
            // The series objects are used only for comparison, so the raw identifier values are
            // loaded without series validation.
            versionedVid.setValueWithoutValidating(versioned.getVersionIdentifier().getValue());
            successorVid.setValueWithoutValidating(successor.getVersionIdentifier().getValue());
        } catch (WTPropertyVetoException exc) {
            // This should never actually happen.
            throw new WTException(exc);
        }

        
        // The idea is to throw an error when the successor version is >= the input version.
        if (successorVid.greaterThan(versionedVid) || successorVid.equals(versionedVid)) {
            WTException exception = null;
            // Message 70 names a sandbox checkout and message 67 a working copy. Both take the
            // input's and the successor's display identities.
            if (compareSandbox) {
                exception = new WTException(new WTMessage(RESOURCE, "70", new Object[] { IdentityFactory.getDisplayIdentity(versioned), IdentityFactory.getDisplayIdentity(successor)}));
            } else {
                exception = new WTException(new WTMessage(RESOURCE, "67", new Object[] { IdentityFactory.getDisplayIdentity(versioned), IdentityFactory.getDisplayIdentity(successor)}));
            }
            
            // With throwOnError the first conflict aborts the whole call. Otherwise each failing
            // input gets one map entry, and a later conflicting successor replaces the earlier
            // exception for that input.
            if (throwOnError) {
                throw exception;
            } else {
                errors.put(versioned, exception);
            }
        }
    }

    protected static int getNumClasses (WTCollection modifiable) {
        int numClasses = 0;
        Iterator classIterator = modifiable.classIterator();
        while (classIterator.hasNext()) {
            classIterator.next();
            numClasses++;
        }
        return numClasses;

    }

    protected static Class getMasterClass(Class clazz) throws WTException {
        return WTIntrospector.getClassInfo(clazz).getOtherSideRole("master").getValidClass();
    }


    /**
     * Get a StatementSpec of all working copies of versioned objects which
     * share a master with the objects in the given collection, one query per class
     * combined with a union.
     */
    protected static StatementSpec getFindWorkingCopiesSpec(WTCollection modifiable) throws WTException {
        // The class count sizes the list and decides whether the union branches select whole
        // objects or only id columns.
        int numClasses = getNumClasses(modifiable);

        List specs = new ArrayList(numClasses);
        Iterator classIterator = modifiable.classIterator();
        while (classIterator.hasNext()) {
            Class clazz  = (Class)classIterator.next();
            String masterAttr = "masterReference.key.id";
            String stateAttr = "checkoutInfo.state";
            String oneOffTypeAttr = "oneOffVersionInfo.identifier.oneOffVersionId";

            // Iterations of these masters are the ones we want.
            QuerySpec secondarySpec = new QuerySpec();
            int[] masterPos = { secondarySpec.appendClassList(clazz, false) };
            try {
                // Descendant queries are off because the class iterator already yields each
                // concrete class separately, and querying subclasses as well would repeat rows.
                secondarySpec.setDescendantQuery(false);
            } catch (WTPropertyVetoException wpve) {
                // This should never happen.
                throw new WTException(wpve);
            }
            secondarySpec.appendSelect(new ClassAttribute(clazz, masterAttr), false);
            // The subselect returns the master ids of the given input objects. Ids from other
            // classes are passed too, but only rows in this class's table can match.
            secondarySpec.appendWhere(new SearchCondition(clazz, "thePersistInfo.theObjectIdentifier.id", modifiable.toIdArray()), masterPos);

            // holds clazzes and working copies
            QuerySpec primarySpec = null;
            // Index 0 is the only class in primarySpec's from list.
            int[] workingPos = { 0 };

            // With several classes, each branch of the union selects only classname and id, so the
            // branches have matching columns. A single class selects whole objects.
            if (numClasses > 1) {
                primarySpec = new QuerySpec();
                primarySpec.appendClassList(clazz, false);
                primarySpec.appendSelect(new ClassAttribute(clazz, "thePersistInfo.theObjectIdentifier.classname"), false);
                primarySpec.appendSelect(new ClassAttribute(clazz, "thePersistInfo.theObjectIdentifier.id"), false);
            } else {
                primarySpec = new QuerySpec(clazz);
            }

            primarySpec.appendWhere(new SearchCondition(clazz, stateAttr, "=", WorkInProgressState.WORKING), workingPos);
            primarySpec.appendAnd();

            // One-offs are excluded from the working copies.
            if (OneOffVersioned.class.isAssignableFrom(clazz)) {
                primarySpec.appendWhere(new SearchCondition(clazz, oneOffTypeAttr, true), workingPos);
                primarySpec.appendAnd();
            }

            // caveat that it is matching the masterPos of the secondarySpec
            primarySpec.appendWhere(new SearchCondition(new ClassAttribute(clazz, masterAttr), "IN", new SubSelectExpression(secondarySpec)), workingPos);

            try {
                primarySpec.setDescendantQuery(false);
            } catch (WTPropertyVetoException wpve) {
                throw new WTException(wpve);
            }
            // Later, UNION_ALL keeps duplicate rows; the caller collects the results into a set.
            specs.add(primarySpec);
        }


        // "specs" contains set of specs (one per class) that find the working copies sharing masters with the input.  Union them all.
        StatementSpec result = VersionControlServerHelper.getStatementSpec(specs, SetOperator.UNION_ALL);
        result.setAdvancedQueryEnabled(true);
        return result;
    }
}
