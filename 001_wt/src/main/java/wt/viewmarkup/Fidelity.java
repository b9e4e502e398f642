/*
 * Persistent, typed content holder that belongs to a MultiFidelityDerivedImage through a required
 * foreign key kept in the multiFidelityDerivedImageReference column, with cascade set on the
 * fidelity role. A composite index covers that owner key. The public factories build a bare
 * instance through the private no-argument factory, copy the owner's domain, set the soft type and
 * point the reference at the owner, in that order. The class extends the generated _Fidelity and
 * adds no state of its own.
 */
package wt.viewmarkup;

import com.ptc.windchill.annotations.metadata.ColumnProperties;
import com.ptc.windchill.annotations.metadata.ForeignKeyRole;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedForeignKey;
import com.ptc.windchill.annotations.metadata.MyRole;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;
import com.ptc.windchill.annotations.metadata.TableProperties;

import wt.access.PolicyAccessControlled;
import wt.content.ContentHolder;
import wt.fc.ObjectReference;
import wt.fc.WTObject;
import wt.type.TypeDefinitionInfo;
import wt.type.TypeDefinitionReference;
import wt.type.Typed;
import wt.type.TypedUtility;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

@GenAsPersistable(superClass = WTObject.class, interfaces = {ContentHolder.class,Typed.class,PolicyAccessControlled.class},extendable=false,
foreignKeys={@GeneratedForeignKey(name = "multiFidelityDerivedImageLink", foreignKeyRole=@ForeignKeyRole(name="multiFidelityDerivedImage",type=MultiFidelityDerivedImage.class, constraints=@PropertyConstraints(required=true),columnProperties=@ColumnProperties(columnName="multiFidelityDerivedImageReference")),
							myRole=@MyRole(name="fidelity",cascade=true))},
tableProperties=@TableProperties(compositeIndex1="multiFidelityDerivedImageReference.key.id"))
public class Fidelity extends _Fidelity {
	static final long serialVersionUID = 1L;

	// Private, so callers must use the factories that supply an owner; it does no initialization
	// itself.
	private static Fidelity newFidelity() throws WTException {

		final Fidelity instance = new Fidelity();
		return instance;
	}
	

	/**
	 * Service method for creating a Fidelity instance; this version
	 * is recommended for use when the WTType is specified as String
	 *
	 * @param multiFidelityDerivedImage
	 * @param typeName
	 * @return Fidelity
	 * @throws WTException
	 **/
	public static Fidelity newFidelity(final MultiFidelityDerivedImage multiFidelityDerivedImage, final String typeName)
			throws WTException {
		// Resolves the type name to a TypeDefinitionReference with TypedUtility and then hands off
		// to the reference-based factory, so both paths build the object the same way.
		return newFidelity(multiFidelityDerivedImage, TypedUtility.getTypeDefinitionReference(typeName));
	}

	/**
	 * Service method for creating a Fidelity instance
	 *
	 * @param multiFidelityDerivedImage
	 * @param typeDefinitionRef
	 * @return Fidelity
	 * @throws WTException
	 **/
	public static Fidelity newFidelity(final MultiFidelityDerivedImage multiFidelityDerivedImage,
			final TypeDefinitionReference typeDefinitionRef) throws WTException {
		final Fidelity instance = null;
		try{
		final Fidelity tempInstance = newFidelity();
		// The new fidelity takes the owning image's domain reference, so it sits in the same
		// administrative domain as its owner. A null owner fails here with a NullPointerException,
		// which neither catch handles.
		tempInstance.setDomainRef(multiFidelityDerivedImage.getDomainRef());
		tempInstance.setTypeDefinitionReference(typeDefinitionRef);
		// This reference is the value that the required foreign key persists.
		tempInstance.setMultiFidelityDerivedImageReference(ObjectReference.newObjectReference(multiFidelityDerivedImage));
		return tempInstance;
		}catch(WTException e){
			throw new WTException("Error: Creating the new Fidelity object failed");
		}catch(WTPropertyVetoException ex){
			throw new WTException("Error: Setting the MultiFidelityDerivedImage reference on the new Fidelity object failed.");
		}
	}

	@Override
	public TypeDefinitionInfo getTypeDefinitionInfo() {
		return null;
	}

	@Override
	public Object getValue() {
		return null;
	}

	@Override
	public void setValue(String arg0, String arg1) {
	}
	
	@Override
	public String getFlexTypeIdPath() {
		return null;
	}
}
