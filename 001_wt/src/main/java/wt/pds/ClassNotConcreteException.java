package wt.pds;

import wt.pom.PersistenceException;

/**
 * Thrown when a class that has no instances of its own (abstract, an interface, or not
 * persistable) is used where a concrete persistable class is needed.
 */
public class ClassNotConcreteException extends PersistenceException {

    private static final long serialVersionUID = 1L;

    public ClassNotConcreteException(String classname) {
        // The class name is the only argument of the NOT_CONCRETE_PERSISTABLE message.
        super(pdsResource.class.getName(), pdsResource.NOT_CONCRETE_PERSISTABLE, new Object[] { classname });
    }
}
