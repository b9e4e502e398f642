/*
 * Hashtable from role name keys to Vectors of ActorRole values that writes and reads itself by
 * hand. Output is the version long, the entry count, then for each entry the key text, the value
 * count and each value's text. Reading follows the same order, refuses another version, and turns
 * each text back into an ActorRole.
 */
package wt.project;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import wt.util.WTInvalidParameterException;

/**
 * Maps a role name key to a Vector of ActorRole values, stored like RoleRoleTable: the version
 * number, the entry count, then for each entry its key, its element count and each element as UTF.
 */
public class RoleActorRoleTable extends Hashtable implements Externalizable {

    static final long serialVersionUID = 1;
    /**
     * A stream that starts with any other value is refused before any entry is read.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 1L;
    private static final String CLASSNAME = RoleActorRoleTable.class.getName();

    public RoleActorRoleTable() { }

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        output.writeInt(size());
        Enumeration keys = keys();
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            // Keys are written as text, so they read back as Strings.
            output.writeUTF(key.toString());
            Vector values = (Vector) get(key);
            // Each value must be a Vector, or the cast above throws ClassCastException.
            output.writeInt(values.size());
            for (Enumeration e = values.elements(); e.hasMoreElements();)
                output.writeUTF(e.nextElement().toString());
        }
    }

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        if (version != EXTERNALIZATION_VERSION_UID)
            throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
                    + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        int entries = input.readInt();
        for (int i = 0; i < entries; i++) {
            String key = input.readUTF();
            Vector values = new Vector();
            int n = input.readInt();
            // An unknown actor role text is wrapped in IOException, so the whole read fails.
            try {
                for (int j = 0; j < n; j++)
                    values.addElement(ActorRole.toActorRole(input.readUTF()));
            }
            catch (WTInvalidParameterException e) {
                throw new IOException(e);
            }
            put(key, values);
        }
    }
}
