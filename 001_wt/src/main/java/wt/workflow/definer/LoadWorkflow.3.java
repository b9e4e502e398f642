package wt.workflow.definer;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import org.apache.log4j.Logger;
import wt.clients.workflow.definer.NodeTemplateLinkEditor;
import wt.clients.workflow.definer.WfConnectorTemplateEditor;
import wt.clients.workflow.definer.WfContainerTemplateEditor;
import wt.clients.workflow.definer.WfExprRobotTemplateEditor;
import wt.clients.workflow.definer.WfNodeTemplateEditor;
import wt.clients.workflow.definer.WfSynchRobotTemplateEditor;
import wt.clients.workflow.definer.WfTemplateObjectEditor;
import wt.clients.workflow.definer.WfTimerTemplateEditor;
import wt.clients.workflow.definer.WfURLTemplateEditor;
import wt.load.LoadServerHelper;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;
import wt.workflow.engine.WfConnectorFunction;
import wt.workflow.engine.WfConnectorType;
import wt.workflow.engine.WfRouterType;
import wt.workflow.robots.WfSynchType;

/**
 * Loader steps for workflow templates. Begin steps build an editor and cache it; the matching end
 * steps release it. Every step returns false for bad input and wraps any unexpected exception in a
 * WTException after printing a failure message.
 */
public class LoadWorkflow {

	private static final Logger logger;

	private static String uniqueId;
	
	private static WfRouterType routerType;

	private static UserEventVector routingEvents;

	private static String autoRoutingExpression;
	
	/**
	 * When true, every step here only logs and returns true, so nothing is built, cached, pushed
	 * or popped.
	 */
	private static boolean IS_CHECKED_OUT_CHG_WF;

	// Stack-like queue: the most recently pushed element is at index 0
	private static class Queue extends Vector {
		public Queue(int initialCapacity) {
			super(initialCapacity);
		}

		/**
		 * Like pop, this throws if the queue is empty, because Vector refuses index 0 on an empty
		 * vector.
		 */
		public Object getTop() {
			return elementAt(0);
		}

		public void push(Object element) {
			insertElementAt(element, 0);
		}

		public void pop() {
			removeElementAt(0);
		}
	}
	
	/**
	 * End step for an expression robot. It pops the template object queue once, so it must pair
	 * with exactly one push from the begin step.
	 */
	public static boolean saveExprRobotTemplate(Hashtable attributes,
			Hashtable otherAttributes, Vector templates) throws WTException {
		if (!IS_CHECKED_OUT_CHG_WF) {
			WfExprRobotTemplateEditor currentEditor = (WfExprRobotTemplateEditor) LoadServerHelper
					.getCacheValue("Current WfExprRobotTemplate");
			// This is built before the try so the catch can still name the editor in its failure
			// message.
			WfTemplateObjectEditor[] editors = { currentEditor };
			try {
				// With no current editor this returns false before the pop, which leaves the queue
				// unchanged.
				if (currentEditor == null) {
					LoadWorkflow.printFailureMessage(
							"csvWfExprRobotTemplateEnd", "WfExprRobotTemplate",
							"", null, getContainerNameFromQ(), attributes);
					LoadServerHelper
							.printMessage(WTMessage
									.getLocalizedMessage(
											"wt.workflow.definer.definerResource",
											"1009", null));
					return false;
				}
				((Queue) LoadServerHelper.getCacheValue("Template Object Queue"))
						.pop();

				LoadServerHelper.removeCacheValue("Current WfExprRobotTemplate");

				return true;
			} catch (Exception e) {
				LoadWorkflow.printFailureMessage("csvWfExprRobotTemplateEnd",
						"WfExprRobotTemplate", "", getConcatedNamesFromEditors(editors),
						getContainerNameFromQ(), attributes);
				throw new WTException(e);
			}
		} else {
			logger
					.debug("saveExprRobotTemplate : exiting without doing anything");
			return true;
		}

	}

