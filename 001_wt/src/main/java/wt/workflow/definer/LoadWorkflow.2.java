package wt.workflow.definer;

import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.clients.workflow.definer.WfApplRobotTemplateEditor;
import wt.clients.workflow.definer.WfBlockTemplateEditor;
import wt.clients.workflow.definer.WfContainerTemplateEditor;
import wt.clients.workflow.definer.WfExprRobotTemplateEditor;
import wt.clients.workflow.definer.WfExternalMethodTemplateEditor;
import wt.clients.workflow.definer.WfInternalMethodTemplateEditor;
import wt.clients.workflow.definer.WfProxyTemplateEditor;
import wt.clients.workflow.definer.WfTemplateObjectEditor;
import wt.fc.ObjectReference;
import wt.inf.container.WTContainerRef;
import wt.load.LoadServerHelper;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;

/**
 * Loader callbacks for workflow template rows. A create method handles a template's begin row and
 * the matching save method handles its end row. Nesting is tracked in shared Queue objects kept in
 * the LoadServerHelper cache under "Container Queue", "Template Object Queue" and "Block Template
 * Queue". All state here is static, so every row in one load shares it.
 */
public class LoadWorkflow {

    private static final Logger logger;

    private static String uniqueId;

    private static String name;

    /**
     * When true, every create and save method returns true at once and touches no cache or queue.
     * Create and save skip together, so the queues stay balanced.
     */
    private static boolean IS_CHECKED_OUT_CHG_WF;

    private static String methodName;

    /**
     * Despite the name this is a stack: push, getTop and pop all work at index 0, so the last
     * editor pushed is the first one read or removed. On an empty Queue, getTop and pop throw
     * ArrayIndexOutOfBoundsException from Vector.
     */
    private static class Queue extends Vector {

        /**
         * The length is only the initial capacity of the Vector; the Queue still starts empty and
         * grows as needed.
         */
        public Queue(final int len) {
            super(len);
        }

        public Object getTop() {
            return elementAt(0);
        }

        /**
         * Inserting at index 0 shifts every existing element up by one. After pushing A then B,
         * getTop returns B.
         */
        public void push(final Object obj) {
            insertElementAt(obj, 0);
        }

        public void pop() {
            removeElementAt(0);
        }
    }

