package wt.epm.structure;

import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedMap;
import wt.util.WTException;

/**
 * Navigation between parts and the CAD documents that describe or build them.
 */
public interface EPMStructureService {

    /** Each part of the collection mapped to the WTCollection of its describe links (EPMDescribeLink). */
    public WTKeyedMap navigateContentAndCalculatedAssociations(WTCollection parts) throws WTException;

    /** Each part of the collection mapped to the WTCollection of the build links (EPMBuildRule) that build it. */
    public WTKeyedMap navigateBuildLinkSourcesExceptECADModelItemsWithImages(WTCollection parts) throws WTException;
}
