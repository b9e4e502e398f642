/*
 * Carries one notification from an import run to its listeners: a target object found new or
 * existing, a persistence step, a warning, a progress message or an exception. Each constructor
 * fills only the fields its kind of event uses, and the rest keep their defaults of null or zero.
 * Target and other objects are held in inner wrappers whose equals and hashCode compare by
 * persistent identity, so events can be matched against objects already seen. The target-type code
 * decides which other wrappers count as equal.
 */
package wt.step.processor;

import java.util.EventObject;

import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.step.Message;

public class WTImportEvent extends EventObject {

  /**
   * Event codes and target-type codes share one int range with no value repeated, so a stray code
   * is easy to spot in toString output.
   */
  public static final int WARNING_EVENT = 1,
  NEW_INSTANCE_EVENT = 2,
  EXISTING_INSTANCE_EVENT = 3,
  PERSISTENCE_EVENT = 9,
  PROGRESS_EVENT = 10,
  MASTER_TYPE = 4,
  VERSION_TYPE = 5,
  ITERATION_TYPE = 6,
  RELATIONSHIP_TYPE = 7,
  UNDEFINED_TYPE = 8;

  private Object _targetInstance = null;
  private Object _otherInstance = null;
  private int _targetType = 0;
  private int _eventType = 0;
  private String _id = null;
  private Throwable _exception = null;

  public class ComparablePersistableWrapper {
	  Persistable _persistable;
	  int _targetType;
	  
	  ComparablePersistableWrapper(Persistable theObject) {
		  this(theObject, UNDEFINED_TYPE);
	  }
	  
	  ComparablePersistableWrapper(Persistable theObject,int theTargetType) {
		  _persistable = theObject;
		  _targetType = theTargetType;
	  }
	  
	  @SuppressWarnings("unused")
	public boolean equals(Object otherObject)
	  {
		  boolean result = false;
		  if (otherObject instanceof ComparablePersistableWrapper) {
			  ComparablePersistableWrapper otherPersistableWrapper = (ComparablePersistableWrapper)otherObject;
			  Message.println(this, "Comparing: " + _persistable + ":" + _targetType + "with " + otherPersistableWrapper._persistable + ":" + otherPersistableWrapper._targetType);
			  
			  // Two wrappers are comparable if either type is undefined, the types match, or one
			  // is a relationship and the other a master or iteration. For example, a relationship
			  // and a master holding the same object are equal, but a version and a master holding
			  // it are not.
			  boolean compatibleTypes = (otherPersistableWrapper._targetType==UNDEFINED_TYPE ||
					  _targetType==UNDEFINED_TYPE || 
					  otherPersistableWrapper._targetType==_targetType ||
					  (_targetType == RELATIONSHIP_TYPE) && ((otherPersistableWrapper._targetType == MASTER_TYPE) || (otherPersistableWrapper._targetType == ITERATION_TYPE)) ||
					  (otherPersistableWrapper._targetType == RELATIONSHIP_TYPE) && ((_targetType == MASTER_TYPE) || (_targetType == ITERATION_TYPE)));
			  // Checking reference identity first skips the helper call when both wrappers hold
			  // the very same object.
			  result = compatibleTypes && ((otherPersistableWrapper._persistable == _persistable) || PersistenceHelper.isEquivalent(otherPersistableWrapper._persistable, _persistable));
		  }
		  return result;
	  }
	
	  /**
	   * The hash ignores the type code. Wrappers that equals treats as equal across compatible
	   * types therefore still land in the same hash bucket.
	   */
	  public int hashCode() {
		// Need to deal the case where the persistable is and isn't persistent
		int result = 0;
		if (_persistable == null) {
			// With no object held, the wrapper falls back to its own identity hash, so it only
			// matches itself in hashed collections.
			result = super.hashCode();
		} else if (!PersistenceHelper.isPersistent(_persistable)) {
			result = _persistable.hashCode();
		} else {
			// Once stored, an object is hashed by its object identifier, so two separately loaded
			// copies of one row hash alike.
			result = _persistable.getPersistInfo().getObjectIdentifier().hashCode();
		}
		return result;
	}
	
	public Persistable getPersistable() {
		  return _persistable;
	  }
	}
  
  public WTImportEvent(Object source, Persistable targetInstance,
      Persistable otherInstance)
  {
    // This constructor always makes a persistence event with an undefined type. Because the type
    // is undefined, neither wrapper gets a level, so both match wrappers of any type.
    this(source, targetInstance, otherInstance, WTImportEvent.UNDEFINED_TYPE, PERSISTENCE_EVENT, null, null);
  }

