package wt.wrmf.delivery;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.fc.EvolvableHelper;
import wt.log4j.LogR;
import wt.pds.PDSObjectInput;
import wt.util.WTException;
import wt.util.WTProperties;

/**
 * Base description of a payload. Subclasses supply the stream and its size. Gzip and rewind
 * support are off unless a subclass overrides them. The externalized form is only the version UID,
 * so subclasses with state must write their own fields.
 */
abstract public class PayloadInputStreamDesc
   implements Externalizable
{
  private static final String RESOURCE = "wt.wrmf.delivery.deliveryResource";
  private static final String CLASSNAME = PayloadInputStreamDesc.class.getName();
  static final long serialVersionUID = 1L;
  public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;
  protected static final long OLD_FORMAT_VERSION_UID = -5382043795416644864L;
  protected static final boolean VERBOSE;
  protected static final Logger logger = LogR.getLogger("wt.wrmf");
  
/**
 * Writes the externalization version UID.
 */
  @Override
  public void writeExternal(ObjectOutput oostream)
     throws IOException
  {
    oostream.writeLong(EXTERNALIZATION_VERSION_UID);
  }

/**
 * Reads the externalization version UID and delegates to readVersion.
 */
  @Override
  public void readExternal(ObjectInput oistream)
     throws IOException, ClassNotFoundException
  {
    readVersion(this, oistream, oistream.readLong(), false, false);
  }
  
/**
 * Returns InputStream for reading payload data.
 **/
  public abstract InputStream getStream()
     throws WTDeliveryException;

/**
 * Returns length of the payload data.
 **/
  public abstract long getSize()
     throws WTException;
  
/**
 * Returns flag indicating whether the data in the input stream instance
 * returned by method getStream() has been zipped.
 *
 * The default implementation of this method returns a value of false.
 * Subclasses for which this is not the appropriate value should overload this
 * method accordingly.
 *
 * @see     java.util.zip.InflaterInputStream
 * @see     java.util.zip.GZIPInputStream
 **/
  public boolean isStreamGzipped()
  {
    return false;
  }
  
/**
 * Returns flag indicating whether the input stream instance returned by method
 * getStream() can be rewound (if necessary, by reopening the stream).
 *
 * The default implementation of this method returns a value of false.
 * Subclasses that are able to support <CODE>rewind</CODE> should override
 * this method to return a value of true.
 *
 * @see  #rewind
 **/
  public boolean isRewindSupported()
  {
    return false;
  }
  
/**
 * Rewinds the input stream; i.e., resets the position within the input stream
 * to the beginning, allowing it to be read again from the start.
 *
 * The default implementation of this method throws a
 * RewindNotSupportedException.
 *
 * @see  #isRewindSupported
 **/
  public void rewind()
     throws RewindNotSupportedException, IOException
  {
    throw new RewindNotSupportedException();
  }

  /**
   * Accepts the current UID or OLD_FORMAT_VERSION_UID. Any other value throws
   * InvalidClassException. No data follows the UID in either format.
   */
  protected boolean readVersion(PayloadInputStreamDesc thisObj, ObjectInput oistream, long externalizationVersionUID, boolean computeSUID_base, boolean computeSUID_super)
     throws IOException, ClassNotFoundException
  {
    boolean ok = false;
    
    if (externalizationVersionUID == EXTERNALIZATION_VERSION_UID)
      return readVersion957977401221134810L(oistream, externalizationVersionUID, computeSUID_super);
    else
    {
      ok = readOldVersion(oistream, externalizationVersionUID, computeSUID_base, computeSUID_super);
      // Only reads from a PDSObjectInput request a rewrite of the evolved blob. Other streams load
      // the old form without converting it.
      if (oistream instanceof PDSObjectInput) 
       EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
	    return ok;
    }
  }
  
  private boolean readOldVersion(ObjectInput oistream, long externalizationVersionUID, boolean computeSUID_base, boolean computeSUID_super)
     throws IOException, ClassNotFoundException
  {
    boolean packageLevel = false;
    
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
  
  /**
   * VERBOSE is final, so it must be assigned here or class loading must fail. Any failure reading
   * server properties is logged and rethrown as ExceptionInInitializerError, leaving the class
   * unusable.
   */
  static 
  {
    try
    {
      VERBOSE = WTProperties.getServerProperties().getProperty( "wt.wrmf.verbose", false );
      
      // Setting wt.wrmf.verbose lowers the wt.wrmf logger to ALL, which affects every user of that
      // logger, not only this class.
      if (VERBOSE)
        logger.setLevel(Level.ALL);
    }
    catch(Throwable ex)
    {
      logger.error(ex.getMessage(), ex);
      
      throw new ExceptionInInitializerError(ex);
    }
  }
}