    /**
     * Creates Wf Proxy Template.
     */
    public static boolean createProxyTemplate(final Hashtable templateInfo, final Hashtable rowValues, final Vector importedObjectVector, WTContainerRef containerRef) throws WTException {
        // Returning true here counts as success for the row even though nothing is built.
        if (IS_CHECKED_OUT_CHG_WF) {
            logger.debug("createProxyTemplate : exiting without doing anything");
            return true;
        }

        try {
            String subTemplateName = "";

            // Each validation failure reports the row and returns false. Nothing has been cached
            // or pushed yet, so the queues are unchanged.
            if (!LoadWorkflow.getWfTemplateObjectAttributes(templateInfo, rowValues, importedObjectVector)) {
                LoadWorkflow.printFailureMessage("csvWfProxyTemplateBegin", "WfProxyTemplate", "", null, LoadWorkflow.getContainerNameFromQ(), templateInfo);
                return false;
            }

            // A missing or invalid subTemplate value shows up as IllegalArgumentException from
            // getString. It is treated as a failed row, not as an exception.
            try {
                subTemplateName = LoadWorkflow.getString("subTemplate", templateInfo, rowValues, 0);
            } catch (IllegalArgumentException iaex) {
                LoadWorkflow.printFailureMessage("csvWfProxyTemplateBegin", "WfProxyTemplate", "", null, LoadWorkflow.getContainerNameFromQ(), templateInfo);
                return false;
            }

            // The container is taken from the first source that is non-null: the argument, then
            // TARGET_CONTAINER_KEY in rowValues, then the "container" column through
            // LoadServerHelper.
            if (containerRef == null) {
                containerRef = (WTContainerRef) rowValues.get("TARGET_CONTAINER_KEY");
                if (containerRef == null)
                    containerRef = LoadServerHelper.getTargetContainer(rowValues, "container");
            }

            // The sub-process is looked up by name within the resolved container, so the same name
            // in another container does not match.
            WfProcessDefinition subProcDef = WfDefinerHelper.service.getProcessDefinition(subTemplateName, containerRef);
            // The parent is whatever getNextInQueue gives for "Container Queue". Blocks push
            // themselves there, so a template created between a block's begin and end rows is
            // built under that block. A null or wrong-typed parent fails below and ends up in the
            // catch.
            WfContainerTemplateEditor parentEditor = (WfContainerTemplateEditor) LoadWorkflow.getNextInQueue("Container Queue");

            WfProxyTemplateEditor editor = new WfProxyTemplateEditor();
            editor.setSubtype("#proxy#");
            editor.setBatchContainer(parentEditor.getBatchContainer());
            editor.newWfTemplate(parentEditor);
            WfProxyTemplate proxyTemplate = (WfProxyTemplate) editor.getWfTemplate();
            // Attributes are applied after newWfTemplate, so they go onto the template that the
            // editor just created under the parent.
            proxyTemplate = (WfProxyTemplate) LoadWorkflow.setWfTemplateObjectAttributes(proxyTemplate, parentEditor);
            // assign the subtemplate
            try {
                // A veto is wrapped and rethrown. The outer catch then prints the failure message
                // and wraps it again in a WTException.
                proxyTemplate.setDefinitionReference(ObjectReference.newObjectReference(subProcDef));
            } catch (WTPropertyVetoException wtpvex) {
                throw new WTException(wtpvex);
            }

            // add proxy to cache
            LoadServerHelper.setCacheValue(LoadWorkflow.uniqueId, editor);
            // Only one proxy is "current" at a time. A second proxy begin row before the matching
            // end row replaces this slot.
            LoadServerHelper.setCacheValue("Current WfProxyTemplate", editor);

            ((Queue) LoadServerHelper.getCacheValue("Template Object Queue")).push(editor);

            // The template goes into importedObjectVector, not the editor. This happens only after
            // the editor has been cached and pushed.
            importedObjectVector.addElement(proxyTemplate);

            return true;
        } catch (Exception ex) {
            LoadWorkflow.printFailureMessage("csvWfProxyTemplateBegin", "WfProxyTemplate", "", null, LoadWorkflow.getContainerNameFromQ(), templateInfo);
            throw new WTException(ex);
        }
    }

    /**
     * Saves Wf Proxy Template.
     */
    public static boolean saveProxyTemplate(final Hashtable templateInfo, final Hashtable rowValues, final Vector importedObjectVector) throws WTException {
        // Must mirror the skip in createProxyTemplate, or pop would remove an entry that was never
        // pushed.
        if (IS_CHECKED_OUT_CHG_WF) {
            logger.debug("saveProxyTemplate : exiting without doing anything");
            return true;
        }

        // Read before the try so the catch can name the editor in its failure message.
        WfProxyTemplateEditor editor = (WfProxyTemplateEditor) LoadServerHelper.getCacheValue("Current WfProxyTemplate");
        WfTemplateObjectEditor[] editors = { editor };

        try {
            if (editor == null) {
                LoadServerHelper.printMessage(WTMessage.getLocalizedMessage("wt.workflow.definer.definerResource", "1009", null));
                return false;
            }

            // Remove this template from the Queue. Also, remove it from context.
            Queue templateObjQ = (Queue) LoadServerHelper.getCacheValue("Template Object Queue");
            // Removes whatever is at index 0 of the Template Object Queue. This is right only if
            // the proxy's editor is still on top, that is, every template pushed after it has
            // already been saved.
            templateObjQ.pop();
            // Clearing the slot makes a repeated end row hit the null branch above instead of
            // popping again.
            LoadServerHelper.removeCacheValue("Current WfProxyTemplate");
            return true;
        } catch (Exception ex) {
            LoadWorkflow.printFailureMessage("csvWfProxyTemplateEnd", "WfProxyTemplate", "", LoadWorkflow.getConcatedNamesFromEditors(editors), LoadWorkflow.getContainerNameFromQ(), templateInfo);
            throw new WTException(ex);
        }
    }

