/*
 * Keeps instance-based attribute containers only in memory. Refreshing gives a holder a new empty
 * DefaultAttributeContainer carrying the constraint parameter. Updating commits a container by
 * purging its deleted values and marking its dirty ones unchanged. Copying clones a source
 * holder's values into its target as changed values and, on request, commits each target through
 * the update. The collection methods visit only IBAHolder members and pass null constraint, locale
 * and measurement system to the single-holder methods; locale and measurement system are never
 * read.
 */
package wt.iba.value.service;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Locale;

import wt.fc.collections.WTCollection;
import wt.fc.collections.WTValuedMap;
import wt.iba.value.AttributeContainer;
import wt.iba.value.DefaultAttributeContainer;
import wt.iba.value.DefaultAttributeContainerHelper;
import wt.iba.value.IBAHolder;
import wt.iba.value.litevalue.AbstractValueView;
import wt.services.StandardManager;
import wt.units.service.MeasurementSystemDefaultView;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * The standard instance-based attribute value service. The datastore of this program keeps no
 * attribute values (it stores only the unit definitions), so a holder's container as stored is an
 * empty one; the values a container gets are kept with the holder in memory.
 */
public class StandardIBAValueService extends StandardManager implements IBAValueService, Serializable {
    static final long serialVersionUID = 1;
    private static final String CLASSNAME = StandardIBAValueService.class.getName();

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    /**
     * Runs StandardManager's initialize before handing the instance out.
     */
    public static StandardIBAValueService newStandardIBAValueService() throws WTException {
        StandardIBAValueService instance = new StandardIBAValueService();
        instance.initialize();
        return instance;
    }

    public WTCollection refreshAttributeContainer(WTCollection holders) throws WTException {
        // Holders are changed in place, and the same collection is returned.
        for (Iterator i = holders.persistableIterator(IBAHolder.class, true); i.hasNext();)
            refreshAttributeContainer((IBAHolder) i.next(), null, null, null);
        return holders;
    }

    public IBAHolder refreshAttributeContainer(IBAHolder holder, Object constraintParameter, Locale locale, MeasurementSystemDefaultView measurementSystem)
            throws WTException {
        // Any values the holder had are dropped, because the replacement container starts empty.
        DefaultAttributeContainer container = new DefaultAttributeContainer();
        try {
            container.setConstraintParameter(constraintParameter);
        }
        catch (WTPropertyVetoException e) {
            // The veto is wrapped before setAttributeContainer runs, so the holder keeps its old
            // container.
            throw new WTException(e);
        }
        holder.setAttributeContainer(container);
        return holder;
    }

    /** The deleted values leave the container and the others count as stored (unchanged). */
    public IBAHolder updateIBAHolder(IBAHolder holder, Object constraintParameter, Locale locale, MeasurementSystemDefaultView measurementSystem)
            throws WTException {
        AttributeContainer container = holder.getAttributeContainer();
        // A container of any other type is returned unchanged.
        if (container instanceof DefaultAttributeContainer) {
            DefaultAttributeContainer values = (DefaultAttributeContainer) container;
            // Purging must come first: if the dirty values were set UNCHANGED before this step,
            // the DELETED ones would no longer match and would stay in the container. The helper
            // returns the container's own objects, so purgeValue gets instances it holds.
            for (AbstractValueView value : DefaultAttributeContainerHelper.getUnclonedAttributeValuesByState(values, AbstractValueView.DELETED))
                values.purgeValue(value);
            for (AbstractValueView value : values.getDirtyAttributeValues())
                value.setState(AbstractValueView.UNCHANGED);
        }
        return holder;
    }

    public void copyAttributes(WTValuedMap targetToSource, boolean persist) throws WTException {
        for (Iterator i = targetToSource.wtKeySet().persistableIterator(IBAHolder.class, true); i.hasNext();) {
            IBAHolder target = (IBAHolder) i.next();
            IBAHolder source = (IBAHolder) targetToSource.getPersistable(target);
            // Targets with no source, or whose source has no DefaultAttributeContainer, are
            // skipped and keep their container.
            if (source == null || !(source.getAttributeContainer() instanceof DefaultAttributeContainer))
                continue;
            // A target that already has a DefaultAttributeContainer keeps its values, and the
            // copies are added beside them.
            if (!(target.getAttributeContainer() instanceof DefaultAttributeContainer))
                target.setAttributeContainer(new DefaultAttributeContainer());
            DefaultAttributeContainer targetValues = (DefaultAttributeContainer) target.getAttributeContainer();
            for (AbstractValueView value : ((DefaultAttributeContainer) source.getAttributeContainer()).getAttributeValues()) {
                // Object.clone is shallow: the copy shares its definition and object id with the
                // source value but has its own state.
                AbstractValueView copy = (AbstractValueView) value.clone();
                copy.setState(AbstractValueView.CHANGED);
                targetValues.addAttributeValue(copy);
            }
            // With persist, each target is committed as soon as its own copies are in, before the
            // next target is handled.
            if (persist)
                updateIBAHolder(target, null, null, null);
        }
    }

    public WTCollection refreshAttributeContainerWithoutConstraints(WTCollection holders) throws WTException {
        // The collection refresh already passes a null constraint parameter, so it serves for this
        // method unchanged.
        return refreshAttributeContainer(holders);
    }
}
