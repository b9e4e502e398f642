/*
 * Exports and imports the variable list of a workflow template object's context signature as
 * WfVariable elements under a WfVariableInfo tag, and checks those elements for conflicts during a
 * BAC import. exportAttribute writes each variable except "self": its flags, destination, display
 * names flattened into one string, permission bits and a default value, with principal defaults
 * delegated to the principal-reference handler. importAttribute reads the same tags back, rebuilds
 * WfVariableInfo objects and stores each on the template's context signature. The display-name
 * format written on export is parsed back by constructDisplayNameMap, so the separator and
 * key:value layout must change on both sides together. checkConflictForAttributeBatch sends BAC
 * imports to a check that each variable's type class loads and that its principal, Role, ActorRole
 * or State default resolves, recording conflicts on the importer.
 */
package wt.workflow.definer.forattributes;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import wt.facade.ixb.IxbElement;
import wt.inf.container.WTContainerRef;
import wt.ixb.bac.BACIXBHelper;
import wt.ixb.conflictFramework.conflictResolution.IXBConflictType;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.ElementImporter;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.publicforhandlers.imp.IXBImpConflict;
import wt.lifecycle.State;
import wt.log4j.LogR;
import wt.org.WTPrincipalReference;
import wt.org.ixb.handlers.forattributes.ExpImpForWTPrincipalReferenceAttr;
import wt.project.ActorRole;
import wt.project.Role;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.workflow.definer.LoadWorkflow;
import wt.workflow.definer.PermissionSet;
import wt.workflow.definer.ProcessDataInfo;
import wt.workflow.definer.ProcessStepTemplateLink;
import wt.workflow.definer.WfDefinerHelper;
import wt.workflow.definer.WfDestination;
import wt.workflow.definer.WfProxyTemplate;
import wt.workflow.definer.WfTemplateObject;
import wt.workflow.definer.WfVariableInfo;
import wt.workflow.definer.WorkflowDefinerHelper;
import wt.workflow.handlers.forclasses.WorkflowIXHelper;

/**
 * The ExpImpForWfVariableAttr class defines how to export and import the
 * variable list of a workflow template object. <BR>
 * Principal default values are delegated to
 * ExpImpForWTPrincipalReferenceAttr.
 */
@ExportableType(handlerType = "Attribute", className = ProcessDataInfo.class, rootTag = "WfVariableInfo")
public class ExpImpForWfVariableAttr extends _ExpImpForWfVariableAttr
{
	/**
	 * Shared by all instances; debug messages in export and the BAC check are built only when
	 * isDebugEnabled is true.
	 */
	private static final Logger logger = LogR.getLogger(ExpImpForWfVariableAttr.class.getName());

