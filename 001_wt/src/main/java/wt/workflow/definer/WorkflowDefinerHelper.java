/*
 * Gathers helpers for workflow template definitions: pass-through accessors for variable maps and
 * parent links, a recursive collector of the objects under a container template, a pair of escape
 * routines that flatten text on export and restore it on import, and a lookup of the process
 * template that owns a template object. The collector asks the definer service for step, connector
 * and link templates and recurses into block templates. The export and import routines work as a
 * pair, because import undoes exactly the markers that export introduces.
 */
package wt.workflow.definer;

import java.util.Enumeration;

import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTList;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class WorkflowDefinerHelper {
    public static final String LIST_DELIMITER = ";;;qqq";

    public static String getInputVariableMap(ProcessStepTemplateLink link) {
        return link.getInputVariableMap().getValue();
    }

    public static String getOutputVariableMap(ProcessStepTemplateLink link) {
        return link.getOutputVariableMap().getValue();
    }

    public static void setInputVariableMap(WfVariableMap map, String value) throws WTPropertyVetoException {
        map.setValue(value);
    }

    public static void setOutputVariableMap(WfVariableMap map, String value) throws WTPropertyVetoException {
        map.setValue(value);
    }

    public static void setParentLinkRef(WfTemplateObject templateObject, ObjectReference parentRef) {
        templateObject.setParentLinkRef(parentRef);
    }

    /**
     * Builds a flat list by walking the container's step templates in service order. Each node is
     * added first, then its process-step link if it is a WfTemplateObject, then the definition's
     * process template if it is a proxy. For a block, the block is added a second time, followed
     * by its own dependents gathered recursively. Connector templates and then link templates of
     * this container are appended last.
     */
    public static WTCollection getDependents(WfContainerTemplate containerTemplate) throws WTException {
        WTList list = new WTArrayList();
        for (Enumeration enumeration = WfDefinerHelper.service.getStepTemplates(containerTemplate, null); enumeration.hasMoreElements();) {
            WfNodeTemplate nodeTemplate = (WfNodeTemplate) enumeration.nextElement();
            list.add(nodeTemplate);
            if (nodeTemplate instanceof WfTemplateObject) {
                WfTemplateObject templateObject = (WfTemplateObject) nodeTemplate;
                list.add(WfDefinerHelper.service.getProcessStepTemplateLink(templateObject));
            }
            if (nodeTemplate instanceof WfProxyTemplate) {
                WfProcessTemplate processTemplate = (((WfProxyTemplate) nodeTemplate).getDefinition()).getProcessTemplate();
                ObjectReference objectreference = ObjectReference.newObjectReference(processTemplate);
                (new WTArrayList()).add(objectreference);
                list.add(processTemplate);
            }
            if (nodeTemplate instanceof WfBlockTemplate) {
                WfBlockTemplate blockTemplate = (WfBlockTemplate) nodeTemplate;
                ObjectReference objectreference = ObjectReference.newObjectReference(blockTemplate);
                (new WTArrayList()).add(objectreference);
                list.add(blockTemplate);
                list.addAll(getDependents(blockTemplate));
            }
        }
        for (Enumeration enumeration = WfDefinerHelper.service.getConnectorTemplates(containerTemplate); enumeration.hasMoreElements();) {
            list.add(enumeration.nextElement());
        }
        for (Enumeration enumeration = WfDefinerHelper.service.getLinkTemplates(containerTemplate); enumeration.hasMoreElements();) {
            list.add(enumeration.nextElement());
        }
        return list;
    }

    public static String replaceSpecialCharactersForExport(String input) throws WTException {
        if (input != null) {
            input = input.replaceAll("@", "\\\\@");
            input = input.replaceAll("#", "\\\\#");
            input = input.replaceAll("\r\n", "@");
            input = input.replace('\r', '@');
            input = input.replace('\n', '@');
            input = input.replace(',', '#');
        }
        return input;
    }

    public static String replaceSpecialCharactersForImport(String input) {
        if (input != null) {
            input = unmangleCharacters(input, '@', '\n');
            input = unmangleCharacters(input, '#', ',');
        }
        return input;
    }

    /**
     * Repeatedly finds the first toReplace and copies the text before it into result. A marker
     * preceded by a backslash is kept literally and the backslash is dropped. Any other marker
     * becomes replaceWith. Scanning then continues on the text after the marker. A marker at index
     * 0 is always replaced, since no earlier character exists to check.
     */
    private static String unmangleCharacters(String input, char toReplace, char replaceWith) {
        String result = "";
        while (input.indexOf(toReplace) > -1) {
            int index = input.indexOf(toReplace);
            if (index > 0) {
                if (input.charAt(index - 1) == '\\') {
                    result = result.concat(input.substring(0, index - 1) + input.charAt(index));
                } else {
                    result = result.concat(input.substring(0, index) + replaceWith);
                }
            } else {
                result = result.concat(String.valueOf(replaceWith));
            }
            if (index != input.length()) {
                input = input.substring(index + 1, input.length());
            } else {
                input = "";
            }
        }
        return result.concat(input);
    }

    /**
     * Returns the parent reference unchanged when it points at a process template. Otherwise the
     * parent is cast to a block template and a new reference to that block's parent process is
     * built. Returns null when there is no parent reference or its key is null.
     */
    public static WfContainerTemplateReference getParentProcessTemplate(WfTemplateObject input) throws WTException {
        WfContainerTemplateReference reference = input.getParentTemplate();
        if (reference != null) {
            if (!(reference.getKey() == null)) {
                Persistable obj = reference.getObject();
                if (obj instanceof WfProcessTemplate) {
                    return reference;
                } else {
                    WfBlockTemplate bt = (WfBlockTemplate) obj;
                    return WfContainerTemplateReference.newWfContainerTemplateReference((WfProcessTemplate) bt.getParentProcess());
                }
            }
        }
        return null;
    }
}
