package wt.vc;

import com.ptc.windchill.annotations.metadata.ColumnProperties;
import com.ptc.windchill.annotations.metadata.GenAsObjectMappable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.GetAccess;
import com.ptc.windchill.annotations.metadata.PropertyAccessors;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;

import wt.pds.PDSObjectInput;
import wt.series.MultilevelSeries;
import wt.series.SeriesException;
import wt.util.WTException;

/**
  A Version identifier.
  **/
@GenAsObjectMappable (
	versions=-4288274760220598776L,
	properties =
	{
		@GeneratedProperty (
			name = "versionId",
			type = java.lang.String.class,
			javaDoc = "An identifier that uniquely labels a version. This attribute seems to be duplicative with the \"value\" attribute within the \"identifier\" attribute but is required since the identifier is typed as an abstract class that can't be correctly generated for externalization (i.e., the abstract class is all that's known at the time of generation to apply as the class for constructing a new instance).  <P> For this [duplicative] declaration to work the \"identifier\" must be specified as not persistent. Its accessors must handle the translations between it and this id. And there must be no accessors generated for this id. </P>",
			accessors = @PropertyAccessors (
				getAccess = GetAccess.PRIVATE
			),
			constraints = @PropertyConstraints (
				upperLimit=60
			)),
			
		@GeneratedProperty (
			name = "versionLevel",
			type = java.lang.Integer.class,
			initialValue = "new Integer( 0 )",
			javaDoc = "A value that identifies what level the version id is at. This attribute seems to be duplicative with the \"level\" attribute within the \"identifier\" attribute but is required since the identifier is typed as an abstract class that can't be correctly generated for externalization (i.e., the abstract class is all that's known at the time of generation to apply as the class for constructing a new instance).  <P> For this [duplicative] declaration to work the \"identifier\" must be specified as not persistent. Its accessors must handle the translations between it and this id. And there must be no accessors generated for this level. </P>",
			accessors = @PropertyAccessors (
				getAccess = GetAccess.PRIVATE
			)),
			
		@GeneratedProperty (
			name = "versionSortId",
			type = java.lang.String.class,
			javaDoc = "An identifier that allows the database to sort based on revision.",
			accessors = @PropertyAccessors (
				getAccess = GetAccess.PRIVATE
			)),
			
		@GeneratedProperty (
			name = "series",
			type = wt.series.MultilevelSeries.class,
			accessors = @PropertyAccessors (
				getAccess = GetAccess.PRIVATE
			),
			constraints = @PropertyConstraints (
				required = true
			),
			columnProperties = @ColumnProperties (
				persistent = false
				))
	}
)


public class VersionIdentifier extends _VersionIdentifier {
	static final long serialVersionUID = 1;
	
	// Either of these stream versions selects the older layout in readOldVersion. Any other value
	// there raises InvalidClassException.
	protected static final long OLD_FORMAT_VERSION_UID = -2577128783382347337L;
	protected static final long OLD_FORMAT_VERSION_UID_PRE_9_0 = 2932594895200469029L;
	
	/**
	  Used for setting or retrieving <emphasis>identifier</emphasis>..
	  
	  @see #getVersionId
	  @see #getVersionLevel
	  **/
	public static final String VERSIONID = 	"versionId";
	
	/**
	  Used for setting or retrieving <emphasis>level</emphasis>..
	  
	  @see #getVersionId
	  @see #getVersionLevel
	  **/
	public static final String VERSIONLEVEL = 	"versionLevel";
	
	/**
	  Used for setting or retrieving <emphasis>sortedValue</emphasis>..
	  
	  @see #getVersionSortId
	  **/
	public static final String VERSIONSORTID = 	"versionSortId";	
	