    /**
     * Creates Wf Block Template.
     */
    public static boolean createBlockTemplate(final Hashtable templateInfo, final Hashtable rowValues, final Vector importedObjectVector) throws WTException {
        if (IS_CHECKED_OUT_CHG_WF) {
            logger.debug("createBlockTemplate : exiting without doing anything");
            return true;
        }

        try {

            if (!LoadWorkflow.getWfTemplateObjectAttributes(templateInfo, rowValues, importedObjectVector)) {
                LoadWorkflow.printFailureMessage("csvWfBlockTemplateBegin", "WfBlockTemplate", "", null, LoadWorkflow.getContainerNameFromQ(), templateInfo);
                return false;
            }

            // Unlike the other templates, a block is pushed onto three stacks below. Because it
            // goes onto "Container Queue", later templates take it as their parent until
            // saveBlockTemplate pops it.
            WfContainerTemplateEditor parentEditor = (WfContainerTemplateEditor) LoadWorkflow.getNextInQueue("Container Queue");
            WfBlockTemplateEditor editor = new WfBlockTemplateEditor();
            editor.setSubtype("#block#");
            editor.setBatchContainer(parentEditor.getBatchContainer());
            editor.newWfTemplate(parentEditor);
            WfBlockTemplate blockTemplate = (WfBlockTemplate) editor.getWfTemplate();
            blockTemplate = (WfBlockTemplate) LoadWorkflow.setWfTemplateObjectAttributes(blockTemplate, parentEditor);

            // add block to cache
            LoadServerHelper.setCacheValue(LoadWorkflow.uniqueId, editor);

            // push this block to Block Queue, Parent Queue and Template Object Queue
            ((Queue) LoadServerHelper.getCacheValue("Block Template Queue")).push(editor);
            ((Queue) LoadServerHelper.getCacheValue("Container Queue")).push(editor);
            ((Queue) LoadServerHelper.getCacheValue("Template Object Queue")).push(editor);

            // All three pushes happen before this line. An exception in any earlier step leaves no
            // half-registered block on the stacks.
            importedObjectVector.addElement(blockTemplate);

            return true;
        } catch (Exception ex) {
            LoadWorkflow.printFailureMessage("csvWfBlockTemplateBegin", "WfBlockTemplate", "", null, LoadWorkflow.getContainerNameFromQ(), templateInfo);
            throw new WTException(ex);
        }
    }

    /**
     * Saves Wf Block Template.
     */
    public static boolean saveBlockTemplate(final Hashtable templateInfo, final Hashtable rowValues, final Vector importedObjectVector) throws WTException {
        if (IS_CHECKED_OUT_CHG_WF) {
            logger.debug("saveBlockTemplate : exiting without doing anything");
            return true;
        }

        // Blocks have no "Current" cache slot. The block being closed is found through "Block
        // Template Queue", so nested blocks close innermost first.
        WfBlockTemplateEditor editor = (WfBlockTemplateEditor) LoadWorkflow.getNextInQueue("Block Template Queue");
        WfTemplateObjectEditor[] editors = { editor };
        try {
            // With no open block nothing is popped, so the three queues stay in step.
            if (editor == null) {
                LoadWorkflow.printFailureMessage("csvWfBlockTemplateEnd", "WfBlockTemplate", "", null, LoadWorkflow.getConcatedNamesFromEditors(editors), templateInfo);
                LoadServerHelper.printMessage(WTMessage.getLocalizedMessage("wt.workflow.definer.definerResource", "1009", null));
                return false;
            }

            ((Queue) LoadServerHelper.getCacheValue("Container Queue")).pop(); // remove the Block from Parent Queue
            ((Queue) LoadServerHelper.getCacheValue("Template Object Queue")).pop();
            ((Queue) LoadServerHelper.getCacheValue("Block Template Queue")).pop();

            // All three pops have run, so the block is no longer a parent for later rows.
            return true;
        } catch (Exception ex) {
            LoadWorkflow.printFailureMessage("csvWfBlockTemplateEnd", "WfBlockTemplate", "", null, LoadWorkflow.getConcatedNamesFromEditors(editors), templateInfo);
            throw new WTException(ex);
        }

    }

