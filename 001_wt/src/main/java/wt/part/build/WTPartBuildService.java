package wt.part.build;

import java.util.Collection;
import java.util.List;

import wt.epm.EPMDocument;
import wt.epm.workspaces.EPMWorkspace;
import wt.fc.ObjectReference;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedMap;
import wt.inf.container.WTContainer;
import wt.method.RemoteInterface;
import wt.part.BuildStatus;
import wt.part.PartUsesOccurrence;
import wt.part.WTPart;
import wt.util.WTException;

/**
 * Every operation declares WTException, so callers handle all service failures through that one
 * checked type.
 */
@RemoteInterface()
public interface WTPartBuildService {


	/**
	 * Returns WTCollection of DeletedBuildReference objects that match the
	 * context or part master ID or part's contained WTParts. It will try to find a
	 * matching link under all contained WTParts.
	 * 
	 * @param contextArg
	 *            - WTPart to be matched to the DeletedBuildReference.
	 * @return WTCollection - filtered DeletedBuildReference objects.
	 * @exception WTException
	 *                - Generic Windchill Exceptions.
	 **/
	public WTCollection getDeletedBuildReferences(WTPart contextArg)
			throws WTException;

	/**
	 * Bulk form of getDeletedBuildReferences(WTPart). It returns a WTKeyedMap rather than a flat
	 * WTCollection, and getDeletedBuildReferences2 is documented as a variant of this method.
	 */
	public WTKeyedMap getDeletedBuildReferences(WTCollection parts)
			throws WTException;

	/**
	 * Variant of getDeletedBuildReferences(WTCollection parts).
	 * 
	 * @param parts
	 *            - WTCollection of parts associated with the
	 *            DeletedBuildReference.
	 * @return WTKeyedMap - filtered DeletedBuildReference objects.
	 * @exception WTException
	 *                - Generic Windchill Exceptions.
	 **/
	public WTKeyedMap getDeletedBuildReferences2(WTCollection parts)
			throws WTException;

	/**
	 * 
	 * Perform check to see if this PartUsesOccurrence object can be created.
	 * Performs check for duplicates when uses part is already associated with
	 * another part using the same baseline in WfProcess.
	 * @param context
	 *            - PartUsesOccurrence to be checked.
	 * @return boolean - true if operation is permitted, false otherwise.
	 * @exception WTException
	 *                - Generic Windchill Exceptions.
	 **/
	public boolean canCreateOccurrence(PartUsesOccurrence context)
			throws WTException;

	/**
	 * When in edit mode, returns true if context can be created.
	 * 
	 * @param context
	 *            - PartUsesOccurrence to be checked.
	 * @param mode
	 *            - representing the operation selected for this specific
	 *            collection.
	 * @return boolean - true if operation is permitted, false otherwise.
	 * @exception WTException
	 *                - Generic Windchill Exceptions.
	 **/
	public boolean canCreateOccurrence(PartUsesOccurrence context, String mode)
			throws WTException;

	/**
	 * Synchronizes up newly imported occurrences. One or more internal assemblies
	 * may need to be updated when new occurrences are associated with them.
	 * Allows user to maintain the
	 * "BuildStatus" for any contained uses links and occurrences to either TO BE
	 * BUILT or NOT BUILT.
	 * 
	 * @param context
	 *            - WTKeyedMap to be processed and whose structures updated.
	 * @exception WTException
	 *                - Generic Windchill Exceptions.
	 **/
	public WTKeyedMap setForCADSynchronization(WTKeyedMap context, BuildStatus status)
			throws WTException;

	/**
	 * Synchronizes up newly imported occurrences. One or more internal assemblies
	 * may need to be updated when new occurrences are associated with them.
	 * Allows user to maintain the
	 * "BuildStatus" for any contained uses links and occurrences to either TO BE
	 * BUILT or NOT BUILT.
	 * 
	 * @param context
	 *            - PartUsesOccurrence objects to be updated for the appropriate
	 *            buildStatus.
	 * @exception WTException
	 *                - Generic Windchill Exceptions.
	 **/
	public WTCollection setForCADSynchronization(List<PartUsesOccurrence> context, BuildStatus bStatus)
			throws WTException;

