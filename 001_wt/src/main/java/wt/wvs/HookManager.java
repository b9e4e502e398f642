/*
 * Exposes optional hook methods named in WVS properties and calls them by reflection. Each HOOKS
 * constant carries a property name plus the argument and return types its method must have, given
 * either as classes or as class names. The first call to isConfigured, invoke or getDisplayName
 * resolves that constant once: it reads the property, which has the form "class/method", looks up
 * a public method with the given argument types, and checks the return type. Property values are
 * read through WVSProperties.getPropertyValue, which is found by reflection and cached. Class
 * initialization also lowers the logger to DEBUG when a verbose flag is set, and at debug level it
 * lists the hooks that resolved.
 */
package wt.wvs;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.log4j.Level;

import wt.doc.WTDocument;
import wt.fc.WTObject;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTValuedMap;
import wt.util.WTProperties;

public class HookManager {
	
	private static final WVSLogger logger = WVSLogger.getLogger(HookManager.class);	
	/**
	 * Loaded first in the static block because getWVSPropertyValue needs it before any property
	 * can be read.
	 */
	private static final Class wvsPropertiesClass;
	/**
	 * Lazily cached reflective handle to getPropertyValue(String), shared by every property
	 * lookup.
	 */
	private static Method wvsGetPropertyValueMethod;	
	 
	static {
		wvsPropertiesClass = initalizeClass( "com.ptc.wvs.common.util.WVSProperties" );
		if( wvsPropertiesClass == null ) {
			throw new ExceptionInInitializerError( "Unable to load required class: " + "com.ptc.wvs.common.util.WVSProperties" );
		}

		WTProperties properties;
		try {
			// Unlike other property failures in this class, an unreadable local properties file
			// stops class initialization.
			properties = WTProperties.getLocalProperties();
		} catch (IOException e) {
			throw new ExceptionInInitializerError( e );
		}

		final String verboseSettingString = getWVSPropertyValue("publish.service.verbose");
		final boolean verboseSetting = (verboseSettingString != null && "true".equalsIgnoreCase(verboseSettingString)) ? true : false;
		
		// Check whether EDR load verbose output is enabled
		final String edrLoadVerboseSettingString = getWVSPropertyValue("edrload.verbose");
		final boolean edrloadVerboseSetting = (edrLoadVerboseSettingString != null && "true".equalsIgnoreCase(edrLoadVerboseSettingString)) ? true : false;
		
		// Representation and view markup verbose properties
		final boolean requestVerboseSetting = properties.getProperty("wt.representation.verbose", false);
		final boolean requestJSVerboseSetting = properties.getProperty("wt.viewmarkup.verbose", false);
				
		// Debug is forced only when the logger has no level of its own, so an explicitly
		// configured level always wins.
		if((verboseSetting || edrloadVerboseSetting || requestVerboseSetting || requestJSVerboseSetting) && logger.getLevel() == null){
			// If the logging level is not set (null), default to the debug level.
			logger.setLevel(Level.DEBUG);
		}
		
		// Calling isConfigured here resolves every hook while the class initializes; when debug is
		// off, hooks resolve on first use instead.
		if( logger.isDebugEnabled() ) {
			StringBuffer buffer = new StringBuffer();
			boolean hooksConfigured = false;
			for( HOOKS hooks : HOOKS.values() ) {
				if( hooks.isConfigured() ) {			
					buffer.append( hooks.wvsProperty + "=" + hooks.wvsPropertyValue ).append( "\n" );
					hooksConfigured = true;				
				}			
			}
			if( hooksConfigured ) {
				StringBuffer prettyBuffer = new StringBuffer( "\n" );
				prettyBuffer.append( "---------------------------" ).append( "\n" );
				prettyBuffer.append( "Configured WVS Custom Hooks" ).append( "\n" );
				prettyBuffer.append( "---------------------------" ).append( "\n" );
				prettyBuffer.append( buffer );
				logger.debug( prettyBuffer );
			}			
		}
	}	
	
	/**
	 * Each constant ties a property name to the argument and return types its hook method must
	 * have; types given as names are loaded only on first resolution.
	 */
	public enum HOOKS {		
		INTERFERENCE_EQUALS( "interferencedetection.report.interference.equals.method", new String[] { "com.ptc.wvs.server.publish.InterferenceInfo", "com.ptc.wvs.server.publish.InterferenceInfo"}, Boolean.class ),
		/**
		 * Expects a method declared with InterferenceInfo as its sole parameter, returning Integer
		 * or int.
		 */
		INTERFERENCE_HASHCODE( "interferencedetection.report.interference.hashcode.method", new String[] {"com.ptc.wvs.server.publish.InterferenceInfo"},  Integer.class ),
		GET_EXISTING_INTERFERENCES( "interferencedetection.report.getexistinginterferencesmethod", new Class[] {Collection.class, WTDocument.class},  WTKeyedMap.class ),
		GET_INTERFERENCE_ATTRIBUTE_VALUES( "interferencedetection.report.getinterferenceattributevaluesmethod", new Class[] {Collection.class, WTDocument.class}, Map.class ),
		PART_STRUCTURE_FILTER( "edrload.partstructurefiltermethod", new Class[] {WTObject.class, WTKeyedMap.class, WTValuedMap.class}, WTKeyedMap.class ),
		INTERFERENCE_AFFECTED_OBJECTS( "interferencedetection.affectedobjects.method", new Class[] {WTCollection.class}, WTKeyedMap.class );
		
