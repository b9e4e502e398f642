package wt.part;

import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTHashSet;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * The default copy of a product instance: a new instance of the same part with the same
 * configuration and planned incorporation, but no serial number of its own; the copy takes the
 * base's document reference and describe links.
 */
public class DefaultCopyWTProductInstance2Delegate implements CopyWTProductInstance2Delegate, CopyWTProductInstance2LinksDelegate {

	public WTProductInstance2 newCopy(WTProductInstance2 baseInstance) throws WTException {
		// Assumes the master is a WTProductInstanceMaster whose getInstanceOf is a WTPartMaster;
		// anything else throws ClassCastException.
		WTPartMaster part = (WTPartMaster) ((WTProductInstanceMaster) baseInstance.getMaster()).getInstanceOf();
		WTProductInstance2 copy = WTProductInstance2.newWTProductInstance2(part);
		// Setter vetoes become WTException, so the method keeps its declared exception.
		try {
			copy.setConfiguration(baseInstance.getConfiguration());
			copy.setPlannedIncorporation(baseInstance.getPlannedIncorporation());
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
		return copy;
	}

	public void copyLinks(WTProductInstance2 baseInstance, WTProductInstance2 newInstance) throws WTException {
		WTHashSet links = new WTHashSet();
		// With true, navigate yields the objects at the other role, not the link objects, hence
		// the casts to document types.
		QueryResult references = PersistenceHelper.manager.navigate(baseInstance, "references", WTProductInstanceReferenceLink.class, true);
		while (references.hasMoreElements())
			links.add(WTProductInstanceReferenceLink.newWTProductInstanceReferenceLink(newInstance,
					(wt.doc.WTDocumentMaster) references.nextElement()));
		QueryResult describedBy = PersistenceHelper.manager.navigate(baseInstance, "describedBy", WTProductInstanceDescribeLink.class, true);
		while (describedBy.hasMoreElements())
			links.add(WTProductInstanceDescribeLink.newWTProductInstanceDescribeLink(newInstance, (wt.doc.WTDocument) describedBy.nextElement()));
		// Stores all the new links in one call and skips the call when the base had none.
		if (!links.isEmpty())
			PersistenceHelper.manager.store(links);
	}
}
