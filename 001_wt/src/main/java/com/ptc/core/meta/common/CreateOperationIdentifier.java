package com.ptc.core.meta.common;

import java.io.Serializable;

/**
 * The create operation: a type instance is prepared to give a new object its attributes.
 */
public class CreateOperationIdentifier implements OperationIdentifier, Serializable {
    /**
     * No fields and no equals, so tell operations apart with instanceof.
     */
    private static final long serialVersionUID = 1;
}