    /**
     * Creates ExternalMethod Template.
     */
    public static boolean createExternalMethodTemplate(final Hashtable templateInfo, final Hashtable rowValues, final Vector importedObjectVector) throws WTException {

        if (IS_CHECKED_OUT_CHG_WF) {
            logger.debug("createExternalMethodTemplate : exiting without doing anything");
            return true;
        }

        try {

            if (!LoadWorkflow.getWfTemplateObjectAttributes(templateInfo, rowValues, importedObjectVector)) {
                LoadWorkflow.printFailureMessage("csvWfExternalMethodTemplateBegin", "WfExternalMethodTemplate", "", null, LoadWorkflow.getContainerNameFromQ(), templateInfo);
                return false;
            }

            // The robot-activity and invoked-method checks run only after the template-object
            // check passes. The first failure stops the row.
            if (!LoadWorkflow.getWfRobotActivityTemplateAttributes(templateInfo, rowValues, importedObjectVector)) {
                LoadWorkflow.printFailureMessage("csvWfExternalMethodTemplateBegin", "WfExternalMethodTemplate", "", null, LoadWorkflow.getContainerNameFromQ(), templateInfo);
                return false;
            }

            if (!LoadWorkflow.getWfInvokedMethodTemplateAttributes(templateInfo, rowValues, importedObjectVector)) {
                LoadWorkflow.printFailureMessage("csvWfExternalMethodTemplateBegin", "WfExternalMethodTemplate", "", null, LoadWorkflow.getContainerNameFromQ(), templateInfo);
                return false;
            }

            WfContainerTemplateEditor parentEditor = (WfContainerTemplateEditor) LoadWorkflow.getNextInQueue("Container Queue");
            WfExternalMethodTemplateEditor editor = new WfExternalMethodTemplateEditor();
            editor.setSubtype("externalMethod");
            editor.setBatchContainer(parentEditor.getBatchContainer());
            editor.newWfTemplate(parentEditor);
            WfExternalMethodTemplate extMethodTemplate = (WfExternalMethodTemplate) editor.getWfTemplate();
            extMethodTemplate = (WfExternalMethodTemplate) LoadWorkflow.setWfTemplateObjectAttributes(extMethodTemplate, parentEditor);
            extMethodTemplate = (WfExternalMethodTemplate) LoadWorkflow.setWfRobotActivityTemplateAttributes(extMethodTemplate, parentEditor);
            // Each setter returns the template, and the result is reassigned, so the next setter
            // works on what the previous one returned.
            extMethodTemplate = (WfExternalMethodTemplate) LoadWorkflow.setWfInvokedMethodTemplateAttributes(extMethodTemplate, parentEditor);

            // add ext method to cache
            LoadServerHelper.setCacheValue(LoadWorkflow.uniqueId, editor);
            // One slot per template type. saveExternalMethodTemplate reads it and then clears it.
            LoadServerHelper.setCacheValue("Current WfExternalMethodTemplate", editor);

            // push this ext method to Template Object Queue
            ((Queue) LoadServerHelper.getCacheValue("Template Object Queue")).push(editor);

            importedObjectVector.addElement(extMethodTemplate);

            return true;
        } catch (Exception ex) {
            LoadWorkflow.printFailureMessage("csvWfExternalMethodTemplateBegin", "WfExternalMethodTemplate", "", null, LoadWorkflow.getContainerNameFromQ(), templateInfo);
            throw new WTException(ex);
        }
    }

