package wt.part;

/**
 * Base class of the PlaceholderIDSeq datastore sequence.
 **/
public abstract class _PlaceholderIDSeq implements wt.fc.DatastoreSequence
{
  /**
   * Holds only identifying constants; the abstract class adds no state or behavior.
   */
  static final long serialVersionUID = 1;
/**
 * Resource bundle name for this class
 */
static final String RESOURCE = "wt.part.partResource";
/**
 * Fully qualified class name
 */
static final String CLASSNAME = wt.part.PlaceholderIDSeq.class.getName();
}
