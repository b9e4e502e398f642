package wt.sandbox;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import wt.epm.EPMDocConfigSpec;
import wt.fc.Persistable;
import wt.fc.WTReference;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedMap;
import wt.folder.Folder;
import wt.inf.container.WTContainerRef;
import wt.method.RemoteInterface;
import wt.org.WTPrincipalReference;
import wt.part.WTPartConfigSpec;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;
import wt.vc.Versioned;
import wt.vc.baseline.Baselineable;

/**
 * The interface which defines the operations that are used to manage
 * or manipulate the objects of a Sandbox.
 */
@RemoteInterface
public interface SandboxService {

    /**
     * Returns <code>true</code> if the specified versioned object is a working copy.
     * 
     * @param object A versioned object, which may be a working copy.
     * @throws WTException All method exceptions are instances of WTException or one of its subclasses.
     */
    public boolean isWorkingCopy(Versioned object) throws WTException;
    
    /**
     * Returns the subset of the passed in objects which are Sandbox working copies.
     * 
     * @param workingCopies A Collection of Versioned objects
     * @param searchNonExactMasters true to allow non-exact master matching
     * @throws WTException All method exceptions are instances of WTException or one of its subclasses.
     */
    public Set getSandboxWorkingCopySubset(Collection workingCopies, boolean searchNonExactMasters) throws WTException;

    /**
     * Returns <code>true</code> if the specified versioned object is checked out to a Sandbox.
     * 
     * @param workingCopy A working copy
     * @param sandboxRef A sandbox container reference to check for
     * @throws WTException All method exceptions are instances of WTException or one of its subclasses.
     */
    public boolean isCheckedOutToSandbox(Versioned workingCopy, WTContainerRef sandboxRef)
                    throws WTException;
    
    /**
     * Returns a map of working copies that are checked out to the specified sandboxes. The passed in checked in
     * iterations are used as keys, and the working copies of those iterations (if any) are the value objects.
     * 
     * @param iterations A collection of Iterated objects that may have corresponding working copies
     * @param sandboxRefs Sandbox container references, which can be used to limit the search to those Sandboxes
     * @throws WTException All method exceptions are instances of WTException or one of its subclasses.
     */
    public WTKeyedMap getSandboxToCheckedOutMap(Collection iterations, WTContainerRef... sandboxRefs) 
                    throws WTException;
    
    /**
     * Returns the subset of working copies that are checked out to the specified sandbox.
     * 
     * @param workingCopies The working copy candidates to search for
     * @param sandboxRef A sandbox container reference, which can be used to limit the search to that Sandbox
     * @throws WTException All method exceptions are instances of WTException or one of its subclasses.
     */
    public Set getSubsetCheckedOutToSandbox(Collection workingCopies, WTContainerRef sandboxRef) 
                    throws WTException;
    
    /**
     * Returns the subset of non-working copy objects that have a working copy iteration located
     * in the specified sandbox containers.
     * 
     * @param iterations The checked in iterations to search for
     * @param sandboxRefs Sandbox container references, which can be used to limit the search to those
     *            Sandboxes
     * @throws WTException All method exceptions are instances of WTException or one of its subclasses.
     */ 
    public Set getSubsetSupersededInSandbox(Collection iterations, WTContainerRef... sandboxRefs)
                    throws WTException;
    
    /**
     * Returns a mapping of objects to the set of working copies found for them.
     * 
     * @param workingCopies the passed in objects used as input
     * @return a map with objects as keys, and a set of working copies as values.
     * @exception WTException
     */
    public Map<WTReference, Set<Interoperable>> getWorkingCopiesFor(WTCollection workingCopies) throws WTException;
    
    /**
     * Returns a map of checked in objects to the sandbox container references that contained them
     * just before checkin.
     * 
     * @param ourObjects A collection of checked in iterations
     * @throws WTException All method exceptions are instances of WTException or one of its subclasses.
     */
    public Map getCheckinsToSandboxesMap(Collection ourObjects) throws WTException;
    
    /**
     * Returns the original copy of a working copy.
     * 
     * @param workingCopy A working copy object, which may have a corresponding original version
     * @throws WTException All method exceptions are instances of WTException or one of its subclasses.
     */
    public Versioned getOriginalCopyOf(Versioned workingCopy) throws WTException;