    /**
     * Saves ExternalMethod Template.
     */
    public static boolean saveExternalMethodTemplate(final Hashtable templateInfo, final Hashtable rowValues, final Vector importedObjectVector) throws WTException {
        if (IS_CHECKED_OUT_CHG_WF) {
            logger.debug("saveExternalMethodTemplate : exiting without doing anything");
            return true;
        }

        // Looked up by the Current key rather than from the queue top. The pop below still removes
        // index 0 of the Template Object Queue.
        WfExternalMethodTemplateEditor editor = (WfExternalMethodTemplateEditor) LoadServerHelper.getCacheValue("Current WfExternalMethodTemplate");
        WfTemplateObjectEditor[] editors = { editor };
        try {
            if (editor == null) {
                LoadWorkflow.printFailureMessage("csvWfExternalMethodTemplateEnd", "WfExternalMethodTemplate", "", null, LoadWorkflow.getContainerNameFromQ(), templateInfo);
                LoadServerHelper.printMessage(WTMessage.getLocalizedMessage("wt.workflow.definer.definerResource", "1009", null));
                return false;
            }

            // Remove this template from the Queue. Also, remove it from context.
            Queue templateObjQ = (Queue) LoadServerHelper.getCacheValue("Template Object Queue");
            templateObjQ.pop();
            LoadServerHelper.removeCacheValue("Current WfExternalMethodTemplate");
            return true;

        } catch (Exception ex) {
            LoadWorkflow.printFailureMessage("csvWfExternalMethodTemplateEnd", "WfExternalMethodTemplate", "", LoadWorkflow.getConcatedNamesFromEditors(editors), LoadWorkflow.getContainerNameFromQ(), templateInfo);
            throw new WTException(ex);
        }

    }

