/*
 * Holds a cached reference to a TeamTemplate whose name and identity strings are filled in on
 * demand. The factory methods build an instance from a template, from another reference or from an
 * ObjectIdentifier. The first two forms copy name and identity at once and mark the reference
 * inflated, while the identifier form sets none of these. The inflate overloads reuse the same
 * initializers and turn their WTException into an unchecked WTRuntimeException. Stream reading
 * dispatches on a leading version number: the current layout and two older ones restore identity
 * and name, except that PDS input carries neither string.
 */
package wt.team;

import com.ptc.windchill.annotations.metadata.ColumnProperties;
import com.ptc.windchill.annotations.metadata.GenAsObjectMappable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.GetAccess;
import com.ptc.windchill.annotations.metadata.PropertyAccessors;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;
import com.ptc.windchill.annotations.metadata.SetAccess;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;

import wt.access.AclEntrySet;
import wt.fc.CachedObjectReference;
import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.pds.PDSObjectInput;
import wt.util.WTException;
import wt.util.WTRuntimeException;

@GenAsObjectMappable(
  superClass = CachedObjectReference.class,
  versions = 474185184433863156L,
  properties = {
    @GeneratedProperty(
      name = "name",
      type = String.class,
      javaDoc = "TeamTemplate name inflated from the cache.",
      columnProperties = @ColumnProperties( persistent = false ),
      accessors = @PropertyAccessors( setAccess = SetAccess.PRIVATE )
    ),
    @GeneratedProperty(
      name = "identity",
      type = String.class,
      javaDoc = "Team template identity value inflated from the cache",
      columnProperties = @ColumnProperties( persistent = false ),
      accessors = @PropertyAccessors( setAccess = SetAccess.PRIVATE )
    ),
    @GeneratedProperty(
      name = "object",
      type = TeamTemplate.class,
      columnProperties = @ColumnProperties( persistent = false ),
      accessors = @PropertyAccessors( getAccess = GetAccess.PRIVATE, setExceptions = {} ),
      constraints = @PropertyConstraints( required = false ),
      concrete = false
    )
  }
)
public class TeamTemplateReference extends _TeamTemplateReference
{

	static final long serialVersionUID = 1L;
	// Stream version of the oldest layout, in which identity and then name follow directly, with
	// no superclass state before them.
	protected static final long OLD_FORMAT_VERSION_UID = 6112816872161705889L;
	// Stream version of a layout that stores superclass state and an ACL entry set before identity
	// and name.
	public static final long R62_EXTERNALIZATION_VERSION_UID = 2334540572036988454L;

  /**
   * identity is inflated from the cache.
   */
  @Override
  public String getIdentity()
  {
    // Both getters share this check, and the shown initializers set name and identity together, so
    // after one inflation both fields are available without another lookup.
    if ( ! isInflated() ) {
      inflate();
    }
    return identity;
  }

  /**
   * name is inflated from the cache.
   */
  @Override
  public String getName()
  {
    if ( ! isInflated() ) {
      inflate();
    }
    return name;
  }

  /**
   * DO NOT call this method directly.
   * use static factory in each domain(e.g. wt, part, ...)
   * root default initializer
   */
  public static TeamTemplateReference newTeamTemplateReference() throws WTException
  {
    TeamTemplateReference instance = new TeamTemplateReference();
    instance.initialize();
    return instance;
  }


  /**
   * DO NOT call this method directly.
   * use static factory in each domain(e.g. wt, part, ...)
   */
  public static TeamTemplateReference newTeamTemplateReference(TeamTemplate persistent)
      throws WTException
  {
    TeamTemplateReference instance = new TeamTemplateReference();
    instance.initialize(persistent);
    return instance;
  }

  /**
   * initializer.
   * Delegates to the declared super class and copies name and identity from the template.
   */
  protected void initialize(TeamTemplate persistent)
      throws WTException
  {
    super.initialize(persistent);
    name = persistent.getName();
    // Identity is taken from the template's key, not its name, so the two fields can hold
    // different values.
    identity = persistent.getKey();
    // Because the reference is marked inflated here, a reference built from a live template
    // answers its getters from these fields without calling inflate().
    setInflated(true);
  }

  /**
   * DO NOT call this method directly.
   * use static factory in each domain(e.g. wt, part, ...)
   */
  public static TeamTemplateReference newTeamTemplateReference(TeamTemplateReference cached) 
      throws WTException
  {
    TeamTemplateReference instance = new TeamTemplateReference();
    instance.initialize(cached);
    return instance;
  }

