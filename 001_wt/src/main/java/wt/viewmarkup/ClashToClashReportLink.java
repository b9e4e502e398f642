/*
 * Persists one interference from an interference report as a link whose role A is the clash markup
 * and role B is the report markup, holding its names, instance paths, severity, volume, minimum
 * distance, status, the two clash item transforms, six JSON attribute strings and a
 * gzip-compressed XML block. Attribute setters turn a map into a JSON string on the persisted
 * property, and the matching getters parse that string on first use and keep the result in a
 * transient map. setBlock(String) compresses text into the block and getBlockAsInflatedString
 * reverses it. relativeTransformsEqual decides whether two links place their two clash items the
 * same way relative to each other, pairing parts by master reference and comparing matrices entry
 * by entry within a tolerance. getInterferenceStatus combines the persisted status int with the
 * clash markup's detection flag, or falls back to a transient status set by a caller.
 */
package wt.viewmarkup;

import com.ptc.windchill.annotations.metadata.Cardinality;
import com.ptc.windchill.annotations.metadata.ColumnProperties;
import com.ptc.windchill.annotations.metadata.ColumnType;
import com.ptc.windchill.annotations.metadata.ForeignKeyRole;
import com.ptc.windchill.annotations.metadata.GenAsBinaryLink;
import com.ptc.windchill.annotations.metadata.GeneratedForeignKey;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.GeneratedRole;
import com.ptc.windchill.annotations.metadata.OracleTableSize;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;
import com.ptc.windchill.annotations.metadata.Serialization;
import com.ptc.windchill.annotations.metadata.TableProperties;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.vecmath.Matrix4d;

import org.json.JSONException;
import org.json.JSONObject;

import wt.enterprise.Master;
import wt.epm.structure.Transform;
import wt.fc.ObjectReference;
import wt.fc.ObjectToObjectLink;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;
import wt.viewmarkup.ViewMarkUpHelper.InterferenceStatus;
import wt.viewmarkup.ViewMarkUpHelper.InterferenceStatusAndCurrentlyBeingDetected;
import wt.wvs.WVSLogger;

/**
 * Links a single interference (clash markup) to the interference report markup it belongs to.
 */