	    private String		wvsProperty;
		private String		wvsPropertyValue;
		
		private Class[]		methodArgumentTypes;		 
		private String[]	methodArgumentStringTypes;
		
		private Class		returnType;
		private String		returnStringType;
		
		private Method method;
		/**
		 * true until the first resolution attempt; there is no later retry, so property changes
		 * after that are not seen.
		 */
		private boolean cfgNotResolved = true;
		
		HOOKS( String wvsProperty, Class[] methodArgumentTypes, Class returnType  ) {
			this.wvsProperty = wvsProperty;
			this.methodArgumentTypes = methodArgumentTypes;
			this.returnType = returnType;
		}
		
		HOOKS( String wvsProperty, String[] methodArgumentStringTypes, Class returnType  ) {
			this.wvsProperty = wvsProperty;
			this.methodArgumentStringTypes = methodArgumentStringTypes;
			this.returnType = returnType;
		}
		
		/**
		 * Both types are given by name here, so resolveHookConfig loads the argument and return
		 * classes itself.
		 */
		HOOKS( String wvsProperty, String[] methodArgumentStringTypes, String returnStringType  ) {
			this.wvsProperty = wvsProperty;
			this.methodArgumentStringTypes = methodArgumentStringTypes;
			this.returnStringType = returnStringType;
		}
				
		private void resolveHookConfig() {
			// Cleared before any lookup, so a failed resolution is not attempted again and the
			// hook stays unconfigured.
			cfgNotResolved = false;
			this.wvsPropertyValue = HookManager.getWVSPropertyValue( wvsProperty );
			if( this.methodArgumentTypes == null ) {
				// A constant built from class names loads them now; a name that fails to load
				// leaves a null slot in the array.
				this.methodArgumentTypes = HookManager.initializeClasses( methodArgumentStringTypes );
			}
			if( this.returnType == null ) {
				this.returnType = HookManager.initalizeClass( returnStringType );
			}
			this.method = HookManager.getHookMethod( this.wvsProperty, this.methodArgumentTypes, this.returnType );
		}
		
		public boolean isConfigured() {
			if( cfgNotResolved ) {
				resolveHookConfig();
			}
			return this.method != null;
		}
		
		/**
		 * Returns null both when the hook is not configured and when the call fails, so callers
		 * cannot tell the two apart from the result.
		 */
		public Object invoke( Object... args ) {
			Object returnValue = null;
			if( isConfigured() ) {
				returnValue  = invokeHookMethod( this.method, args );
			}
			return returnValue;
		}
		
		/**
		 * Returns the raw property value such as "pkg.Hooks/filter", or null when the property is
		 * unset.
		 */
		public String getDisplayName() {
			if( cfgNotResolved ) {
				resolveHookConfig();
			}			
			return this.wvsPropertyValue;
		}
	}
	
	/**
	 * Loads one class through initializeClasses and takes its first slot; a null name or a failed
	 * load gives null.
	 */
	private static Class<?> initalizeClass( String  className ) {
		Class clazz = null;
		if( className != null ) {
		    Class[] classes  = initializeClasses( className );
			if( classes != null && classes.length > 0 )
			{
				clazz = classes[0];
			}
		}
		return clazz;
	}
	
	/**
	 * Returns an array with one slot per name, in order; failed loads are logged and left null,
	 * and no names gives null.
	 */
	private static Class<?>[] initializeClasses( String ... classNames ) {
		Class[] classes = null;
		
		if( classNames != null && classNames.length > 0 ) {
			
			classes = new Class[classNames.length];
			
			for( int i = 0; i < classNames.length; i++ ) {
				String className = classNames[i];
				try {
					classes[i] = Class.forName( className );
				} catch( ClassNotFoundException e ) {
					logger.error( "Unable to load class \"" + className );
				}
			}
		}
		
		return classes;
	}
	
