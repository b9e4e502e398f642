package wt.vc;

import com.ptc.windchill.annotations.metadata.ColumnProperties;
import com.ptc.windchill.annotations.metadata.GenAsObjectMappable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.PropertyAccessors;
import com.ptc.windchill.annotations.metadata.SetAccess;

import java.beans.PropertyChangeEvent;
import java.io.IOException;
import java.io.ObjectInput;

import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.QueryKey;
import wt.fc.ReferenceUtils;
import wt.fc.WTReference;
import wt.identity.IdentityFactory;
import wt.pds.PDSObjectInput;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;

/**
 * This class is used to uniquely identify versions in a database.  It is used
 * for establishing relationships to specific versions in lieu of the other
 * references which point to single objects.
**/
@GenAsObjectMappable(
	versions=7263052232937541122L, 
	interfaces=WTReference.class, 
	properties={
		@GeneratedProperty (
			name="key", 
			type=wt.vc.VersionForeignKey.class,  
			accessors=@PropertyAccessors(setExceptions={})),
			
		@GeneratedProperty (
			name="object", 
			type=wt.vc.Iterated.class,  
			accessors=@PropertyAccessors(setAccess=SetAccess.PRIVATE, getExceptions=WTRuntimeException.class, setExceptions={}), 
			columnProperties=@ColumnProperties(persistent=false))
	}
)

public class VersionReference extends _VersionReference {
	static final long serialVersionUID = 1;

	/**
	 * Returns the string representation of the key if the key
	 * exists; <code>null</code> otherwise.
	**/
	public java.lang.String toString()
	{
		if( getKey()!= null)
			return getKey().toString();
		else
			return null;
	}
    
    public QueryKey getKey()
    {
		VersionForeignKey lclKey=key;
		// A key whose branch id is 0 counts as no key, so every caller of getKey sees null for it.
		if (lclKey==null || lclKey.getBranchId() == 0) {
			lclKey=null;
		}
		return lclKey;
    }
    
    public void setKey(QueryKey keyIn)
    {
        key=(VersionForeignKey)keyIn;
    }
    
	/**
	 * Returns the object identified by the key.
	**/
	public Iterated getObject() throws WTRuntimeException
	{
		// Inflated lazily and cached. With no usable key the result stays null and no lookup
		// happens.
		if( object == null ) {
			VersionForeignKey lclKey = (VersionForeignKey) getKey();
			if (lclKey!=null) {
				object = (Iterated)ReferenceUtils.getInflator().get(lclKey);
			}
		}
		return object;
	}
	
	/**
	 * Obtains an instance of this class.
	 * @param obj The reference's object.
	**/
	public static VersionReference newVersionReference(Iterated obj)
		throws WTException
	{
		VersionReference ref = new VersionReference();
		ref.initialize( obj );
		return ref;
	}
	
	/**
	 * Obtains an instance of this class.
	 * @param versionForeignKey The reference's foreign key.
	**/
	public static VersionReference newVersionReference( VersionForeignKey
		versionForeignKey )	throws WTException
	{
		VersionReference ref = new VersionReference();
		ref.initialize( versionForeignKey );
		return ref;
	}
	
	public void refresh() throws WTException
	{
		VersionForeignKey lclKey=(VersionForeignKey)getKey();
		if (lclKey != null) {
			// Replaces the cached object with a fresh copy. Without a key the cached object is
			// left untouched.
			object = (Iterated)ReferenceUtils.getInflator().refresh(lclKey);
		}
	}
	
	
	/**
	 * Compares key or if null this object with another object.
	**/
	public boolean equals( java.lang.Object object )
	{
		if( object == this )
			return true;
		if( object == null )
			return false;
		if( !( object instanceof VersionReference ) )
			return false;
		
		VersionReference reference = (VersionReference)object;
		VersionForeignKey foreignKey        = (VersionForeignKey)getKey();
		VersionForeignKey referenceKey = (VersionForeignKey)reference.getKey();
		// A keyless reference compares by its held objects; two keyless references with no objects
		// are equal. A keyed reference is equal only to another reference with an equal key,
		// whatever objects they hold.
		if( ( foreignKey == null ) || (foreignKey.getBranchId() == 0) )
		{
			if( this.object == null )
				return ( reference.object == null );
			if( reference.object == null )
				return false;
			return this.object.equals( reference.object );
		}
		if( referenceKey == null )
			return false;
		return foreignKey.equals( referenceKey );
	}
	
