/*
 * Restores PublishedContentLink objects from an archive. It reuses the export/import handler but
 * matches existing objects through the restore helper and keeps each link's archived object
 * identifier.
 */
package wt.representation.archive.handlers.forclasses;

import wt.facade.ixb.IxbElement;
import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.ixb.archive.ArchiveHndHelper;
import wt.ixb.archive.ClassArchiverRestorer;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.LogHelper;
import wt.method.MethodContext;
import wt.pom.Transaction;
import wt.representation.ixb.handlers.forclasses.ExpImpForPublishedContentLink;
import wt.util.WTException;

public class ArchiveRestoreForPublishedContentLink extends ExpImpForPublishedContentLink implements ClassArchiverRestorer {
	public Object findAmongExistingObjectsInternal(IxbElement object, Importer context) throws WTException {
		return ArchiveHndHelper.findAmongExistingObjectsForRestore(object, context);
	}

	public Object storeObject(Object object, IxbElement source, Importer context) throws WTException {
		// Ignored links are dropped before the null check, so a null object is accepted in that
		// case.
		if (super.isLinkIgnored(source, context)) {
			return null;
		}
		MethodContext methodContext = MethodContext.getContext();
		if (object == null || !(object instanceof Persistable)) {
			throw new WTException("object is null or not persistable");
		}
		if (methodContext != null) {
			// The object is exposed under this key only while persistLinkObject runs; the finally
			// block removes it whether storing succeeds or fails.
			methodContext.put("ixb_restore_context_key", object);
		}
		Persistable persistable = (Persistable) object;
		ObjectIdentifier oid = persistable.getPersistInfo()
				.getObjectIdentifier();
		// Registers the identifier with the current transaction so that the stored link can reuse
		// it.
		ArchiveHndHelper.addOidForReuse(Transaction.getCurrentTransaction(), oid);
		try {
			return super.persistLinkObject(object, source, context);
		} catch (Exception e) {
			LogHelper.devExc(e, "ArchiveRestoreForPublishedContentLink.storeObject: could not store a PublishedContentLink");
			// Exceptions other than WTException are wrapped, so callers see only WTException.
			if (e instanceof WTException) {
				throw (WTException) e;
			}
			throw new WTException(e);
		} finally {
			if (methodContext != null) {
				methodContext.remove("ixb_restore_context_key");
			}
		}
	}

	public Object importObjectAttributes(Object first, IxbElement source, Importer context) throws WTException {
		Object dest = super.importObjectAttributes(first, source, context);
		// Attribute import runs first, then the helper restores the archived identifier on the
		// resulting object.
		return ArchiveHndHelper.restoreObjectId(dest, source, context);
	}
}