	/*
	 * {@inheritDoc}
	 */
	public void exportAttribute(Object obj, IxbElement parentElement, Exporter exporter) throws WTException
	{
		logger.info("ExpImpForWfVariable - Start");
		// Every variable is nested under this one element, which uses the same tag from getRootTag
		// that importAttribute and the BAC check look up.
		IxbElement lclParentElement = parentElement.addElement(getRootTag());

		final WfTemplateObject wfTemplateObject = (WfTemplateObject) obj;

		ProcessStepTemplateLink stepLink = WfDefinerHelper.service.getProcessStepTemplateLink(wfTemplateObject);
		if (stepLink != null)
		{
			stepLink.getInputVariableMap();
			stepLink.getOutputVariableMap();
		}

		// Elements are written in the order of this enumeration.
		Enumeration varInfoEnum = wfTemplateObject.getContextSignature().getVariableEnum();
		boolean isDebugEnabled = logger.isDebugEnabled();
		while (varInfoEnum.hasMoreElements())
		{
			WfVariableInfo wfVariableInfo = (WfVariableInfo) varInfoEnum.nextElement();
			// do not do when name is "self"
			if (wfVariableInfo.getName().equals("self"))
			{
				// The export carries no element for "self", so importing this data never adds or
				// replaces a "self" variable.
				continue;
			}

			IxbElement wfVariableElement = lclParentElement.addElement("WfVariable");

			boolean isPrincipal = false;
			// Stays empty when there is no default; a WTPrincipalReference variable whose default
			// is null is therefore exported with isPrincipal false and an empty defaultValue.
			String defaultValue = "";
			if (wfVariableInfo.getDefaultValue() != null)
			{
				// Dispatches on the exact type-name string; any type not named here falls to the
				// final plain toString branch.
				if (wfVariableInfo.getTypeName().equals("wt.project.Role"))
					defaultValue = ((Role) wfVariableInfo.getDefaultValue()).toString();
				else if (wfVariableInfo.getTypeName().equals("wt.org.WTPrincipalReference"))
				{
					// The principal is not turned into a string; it is written below through
					// ExpImpForWTPrincipalReferenceAttr as a nested element.
					isPrincipal = true;
				}
				// handle actor role
				else if (wfVariableInfo.getTypeName().equals("wt.project.ActorRole"))
					defaultValue = ((ActorRole) wfVariableInfo.getDefaultValue()).toString();
				// handle string, URL ,instructions, due date, assignee notification
				else if (wfVariableInfo.getTypeName().equals("java.lang.String") ||
						wfVariableInfo.getTypeName().equals("java.net.URL") ||
						wfVariableInfo.getTypeName().equals("wt.workflow.engine.WfAssigneeNotification") ||
						wfVariableInfo.getTypeName().equals("wt.workflow.engine.WfDueDate") ||
						wfVariableInfo.getTypeName().equals("wt.workflow.engine.WfInstruction"))
					defaultValue = WorkflowDefinerHelper
							.replaceSpecialCharactersForExport(wfVariableInfo.getDefaultValue().toString());
				else
					defaultValue = wfVariableInfo.getDefaultValue().toString();
			}
			if (isDebugEnabled)
			{
				logger.debug(">>>ExpImpForWfVariableAttr:: defaultValue = " + defaultValue);
			}
			wfVariableElement.addValue("name", wfVariableInfo.getName());
			wfVariableElement.addValue("typeName", wfVariableInfo.getTypeName());
			wfVariableElement.addValue("required", wfVariableInfo.isRequired());
			wfVariableElement.addValue("visible", wfVariableInfo.isVisible());
			wfVariableElement.addValue("mutable", wfVariableInfo.isMutable());
			wfVariableElement.addValue("resetable", wfVariableInfo.isResetable());
			// getDestination() is dereferenced, so every exported variable needs a destination;
			// import restores it with WfDestination.toWfDestination.
			wfVariableElement.addValue("destination", wfVariableInfo.getDestination().toString());
			HashMap displayNameMap = wfVariableInfo.getDisplayNameMap();
			// Entries become key:value joined by ;;;qqq in HashMap iteration order, e.g. {en=Name,
			// de=Titel} gives en:Name;;;qqqde:Titel; values are escaped with
			// replaceSpecialCharactersForExport, keys are not.
			String displayNames = "";
			if (displayNameMap != null)
			{
				for (Iterator iter = displayNameMap.entrySet().iterator(); iter.hasNext();)
				{
					Map.Entry entry = (Map.Entry) iter.next();
					String key = (String) entry.getKey();
					String value = (String) entry.getValue();
					value = WorkflowDefinerHelper.replaceSpecialCharactersForExport(value);
					// The separator goes only between entries, so one entry has none and a null or
					// empty map yields an empty string.
					String seperator = (displayNames.length() != 0) ? ";;;qqq" : "";
					displayNames += seperator + key + ":" + value;
				}
			}
			wfVariableElement.addValue("displayNameMap", displayNames);
			// Tells importAttribute whether to read a nested WTPrincipalReference element or a
			// defaultValue tag; exactly one of the two is written.
			wfVariableElement.addValue("isPrincipal", isPrincipal);
			if (isPrincipal)
			{
				IxbHndHelper.exportAttribute(ExpImpForWTPrincipalReferenceAttr.class,
						(WTPrincipalReference) wfVariableInfo.getDefaultValue(), wfVariableElement, exporter);
			}
			else
			{
				wfVariableElement.addValue("defaultValue", defaultValue);
			}
			// A null permission list is written as 0, which import maps back to the no-argument
			// PermissionSet.
			wfVariableElement.addValue("permissionList", (wfVariableInfo.getPermissionList() != null) ? wfVariableInfo.getPermissionList().longValue()
					: 0l);
			wfVariableElement.addValue("readOnly", wfVariableInfo.isReadOnly());
		}
		logger.info("ExpImpForWfVariable - End");
	}

