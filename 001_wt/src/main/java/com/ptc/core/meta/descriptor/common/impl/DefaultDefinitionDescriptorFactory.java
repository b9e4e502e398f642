package com.ptc.core.meta.descriptor.common.impl;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import com.ptc.core.meta.common.AttributeTypeIdentifier;
import com.ptc.core.meta.common.Identifier;
import com.ptc.core.meta.descriptor.common.AttributeTypeDescriptor;
import com.ptc.core.meta.descriptor.common.DefinitionDescriptor;
import com.ptc.core.meta.descriptor.common.DefinitionDescriptorFactory;

import wt.util.WTException;

/**
 * The descriptors of attribute definitions: one for an identifier, an array for an array of them.
 * The type definitions that would give localized names and display units are not kept here: an
 * attribute is displayed by its name, in its base units.
 */
public class DefaultDefinitionDescriptorFactory implements DefinitionDescriptorFactory {

    public Object get(Object definitionIdentifier, Object context, Locale locale) throws WTException {
        // An array gives an array of the same length and order. Each element must be an attribute
        // type identifier, or the whole call fails.
        if (definitionIdentifier instanceof Identifier[]) {
            Identifier[] identifiers = (Identifier[]) definitionIdentifier;
            DefinitionDescriptor[] descriptors = new DefinitionDescriptor[identifiers.length];
            for (int i = 0; i < identifiers.length; i++)
                descriptors[i] = (DefinitionDescriptor) get(identifiers[i], context, locale);
            return descriptors;
        }
        if (definitionIdentifier instanceof AttributeTypeIdentifier) {
            // The logical form is taken once, so the descriptor keeps the name as it was when
            // created.
            final String name = ((AttributeTypeIdentifier) definitionIdentifier).toLogicalForm();
            return new AttributeTypeDescriptor() {
                public String getFullDisplay() {
                    return name;
                }

                public Map<Integer, String> getDisplayUnits() {
                    // Empty: no display unit for any measurement system index.
                    return Collections.emptyMap();
                }
            };
        }
        // Type identifiers and anything other than attribute type identifiers fail here.
        throw new WTException("No descriptor for " + definitionIdentifier);
    }
}