	/**
	 * The property value is split on "/" and must yield exactly two tokens, class and method;
	 * "pkg.Hooks/filter" finds public method filter in pkg.Hooks with the given parameter types.
	 */
	private static Method getHookMethod( String wvsProperty, Class<?>[] methodArgumentTypes, Class<?> returnType ) {
		Method method = null;
		
		String methodValue = getWVSPropertyValue( wvsProperty );
		if( methodValue != null && methodValue.length() > 0 ) {
			
			StringTokenizer tokenizer = new StringTokenizer( methodValue.trim(), "/" );
			if( tokenizer.countTokens() == 2 ) {
				try {
					method = Class.forName( tokenizer.nextToken() ).getMethod( tokenizer.nextToken(), methodArgumentTypes );
					// Accepted when the types are equal, when their simple names match ignoring
					// case, or when Integer is expected and int is returned; e.g. an expected
					// Boolean with a method returning boolean passes because "Boolean" equals
					// "boolean" ignoring case.
					if( returnType != null && !method.getReturnType().equals( returnType ) && !returnType.getSimpleName().equalsIgnoreCase(method.getReturnType().getSimpleName())
							&& !( Integer.class.equals( returnType ) && int.class.equals( method.getReturnType() ) ) ) {
						logger.error( "Return type for hook method defined by WVS Property \"" + wvsProperty + "\" is the incorrect type. Expected \"" + returnType.getName() + "\" and actual \"" + method.getReturnType() + "\"" );
						method = null;
					}
				} catch( ClassNotFoundException e ) {
					logger.error( "Unable to load hook class defined by WVS Property \"" + wvsProperty + "\"", e );
				} catch( SecurityException e ) {
					logger.error( "Unable to retrieve hook method defined by WVS Property \"" + wvsProperty + "\"", e );
				} catch( NoSuchMethodException e ) {
					logger.error( "Unable to retrieve hook method defined by WVS Property \"" + wvsProperty + "\"", e );
				}			
			} else {
				// Values such as "pkg.Hooks" or "a/b/c" give one or three tokens and are rejected
				// here.
				logger.error( "Hook defined by WVS Property \"" + wvsProperty + "\" is improperly defined" );
			}			
		} else {
			logger.debug( "Hook defined by WVS Property \"" + wvsProperty + "\" is not set" );
		}
		return method;
	}
	
	/**
	 * Calls the method with no target object, which reflection accepts only for static methods;
	 * listed reflection failures are logged and give null.
	 */
	private static Object invokeHookMethod( Method method, Object ... args ) {
		Object returnValue = null;
		if( logger.isDebugEnabled() ) {
			logger.debug( "Invoking hook \"" + method.getDeclaringClass().getName() + "/" + method.getName() + "\"" );
		}
		try {
			returnValue = method.invoke( null, args );
		} catch( IllegalArgumentException e ) {
			logger.error( "Unable to invoke hook \"" + method.getDeclaringClass().getName() + "/" + method.getName() + "\"", e );
		} catch( IllegalAccessException e ) {
			logger.error( "Unable to invoke hook \"" + method.getDeclaringClass().getName() + "/" + method.getName() + "\"", e );
		} catch( InvocationTargetException e ) {
			logger.error( "Unable to invoke hook \"" + method.getDeclaringClass().getName() + "/" + method.getName() + "\"", e );
		}
		return returnValue;
	}	
	
	/**
	 * Returns the property value, or null when it is unset, when the lookup fails, or when the
	 * value is not a String; every failure is only logged.
	 */
	private static String getWVSPropertyValue( String propertyName ) {
		String value = null;
		Object returnValue = null;
		try {
			
			if( wvsGetPropertyValueMethod == null ) {
				wvsGetPropertyValueMethod = wvsPropertiesClass.getMethod( "getPropertyValue", new Class[] { String.class } );
			}
			
			returnValue = wvsGetPropertyValueMethod.invoke( null, propertyName  );
			// A String result is used directly, and a null result passes through as null; any
			// other type is logged as unexpected.
			if( returnValue instanceof String ) {
				value = (String)returnValue;
			} else if( returnValue == null ) {
				value = (String)returnValue;
			} else {
				logger.error( "Expected the WVSProperties.getPropertyValue method to return a String" );
			}
		} catch( SecurityException e ) {
			logger.error( "Unable to retrieve WVSProperties.getPropertyValue method", e );
		} catch( NoSuchMethodException e ) {
			logger.error( "Unable to retrieve WVSProperties.getPropertyValue method", e );
		} catch( IllegalArgumentException e ) {
			logger.error( "Unable to invoke WVSProperties.getPropertyValue method", e );
		} catch( IllegalAccessException e ) {
			logger.error( "Unable to invoke WVSProperties.getPropertyValue method", e );
		} catch( InvocationTargetException e ) {
			logger.error( "Unable to invoke WVSProperties.getPropertyValue method", e );
		}
		return value;
	}	
}