	/**
	 * Reads in a prior release. See wt.fc.Externalizable
	 * Based on the version of the VersionIdentifier or one of its superclasses
	 * call the matching method. True is returned when the specified version 
	 * number was found, an InvalidClassException is thrown when it is not.
	 * 
	 * @param in The stream to read the data from.
	 * @param theVersion The revision number that is read out of the persisted
	 * form of this VersionIdentifier.
	 * @param forceIdentifierConstraints Forces identifier read operations
	 * to ignore identifier constraints such as blank checking.
	 * @return Whether a method was available.
	**/
	boolean readOldVersion(ObjectInput in, long theVersion,
		boolean doIdentifyReadAsStored, boolean forceIdentifierConstraints)
			throws IOException, ClassNotFoundException
	{
		// This never becomes false. An unrecognized version throws instead of returning false.
		boolean foundMatch = true;
	
		// determine what to do based on incoming version number.
		if ((theVersion == OLD_FORMAT_VERSION_UID) ||
			(theVersion == OLD_FORMAT_VERSION_UID_PRE_9_0))
		{
		
		// no need to do anything for multiseries in vc
			versionId = (String) in.readObject();
			// Reads must follow the order the old format wrote them: id, level, then series. The
			// old layouts carry no versionSortId, so that field keeps whatever value it already
			// had.
			versionLevel = (Integer) in.readObject();

			// PDS Mod. If we are currently doing a PIE operation we don't want
			// to read in the transient field.
			if (!(in instanceof PDSObjectInput)) {
				// A PDSObjectInput stream does not carry the series. It then stays null, and
				// getSeries rebuilds it from the stored fields.
				series = (MultilevelSeries) in.readObject();
			}
		}
		else {
			// An unrecognized version has been provided. Relay this failure.
			throw new InvalidClassException (CLASSNAME,
				"Local class not compatible: stream classdesc"
				+ " externalizationVersionUID=" + theVersion
				+ " local class externalizationVersionUID=" 
				+ -4288274760220598776L);
		}
		return foundMatch;
	}
    
	  /**
		Returns a newly constructed and initialized instance
		of this class.

		@exception WTException  A failure was encountered while trying
		to initialize the new instance.
		**/
	public static VersionIdentifier newVersionIdentifier() throws WTException
	{
		VersionIdentifier versionIdentifier = new VersionIdentifier();
		versionIdentifier.initialize();
		return versionIdentifier;
	}
	
	
	/**
	 * Returns a newly constructed and initialized instance
	 * of this class.
	 *
	 * @param mlSeries The series to be used by the version identifier.
     * @exception WTException A failure was encountered while trying
     * to initialize the new instance.
	**/
	public static VersionIdentifier newVersionIdentifier(MultilevelSeries mlSeries)
		throws WTException
	{
		VersionIdentifier vi = new VersionIdentifier();
		vi.initialize(mlSeries);
		return vi;
	}

	
	/**
	  Retrieves the MultilevelSeries that was used to create this identifier.
	  If no series is held, it will be rebuilt from the attributes
	  <code>versionId</code>, <code>versionLevel</code> and
	  <code>versionSortId</code>; otherwise a clone of the held series is
	  returned.
	  
	  @return     The <code>MultilevelSeries</code> based on the
	  <code>versionId</code>, <code>versionLevel</code> and <code>
	  versionSortId</code>
	  **/
	public MultilevelSeries getSeries()
		throws VersionControlException
        {
        
		try {
        	// With no held series, each call builds a new one from versionId, versionLevel and
        	// versionSortId and does not store it. Otherwise a clone is returned, so changes by
        	// callers never reach the held series.
        	return series==null?MultilevelSeries.newMultilevelSeries(getConceptualClassname(), versionId, versionLevel, versionSortId)
				: (MultilevelSeries)series.clone();
        }
  
        catch ( SeriesException ee )
         {
          // Both series and clone failures reach callers as VersionControlException.
          throw new VersionControlException(ee);
         }
	    catch ( CloneNotSupportedException ce )
		{
		  throw new VersionControlException(ce);
		}
     }
		
	/**
	  Retrieves the value from the held MultilevelSeries.
	  
	  @return     The <code>MultilevelSeries</code> value based on the
	  <code>versionId</code> read from the database.
	  **/
	public String getValue()
	{
		// Stays null when the series cannot be obtained, because the exception below is swallowed.
		String answer = null;
		try
		{
			answer = getSeries().getValue();
		}
		catch( VersionControlException ee)
		{
		}
		return answer;
	}

