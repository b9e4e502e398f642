package com.ptc.core.lwc.server;

import wt.services.ServiceFactory;

/**
 * Entry point to the type definition service.
 */
public class TypeDefinitionServiceHelper {

    /**
     * Looked up once, when this class is first initialized.
     */
    public static final TypeDefinitionService service = ServiceFactory.getService(TypeDefinitionService.class);
}
