/*
 * Links a part usage link (role A) to a part master that may stand in for it (role B), with a
 * replacement type, an optional quantity and a reference designator. initialize and
 * setRoleAObjectRef each assign the link's administrative domain from the container of the using
 * part's master: the system domain for a classic container, otherwise the container's default
 * domain. The reference designator is stored in encoded form and decoded on read through the part
 * service. The readVersion methods restore older serialized layouts, which differ mainly in how
 * security labels are stored.
 */
package wt.part;

import com.ptc.windchill.annotations.metadata.GenAsBinaryLink;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.GeneratedRole;
import com.ptc.windchill.annotations.metadata.IconProperties;
import com.ptc.windchill.annotations.metadata.OracleTableSize;
import com.ptc.windchill.annotations.metadata.PropertyAccessors;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;
import com.ptc.windchill.annotations.metadata.SupportedAPI;
import com.ptc.windchill.annotations.metadata.TableProperties;

import java.beans.PropertyChangeEvent;

import wt.access.SecurityLabels;
import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomainHelper;
import wt.fc.EnumeratedTypeUtil;
import wt.fc.ObjectToObjectLink;
import wt.fc.WTReference;
import wt.pds.PDSObjectInput;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;

@GenAsBinaryLink(superClass= ObjectToObjectLink.class, interfaces={wt.access.SecurityLabeled.class,wt.access.PolicyAccessControlled.class,wt.type.TypeManaged.class,wt.iba.value.IBAHolder.class,wt.part.WTPartSubstituteLinkTypeInterface.class}, versions={8811592689584263434L, 4967505487459867763L, 4360721350996506322L, 1299047649239798031L}, roleA=@GeneratedRole(name="substituteFor", type=WTPartUsageLink.class, supportedAPI=SupportedAPI.PUBLIC), roleB=@GeneratedRole(name="substitutes", type=WTPartMaster.class, supportedAPI=SupportedAPI.PUBLIC), properties={@GeneratedProperty(name="replacementType", type=SubstitutesReplacementType.class), @GeneratedProperty(name="referenceDesignator", type=String.class, constraints=@PropertyConstraints(upperLimit=400)), @GeneratedProperty(name="quantity", type=SubstituteQuantity.class, supportedAPI=SupportedAPI.PUBLIC, accessors=@PropertyAccessors(setExceptions={}), constraints=@PropertyConstraints(required=false))}, tableProperties=@TableProperties(oracleTableSize=OracleTableSize.LARGE, tableName="WTPartSubstituteLink", compositeUnique1="roleAObjectRef.key.id+roleBObjectRef.key.id"), iconProperties=@IconProperties(standardIcon="wtcore/images/substitute.gif", openIcon="wtcore/images/substitute.gif"))
public class WTPartSubstituteLink extends _WTPartSubstituteLink {
	
  	// super.initialize runs first, then the domain is chosen from roleAObject's using part; an
  	// exception from the container lookup propagates to the caller, unlike in setRoleAObjectRef.
  	protected void initialize(WTPartUsageLink roleAObject, WTPartMaster roleBObject) throws WTException {
		super.initialize(roleAObject,roleBObject);
		//Substitute should be assigned the domain based on the Part from which it is substituted:
		WTPartMaster pm = roleAObject.getUsedBy().getMaster();
	    if(wt.inf.container.WTContainerHelper.isClassicRef(pm.getContainerReference()))
	      setDomainRef(wt.admin.AdministrativeDomainHelper.getAdminDomainRef(wt.admin.AdministrativeDomainHelper.SYSTEM_DOMAIN));
	    else
	      setDomainRef(pm.getContainer().getDefaultDomainReference());
  	}
	
  	static final long serialVersionUID = 1;

	/**
	 * returns an instance of this class taking into account that the constructor for this object
	 * varies depending on this object's superclass.
	 */
	public static WTPartSubstituteLink newWTPartSubstituteLink(WTPartUsageLink roleAObject, WTPartMaster roleBObject) throws WTException {
		wt.part.WTPartSubstituteLink wtpartsubstitutelink = new WTPartSubstituteLink();
		wtpartsubstitutelink.initialize(roleAObject,roleBObject);
		return wtpartsubstitutelink;
	}

