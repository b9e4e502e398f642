/*
 * Client code reaches the method server by sending each request through call. call names the
 * matching _server method of this same class and passes this instance to run it on. On the server,
 * createContentSet_server stores one externally stored item per zip under the container's inbox.
 * getRDIfAlreadyExistsAndNotImported_server finds an earlier delivery that is not yet imported,
 * matched by the delivery identifier read from the zip. The validation methods check the
 * delivery's state and the order of import. Subclasses supply creation, lookup, the inbox and the
 * kind-specific check. The server field must be set before any call.
 */
package com.ptc.windchill.rd.cli;

import java.io.File;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.ParameterizedType;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import com.ptc.windchill.classproxy.ZipChunkInfo;
import com.ptc.windchill.rd.Inbox;
import com.ptc.windchill.rd.ReceivedDelivery;
import com.ptc.windchill.rd.ReceivedDeliveryImportState;
import com.ptc.windchill.rd.exception.ReceivedDeliveryException;

import wt.content.ContentItem;
import wt.content.ExternalStoredData;
import wt.facade.cli.MethodServerAccess;
import wt.fc.ObjectNoLongerExistsException;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTArrayList;
import wt.method.RemoteAccess;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * The client side of received deliveries of one kind (T): uploads delivery zips into a
 * container's inbox, makes the deliveries from them and checks them before import. The methods
 * ending in _server run in the method server, called through the server access.
 */
public abstract class AbstractClientRecievedDelivery<T extends ReceivedDelivery> implements Serializable, RemoteAccess {

    static final long serialVersionUID = 1L;

    private static final String CLASSNAME = AbstractClientRecievedDelivery.class.getName();

    protected MethodServerAccess server;

    protected abstract T createDelivery(Inbox inbox, ContentItem contentItem) throws WTException;

    protected abstract T getDelivery(String rdNumber, String rdContainer) throws WTException;

    protected abstract WTArrayList getOlderUnImportedDeliveriesFromSameSource(T receivedDelivery) throws WTException;

    protected abstract void _validateReceivedDeliveryForImport(T delivery) throws WTException, ReceivedDeliveryException;

    protected abstract Inbox getInbox(ObjectReference objectReference) throws WTPropertyVetoException, WTException;

    public abstract T createSingleReceivedDelivery(ObjectReference oRef, ContentItem contentItem) throws WTException;

    protected abstract void waitForCompletion(T createdDelivery, boolean isSyncMode)
            throws InterruptedException, ObjectNoLongerExistsException, WTException;

