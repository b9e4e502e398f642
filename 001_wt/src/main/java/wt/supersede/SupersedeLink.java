/*
 * Defines a link from one superseded Mastered object (role A) to one superseding Mastered object
 * (role B). A required, indexed foreign key named group ties each link to a SupersedeGroup.
 * Instances come from the static factories, which construct the link and then run an initializer.
 * The two-object factory passes a null group to the three-argument initializer, while the
 * no-argument factory leaves the roles and the group unset.
 */
package wt.supersede;

import com.ptc.windchill.annotations.metadata.Cardinality;
import com.ptc.windchill.annotations.metadata.ColumnProperties;
import com.ptc.windchill.annotations.metadata.ForeignKeyRole;
import com.ptc.windchill.annotations.metadata.GenAsBinaryLink;
import com.ptc.windchill.annotations.metadata.GeneratedForeignKey;
import com.ptc.windchill.annotations.metadata.GeneratedRole;
import com.ptc.windchill.annotations.metadata.MyRole;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;
import com.ptc.windchill.annotations.metadata.Serialization;
import com.ptc.windchill.annotations.metadata.TableProperties;

import wt.fc.ObjectToObjectLink;
import wt.ufid.Federatable;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.Mastered;

/**
 * A class representing supersede relationship
 */
@GenAsBinaryLink(
    superClass = ObjectToObjectLink.class,
    interfaces = {Federatable.class},
    serializable = Serialization.EXTERNALIZABLE_BASIC,
    foreignKeys = {@GeneratedForeignKey(foreignKeyRole = @ForeignKeyRole(name = "group", type = SupersedeGroup.class,
            cascade = false, constraints = @PropertyConstraints(required = true),
            columnProperties = @ColumnProperties(columnName = "groupRef", index = true)),
            myRole = @MyRole(name = "member", cascade = false))},
    roleA = @GeneratedRole(name = "superseded", type = Mastered.class, cardinality = Cardinality.MANY,
            columnProperties = @ColumnProperties(index = true)),
    roleB = @GeneratedRole(name = "superseding", type = Mastered.class, cardinality = Cardinality.MANY,
            owner = false,
            columnProperties = @ColumnProperties(index = true)
    ),
    tableProperties = @TableProperties(compositeIndex3 = "groupReference.key.id")
)
public class SupersedeLink extends _SupersedeLink
{
	static final long serialVersionUID = 1L;

	// Passes the two masters to the inherited initializer first, then always sets a group, since
	// the annotation marks the group key as required. A new, unsaved SupersedeGroup is built up
	// front and replaced only when a group is passed in. So newSupersedeLink(a, b, null) gets a
	// fresh group of its own.
	protected void initialize(Mastered superseded, Mastered superseding, SupersedeGroup group) throws WTException
	{
		super.initialize(superseded, superseding);

		try
		{
            SupersedeGroup groupToSet = new SupersedeGroup();
            if ( group != null )
            {
                groupToSet = group;
            }
            this.setGroup(groupToSet);
		}
		catch ( WTPropertyVetoException wpe )
		{
			// The veto from setGroup is wrapped so that callers handle only WTException, as the
			// signature declares.
			throw new WTException(wpe);
		}
	}

	public static SupersedeLink newSupersedeLink(
			Mastered superseded, Mastered superseding, SupersedeGroup group
	) throws WTException
	{
        SupersedeLink instance = new SupersedeLink();
        instance.initialize(superseded, superseding, group);
		return instance;
	}

	// Runs the inherited no-argument initialize, so neither role nor group is set here. The caller
	// has to supply them before the required group key is satisfied.
	public static SupersedeLink newSupersedeLink() throws WTException
	{
		SupersedeLink instance = new SupersedeLink();
		instance.initialize();
		return instance;
	}

	public static SupersedeLink newSupersedeLink(
			Mastered superseded, Mastered superseding
	) throws WTException
	{
		SupersedeLink instance = new SupersedeLink();
		// with a null group, initialize assigns a new SupersedeGroup
		instance.initialize(superseded, superseding, null);
		return instance;
	}
}
