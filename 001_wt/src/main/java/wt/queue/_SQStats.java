/*
 * Gives SQStats its conceptual class name and its display type, and handles versioned
 * externalization while adding no fields of its own. writeExternal writes a version long and then
 * the WtQueueStats state. readExternal reads that long and passes it to readVersion. When the long
 * matches EXTERNALIZATION_VERSION_UID, readVersion reads the superclass state; otherwise it calls
 * readOldVersion, which throws InvalidClassException. The persistent-store read and write methods
 * pass straight through to the superclass.
 */
package wt.queue;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTStringUtilities;

/**
 * This abstract class is for implementing <code>SQStats</code>.
 * Do not customize this class.  Make all customizations in the
 * concrete subclass.
**/
public abstract class _SQStats
    extends WtQueueStats
    implements Externalizable
{
    static final long serialVersionUID = 1;
	static final String RESOURCE = "wt.queue.queueResource";
	/**
	 * Resolves to the concrete SQStats subclass rather than this abstract class, so introspection
	 * and error messages name SQStats.
	 */
	static final String CLASSNAME = SQStats.class.getName() ;

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public ClassInfo getClassInfo() throws WTIntrospectionException {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    public String getType() {
	try {
	    // The display name comes from the introspection metadata registered for the conceptual
	    // class name.
	    return getClassInfo().getDisplayName();
	} catch (WTIntrospectionException wti) {
	    // If the metadata cannot be found, this falls back to the text after the last '.', so
	    // "wt.queue.SQStats" yields "SQStats".
	    return WTStringUtilities.tail(getConceptualClassname(), '.');
	}
    }

    /**
     * readVersion compares this value with the long at the head of each stream, so changing it
     * sends every earlier stream to readOldVersion.
     */
    public static final long EXTERNALIZATION_VERSION_UID = -2457363420392259270L;

    public void writeExternal(ObjectOutput output)
	    throws IOException  {
	// The version long must come before the superclass data because readExternal reads it first.
	output.writeLong(EXTERNALIZATION_VERSION_UID);
	super.writeExternal(output);
    }

    protected void super_writeExternal_SQStats(ObjectOutput output)
	    throws IOException  {
        super.writeExternal(output);
    }

    public void readExternal(ObjectInput input)
	    throws IOException, ClassNotFoundException {
	long externalizationVersionUID = input.readLong();
	// The boolean result is dropped, so a stream that does not match can only make itself known by
	// an exception.
	readVersion((SQStats)this, input, externalizationVersionUID, false, false);
    }

    protected void super_readExternal_SQStats(ObjectInput input)
	    throws IOException, ClassNotFoundException
    {
        super.readExternal(input);

    }
    public void writeExternal(PersistentStoreIfc output)
	    throws SQLException, DatastoreException {
        super.writeExternal(output);
    }

    public void readExternal(PersistentRetrieveIfc input)
	    throws SQLException, DatastoreException {
        super.readExternal(input);
    }

    /**
     * Called only when the stream's version equals EXTERNALIZATION_VERSION_UID. When
     * omitBaseClassVariables is true, the superclass data is skipped and nothing is read.
     */
    boolean readVersion_2457363420392259270L(
	ObjectInput input,
	long externalizationVersionUID,
	boolean omitBaseClassVariables)
	throws IOException, ClassNotFoundException {

	// There are no local variables to read for this version.
	if (!omitBaseClassVariables) {
	    super.readExternal(input);
	}
	return true;
    }

    protected boolean readVersion(SQStats _this,
	 					     ObjectInput input,
	 					     long externalizationVersionUID,
	 					     boolean goodVersion,
	 					     boolean omitBaseClassVariables)
    throws IOException, ClassNotFoundException {
	boolean returnVal = goodVersion;
	if (externalizationVersionUID == EXTERNALIZATION_VERSION_UID) {
	    returnVal = readVersion_2457363420392259270L(input, externalizationVersionUID, omitBaseClassVariables);
	}
	else {
            // Reached only when the stream's version long differs from
            // EXTERNALIZATION_VERSION_UID.
            returnVal = readOldVersion(
		input, externalizationVersionUID, goodVersion, omitBaseClassVariables);
	    // A request to rewrite the stored object is made only for PDSObjectInput streams, and only
	    // if readOldVersion returns instead of throwing.
	    if (input instanceof PDSObjectInput) {
		EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
	    }
	}
	return returnVal;
    }

   protected boolean super_readVersion_SQStats(
	 _SQStats _this,
	 					     ObjectInput input,
	 					     long externalizationVersionUID,
	 					     boolean goodVersion,
	 					     boolean omitBaseClassVariables)
    throws IOException, ClassNotFoundException {
 	return super.readVersion(
	_this, input, externalizationVersionUID, goodVersion, omitBaseClassVariables);
    }

 	boolean readOldVersion(
	    ObjectInput input,
	    long externalizationVersionUID,
	    boolean goodVersion,
	    boolean omitBaseClassVariables)
	    throws IOException, ClassNotFoundException {
        // The message carries both the stream's version and the local version so a mismatch can be
        // told apart in logs.
        throw new InvalidClassException(
	    CLASSNAME,
	    "Local class not compatible: " +
	    "stream classdesc externalizationVersionUID=" + externalizationVersionUID +
	    " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }
}