@GenAsBinaryLink(
		superClass = ObjectToObjectLink.class,
		interfaces = MarkUpToIncludedInMarkUp.class,
		serializable = Serialization.EXTERNALIZABLE_BASIC,
		properties = { //
				@GeneratedProperty(name = "name",
						type = String.class,
						javaDoc = "The name of the interference in relationship to the associated interference report."),

				@GeneratedProperty(name = "groupName1",
						type = String.class,
						javaDoc = "The name of the group in which the first interference part is associated to.",
						constraints = @PropertyConstraints(upperLimit = 1000)),

				@GeneratedProperty(name = "groupName2",
						type = String.class,
						javaDoc = "The name of the group in which the second interference part is associated to.",
						constraints = @PropertyConstraints(upperLimit = 1000)),

				@GeneratedProperty(name = "typeOfInterference",
						type = String.class,
						javaDoc = "The type of interference."),

				@GeneratedProperty(name = "componentInstancePath1",
						type = String.class,
						javaDoc = "The component instance path for the first interference part",
						constraints = @PropertyConstraints(upperLimit = 4000)),

				@GeneratedProperty(name = "componentInstancePath2",
						type = String.class,
						javaDoc = "The component instance path for the second interference part",
						constraints = @PropertyConstraints(upperLimit = 4000)),

				@GeneratedProperty(name = "severity",
						type = double.class,
						javaDoc = "The serverity of the interference",
						initialValue = "0.0",
						constraints = @PropertyConstraints(required = true),
						columnProperties = @ColumnProperties(defaultValue = "0")),

				@GeneratedProperty(name = "block",
						type = byte[].class,
						columnProperties = @ColumnProperties(columnType = ColumnType.INLINE_BLOB, oracleTableSize = OracleTableSize.HUGE),
						javaDoc = "Compressed clash node XML block that represents a single interference extracted from "
								+ "the ProductView XML Interference Report."),

				@GeneratedProperty(name = "volume",
						type = double.class,
						javaDoc = "The volume of the interference",
						initialValue = "-2.0",
						constraints = @PropertyConstraints(required = true),
						columnProperties = @ColumnProperties(defaultValue = "-2")),
						
				@GeneratedProperty(name = "minimumDistance",
						type = double.class,
						javaDoc = "The minimum distance of the Clearance",
						initialValue = "-2.0",
						constraints = @PropertyConstraints(required = true),
						columnProperties = @ColumnProperties(defaultValue = "-2")),

				@GeneratedProperty(name = "clashItem1Transform",
				    type = Transform.class,
				    columnProperties = @ColumnProperties(columnName = "TransOne")),

				@GeneratedProperty(name = "clashItem2Transform",
				    type = Transform.class,
				    columnProperties = @ColumnProperties(columnName = "TransTwo")),

    			@GeneratedProperty(name = "part1AttributeMapArr",
	                    type = String.class,
	                    columnProperties = @ColumnProperties(columnType = ColumnType.INLINE_BLOB, oracleTableSize = OracleTableSize.HUGE),
	                    javaDoc = "The Name/Value attribute map array string for part1"),

				@GeneratedProperty(name = "part2AttributeMapArr",
	                    type = String.class,
	                    columnProperties = @ColumnProperties(columnType = ColumnType.INLINE_BLOB, oracleTableSize = OracleTableSize.HUGE),
	                    javaDoc = "The Name/Value attribute map array string for part2"),

				@GeneratedProperty(name = "parent1AttributeMapArr",
	                    type = String.class,
	                    columnProperties = @ColumnProperties(columnType = ColumnType.INLINE_BLOB, oracleTableSize = OracleTableSize.HUGE),
	                    javaDoc = "The Name/Value attribute map array string for parent1"),

				@GeneratedProperty(name = "parent2AttributeMapArr",
	                    type = String.class,
	                    columnProperties = @ColumnProperties(columnType = ColumnType.INLINE_BLOB, oracleTableSize = OracleTableSize.HUGE),
	                    javaDoc = "The Name/Value attribute map array string for parent2"),
				
				@GeneratedProperty(name = "commonAttributeMapArr",
	                    type = String.class,
	                    columnProperties = @ColumnProperties(columnType = ColumnType.INLINE_BLOB, oracleTableSize = OracleTableSize.HUGE),
	                    javaDoc = "The Name/Value attribute map array string for common parent"),
				
				@GeneratedProperty(name = "genericAttributeMapArr",
	                    type = String.class,
	                    columnProperties = @ColumnProperties(columnType = ColumnType.INLINE_BLOB, oracleTableSize = OracleTableSize.HUGE),
	                    javaDoc = "The Name/Value attribute map array string for generic attributes"),

	            @GeneratedProperty(name = "status",
			        type = int.class,
			        initialValue = "-2",
			        constraints = @PropertyConstraints(required = true),
			        columnProperties = @ColumnProperties(defaultValue = "-2"),
			        javaDoc = "The status int value of a Interference in context of the Interference Report"),
		},
		foreignKeys = { //
				@GeneratedForeignKey(
						myRoleIsRoleA = false,
						foreignKeyRole = @ForeignKeyRole(name = "clashItem1",
								type = Iterated.class,
								constraints = @PropertyConstraints(required = false))),

				@GeneratedForeignKey(
						myRoleIsRoleA = false,
						foreignKeyRole = @ForeignKeyRole(name = "clashItem2",
								type = Iterated.class,
								constraints = @PropertyConstraints(required = false))),

				@GeneratedForeignKey(
						myRoleIsRoleA = false,
						foreignKeyRole = @ForeignKeyRole(name = "clashItem1Master", type = Master.class)),

				@GeneratedForeignKey(
						myRoleIsRoleA = false,
						foreignKeyRole = @ForeignKeyRole(name = "clashItem2Master", type = Master.class)),

				@GeneratedForeignKey(
						myRoleIsRoleA = false,
						foreignKeyRole = @ForeignKeyRole(name = "commonParent",
								type = Iterated.class,
								constraints = @PropertyConstraints(required = false))),

				@GeneratedForeignKey(
						myRoleIsRoleA = false,
						foreignKeyRole = @ForeignKeyRole(name = "clashItem1Parent",
								type = Iterated.class,
								constraints = @PropertyConstraints(required = false))),

				@GeneratedForeignKey(
						myRoleIsRoleA = false,
						foreignKeyRole = @ForeignKeyRole(name = "clashItem2Parent",
								type = Iterated.class,
								constraints = @PropertyConstraints(required = false))),

		},
		roleA = @GeneratedRole(type = LifeCycleManagedWtMarkUp.class, name = "clash"),
		roleB = @GeneratedRole(type = MarkUp.class, name = "clashReport", cardinality = Cardinality.ONE_TO_MANY),
		tableProperties = @TableProperties(tableName = "ClashToClashReportLink"))
