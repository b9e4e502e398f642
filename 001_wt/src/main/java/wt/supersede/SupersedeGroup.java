/*
 * Holds one group of objects in a supersede relationship. It keeps two WTCollection fields, one
 * for superseded and one for superseding objects, each with a plain getter and setter that do no
 * checks. Its identity string depends on whether the group has been stored yet.
 */
package wt.supersede;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;

import wt.fc.InvalidAttributeException;
import wt.fc.PersistenceHelper;
import wt.fc.WTObject;
import wt.fc.collections.WTCollection;
import wt.iba.value.IBAHolder;
import wt.type.TypeManaged;
import wt.ufid.Federatable;

/**
 * A class representing a group of objects
 */
@GenAsPersistable(
    superClass = WTObject.class,
    interfaces = {TypeManaged.class, IBAHolder.class, SupersedeGroupTypeInterface.class, Federatable.class}
)
public class SupersedeGroup extends _SupersedeGroup
{
    static final long serialVersionUID = 1L;

    // represents list of superseded objects
    WTCollection superseded;
    // Holds the superseding objects. Like superseded, its setter replaces the whole collection,
    // and it stays null until set.
    WTCollection superseding;

    public WTCollection getSuperseded()
	{
		return this.superseded;
	}

    public void setSuperseded(WTCollection superseded)
	{
		this.superseded = superseded;
	}

    public WTCollection getSuperseding()
    {
        return this.superseding;
    }

    public void setSuperseding(WTCollection superseding)
    {
        this.superseding = superseding;
    }

    public void checkAttributes() throws InvalidAttributeException
    {
    }

    @Override
    public String getIdentity()
    {
        // A stored group identifies itself by its object identifier string. A group not yet
        // persisted has no identifier, so the conceptual class name is returned instead.
        if ( PersistenceHelper.isPersistent(this) )
        {
            return PersistenceHelper.getObjectIdentifier(this).getStringValue();
        }
        else
        {
            return getConceptualClassname();
        }
    }
}