	/**
	 * constructs an object taking into account that the constructor for this	object
	 * varies depending on this superclass.
	 */
	public static WTPartSubstituteLink newWTPartSubstituteLink()throws WTException{
	   WTPartSubstituteLink wtpartsubstitutelink = new WTPartSubstituteLink();
	   wtpartsubstitutelink.initialize();
	   return wtpartsubstitutelink;
   	}


	// The superclass state is read first only when the caller has not already done so. After it
	// come the domain reference, the inherited-domain flag, the replacement type string, then a
	// serialized SecurityLabels object.
	boolean readVersion8811592689584263434L(java.io.ObjectInput input, long readSerialVersionUID, boolean readSuper) throws java.io.IOException, java.lang.ClassNotFoundException {
		
		if(!readSuper)
			super_readExternal_WTPartSubstituteLink(input);
		domainRef = (AdminDomainRef) input.readObject();
		inheritedDomain = input.readBoolean();
		String replacementTypeString = (String) input.readObject();
		try
		{
			// An unrecognized enumerated-type string falls back to the class's own lookup, as in
			// the other readers.
			this.replacementType = (SubstitutesReplacementType) EnumeratedTypeUtil.toEnumeratedType(replacementTypeString);
		}
		catch(WTInvalidParameterException e)
		{
			this.replacementType = SubstitutesReplacementType.toSubstitutesReplacementType(replacementTypeString);
		}
		securityLabels = (SecurityLabels) input.readObject();

		return true;
	}


	boolean readVersion4967505487459867763L(java.io.ObjectInput input, long readSerialVersionUID, boolean readSuper) throws java.io.IOException, java.lang.ClassNotFoundException {
		
		if(!readSuper)
			super_readExternal_WTPartSubstituteLink(input);
		domainRef = (AdminDomainRef) input.readObject();
		inheritedDomain = input.readBoolean();
		String replacementTypeString = (String) input.readObject();
		try
		{
			this.replacementType = (SubstitutesReplacementType) EnumeratedTypeUtil.toEnumeratedType(replacementTypeString);
		}
		catch(WTInvalidParameterException e)
		{
			this.replacementType = SubstitutesReplacementType.toSubstitutesReplacementType(replacementTypeString);
		}
		try {
			  // Here the labels arrive as a string and are rebuilt; a failure becomes an unchecked
			  // WTRuntimeException, since this method may throw only I/O and class errors.
			  securityLabels = wt.access.SecurityLabels.newSecurityLabels((String)input.readObject());
		} catch(wt.util.WTException wte) {
			 throw new wt.util.WTRuntimeException(wte);
		}
		
		// the serialized labels object that follows is read past and discarded
		if (!(input instanceof PDSObjectInput)) {
			// This read is skipped for PDS input, whose stream holds no such object at this point;
			// for other streams it keeps later reads aligned.
			SecurityLabels labels = (wt.access.SecurityLabels) input.readObject();
		}
		
		return true;
	}

	// Same layout as the previous reader: labels as a string plus, for non-PDS input, a trailing
	// labels object.
	boolean readVersion4360721350996506322L(java.io.ObjectInput input, long readSerialVersionUID, boolean readSuper) throws java.io.IOException, java.lang.ClassNotFoundException {
		if(!readSuper)
			super_readExternal_WTPartSubstituteLink(input);
		domainRef = (AdminDomainRef) input.readObject();
		inheritedDomain = input.readBoolean();
		String replacementTypeString = (String) input.readObject();
		try
		{
			this.replacementType = (SubstitutesReplacementType) EnumeratedTypeUtil.toEnumeratedType(replacementTypeString);
		}
		catch(WTInvalidParameterException e)
		{
			this.replacementType = SubstitutesReplacementType.toSubstitutesReplacementType(replacementTypeString);
		}
		try {
			securityLabels = wt.access.SecurityLabels.newSecurityLabels((String)input.readObject());			
		} catch(wt.util.WTException wte) {	
			throw new wt.util.WTRuntimeException(wte);
		} 
		
		// the serialized labels object that follows is read past and discarded
		if (!(input instanceof PDSObjectInput)) {
			SecurityLabels labels = (wt.access.SecurityLabels) input.readObject();
		}
			
		return true;
	}