	/**
	 * Filters context for disassociation of part structure links.
	 * 
	 * @param context
	 *            - WTCollection input
	 * @param parts
	 *            - WTCollection of part contained within context
	 * @return WTCollection - filtered context.
	 * @exception WTException
	 *                - Generic Windchill Exceptions.
	 **/
	public WTCollection disassociatePartStructureLinks(WTCollection context, WTCollection parts)
			throws WTException;

	/**
	 * Checks workspaces to see if either Selected References or Fully Occurrence
	 * mode is used.
	 * 
	 * @param context
	 *            - WTCollection input
	 * @return WTKeyedMap - filtered context.
	 * @exception WTException
	 *                - Generic Windchill Exceptions.
	 **/
	public WTKeyedMap checkFullyOccurrenceMode(WTCollection context)
			throws WTException;

	/**
	 * Prevent part uses occurrence from being changed when in the middle of
	 * build even unless explicitly done via build process.
	 * 
	 * @param OnOffFlag
	 *            - true to toggle build from null to TO_BE_BUILT ||
	 *            NOT_BUILT_FROM_BUILDREF.
	 * @exception WTException
	 *                - Generic Windchill Exceptions.
	 **/
	public void setBuildFromPart(boolean OnOffFlag)
			throws WTException;

	/**
	 * Synchronize any existing usage links and occurrences, lose CAD document and
	 * similar relationships.
	 * 
	 * @param context
	 *            - WTKeyedMap holding relationship obtainable from BuildRule.
	 * @return WTKeyedMap - filtered.
	 * @exception WTException
	 *                - Generic Windchill Exceptions.
	 **/
	public WTKeyedMap saveUsageLinksAndOccurrences(WTKeyedMap context)
			throws WTException;

	/**
	 * Locks all WTParts provided in WTCollection context.
	 * 
	 * @param context
	 *            - WTCollection holding the objects to be locked.
	 * @exception WTException
	 *                - Generic Windchill Exceptions.
	 **/
	public void lockParts(WTCollection context)
			throws WTException;

	/**
	 * Unlocks all WTParts provided in WTCollection context.
	 * 
	 * @param context
	 *            - WTCollection holding the objects to be unlocked.
	 * @exception WTException
	 *                - Generic Windchill Exceptions.
	 **/
	public void unlockParts(WTCollection context)
			throws WTException;

	/**
	 * Returns WTCollection of PartUsesOccurrence objects for which the occurrences
	 * are or will be replaced.
	 * 
	 * @param context
	 *            - WTCollection of DeletedBuildReference objects.
	 * @return WTCollection - PartUsesOccurrence objects.
	 * @exception WTException
	 *                - Generic Windchill Exceptions.
	 **/
	public WTCollection getReplacedOccurrencesFromDBRs(
			WTCollection context) throws WTException;

	/**
	 * Takes occurrence identifiers as long values, the same type as
	 * DeletedBuildReference.usesOccurrenceIdentifier, together with master references. The two
	 * inputs are separate Collections, so no pairing by position between them can be relied on.
	 */
	public WTCollection findMatchingUsesOccurrencesByOccID(
			Collection<Long> occurrenceCollection,
			Collection<ObjectReference> masterCollection)
			throws WTException;

	/**
	 * Builds the CAD document from the part.
	 * 
	 * @param part
	 *            - The part to build from.
	 * @param epmDocument
	 *            - The CAD document to be built.
	 * @param epmWorkspace
	 *            - The workspace to update in.
	 * @param container
	 *            - The container the workspace belongs to.
	 * @exception WTException
	 *                - Generic Windchill Exceptions.
	 **/
	public void partToCADBuild(WTPart part, EPMDocument epmDocument,
			EPMWorkspace epmWorkspace, WTContainer container) throws WTException;


}