    /**
     * Returns a map of working copies with their corresponding references to the versions that each copy modifies.
     *
     * @param versionedObjects A collection of Versioned objects, which may include working copies
     * @throws WTException All method exceptions are instances of WTException or one of its subclasses.
     */
    public Map getWorkingCopyToOriginalCopyRefMap(Collection versionedObjects) throws WTException;

    /**
     * Returns the working copy of an original Versioned item, or null if it has none.
     * 
     * @param versionedObject A versioned object, for which an attempt is made to find a corresponding working copy
     * @throws WTException All method exceptions are instances of WTException or one of its subclasses.
     */
    public Versioned getWorkingCopyOf(Versioned versionedObject) throws WTException;

    /**
     * Returns the working copy of an original Versioned item which is checked out to the specified sandbox.
     * 
     * @param versionedObject A versioned object, for which an attempt is made to find a corresponding working copy
     * @param sandboxContainerRef A sandbox container reference to limit the search to that Sandbox
     * @throws WTException All method exceptions are instances of WTException or one of its subclasses.
     */
    public Versioned getWorkingCopyOf(Versioned versionedObject, WTContainerRef sandboxContainerRef) 
                    throws WTException;

    /**
     * Returns the sandbox copy (if any) of an original Versioned item.
     * 
     * @param versionedObject A versioned object that may have a corresponding sandbox copy
     * @throws WTException All method exceptions are instances of WTException or one of its subclasses.
     */
    public Versioned getSandboxCopyOf(Versioned versionedObject) throws WTException;
    
    /**
     * Returns a map of checked in objects to the sandbox copies they were checked in from.
     * 
     * @param checkinCopies checked in iterations from a sandbox
     * @param getRemovedCopies whether the removed sandbox copies are returned as well
     * @throws WTException All method exceptions are instances of WTException or one of its subclasses.
     */
    public WTKeyedMap getCheckedInCopyToSandboxCopyRefMap(WTCollection checkinCopies, boolean getRemovedCopies) 
                    throws WTException;

    /**
     * Returns the checked in copy of a sandbox copy.
     * 
     * @param sandboxCopy A version held in a sandbox baseline
     * @throws WTException All method exceptions are instances of WTException or one of its subclasses.
     */
    public Versioned getCheckedinCopyOf(Versioned sandboxCopy) throws WTException;

    /**
     * Returns a map of sandbox copies to their checked in copies.
     * 
     * @param sandboxCopies A collection of versions held in a sandbox baseline
     * @throws WTException All method exceptions are instances of WTException or one of its subclasses.
     */
    public WTValuedMap getSandboxCopyToCheckedInCopyRefMap(WTCollection sandboxCopies) throws WTException;

    /**
     * Returns the baseline of a Sandbox container.
     * 
     * @param sandboxRef A sandbox container reference
     * @throws WTException All method exceptions are instances of WTException or one of its subclasses.
     */
    public SandboxBaseline getSandboxBaseline(WTContainerRef sandboxRef) throws WTException;

    /**
     * Returns a map of sandbox objects to their associated baseline references.
     * 
     * @param sandboxObjects A collection of objects that belong to a sandbox
     * @throws WTException All method exceptions are instances of WTException or one of its subclasses.
     */
    public WTValuedMap getSandboxToBaselineRefMap(Collection sandboxObjects, boolean ignoreChangeEvents) 
                    throws WTException;
    
    /**
     * Returns the iteration of the specified object that is in the specified sandbox.
     * 
     * @param baselineable An object that may have an iteration in the specified sandbox
     * @param sandboxRef A sandbox container reference
     * @throws WTException All method exceptions are instances of WTException or one of its subclasses.
     */
    public Baselineable getSandboxBaselineIteration(Baselineable baselineable, WTContainerRef sandboxRef)
                    throws WTException;
    
