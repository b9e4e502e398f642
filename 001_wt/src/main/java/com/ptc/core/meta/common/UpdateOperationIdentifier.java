package com.ptc.core.meta.common;

import java.io.Serializable;

/**
 * The update operation: a type instance is prepared to change the attributes of its object.
 */
public class UpdateOperationIdentifier implements OperationIdentifier, Serializable {
    private static final long serialVersionUID = 1;
}
