/*
 * Records that a RepresentablesAndMasters object must not be published, or that only its thumbnail
 * is prohibited, together with a description of why. The factory creates an instance, initialize
 * sets the required target and the two properties, and readVersion restores those same values,
 * along with the persist info, from a serialized stream.
 */
package wt.viewmarkup;

import com.ptc.windchill.annotations.metadata.ForeignKeyRole;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedForeignKey;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.MyRole;
import com.ptc.windchill.annotations.metadata.PropertyAccessors;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;
import com.ptc.windchill.annotations.metadata.SetAccess;

import java.io.IOException;
import java.io.ObjectInput;

import wt.fc.InvalidAttributeException;
import wt.fc.ObjectReference;
import wt.fc.PersistInfo;
import wt.representation.RepresentablesAndMasters;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * The target foreign key is required and navigated automatically, and its setter is declared
 * protected, so code outside the package and subclasses sets the target through the factory.
 */
@GenAsPersistable(versions = -8623071228485450117L, properties = {
		@GeneratedProperty(name = "prohibitThumbnailOnly", type = boolean.class),

		@GeneratedProperty(name = "description", type = String.class, javaDoc = "Describes why the Representable is not publishable.  Usually a Representable iteration is not publisheable because of a publishing error, so the description will be an automatically entered description from the publishing process.  Usually a Representable master is not publishable because it is so big that it takes too long to publish, so the description might be entered by an administrator.") }, foreignKeys = {
				@GeneratedForeignKey(foreignKeyRole = @ForeignKeyRole(name = "target", type = RepresentablesAndMasters.class, autoNavigate = true, constraints = @PropertyConstraints(required = true)), myRole = @MyRole(name = "thePublishingProhibition", accessors = { @PropertyAccessors(setAccess = SetAccess.PROTECTED) })) })
public class PublishingProhibition extends _PublishingProhibition {
	static final long serialVersionUID = 1L;

	/**
	 * Creation method for <code>PublishingProhibition</code>
	 * 
	 * @param aRepresentablesAndMasters
	 *            The Reps for which this <code>PublishingProhibition</code> is
	 *            exercisable.
	 * 
	 * @param prohibitThumbnailOnly
	 *            prohibitThumbnailOnly attribute.
	 * 
	 * @param description
	 *            description attribute.
	 * 
	 * @return A new <code>PublishingProhibition</code> instance.
	 * @throws WTException
	 */
	public static PublishingProhibition newPublishingProhibition(RepresentablesAndMasters aRepresentablesAndMasters,
			boolean prohibitThumbnailOnly, String description) throws WTException {
		PublishingProhibition aPublishingProhibition = new PublishingProhibition();
		aPublishingProhibition.initialize(aRepresentablesAndMasters, prohibitThumbnailOnly, description);
		return aPublishingProhibition;
	}

	/**
	 * Complete constructor initialization.
	 * 
	 * @param aRepresentablesAndMasters
	 *            The Reps for which this <code>PublishingProhibition</code> is
	 *            exercisable.
	 * 
	 * @param prohibitThumbnailOnly
	 *            prohibitThumbnailOnly attribute.
	 * 
	 * @param description
	 *            description attribute.
	 * 
	 * @throws WTException
	 */
	protected void initialize(RepresentablesAndMasters aRepresentablesAndMasters, boolean prohibitThumbnailOnly,
			String description) throws WTException {
		try {
			// setTarget is the one step here that can veto; its WTPropertyVetoException is wrapped
			// in a WTException so that the factory declares a single exception type.
			setTarget(aRepresentablesAndMasters);
		} catch (WTPropertyVetoException wtPropertyVetoException) {
			throw new WTException(wtPropertyVetoException);
		}
		// Both properties are assigned to the fields directly, bypassing their setters.
		this.prohibitThumbnailOnly = prohibitThumbnailOnly;
		this.description = description;
	}

	@Override
	public String getIdentity() {
		return null;
	}

	@Override
	public String getType() {
		return null;
	}

	public void checkAttributes() throws InvalidAttributeException {

	}

	// The suffix of the method name matches the versions value in the class annotation.
	@SuppressWarnings("deprecation")
	@Override
	boolean readVersion_8623071228485450117L(ObjectInput input, long classVersionID, boolean thePersistInfoIn)
			throws IOException, ClassNotFoundException {
		// Reads the description, the thumbnail flag, the target reference and the persist info in
		// this fixed order, which must match the order in which they were written; a different
		// order makes a cast fail with ClassCastException or puts a value in the wrong field. Once
		// all four reads succeed the method always returns true, and an IOException or
		// ClassNotFoundException from any read propagates.
		description = (String) input.readObject();
		prohibitThumbnailOnly = input.readBoolean();
		targetReference = (ObjectReference) input.readObject();
		thePersistInfo = (PersistInfo) input.readObject();
		return true;
	}

}
