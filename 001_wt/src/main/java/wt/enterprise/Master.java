/*
 * Stores the series name on a master object and carries it two ways. Java externalization uses a
 * stream stamped with a version number that is checked on read. The persistence layer stores it as
 * a named string value. In both forms the superclass data is handled before the series.
 */
package wt.enterprise;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import wt.fc.WTObject;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;
import wt.vc.Mastered;

/**
 * The base of master objects: a Mastered object holding what all versions and iterations of an object share, among them the name of the series their version labels come from.
 */
@GenAsPersistable
public abstract class Master extends WTObject implements Mastered {
    static final long serialVersionUID = 1;

    public static final String SERIES = "series";
    /**
     * May be null until set; neither setter nor serialization checks it.
     */
    String series;

    public String getSeries() {
        return series;
    }

    public void setSeries(String series) throws WTPropertyVetoException {
        this.series = series;
    }

    /**
     * Written first in the Java stream and compared on read; it must change whenever the stream
     * layout of this class changes.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 3579168907989556L;

    public void writeExternal(ObjectOutput output) throws IOException {
        // The stamp precedes the superclass data so that readExternal can refuse a mismatched
        // stream before reading further.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeObject(series);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        if (version != EXTERNALIZATION_VERSION_UID) {
            // A stream stamped with another number fails here with InvalidClassException, and the
            // message reports both numbers.
            throw new InvalidClassException(getClass().getName(), "Local class not compatible: stream classdesc externalizationVersionUID="
                + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }
        super.readExternal(input);
        series = (String) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        // Stored as a plain string value under the SERIES name, so a null series is handed to
        // setString as null.
        output.setString(SERIES, series);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        series = input.getString(SERIES);
    }
}