    /**
     * Creates Internal Method Template.
     */
    public static boolean createInternalMethodTemplate(final Hashtable templateInfo, final Hashtable rowValues, final Vector importedObjectVector) throws WTException {
        if (IS_CHECKED_OUT_CHG_WF) {
            logger.debug("createInternalMethodTemplate : exiting without doing anything");
            return true;
        }

        try {

            if (!LoadWorkflow.getWfTemplateObjectAttributes(templateInfo, rowValues, importedObjectVector)) {
                LoadWorkflow.printFailureMessage("csvWfInternalMethodTemplateBegin", "WfInternalMethodTemplate", "", null, LoadWorkflow.getContainerNameFromQ(), templateInfo);
                return false;
            }

            if (!LoadWorkflow.getWfRobotActivityTemplateAttributes(templateInfo, rowValues, importedObjectVector)) {
                LoadWorkflow.printFailureMessage("csvWfInternalMethodTemplateBegin", "WfInternalMethodTemplate", "", null, LoadWorkflow.getContainerNameFromQ(), templateInfo);
                return false;
            }

            if (!LoadWorkflow.getWfInvokedMethodTemplateAttributes(templateInfo, rowValues, importedObjectVector)) {
                LoadWorkflow.printFailureMessage("csvWfInternalMethodTemplateBegin", "WfInternalMethodTemplate", "", null, LoadWorkflow.getContainerNameFromQ(), templateInfo);
                return false;
            }

            WfContainerTemplateEditor parentEditor = (WfContainerTemplateEditor) LoadWorkflow.getNextInQueue("Container Queue");
            WfInternalMethodTemplateEditor editor = new WfInternalMethodTemplateEditor();

            // Only this editor type is given the parent's container reference before the subtype
            // and template are set.
            editor.setContainerRef(parentEditor.getContainerRef());

            // sendNotification gets its own subtype; other internal methods are robots
            if (LoadWorkflow.methodName.equals("sendNotification")) {
                editor.setSubtype("sendNotification");
            } else
                editor.setSubtype("Robot");

            editor.setBatchContainer(parentEditor.getBatchContainer());
            editor.newWfTemplate(parentEditor);
            // A name is applied only when one is set. Otherwise the name the editor gave during
            // newWfTemplate stays.
            if (LoadWorkflow.name != null)
                editor.setName(LoadWorkflow.name);
            WfInternalMethodTemplate intMethodTemplate = (WfInternalMethodTemplate) editor.getWfTemplate();
            intMethodTemplate = (WfInternalMethodTemplate) LoadWorkflow.setWfTemplateObjectAttributes(intMethodTemplate, parentEditor);
            intMethodTemplate = (WfInternalMethodTemplate) LoadWorkflow.setWfRobotActivityTemplateAttributes(intMethodTemplate, parentEditor);
            intMethodTemplate = (WfInternalMethodTemplate) LoadWorkflow.setWfInvokedMethodTemplateAttributes(intMethodTemplate, parentEditor);

            // add int method to cache
            LoadServerHelper.setCacheValue(LoadWorkflow.uniqueId, editor);
            LoadServerHelper.setCacheValue("Current WfInternalMethodTemplate", editor);

            // push this int method to Template Object Queue
            ((Queue) LoadServerHelper.getCacheValue("Template Object Queue")).push(editor);

            importedObjectVector.addElement(intMethodTemplate);

            return true;
        } catch (Exception ex) {
            LoadWorkflow.printFailureMessage("csvWfInternalMethodTemplateBegin", "WfInternalMethodTemplate", "", null, LoadWorkflow.getContainerNameFromQ(), templateInfo);
            throw new WTException(ex);
        }

    }

    /**
     * Saves Internal Method Template.
     */
    public static boolean saveInternalMethodTemplate(final Hashtable templateInfo, final Hashtable rowValues, final Vector importedObjectVector) throws WTException {
        if (IS_CHECKED_OUT_CHG_WF) {

            logger.debug("saveInternalMethodTemplate : exiting without doing anything");
            return true;
        }

        // Must be the editor stored by createInternalMethodTemplate. With no matching begin row
        // the slot is null and the row fails without popping.
        WfInternalMethodTemplateEditor editor = (WfInternalMethodTemplateEditor) LoadServerHelper.getCacheValue("Current WfInternalMethodTemplate");
        WfTemplateObjectEditor[] editors = { editor };
        try {

            if (editor == null) {
                LoadWorkflow.printFailureMessage("csvWfInternalMethodTemplateEnd", "WfInternalMethodTemplate", "", null, LoadWorkflow.getContainerNameFromQ(), templateInfo);
                LoadServerHelper.printMessage(WTMessage.getLocalizedMessage("wt.workflow.definer.definerResource", "1009", null));
                return false;
            }

            // Remove this template from the Queue. Also, remove it from context.
            Queue templateObjQ = (Queue) LoadServerHelper.getCacheValue("Template Object Queue");
            templateObjQ.pop();
            LoadServerHelper.removeCacheValue("Current WfInternalMethodTemplate");

            return true;

        } catch (Exception ex) {
            LoadWorkflow.printFailureMessage("csvWfInternalMethodTemplateEnd", "WfInternalMethodTemplate", "", LoadWorkflow.getConcatedNamesFromEditors(editors), LoadWorkflow.getContainerNameFromQ(), templateInfo);
            throw new WTException(ex);
        }

    }