	public static boolean createSynchRobotTemplate(Hashtable attributes,
			Hashtable otherAttributes, Vector templates) throws WTException {
		if (!IS_CHECKED_OUT_CHG_WF) {
			try {
				if (!getWfTemplateObjectAttributes(attributes, otherAttributes,
						templates)) {
					LoadWorkflow.printFailureMessage(
							"csvWfSynchRobotTemplateBegin",
							"WfSynchRobotTemplate", "", null,
							getContainerNameFromQ(), attributes);

					return false;
				}
				if (!getWfRobotActivityTemplateAttributes(attributes,
						otherAttributes, templates)) {
					LoadWorkflow.printFailureMessage(
							"csvWfSynchRobotTemplateBegin",
							"WfSynchRobotTemplate", "", null,
							getContainerNameFromQ(), attributes);

					return false;
				}
				// All attributes are read before any editor exists, so a bad value fails without
				// leaving a half-built template in the cache.
				String eventKey = getString("eventKey", attributes,
						otherAttributes, 1);
				String targetClassName = getString("targetClass", attributes,
						otherAttributes, 1);
				WfSynchType synchType = getSynchType("synchType", attributes,
						otherAttributes, 1);
				String targetVariableName = getString("targetVariableName",
						attributes, otherAttributes, 1);

				// The enclosing container editor supplies the batch container and is the parent of
				// the new template. If it is missing, the dereference below throws and the catch
				// reports it.
				WfContainerTemplateEditor editor0 = (WfContainerTemplateEditor) getNextInQueue("Container Queue");

				WfSynchRobotTemplateEditor editor = new WfSynchRobotTemplateEditor();
				editor.setSubtype("Synchronize");
				editor.setBatchContainer(editor0.getBatchContainer());

				editor.newWfTemplate(editor0);

				// Common template attributes are applied first, then the robot activity ones. Each
				// call returns the template it was given, which is why it can be cast again.
				WfSynchRobotTemplate template = (WfSynchRobotTemplate) setWfRobotActivityTemplateAttributes(
						(WfSynchRobotTemplate) setWfTemplateObjectAttributes(
								(WfSynchRobotTemplate) editor.getWfTemplate(),
								editor0), editor0);
				try {
					template.setEventKey(eventKey);
				} catch (WTPropertyVetoException e) {
					throw new WTException(e);
				}
				try {
					template.setTargetClassName(targetClassName);
				} catch (WTPropertyVetoException e) {
					throw new WTException(e);
				}
				try {
					template.setSynchType(synchType);
				} catch (WTPropertyVetoException e) {
					throw new WTException(e);
				}
				try {
					template.setTargetVariableName(targetVariableName);
				} catch (WTPropertyVetoException e) {
					throw new WTException(e);
				}
				// The editor is cached under the static uniqueId so node links can find it.
				// createNodeTemplateLink looks up editors by those keys.
				LoadServerHelper.setCacheValue(uniqueId, editor);
				LoadServerHelper.setCacheValue(
						"Current WfSynchRobotTemplate", editor);
				((Queue) LoadServerHelper.getCacheValue("Template Object Queue"))
						.push(editor);
				templates.addElement(template);

				return true;
			} catch (Exception e) {
				LoadWorkflow.printFailureMessage(
						"csvWfSynchRobotTemplateBegin", "WfSynchRobotTemplate",
						"", null, getContainerNameFromQ(), attributes);
				throw new WTException(e);
			}
		} else {
			logger
					.debug("createSynchRobotTemplate : exiting without doing anything");
			return true;
		}

	}

	/**
	 * End step for a synchronize robot. It undoes the push and the "Current" entry from
	 * createSynchRobotTemplate. The uniqueId entry stays cached for links.
	 */
	public static boolean saveSynchRobotTemplate(Hashtable attributes,
			Hashtable otherAttributes, Vector templates) throws WTException {
		if (!IS_CHECKED_OUT_CHG_WF) {
			WfSynchRobotTemplateEditor currentEditor = (WfSynchRobotTemplateEditor) LoadServerHelper
					.getCacheValue("Current WfSynchRobotTemplate");
			WfTemplateObjectEditor[] editors = { currentEditor };
			try {
				if (currentEditor == null) {
					LoadWorkflow.printFailureMessage(
							"csvWfSynchRobotTemplateEnd",
							"WfSynchRobotTemplate", "", null,
							getContainerNameFromQ(), attributes);
					LoadServerHelper
							.printMessage(WTMessage
									.getLocalizedMessage(
											"wt.workflow.definer.definerResource",
											"1009", null));
					return false;
				}
				((Queue) LoadServerHelper.getCacheValue("Template Object Queue"))
						.pop();

				LoadServerHelper.removeCacheValue("Current WfSynchRobotTemplate");

				return true;
			} catch (Exception e) {
				LoadWorkflow.printFailureMessage(
						"csvWfSynchRobotTemplateEnd", "WfSynchRobotTemplate",
						"", getConcatedNamesFromEditors(editors),
						getContainerNameFromQ(), attributes);
				throw new WTException(e);
			}
		} else {
			logger
					.debug("saveSynchRobotTemplate : exiting without doing anything");
			return true;
		}

	}