	// This layout carries no security labels; only the domain, the inherited flag and the
	// replacement type are read.
	boolean readVersion1299047649239798031L(java.io.ObjectInput input, long readSerialVersionUID, boolean readSuper) throws java.io.IOException, java.lang.ClassNotFoundException {
		if(!readSuper)
			super_readExternal_WTPartSubstituteLink(input);
		domainRef = (AdminDomainRef) input.readObject();
		inheritedDomain = input.readBoolean();
		String replacementTypeString = (String) input.readObject();
		try
		{
			this.replacementType = (SubstitutesReplacementType) EnumeratedTypeUtil.toEnumeratedType(replacementTypeString);
		}
		catch(WTInvalidParameterException e)
		{
			this.replacementType = SubstitutesReplacementType.toSubstitutesReplacementType(replacementTypeString);
		}
		return true;
	}
	
	
	/* (non-Javadoc)
	 * @see wt.fc.Link#setRoleAObjectRef(wt.fc.WTReference)
	 */
	public void setRoleAObjectRef(WTReference reference) {
		// The superclass stores the reference first; a null reference leaves the domain untouched.
		super.setRoleAObjectRef(reference);
		if(reference != null) {
			WTPartUsageLink roleAObj = (WTPartUsageLink) reference.getObject();
			WTPartMaster pm = roleAObj.getUsedBy().getMaster();
			// Should be setting substitute link domain to be the same as the Associated Part master domain
			try {
				if(wt.inf.container.WTContainerHelper.isClassicRef(pm.getContainerReference()))
					setDomainRef(AdministrativeDomainHelper.getAdminDomainRef(wt.admin.AdministrativeDomainHelper.SYSTEM_DOMAIN));
				else
					setDomainRef(pm.getContainer().getDefaultDomainReference());
			} catch (WTException e) {
				// Domain lookup failures are printed and not rethrown here, so the role is set
				// even if the domain could not be updated.
				e.printStackTrace();
			}
		}
	}
	
	// Validation runs on the raw value; only the encoded form is stored in the field.
	public void setReferenceDesignator(String newReferenceDesignator) throws WTPropertyVetoException {
		referenceDesignatorValidate(newReferenceDesignator);
		referenceDesignator = getEncodedReferenceDesignator(newReferenceDesignator);
	}
	
	// A veto wrapped as the cause of the service exception is rethrown as is; any other failure
	// becomes a veto with the raw value as both the old and the new event value.
	private String getEncodedReferenceDesignator(String refDes1) throws WTPropertyVetoException {
		String referenceDesignatorNew = null;
		try {
			referenceDesignatorNew = wt.part.WTPartHelper.service.getEncodedReferenceDesignator(refDes1);
		}
		catch(WTException e) {
		if(e.getCause() instanceof WTPropertyVetoException ) {
			throw (WTPropertyVetoException)e.getCause();
		}
		else {
			e.getCause();
			throw new WTPropertyVetoException(e.getLocalizedMessage(), new PropertyChangeEvent(this, "referenceDesignator", refDes1, refDes1));
		}
	}
	return referenceDesignatorNew;
	}
	
	// Decodes the stored value on every read; on a service failure the trace is printed and null
	// is returned.
	public String getReferenceDesignator() {
		String refDes1 = null;
		try {
			refDes1 = wt.part.WTPartHelper.service.getDecodedReferenceDesignator(super.getReferenceDesignator());
		}
		catch(WTException e){
			e.printStackTrace();
		}
		return refDes1;
	}
	
}
