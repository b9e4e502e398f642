/*
 * Decides whether the current user may download content held by a Fidelity. The public hasAccess
 * finds the target among the candidate holders and passes it to the private check. That check
 * requires download access on the fidelity itself and also access granted by
 * RepresentationContentDownloadAccessDelegate on the owning MultiFidelityDerivedImage. The last
 * fidelity and image that passed both checks are kept through the inherited getCachedTargetObject
 * and setCachedTargetObject under two fixed keys. A repeated request for the same fidelity then
 * skips both checks, and another fidelity of the same image avoids reloading that image.
 */
package wt.viewmarkup;

import wt.content.ApplicationData;
import wt.content.ContentHolder;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.representation.RepresentationContentDownloadAccessDelegate;
import wt.util.WTException;
import wt.wvs.WVSContentDownloadAccessDelegate;
import wt.wvs.WVSLogger;

/**
 * Implements access checks for reading Fidelity content.
 * Downloading is only granted if the current user has access to the Fidelities related representation object.
 *
 */

public class FidelityContentDownloadAccessDelegate extends WVSContentDownloadAccessDelegate {

    private static final WVSLogger logger = WVSLogger.getLogger(FidelityContentDownloadAccessDelegate.class, "wt.wvs.content");


	public boolean hasAccess(ApplicationData applicationData, ContentHolder targetHolders[], ContentHolder targetHolder) throws WTException {
		// Defaults to denial: if targetHolder is not in targetHolders, no check runs and false is
		// returned.
		boolean bIsAccessGranted = false;
		Fidelity fidelity = null;
		for (ContentHolder holder : targetHolders) {
			// equals is called on targetHolder, so a null targetHolder throws a
			// NullPointerException; null entries in the array are only compared.
			if(targetHolder.equals(holder)) {
				// The cast expects the matched holder to be a Fidelity; any other ContentHolder
				// type throws a ClassCastException.
				fidelity = (Fidelity)holder;

				logger.debug("-----------------------------------------------------------------------");
				logger.debug("BEGIN DOWNLOAD Access check for " + fidelity);
				logger.debug("-----------------------------------------------------------------------");

				bIsAccessGranted = hasAccess(fidelity, applicationData);
				// Stops at the first match, so a holder listed twice is checked only once.
				break;
			}
		}
		return bIsAccessGranted;
	}

	/*
	 * Method for checking access for a given Fidelity containing applicationData.
	 * Access is only granted if the current user has access to the Fidelities related representation object.
	 */
	private boolean hasAccess(Fidelity targetFidelity, ApplicationData applicationData) throws WTException {
		boolean bIsAccessGranted = false;
		int cacheHit = 0;

		// This method sets both values at its end, and only after both checks pass; either may be
		// null before any success.
		ContentHolder cachedFidelity = getCachedTargetObject("WVS_FIDELITY_ACCESS_CONTENT_HOLDER");
		ContentHolder cachedMultiFidelityRep = getCachedTargetObject("WVS_MULTIFIDELITYREP_ACCESS_CONTENT_HOLDER");

		if (logger.isDebugEnabled()) {
			logger.debug("Cached fidelity=" + cachedFidelity);
			logger.debug("Cached multifidelityrep=" + cachedMultiFidelityRep);

			if (cachedFidelity != null) {
				if (((Fidelity)cachedFidelity).getMultiFidelityDerivedImageReference() == null) {
					logger.debug("Object reference to MultiFidelityDerivedImage is NULL for Fidelity: " + cachedFidelity);
				} else if (!((Fidelity)cachedFidelity).getMultiFidelityDerivedImageReference().isObjectInflated()) {
					logger.debug("Object reference to MultiFidelityDerivedImage is NOT inflated for Fidelity: " + cachedFidelity);
				}
			}
		}

		// Cache hit: the same persisted fidelity passed both checks before, so access is granted
		// without repeating them. isEquivalent compares persistent identity, not Java object
		// references.
		if (cachedFidelity != null && PersistenceHelper.isEquivalent(cachedFidelity, targetFidelity)) {
			bIsAccessGranted = true;

			if (logger.isDebugEnabled()){
				logger.debug("cachedFidelity equals _targetFidelity\n-> download access is granted for " + targetFidelity + " with no further access checks");
			}
		} else {
			// First gate is the inherited hasDownloadAccess on the fidelity itself. If it denies,
			// the representation check is skipped and false is returned.
			bIsAccessGranted = hasDownloadAccess(targetFidelity);
			if (bIsAccessGranted) {
				if (logger.isDebugEnabled()) {
					logger.debug(
						"DOWNLOAD access is granted for "+ targetFidelity + "\n -> Begin further access checks for " +
						"related representation using " + RepresentationContentDownloadAccessDelegate.class.getSimpleName());
				}
				MultiFidelityDerivedImage _multi = null;
				if (cachedMultiFidelityRep != null) {

					// The cached image is reused only when its reference equals the fidelity's
					// owner reference. For example, a second fidelity of the image that was just
					// approved reuses it, while a fidelity of a different image falls through and
					// loads its own owner.
					if (ObjectReference.newObjectReference(cachedMultiFidelityRep).equals(targetFidelity.getMultiFidelityDerivedImageReference())) {
						_multi = (MultiFidelityDerivedImage) cachedMultiFidelityRep;

						if (logger.isDebugEnabled()) {
							logger.debug("Using cached representation " + _multi);
						}
					}
				}
				if (_multi == null) {
					// Loads the owning image through the fidelity's accessor when no matching
					// cached image exists.
					_multi = targetFidelity.getMultiFidelityDerivedImage();

					if (logger.isDebugEnabled()) {
						logger.debug("Inflating representation " + _multi);
					}
				}

				RepresentationContentDownloadAccessDelegate srad = new RepresentationContentDownloadAccessDelegate();
				// Second gate: the final answer comes from the representation delegate, called on
				// the owning image with null application data.
				bIsAccessGranted = srad.hasAccess(_multi, null);
				if (bIsAccessGranted) {
					if (logger.isDebugEnabled()) {
						logger.debug("RepresentationContentDownloadAccessDelegate granted DOWNLOAD access for " + targetFidelity);
					}
					// Both keys are written only after both gates pass, so a denied request never
					// replaces the cached pair.
					setCachedTargetObject("WVS_FIDELITY_ACCESS_CONTENT_HOLDER", targetFidelity);
					setCachedTargetObject("WVS_MULTIFIDELITYREP_ACCESS_CONTENT_HOLDER", _multi);

					if (logger.isDebugEnabled()) {
						logger.debug("Access is granted, storing fidelity in the Session Context: " + targetFidelity);
					}

				} else {
					if (logger.isDebugEnabled()) {
						logger.debug("RepresentationContentDownloadAccessDelegate denied DOWNLOAD access for " + targetFidelity);
					}
				}
			}
		}
		return bIsAccessGranted;
	}
}