  /**
   * initializer.
   * Delegates to the declared super class and copies name and identity from the cached reference.
   */
  protected void initialize(TeamTemplateReference cached)
      throws WTException
  {
    super.initialize(cached);
    // The source is read through its getters, so an uninflated source reference inflates itself
    // first before its values are copied.
    name = cached.getName();
    identity = cached.getIdentity();
    setInflated(true);
  }

  /**
   * DO NOT call this method directly.
   * use static factory in each domain(e.g. wt, part, ...)
   */
  public static TeamTemplateReference newTeamTemplateReference(ObjectIdentifier oid) 
      throws WTException
  {
    TeamTemplateReference instance = new TeamTemplateReference();
    instance.initialize(oid);
    return instance;
  }

  @Override
  protected void initialize(ObjectIdentifier oid)
      throws WTException
  {
    // Nothing here sets name, identity or the inflated flag, so a later getter call reaches the
    // inflate() branch.
    super.initialize(oid);
  }


  // The cast throws ClassCastException if fromObj is not a TeamTemplate; a WTException from
  // initialization is rethrown unchecked with key 7 of wt.team.teamResource.
  public void inflate(Persistable fromObj)
  {
    try {
      initialize((TeamTemplate) fromObj);
    } catch (WTException wte) {
      throw new WTRuntimeException(wte, "wt.team.teamResource", "7", null);
    }
  }

  public void inflate(CachedObjectReference fromRef)
  {
    try {
      initialize((TeamTemplateReference) fromRef);
    } catch (WTException wte) {
      throw new WTRuntimeException(wte, "wt.team.teamResource", "7", null);
    }
  }

	@Override
	boolean readOldVersion(ObjectInput input, long version, boolean inherited, boolean readPdsInput)
			throws IOException, ClassNotFoundException {
		// Handles every version except the current one. For example, a stream that begins with
		// OLD_FORMAT_VERSION_UID holds two String objects, and the first is taken as identity and
		// the second as name.
		boolean result = true;
		if (version == OLD_FORMAT_VERSION_UID) {
			java.lang.String tempIdentity = (java.lang.String) input.readObject();
			java.lang.String tempName = (java.lang.String) input.readObject();
			identity = tempIdentity;
			name = tempName;
		} else if (version == R62_EXTERNALIZATION_VERSION_UID) {
			// The superclass state is read here only when the caller has not already read it from
			// PDS input.
			if (!readPdsInput) {
				super_readExternal_TeamTemplateReference(input);
			}
			// The ACL entry set of this format is read and discarded.
			AclEntrySet tempEntrySet = (AclEntrySet) input.readObject();
			// PDS streams carry no identity or name in this layout, so those fields stay unset
			// until inflation.
			if (!(input instanceof PDSObjectInput)) {
				java.lang.String tempIdentity = (java.lang.String) input.readObject();
				java.lang.String tempName = (java.lang.String) input.readObject();
				identity = tempIdentity;
				name = tempName;
			}
		} else if (readPdsInput) {
			// An unknown version on PDS input is not passed up to the superclass reader and is
			// rejected at once.
			throw new InvalidClassException(CLASSNAME,
					"Local class not compatible: stream classdesc externalizationVersionUID=" + version
							+ " local class externalizationVersionUID=" + 474185184433863156L);
		} else {
			// Any other version goes to the superclass reader. If that reader accepts it, this is
			// the outermost call and the version is not the current one, then a second version
			// number for this class's own data follows in the stream and is read through
			// readVersion.
			result = super_readVersion_TeamTemplateReference(this, input, version, false, false);
			if (result && !inherited && version != EXTERNALIZATION_VERSION_UID) {
				long objVersion = input.readLong();
				readVersion(this, input, objVersion, false, true);
			}
		}
		return result;
	}    

	@Override
	boolean readVersion474185184433863156L(ObjectInput input, long version, boolean inherited) throws IOException, ClassNotFoundException {
		// An inheriting caller passes true when it has already read the superclass state, so that
		// state is not read twice.
		if (!inherited) {
			super_readExternal_TeamTemplateReference(input);
		}

		// identity and name are only in the stream for non-PDS input.
		if (!(input instanceof PDSObjectInput)) {
			identity = (java.lang.String) input.readObject();
			name = (java.lang.String) input.readObject();
		}

		return true;
	}




}