    /**
     * Returns a map of baselineable objects to their corresponding iterations in a specified sandbox.
     * 
     * @param baselineables A collection of Baselineable objects
     * @param sandboxRef A sandbox container reference to limit the search to that Sandbox
     * @param getAll additional search option
     * @throws WTException All method exceptions are instances of WTException or one of its subclasses.
     */
    public Map getMapToSandboxBaselineIterations(Collection baselineables, WTContainerRef sandboxRef, boolean getAll)
                    throws WTException;
    
    /**
     * Returns the set of working copies for the passed in principal.
     * 
     * @param principal the principal for whom to return the working copies
     * @param searchNonExactMasters true if non-exact master searching is done
     * @param limitToNewVersion true to only return the newest checked-out version of an iteration
     * @throws WTException All method exceptions are instances of WTException or one of its subclasses.
     */
    public WTSet getWorkingCopies(WTPrincipalReference principal, boolean searchNonExactMasters, boolean limitToNewVersion)
                    throws WTException;
    
    /**
     * Returns a map for a Refresh of the items in the Sandbox that can be updated.
     * Each entry in the map contains a "stale" copy residing in the sandbox as the key, and the
     * "fresh" latest copy as the value.
     * 
     * @param sandboxRef A sandbox container reference
     * @param epmSpec the EPMDocument config spec to use while refreshing.
     * @param partSpec the WTPart config spec to use while refreshing.
     * @param epmFirst If EPMDocs will be synchronized before WTParts
     * @throws WTException All method exceptions are instances of WTException or one of its subclasses.
     */
    public Map getRefreshCandidates(WTContainerRef sandboxRef, EPMDocConfigSpec epmSpec, WTPartConfigSpec partSpec, boolean epmFirst)
                    throws WTException;

    /**
     * Checks out a collection of objects into a Sandbox.
     * 
     * @param originals A collection of objects to be checked out
     * @param sandboxRef A sandbox container reference
     * @param destinationFolder The destination folder
     * @param note The check out note
     * @throws WTException All method exceptions are instances of WTException or one of its subclasses.
     * @throws WTPropertyVetoException Thrown if a <i>WTPropertyVetoListener</i> object vetoes the attribute
     *            change.
     */
    public void checkout(WTCollection originals, WTContainerRef sandboxRef, Folder destinationFolder, String note)
                    throws WTException, WTPropertyVetoException, SandboxValidationException;

    /**
     * Checks out a collection of objects into a Sandbox.
     * 
     * @param originals A collection of objects to be checked out
     * @param sandboxRef A sandbox container reference
     * @param destinationFolder The destination folder
     * @param note The check out note
     * @param editCheckout edit checkout option
     * @throws WTException All method exceptions are instances of WTException or one of its subclasses.
     * @throws WTPropertyVetoException Thrown if a <i>WTPropertyVetoListener</i> object vetoes the attribute
     *            change.
     */
    public Map checkout(WTCollection originals, WTContainerRef sandboxRef, Folder destinationFolder, 
                    String note, boolean editCheckout)
                    throws WTException, WTPropertyVetoException, SandboxValidationException;

    /**
     * Removes the working copies provided from their respective sandboxes.
     * 
     * @param workingCopies A collection of working copies to remove from their sandboxes.
     * @throws WTException All method exceptions are instances of WTException or one of its subclasses.
     * @throws WTPropertyVetoException Thrown if a <i>WTPropertyVetoListener</i> object vetoes the attribute
     *             change.
     */
    public void undoCheckout(WTCollection workingCopies) 
                    throws WTException, WTPropertyVetoException, SandboxValidationException;

    /**
     * Removes working copies from their sandboxes.
     * 
     * @param workingCopies A collection of working copies
     * @param useRealTime real time option
     * @throws WTException All method exceptions are instances of WTException or one of its subclasses.
     * @throws WTPropertyVetoException Thrown if a <i>WTPropertyVetoListener</i> object vetoes the attribute
     *          change.
     */
    public Set undoCheckout(WTCollection workingCopies, boolean useRealTime)
                    throws WTException, WTPropertyVetoException, SandboxValidationException;

