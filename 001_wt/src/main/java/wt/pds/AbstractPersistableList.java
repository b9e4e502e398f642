package wt.pds;

import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import wt.fc.Persistable;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospector;
import wt.log4j.LogR;
import wt.pom.Transaction;
import wt.util.WTException;

/**
 * An abstract implementation of the PersistableList interface intended to be subclassed
 * by datastore vendors.
 *
 * @see PersistableList
 *
 */
public abstract class AbstractPersistableList implements PersistableList
{
    /**
     * Cache object create stamp per transaction.
     */
    public static final Object CREATE_STAMP_MAP_KEY = new Object();

    /**
     * Cache object modify stamp per transaction.
     */
    public static final Object MODIFY_STAMP_MAP_KEY = new Object();

    //
    // Creation timestamp in transaction.
    //
    private Timestamp createStamp = null;

    //
    // Timestamp used as last modified stamp for all objects in the list.
    //
    private Timestamp modifyStamp = null;

    //
    // Per object creation timestamps in transaction if different than commit
    // timestamp.  An individual object's stamp takes precedence over
    // createTimeStamp for that object.
    //
    private Map<Persistable, Timestamp> createStampMap = null;

    //
    // Per object modify timestamps if different than the per transaction update
    // time.
    //
    private Map<Persistable, Timestamp> modifyStampMap = null;

    private static final Logger LOGGER =
        LogR.getLogger ("wt.pds.exception");

    /**
     * Construct a new AbstractPersistableList.
     *
     * @param   createStamp
     *          the sql create time stamp common for all objects in this list
     * @param   modifyStamp
     *          the sql modify time stamp
     *
     * @exception   wt.util.WTException
     *              if the per object timestamp maps cannot be retrieved
     */
    protected AbstractPersistableList (Timestamp createStamp,
        Timestamp modifyStamp) throws WTException
    {
        this.createStamp = createStamp;
        this.modifyStamp = modifyStamp;
        //
        // Retrieve per object timestamp maps which may or may not contain entries
        // depending on if methods to set per object create/modify stamps have
        // been called and what values were set.
        //
        createStampMap = (Map)Transaction.getInContext
            (CREATE_STAMP_MAP_KEY, true, true);
        // Both maps are fetched once, when the list is constructed. Entries added to the
        // transaction context afterwards are seen only if the context returns the same map
        // instance.
        modifyStampMap = (Map)Transaction.getInContext
            (MODIFY_STAMP_MAP_KEY, true, true);
    }

    //
    // Methods from PersistableList
    //

    /**
     * Retrieve the ClassInfo of the objects in the PersistableList.
     *
     * @return the ClassInfo
     *
     * @exception wt.util.WTException
     *            if it is thrown while getting the first object in the list.
     */
    public ClassInfo getClassInfo () throws WTException
    {
        // Assumes the list is non-empty and that every element has the class of element 0.
        return WTIntrospector.getClassInfo (getObject (0).getClass ());
    }

    /**
     * Retrieves the first Persistable in the PersistableList which received
     * an update count of 0 in the batch processing.
     *
     * @param  updateCounts
     *         returned array of update count codes
     *
     * @return the first Persistable with an update count of 0, or null if
     *         there is none
     *
     * @exception wt.util.WTException
     *            if it is thrown while getting the PersistableList objects
     */
    public Persistable getNonUpdated (int[] updateCounts) throws WTException
    {
        Persistable persistable = null;
        for (int i=0, count = (updateCounts == null ? 0 : updateCounts.length);
            i < count; i++)
        {
            // A count of 0 means the row was not updated. The -2 check is redundant, since a value
            // equal to 0 is never -2.
            if ((updateCounts[i] != -2) && (updateCounts[i] == 0))
            {
                persistable = getObject (i);
                break;
            }
        }
        return persistable;
    }

    /**
     * Retrieves the objects in the PersistableList which failed in the batch
     * processing.
     *
     * @param  updateCounts
     *         returned array of update count codes
     *
     * @return the objects in the PersistableList which failed in the batch
     *         processing
     *
     * @exception wt.util.WTException
     *            if it is thrown while getting the PersistableList objects
     */
    public List<Persistable> getFailed (int[] updateCounts)
        throws WTException
    {
        List<Persistable> list = null;
        for (int i=0, count = (updateCounts == null ? 0 : updateCounts.length),
            objectCount = getCount(); i < count; i++)
        {
            // More update counts than objects: the extra counts are logged and ignored.
            if (i >= objectCount)
            {
                if ( LOGGER.isInfoEnabled() ) LOGGER.info (
                    "getFailed() update counts mismatch: objectCount=" +
                    objectCount + " updateCounts=" + Arrays.toString (updateCounts));
                break;
            }
            if (updateCounts[i] == PreparedStatement.EXECUTE_FAILED)
            {
                if (list == null)
                    list = new ArrayList<Persistable>();
                // Returns null, not an empty list, when nothing failed or updateCounts is null or
                // empty.
                list.add (getObject (i));
            }
        }
        return list;
    }

    /**
     * Retrieves the create stamp for the object in the PersistableList at the
     * given index.
     *
     * @param  index
     *         the given index within the list
     *
     * @return the create stamp for the object at the given index
     *
     * @exception wt.util.WTException
     *            if it is thrown while getting the create stamp
     */
    public Timestamp getCreateStamp (int index) throws WTException
    {
        Timestamp timestamp = null;
        if (createStampMap != null)
            timestamp = createStampMap.get (getObject (index));
        return timestamp == null ? createStamp : timestamp;
    }

    /**
     * Retrieves the modify stamp for the object in the PersistableList at the
     * given index.
     *
     * @param  index
     *         the given index within the list
     *
     * @return the modify stamp for the object at the given index
     *
     * @exception wt.util.WTException
     *            if it is thrown while getting the modify stamp
     */
    public Timestamp getModifyStamp (int index) throws WTException
    {
        Timestamp timestamp = null;
        if (modifyStampMap != null)
            timestamp = modifyStampMap.get (getObject (index));
        return timestamp == null ? modifyStamp : timestamp;
    }

    /**
     * Returns a string representation of the PersistableList.
     *
     * @return a String representation of the PersistableList.
     */
    public String toString ()
    {
        StringBuffer out = new StringBuffer ();
        out.append ('{');
        for (int i = 0, count = getCount (); i < count; i++)
        {
            try
            {
                // An element that cannot be fetched is shown inline as EXCEPTION[...], so toString
                // never throws WTException. A trailing comma follows each element.
                out.append (getObject (i)).append (',');
            }
            catch (wt.util.WTException wte)
            {
                out.append ("EXCEPTION[").append
                    (wte.getLocalizedMessage ()).append ("]");
            }
        }
        out.append ('}');

        return out.toString();
    }
}