    /**
     * Creates ApplRobot Template.
     */
    public static boolean createApplRobotTemplate(final Hashtable templateInfo, final Hashtable rowValues, final Vector importedObjectVector) throws WTException {
        if (IS_CHECKED_OUT_CHG_WF) {
            logger.debug("createApplRobotTemplate : exiting without doing anything");
            return true;
        }

        try {
            if (!LoadWorkflow.getWfTemplateObjectAttributes(templateInfo, rowValues, importedObjectVector))
                return false;

            if (!LoadWorkflow.getWfRobotActivityTemplateAttributes(templateInfo, rowValues, importedObjectVector)) {
                LoadWorkflow.printFailureMessage("csvWfApplRobotTemplateBegin", "WfApplRobotTemplate", "", null, LoadWorkflow.getContainerNameFromQ(), templateInfo);
                return false;
            }

            // Read before any editor is created, so a bad value here fails the row with no cache
            // or queue change.
            String command = LoadWorkflow.getString("command", templateInfo, rowValues, 1);
            // The last argument is the default, so a row without "synchronous" gives an
            // asynchronous robot.
            boolean sync = LoadWorkflow.getBoolean("synchronous", templateInfo, rowValues, 1, false);

            WfContainerTemplateEditor parentEditor = (WfContainerTemplateEditor) LoadWorkflow.getNextInQueue("Container Queue");
            WfApplRobotTemplateEditor editor = new WfApplRobotTemplateEditor();
            editor.setSubtype("Application");
            editor.setBatchContainer(parentEditor.getBatchContainer());
            editor.newWfTemplate(parentEditor);
            WfApplRobotTemplate applRobotTemplate = (WfApplRobotTemplate) editor.getWfTemplate();
            applRobotTemplate = (WfApplRobotTemplate) LoadWorkflow.setWfTemplateObjectAttributes(applRobotTemplate, parentEditor);
            applRobotTemplate = (WfApplRobotTemplate) LoadWorkflow.setWfRobotActivityTemplateAttributes(applRobotTemplate, parentEditor);
            // assign the Command
            try {
                // A veto on either value is only logged. The robot is still cached, pushed and
                // returned as a success, keeping whatever command line and synchronous setting it
                // had before the veto.
                applRobotTemplate.setCommandLine(command);
                applRobotTemplate.setSynchronous(sync);
            } catch (WTPropertyVetoException wtpvex) {
                LoadWorkflow.printFailureMessage("csvWfApplRobotTemplateBegin", "WfApplRobotTemplate", "", null, LoadWorkflow.getContainerNameFromQ(), templateInfo);
                logger.error("", wtpvex);
            }

            // add applRobot to cache
            LoadServerHelper.setCacheValue(LoadWorkflow.uniqueId, editor);
            // One slot per template type. saveApplRobotTemplate reads it and then clears it.
            LoadServerHelper.setCacheValue("Current WfApplRobotTemplate", editor);

            // push this applRobot to Template Object Queue
            ((Queue) LoadServerHelper.getCacheValue("Template Object Queue")).push(editor);

            importedObjectVector.addElement(applRobotTemplate);

            return true;
        } catch (Exception ex) {
            LoadWorkflow.printFailureMessage("csvWfApplRobotTemplateBegin", "WfApplRobotTemplate", "", null, LoadWorkflow.getContainerNameFromQ(), templateInfo);
            throw new WTException(ex);
        }
    }

