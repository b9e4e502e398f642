package wt.iba.value.service;

import wt.fc.collections.WTCollection;
import wt.util.WTException;

/**
 * The instance-based attribute value service.
 */
public interface IBAValueService {

    /** Reads the attribute containers of the IBA holders again from the datastore. */
    WTCollection refreshAttributeContainer(WTCollection holders) throws WTException, java.rmi.RemoteException;

    /**
     * Reads the attribute container of the holder again from the datastore, under the constraint
     * parameter, locale and measurement system given (null for the defaults).
     */
    wt.iba.value.IBAHolder refreshAttributeContainer(wt.iba.value.IBAHolder holder, Object constraintParameter, java.util.Locale locale, wt.units.service.MeasurementSystemDefaultView measurementSystem) throws WTException, java.rmi.RemoteException;

    /** Stores the changes of the holder's attribute container and returns the holder as stored. */
    wt.iba.value.IBAHolder updateIBAHolder(wt.iba.value.IBAHolder holder, Object constraintParameter, java.util.Locale locale, wt.units.service.MeasurementSystemDefaultView measurementSystem) throws WTException, java.rmi.RemoteException;

    /** Copies the attribute values of each source holder (value) to its target holder (key), saving the targets when asked. */
    void copyAttributes(wt.fc.collections.WTValuedMap targetToSource, boolean persist) throws WTException, java.rmi.RemoteException;

    /** Like refreshAttributeContainer, without the constraints of the attribute definitions. */
    WTCollection refreshAttributeContainerWithoutConstraints(WTCollection holders) throws WTException, java.rmi.RemoteException;
}
