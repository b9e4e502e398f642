/*
 * Extends the persistent rule with one field, objType, which is written after the superclass
 * fields and read back in the same order, both through Java externalization and through the
 * persistent store.
 */
package wt.rule;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.util.WTException;

/**
 * A persistent rule for the objects of one type, named by its persisted type name
 * (<code>objType</code>).
 */
public class TypeBasedRule extends PersistentRule {

    static final long serialVersionUID = 1;

    /**
     * The column name under which objType is stored and read in the persistent store.
     */
    public static final String OBJ_TYPE = "objType";

    String objType;

    public static TypeBasedRule newTypeBasedRule() throws WTException {
        return new TypeBasedRule();
    }

    public String getObjType() {
        return objType;
    }

    public void setObjType(String objType) {
        this.objType = objType;
    }

    @Override
    public String getConceptualClassname() {
        // Gives this class's name, so even an instance of a subclass reports TypeBasedRule.
        return TypeBasedRule.class.getName();
    }

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        // Must stay after super.writeExternal, since readExternal reads objType only after the
        // superclass fields.
        output.writeObject(objType);
    }

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        objType = (String) input.readObject();
    }

    @Override
    public void writeExternal(wt.pds.PersistentStoreIfc pds) throws java.sql.SQLException, wt.pom.DatastoreException {
        super.writeExternal(pds);
        pds.setString(OBJ_TYPE, objType);
    }

    @Override
    public void readExternal(wt.pds.PersistentRetrieveIfc pds) throws java.sql.SQLException, wt.pom.DatastoreException {
        super.readExternal(pds);
        objType = pds.getString(OBJ_TYPE);
    }
}
