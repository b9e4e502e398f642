package com.ptc.core.meta.type.command.typemodel.common;

/**
 * Gives the soft attributes of a type's schema (the attribute definitions of the type and of its
 * ancestors in the type manager); see {@link GetSoftAttributesCommand}.
 */
public class GetSoftSchemaAttributesCommand extends GetSoftAttributesCommand {
    /**
     * Inherits execute, so the schema attributes are always empty too.
     */
    private static final long serialVersionUID = 1;
}
