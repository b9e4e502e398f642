/*
 * Describes one object, or a new object of a type, by keeping two views in step: values lists, for
 * each declared attribute, its value identifiers in the order they were added, and the container
 * holds the value under each identifier. Labels are kept apart in summaries. The attribute must be
 * declared with addAttribute before addValue is called for it, because addValue reads its list
 * without a null check. By contrast, put declares an unknown attribute itself, but gives it no
 * label.
 */
package com.ptc.core.meta.type.common.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.ptc.core.meta.common.AttributeIdentifier;
import com.ptc.core.meta.common.AttributeTypeIdentifier;
import com.ptc.core.meta.common.TypeIdentifier;
import com.ptc.core.meta.common.impl.WCAttributeIdentifier;
import com.ptc.core.meta.common.impl.WCTypeInstanceIdentifier;
import com.ptc.core.meta.container.common.AttributeContainer;
import com.ptc.core.meta.container.common.AttributeTypeSummary;
import com.ptc.core.meta.container.common.impl.BasicAttributeContainer;

/**
 * A type instance: the values of the requested attributes of one object (or of a new object of a
 * type), each attribute with its label, the values in a basic attribute container.
 */
public class WCTypeInstance implements DefaultTypeInstance, Serializable {
    private static final long serialVersionUID = 1;

    private final TypeIdentifier type;
    private final WCTypeInstanceIdentifier identifier;
    private final BasicAttributeContainer container = new BasicAttributeContainer();
    /**
     * A key with an empty list still counts as declared: getAttributeTypeIdentifiers returns all
     * keys, including attributes whose values were all removed.
     */
    private final Map<AttributeTypeIdentifier, List<AttributeIdentifier>> values = new LinkedHashMap<AttributeTypeIdentifier, List<AttributeIdentifier>>();
    /**
     * Only addAttribute writes here, so an attribute that only put declared has no summary, and
     * getAttributeTypeSummary returns null for it.
     */
    private final Map<AttributeTypeIdentifier, AttributeTypeSummary> summaries = new LinkedHashMap<AttributeTypeIdentifier, AttributeTypeSummary>();

    /** The identifier is null for an instance of a type that stands for no persisted object. */
    public WCTypeInstance(TypeIdentifier type, WCTypeInstanceIdentifier identifier) {
        this.type = type;
        this.identifier = identifier;
    }

    public TypeIdentifier getTypeIdentifier() {
        return type;
    }

    public WCTypeInstanceIdentifier getIdentifier() {
        return identifier;
    }

    /** Declares an attribute of the instance with its label. */
    public void addAttribute(AttributeTypeIdentifier attribute, String label) {
        summaries.put(attribute, new Summary(label));
        // Declaring an attribute again replaces its label but keeps the value identifiers it
        // already holds, because the list is created only when absent.
        if (!values.containsKey(attribute))
            values.put(attribute, new ArrayList<AttributeIdentifier>());
    }

    /** Adds a value of a declared attribute. */
    public AttributeIdentifier addValue(AttributeTypeIdentifier attribute, Object value) {
        List<AttributeIdentifier> ids = values.get(attribute);
        // The index starts at the list size and climbs while the list already contains the
        // candidate. After a put of index 2 into a list holding index 0, the size is 2, so 2 is
        // tried first and then 3.
        int index = ids.size();
        AttributeIdentifier id = new WCAttributeIdentifier(attribute, index);
        while (ids.contains(id))
            id = new WCAttributeIdentifier(attribute, ++index);
        ids.add(id);
        container.put(id, value);
        return id;
    }

    public AttributeIdentifier[] getAttributeIdentifiers() {
        List<AttributeIdentifier> all = new ArrayList<AttributeIdentifier>();
        for (List<AttributeIdentifier> ids : values.values())
            all.addAll(ids);
        return all.toArray(new AttributeIdentifier[all.size()]);
    }

    public AttributeIdentifier[] getAttributeIdentifiers(AttributeTypeIdentifier attribute) {
        List<AttributeIdentifier> ids = values.get(attribute);
        return ids == null ? new AttributeIdentifier[0] : ids.toArray(new AttributeIdentifier[ids.size()]);
    }

    public AttributeTypeIdentifier[] getAttributeTypeIdentifiers() {
        return values.keySet().toArray(new AttributeTypeIdentifier[values.size()]);
    }

    public Object get(AttributeTypeIdentifier attribute) {
        List<AttributeIdentifier> ids = values.get(attribute);
        // The first value is the one under the earliest identifier in list order, which need not
        // have the lowest index. An undeclared attribute and one with no values both give null.
        return ids == null || ids.isEmpty() ? null : container.get(ids.get(0));
    }

    public Object get(AttributeIdentifier value) {
        return container.get(value);
    }

    public void put(AttributeIdentifier value, Object object) {
        // The cast needs the identifier's definition to be an attribute type identifier.
        AttributeTypeIdentifier attribute = (AttributeTypeIdentifier) value.getDefinitionIdentifier();
        if (!values.containsKey(attribute))
            values.put(attribute, new ArrayList<AttributeIdentifier>());
        // The contains check keeps a second put under the same identifier from listing it twice,
        // so that put only replaces the value.
        if (!values.get(attribute).contains(value))
            values.get(attribute).add(value);
        container.put(value, object);
    }

    public void remove(AttributeIdentifier value) {
        List<AttributeIdentifier> ids = values.get(value.getDefinitionIdentifier());
        // The list is kept even when it becomes empty, so the attribute stays declared and keeps
        // its label.
        if (ids != null)
            ids.remove(value);
        container.remove(value);
    }

    public AttributeTypeSummary getAttributeTypeSummary(AttributeTypeIdentifier attribute) {
        return summaries.get(attribute);
    }

    public String getPersistenceIdentifier() {
        // An instance made without an identifier, for a new object, has no reference string.
        return identifier == null ? null : identifier.getReferenceString();
    }

    public AttributeContainer getAttributeContainer() {
        return container;
    }

    /**
     * This is an immutable holder for the label, and it is serializable so that the instance
     * serializes together with its summaries.
     */
    private static class Summary implements AttributeTypeSummary, Serializable {
        private static final long serialVersionUID = 1;
        private final String label;

        Summary(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }
}
