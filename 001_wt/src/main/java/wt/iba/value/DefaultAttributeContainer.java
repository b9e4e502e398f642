/*
 * Keeps attribute values grouped by definition and records pending work in each value's state
 * rather than by taking entries out. Readers skip DELETED values. getDirtyAttributeValues collects
 * every value whose state is not UNCHANGED, and isContainerDirty only checks whether that array is
 * non-empty. addAttributeValue files a value under its definition and marks an unchanged one
 * CHANGED. The delete methods only set DELETED, while purgeValue really takes a value out of its
 * list. Constraint groups and a constraint parameter are held alongside with plain accessors.
 */
package wt.iba.value;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import wt.iba.constraint.IBAConstraintException;
import wt.iba.definition.litedefinition.AttributeDefDefaultView;
import wt.iba.value.litevalue.AbstractValueView;
import wt.util.WTPropertyVetoException;

/**
 * The attribute values of an IBA holder, by attribute definition. A value added or deleted here
 * is dirty (its state is not UNCHANGED) until the holder is saved; a purged value is dropped.
 */
public class DefaultAttributeContainer extends AttributeContainer {
    static final long serialVersionUID = 1L;

    /**
     * Keys keep first-insertion order, so definitions and values come back in the order their
     * definitions were first added; lookups use the definition's equals and hashCode. No method
     * here removes a key.
     */
    private final Map<AttributeDefDefaultView, List<AbstractValueView>> values = new LinkedHashMap<AttributeDefDefaultView, List<AbstractValueView>>();
    private Vector constraintGroups = new Vector();
    private Object constraintParameter;

    public AttributeDefDefaultView[] getAttributeDefinitions() {
        // A definition is still listed after all its values are deleted or purged, because its key
        // stays in the map.
        return values.keySet().toArray(new AttributeDefDefaultView[0]);
    }

    /** The values that are not deleted. */
    public AbstractValueView[] getAttributeValues() {
        List<AbstractValueView> all = new ArrayList<AbstractValueView>();
        for (List<AbstractValueView> list : values.values())
            for (AbstractValueView value : list)
                if (value.getState() != AbstractValueView.DELETED)
                    all.add(value);
        return all.toArray(new AbstractValueView[0]);
    }

    public AbstractValueView[] getAttributeValues(AttributeDefDefaultView definition) {
        List<AbstractValueView> found = new ArrayList<AbstractValueView>();
        // A definition with no entry gives an empty array, not null.
        List<AbstractValueView> list = values.get(definition);
        if (list != null)
            for (AbstractValueView value : list)
                if (value.getState() != AbstractValueView.DELETED)
                    found.add(value);
        return found.toArray(new AbstractValueView[0]);
    }

    /** The values added, changed or deleted since the container was read. */
    public AbstractValueView[] getDirtyAttributeValues() {
        List<AbstractValueView> dirty = new ArrayList<AbstractValueView>();
        for (List<AbstractValueView> list : values.values())
            for (AbstractValueView value : list)
                if (value.getState() != AbstractValueView.UNCHANGED)
                    dirty.add(value);
        return dirty.toArray(new AbstractValueView[0]);
    }

    /** Whether values were added, changed or deleted since the container was read. */
    public boolean isContainerDirty() {
        return getDirtyAttributeValues().length > 0;
    }

    public void addAttributeValue(AbstractValueView value) throws IBAConstraintException {
        // The definition is the map key, so a value without one is rejected before anything is
        // stored.
        if (value.getDefinition() == null)
            throw new IBAConstraintException("An attribute value must have a definition");
        List<AbstractValueView> list = values.get(value.getDefinition());
        if (list == null)
            values.put(value.getDefinition(), list = new ArrayList<AbstractValueView>());
        // Only an UNCHANGED value is moved to CHANGED; any other state is kept. Adding the same
        // object twice lists it twice, since the list is not checked for it.
        if (value.getState() == AbstractValueView.UNCHANGED)
            value.setState(AbstractValueView.CHANGED);
        list.add(value);
    }

    /** Marks the value deleted. */
    public void deleteAttributeValue(AbstractValueView value) throws IBAConstraintException {
        // Only the value's state is set; the value stays in its list, and a value never added here
        // is marked all the same.
        value.setState(AbstractValueView.DELETED);
    }

    /** Marks the values of the definition deleted. */
    public void deleteAttributeValues(AttributeDefDefaultView definition) {
        List<AbstractValueView> list = values.get(definition);
        if (list != null)
            for (AbstractValueView value : list)
                value.setState(AbstractValueView.DELETED);
    }

    /** Drops the value from the container, without marking it deleted. */
    public void purgeValue(AbstractValueView value) {
        // Matches by identity (==), not equals, and takes out every occurrence of that object; a
        // value whose definition has no entry is ignored. The definition's key stays even when its
        // list ends up empty.
        List<AbstractValueView> list = values.get(value.getDefinition());
        if (list == null)
            return;
        for (Iterator<AbstractValueView> i = list.iterator(); i.hasNext();)
            if (i.next() == value)
                i.remove();
    }

    public Vector getConstraintGroups() {
        return constraintGroups;
    }

    public void setConstraintGroups(Vector constraintGroups) throws WTPropertyVetoException {
        // Keeps the given vector itself, so later changes the caller makes to it are seen here.
        this.constraintGroups = constraintGroups;
    }

    public Object getConstraintParameter() {
        return constraintParameter;
    }

    public void setConstraintParameter(Object constraintParameter) throws WTPropertyVetoException {
        this.constraintParameter = constraintParameter;
    }
}
