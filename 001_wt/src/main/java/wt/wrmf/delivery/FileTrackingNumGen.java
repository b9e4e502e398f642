/*
 * Externalizes a generator that has no fields, so its stream form is a single version UID long.
 * readExternal reads that long and passes it to readVersion. readVersion accepts the current UID
 * at once and accepts OLD_FORMAT_VERSION_UID through readOldVersion. Any other value ends in
 * InvalidClassException.
 */
package wt.wrmf.delivery;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.fc.EvolvableHelper;
import wt.pds.PDSObjectInput;

public class FileTrackingNumGen
   implements TrackingNumberGenerator, Externalizable
{
	private static final String RESOURCE = "wt.wrmf.delivery.deliveryResource";
	private static final String CLASSNAME = FileTrackingNumGen.class.getName();
	static final long serialVersionUID = 1L;
	public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;
  protected static final long OLD_FORMAT_VERSION_UID = 2821985443930448490L;
  private static final String versionID = "$Header:$";
	
	public FileTrackingNumGen()
	{
	}
	
	public TrackingID getNext()
	{
		return null;
	}
	
	public void writeExternal(ObjectOutput oostream)
	   throws IOException
	{
	  // Only the version is written, so readExternal must read exactly this one long to keep the
	  // stream position in step with whatever the enclosing stream writes next.
	  oostream.writeLong(EXTERNALIZATION_VERSION_UID);
	}
	
	public void readExternal(ObjectInput oistream)
	   throws IOException, ClassNotFoundException
	{
	  readVersion(this, oistream, oistream.readLong(), false, false);
	}
	
	/**
	 * thisObj, computeSUID_base and computeSUID_super do not change the result in this class; they
	 * are passed along only to keep the shared versioning signature.
	 */
	protected boolean readVersion(FileTrackingNumGen thisObj, ObjectInput oistream, long externalizationVersionUID, boolean computeSUID_base, boolean computeSUID_super)
	   throws IOException, ClassNotFoundException
	{
	  boolean ok = false;
	  
	  if (externalizationVersionUID == EXTERNALIZATION_VERSION_UID)
	      return readVersion957977401221134810L(oistream, externalizationVersionUID, computeSUID_super);
	  else
	  {
	    // A recognised old UID returns true, and if the stream is a PDSObjectInput a rewrite of
	    // the evolved blobbed object is requested.
	    ok = readOldVersion(oistream, externalizationVersionUID, computeSUID_base, computeSUID_super);
	    if (oistream instanceof PDSObjectInput) 
	     EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		    return ok;
	  }
	}
	
  private boolean readOldVersion(ObjectInput oistream, long externalizationVersionUID, boolean computeSUID_base, boolean computeSUID_super)
     throws IOException, ClassNotFoundException
  {
    boolean packageLevel = false;
    
    // Only OLD_FORMAT_VERSION_UID is tolerated; any other UID, such as one written by an unrelated
    // class, stops deserialization with an InvalidClassException that names both UIDs.
    if (externalizationVersionUID == OLD_FORMAT_VERSION_UID)
      packageLevel = true;
    else
      throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + externalizationVersionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    
    return packageLevel;
  }
	
	private boolean readVersion957977401221134810L(ObjectInput oistream, long externalizationVersionUID, boolean computeSUID_super)
	   throws IOException, ClassNotFoundException
	{
	  boolean packageLevel = true;
	  
	  return packageLevel;
	}
}
