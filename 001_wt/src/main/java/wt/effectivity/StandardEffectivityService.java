/*
 * The standard implementation of EffectivityService. It answers getWTProductInstance by building
 * one query that joins configuration items to product instances and running it through the
 * persistence manager. newStandardEffectivityService creates the instance and initializes it
 * before returning it.
 */
package wt.effectivity;

import java.io.Serializable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.query.ClassAttribute;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.StandardManager;
import wt.util.WTException;

/**
 * The standard effectivity service: finds product instances through the persistence manager.
 */
public class StandardEffectivityService extends StandardManager implements EffectivityService, Serializable {
    static final long serialVersionUID = 1;
    private static final String CLASSNAME = StandardEffectivityService.class.getName();

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public static StandardEffectivityService newStandardEffectivityService() throws WTException {
        StandardEffectivityService instance = new StandardEffectivityService();
        instance.initialize();
        return instance;
    }

    public WTProductInstance getWTProductInstance(String configItemName, String serialNumber) throws WTException {
        QuerySpec qs = new QuerySpec();
        // appendClassList returns each class's index in the query, and the boolean chooses whether
        // that class is selected. Only WTProductInstance is selected, so each result row holds
        // just the instance.
        int item = qs.appendClassList(ConfigurationItem.class, false);
        int instance = qs.appendClassList(WTProductInstance.class, true);
        qs.appendWhere(new SearchCondition(ConfigurationItem.class, ConfigurationItem.NAME, SearchCondition.EQUAL, configItemName),
                new int[] { item });
        qs.appendAnd();
        qs.appendWhere(new SearchCondition(WTProductInstance.class, WTProductInstance.SERIAL_NUMBER, SearchCondition.EQUAL, serialNumber),
                new int[] { instance });
        qs.appendAnd();
        // This condition joins the two classes: the instance's stored configuration item id must
        // equal the item's object id, so that the name and serial number filters apply to the same
        // linked pair.
        qs.appendWhere(new SearchCondition(new ClassAttribute(WTProductInstance.class, "configItemReference.key.id"), SearchCondition.EQUAL,
                new ClassAttribute(ConfigurationItem.class, "thePersistInfo.theObjectIdentifier.id")), new int[] { instance, item });
        QueryResult qr = PersistenceHelper.manager.find(qs);
        // Each row is an Object[] of the selected classes, and with one class selected, element 0
        // is the instance. Only the first match is returned, and null is returned when nothing
        // matches.
        return qr.hasMoreElements() ? (WTProductInstance) ((Object[]) qr.nextElement())[0] : null;
    }
}