    /**
     * Saves ApplRobot Template.
     */
    public static boolean saveApplRobotTemplate(final Hashtable templateInfo, final Hashtable rowValues, final Vector importedObjectVector) throws WTException {
        if (IS_CHECKED_OUT_CHG_WF) {
            logger.debug("saveApplRobotTemplate : exiting without doing anything");
            return true;
        }

        // With no matching begin row this is null. The row then fails without touching the
        // Template Object Queue.
        WfApplRobotTemplateEditor editor = (WfApplRobotTemplateEditor) LoadServerHelper.getCacheValue("Current WfApplRobotTemplate");
        WfTemplateObjectEditor[] editors = { editor };
        try {
            if (editor == null) {
                LoadWorkflow.printFailureMessage("csvWfApplRobotTemplateEnd", "WfApplRobotTemplate", "", null, LoadWorkflow.getContainerNameFromQ(), templateInfo);
                LoadServerHelper.printMessage(WTMessage.getLocalizedMessage("wt.workflow.definer.definerResource", "1009", null));
                return false;
            }

            // Remove this template from the Queue. Also, remove it from context.
            Queue templateObjQ = (Queue) LoadServerHelper.getCacheValue("Template Object Queue");
            templateObjQ.pop();
            LoadServerHelper.removeCacheValue("Current WfApplRobotTemplate");
            return true;
        } catch (Exception ex) {
            LoadWorkflow.printFailureMessage("csvWfApplRobotTemplateEnd", "WfApplRobotTemplate", "", LoadWorkflow.getConcatedNamesFromEditors(editors), LoadWorkflow.getContainerNameFromQ(), templateInfo);
            throw new WTException(ex);
        }
    }

    /**
     * Creates ExprRobot Template.
     */

    public static boolean createExprRobotTemplate(final Hashtable templateInfo, final Hashtable rowValues, final Vector importedObjectVector) throws WTException {
        if (IS_CHECKED_OUT_CHG_WF) {
            logger.debug("createExprRobotTemplate : exiting without doing anything");
            return true;
        }

        try {
            if (!LoadWorkflow.getWfTemplateObjectAttributes(templateInfo, rowValues, importedObjectVector)) {
                LoadWorkflow.printFailureMessage("csvWfExprRobotTemplateBegin", "WfExprRobotTemplate", "", null, LoadWorkflow.getContainerNameFromQ(), templateInfo);
                return false;
            }
            if (!LoadWorkflow.getWfRobotActivityTemplateAttributes(templateInfo, rowValues, importedObjectVector)) {
                LoadWorkflow.printFailureMessage("csvWfExprRobotTemplateBegin", "WfExprRobotTemplate", "", null, LoadWorkflow.getContainerNameFromQ(), templateInfo);
                return false;
            }

            // Takes the same parent as the other templates. An expression robot never goes onto
            // "Container Queue" itself, so it cannot be a parent.
            WfContainerTemplateEditor parentEditor = (WfContainerTemplateEditor) LoadWorkflow.getNextInQueue("Container Queue");
            WfExprRobotTemplateEditor editor = new WfExprRobotTemplateEditor();
            editor.setSubtype("Expression");
            editor.setBatchContainer(parentEditor.getBatchContainer());
            editor.newWfTemplate(parentEditor);
            WfExprRobotTemplate exprRobotTemplate = (WfExprRobotTemplate) editor.getWfTemplate();
            exprRobotTemplate = (WfExprRobotTemplate) LoadWorkflow.setWfTemplateObjectAttributes(exprRobotTemplate, parentEditor);
            exprRobotTemplate = (WfExprRobotTemplate) LoadWorkflow.setWfRobotActivityTemplateAttributes(exprRobotTemplate, parentEditor);
            // add exprRobot to cache
            LoadServerHelper.setCacheValue(LoadWorkflow.uniqueId, editor);
            // Stored for the matching save step, which is expected to pop the Template Object
            // Queue and clear this key.
            LoadServerHelper.setCacheValue("Current WfExprRobotTemplate", editor);
            // push this exprRobot to Template Object Queue
            ((Queue) LoadServerHelper.getCacheValue("Template Object Queue")).push(editor);
            importedObjectVector.addElement(exprRobotTemplate);

            return true;
        } catch (Exception ex) {
            LoadWorkflow.printFailureMessage("csvWfExprRobotTemplateBegin", "WfExprRobotTemplate", "", null, LoadWorkflow.getContainerNameFromQ(), templateInfo);
            throw new WTException(ex);
        }
    }

} // end of class LoadWorkflow
