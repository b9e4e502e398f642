/*
 * Exports and imports PublishedContentLink objects, which tie a content holder (role A) to a
 * representable (role B). Export writes the link's local id, its representation name, an optional
 * pclID and a reference to each end. Each reference sits under the same tag path that
 * getLinkRoleATag and getLinkRoleBTag return, so import can resolve the ends through
 * getEndOftheLink. Import builds the link from the resolved ends in createLinkObject, then sets
 * the name and pclID in importObjectAttributes. Both steps return null for links that
 * isLinkIgnored rejects.
 */
package wt.representation.ixb.handlers.forclasses;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import wt.content.ContentHolder;
import wt.facade.ixb.IxbDocument;
import wt.facade.ixb.IxbElement;
import wt.fc.Persistable;
import wt.inf.container.WTContained;
import wt.ixb.handlers.forattributes.ExpImpForLocalIdAttr;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.ExpImpForLinkObject;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.publicforhandlers.LogHelper;
import wt.representation.PublishedContentLink;
import wt.representation.Representable;
import wt.ufid.Federatable;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

@ExportableType(handlerType="Class", className=wt.representation.PublishedContentLink.class, generateCode = false, superClass=ExpImpForLinkObject.class, rootTag="PublishedContentLink")
public class ExpImpForPublishedContentLink extends _ExpImpForPublishedContentLink {
	
	/**
	 * Root element name, returned by getRootTag and matching rootTag in the annotation.
	 */
	private static final String 	XML_TAG_ROOT = "PublishedContentLink";
	private static final String 	XML_ATTR_PCL_ID = "pclID";
	
	protected String getRootTag() {
		return XML_TAG_ROOT;
	}


	@Override
	protected void exportAttributes(Object object, IxbDocument tree, Exporter context) throws WTException {
		PublishedContentLink pcl = (PublishedContentLink)object;
		IxbHndHelper.exportAttribute(ExpImpForLocalIdAttr.class, pcl, tree, context);
		tree.addValue("representationName", pcl.getRepresentationName());
		String pclID = pcl.getPclID();
		// pclID is written only when set, so on import that element may be absent.
		if (pclID != null) { tree.addValue(XML_ATTR_PCL_ID, pclID); }
		ContentHolder ch = pcl.getPublishedContentHolder();
		// Each end is referenced by ufid when it is Federatable and by its local object id
		// otherwise. A container path is added separately when the end is WTContained.
		if (ch instanceof Federatable) {
			tree.addValue("publishedContentHolder/ObjectReference/ufid", IxbHndHelper.getUfidString((Federatable) ch, context));
		} else {
			tree.addValue("publishedContentHolder/ObjectReference/localId", IxbHndHelper.getObjectIdImage(ch));
		}
		if (ch instanceof WTContained) {
			IxbHndHelper.exportContainerPathAttribute(context, tree, "publishedContentHolder/ObjectReference/objectContainerPath",
													IxbHndHelper.getPathOfContainer(((WTContained)ch).getContainerReference()));
		}
		Representable r = pcl.getRepresentable();
		if (r instanceof Federatable) {
			tree.addValue("representable/ObjectReference/ufid",  IxbHndHelper.getUfidString((Federatable) r, context));
		} else {
			tree.addValue("representable/ObjectReference/localId", IxbHndHelper.getObjectIdImage(r));
		}
		if (r instanceof WTContained) {
			IxbHndHelper.exportContainerPathAttribute(context, tree, "representable/ObjectReference/objectContainerPath", 
									IxbHndHelper.getPathOfContainer(((WTContained)r).getContainerReference()));
		}
	}

	@Override
	protected Object createLinkObject(IxbElement source, Importer context, Persistable roleA, Persistable roleB) throws WTException {
		if (isLinkIgnored(source, context)) {
			return null;
		}
		// Role A resolves to the content holder and role B to the representable, matching the
		// argument order of newPublishedContentLink. The roleA and roleB parameters are only
		// passed on to the missing-endpoint logger.
		Persistable secondEnd = getRoleAObject(source, context);
		Persistable firstEnd  = getRoleBObject(source, context);
		// Missing ends are logged but construction is still attempted. Any exception from
		// construction is caught below, and the method then returns null instead of throwing.
		if ((secondEnd == null)||(firstEnd == null)) {
			logMissingEndpointsError(roleA, roleB);
		}
		try {
			return PublishedContentLink.newPublishedContentLink((ContentHolder)secondEnd, (Representable) firstEnd);
		} catch (Exception e) {
			// Each end is shown as its object identifier or the word null; for example, s1=<null>
			// means the content holder was not resolved.
			String s1Image = (secondEnd == null) ? "null" : secondEnd.getPersistInfo().getObjectIdentifier().toString();
			String s2Image = (firstEnd == null) ? "null" : firstEnd.getPersistInfo().getObjectIdentifier().toString();
			LogHelper.devExc(e, "ExpImpPublishedContentLink: could not create a PublishedContentLink; s1=<" + s1Image + ">, s2=<" + s2Image + ">");
		}
		return null;
	}

	@Override
	public Object importObjectAttributes(Object first, IxbElement source, Importer context) throws WTException {
		if (isLinkIgnored(source, context)) {
			return null;
		}
		String representationName = source.getValue("representationName");
		String pclID = source.getValue(XML_ATTR_PCL_ID);
		try {
			// The cast assumes first is the link built by createLinkObject. A veto from either
			// setter is rethrown as WTException.
			PublishedContentLink pcl = (PublishedContentLink) first;
			pcl.setRepresentationName(representationName);
			pcl.setPclID(pclID);
			return first;
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
	}

	@Override
	protected Class getLinkClass() {
		return PublishedContentLink.class;
	}

	@Override
	protected String getLinkRoleATag() {
		return "publishedContentHolder/ObjectReference";
	}

	@Override
	protected String getLinkRoleBTag() {
		return "representable/ObjectReference";
	}

	@Override
	protected Persistable getRoleAObject(IxbElement source, Importer context) throws WTException {
		// Looks up the end under the tag path that exportAttributes wrote for it.
		return IxbHndHelper.getEndOftheLink(source, context, getLinkRoleATag(), false, null);
	}

	@Override
	protected Persistable getRoleBObject(IxbElement source, Importer context) throws WTException {
		return IxbHndHelper.getEndOftheLink(source, context, getLinkRoleBTag(), false, null);
	}

	protected void logMissingEndpointsError(Persistable roleA, Persistable roleB) throws WTException {
		// Logs message key 170 with no arguments; roleA and roleB are not used.
		LogHelper.userError("170", new Object[]{});
	}

	@Override
	protected LinkStoreOwnershipType getLinkStoreOwnershipType() {
		return ExpImpForLinkObject.LinkStoreOwnershipType.ROLES_BOTH;
	}
}