	protected void initialize() throws WTException
	{
		// versionId and versionLevel are copied from the new series so the persisted fields agree
		// with it from the start.
		series = MultilevelSeries.newMultilevelSeries(getConceptualClassname());
		versionId = series.getValue();
		versionLevel = series.getLevel();
	}

	protected void initialize( MultilevelSeries seriesIn )
		throws WTException
	{
		// The given series is held as is, not copied, so later changes to it show through
		// getSeriesNoClone. A null argument fails at the getValue call below.
		series = seriesIn;
		versionId = series.getValue();
		versionLevel = series.getLevel();
	}
	
	/**
	 * Reads in a prior release. See wt.fc.Externalizable
	 * 
	 * @param in The stream to read the data from.
	 * @param theVersion The revision number that is read out of the persisted
	 * form of this VersionIdentifier.
	 * @return Always true.
	 * @throws IOException Occurs a problem reading the data.
	 * @throws ClassNotFoundException Class of a serialized object cannot
	 * be found.
	**/
	boolean readVersion_4288274760220598776L(ObjectInput in, long theVersion,
	boolean bln) throws IOException, ClassNotFoundException
	{
		//
		// Note -
		// The identifier attribute has been changed to an abstract entity.
		// It's not correct to keep putting abstracted objects into the
		// database. So, pull out it's state into this class' state. Use the
		// new attributes for the correct initialization, and don't generated
		// accessors for those new attributes.
		//
		// The field that was holding the identifier value is required.
		// Add version acccessors to handle that backwards compatibility.
		//

		versionId = (String) in.readObject();
		// Current layout order: id, level, sort id, then series. It must match the write side
		// exactly.
		versionLevel = (Integer) in.readObject();
		versionSortId = (String) in.readObject();

		// PDS Mod. If we are currently doing a PIE operation we don't want
		// to read in the transient field.
		if (!(in instanceof PDSObjectInput)) {
			// Skipped for PDSObjectInput, as in readOldVersion, which leaves series null.
			series = (MultilevelSeries) in.readObject();
		}	

		return true;
	}

	protected boolean seriesIsSet()
	{
		// Tells a held series apart from one getSeries would rebuild.
		return (series != null);
	}

	/**
	 * The get method is used to access the field corresponding to the <code>
	 * series</code> attribute. Will return whatever exists in the series attribute.
	 * @see #setSeries
	 * @return The value stored in the series attribute.
	**/
	public MultilevelSeries getSeriesNoClone() throws VersionControlException
	{
		if (series != null)
		{
			// Returns the held instance itself, so changes made through it alter this identifier.
			return series;
		}
		else
		{
			// With nothing held, the result is a freshly built series that this identifier does
			// not keep.
			return getSeries();
		}
	}

	/**
	 * The get method is used to access the field corresponding to the <code>
	 * versionId</code> attribute.
	 * @return The value stored in the versionId attribute.
	**/
	protected java.lang.String getVersionId()
	{
		return this.versionId;
	}

	/**
	 * The get method is used to access the field corresponding to the <code>
	 * versionLevel</code> attribute.
	 * @return The value stored in the versionLevel attribute.
	**/
	protected java.lang.Integer getVersionLevel()
	{
		return this.versionLevel;
	}
	
	/**
	 * The get method is used to access the field corresponding to the
	 * <code>versionSortId</code> attribute.
	 * 
	 * @see #setVersionSortId
	 * 
	 * @return Returns the value stored in the versionSortId attribute.
	 */
	public java.lang.String getVersionSortId() {
		return versionSortId;
	}

	/**
	 * The set method sets the field corresponding to the <code>series</code>
	 * attribute. Doesn't check anything, just sets.
	 * @see #getSeries
	**/
	protected void setSeries(MultilevelSeries series)
	{
		this.series = series;
	}

	/**
	 * The set method sets the field corresponding to the
	 * <code>versionSortId</code> attribute.  Doesn't check anything, just sets.
	 * 
	 * @see #getVersionSortId
	 */
	public void setVersionSortId(java.lang.String versionSortId) {
		// Not kept in step with the held series. Callers must keep the two consistent.
		this.versionSortId = versionSortId;
	}
}
