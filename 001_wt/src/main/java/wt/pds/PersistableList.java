package wt.pds;

import java.sql.Timestamp;
import java.util.List;

import wt.fc.Persistable;
import wt.introspection.ClassInfo;
import wt.util.WTException;

/**
 * An ordered list of persistables of one class that are inserted, updated or deleted together in
 * one batch, with the create and modify stamps to set on them.
 */
public interface PersistableList {

    /** @return the number of objects in the list */
    int getCount();

    /**
     * Objects are read by position; getCreateStamp and getModifyStamp take the same index for the
     * same object.
     */
    Persistable getObject(int index) throws WTException;

    ClassInfo getClassInfo() throws WTException;

    Persistable getNonUpdated(int[] updateCounts) throws WTException;

    List<Persistable> getFailed(int[] updateCounts) throws WTException;

    Timestamp getCreateStamp(int index) throws WTException;

    Timestamp getModifyStamp(int index) throws WTException;
}
