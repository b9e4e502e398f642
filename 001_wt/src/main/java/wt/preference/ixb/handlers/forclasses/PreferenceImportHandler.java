/*
 * Runs a preference import from a file. It parses the file into a document, can strip the
 * preference instances of unwanted levels, has ExpImpForWTPreferences check the remaining document
 * for conflicts through an Importer bound to this handler, and imports only if those conflicts
 * allow it. keepLevels walks the document elements in order and asks isOfLevel about each instance
 * group.
 */
package wt.preference.ixb.handlers.forclasses;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

import wt.facade.ixb.IxbElement;
import wt.ixb.conflictFramework.conflictResolution.IXBConflictElement;
import wt.ixb.impl.doc.IxbDomDocument;
import wt.ixb.publicforapps.ApplicationImportHandlerTemplate;
import wt.ixb.publicforapps.Importer;
import wt.ixb.util.IXBConflictException;
import wt.log4j.LogR;
import wt.util.WTException;

/**
 * This handler imports a preference file written by PreferenceExportHandler. The preferences
 * handler first checks the whole document for conflicts, then imports it (with overwriteValueConflicts,
 * past the conflicts that may be overwritten); when import levels are
 * given, only the preference instances of those levels (2 site, 4 organization, 8 container,
 * 16 user) are kept, with the clients, categories, definitions and links.
 */
public class PreferenceImportHandler extends ApplicationImportHandlerTemplate {

	private static Logger logger = LogR.getLogger("wt.preference");

	public void doImport(String importFile, HashMap<Integer, String[]> impLevelMap, boolean overwriteValueConflicts)
		throws WTException, IXBConflictException
	{
		logger.debug("In PreferenceImportHandler:doImport file=" + importFile + ", overwrite=" + overwriteValueConflicts);
		IxbDomDocument document;
		try (InputStream in = new FileInputStream(importFile)) {
			document = new IxbDomDocument(in);
		} catch (IOException e) {
			throw new WTException(e);
		}
		// Filtering runs before the conflict check, so instances that will not be imported raise
		// no conflicts; a null or empty map keeps every level.
		if (impLevelMap != null && !impLevelMap.isEmpty())
			keepLevels(document, impLevelMap);

		Importer importer = new Importer(this);
		ExpImpForWTPreferences handler = new ExpImpForWTPreferences();
		handler.checkConflicts(document, importer);
		// When overwriting is off, any conflict stops the import; when it is on, only an
		// unresolvable one does. Either way the exception carries the whole conflict set and
		// importElement is never reached.
		for (IXBConflictElement conflict : importer.generalConflictSet.getConflicts())
			if (!overwriteValueConflicts || !conflict.getConflict().isResolvable())
				throw new IXBConflictException(importer.generalConflictSet.getConflicts());
		handler.importElement(document, importer);
	}

	/** Removes the preference instances (single and multi-valued) of the levels not asked for. */
	private static void keepLevels(IxbDomDocument document, HashMap<Integer, String[]> impLevelMap) {
		List<IxbElement> removed = new ArrayList<IxbElement>();
		// Decision for the current group. A PreferenceInstance or BeginMVPreferenceInstance sets
		// it, the MVPreferenceInstance and EndMVPreferenceInstance elements that follow obey it,
		// and it resets to keep after a single instance or an End element. Elements with other
		// tags are never removed.
		boolean keepGroup = true;
		Enumeration en = document.getElements();
		while (en.hasMoreElements()) {
			IxbElement element = (IxbElement) en.nextElement();
			String tag = element.getTag();
			if (tag.equals("PreferenceInstance") || tag.equals("BeginMVPreferenceInstance")) {
				keepGroup = isOfLevel(element, impLevelMap);
				if (!keepGroup)
					removed.add(element);
				if (tag.equals("PreferenceInstance"))
					keepGroup = true;
			} else if (tag.equals("MVPreferenceInstance") || tag.equals("EndMVPreferenceInstance")) {
				if (!keepGroup)
					removed.add(element);
				if (tag.equals("EndMVPreferenceInstance"))
					keepGroup = true;
			}
		}
		// Removal waits until the walk is over, so the elements are not changed while they are
		// being enumerated.
		for (IxbElement element : removed)
			document.removeChildElement(element);
	}

	private static boolean isOfLevel(IxbElement element, HashMap<Integer, String[]> impLevelMap) {
		String username = element.getValue("username");
		String containerName = element.getValue("containerName");
		// Returns true on the first level that matches. Level codes other than 2, 4, 8 and 16
		// match nothing, and a null name array matches nothing at 4, 8 or 16.
		for (Integer level : impLevelMap.keySet()) {
			String[] values = impLevelMap.get(level);
			List<String> names = values == null ? new ArrayList<String>() : Arrays.asList(values);
			switch (level.intValue()) {
			case 2:
				if (username == null && containerName == null)
					return true;
				break;
			case 4:
				// Example: containerClass C and containerName Org1 with no parent path match the
				// name /C=Org1; at level 8 a parent path P goes in front, giving /P/C=Org1.
				if (username == null && element.getValue("parentContainerPath") == null && containerName != null
						&& names.contains("/" + element.getValue("containerClass") + "=" + containerName))
					return true;
				break;
			case 8:
				if (username == null && element.getValue("parentContainerPath") != null && containerName != null
						&& names.contains("/" + element.getValue("parentContainerPath") + "/"
								+ element.getValue("containerClass") + "=" + containerName))
					return true;
				break;
			case 16:
				if (username != null && names.contains(username))
					return true;
				break;
			}
		}
		return false;
	}
}