    /**
     * Removes working copies from their sandboxes.
     * 
     * @param workingCopies A collection of working copies
     * @param useRealTime real time option
     * @param fixLinks additional option
     * @param verifyHardLocks additional option
     * @throws WTException All method exceptions are instances of WTException or one of its subclasses.
     * @throws WTPropertyVetoException Thrown if a <i>WTPropertyVetoListener</i> object vetoes the attribute
     *          change.
     */
    public Set undoCheckout(WTCollection workingCopies, boolean useRealTime, boolean fixLinks, boolean verifyHardLocks)
                    throws WTException, WTPropertyVetoException, SandboxValidationException;

    /**
     * Validates the passed in checkin targets before a checkin.
     * 
     * @param checkinTargets the checkin targets
     * @throws WTException All method exceptions are instances of WTException or one of its subclasses.
     */
    public void preCheckinValidate(Map checkinTargets) throws WTException, CheckinUniquenessException;

    /**
     * Validates the passed in checkin targets before a checkin.
     * 
     * @param checkinTargets the checkin targets
     * @param applicator applies the initial checkin data
     * @throws WTException All method exceptions are instances of WTException or one of its subclasses.
     */
    public void preCheckinValidate(Map checkinTargets, InitialCheckinDataApplicator applicator)
                    throws WTException, CheckinUniquenessException;

    /**
     * Checks in a collection of working copies from their Sandboxes.
     * 
     * @param checkinTargets a collection of working copies.
     * @param note The note used for the checkin operation
     * @throws WTException All method exceptions are instances of WTException or one of its subclasses.
     * @throws WTPropertyVetoException Thrown if a <i>WTPropertyVetoListener</i> object vetoes the attribute
     *          change.
     */
    public void checkin(WTKeyedMap checkinTargets, String note)
                    throws WTException, WTPropertyVetoException, SandboxValidationException;

    /**
     * Checks in a collection of working copies from their Sandboxes.
     * 
     * @param checkinTargets a collection of working copies
     * @param note The note used for the checkin operation
     * @param applicator applies the initial checkin data
     * @param keepCheckedOut checkin option
     * @throws WTException All method exceptions are instances of WTException or one of its subclasses.
     * @throws WTPropertyVetoException Thrown if a <i>WTPropertyVetoListener</i> object vetoes the attribute
     *          change.
     */
    public Map checkin(WTKeyedMap checkinTargets, 
            String note,                 
            InitialCheckinDataApplicator applicator, 
            boolean keepCheckedOut)
        throws WTException, WTPropertyVetoException, SandboxValidationException;

    /**
     * Checks in a collection of working copies from their Sandboxes.
     * 
     * @param checkinTargets a collection of working copies
     * @param note The note used for the checkin operation
     * @param applicator applies the initial checkin data
     * @param keepCheckedOut checkin option
     * @param addShare additional checkin option
     * @throws WTException All method exceptions are instances of WTException or one of its subclasses.
     * @throws WTPropertyVetoException Thrown if a <i>WTPropertyVetoListener</i> object vetoes the attribute
     *          change.
     */
    public Map checkin(WTKeyedMap checkinTargets, 
            String note,                 
            InitialCheckinDataApplicator applicator, 
            boolean keepCheckedOut, boolean addShare)
        throws WTException, WTPropertyVetoException, SandboxValidationException;

    /**
     * Checks in a collection of working copies from their Sandboxes.
     * 
     * @param checkinTargets a collection of working copies
     * @param note The note used for the checkin operation
     * @param applicator applies the initial checkin data
     * @param keepCheckedOut checkin option
     * @param objects additional objects
     * @throws WTException All method exceptions are instances of WTException or one of its subclasses.
     * @throws WTPropertyVetoException Thrown if a <i>WTPropertyVetoListener</i> object vetoes the attribute
     *          change.
     */
    public WTValuedMap checkin(WTKeyedMap checkinTargets, 
            String note,                 
            InitialCheckinDataApplicator applicator, 
            boolean keepCheckedOut, WTSet objects)
        throws WTException, WTPropertyVetoException, SandboxValidationException;

    /**
     * Adds a collection of objects to a Sandbox baseline.
     * 
     * @param objectsToAdd The objects to add
     * @param sandboxRef A sandbox container reference
     * @throws WTException All method exceptions are instances of WTException or one of its subclasses.
     */
    public SandboxBaseline addToSandboxBaseline(WTCollection objectsToAdd, WTContainerRef sandboxRef)
                    throws WTException, SandboxValidationException;