public class ClashToClashReportLink extends _ClashToClashReportLink
{
	static final long serialVersionUID = 1;
	// All trace output from the transform comparison below goes to this logger under the
	// "wt.wvs.clash" category, so that category must be at trace level to see the matrices.
	private static final WVSLogger logger = WVSLogger.getLogger(ClashToClashReportLink.class,
		"wt.wvs.clash");

	/**
	 * Creates a new ClashToClashReportLink
	 * 
	 * @param roleAObject in this case the Clash markup
	 * @param roleBObject in this case the Clash Report Markup
	 * @return the new link between the two markups
	 * @throws WTException
	 */
	public static ClashToClashReportLink newClashToClashReportLink(MarkUp roleAObject, MarkUp roleBObject) throws WTException
	{
	    ClashToClashReportLink markUpLink = new ClashToClashReportLink();
		// Role A becomes the clash markup and role B the report, in the order the Javadoc gives;
		// swapping the arguments would link the report as the clash.
		markUpLink.initialize(roleAObject, roleBObject);
		return markUpLink;
	}

	protected void initialize(MarkUp roleAObject, MarkUp roleBObject) throws WTException
	{
		// The superclass call must run first so the link's roles are set before the transform
		// properties are reset.
		super.initialize(roleAObject, roleBObject);
		// start out without any transforms
		this.clashItem1Transform = null;
		this.clashItem2Transform = null;
	}

	// A null transform here makes the public relativeTransformsEqual treat the two links as equal
	// without any matrix work.
	public boolean hasclashItem1Transform()
	{
		return clashItem1Transform != null;
	}

	public boolean hasclashItem2Transform()
	{
		return clashItem2Transform != null;
	}

	// Transient, so it is not stored with the link and is empty again on any newly read instance
	// until a caller sets it.
	private transient Map<String, Boolean> referenceHasAccessMap = null;
	// Cache of the parsed part1AttributeMapArr JSON; filled by the first getAttributeMapPart1
	// call, and the five fields after it work the same way for their own strings.
	private transient Map<String, String> part1AttributeMap = null;
	private transient Map<String, String> part2AttributeMap = null;
	private transient Map<String, String> parent1AttributeMap = null;
	private transient Map<String, String> parent2AttributeMap = null;
	private transient Map<String, String> commonAttributeMap = null;
	private transient Map<String, String> genericAttributeMap = null;
    // Transient status supplied from outside; getInterferenceStatus returns it only when the
    // persisted status is the not-set value.
    private transient InterferenceStatusAndCurrentlyBeingDetected interferenceStatus = null;

	public void setReferenceHasAccessMap(Map<String, Boolean> refHasAccessMap)
	{
		referenceHasAccessMap = refHasAccessMap;
	}

	public Map<String, Boolean> getReferenceHasAccessMap()
	{
		return referenceHasAccessMap;
	}

	// Parses a flat JSON object into a map of strings, so {"Name":"Bolt","Qty":2} becomes
	// Name=Bolt and Qty=2, with the number turned into its text form by optString.
	private Map<String, String> convertAttributeStringToMap(String str)
	{
		Map<String, String> result = new HashMap<String, String>();
		// A null string yields an empty map rather than null, so callers of the attribute getters
		// never receive null.
		if (str != null)
		{
			try
			{
				JSONObject obj = new JSONObject(str);

				// Key order comes from the JSON object and the result is a HashMap, so no order is
				// kept between the stored string and the map.
				Iterator<?> keys = obj.keys();
				while (keys.hasNext())
				{
					String key = (String) keys.next();
					String value = obj.optString(key, "");
					result.put(key, value);
				}

			}
			catch (JSONException e)
			{
				// Malformed JSON is logged and not rethrown; the exception comes from the
				// constructor, so the caller still gets an empty map.
				logger.error("Unable to create json object for convertAttributeStringToMap()", e);
			}
		}
		return result;
	}
	
