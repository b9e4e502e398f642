package com.ptc.wvs.server.ui;

import java.beans.PropertyVetoException;
import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

import wt.content.ApplicationData;
import wt.content.ContentHelper;
import wt.content.ContentItem;
import wt.content.ContentRoleType;
import wt.content.ContentServerHelper;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.inf.container.WTContainerRef;
import wt.log4j.LogR;
import wt.pds.StatementSpec;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.viewmarkup.WVSConfigurationTemplate;

/**
 * The configuration templates of the viewer: a template is found by its name (configuration type)
 * in a container, and holds its configuration files as secondary content.
 */
public class PVConfigHelper {

	private static final Logger logger = LogR.getLogger(PVConfigHelper.class.getName());

	/** The template of that name in the container, or null when there is none. */
	public static WVSConfigurationTemplate getPVConfig(WTContainerRef containerRef, String name) throws WTException {
		QuerySpec qs = new QuerySpec(WVSConfigurationTemplate.class);
		// Matched by configuration type and container id; with several matches, the first one
		// returned is used.
		qs.appendWhere(new SearchCondition(WVSConfigurationTemplate.class, WVSConfigurationTemplate.CONFIGURATION_TYPE,
				SearchCondition.EQUAL, name), new int[] { 0 });
		qs.appendAnd();
		qs.appendWhere(new SearchCondition(WVSConfigurationTemplate.class, "containerReference.key.id", SearchCondition.EQUAL,
				containerRef.getObjectId().getId()), new int[] { 0 });
		QueryResult qr = PersistenceHelper.manager.find((StatementSpec) qs);
		return qr.hasMoreElements() ? (WVSConfigurationTemplate) qr.nextElement() : null;
	}

	/** Stores a new, empty template of that name in the container. */
	public static WVSConfigurationTemplate createWVSConfigurationTemplate(WTContainerRef containerRef, String name)
			throws WTException, WTPropertyVetoException {
		WVSConfigurationTemplate template = WVSConfigurationTemplate.newWVSConfigurationTemplate();
		template.setConfigurationType(name);
		template.setContainerReference(containerRef);
		return (WVSConfigurationTemplate) PersistenceHelper.manager.store(template);
	}

	/** Removes every configuration file of the template. */
	public static void deleteContent(WVSConfigurationTemplate template) throws WTException, PropertyVetoException {
		// Only secondary content is deleted; the template's primary content is left.
		for (QueryResult qr = ContentHelper.service.getContentsByRole(template, ContentRoleType.SECONDARY); qr.hasMoreElements();) {
			ContentServerHelper.service.deleteContent(template, (ContentItem) qr.nextElement());
		}
	}

	/**
	 * Adds the file to the template. A file of the same name already there is replaced when
	 * replaceExisting, else kept (and the new one is not added).
	 */
	public static void addFile(WVSConfigurationTemplate template, String path, boolean replaceExisting)
			throws WTException, PropertyVetoException, IOException {
		// Files are matched by last path segment only, so two files with one name from different
		// folders collide.
		String fileName = new File(path).getName();
		for (QueryResult qr = ContentHelper.service.getContentsByRole(template, ContentRoleType.SECONDARY); qr.hasMoreElements();) {
			ContentItem item = (ContentItem) qr.nextElement();
			// Only application data items carry a file name. When replacing, every same-named item
			// is deleted before the upload.
			if (item instanceof ApplicationData && fileName.equals(((ApplicationData) item).getFileName())) {
				if (!replaceExisting) {
					logger.info("Configuration template " + template.getConfigurationType() + " already holds " + fileName + "; kept");
					return;
				}
				ContentServerHelper.service.deleteContent(template, item);
			}
		}
		ApplicationData data = ApplicationData.newApplicationData(template);
		data.setRole(ContentRoleType.SECONDARY);
		data.setFileName(fileName);
		// Reads the file at path and attaches it to the template as secondary content.
		ContentServerHelper.service.updateContent(template, data, path);
	}
}