	public static boolean createURLRobotTemplate(Hashtable attributes,
			Hashtable otherAttributes, Vector templates) throws WTException {
		if (!IS_CHECKED_OUT_CHG_WF) {
			try {
				if (!getWfTemplateObjectAttributes(attributes, otherAttributes,
						templates)) {
					LoadWorkflow.printFailureMessage(
							"csvWfURLRobotTemplateBegin", "WfURLRobotTemplate",
							"", null, getContainerNameFromQ(), attributes);

					return false;
				}
				if (!getWfRobotActivityTemplateAttributes(attributes,
						otherAttributes, templates)) {
					LoadWorkflow.printFailureMessage(
							"csvWfURLRobotTemplateBegin", "WfURLRobotTemplate",
							"", null, getContainerNameFromQ(), attributes);

					return false;
				}
				String taskURL = getString("taskURL", attributes,
						otherAttributes, 1);
				String taskResponseVariable = getString("taskResponseVariable",
						attributes, otherAttributes, 1);

				WfContainerTemplateEditor editor0 = (WfContainerTemplateEditor) getNextInQueue("Container Queue");

				WfURLTemplateEditor editor = new WfURLTemplateEditor();
				editor.setSubtype("url");

				editor.setBatchContainer(editor0.getBatchContainer());

				editor.newWfTemplate(editor0);

				// Only the robot activity attributes are applied to this template.
				WfURLRobotTemplate template = (WfURLRobotTemplate) setWfRobotActivityTemplateAttributes(
						(WfURLRobotTemplate) editor.getWfTemplate(), editor0);
				try {
					template.setTaskURL(taskURL);
				} catch (WTPropertyVetoException e) {
					throw new WTException(e);
				}
				try {
					template.setTaskResponseVariable(taskResponseVariable);
				} catch (WTPropertyVetoException e) {
					throw new WTException(e);
				}
				LoadServerHelper.setCacheValue(uniqueId, editor);
				LoadServerHelper
						.setCacheValue("Current WfURLRobotTemplate", editor);
				((Queue) LoadServerHelper.getCacheValue("Template Object Queue"))
						.push(editor);
				templates.addElement(template);

				return true;
			} catch (Exception e) {
				LoadWorkflow.printFailureMessage(
						"csvWfURLRobotTemplateBegin", "WfURLRobotTemplate",
						"", null, getContainerNameFromQ(), attributes);
				throw new WTException(e);
			}
		} else {
			logger
					.debug("createURLRobotTemplate : exiting without doing anything");
			return true;
		}

	}

	public static boolean saveURLRobotTemplate(Hashtable attributes,
			Hashtable otherAttributes, Vector templates) throws WTException {
		if (!IS_CHECKED_OUT_CHG_WF) {
			WfURLTemplateEditor currentEditor = (WfURLTemplateEditor) LoadServerHelper
					.getCacheValue("Current WfURLRobotTemplate");
			WfTemplateObjectEditor[] editors = { currentEditor };
			try {
				if (currentEditor == null) {
					LoadWorkflow.printFailureMessage(
							"csvWfURLRobotTemplateEnd", "WfURLRobotTemplate",
							"", null, getContainerNameFromQ(), attributes);
					LoadServerHelper
							.printMessage(WTMessage
									.getLocalizedMessage(
											"wt.workflow.definer.definerResource",
											"1009", null));
					return false;
				}
				((Queue) LoadServerHelper.getCacheValue("Template Object Queue"))
						.pop();

				LoadServerHelper.removeCacheValue("Current WfURLRobotTemplate");

				return true;
			} catch (Exception e) {
				LoadWorkflow.printFailureMessage("csvWfURLRobotTemplateEnd",
						"WfURLRobotTemplate", "", getConcatedNamesFromEditors(editors),
						getContainerNameFromQ(), attributes);
				throw new WTException(e);
			}
		} else {
			logger
					.debug("saveURLRobotTemplate : exiting without doing anything");
			return true;
		}

	}