	/**
     * @return the interferenceStatus
     */
    public InterferenceStatusAndCurrentlyBeingDetected getInterferenceStatusAndCurrentlyBeingDetected()
    {
        return this.interferenceStatus;
    }

    /**
     * @param interferenceStatus the interferenceStatus to set
     */
    @SuppressWarnings("javadoc")
    public void setInterferenceStatusAndCurrenltyBeingDetected(InterferenceStatusAndCurrentlyBeingDetected interferenceStatus)
    {
        this.interferenceStatus = interferenceStatus;
    }

    // Parses the stored string only while no map is cached; once cached, the same map object is
    // returned on later calls and the string is not read again.
    @SuppressWarnings("javadoc")
    public Map<String, String> getAttributeMapPart1()
    {
        if (part1AttributeMap != null)
            return part1AttributeMap;

        // Caching the empty map as well means a null or malformed string is parsed only once per
        // instance.
        Map<String, String> attrMap = convertAttributeStringToMap(part1AttributeMapArr);
        part1AttributeMap = attrMap;
        return attrMap;
    }
	
    public void setAttributeMapPart1(Map<String, String> attrMap)
    {
        // Writes only the persisted JSON string, for example a map Name=Bolt becomes
        // {"Name":"Bolt"}; the transient cache field is left as it is.
        part1AttributeMapArr = (new JSONObject(attrMap)).toString();
    }

    @SuppressWarnings("javadoc")
    public Map<String, String> getAttributeMapPart2()
    {
    	// Same lazy parse and cache as getAttributeMapPart1, here for the second part's attribute
    	// string.
    	if (part2AttributeMap != null)
    		return part2AttributeMap;

    	Map<String, String> attrMap = convertAttributeStringToMap(part2AttributeMapArr);
    	part2AttributeMap = attrMap;
    	return attrMap;
    }
    
    public void setAttributeMapPart2(Map<String, String> attrMap)
    {
        // Stores the second part's attributes as one JSON string; the map must be serialisable by
        // JSONObject.
        part2AttributeMapArr = (new JSONObject(attrMap)).toString();
    }

    @SuppressWarnings("javadoc")
    public Map<String, String> getAttributeMapParent1()
    {
    	// Lazily parses and caches the first parent's attribute string.
    	if (parent1AttributeMap != null)
    		return parent1AttributeMap;

    	Map<String, String> attrMap = convertAttributeStringToMap(parent1AttributeMapArr);
    	parent1AttributeMap = attrMap;
    	return attrMap;
    }
    
    public void setAttributeMapParent1(Map<String, String> attrMap)
    {
        parent1AttributeMapArr = (new JSONObject(attrMap)).toString();
    }

    @SuppressWarnings("javadoc")
    public Map<String, String> getAttributeMapParent2()
    {
    	// Lazily parses and caches the second parent's attribute string.
    	if (parent2AttributeMap != null)
    		return parent2AttributeMap;

    	Map<String, String> attrMap = convertAttributeStringToMap(parent2AttributeMapArr);
    	parent2AttributeMap = attrMap;
    	return attrMap;
    }
    
    public void setAttributeMapParent2(Map<String, String> attrMap)
    {
        parent2AttributeMapArr = (new JSONObject(attrMap)).toString();
    }

    @SuppressWarnings("javadoc")
    public Map<String, String> getAttributeMapCommon()
    {
    	// Lazily parses and caches the common parent's attribute string.
    	if (commonAttributeMap != null)
    		return commonAttributeMap;

    	Map<String, String> attrMap = convertAttributeStringToMap(commonAttributeMapArr);
    	commonAttributeMap = attrMap;
    	return attrMap;
    }
    
    public void setAttributeMapCommon(Map<String, String> attrMap)
    {
        commonAttributeMapArr = (new JSONObject(attrMap)).toString();
    }

    @SuppressWarnings("javadoc")
    public Map<String, String> getAttributeMapGeneric()
    {
    	// Lazily parses and caches the generic attribute string.
    	if (genericAttributeMap != null)
    		return genericAttributeMap;

    	Map<String, String> attrMap = convertAttributeStringToMap(genericAttributeMapArr);
    	genericAttributeMap = attrMap;
    	return attrMap;
    }
    
