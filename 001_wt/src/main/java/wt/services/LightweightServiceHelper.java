package wt.services;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;

import wt.fc.EvolvableHelper;
import wt.method.RemoteMethodServer;
import wt.pds.PDSObjectInput;
import wt.util.WTException;

/**
* Helper routines for service implementations.
*/
public final class LightweightServiceHelper
  implements Externalizable {
  private static final String RESOURCE = "wt.services.servicesResource";
  private static final String CLASSNAME = LightweightServiceHelper.class.getName();
  static final long serialVersionUID = 1L;
  public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;
  protected static final long OLD_FORMAT_VERSION_UID = -1258608336126734079L;

  public LightweightServiceHelper() {
    super();
  }


  /**
   * The stream holds only the version number; this class has no fields to write.
   */
  public void writeExternal(ObjectOutput output)
    throws IOException {

    output.writeLong(EXTERNALIZATION_VERSION_UID);
  }

  public void readExternal(ObjectInput input)
    throws IOException, ClassNotFoundException {
    long version = input.readLong();
    readVersion((LightweightServiceHelper) this, input, version, false, false);
  }
  protected boolean readVersion(LightweightServiceHelper in,
                                  ObjectInput input, long version, boolean nested,
                                  boolean useExternal)
    throws IOException, ClassNotFoundException {
    // Both the current and the old format carry no data, so neither reader consumes anything after
    // the version.
    if (version == EXTERNALIZATION_VERSION_UID)
      return readCurrentVersion(input, version, useExternal);
    boolean complete = readOldVersion(input, version, nested, useExternal);
    // Reached only for OLD_FORMAT_VERSION_UID, since every other unknown version throws first.
    if (input instanceof PDSObjectInput)
      EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
    return complete;

  }

  private boolean readOldVersion(ObjectInput input, 
                               long version, boolean nested, boolean useExternal)
    throws IOException, ClassNotFoundException {
    // Blobs in the old format are accepted as empty; any other version throws
    // InvalidClassException.
    if (version == OLD_FORMAT_VERSION_UID) {
	// Do nothing, blob is empty
	return true;
    } else {
      throw new InvalidClassException(CLASSNAME,
        "Local class not compatible: stream classdesc externalizationVersionUID="
        + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }
  }

  private boolean readCurrentVersion(ObjectInput input,
                              long version, boolean nested)
    throws IOException, ClassNotFoundException {
    // Do nothing, blob is empty
    return true;
  }
  /**
   * Invoke a method on a server using RMI if necessary.
   * @param methodName - a string containing the name of the method.
   * @param className - a string containing the name of the class defining
   *   the method.  The method must be static.
   * @param parameterClasses - an array of objects identifying the parameter
   *   types of the method.
   * @param parameterValues - an array of objects specifying the values of
   *   the parameters of the method.
   * @return The result of the method call or null if the method
   *   returns void.  Any primitive return types are wrapped in
   *   one of the wrapper types and returned as an object.
   * @see wt.method.RemoteMethodServer
   */
  public static Object invoke(String methodName, String className,
                              Class[] parameterClasses,
                              Object[] parameterValues)
    throws WTException {
    try {
      // On a client the call goes through RemoteMethodServer; in the server it is made directly by
      // reflection with a null target, so the method must be static.
      if (!RemoteMethodServer.ServerFlag) {
        return RemoteMethodServer.getDefault().invoke(methodName, className, null,
                                                      parameterClasses, parameterValues);
      } else {
        try {
          return Class.forName(className).getMethod(methodName, parameterClasses).
            invoke(null, parameterValues);
        } catch (NoSuchMethodException e) {
          // Convert to WTException
          throw new WTException(e);
        } catch (ClassNotFoundException e) {
          // Convert to WTException
          throw new WTException(e);
        } catch (IllegalAccessException e) {
          // Convert to WTException
          throw new WTException(e);
        }
      }
    } catch (RemoteException e) {
      // The RemoteException is unwrapped so callers see its underlying cause.
      throw new WTException(e.detail);
    } catch (InvocationTargetException e) {
      Throwable t = e.getTargetException();
      // VirtualMachineError and WTException from the target are rethrown unchanged; anything else
      // is wrapped in a WTException.
      if (t instanceof VirtualMachineError)
        throw (VirtualMachineError) t;
      else if (t instanceof WTException)
        throw (WTException) t;
      else
        throw new WTException(t);
    }
  }


}
