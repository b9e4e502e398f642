/*
 * Config spec that turns its configuration item, unit and date into an effectivity spec group,
 * whose criteria go into the query. It then reduces the matches with the latest config spec's
 * filtering.
 */
package wt.vc.config;

import wt.eff.EffConfigSpecGroup;
import wt.eff.PersistableEffConfigSpec;
import wt.effectivity.ConfigurationItem;
import wt.effectivity.ConfigurationItemReference;
import wt.effectivity.DatedEffectivity;
import wt.effectivity.WTLotEffectivity;
import wt.effectivity.WTSerialNumberedEffectivity;
import wt.fc.QueryResult;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * Selects the iterations that are effective at a date, or for a unit (serial or lot number), of
 * a configuration item; of those, the latest.
 */
public class EffectivityConfigSpec extends _EffectivityConfigSpec {

    static final long serialVersionUID = 1;

    public static EffectivityConfigSpec newEffectivityConfigSpec() throws WTException {
        return new EffectivityConfigSpec();
    }

    public ConfigurationItem getEffectiveConfigItem() {
        // A null reference yields a null item, which is then passed on as the item of each
        // effectivity spec.
        return (effectiveConfigItemRef == null) ? null : (ConfigurationItem) effectiveConfigItemRef.getObject();
    }

    public void setEffectiveConfigItem(ConfigurationItem item) throws WTException {
        effectiveConfigItemRef = (item == null) ? null : ConfigurationItemReference.newConfigurationItemReference(item);
    }

    public ConfigurationItemReference getEffectiveConfigItemRef() {
        return effectiveConfigItemRef;
    }

    public void setEffectiveConfigItemRef(ConfigurationItemReference ref) {
        effectiveConfigItemRef = ref;
    }

    public QuerySpec appendSearchCriteria(QuerySpec querySpec) throws WTException, QueryException {
        ConfigurationItem item = getEffectiveConfigItem();
        EffConfigSpecGroup group = EffConfigSpecGroup.newEffConfigSpecGroup(null, null, null);
        // With a unit set, one spec each is added for serial-numbered and for lot effectivity,
        // both with the same unit value.
        if (getEffectiveUnit() != null) {
            group.add(PersistableEffConfigSpec.newPersistableEffConfigSpec(item, WTSerialNumberedEffectivity.class, getEffectiveUnit()));
            group.add(PersistableEffConfigSpec.newPersistableEffConfigSpec(item, WTLotEffectivity.class, getEffectiveUnit()));
        }
        // Dated effectivity is added when a date is set, or when no unit is set; with neither, the
        // current time is used. For example, a unit alone gives two specs, a date alone gives one,
        // and neither gives one dated at now.
        if (getEffectiveDate() != null || getEffectiveUnit() == null)
            group.add(PersistableEffConfigSpec.newPersistableEffConfigSpec(item, DatedEffectivity.class,
                    (getEffectiveDate() == null) ? new java.sql.Timestamp(System.currentTimeMillis()) : getEffectiveDate()));
        try {
            return group.appendSearchCriteria(querySpec);
        } catch (WTPropertyVetoException e) {
            // The group's veto is wrapped so the method throws only its declared exceptions.
            throw new WTException(e);
        }
    }

    public QueryResult process(QueryResult results) throws WTException {
        return new LatestConfigSpec().process(results);
    }
}