    /** The class of the deliveries, T. */
    @SuppressWarnings("unchecked")
    protected Class<T> getDeliveryClass() {
        // This works only when the direct superclass of the runtime class is this class with a
        // concrete type argument. For example, a subclass declared "extends
        // AbstractClientRecievedDelivery<D>" yields D.
        return (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }

    /** Uploads the files into the inbox of the container, as items that point at them; returns the items. */
    protected Vector createContentSet(ObjectReference containerRef, String[] filePaths) throws WTException {
        // The paths are made absolute on the client, so the server receives the locations as the
        // client resolved them rather than relative names.
        String[] locations = new String[filePaths.length];
        for (int i = 0; i < filePaths.length; i++)
            locations[i] = new File(filePaths[i]).getAbsolutePath();
        // The types given are the declared parameter types of createContentSet_server.
        return (Vector) call("createContentSet_server", new Class[] { ObjectReference.class, String[].class },
                new Object[] { containerRef, locations });
    }

    public Vector createContentSet_server(ObjectReference containerRef, String[] locations) throws WTException, WTPropertyVetoException {
        Inbox inbox = getInbox(containerRef);
        Vector items = new Vector();
        for (String location : locations) {
            // Each location becomes one stored item whose holder is the inbox. The returned Vector
            // keeps the order of the locations; no locations gives an empty Vector.
            ExternalStoredData item = new ExternalStoredData();
            item.setExternalLocation(location);
            item.setContentIdentity(new File(location).getName());
            item.setHolderReference(ObjectReference.newObjectReference(inbox));
            items.add(PersistenceHelper.manager.store(item));
        }
        return items;
    }

    /**
     * The delivery made earlier from the same zip (the same delivery identifier in its manifest)
     * and not imported yet, or null.
     */
    public T getRDIfAlreadyExistsAndNotImported_server(ContentItem contentItem) throws WTException {
        // Only externally stored items carry a file location from which the zip can be read; any
        // other content gives null.
        if (!(contentItem instanceof ExternalStoredData))
            return null;
        String ufid;
        try {
            ufid = ZipChunkInfo.read(new File(((ExternalStoredData) contentItem).getExternalLocation())).getDeliveryUfid();
        }
        catch (WTException e) {
            // A WTException passes through unchanged, and any other failure to read the zip is
            // wrapped.
            throw e;
        }
        catch (Exception e) {
            throw new ReceivedDeliveryException(e);
        }
        QuerySpec qs = new QuerySpec(getDeliveryClass());
        qs.appendWhere(new SearchCondition(getDeliveryClass(), "deliveryUFID", SearchCondition.EQUAL, ufid), new int[] { 0 });
        // The query sets no order. The first match whose state is not SUCCEEDED is returned, so
        // with several such matches the choice follows the query order. FAILED and READY count as
        // not imported.
        for (QueryResult qr = PersistenceHelper.manager.find(qs); qr.hasMoreElements();) {
            T delivery = getDeliveryClass().cast(qr.nextElement());
            if (delivery.getImportStatus() != ReceivedDeliveryImportState.SUCCEEDED)
                return delivery;
        }
        return null;
    }

    /** An empty string when the delivery can be imported, else why not. */
    protected String validateReceivedDeliveryState(ObjectReference deliveryRef) throws WTException {
        return (String) call("validateReceivedDeliveryState_server", new Class[] { ObjectReference.class }, new Object[] { deliveryRef });
    }

    public String validateReceivedDeliveryState_server(ObjectReference deliveryRef) throws WTException {
        // The delivery is re-read, so the state checked is the stored one and not the copy held in
        // the reference.
        T delivery = getDeliveryClass().cast(PersistenceHelper.manager.refresh(deliveryRef.getObject()));
        ReceivedDeliveryImportState state = delivery.getImportStatus();
        // Only these three states block import; every other state, FAILED and INITIAL included,
        // yields the empty string.
        if (state == ReceivedDeliveryImportState.SUCCEEDED || state == ReceivedDeliveryImportState.IMPORTING
                || state == ReceivedDeliveryImportState.ADDITIONAL_FILE_REQUIRED)
            return "Received delivery " + delivery.getNumber() + " cannot be imported: its state is " + state;
        return "";
    }

    /**
     * Fails unless the delivery may be imported, and unless the older deliveries from its source
     * that are not imported yet are in the batch (to be imported before it).
     */
    protected void validateReceivedDeliveryForImport(ObjectReference deliveryRef, List<T> batch) throws WTException {
        // Only the numbers go to the server, and the batch is matched against the older deliveries
        // by number.
        List<String> numbers = new ArrayList<String>();
        for (T delivery : batch)
            numbers.add(delivery.getNumber());
        call("validateReceivedDeliveryForImport_server", new Class[] { ObjectReference.class, ArrayList.class },
                new Object[] { deliveryRef, numbers });
    }

    public void validateReceivedDeliveryForImport_server(ObjectReference deliveryRef, ArrayList<String> batch) throws WTException {
        T delivery = getDeliveryClass().cast(deliveryRef.getObject());
        // The subclass check runs first; if it throws, the ordering check is never reached.
        _validateReceivedDeliveryForImport(delivery);
        List<String> missing = new ArrayList<String>();
        for (Object older : getOlderUnImportedDeliveriesFromSameSource(delivery)) {
            // The list may hold references or the objects themselves, so both are handled.
            Object object = (older instanceof wt.fc.WTReference) ? ((wt.fc.WTReference) older).getObject() : older;
            String number = ((ReceivedDelivery) object).getNumber();
            // For example, if older deliveries A and B are not imported and the batch holds only
            // B, then missing is [A] and the exception is thrown.
            if (!batch.contains(number))
                missing.add(number);
        }
        if (!missing.isEmpty())
            throw new ReceivedDeliveryException("Older deliveries from the same source must be imported first: " + missing);
    }

    /**
     * The server passes back a WTException thrown by the _server method unchanged; any other
     * cause, and any RemoteException, is wrapped in a new WTException.
     */
    private Object call(String method, Class[] types, Object[] args) throws WTException {
        try {
            return server.invoke(method, getClass().getName(), this, types, args);
        }
        catch (InvocationTargetException e) {
            throw (e.getCause() instanceof WTException) ? (WTException) e.getCause() : new WTException(e.getCause());
        }
        catch (RemoteException e) {
            throw new WTException(e);
        }
    }
}