	/*
	 * {@inheritDoc}
	 */
	public Object importAttribute(Object currentObj, IxbElement storeElement, Importer importer) throws WTException
	{

		WfTemplateObject wfTemplateObject = (WfTemplateObject) currentObj;
		// A proxy template may hold the variable table directly on the store element, so only for
		// WfProxyTemplate a missing WfTemplateObjectInfo falls back to storeElement.
		IxbElement lclStoreElement = storeElement.getElement("WfTemplateObjectInfo");
		if (currentObj instanceof WfProxyTemplate && lclStoreElement == null)
			lclStoreElement = storeElement;

		IxbElement tableElement = lclStoreElement.getElement(getRootTag());

		Enumeration varEnum = tableElement.getElements("WfVariable");

		while (varEnum.hasMoreElements())
		{
			IxbElement varInfoElement = (IxbElement) varEnum.nextElement();

			String name = varInfoElement.getElement("name").getValue();
			String className = varInfoElement.getElement("typeName").getValue();
			String isRequired = varInfoElement.getElement("required").getValue();
			String isVisible = varInfoElement.getElement("visible").getValue();
			String isMutable = varInfoElement.getElement("mutable").getValue();
			String isResetable = varInfoElement.getElement("resetable").getValue();
			// destination and displayNameMap are read with getValue and null-checked below, so
			// they may be absent; the other tags are dereferenced through getElement and must be
			// present.
			String destination = varInfoElement.getValue("destination");
			String displayNameMap = varInfoElement.getValue("displayNameMap");
			String isPrincipal = varInfoElement.getElement("isPrincipal").getValue();
			String defaultValue = null;
			WTPrincipalReference principalReference = null;
			// Boolean.valueOf accepts "true" in any letter case; any other text means a plain
			// defaultValue tag is read instead.
			if (Boolean.valueOf(isPrincipal))
			{
				IxbElement wtPrincipalStoreElement = varInfoElement.getElement("WTPrincipalReference");
				principalReference = (WTPrincipalReference) IxbHndHelper.importAttribute(ExpImpForWTPrincipalReferenceAttr.class, wfTemplateObject,
						wtPrincipalStoreElement, importer);
			}
			else
			{
				defaultValue = varInfoElement.getElement("defaultValue").getValue();
			}
			// Long.valueOf throws NumberFormatException unless the text is a decimal long; export
			// always writes a long here.
			Long permissionList = Long.valueOf(varInfoElement.getElement("permissionList").getValue());
			String readOnly = varInfoElement.getElement("readOnly").getValue();

			WfVariableInfo wfVariableInfo = WfVariableInfo.newWfVariableInfo();
			wfVariableInfo.setName(name);
			wfVariableInfo.setTypeName(className);
			wfVariableInfo.setRequired(Boolean.valueOf(isRequired));
			wfVariableInfo.setVisible(Boolean.valueOf(isVisible));
			wfVariableInfo.setMutable(Boolean.valueOf(isMutable));
			wfVariableInfo.setResetable(Boolean.valueOf(isResetable));
			if (destination != null)
			{
				wfVariableInfo.setDestination(WfDestination.toWfDestination(destination));
			}
			if (displayNameMap != null)
			{
				// constructDisplayNameMap returns null for the empty string export writes when
				// there are no display names.
				wfVariableInfo.setDisplayNameMap(constructDisplayNameMap(displayNameMap));
			}
			// A principal default is set only for the WTPrincipalReference type with a resolved
			// reference; otherwise defaultValue, possibly null, is converted by
			// LoadWorkflow.deriveDefaultVariableValue according to className.
			if (className.equals("wt.org.WTPrincipalReference") && principalReference != null)
			{
				wfVariableInfo.setDefaultValue(principalReference);
			}
			else
			{
				try
				{
					wfVariableInfo.setDefaultValue(LoadWorkflow.deriveDefaultVariableValue(defaultValue, className));
				}
				catch (WTException wte)
				{
					// Logs the conversion failure and rethrows it unchanged, which ends the loop
					// so no later variables of this element are imported.
					logger.error("", wte);
					throw wte;
				}
			}
			PermissionSet permissionSet = new PermissionSet();
			// 0 is the export marker for no permission list; any other value, e.g. 5, becomes new
			// PermissionSet(5).
			if (permissionList.longValue() != 0l)
				permissionSet = new PermissionSet(permissionList.longValue());
			wfVariableInfo.setPermissionList(permissionSet);
			wfVariableInfo.setReadOnly(Boolean.valueOf(readOnly));

			// Each variable is stored as soon as it is built, so a failure on a later one leaves
			// the earlier ones already on the signature.
			wfTemplateObject.getContextSignature().addOrReplaceVariableInfo(wfVariableInfo);
		}
		// Returns the object passed in, now carrying the imported variables.
		return wfTemplateObject;
	}