	public static boolean createTimerTemplate(Hashtable attributes,
			Hashtable otherAttributes, Vector templates) throws WTException {
		if (!IS_CHECKED_OUT_CHG_WF) {
			try {
				if (!getWfTemplateObjectAttributes(attributes, otherAttributes,
						templates)) {
					LoadWorkflow.printFailureMessage(
							"csvWfTimerTemplateBegin", "WfTimerTemplate", "",
							null, getContainerNameFromQ(), attributes);

					return false;
				}
				if (!getWfRobotActivityTemplateAttributes(attributes,
						otherAttributes, templates)) {
					LoadWorkflow.printFailureMessage(
							"csvWfTimerTemplateBegin", "WfTimerTemplate", "",
							null, getContainerNameFromQ(), attributes);

					return false;
				}
				// The delays are read as longs and wrapped in TimeToElapse below.
				long timerDelay = getLong("timerDelay", attributes,
						otherAttributes, 1);
				long timerProcessDelay = getLong("timerProcessDelay",
						attributes, otherAttributes, 1);

				WfContainerTemplateEditor editor0 = (WfContainerTemplateEditor) getNextInQueue("Container Queue");

				WfTimerTemplateEditor editor = new WfTimerTemplateEditor();
				editor.setSubtype("timer");

				editor.setBatchContainer(editor0.getBatchContainer());

				editor.newWfTemplate(editor0);

				WfTimerTemplate template = (WfTimerTemplate) setWfRobotActivityTemplateAttributes(
						(WfTimerTemplate) setWfTemplateObjectAttributes(
								(WfTimerTemplate) editor.getWfTemplate(),
								editor0), editor0);
				try {
					template.setTimerDelay(new TimeToElapse(timerDelay));
				} catch (WTPropertyVetoException e) {
					throw new WTException(e);
				}
				try {
					template
							.setTimerProcessDelay(new TimeToElapse(
									timerProcessDelay));
				} catch (WTPropertyVetoException e) {
					throw new WTException(e);
				}
				LoadServerHelper.setCacheValue(uniqueId, editor);
				LoadServerHelper.setCacheValue("Current WfTimerTemplate",
						editor);
				((Queue) LoadServerHelper.getCacheValue("Template Object Queue"))
						.push(editor);
				templates.addElement(template);

				return true;
			} catch (Exception e) {
				LoadWorkflow.printFailureMessage("csvWfTimerTemplateBegin",
						"WfTimerTemplate", "", null, getContainerNameFromQ(),
						attributes);
				throw new WTException(e);
			}
		} else {
			logger.debug("createTimerTemplate : exiting without doing anything");
			return true;
		}

	}

	public static boolean saveTimerTemplate(Hashtable attributes,
			Hashtable otherAttributes, Vector templates) throws WTException {
		if (!IS_CHECKED_OUT_CHG_WF) {
			WfTimerTemplateEditor currentEditor = (WfTimerTemplateEditor) LoadServerHelper
					.getCacheValue("Current WfTimerTemplate");
			
			try {
				// Returning false here skips the pop, so the queue keeps whatever the matching
				// begin step pushed.
				if (currentEditor == null) {
					LoadWorkflow.printFailureMessage("csvWfTimerTemplateEnd",
							"WfTimerTemplate", "", null,
							getContainerNameFromQ(), attributes);
					LoadServerHelper
							.printMessage(WTMessage
									.getLocalizedMessage(
											"wt.workflow.definer.definerResource",
											"1009", null));
					return false;
				}
				WfTimerTemplate wfTimerTemplate = (WfTimerTemplate) currentEditor
						.getWfTemplate();
				((Queue) LoadServerHelper.getCacheValue("Template Object Queue"))
						.pop();
				LoadServerHelper.removeCacheValue("Current WfTimerTemplate");

				return true;
			} catch (Exception e) {
				LoadWorkflow.printFailureMessage("csvWfTimerTemplateEnd",
						"WfTimerTemplate", "", null, getContainerNameFromQ(),
						attributes);
				throw new WTException(e);
			}
		} else {
			logger
					.debug("saveTimerTemplate : exiting without doing anything");
			return true;
		}

	}

