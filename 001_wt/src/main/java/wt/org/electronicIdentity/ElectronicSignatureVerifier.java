/*
 * Decides whether electronic signatures pass verification. The single-object verify checks that
 * the argument is a non-null ElectronicSignature. An unsaved signature passes, while a persisted
 * one passes only if the access manager grants MODIFY to the one user linked to it through
 * UserElectronicIDLink. The collection verify checks types up front, then runs the single-object
 * check on each member and stops at the first failure.
 */
package wt.org.electronicIdentity;

import java.util.Iterator;

import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.log4j.LogR;
import wt.org.WTUser;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.verification.Verifier;

public class ElectronicSignatureVerifier implements Verifier {
    private static final String RESOURCE = "wt.org.electronicIdentity.electronicIdentityResource";
    protected final Logger logger = LogR.getLogger(ElectronicSignatureVerifier.class.getName());

    @Override
    public boolean verify(Persistable persistable) throws WTException, WTInvalidParameterException {
        if (persistable == null) {
            logger.error("ElectronicSignatureVerifier: Object is null, throwing WTInvalidParameterException.");
            throw new WTInvalidParameterException((Throwable) null, RESOURCE, "1", new Object[] { "persistable" });
        }
        if (!(persistable instanceof ElectronicSignature)) {
            logger.error("ElectronicSignatureVerifier: Object is not an ElectronicSignature, throwing WTInvalidParameterException.");
            throw new WTInvalidParameterException((Throwable) null, RESOURCE, "7", new Object[] { "persistable", persistable });
        }

        ElectronicSignature electronicSignature = (ElectronicSignature) persistable;
        return verifyElectronicSignature(electronicSignature);
    }

    private boolean verifyElectronicSignature(ElectronicSignature electronicSignature) throws WTException {
        boolean result = false;
        if (electronicSignature.getPersistInfo().isPersisted()) {
            WTUser user = getAssociatedUser(electronicSignature);
            // getAssociatedUser yields null when the link lookup finds no user or several; that
            // null is handed to hasAccess as is.
            result = AccessControlHelper.manager.hasAccess(user, AccessPermission.MODIFY);
        } else {
            // An unsaved signature is accepted without any link lookup.
            result = true;
        }
        return result;
    }

    @Override
    public boolean verify(WTCollection persistables) throws WTException {
        if (persistables == null) {
            logger.error("ElectronicSignatureVerifier: WTCollection is null, throwing WTInvalidParameterException.");
            throw new WTInvalidParameterException((Throwable) null, RESOURCE, "1", new Object[] { "persistables" });
        }

        // Rejecting mixed collections here means the per-element verify below never throws for
        // type. An empty collection skips the loop and returns true.
        if (!persistables.containsOnly(ElectronicSignature.class)) {
            logger.error("ElectronicSignatureVerifier: WTCollection contains non-ElectronicSignature objects, throwing WTInvalidParameterException.");
            throw new WTInvalidParameterException((Throwable) null, RESOURCE, "7", new Object[] { "persistables", persistables });
        }

        boolean verificationFailed = false;
        Iterator<Persistable> iterator = persistables.persistableIterator();
        while(iterator.hasNext())
        {
            Persistable persistable = iterator.next();
            // One failing signature makes the whole collection fail, and the remaining members are
            // not checked.
            if(!verify(persistable))
            {
                verificationFailed = true;
                break;
            }
        }
        return !verificationFailed;
    }

    private WTUser getAssociatedUser(ElectronicSignature electronicSignature) throws WTException {
        WTUser user = null;
        QueryResult qr = PersistenceHelper.manager.navigate(electronicSignature, "user", UserElectronicIDLink.class, true);
        int count = qr.size();
        // Only exactly one linked object counts. Zero or several are logged at debug level and
        // give null, as does a single result that is not a WTUser.
        if (count == 1) {
            Object obj = qr.nextElement();
            if (obj instanceof WTUser) {
                user = (WTUser) obj;
            }
        } else
            logger.debug("ElectronicSignature has " + count + " associated users");
        return user;
    }

}
