/*
 * Links a Baseline (role A, theBaseline) to a Baselineable (role B, theBaselineable) as a
 * generated binary link stored in table BaselineMember, with composite indexes over the two role
 * ids and markForDelete. newBaselineMember is the factory: it creates an empty link and calls
 * initialize with both ends. The get and set methods here forward to the generated role accessors.
 */
package wt.vc.baseline;

import com.ptc.windchill.annotations.metadata.GenAsBinaryLink;
import com.ptc.windchill.annotations.metadata.GeneratedRole;
import com.ptc.windchill.annotations.metadata.SupportedAPI;
import com.ptc.windchill.annotations.metadata.TableProperties;

import java.io.IOException;
import java.io.ObjectInput;

import wt.fc.ObjectToObjectLink;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

@GenAsBinaryLink(versions=2538346186404157511L,tableProperties=
@TableProperties(tableName="BaselineMember",compositeIndex1="+roleBObjectRef.key.id",
compositeIndex2="+roleAObjectRef.key.id",compositeIndex3=
"roleAObjectRef.key.id+thePersistInfo.markForDelete+roleBObjectRef.key.id",compositeIndex4
="roleAObjectRef.key.id+roleBObjectRef.key.id+thePersistInfo.markForDelete"),
roleA=@GeneratedRole(name="theBaseline",type=Baseline.class,supportedAPI
=SupportedAPI.PUBLIC),roleB=@GeneratedRole(name="theBaselineable",supportedAPI
=SupportedAPI.PUBLIC,owner=false,type
=Baselineable.class),superClass=ObjectToObjectLink.class)public class BaselineMember extends _BaselineMember
{

	private static final long serialVersionUID = 1L;

	/**
	 * The roles are set only through initialize, so a bare new BaselineMember() has neither end.
	 * Any WTException from initialize propagates to the caller.
	 */
	public static BaselineMember newBaselineMember(Baseline baseline, Baselineable theBaselineable) throws WTException {
		BaselineMember baselineMember = new BaselineMember();
		baselineMember.initialize(baseline, theBaselineable);
		return baselineMember;
	}

	public Baseline getBaseline() {
		return getTheBaseline();
	}

	public Baselineable getBaselineable() {
		return getTheBaselineable();
	}

	public void setBaselineable(Baselineable baselineable) throws WTPropertyVetoException {
		setTheBaselineable(baselineable);
	}

	/**
	 * Reader for the layout whose UID appears in the GenAsBinaryLink versions attribute. The link
	 * declares no fields of its own, so the only work is delegating to the inherited reader. With
	 * skipSuper true, nothing is read at all.
	 */
	boolean readVersion2538346186404157511L(ObjectInput in, long classVersionUID, boolean skipSuper)
	        throws IOException, ClassNotFoundException
	    {
	        if(!skipSuper)
	        {
	            super_readExternal_BaselineMember(in);
	        }
	        return true;
	    }
}