	/**
	 * Returns the hashcode, using either the key of the object as available.
	**/
	public int hashCode()
	{
		// Mirrors equals: keyed references hash by key, keyless ones by object. With neither, only
		// the same instance gets a matching hash, which agrees with equals only when the other
		// side is itself.
		if( getKey() == null ) {
			// in case the object is not set either, use the identityHashCode.
			// This is not *this* perfect, but should be sufficiently good
			// to avoid major problems.
			return (object == null) ? System.identityHashCode(this)
									: object.hashCode();
		}
		return getKey().hashCode();
	}

	/**
	 * This method determines if 'persistable' is a reference to 
	 * 'this.object'; otherwise, the key is checked. If either the object or
	 * the key of the 'persistable' is equal to that of this reference, then
	 * this method returns <code>true</code>. 
	 * @return Boolean indicating if 'persistable is a reference to
	 * this reference.
	**/
	public boolean references( Persistable persistable )
	{
		if( persistable == null )
			return false;
		// An identity check first avoids inflating this.object.
		if( persistable == this.object )
			return true;
		// Now the key is checked for equality rather than forcing
		// the inflation of this.object
		if ( !(persistable instanceof Iterated) )
			return false;
		IterationInfo info = ((Iterated)persistable).getIterationInfo();
		// Only the latest iteration can match by key. An older iteration on the same branch
		// returns false.
		if (info == null || !info.isLatest())
			return false;
		else {
			if(    getKey() != null
				&& info.getBranchId() == ((VersionForeignKey)getKey()).getBranchId() )
				return true;
			else
				return false;
		}
	}
	
	protected void initialize( Iterated obj ) throws WTException
	{
		object = obj;
		// An object without iteration info yields a null key, not an error.
		if( (object != null) && (object.getIterationInfo() != null) )
			setKey( VersionForeignKey.newVersionForeignKey(object.getClass(), object.getIterationInfo().getBranchId() ));
		else
			setKey( null );
	}
	
	protected void initialize( VersionForeignKey versionForeignKey )
		throws WTException
	{
		setKey( versionForeignKey );
	}
	
	public java.lang.Class getReferencedClass()
	{
		 // Works from the key when present, otherwise from the held object.
		 return ObjectReference.getReferencedClass(getKey(), object);
	}
    
	/**
	 * Reads in a prior release. See wt.fc.Externalizable
	**/
	boolean readVersion7263052232937541122L(ObjectInput in, long theVersion,
		boolean doIdentifyReadAsStored) throws IOException, ClassNotFoundException
	{
		key = (VersionForeignKey) in.readObject();

		// PDS Mod. If we are currently doing a PIE operation we don't want
		// to read in the transient field.
		if (!(in instanceof PDSObjectInput)) {
			// Skipped for PDSObjectInput. The object is then inflated on demand from the key.
			object = (Iterated) in.readObject();
		}
		return true;
	}

    /** 
     * Sets the object to null.  Used to force the re-inflation of the object
     * next time it is accessed.
     */
    public void deflate()
	{
		// The key is kept, so getObject can reload the object afterwards.
		object = null;
	}

    /**
    * Returns whether our object is already inflated.
    * @return boolean to indicate whether our object is null.
    */
    public boolean isInflated()
    {
        return (object != null);
    }
    
    // Replaces both object and key. A WTException turns into a veto that carries the old and new
    // display identities.
    public void setObject( Iterated obj ) throws WTPropertyVetoException {
		try {
			this.initialize( obj );
		} catch( WTException ee ) {
			throw new WTPropertyVetoException(
				"Could not assign object to reference",
				new PropertyChangeEvent(
					this, "object",
					(object==null) ? key
								   : IdentityFactory.getDisplayIdentity(object),
					IdentityFactory.getDisplayIdentity(obj)));
		}
    }

}
