package wt.project;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import wt.util.Evolvable;

/**
 * Maps a role name key to a Vector of Role values. The wire form is the version number, the entry
 * count, then for each entry its key, its element count and each element as UTF.
 */
public class RoleRoleTable extends Hashtable implements Externalizable, Evolvable {

    protected static final long OLD_FORMAT_VERSION_UID = 1203619732887159823L;

    private static final String RESOURCE = "wt.project.projectResource";
    static final long serialVersionUID = 1;
    public static final long EXTERNALIZATION_VERSION_UID = -1079417171520547635L;
    private static final String CLASSNAME = RoleRoleTable.class.getName();

    /** Provided for the Externalizable interface.
     *  */
    public RoleRoleTable() { }

    /**
     * Method to write the data for the RoleRoleTable
     * @param output data output stream to write to
     * @exception  IOException Triggered by I/O problems.
     */
    @Override
    public void writeExternal(ObjectOutput output) throws IOException {

        // Write Externalizable version number.
        output.writeLong(EXTERNALIZATION_VERSION_UID);

        // The count is written even when it is zero, so an empty table still writes a version and
        // a count.
        output.writeInt(size()); // num of entries.

        if(size() > 0){

            Enumeration atKeys = keys();

            // loop through the keys and externailize each of the values i.e. Vectors.
            while(atKeys.hasMoreElements()){

                Object key = atKeys.nextElement();

                // write out the key
                output.writeUTF(key.toString());

                // Every value must be a Vector, or the cast throws ClassCastException.
                Vector toWrite = (Vector) get(key);

                output.writeInt(toWrite.size()); // number of elements of entries

                Enumeration objs = toWrite.elements();

                // write out all roles in vector
                while(objs.hasMoreElements()){
                    // Each role is written as its toString text and read back through Role.toRole,
                    // so that text must be accepted by toRole. writeUTF throws
                    // UTFDataFormatException once the encoded text exceeds 65535 bytes.
                    output.writeUTF(objs.nextElement().toString());
                }
            }
        }
    }

    /**
     * Method to read the data for the RoleRoleTable
     * @param input an ObjectInput stream to read from
     * @exception  IOException if reading from the stream fails.
     * @exception  ClassNotFoundException if a class is not found.
     */
    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        // The version number comes first and selects the reader for the rest of the stream.
        readVersion(this, input, input.readLong(), false, false);
    }

    protected boolean readVersion(RoleRoleTable table, ObjectInput input, long version, boolean superRead, boolean skipSuper)
                throws IOException, ClassNotFoundException {
        boolean success = true;
        // Keys come back as Strings whatever their type was when written. A count of zero or less
        // reads nothing. Entries already in the table are kept, and read entries replace entries
        // with equal keys.
        if(version == EXTERNALIZATION_VERSION_UID){
            int i = input.readInt(); // the size of the entries

            // if size of hashtable is bagger than 0 read data and return
            if(i > 0){

                for(int j = 0; j < i; j++){

                    // Read the key
                    String s = input.readUTF();
                    Vector vector = new Vector();

                    // read the number of role names to add to the role/role vector which
                    // is the value of the hashtable object.
                    int roleCount = input.readInt();
                    if(roleCount > 0){
                        for(int k = 0; k < roleCount; k++)
                            vector.addElement(Role.toRole(input.readUTF()));

                    }

                    // place entry on the map
                    put(s, vector);
                }
            }
        } else {
            // Any version other than the current one is handed to readOldVersion.
            success = readOldVersion(input, version, superRead, skipSuper);
        }
        return success;
    }

    /**
     * @exception  IOException if reading from the stream fails or the version is unknown.
     * @exception  ClassNotFoundException if a class is not found.
     */
    private boolean readOldVersion(ObjectInput input, long version, boolean superRead, boolean skipSuper) throws IOException, ClassNotFoundException {
        boolean success = true;
        // This older version uses the same body layout as the current one. Any other version
        // raises InvalidClassException.
        if(version == 981125L){
            read981125L(input);
        } else
            throw new InvalidClassException(CLASSNAME, (new StringBuilder()).append("Local class not compatible: stream classdesc externalizationVersionUID=").append(version).append(" local class externalizationVersionUID=").append(EXTERNALIZATION_VERSION_UID).toString());
        return success;
    }

    private boolean readVersion_1079417171520547635L(ObjectInput input, long version, boolean skipSuper) throws IOException, ClassNotFoundException {
        return true;
    }

    /**
     * Method to read the data for the RoleRoleTable for 981125L versions
     * @exception IOException and ClassNotFoundException
     */
    private void read981125L( ObjectInput input ) throws IOException, ClassNotFoundException {
        int i = input.readInt(); // the size of the entries

        // if size of hashtable is bagger than 0 read data and return
        if(i > 0){

            for(int j = 0; j < i; j++){

                // Read the key
                String s = input.readUTF();
                Vector vector = new Vector();

                // read the number of role names to add to the role/role vector which
                // is the value of the hashtable object.
                int roleCount = input.readInt();
                if(roleCount > 0){
                    for(int k = 0; k < roleCount; k++)
                        vector.addElement(Role.toRole(input.readUTF()));

                }

                // place entry on the map
                put(s, vector);
            }
        }
    }
}
