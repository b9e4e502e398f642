package wt.supersede;

import wt.fc.PersistenceManagerEvent;

/**
 * The default validation of supersede links changed to join existing objects
 * ("supersedeWithExisting"): when links are modified, the same rule as for new links holds.
 */
public class SupersedeWithExistingValidationDelegate extends DefaultSupersedeValidationDelegate {

	@Override
	public void populateEventList() {
		eventList.clear();
		eventList.add(PersistenceManagerEvent.generateEventKey(PersistenceManagerEvent.PRE_MODIFY));
	}
}