    public void setAttributeMapGeneric(Map<String, String> attrMap)
    {
        genericAttributeMapArr = (new JSONObject(attrMap)).toString();
    }

	// Returns null when the block is null or zero length, otherwise the gunzipped bytes decoded
	// with the platform default charset, matching the default-charset getBytes used in setBlock.
	public String getBlockAsInflatedString() throws WTException
	{
		String result = null;
		try
		{
			byte[] data = getBlock();
			if (data != null && data.length > 0)
			{
		        try (ByteArrayInputStream bais = new ByteArrayInputStream(data);
		                BufferedInputStream bis = new BufferedInputStream(new GZIPInputStream(bais));
		                ByteArrayOutputStream baos = new ByteArrayOutputStream())
		        {
		            byte[] buffer = new byte[1024];
		            int bytesRead = 0;

		            // read returns -1 at end of stream; with a 1024-byte buffer it does not return
		            // 0, so the loop ends only at end of data.
		            while ((bytesRead = bis.read(buffer)) > 0)
		            {
		                baos.write(buffer, 0, bytesRead);
		            }
		            result = baos.toString(); 
		        }
			}
		}
		catch (IOException e)
		{
			// Corrupt or non-gzip block data surfaces here as a ViewMarkUpException carrying the
			// IOException.
			throw new ViewMarkUpException(e, "Unable to decompress block.");
		}
		return result;
	}

