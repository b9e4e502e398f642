package com.ptc.core.lwc.server;

import com.ptc.core.lwc.common.view.TypeDefinitionReadView;
import com.ptc.core.meta.common.TypeIdentifier;

import wt.util.WTException;

/**
 * The service of the type definitions.
 */
public interface TypeDefinitionService {

    /** The view of the definition of the type. */
    public TypeDefinitionReadView getTypeDefView(TypeIdentifier type) throws WTException;
}
