/*
 * A command that holds a locale, an optional attribute filter and a required source identifier.
 * execute passes these to TypedUtility.prepare with an update operation, stores the returned
 * TypeInstance as the result and returns the command itself. setSource vetoes null, and execute
 * refuses to run while no source has been set.
 */
package com.ptc.core.command.common.bean.entity;

import java.beans.PropertyChangeEvent;
import java.util.Locale;

import com.ptc.core.command.common.Command;
import com.ptc.core.command.common.CommandException;
import com.ptc.core.meta.common.TypeInstanceIdentifier;
import com.ptc.core.meta.common.UpdateOperationIdentifier;
import com.ptc.core.meta.container.common.AttributeContainerSpec;
import com.ptc.core.meta.type.common.TypeInstance;

import wt.type.TypedUtility;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * Prepares the type instance of a stored object (its source) with the attributes its filter
 * selects, for an update.
 */
public class PrepareEntityCommand implements Command {
    private static final long serialVersionUID = 1;

    private Locale locale;
    private AttributeContainerSpec filter;
    private TypeInstanceIdentifier source;
    private TypeInstance result;

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) throws WTPropertyVetoException {
        this.locale = locale;
    }

    public AttributeContainerSpec getFilter() {
        return filter;
    }

    public void setFilter(AttributeContainerSpec filter) throws WTPropertyVetoException {
        this.filter = filter;
    }

    public TypeInstanceIdentifier getSource() {
        return source;
    }

    public void setSource(TypeInstanceIdentifier source) throws WTPropertyVetoException {
        // The veto's event carries both the current and the refused value; the current source
        // stays in place.
        if (source == null)
            throw new WTPropertyVetoException("The source of the command cannot be null",
                    new PropertyChangeEvent(this, "source", this.source, source));
        this.source = source;
    }

    /** The type instance prepared by the last execution. */
    public TypeInstance getResult() {
        return result;
    }

    public Command execute() throws CommandException {
        // A new command has no source until setSource is called, so the setter's veto alone cannot
        // rule this case out.
        if (source == null)
            throw new CommandException("No object to prepare");
        try {
            // Without a filter, an empty identifier array is passed rather than null.
            result = TypedUtility.prepare(source, (filter == null) ? new com.ptc.core.meta.common.AttributeTypeIdentifier[0]
                    : filter.getAttributeTypeIdentifiers(), new UpdateOperationIdentifier(), locale, false, false);
        }
        catch (WTException e) {
            // Any WTException is wrapped, so callers handle only CommandException; on failure,
            // result keeps its value from the previous execution.
            throw new CommandException(e);
        }
        // The command itself is returned so that the caller can read getResult from it after a
        // cast.
        return this;
    }
}
