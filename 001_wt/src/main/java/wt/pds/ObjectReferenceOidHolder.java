package wt.pds;

import wt.fc.ObjectIdentifier;

/**
 * An object reference built from the class name and id columns of a result row; the object is
 * read when the reference is inflated.
 */
public class ObjectReferenceOidHolder extends _ObjectReferenceOidHolder {

    static final long serialVersionUID = 1;

    public ObjectReferenceOidHolder() {
    }

    public static ObjectReferenceOidHolder newObjectReferenceOidHolder(String classname, long id) {
        ObjectReferenceOidHolder holder = new ObjectReferenceOidHolder();
        // Only the class name and id are set. No object is read here.
        holder.setKey(ObjectIdentifier.newObjectIdentifier(classname, id));
        return holder;
    }
}