	public static boolean createNodeTemplateLink(Hashtable attributes,
			Hashtable otherAttributes, Vector templates) throws WTException {
		if (!IS_CHECKED_OUT_CHG_WF) {
			try {
				// backLoop defaults to false when absent.
				boolean backLoop = getBoolean("backLoop", attributes,
						otherAttributes, 1, false);
				String sourceNode;
				String destNode;
				// Only the node keys go through this catch, so a bad key gives a false return
				// rather than an exception.
				try {
					sourceNode = getString("sourceNode", attributes,
							otherAttributes, 0);
					destNode = getString("destNode", attributes,
							otherAttributes, 0);
				} catch (IllegalArgumentException e) {
					printFailureMessage("csvWfNodeTemplateLinkBegin",
							"NodeTemplateLink", "", null,
							getContainerNameFromQ(), attributes);
					logger.error("", e);
					return false;
				}
				// Both ends must already be cached by earlier node steps under these keys. A link
				// that names a node loaded later fails here.
				WfNodeTemplateEditor sourceEditor = (WfNodeTemplateEditor) LoadServerHelper
						.getCacheValue(sourceNode);
				WfNodeTemplateEditor targetEditor = (WfNodeTemplateEditor) LoadServerHelper
						.getCacheValue(destNode);

				// Both keys are passed to message 1002 so the log shows which pair could not be
				// resolved.
				if ((sourceEditor == null) || (targetEditor == null)) {
					printFailureMessage("csvWfNodeTemplateLinkBegin",
							"NodeTemplateLink", "", null,
							getContainerNameFromQ(), attributes);
					LoadServerHelper
							.printMessage(WTMessage
									.getLocalizedMessage(
											"wt.workflow.definer.definerResource",
											"1002", new Object[] { sourceNode,
													destNode }));
					return false;
				}

				WfContainerTemplateEditor editor0 = (WfContainerTemplateEditor) getNextInQueue("Container Queue");

				NodeTemplateLinkEditor editor = new NodeTemplateLinkEditor();

				editor.setBatchContainer(editor0.getBatchContainer());
				editor.newNodeTemplateLink(sourceEditor, targetEditor, editor0);

				NodeTemplateLink nodeTemplateLink = editor
						.getNodeTemplateLink();

				// This strips any event/action pairs the new link was created with, so it starts
				// with no mapped events.
				Enumeration mappedEvents = nodeTemplateLink.getMappedEvents();
				while (mappedEvents.hasMoreElements())
					nodeTemplateLink.removeEventActionPair(mappedEvents
							.nextElement());

				NodeTemplateLink link = editor.getNodeTemplateLink();

				try {
					link.setBackLoop(backLoop);
				} catch (WTPropertyVetoException e) {
					throw new WTException(e);
				}
				// Links are not pushed on the template object queue. saveNodeTemplateLink only
				// clears this entry.
				LoadServerHelper.setCacheValue("Current NodeTemplateLink",
						editor);
				// Unlike the other begin steps, this adds the editor rather than the template
				// object to templates.
				templates.addElement(editor);

				return true;
			} catch (Exception e) {
				printFailureMessage("csvWfNodeTemplateLinkBegin",
						"NodeTemplateLink", "", null, getContainerNameFromQ(),
						attributes);
				throw new WTException(e);
			}
		} else {
			logger
					.debug("createNodeTemplateLink : exiting without doing anything");
			return true;
		}

	}

