package com.ptc.core.meta.common.impl;

import java.util.HashMap;
import java.util.Map;

import wt.introspection.ClassInfo;
import wt.introspection.ColumnDescriptor;
import wt.introspection.WTIntrospectionException;

/**
 * Helps to read the introspection metadata of persistable classes.
 */
public class IntrospectionHelper {

    /**
     * The column descriptors of the class's base table, keyed by attribute name (for example
     * "thePersistInfo.theObjectIdentifier.id").
     */
    public static Map<String, ColumnDescriptor> getAllColumnDescriptors(ClassInfo classInfo) throws WTIntrospectionException {
        Map<String, ColumnDescriptor> result = new HashMap<String, ColumnDescriptor>();
        // Only the base table's columns are included.
        for (ColumnDescriptor descriptor : classInfo.getDatabaseInfo().getBaseTableInfo().getColumnDescriptors()) {
            // Keyed by descriptor name; if two descriptors share a name, the later one replaces
            // the earlier.
            result.put(descriptor.getName(), descriptor);
        }
        return result;
    }
}