  public WTImportEvent(Object source, Persistable targetInstance,
      Persistable otherInstance, int targetType, int eventType, String id, String targetIdentifier) 
  {
    super(source);
    _targetInstance = new ComparablePersistableWrapper(targetInstance, targetType);
    if (otherInstance == null) {
    	_otherInstance = null;
    } else {
    	// The other instance is typed one level above the target (version -> master, iteration -> version)
    	int otherType = UNDEFINED_TYPE;
    	// Example: a VERSION target makes its other wrapper MASTER. Any target type other than
    	// VERSION or ITERATION leaves the other wrapper UNDEFINED, which matches any type.
    	if (targetType == VERSION_TYPE) { otherType = MASTER_TYPE; } 
    	if (targetType == ITERATION_TYPE) { otherType = VERSION_TYPE; }
    	_otherInstance = new ComparablePersistableWrapper(otherInstance, otherType);
    }
    _targetType = targetType;
    _eventType = eventType;
    _id = id;
    // The identifier is added in parentheses, as in "id(ident)".
    if (targetIdentifier != null)
        _id = _id + "(" + targetIdentifier +  ")";
  }

  public WTImportEvent(Object source, Throwable exception)
  {
    super(source);
    // No event code is set here, so it stays 0 and toString prints no Event part, only the
    // exception.
    _exception = exception;
  }

  public WTImportEvent(Object source, String progressMessage)
  {
    super(source);
    _eventType = PROGRESS_EVENT;
    _id = progressMessage;
  }

  public WTImportEvent(Object source, Persistable warningTarget,
      String warningMessage)
  {
    super(source);
    // A warning target is wrapped as UNDEFINED, and the event's own target type stays 0.
    _targetInstance = new ComparablePersistableWrapper(warningTarget);
    _eventType = WARNING_EVENT;
    _id = warningMessage;
  }

  /**
   * Precondition: only events built with a target have a wrapper. Calling this on a progress or
   * exception event gives a null and throws.
   */
  public Persistable getTargetInstancePersistable() {
    return ((ComparablePersistableWrapper)_targetInstance).getPersistable();
  }

  public Object getTargetInstance() {
	    return _targetInstance;
  }
  
  public Object getOtherInstance() {
    return _otherInstance;
  }

  public String getId()
  {
    return _id;
  }

  public int getTargetType()
  {
    return _targetType;
  }

  public int getEventType()
  {
    return _eventType;
  }

  public Throwable getException()
  {
    return _exception;
  }

  public String toString()
  {
    StringBuffer buffer = new StringBuffer();
    // The hash values printed for the target and other instance come from the wrapper hashCode, so
    // the same stored object prints the same number across events.
    buffer.append("WTImportEvent: From:").append(getSource().getClass().getName());
    if (_targetInstance != null)
        buffer.append(" Instance:").append(_targetInstance.hashCode());
    if (_otherInstance != null)
        buffer.append(" Other:").append(_otherInstance.hashCode());
    if (_id != null)
        buffer.append(" Id:").append(_id);
    // A type of 0 prints nothing. UNDEFINED_TYPE has no case, so it prints "Type:" with no name
    // after it.
    if (_targetType > 0)
    {
        buffer.append(" Type:");
        switch (_targetType)
        {
            case MASTER_TYPE:
            {
                buffer.append("MASTER");
                break;
            }
            case VERSION_TYPE:
            {
                buffer.append("VERSION");
                break;
            }
            case ITERATION_TYPE:
            {
                buffer.append("ITERATION");
                break;
            }
            case RELATIONSHIP_TYPE:
            {
              buffer.append("RELATIONSHIP");
              break;
            }
          }
    }
    if (_eventType > 0)
    {
        buffer.append(" Event:");
        switch (_eventType)
        {
            case WARNING_EVENT:
            {
                buffer.append("WARNING");
                break;
            }
            case NEW_INSTANCE_EVENT:
            {
                buffer.append("NEW");
                break;
            }
            case EXISTING_INSTANCE_EVENT:
            {
                buffer.append("EXISTING");
                break;
            }
            case PROGRESS_EVENT:
            {
                buffer.append("PROGRESS");
                break;
            }
            case PERSISTENCE_EVENT:
            {
                buffer.append("PERSISTENCE");
                break;
            }
        }
    }
    if (_exception != null)
        buffer.append("\n").append(_exception.toString());
    return buffer.toString();
  }
}
