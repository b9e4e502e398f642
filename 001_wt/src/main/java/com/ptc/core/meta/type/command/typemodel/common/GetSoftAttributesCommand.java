package com.ptc.core.meta.type.command.typemodel.common;

import java.util.LinkedHashSet;
import java.util.Set;

import com.ptc.core.command.common.Command;
import com.ptc.core.command.common.CommandException;
import com.ptc.core.meta.common.AttributeTypeIdentifier;
import com.ptc.core.meta.common.TypeIdentifier;

/**
 * Gives the soft attributes of a type: the attributes defined on the type in the type manager
 * (instance-based attributes), as opposed to the modeled ones. This program keeps no definitions
 * of such attributes (an attribute is a property of the class of its type), so a type has none.
 */
public class GetSoftAttributesCommand implements Command {
    private static final long serialVersionUID = 1;

    /**
     * Must be set before execute, which throws otherwise.
     */
    private TypeIdentifier type_id;
    /**
     * Null until the first execute.
     */
    private Set<AttributeTypeIdentifier> attributes;

    public TypeIdentifier getType_id() {
        return type_id;
    }

    public void setType_id(TypeIdentifier type_id) {
        this.type_id = type_id;
    }

    /** The soft attributes found by the last execution. */
    public Set<AttributeTypeIdentifier> getAttributes() {
        // Each execution puts in a new set, so a set taken from an earlier run is not changed by
        // later ones.
        return attributes;
    }

    public Command execute() throws CommandException {
        if (type_id == null)
            throw new CommandException("No type to get the soft attributes of");
        // Always empty, since no soft attribute definitions are kept.
        attributes = new LinkedHashSet<AttributeTypeIdentifier>();
        return this;
    }
}
