package wt.org;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.IconProperties;

/**
 * A group that acts as a profile; it can be enabled or disabled and has a profile type.
 */
@GenAsPersistable(
		  superClass = WTGroup.class,
 iconProperties = @IconProperties( 
		 standardIcon = "netmarkets/images/profileuser.gif",
 openIcon = "netmarkets/images/profileuser.gif") )
public abstract class Profile extends _Profile {

	/**
	 * Fixed at 1 so serialized instances stay compatible across recompiles. Changing it makes
	 * previously serialized profiles fail to deserialize.
	 */
	static final long serialVersionUID = 1;
	
    /**
     * The profile type
     * @see #getProfileType
     */
    public static enum Type {
    	
		/**
		 * a standard profile
		 */
		STANDARD,
		
		/**
		 * a licensing profile
		 */
		LICENSE,
		
		/**
		 * any type of profile
		 */
		ANY
    }
    
    /**
     * Is the profile enabled?
     * 
     * @return boolean whether or not the profile is enabled
     */
    public abstract boolean isProfileEnabled();

    /**
     * Gets the profile type
     * @return {@link wt.org.Profile.Type}, the profile type
     */
    public abstract Type getProfileType();

}
