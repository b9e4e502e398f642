package wt.eff;

import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.WTReference;
import wt.services.ServiceFactory;
import wt.util.WTException;
import wt.vc.Iterated;
import wt.vc.VersionReference;

/**
 * Gives access to the effectivity service, and helps with the references and form classes of
 * effectivity statements.
 */
public class EffHelper {

    /**
     * The trailing dot keeps classes of wt.eff.format from matching; subpackages of wt.eff.form
     * still match.
     */
    private static final String FORM_PACKAGE = "wt.eff.form.";

    public static final EffService service = ServiceFactory.getService(EffService.class);

    /**
     * Returns the reference an effectivity statement holds to the object: a version reference for
     * a version (so that it follows new iterations), an object reference otherwise.
     */
    public static WTReference getWTReference(Persistable object) throws WTException {
        if (object == null) {
            return null;
        }
        if (object instanceof Iterated) {
            return VersionReference.newVersionReference((Iterated) object);
        }
        return ObjectReference.newObjectReference(object);
    }

    /**
     * Returns the form interface (of the wt.eff.form package) the effectivity class implements,
     * or null.
     */
    public static Class getEffFormClass(Class effClass) {
        // Walks the class and its superclasses, checking only their directly declared interfaces;
        // a form interface reached only through another interface is not found. The first match
        // wins.
        for (Class c = effClass; c != null; c = c.getSuperclass()) {
            Class[] interfaces = c.getInterfaces();
            for (int i = 0; i < interfaces.length; i++) {
                if (interfaces[i].getName().startsWith(FORM_PACKAGE)) {
                    return interfaces[i];
                }
            }
        }
        return null;
    }
}
