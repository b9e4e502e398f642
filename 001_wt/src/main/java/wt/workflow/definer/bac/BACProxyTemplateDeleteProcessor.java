/*
 * Deletes the objects named by a federation delete request for workflow proxy templates. The
 * conflict, identity-lookup, selector and type hooks return only empty results or null, so delete
 * is the one method that acts: it locates the objects through the inherited lookup and removes
 * them in a single persistence call.
 */
package wt.workflow.definer.bac;

import com.ptc.windchill.bac.delegate.BACDeleteProcessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import wt.conflict.ConflictElement;
import wt.fc.PersistenceHelper;
import wt.fc.WTReference;
import wt.fc.collections.WTHashSet;
import wt.fedInfra.FederationActionRequest;
import wt.log4j.LogR;
import wt.rule.bac.BACOIRDeleteProcessor;
import wt.util.WTException;

public class BACProxyTemplateDeleteProcessor extends BACDeleteProcessor {

	private static final String CLASSNAME = BACOIRDeleteProcessor.class.getName();
	private static final Logger LOGGER = LogR.getLogger(CLASSNAME);

	@Override
	public List<ConflictElement> getConflictElements(FederationActionRequest request, List<Map<String, String>> idParams)
			throws WTException {
		return new ArrayList<>();
	}

	@Override
	protected Map<Object, WTReference> findByIdentityParams(List<Map<String, String>> idParams) throws WTException {
		return new HashMap<Object, WTReference>();
	}

	@Override
	public String getObjSelector() {
		return null;
	}

	@Override
	public String getObjType() {
		return null;
	}
	
	@Override
	public void delete(FederationActionRequest far, List<Map<String, String>> idParams) throws WTException {
		// The objects are located by the inherited lookup from the request and its identity
		// parameters; the map keys are only logged, and the values are the references to delete.
		Map<Object, WTReference> deleteObjects = findObjects(far, idParams);
        // A null or empty result ends the call after logging, so the persistence manager is never
        // handed an empty set.
        if (deleteObjects == null || deleteObjects.isEmpty()) {
        	LOGGER.info("No objects located found to delete");
            return;
        }
        LOGGER.info("The following objects are found for deletion" + deleteObjects.keySet());
        // All located references go into one WTHashSet, so they are deleted in a single
        // persistence call rather than one at a time.
        PersistenceHelper.manager.delete(new WTHashSet(deleteObjects.values()));
	}

}
