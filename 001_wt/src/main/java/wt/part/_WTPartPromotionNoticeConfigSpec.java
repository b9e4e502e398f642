/*
 * Holds one ObjectReference, promotionNoticeRef, for a configuration spec and moves it in and out
 * of storage. A stream write puts the version id and then the reference; a stream read takes the
 * id and accepts only the matching one, raising InvalidClassException otherwise. The
 * PersistentStoreIfc pair writes and reads the same reference under the name promotionNoticeRef.
 */
package wt.part;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.fc.ObjectMappable;
import wt.fc.ObjectReference;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.vc.config.ConfigSpec;

public abstract class _WTPartPromotionNoticeConfigSpec implements ConfigSpec, ObjectMappable, Externalizable {

	static final long serialVersionUID = 1;
	static final String RESOURCE = "wt.part.partResource";
	static final String CLASSNAME = WTPartPromotionNoticeConfigSpec.class.getName();

	/**
	 * Property name constant; the persistent read and write use the same literal string.
	 */
	public static final String PROMOTION_NOTICE_REF = "promotionNoticeRef";
	ObjectReference promotionNoticeRef;

	public _WTPartPromotionNoticeConfigSpec(){}

	/**
	 * Returns the class name, not anything about the referenced notice.
	 */
	public String toString() {
		return getConceptualClassname();
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public wt.introspection.ClassInfo getClassInfo()
		throws wt.introspection.WTIntrospectionException {
		return wt.introspection.WTIntrospector.getClassInfo(getConceptualClassname());
	}

	public static final long EXTERNALIZATION_VERSION_UID = 1099571397358805395L;

	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		// With no superclass data to write, the reference follows the version id directly.
		output.writeObject(promotionNoticeRef);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException 
	{
		long version = input.readLong();
		// The cast requires the runtime object to be a WTPartPromotionNoticeConfigSpec.
		readVersion((WTPartPromotionNoticeConfigSpec)this,input,version,false,false);
	}
	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException{
		// Uses the same name, type and flag as readExternal(PersistentRetrieveIfc) below.
		output.writeObject( "promotionNoticeRef" , this.promotionNoticeRef , ObjectReference.class, true );
	}
	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException{
		this.promotionNoticeRef = (ObjectReference) input.readObject( "promotionNoticeRef" , this.promotionNoticeRef , ObjectReference.class, true);
	}
	/**
	 * With no superclass data to read, passThrough is not used and only the reference follows the
	 * version id.
	 */
	boolean readVersion1099571397358805395L(ObjectInput input, long version, boolean passThrough) throws IOException, ClassNotFoundException{
		promotionNoticeRef = (ObjectReference)input.readObject();
		return true;
	}
	protected boolean readVersion (WTPartPromotionNoticeConfigSpec root, ObjectInput input, long version, boolean isLast, boolean anchor) throws IOException, ClassNotFoundException{
		boolean passTrhough = true;
		// Only the current id is read; any other id goes to readOldVersion.
		if(version==1099571397358805395L){
			return readVersion1099571397358805395L(input, version, anchor);
		}
		// Here readOldVersion throws InvalidClassException, so any other id fails the read.
		passTrhough = readOldVersion(input, version, isLast, anchor);
		if(input instanceof wt.pds.PDSObjectInput) {
			EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		}
		return passTrhough;
	}
	boolean readOldVersion(ObjectInput input, long version, boolean isLast, boolean anchor) throws IOException, ClassNotFoundException {
		// The message gives both the stream's id and EXTERNALIZATION_VERSION_UID.
		throw new InvalidClassException(CLASSNAME,"Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
	}
}
