package wt.sandbox;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.TableProperties;

import java.beans.PropertyChangeEvent;
import java.io.IOException;
import java.io.ObjectInput;

import wt.fc.InvalidAttributeException;
import wt.fc.PersistenceHelper;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainerRef;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.baseline.Baseline;
import wt.vc.baseline.NonStrictBaseline;

/**
 * The unique composite on the container reference id allows at most one SandboxBaseline per
 * container.
 */
@GenAsPersistable( interfaces = {
    Baseline.class,
    WTContained.class,
    NonStrictBaseline.class
}, versions = {
    -3058222408490329287L
}, tableProperties = @TableProperties( compositeUnique1 = "containerReference.key.id", compositeIndex7 = "" ) )
public final class SandboxBaseline extends _SandboxBaseline {

	static final long serialVersionUID = 1;

	/**
	 * Creates a new instance of SandboxBaseline
	 *
	 * @return A handle to the SandboxBaseline created
	 * @throws WTException if there is a problem creating the new SandboxBaseline
	 */
	public static SandboxBaseline newSandboxBaseline() throws WTException {
		SandboxBaseline x = new SandboxBaseline();
		x.initialize();
		return x;
	}

	/**
	 * Initialize new SandboxBaseline
	 *
	 * @throws WTException if there is a problem initializing new SandboxBaseline
	 */
	protected void initialize() throws WTException {
	}

	/**
	 * Get the identity of the object.
	 */
	public String getIdentity() {
		// Always null, so callers must cope with no identity.
		return null;
	}

	/**
	 * Get the type of the object.
	 */
	public String getType() {
		return null;
	}

	/**
	 * Checks the values of the attributes for validity. No checks are made.
	 *
	 * @throws wt.fc.InvalidAttributeException Invalid attribute error.
	 */
	public void checkAttributes() throws InvalidAttributeException {
	}

	/**
	 * set Sandbox Baseline Container Reference
	 *
	 * @throws WTPropertyVetoException
	 */
	public void setContainerReference( WTContainerRef containerReference )
	    throws WTPropertyVetoException {

		// Validation runs first, so an invalid value is rejected even before the object is stored.
		containerReferenceValidate( containerReference );

		// if this object is in the database...
		if ( PersistenceHelper.isPersistent( this ) ) {
			// Once stored, the container reference cannot change. The veto event carries the old
			// and new values.
			throw new WTPropertyVetoException(
			    "wt.sandbox.sandboxResource",
			    "14",
			    null,
			    new PropertyChangeEvent(
			        this,
			        "containerReference",
			        this.containerReference,
			        containerReference
			    )
			);
		} else {
			this.containerReference = containerReference;
		}
	}

    // Fields must be read in exactly the order they were written for this serialized version. A
    // different order would assign values to the wrong fields or fail.
    boolean readVersion_3058222408490329287L(ObjectInput input, long readSUID, boolean doSuper) throws IOException, ClassNotFoundException {
        this.containerReference = (wt.inf.container.WTContainerRef)input.readObject();
        this.dirty = input.readBoolean();
        this.lock = (wt.locks.Lock)input.readObject();
        this.thePersistInfo = (wt.fc.PersistInfo)input.readObject();
        return true;
    }
}
