/*
 * Type information for a WTPartReferenceLink that has no fields of its own, so its persisted form
 * is only a version number. Stream writes emit that number, and stream reads accept only
 * 957977401221134810L; any other number reaches readOldVersion and fails. The datastore read and
 * write methods do nothing.
 */
package wt.part;

import java.io.Externalizable;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.fc.EvolvableHelper;
import wt.fc.ObjectMappable;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;

public abstract class _WTPartReferenceLinkTypeInfo  implements ObjectMappable, Externalizable
{

	static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.part.partResource";
	/**
	 * Names the concrete WTPartReferenceLinkTypeInfo; it is used for introspection and error
	 * messages.
	 */
	static final String CLASSNAME = WTPartReferenceLinkTypeInfo.class.getName();

    @Override
    public String toString()
    {
        // Returns the class name, since no field tells one instance from another.
        return getConceptualClassname();
    }

    /** @exclude
     *  @return the class name for persistence.
     */
    public String getConceptualClassname()
    {
        return CLASSNAME;
    }

    /** @exclude
     * Gets related <code>ClassInfo</code>.
     * @return ClassInfo
     * @exception WTIntrospectionException if an error occurs.
     */
    public ClassInfo getClassInfo() throws WTIntrospectionException
    {
    	return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;

    /** @exclude
     */
    @Override
    public void writeExternal(ObjectOutput output) throws java.io.IOException {
        // Only the version is written; readVersion957977401221134810L reads nothing after it, so
        // both must change together if a field is added.
        output.writeLong(EXTERNALIZATION_VERSION_UID);

    }

    /** @exclude
     */
    @Override
    public void readExternal(ObjectInput input) throws java.io.IOException, java.lang.ClassNotFoundException {
        long vuid = input.readLong();
        // The boolean result is ignored; an unknown version surfaces as InvalidClassException from
        // readOldVersion.
        readVersion((WTPartReferenceLinkTypeInfo) this, input, vuid, false, false);
    }

    /** @exclude
     */
    @Override
    public void writeExternal(PersistentStoreIfc output) throws java.sql.SQLException, wt.pom.DatastoreException {

    }

    /** @exclude
     */
    @Override
    public void readExternal(PersistentRetrieveIfc input) throws java.sql.SQLException, wt.pom.DatastoreException {

    }

    boolean readVersion957977401221134810L(ObjectInput input, long vuid, boolean passThrough)
        throws java.io.IOException, java.lang.ClassNotFoundException
    {

        // Nothing follows the version in the stream, so the reader only reports success and never
        // uses passThrough.
        return true;
    }

    /** @exclude
     */
    protected boolean readVersion(WTPartReferenceLinkTypeInfo localObj, ObjectInput input, long vuid, boolean passThrough, boolean skip)
        throws java.io.IOException, java.lang.ClassNotFoundException
    {
        if (vuid == 957977401221134810L)
            return readVersion957977401221134810L( input, vuid, skip ) ;

        // Any version other than 957977401221134810L ends here.
        boolean okSoFar = readOldVersion(input, vuid, passThrough, skip);
        if (input instanceof PDSObjectInput)
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        return okSoFar ;
    }

    /**
     * Rejects a stream version this class does not know.
     * @throws InvalidClassException always
     */
    boolean readOldVersion( ObjectInput input, long vuid, boolean passThrough, boolean skip)
        throws java.io.IOException, java.lang.ClassNotFoundException
    {
        // Example: a stream carrying 1 fails with stream value 1 and local value
        // 957977401221134810.
        throw new InvalidClassException(CLASSNAME, "Local class not compatible: " +
                    "stream classdesc externalizationVersionUID=" + vuid +
                    " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }

}