	/**
	 * Shared by export, import and the BAC check; changing it stops this handler from finding data
	 * written under the old tag.
	 */
	protected String getRootTag()
	{
		return "WfVariableInfo";
	}

	/**
	 * Override the same method in AttributeExporterImporterTemplate.
	 */
	public void checkConflictForAttributeBatch(List<IxbHndHelper.ElementObjectPair> elementObjectList, Importer importer,
			ElementImporter eImporter) throws WTException
	{
		// BAC imports get the variable-specific checks below; all other imports keep the inherited
		// conflict checking.
		if (BACIXBHelper.isBAC(importer))
		{
			checkConflictForAttributeBatchForBAC(elementObjectList, importer, eImporter);
		}
		else
		{

			super.checkConflictForAttributeBatch(elementObjectList, importer, eImporter);
		}
	}

	/**
	 * Checks for conflicts in the importing attribute.
	 */
	public void checkConflictForAttributeBatchForBAC(List<IxbHndHelper.ElementObjectPair> elementObjectList, Importer importer,
			ElementImporter eImporter) throws WTException
	{
		// A null list is treated as empty.
		int size = elementObjectList == null ? 0 : elementObjectList.size();
		for (int i = 0; i < size; i++)
		{
			IxbHndHelper.ElementObjectPair variableObjectPair = elementObjectList.get(i);
			IxbElement variableStoreElement = variableObjectPair.element;
			// The container is used only for the principal conflict check and debug output.
			WTContainerRef variableContainerRef = WorkflowIXHelper.readContainerPath(variableStoreElement);
			if (logger.isDebugEnabled())
			{
				logger.debug(" container of the Variable " + variableContainerRef);
			}
			IxbElement wftemplateElement = WorkflowIXHelper.getWorkflowTemplateElement(variableStoreElement);
			// As in importAttribute, a WfProxyTemplate element with no enclosing template element
			// is itself used as the element conflicts are recorded against.
			if (variableStoreElement != null && variableStoreElement.getTag().equals("WfProxyTemplate") && wftemplateElement == null)
			{
				wftemplateElement = variableStoreElement;
			}
			IxbElement wfTemplateObectInfo = variableStoreElement.getElement("WfTemplateObjectInfo");
			String wfTemplateIdentity = WorkflowIXHelper.getWorkflowTemplateIdentity(variableStoreElement);
			// Holds the name value under WfTemplateObjectInfo and is passed as the name argument
			// of the conflict messages and the role check.
			String variableName = wfTemplateObectInfo.getElement("name").getValue();
			IxbElement tableElement = wfTemplateObectInfo.getElement(getRootTag());
			if (tableElement != null)
			{
				Enumeration varEnum = tableElement.getElements("WfVariable");
				while (varEnum.hasMoreElements())
				{
					IxbElement varInfoElement = (IxbElement) varEnum.nextElement();
					String className = varInfoElement.getElement("typeName").getValue();
					// Stays null when the tag is absent, as for principal variables, and the Role,
					// ActorRole and State checks then do nothing.
					String defaultVal = null;
					if (varInfoElement.getElement("defaultValue") != null)
					{
						defaultVal = varInfoElement.getElement("defaultValue").getValue();
					}
					String isPrincipal = varInfoElement.getElement("isPrincipal").getValue();

					boolean classDoesNotExists = false;
					Class clz = null;
					// Names WorkflowIXHelper.isPremitive accepts are not loaded; others go through
					// Class.forName, and a failure records VARIABLE_CLASS_DOES_NOT_EXISTS with the
					// class name and variableName as message arguments.
					if (className != null && !WorkflowIXHelper.isPremitive(className))
					{
						try
						{
							clz = Class.forName(className);
						}
						catch (ClassNotFoundException cfe)
						{
							classDoesNotExists = true;
						}
						if (classDoesNotExists)
						{
							importer.generalConflictSet.addConflict(IXBConflictType.VARIABLE_CLASS_DOES_NOT_EXISTS, new IXBImpConflict("wt.ixb.publicforhandlers.imp.IXBImpConflictRB", "VARIABLE_CLASS_DOES_NOT_EXISTS", new Object[] {
									className, variableName }, wfTemplateIdentity, true), wftemplateElement, importer,
									null);
						}
						// The type-specific checks run only when the class loaded.
						if (clz != null)
						{
							// forPrincipal check
							if (className.equals("wt.org.WTPrincipalReference") && isPrincipal.equals("true"))
							{
								// The principal check takes a batch list, so the nested
								// WTPrincipalReference element is wrapped as a one-element pair
								// with no object.
								List variableList = new ArrayList();
								IxbElement pElement = varInfoElement.getElement("WTPrincipalReference");
								variableList.add(new IxbHndHelper.ElementObjectPair(pElement, null));
								WorkflowIXHelper.checkConflictForPrincipal(wftemplateElement, variableList, importer, wfTemplateIdentity,
										variableContainerRef);
							}
							if (className.equals("wt.project.Role") && defaultVal != null)
							{
								WorkflowIXHelper.checkRoleConflict(wftemplateElement, importer, defaultVal, variableName);
							}
							if (className.equals("wt.project.ActorRole") && defaultVal != null)
							{
								try
								{
									// The result is discarded; only a WTInvalidParameterException
									// matters, and it records ACTOR_ROLE_DOES_NOT_EXISTS against
									// the template element.
									ActorRole.toActorRole(defaultVal);

								}
								catch (WTInvalidParameterException e)
								{
									IXBImpConflict iXBImpConflict = new IXBImpConflict("wt.ixb.publicforhandlers.imp.IXBImpConflictRB",
											"ACTOR_ROLE_DOES_NOT_EXISTS", new Object[] { defaultVal, variableName },
											"WfActorRoleAssignee", defaultVal, wfTemplateIdentity, true);
									importer.generalConflictSet.addConflict(IXBConflictType.ACTOR_ROLE_DOES_NOT_EXISTS, iXBImpConflict,
											wftemplateElement, importer, null);
								}
							}
							if (className.equals("wt.lifecycle.State") && defaultVal != null)
							{
								try
								{
									// Same pattern as the actor-role check: a value State.toState
									// rejects records STATE_DOES_NOT_EXISTS.
									State.toState(defaultVal);

								}
								catch (WTInvalidParameterException e)
								{
									IXBImpConflict iXBImpConflict = new IXBImpConflict("wt.ixb.publicforhandlers.imp.IXBImpConflictRB",
											"STATE_DOES_NOT_EXISTS", new Object[] { defaultVal, variableName }, "defaultValue",
											defaultVal, wfTemplateIdentity, true);
									importer.generalConflictSet.addConflict(IXBConflictType.STATE_DOES_NOT_EXISTS, iXBImpConflict, wftemplateElement,
											importer, null);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Parses the export format: splits on ;;;qqq, then each part at its first colon only, so
	 * values may contain colons, e.g. en:A:B;;;qqqfr:C gives {en=A:B, fr=C}; values are unescaped
	 * with replaceSpecialCharactersForImport, and null or empty input returns null.
	 */
	private static HashMap constructDisplayNameMap(String str)
	{
		HashMap map = null;
		String strs[] = null;
		if (str != null && !str.equals(""))
		{
			strs = str.split(";;;qqq");
		}
		if (strs != null)
		{
			HashMap displayNameMap = new HashMap(strs.length);
			for (int i = 0; i < strs.length; i++)
			{
				String keyvalue[] = strs[i].split(":", 2);
				String key = keyvalue[0];
				String value = keyvalue[1];
				value = WorkflowDefinerHelper.replaceSpecialCharactersForImport(value);
				displayNameMap.put(key, value);
			}
			return displayNameMap;
		}
		return map;
	}
}
