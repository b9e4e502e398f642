package wt.vc.baseline;

import com.ptc.windchill.annotations.metadata.Cardinality;
import com.ptc.windchill.annotations.metadata.ColumnProperties;
import com.ptc.windchill.annotations.metadata.GenAsBinaryLink;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.GeneratedRole;
import com.ptc.windchill.annotations.metadata.IconProperties;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;
import com.ptc.windchill.annotations.metadata.TableProperties;

import wt.fc.ObjectToObjectLink;
import wt.iba.value.IBAHolder;
import wt.locks.Lockable;
import wt.type.TypeManaged;
import wt.util.WTException;
import wt.vc.Iterated;
import wt.vc.Mastered;
import wt.vc.VersionReference;

/**
 * Link from a baseline to the master of a member; the composite unique key allows each master at
 * most once per baseline, while the branch index supports lookups by member version.
 */
@GenAsBinaryLink(
		superClass=wt.fc.ObjectToObjectLink.class,
		interfaces={wt.type.TypeManaged.class,wt.iba.value.IBAHolder.class,wt.vc.baseline.FloatingBaselineMemberTypeInterface.class,wt.locks.Lockable.class},
		extendable=true,
		properties={
			@GeneratedProperty(
							name="memberVersion",
							type=wt.vc.VersionReference.class,
							constraints=@PropertyConstraints(required=false),
							javaDoc="Optional version reference of baseline member depending on required behavior of association."
			),
			@GeneratedProperty(
							name="status",
							type=String.class,
							constraints=@PropertyConstraints(upperLimit=450, required=false),
							columnProperties=@ColumnProperties(index=true),
							javaDoc="The status of this Baseline member object associated with Baseline."
			)
		},
		roleA=@GeneratedRole(name="theBaseline",type=wt.vc.baseline.Baseline.class, cardinality = Cardinality.ONE_TO_MANY),
		roleB=@GeneratedRole(name="theBaselinableMemberMaster",type=wt.vc.Mastered.class, cardinality = Cardinality.ONE_TO_MANY),
		tableProperties = @TableProperties(compositeUnique1="+ roleAObjectRef.key.id+roleBObjectRef.key.id", compositeIndex3 = "memberVersion.key.branchId"),
		iconProperties=@IconProperties(standardIcon="netmarkets/images/floatingbaselinebember.png", openIcon="netmarkets/images/floatingbaselinebember.png")
)
public class FloatingBaselineMember extends _FloatingBaselineMember {

	static final long serialVersionUID =  1;

	// Chooses whether a member is pinned to one version or refers only to the master.
	public enum AssociationType {
		FIXED_REVISION,
		LATEST
	}

	/**
	 * Generate a new instance of a FloatingBaselineMember to be used in constructing (new) baselines
	 *
	 * @param base the {@link Baseline} with which member takes association
	 * @param member a {@link Baselineable} value that, if an instance of {@link Iterated},  will be used to obtain the {@link Mastered} instance that forms the member object
	 * @param type {@link AssociationType#FIXED_REVISION} also records the version of the member; otherwise only the master is referenced
	 * @return (FloatingBaselineMember) FloatingBaselineMember
	 *
	 */
	public static FloatingBaselineMember newFloatingBaselineMember(Baseline base, Baselineable member, AssociationType type) throws WTException {
		// If member is not Iterated, mastMember stays null and the link is created with no role B
		// object.
		FloatingBaselineMember baselineMember = new FloatingBaselineMember();
		Mastered mastMember = null;
		if(member instanceof Iterated){
			mastMember = ((Iterated)member).getMaster();
		}

		// type must not be null, or this call throws NullPointerException; any value other than
		// FIXED_REVISION stores only the master.
		if (type.equals(AssociationType.FIXED_REVISION)) {
			baselineMember.initialize(base,mastMember,VersionReference.newVersionReference(member));
		} else {
			baselineMember.initialize(base, mastMember);
		}

		return baselineMember;
	}

	private void initialize(Baseline base, Mastered member) throws WTException {
		super.initialize(base,member);
	}

	// Only the fixed-revision path sets memberVersion; the two-argument form leaves it unset.
	private void initialize(Baseline base, Mastered member, VersionReference mRef) throws WTException {
		super.initialize(base,member);
		this.memberVersion=mRef;
	}

	// A reference that exists but has no key is reported as null, so callers need only one null
	// check for "no version recorded".
	@Override
	public VersionReference getMemberVersion() {
		return this.memberVersion != null && this.memberVersion.getKey() != null ? this.memberVersion : null;
	}

}
