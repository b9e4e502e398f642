package wt.vc.views;

import com.ptc.windchill.annotations.metadata.ColumnProperties;
import com.ptc.windchill.annotations.metadata.GenAsObjectMappable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.GetAccess;
import com.ptc.windchill.annotations.metadata.PropertyAccessors;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;
import com.ptc.windchill.annotations.metadata.SetAccess;

import java.io.IOException;
import java.io.ObjectInput;

import wt.fc.CachedObjectReference;
import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.pds.PDSObjectInput;
import wt.util.WTException;
import wt.util.WTRuntimeException;

/**
 * The ViewReference class represents a View. The View is held only thru a
 * reference. There is an additional non-persistent variable, name, for a View.
 * Once the View is retrieved, the name is filled in thru the inflate method.
 * 
 **/

@GenAsObjectMappable(
		superClass = CachedObjectReference.class,
		versions = 474185184433863156L,
		properties = {
				@GeneratedProperty(
						name = "name",
						type = String.class,
						javaDoc = "Non-persistent attribute that is filled in by the inflate"
								+ " in the query results thru the cached object.",
						accessors = { @PropertyAccessors(setAccess = SetAccess.PRIVATE) },
						columnProperties = {
								@ColumnProperties(persistent = false) }),
				@GeneratedProperty(
						name = "object",
						type = wt.vc.views.View.class,
						concrete = false,
						accessors = { @PropertyAccessors(
								getAccess = GetAccess.PRIVATE ,
								setExceptions = {}) },
						constraints = {
								@PropertyConstraints(required = false) },
						columnProperties = {
								@ColumnProperties(persistent = false) }) })
public final class ViewReference extends wt.vc.views._ViewReference {
	static final long serialVersionUID = 1;

	// The name is not persisted, so a reference built only from an identifier has no name until
	// the first call here inflates it.
	public String getName() {
		if (!this.isInflated())
			inflate(); 
		return name;
	}

	public static ViewReference newViewReference() throws WTException {

		ViewReference instance = new ViewReference();
		instance.initialize();
		return instance;
	}

	public static ViewReference newViewReference(View obj) throws WTException {

		ViewReference instance = new ViewReference();
		instance.initialize(obj);
		return instance;
	}

	// The view must not be null. The name is copied from it and the reference is marked inflated,
	// so later getName calls do not fetch it again.
	protected void initialize(View obj) throws WTException {
		
		super.initialize(obj);
		name = obj.getName();
		setInflated(true);
	}

	public static ViewReference newViewReference(ViewReference obj) throws WTException {

		ViewReference instance = new ViewReference();
		instance.initialize(obj);
		return instance;
	}

	// Reading ref.getName() may inflate ref itself before its name is copied.
	protected void initialize(ViewReference ref) throws WTException {
        
		super.initialize(ref);
		name    = ref.getName();
		setInflated(true);
	}

	public static ViewReference newViewReference(ObjectIdentifier oid) throws WTException {

		ViewReference instance = new ViewReference();
		instance.initialize(oid);
		return (instance);
	}
  
	// The inflated flag is not set here, so the first getName call loads the view.
	protected void initialize(ObjectIdentifier oid) throws WTException {
		super.initialize(oid);
	}
    
    public String getIdentity()
    {
        return this.getName();
    }
    
    
	// The cast throws ClassCastException for anything other than a View. WTException is wrapped
	// because this signature declares no checked exceptions.
	public void inflate(Persistable p) {
        
        try {
			this.initialize((View)p);
		} catch (WTException e) {
			throw new WTRuntimeException (e, RESOURCE, "12", null);
		}
	}
	public void inflate(CachedObjectReference p) {
        
		try {
			this.initialize((ViewReference)p);
		} catch (WTException e) {
			throw new WTRuntimeException (e, RESOURCE, "12", null);
		}
	}
    /**
     * Restores the state of the implementation object to the serializable form.
     *
     * @param input ObjectInput stream containing serialized data for a 
     * ViewReference.
     **/
    @Override
    boolean readVersion474185184433863156L(ObjectInput input, long readSUID, boolean superAlreadyRead) 
			throws IOException, ClassNotFoundException 
	{
		// The name is read only from non-PDS streams, matching writeExternal, which omits it for
		// PDSObjectOutput.
		if(!superAlreadyRead)
            super_readExternal_ViewReference(input);
        
		// name is not part of the stream when reading from a PDS object input
		if (!(input instanceof PDSObjectInput)) {
			name = (java.lang.String)input.readObject();
		}
		return true;
	}

	/**
	* Forces this to update its non-persistable state with the latest values from the repository.
	**/
	@Override
	public void refresh() throws WTException {
		// Only a reference with a key is reloaded; without one, refresh does nothing.
		if (this.getKey() != null) {
			this.setObject(
				ViewHelper.service.getView((ObjectIdentifier)this.getKey()));
		}
	}

} // End of class