    /**
     * Adds a collection of objects to a Sandbox baseline.
     * 
     * @param objectsToAdd The objects to add
     * @param sandboxRef A sandbox container reference
     * @param editCheckout edit checkout option
     * @throws WTException All method exceptions are instances of WTException or one of its subclasses.
     */
    public SandboxBaseline addToSandboxBaseline(WTCollection objectsToAdd, WTContainerRef sandboxRef, boolean editCheckout)
                    throws WTException, SandboxValidationException;

    /**
     * Removes the passed in objects from their Sandboxes.
     * 
     * @param objectsToRemove The objects to remove
     * @throws WTException All method exceptions are instances of WTException or one of its subclasses.
     * @throws WTPropertyVetoException Thrown if a <i>WTPropertyVetoListener</i> object vetoes the attribute
     *          change.
     */
    public void removeObjects(WTCollection objectsToRemove)
            throws WTException, WTPropertyVetoException;

    /**
     * Removes the passed in objects from their Sandboxes.
     * 
     * @param objectsToRemove The objects to remove
     * @param removeExistingIterations whether existing iterations are removed as well
     * @throws WTException All method exceptions are instances of WTException or one of its subclasses.
     * @throws WTPropertyVetoException Thrown if a <i>WTPropertyVetoListener</i> object vetoes the attribute
     *          change.
     */
    public void removeObjects(WTCollection objectsToRemove, boolean removeExistingIterations)
                    throws WTException, WTPropertyVetoException;

    /**
     * Converts the interoperability state of the passed in objects.
     * 
     * @param objectToFileOutOrGhost the objects to convert
     * @param forceOwnershipFileOut conversion option
     * @param destinationFolder Destination Folder
     * @throws WTException All method exceptions are instances of WTException or one of its subclasses.
     */
    public WTCollection convertIOPState(WTCollection objectToFileOutOrGhost, boolean forceOwnershipFileOut, Folder destinationFolder)
                    throws WTException;   

    /**
     * Given an Iterated object, return its successor iteration if possible.
     *
     * @param iterated
     * @return Iterated
     * @throws WTException All method exceptions are instances of WTException or one of its subclasses.
     */
    public Iterated getSuccessorIteration(Iterated iterated) throws WTException;
    
    /**
     * Returns the interoperability objects of the input object.
     *
     * @param persistable
     * @return Collection
     * @throws WTException All method exceptions are instances of WTException or one of its subclasses.
     */
    public Collection<Persistable> getInteropObjects(Persistable persistable) throws WTException;
    
    /**
     * Fire an event to notify any listeners.
     *
     * @param event The event to be emitted.
     * @throws WTException All method exceptions are instances of WTException or one of its subclasses.
     */
    public void emitSandboxMultiEvent(SandboxServiceMultiEvent event) throws WTException;

    /**
     * Finds CAD name conflicts in the given project.
     * 
     * @param projectRef the project container reference
     * @throws WTException All method exceptions are instances of WTException or one of its subclasses.
     */
    public WTValuedMap findCADNameConflictsInProject(WTContainerRef projectRef) throws WTException;

    /**
     * Replaces project objects with their PDM objects.
     *
     * @param projectWorkingObjsToCADName the project objects
     * @param folder the folder to use
     * @throws WTException All method exceptions are instances of WTException or one of its subclasses.
     */
    public WTValuedMap replaceProjectObjsWithPDMObjs(WTValuedMap projectWorkingObjsToCADName, Folder folder) throws WTException;

    /**
     * Replaces project objects with their PDM objects.
     *
     * @param projectWorkingObjsToCADName the project objects
     * @throws WTException All method exceptions are instances of WTException or one of its subclasses.
     */
    public WTValuedMap replaceProjectObjsWithPDMObjs(WTValuedMap projectWorkingObjsToCADName) throws WTException;

    /**
     * Get the original copy share references.
     *
     * @param originalCopies
     * @param sharedVersions
     * @throws WTException All method exceptions are instances of WTException or one of its subclasses.
     */
    public void getOriginalCopyShareRefs(WTCollection originalCopies, WTCollection sharedVersions) throws WTException;
}
