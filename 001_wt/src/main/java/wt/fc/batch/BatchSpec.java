package wt.fc.batch;

import java.util.List;

/**
 * A statement that inserts, updates or deletes many rows at once, without reading them as
 * objects.
 */
public interface BatchSpec {

   /** The classes whose rows the statement changes. */
   public List getAffectedClasses();
}
