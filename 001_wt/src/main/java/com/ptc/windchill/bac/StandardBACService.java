package com.ptc.windchill.bac;

import java.io.Serializable;
import java.util.Map;

import com.ptc.windchill.bac.delegates.BACDeleteTrackingDelegate;

import org.apache.log4j.Logger;

import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceManagerEvent;
import wt.fc.QueryResult;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.inf.container.WTContainerHelper;
import wt.log4j.LogR;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.ManagerException;
import wt.services.ServiceEventListenerAdapter;
import wt.services.StandardManager;
import wt.services.applicationcontext.ServiceNotFoundException;
import wt.services.applicationcontext.implementation.DefaultServiceProvider;
import wt.session.SessionHelper;
import wt.ufid.FederatableServerHelper;
import wt.ufid.Repository;
import wt.util.WTException;

/**
 * The BAC service. At start it listens for the removal of objects and, for each collection
 * category that has a delete tracking delegate (registered in service.properties with the category
 * as selector), stores the delete records the delegate builds, in the same transaction.
 */
public class StandardBACService extends StandardManager implements BACService, Serializable {

    static final long serialVersionUID = 1;
    private static final String CLASSNAME = StandardBACService.class.getName();
    private static final Logger logger = LogR.getLogger(CLASSNAME);

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public static StandardBACService newStandardBACService() throws WTException {
        StandardBACService instance = new StandardBACService();
        instance.initialize();
        return instance;
    }

    protected synchronized void performStartupProcess() throws ManagerException {
        super.performStartupProcess();
        getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {

            public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
                trackDeletes(event);
            }
        }, PersistenceManagerEvent.generateEventKey("PRE_REMOVE"));
    }

    /** Stores the delete records that the tracking delegates build for the event. */
    void trackDeletes(Object event) throws WTException {
        WTArrayList records = new WTArrayList();
        for (CollectionCategory category : CollectionCategory.getCollectionCategorySet()) {
            BACDeleteTrackingDelegate delegate;
            try {
                delegate = (BACDeleteTrackingDelegate) DefaultServiceProvider.getService(BACDeleteTrackingDelegate.class, category.toString());
            }
            catch (ServiceNotFoundException e) {
                continue;
            }
            Map<Persistable, BACDeleteRecord> found = delegate.getDeleteInfo(event);
            if (found != null)
                records.addAll(found.values());
        }
        if (!records.isEmpty()) {
            if (logger.isDebugEnabled())
                logger.debug("Storing " + records.size() + " BAC delete records");
            PersistenceHelper.manager.store(records);
        }
    }

    public Repository getLocalRepository() throws WTException {
        return FederatableServerHelper.getLocalRepository();
    }

    public BACTarget registerRepository(String name, BACTargetType type, String guid, String hostname) throws WTException {
        checkAuthorizationForBAC();
        if (findTarget(name) != null)
            throw new WTException(BACResource.class.getName(), BACResource.TARGET_EXISTS, new Object[] { name });
        return (BACTarget) PersistenceHelper.manager.store(BACTarget.newBACTarget(name, type, guid, hostname));
    }

    public void unRegisterRepository(String name) throws WTException {
        checkAuthorizationForBAC();
        BACTarget target = findTarget(name);
        if (target == null)
            throw new WTException(BACResource.class.getName(), BACResource.TARGET_NOT_FOUND, new Object[] { name });
        PersistenceHelper.manager.delete(target);
    }

    public WTSet getALLBACTargets() throws WTException {
        WTSet targets = new WTHashSet();
        targets.addAll(PersistenceHelper.manager.find(new QuerySpec(BACTarget.class)));
        return targets;
    }

    private BACTarget findTarget(String name) throws WTException {
        QuerySpec qs = new QuerySpec(BACTarget.class);
        qs.appendWhere(new SearchCondition(BACTarget.class, BACTarget.SYSTEM_NAME, SearchCondition.EQUAL, name), new int[] { 0 });
        QueryResult qr = PersistenceHelper.manager.find(qs);
        return qr.hasMoreElements() ? (BACTarget) qr.nextElement() : null;
    }

    public void checkAuthorizationForBAC() throws WTException {
        if (!WTContainerHelper.service.isAdministrator(WTContainerHelper.getExchangeRef(), SessionHelper.manager.getPrincipal()))
            throw new WTException(BACResource.class.getName(), BACResource.NOT_AUTHORIZED, new Object[] { SessionHelper.manager.getPrincipal().getName() });
    }
}