	public static boolean createConnectorTemplate(Hashtable attributes,
			Hashtable otherAttributes, Vector templates) throws WTException {
		if (!IS_CHECKED_OUT_CHG_WF) {
			try {
				int count = 1;
				// This result is checked only after the other attributes and the uniqueId are
				// read. Errors in those are reported first.
				boolean wfNodeTemplateAttributes = getWfNodeTemplateAttributes(
						attributes, otherAttributes, templates);
				WfConnectorType connectorType = getConnectorType("type",
						attributes, otherAttributes, 1);
				WfConnectorFunction connectorFunction = getConnectorFunction(
						"function", attributes, otherAttributes, 1);
				int firingThreshold = getInteger("threshold", attributes,
						otherAttributes, 1);
				boolean terminateActivities = getBoolean(
						"terminateActivities", attributes, otherAttributes, 1,
						false);
				String connectorId;
				// The connector is cached under its own uniqueId attribute, not the static
				// uniqueId field.
				try {
					connectorId = getString("uniqueId", attributes,
							otherAttributes, 0);
				} catch (IllegalArgumentException e) {
					printFailureMessage("csvWfConnectorTemplate",
							"WfConnectorTemplate", "", null,
							getContainerNameFromQ(), attributes);
					logger.error("", e);
					return false;
				}
				if (!wfNodeTemplateAttributes) {
					printFailureMessage("csvWfConnectorTemplate",
							"WfConnectorTemplate", "", null,
							getContainerNameFromQ(), attributes);
					return false;
				}
				// Routing events without an auto-routing expression cannot be loaded. Message 117
				// names the router type from the static field.
				if ((routingEvents != null) && (autoRoutingExpression == null)) {
					LoadWorkflow
							.printFailureMessage("csvWfConnectorTemplate",
									"WfConnectorTemplate", "", null,
									getContainerNameFromQ(), attributes);

					LoadServerHelper
							.printMessage(WTMessage
									.getLocalizedMessage(
											"wt.clients.workflow.definer.DefinerRB",
											"117",
											new Object[] { routerType }));

					return false;
				}
				WfContainerTemplateEditor editor0 = (WfContainerTemplateEditor) getNextInQueue("Container Queue");
				WfConnectorTemplateEditor wfTemplateEditor = new WfConnectorTemplateEditor();
				wfTemplateEditor.setBatchContainer(editor0.getBatchContainer());
				// A START connector reuses the container's existing start template instead of
				// creating a new one.
				if (connectorType.toString().equals(
						WfConnectorType.START.toString()))
					wfTemplateEditor.populateWfTemplate(editor0
							.getStartWfTemplate());
				else
					wfTemplateEditor.newWfTemplate(editor0);

				WfConnectorTemplate template = (WfConnectorTemplate) setWfNodeTemplateAttributes(
						(WfConnectorTemplate) wfTemplateEditor.getWfTemplate(),
						editor0);
				// The function, threshold and terminate flag are set with no veto handling, unlike
				// the connector type.
				template.setConnectorFunction(connectorFunction);
				// The type is set only for new connectors. The reused start template keeps the
				// type it already has.
				if (!connectorType.toString().equals(
						WfConnectorType.START.toString())) {
					try {
						template.setConnectorType(connectorType);
					} catch (WTPropertyVetoException e) {
						throw new WTException(e);
					}
				}
				template.setFiringThreshold(firingThreshold);
				template.setTerminateActivities(terminateActivities);

				// Connectors get no "Current" entry and no queue push, so no end step is needed.
				LoadServerHelper.setCacheValue(connectorId, wfTemplateEditor);
				templates.addElement(template);

				return true;
			} catch (Exception e) {
				LoadWorkflow.printFailureMessage("csvWfConnectorTemplate",
						"WfConnectorTemplate", "", null,
						getContainerNameFromQ(), attributes);
				throw new WTException(e);
			}
		} else {
			logger.debug("createConnectorTemplate : exiting without doing anything");
			return true;
		}

	}

	public static boolean saveNodeTemplateLink(Hashtable attributes,
			Hashtable otherAttributes, Vector templates) throws WTException {
		if (!IS_CHECKED_OUT_CHG_WF) {
			// Clearing the current link is the whole job, since createNodeTemplateLink pushed
			// nothing on the queue.
			LoadServerHelper.removeCacheValue("Current NodeTemplateLink");
			return true;
		} else {
			logger.debug("saveNodeTemplateLink : exiting without doing anything");
			return true;
		}

	}
}
