/*
 * A final profile type whose persistent fields and icons are declared by the generation annotation
 * on the class. These include a required boolean profileEnabled that starts false, and the
 * generated superclass supplies its accessors. newStandardProfile creates an instance and runs
 * initialize with the profile name. getProfileType always reports STANDARD.
 */
package wt.org;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.IconProperties;
import com.ptc.windchill.annotations.metadata.PropertyAccessors;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;

import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * This object is tied to the default implementation of the Profile business object. 
 * 
 */
@GenAsPersistable(
	superClass = Profile.class,
	properties = {
			@GeneratedProperty(name = "profileEnabled",
					type = boolean.class,
					initialValue="false",
					javaDoc = "Indicates whether the profile is enabled. A value of true means the profile is enabled.",
					accessors = @PropertyAccessors(
							setExceptions = { WTException.class, WTPropertyVetoException.class }),
					constraints = @PropertyConstraints(required = true)),
	},

	iconProperties = @IconProperties(
			standardIcon = "netmarkets/images/profileuser.gif",
			openIcon = "netmarkets/images/profileuser.gif")
)

public final class StandardProfile extends _StandardProfile {

	static final long serialVersionUID = 1;

    // The factory pairs construction with initialization, so callers get an instance already
    // carrying its profile name.
    public static StandardProfile newStandardProfile(String profileName) throws WTException {
        StandardProfile ip = new StandardProfile();
        ip.initialize(profileName);
        return ip;
    }

    @Override
    public void initialize(String s) throws WTException {
        // Only delegates, so all name handling lives in the superclass initialize.
        super.initialize(s);
    }
    
    @Override
    public Type getProfileType() {
    	// The type is fixed per class rather than stored, so every instance reports STANDARD.
    	return Profile.Type.STANDARD;
    }
}
