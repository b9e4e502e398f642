package com.ptc.core.lwc.server;

import wt.method.MethodContext;
import wt.type.TypeManaged;

/**
 * The typed object that a load file is creating, to which the attribute value rows that follow
 * apply; kept in the method context of the load.
 */
public class LoadAttValues {

    private static final String CURRENT_KEY = LoadAttValues.class.getName() + ".current";

    public static void establishCurrentTypeManaged(TypeManaged object) {
        // Kept per method context, so it holds for later rows of the same load; a later call
        // replaces it.
        MethodContext.getContext().put(CURRENT_KEY, object);
    }

    /** @return the object that establishCurrentTypeManaged named last, or null */
    public static TypeManaged getCurrentTypeManaged() {
        return (TypeManaged) MethodContext.getContext().get(CURRENT_KEY);
    }
}
