/*
 * Deletes the saved criteria of report templates as those templates are deleted, and stores new
 * named criteria for a template. registerListeners must be called with the manager service before
 * any deletes are caught. The listener then runs before each delete: it keeps only the report
 * templates among the deleted objects, expands them to their criteria links, gathers all linked
 * criteria into one list and deletes that list in a single call. createReportCriteria builds a
 * criteria object from the template and the session user and saves it.
 */
package wt.query.template;

import java.util.HashMap;
import java.util.Iterator;

import wt.events.KeyedEvent;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceManagerEvent;
import wt.fc.PersistenceServerHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTList;
import wt.org.WTPrincipalReference;
import wt.services.ManagerService;
import wt.services.ServiceEventListenerAdapter;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * Saves the criteria of report templates, and deletes them with their template.
 */
public class ReportCriteriaHelper {

	private static final String LISTENER_NAME = ReportCriteriaHelper.class.getName();

	/** Deletes the saved criteria of the report templates that are being deleted. */
	private static final ServiceEventListenerAdapter DELETE_LISTENER = new ServiceEventListenerAdapter(LISTENER_NAME) {
		public void notifyVetoableMultiObjectEvent(Object event) throws Exception {
			if (event instanceof KeyedEvent) {
				// Keeps only the ReportTemplate objects from the deleted batch, so deleting other
				// kinds of objects never touches criteria.
				WTCollection templates = ((WTCollection) ((KeyedEvent) event).getEventTarget()).subCollection(ReportTemplate.class);
				if (templates.size() > 0) {
					// The map is keyed by template and holds a WTList of criteria for each, as the
					// cast when it is read shows.
					WTKeyedMap links = PersistenceServerHelper.expand(templates, CriteriaReportTemplateForeignKeyLink.CRITERIA_ROLE,
							CriteriaReportTemplateForeignKeyLink.class, true);
					WTArrayList criteria = new WTArrayList();
					// A template with no criteria adds nothing, so the list can stay empty even
					// when templates were found.
					if (links != null)
						for (Iterator i = links.values().iterator(); i.hasNext(); ) {
							criteria.addAll((WTList) i.next());
						}
					// The delete is skipped when no template had any criteria.
					if (criteria.size() > 0) {
						PersistenceHelper.manager.delete(criteria);
					}
				}
			}
		}
	};

	public static void registerListeners(ManagerService manager) {
		// Subscribes to the pre-delete event, so the criteria are removed before their templates
		// are.
		manager.addEventListener(DELETE_LISTENER, PersistenceManagerEvent.generateEventKey("PRE_DELETE"));
	}

	/**
	 * Only static members are used, so no instance is made.
	 */
	private ReportCriteriaHelper() {
	}

	/**
	 * Stores named criteria of the report template, in the template's container, as saved by
	 * the session's user.
	 */
	public static ReportCriteria createReportCriteria(ObjectReference reportTemplateRef, String name, String description,
			HashMap criteria) throws WTException, WTPropertyVetoException {
		ReportCriteria result = ReportCriteria.newReportCriteria();
		result.setName(name);
		result.setDescription(description);
		result.setCriteria(criteria);
		result.setReportTemplateReference(reportTemplateRef);
		// getObject loads the template, and a reference to any other class fails the cast; the
		// criteria are stored in the same container as the template.
		result.setContainerReference(((ReportTemplate) reportTemplateRef.getObject()).getContainerReference());
		// The session's principal is recorded as the modifier.
		result.setModifier(WTPrincipalReference.newWTPrincipalReference(SessionHelper.manager.getPrincipal()));
		// The object that save returns is handed back instead of the unsaved one.
		return (ReportCriteria) PersistenceHelper.manager.save(result);
	}
}
