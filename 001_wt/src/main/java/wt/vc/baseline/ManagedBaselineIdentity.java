/*
 * Identity for a managed baseline carrying its number and name, plus a helper that gives a
 * baseline a sequence number. The factory copies number and name from the baseline, getIdentity
 * reports the number alone, and setToObject writes both back onto a ManagedBaseline.
 */
package wt.vc.baseline;

import com.ptc.windchill.annotations.metadata.Changeable;
import com.ptc.windchill.annotations.metadata.GenAsUnPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;

import wt.fc.IdentificationObject;
import wt.fc.Identified;
import wt.fc.PersistenceHelper;
import wt.inf.container.WTContainedIdentified;
import wt.inf.container.WTContainerNamespace;
import wt.inf.container.WTContainerRef;
import wt.pds.PDSObjectInput;
import wt.pom.Transaction;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

@GenAsUnPersistable(
		superClass = IdentificationObject.class,
		interfaces = {WTContainerNamespace.class,Externalizable.class},
		properties = {
			@GeneratedProperty(name = "name",
			type = String.class,
			javaDoc = "Name attribute"
			),
			@GeneratedProperty(name = "number",
			type = String.class,
			constraints = @PropertyConstraints(
				changeable = Changeable.VIA_OTHER_MEANS
			)
			)
		},
		versions = {3487043030686095407L}
)
public class ManagedBaselineIdentity extends _ManagedBaselineIdentity {


	static final long serialVersionUID =  1;

	// Leaves an existing number untouched; only a null number is replaced by the next
	// ManagedBaselineIdentitySeq value, inside a transaction.
	public static void assignToObject(ManagedBaseline obj) throws WTException{
		// if object has no Number assigned, generate and assign
		// next in unique sequence
		Transaction trx=new Transaction();
		try{
			trx.start();
			if(obj.getNumber()==null){
				obj.setNumber(PersistenceHelper.manager.getNextSequence(ManagedBaselineIdentitySeq.class));
			}
			trx.commit();
			// Clearing trx after commit keeps the finally block from rolling back; any exception
			// before this point, a wrapped veto or otherwise, leaves trx set so the transaction is
			// rolled back.
			trx=null;
		}catch(WTPropertyVetoException wpve){
			throw new WTException(wpve);
		}finally{
			if(trx != null){
				trx.rollback();
			}
		}
	}

	public static ManagedBaselineIdentity newManagedBaselineIdentity(ManagedBaseline namedObject) throws WTException{
		ManagedBaselineIdentity instance =new ManagedBaselineIdentity();
		instance.initialize(namedObject);
		return instance;
	}

	protected void initialize(ManagedBaseline namedObject) throws WTException{
		super.initialize(namedObject);
		// The number is copied straight into the field, while the name goes through setName, whose
		// veto is rethrown as WTException.
		number = namedObject.getNumber();
		try{
			setName(namedObject.getName());
		}catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}

	}

	protected String getKeyClassName() {
		return  "wt.vc.baseline.ManagedBaselineKey";
	}

	@Override
	public String getIdentity(){
		return number;
	}

	protected void setToObject(Identified obj) throws WTException{
		// The argument must be a ManagedBaseline, or the cast throws ClassCastException.
		try{
			((ManagedBaseline)obj).setNumber(this.number);
			((ManagedBaseline)obj).setName(getName());
		}catch(WTPropertyVetoException wpve){
			throw new WTException(wpve);
		}
	}

	@Override
	boolean readVersion3487043030686095407L(ObjectInput aStream,long EVUID,boolean isLocallyDefined) throws IOException, ClassNotFoundException {
		if(!isLocallyDefined){
			super_readExternal_ManagedBaselineIdentity(aStream);
		}
		// Order must match the stored layout: name, namespace reference, number, then for non-PDS
		// streams the contained object and container reference.
		name = (String) aStream.readObject();
		namespaceReference = (WTContainerRef) aStream.readObject();
		number = (String) aStream.readObject();
		if(!(aStream instanceof wt.pds.PDSObjectInput)){
		   containedIdentified = (WTContainedIdentified) aStream.readObject();
		   containerReference = (WTContainerRef) aStream.readObject();
		}
		return true;
	}
}