	/**
	 * Note: this is a gzip compressed stream
	 * @throws WTException
	 */
	public void setBlock(String blockAsString) throws WTException, WTPropertyVetoException
	{
		try
		{
			// A null or empty string leaves the current block untouched instead of clearing it.
			if (blockAsString != null && blockAsString.length() > 0)
			{
				byte[] data = null;
				try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
		                BufferedOutputStream bos = new BufferedOutputStream(new GZIPOutputStream(baos)))
		        {
		            // getBytes uses the platform default charset, the same one
		            // getBlockAsInflatedString decodes with.
		            bos.write(blockAsString.getBytes());
               		// need to close out the bos to ensure all data has been written (data wouldn't be in the baos
                	// until bos is closed).
	                bos.close();
	                data = baos.toByteArray();
		        }

				// Hands the compressed bytes to the byte-array setter, which is where
				// WTPropertyVetoException can come from.
				setBlock(data);
			}
		}
		catch (IOException e)
		{
			throw new ViewMarkUpException(e, "Unable to compress block.");
		}
	}

	// True only when every one of the sixteen entries has absolute value at most 1e-6; an entry of
	// 5e-7 counts as zero, 2e-6 does not.
	private static boolean subMatrixZero(Matrix4d mat)
	{
		boolean retval = true;
		double toler = 1e-06;
		if (Math.abs(mat.m00) > toler || Math.abs(mat.m01) > toler || Math.abs(mat.m02) > toler || Math.abs(mat.m03) > toler ||
				Math.abs(mat.m10) > toler || Math.abs(mat.m11) > toler || Math.abs(mat.m12) > toler || Math.abs(mat.m13) > toler ||
				Math.abs(mat.m20) > toler || Math.abs(mat.m21) > toler || Math.abs(mat.m22) > toler || Math.abs(mat.m23) > toler ||
				Math.abs(mat.m30) > toler || Math.abs(mat.m31) > toler || Math.abs(mat.m32) > toler || Math.abs(mat.m33) > toler)
		{
			retval = false;
		}
		return retval;
	}

	/**
	 * get the relative transform from the first Transform to the second Transform.
	 * @return A Matrix4d that represents "the position of the second Transform relative to the first Transform".  If either
	 * of the transforms are null, then it will return an Identity matrix.
	 **/
	private static Matrix4d getRelativeTransform(Matrix4d one, Matrix4d two)
	{
		// Starts as the identity so that a null input yields the identity rather than null.
		Matrix4d result = new Matrix4d();
		result.setIdentity();
		if (one != null && two != null)
		{
			// Clones keep invert and mul from changing the caller's matrices.
			Matrix4d mat1 = (Matrix4d) one.clone();
			Matrix4d mat2 = (Matrix4d) two.clone();
	
			mat1.invert();
			// mul sets mat2 to two times the inverse of one; for example one a translation by
			// (1,0,0) and two by (3,0,0) give a translation by (2,0,0).
			mat2.mul(mat1);
			result = (Matrix4d) mat2.clone();
		}
		else
		{
			if (logger.isTraceEnabled())
			{
				logger.trace("Using Identity matrix for relative transform.");
			}
		}
		
		return result;
	}

	// Arguments are link one's item 1 and item 2, then link two's item 1 and item 2; returns true
	// only when both difference checks fall within the 1e-6 tolerance.
	private static boolean relativeTransformsEqual(Matrix4d matOne1, Matrix4d matOne2, Matrix4d matTwo1, Matrix4d matTwo2)
	{
		// Compares the relative matrices first, then also checks the matrices
		// transformed by them.
		boolean retval = false;

		// Each relative matrix is the move that carries an item from its place on link one to its
		// place on link two; with items at x=0 and x=5 on link one and x=10 and x=15 on link two,
		// both moves are a translation by 10.
		Matrix4d relativeMatFromOneToTwo1 = getRelativeTransform(matOne1, matTwo1);
		Matrix4d relativeMatFromOneToTwo2 = getRelativeTransform(matOne2, matTwo2);

		// Subtracting the two moves gives a near-zero matrix only when one rigid move places both
		// items; if link two's item 2 were at x=16, entry m03 would differ by 1 and the result is
		// false.
		Matrix4d subRelativeMatOneToTwo = (Matrix4d) relativeMatFromOneToTwo1.clone();
		subRelativeMatOneToTwo.sub(relativeMatFromOneToTwo2);
		// Printing through printMatrix4d also sets entries below 1e-9 to zero in the matrices it
		// prints, so with trace enabled these matrices are changed before the later steps use
		// them.
		if (logger.isTraceEnabled())
		{
			logger.trace("------");
			logger.trace("matOne1: ");
			printMatrix4d(matOne1);
			logger.trace("------");

			logger.trace("matOne2: ");
			printMatrix4d(matOne2);
			logger.trace("------");

			logger.trace("matTwo1: ");
			printMatrix4d(matTwo1);
			logger.trace("------");

			logger.trace("matTwo2: ");
			printMatrix4d(matTwo2);
			logger.trace("------");

			logger.trace("------");
			logger.trace("relativeMatFromOneToTwo1: ");
			printMatrix4d(relativeMatFromOneToTwo1);
			logger.trace("------");

			logger.trace("relativeMatFromOneToTwo2: ");
			printMatrix4d(relativeMatFromOneToTwo2);
			logger.trace("------");

			logger.trace("------");
			logger.trace("subRelativeMatOneToTwo: ");
			printMatrix4d(subRelativeMatOneToTwo);
			logger.trace("------");
		}

		if (subMatrixZero(subRelativeMatOneToTwo))
		{
			// Now that the relative matrices appear equal, ensure that the actual transforms are as well.

			Matrix4d mat1x2 = (Matrix4d) relativeMatFromOneToTwo1.clone();
			Matrix4d mat2x2 = (Matrix4d) relativeMatFromOneToTwo2.clone();

			// Applying each move to link one's transforms rebuilds link two's placements, so the
			// second test checks item 2 relative to item 1 once more from the rebuilt and the
			// stored matrices.
			mat1x2.mul(matOne1);
			mat2x2.mul(matOne2);

			// ok, transform mat1 to the space of mat2
			Matrix4d relMat1 = getRelativeTransform(mat1x2, mat2x2);
			// Item 2 relative to item 1 on link two, compared against the same relation rebuilt
			// from link one; in the x=0/5 and x=10/15 example both are a translation by 5.
			Matrix4d relMat2 = getRelativeTransform(matTwo1, matTwo2);

			Matrix4d sub = (Matrix4d) relMat1.clone();
			sub.sub(relMat2);

			if (subMatrixZero(sub))
			{
				retval = true;  
			}
			

			if (logger.isTraceEnabled())
			{
				logger.trace("------");
				logger.trace("relativeMatFromOneToTwo1: ");
				printMatrix4d(relativeMatFromOneToTwo1);
				logger.trace("------");

				logger.trace("relativeMatFromOneToTwo2: ");
				printMatrix4d(relativeMatFromOneToTwo2);
				logger.trace("------");

				logger.trace("------");
				logger.trace("transformedMatOne1: ");
				printMatrix4d(mat1x2);
				logger.trace("------");

				logger.trace("transformedMatOne2: ");
				printMatrix4d(mat2x2);
				logger.trace("------");

				logger.trace("------");
				logger.trace("relativeMatOne: ");
				printMatrix4d(relMat1);
				logger.trace("------");

				logger.trace("relativeMatTwo: ");
				printMatrix4d(relMat2);
				logger.trace("------");


				logger.trace("------");
				logger.trace("subRelativeMatOneFromTwo: ");
				printMatrix4d(sub);
				logger.trace("------");

				logger.trace("------");
			}

		}
		return retval;
	}

	/**
	 * @return true if two ClashToClashReportLinks' Transforms are equivalent. Does additional validation using two objet references
	 */
	public boolean relativeTransformsEqual(ClashToClashReportLink other)
	{
		if (logger.isTraceEnabled())
		{
			logger.trace("START relativeTransformsEqual " + this + " " + other);
		}

		boolean retval = false;

		// cc1 is this and so never null; only a null other makes the null check fail, and then the
		// result is false.
		ClashToClashReportLink cc1 = this;
		ClashToClashReportLink cc2 = other;

		if (cc1 != null && cc2 != null)
		{
			Transform clashItem1Transform1 = cc1.getClashItem1Transform();  
			Transform clashItem2Transform1 = cc1.getClashItem2Transform();  

			Transform clashItem1Transform2 = cc2.getClashItem1Transform();  
			Transform clashItem2Transform2 = cc2.getClashItem2Transform();  

			// All four transforms must be present for a matrix comparison; if any one is missing
			// the else branch returns true.
			if ((clashItem1Transform1 != null && clashItem2Transform1 != null) && 	
					   (clashItem1Transform2 != null && clashItem2Transform2 != null ))
			{	
				ObjectReference objRefOne1 = cc1.getClashItem1MasterReference();
				ObjectReference objRefOne2 = cc1.getClashItem2MasterReference();
					
				ObjectReference objRefTwo1 = cc2.getClashItem1MasterReference();
				ObjectReference objRefTwo2 = cc2.getClashItem2MasterReference();
					
				// If any master reference is null, retval stays false and the links are reported
				// as not equal.
				if (objRefOne1 != null && objRefOne2 != null && 
						   objRefTwo1 != null && objRefTwo2 != null)
				{
					// validate the relationships being evaluated belong to each other
					// by comparing the reference on the same link
					boolean testNormal = false;     
					boolean testReverse = false;
					boolean allSameParts = false;
					if (logger.isTraceEnabled())
					{
						logger.trace("------");
						logger.trace("objRefOne1: " + objRefOne1);
						logger.trace("objRefOne2: " + objRefOne2);
						logger.trace("objRefTwo1: " + objRefTwo1);
						logger.trace("objRefTwo2: " + objRefTwo2);
						logger.trace("------");
					}

					Matrix4d matOne1 = clashItem1Transform1.toMatrix4d();
					Matrix4d matOne2 = clashItem2Transform1.toMatrix4d();

					Matrix4d matTwo1 = clashItem1Transform2.toMatrix4d();
					Matrix4d matTwo2 = clashItem2Transform2.toMatrix4d();

					// Links whose two items share one master, such as (A,A) and (A,A), cannot be
					// paired by reference alone, so both orders are tried later.
					if (objRefOne1.equals(objRefOne2) && objRefOne1.equals(objRefTwo1) && objRefOne1.equals(objRefTwo2) )
					{
						allSameParts = true;
					} 	   

					// Masters (A,B) against (B,A) take the reverse branch; the allSameParts guard
					// sends the (A,A) case to the normal branch instead.
					if (objRefOne1.equals(objRefTwo2) && objRefOne2.equals(objRefTwo1) && allSameParts == false)
					{
						testReverse = true;
					}
					else if (objRefOne1.equals(objRefTwo1) && objRefOne2.equals(objRefTwo2))
					{
						testNormal = true;
					}
					else
					{
						// the links do not refer to the same parts
						return retval;
					}
				
						
					// Check for same order i.e. part1 part1, part2 part2
					if (testNormal == true)
					{
						if (logger.isTraceEnabled())
						{
							logger.trace("NORMAL  ORDER");
						}
						retval = relativeTransformsEqual(matOne1, matOne2, matTwo1, matTwo2);
					}
						
					// Check for reverse order
					if (retval == false && testReverse == true)
					{
						if (logger.isTraceEnabled())
						{
							logger.trace("REVERSE ORDER");
						}
						// Link two's matrices are passed swapped so that each item is compared
						// with the item of the same master.
						retval = relativeTransformsEqual(matOne1, matOne2, matTwo2, matTwo1);
					}

					// All parts are same need to check the reverse order.
					if (retval == false && allSameParts == true && testReverse == false)
					{
						if (logger.isTraceEnabled())
						{
							logger.trace("REVERSE ORDER - ALL SAME PARTS");
						}
						retval = relativeTransformsEqual(matOne1, matOne2, matTwo2, matTwo1);
					}
				}
			}
			else
			{
				// a missing transform on either link counts as equal
				retval = true;
			}
		}
		if (logger.isTraceEnabled())
		{
			logger.trace("relativeTransformsEqual = " + retval);
			logger.trace("END   relativeTransformsEqual " + this + " " + other);
		}				
		return retval;
	}

	// Zeroes tiny entries in place before printing, so the caller's matrix keeps the rounded
	// values even when the trace lines are not written.
	private static void printMatrix4d(Matrix4d mat)
	{
		mat.m00 = checkTol(mat.m00);
		mat.m01 = checkTol(mat.m01);
		mat.m02 = checkTol(mat.m02);
		mat.m03 = checkTol(mat.m03);
		mat.m10 = checkTol(mat.m10);
		mat.m11 = checkTol(mat.m11);
		mat.m12 = checkTol(mat.m12);
		mat.m13 = checkTol(mat.m13);
		mat.m20 = checkTol(mat.m20);
		mat.m21 = checkTol(mat.m21);
		mat.m22 = checkTol(mat.m22);
		mat.m23 = checkTol(mat.m23);
		mat.m30 = checkTol(mat.m30);
		mat.m31 = checkTol(mat.m31);
		mat.m32 = checkTol(mat.m32);
		mat.m33 = checkTol(mat.m33);

		if (logger.isTraceEnabled())
		{
			logger.trace("   0:   " + mat.m00 + "  " + mat.m01 + "  " + mat.m02 + "  " + mat.m03);
			logger.trace("   1:   " + mat.m10 + "  " + mat.m11 + "  " + mat.m12 + "  " + mat.m13);
			logger.trace("   2:   " + mat.m20 + "  " + mat.m21 + "  " + mat.m22 + "  " + mat.m23);
			logger.trace("   3:   " + mat.m30 + "  " + mat.m31 + "  " + mat.m32 + "  " + mat.m33);
		}
	}

	private static double checkTol(double numIn)
	{
		double retval = numIn;
		// Values below 1e-9 in magnitude become 0.0, so -3e-12 prints as 0.0 while 1e-6 is kept.
		if (Math.abs(retval) < 1e-09)
		{
			retval = 0.0;
		}
		return retval;
	}

	// Requires getInterferenceStatus to return non-null, that is either a set persisted status or
	// a transient status supplied beforehand.
	public String getLocalizedStatusDisplayString(Locale locale)
    {
        InterferenceStatusAndCurrentlyBeingDetected status = getInterferenceStatus();
        String retVal = status.getLocalizedStatus(locale);
        return retVal;
    }
   
    public InterferenceStatusAndCurrentlyBeingDetected getInterferenceStatus()
    {
        InterferenceStatusAndCurrentlyBeingDetected retVal = null;
        int status = getStatus();
        // Only the not-set status uses the transient value; any other stored int is rebuilt
        // together with the clash markup's current detection flag.
        if (status == InterferenceStatus.NOT_SET.getValue())
        {
            retVal = getInterferenceStatusAndCurrentlyBeingDetected();
        }
        else
        {
            // Reads role A, the clash markup, so the link must have its clash role populated when
            // the status is set.
            LifeCycleManagedWtMarkUp clash = getClash();
            boolean currentlyBeingDetected = clash.isCurrentlyDetected();
            retVal = InterferenceStatusAndCurrentlyBeingDetected.getInstance(status, currentlyBeingDetected);
        }
        return retVal;
    }
}
