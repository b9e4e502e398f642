/*
 * Loads one shared visualization helper when the class is initialized, reading the implementation
 * class name from the wt.wvs.VisualizationHelper local property and instantiating it by
 * reflection. If that class cannot be found, a dynamic proxy stands in: it reports WVS as
 * disabled, uses identity for equals and hashCode, and throws UnsupportedOperationException for
 * anything else. A blank property, a class of the wrong type or a failed instantiation aborts
 * class initialization instead. The accessors hand back that shared HELPER.
 */
package wt.wvs;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import wt.util.WTAppServerPropertyHelper;
import wt.util.WTException;
import wt.util.WTProperties;

public class VisualizationHelperFactory
{

  private static final WVSLogger logger = WVSLogger.getLogger( VisualizationHelperFactory.class );
  public static final String HELPER_IMPL_KEY = "wt.wvs.VisualizationHelper";
 
  public static final VisualizationHelperFactory INSTANCE = new VisualizationHelperFactory();
  
  public static final VisualizationHelperIfc HELPER;
  
  static {
	  VisualizationHelperIfc helper;
	  try {
		  String helperClass = WTProperties.getLocalProperties().getProperty(HELPER_IMPL_KEY, "");
		  logger.debug("The value of helperClass from the wt.properties file: " + helperClass);
		  helperClass = helperClass.trim();
		  // ExceptionInInitializerError is an Error, not an Exception, so the catch blocks below
		  // do not intercept it and class loading fails.
		  if (helperClass.isEmpty()) {
			  throw new ExceptionInInitializerError("Property '" + HELPER_IMPL_KEY + "' is not set");
		  }
		  Class<?> helperClassType = Class.forName(helperClass);
		  if (!VisualizationHelperIfc.class.isAssignableFrom(helperClassType)) {
			  throw new ExceptionInInitializerError("Specified class '" + helperClass + "' does not implement the " +
					  "interface '" + VisualizationHelperIfc.class.getName() + "'");
		  }
		  helper = (VisualizationHelperIfc) helperClassType.newInstance();
	  } catch (ClassNotFoundException e) {
		  // A missing class is only logged outside an app server deployment, and either way the
		  // disabled proxy is used.
		  if( !WTAppServerPropertyHelper.isAppServerDeployment() )
		  {
			  logger.error("Error finding visualization helper class. This is probably a serious configuration error.", e);
		  }
		  helper = getDynamicProxyVisualizationHelper();
	  } catch (Exception e) {
		  // Any other failure is wrapped, so the class fails to initialize and later uses of it
		  // fail too.
		  throw new ExceptionInInitializerError(e);
	  }
	  HELPER = helper;
  }

  // Fallback helper: reports WVS as disabled and rejects every other call.
  private static VisualizationHelperIfc getDynamicProxyVisualizationHelper() {
	  InvocationHandler handler = new InvocationHandler() {
		  @Override
		  public final Object invoke(Object proxy, Method method, Object[] arguments)
				  throws Throwable {
			  Class<?>[] parameterTypes = method.getParameterTypes();
			  switch (method.getName()) {
				  case "isWVSEnabled":
					  // Only the no-argument form matches; an overload with parameters falls
					  // through to the exception.
					  if (parameterTypes.length == 0) {
						  return false;
					  }
					  break;
				  case "equals":
					  if (parameterTypes.length == 1 && parameterTypes[0] == Object.class) {
						  // The proxy holds no state, so equality is identity: it equals only
						  // itself.
						  return proxy == arguments[0];
					  }
					  break;
				  case "hashCode":
					  if (parameterTypes.length == 0) {
						  return System.identityHashCode(proxy);
					  }
					  break;
				  default:
			  }
			  throw new UnsupportedOperationException();
		  }
	  };
	  return (VisualizationHelperIfc) Proxy.newProxyInstance(VisualizationHelperFactory.class.getClassLoader(),
			  new Class<?>[] { VisualizationHelperIfc.class }, handler);
  }

  public VisualizationHelperIfc getVisHelper() {
	  return HELPER;
  }

  @Deprecated
  public VisualizationHelperIfc getHelper() throws ClassNotFoundException, IOException,
          NoSuchMethodException, IllegalAccessException, InvocationTargetException {
	  return getVisHelper();
  }

  @Deprecated
  public static VisualizationHelperIfc getHelper(boolean logErrors, boolean ignoreErrors)
		  throws WTException {
	  VisualizationHelperIfc helper = null;
	  try {
		  helper = INSTANCE.getHelper();
	  }
	  catch (Exception e) {
		  if (logErrors) {
			  logger.error(e);
		  }
		  // With ignoreErrors set, a failure yields null rather than a WTException.
		  if (!ignoreErrors) {
			  throw new WTException( e, wvsResource.class.getName(),"001", null);
		  }
	  }
	  return helper;
  }
}
