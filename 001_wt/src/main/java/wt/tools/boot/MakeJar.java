package wt.tools.boot;

import com.ptc.windchill.instassm.ReleaseId;
import com.ptc.windchill.instassm.ReleaseIdException;

import java.io.File;
import java.util.Properties;
import java.util.StringTokenizer;

import wt.httpgw.WTContextBeanHandler;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.version.WindchillVersion;

/**
 * Obsolete jar building tool. Running or constructing this class throws an
 * <tt>UnsupportedOperationException</tt>; only its jar versioning helpers
 * remain in use.
 */
public class MakeJar
{
    private static final String RESOURCE = "wt.tools.boot.BootRB";

    /** Default update version number based on wt.tools.boot.updateVersion property. **/
    private static String defaultUpdateVersion = null;

    public static void main( String[] args )
    {
        throwObsoleteClassException();
    }
    
    public MakeJar()
    {
        throwObsoleteClassException();
    }

    private static void throwObsoleteClassException()
    {
        throw new UnsupportedOperationException(WTMessage.getLocalizedMessage(
                RESOURCE, "27",
                new Object[] {"wt.tools.boot.MakeJar"}));
    }
    
    /**
     * Updates only the version of a given jar file.  For the jar file x.jar, the
     * version number is written into the file <tt>jar.properties</tt> in the same
     * folder such that the name x.jar is paired with the key <tt>x.jar.version</tt>.
     * <P>The name of the file, jarFile.getName(), is used as the key into the
     * <tt>jar.properties</tt> file, both for reading the current version and for
     * writing the new one.
     * 
     * <P>The current version is read from the property <tt>x.jar.version</tt> and
     * incremented according to the given update version.  If no update version is
     * given, the <tt>wt.tools.boot.updateVersion</tt> property is used; if that is
     * not set either, nothing is done.
     * @param jarFile A <tt>File</tt> object that is assumed to be the jar to update.
     * @param version The update version, either "1.3" or "1.4".
     */
    static void updateVersionOnly( File jarFile, String version )
    {
        // An explicit version takes priority over the property; if neither is set, jar.properties
        // is left untouched.
        if( version == null )
        {
            try
            {
                version = WTProperties.getLocalProperties().getProperty("wt.tools.boot.updateVersion");
            }
            catch( java.io.IOException e )
            {
            }
            // not forced version and not set by prop so do nothing
            if( version == null )
                return;
        }

        try
        {

            Properties props = new Properties();
            File propsFile = new File( jarFile.getParentFile(), "jar.properties" );
            if( propsFile.exists() )
            {
                try
                 (
                    java.io.FileInputStream propfis = new java.io.FileInputStream(propsFile);
                    java.io.BufferedInputStream propbis = new java.io.BufferedInputStream(propfis);
                 )
                {
                	props.load(propbis);
                }
            }
            // check if this particular jar has a prop
            String oldVersion = props.getProperty(jarFile.getName() + ".version" );
            // When the jar has no entry yet, oldVersion is null and incrementDottedHex starts from
            // the default version.
            String newVersion = incrementDottedHex( oldVersion, version );

            props.put( jarFile.getName() + ".version", newVersion );
            // put it back
            try
            (
                java.io.FileOutputStream propfos = new java.io.FileOutputStream(propsFile);
                java.io.BufferedOutputStream propbos = new java.io.BufferedOutputStream(propfos);
            )
            {
            	// Writes the whole properties file back, so all entries for the other jars in the
            	// folder are kept.
            	props.store( propbos, " Jar file meta data\n# Version data is maintained by wt.tools.boot.MakeJar\n#" );
            }
            System.out.println( jarFile.getAbsolutePath() + " version: " +
                oldVersion + " -> " + newVersion );
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
    }

    private static final Object defaultUpdateVersionLock = new Object();

    /**
     * Determines and returns the default update version based on the value of the
     * local property <tt>wt.tools.boot.updateVersion</tt>.  If the property
     * value is NULL, use the default version string, which is <tt>"1.4"</tt>.
     * @return A string representing the update version, such as "1.3" or "1.4".
     */
    public static String getDefaultUpdateVersion()
    {
        synchronized(defaultUpdateVersionLock)
        {
            if( defaultUpdateVersion == null )
            {
                try
                {
                    defaultUpdateVersion = WTProperties.getLocalProperties().getProperty("wt.tools.boot.updateVersion");
                }
                catch( java.io.IOException e )
                {
                    e.printStackTrace();
                }
    
            }
    
            // The cache holds only a value read from the property; if it is unset, the next call
            // tries again and "1.4" is returned in the meantime.
            return defaultUpdateVersion != null ? defaultUpdateVersion
                    : "1.4";
        }
    }

    //0.Cache computed version comps.
    private static final Object defaultVersionComponentsLock = new Object();
    private static volatile String[] default13VersionComponents;
    private static volatile String[] default14VersionComponents;
    private static volatile String default13VersionString;
    private static volatile String default14VersionString;
    
    //1.Build number used for service pack releases.
    private static final int LARGE_ENOUGH_BUILD_NUMBER = 9900;
    
    /** Sets some cached data used for updating jar versions, including the default version string. */
    private static void initDefaultJarVersionData()
    {
        // Double-checked locking: default14VersionString is volatile and is assigned last, so once
        // it is non-null all the other cached fields are already set.
        if(default14VersionString != null)
            // Values are already set, can return.
            return;

        synchronized(defaultVersionComponentsLock)
        {
            if(default14VersionString == null)
            {
                    // The bean handler gives the version lookup a context and is always destroyed
                    // in the finally block, and any failure is passed along to it.
                    WTContextBeanHandler beanHandler = new WTContextBeanHandler();
                    Throwable failure = null;
                    try {
                default13VersionComponents = new String[] { "11", "0", "0", "0" };
                default14VersionComponents = new String[] { "11", "0", "0", "0" };
                int defaultLastJarComp = 0;
                try
                {
                    String prop = WTProperties.getLocalProperties().getProperty(
                            "wt.tools.boot.defaultLastJarVersionComp");
                    if(prop != null)
                    {
                        try
                        {
                            // The property is parsed as hex; if the value is not valid hex it is
                            // ignored and 0 stays the default.
                            defaultLastJarComp = Integer.parseInt(prop, 16);
                        }
                        catch(NumberFormatException nfe){/* ignored */}
                    }
                }
                catch(java.io.IOException e)
                {
                    e.printStackTrace();
                }
                try
                {
                    ReleaseId[] assemblies = WindchillVersion.getInstalledAssemblyReleaseIds();
                    if(assemblies != null)
                    {
                        ReleaseId rel = null;
                        for(int i=0; i < assemblies.length; ++i)
                        {
                            rel = assemblies[i];
                                String assemId = rel.getAssemblyId();
                                if( "wnc".equals(assemId) || "ie".equals(assemId) )
                                {
                                    //1.1.1 For a service pack release, use the large build number.
                                        int build = rel.getServicePack() <= 0 ? rel.getBuild() : LARGE_ENOUGH_BUILD_NUMBER;
                                        int[] comps = { rel.getMajor(), rel.getMinor(), build, defaultLastJarComp };
                                        for(int c=0; c < comps.length; ++c)
                                        {
                                            int val = comps[c];
                                            // 1.3 components are single hex digits, so any value
                                            // of 16 or more is clamped to "f".
                                            default13VersionComponents[c] = (val < 16 ? Integer.toString(val, 16) : "f");
                                                // The first three components are written in decimal
                                                // and the last one in hex, the same base it was
                                                // parsed in from the property.
                                                default14VersionComponents[c] = Integer.toString(val, c != 3 ? 10 : 16);
                                        }
                                    break;
                                }
                        }
                    }
                }
                catch(ReleaseIdException rie)
                {
                    rie.printStackTrace();
                }
                default13VersionString = getVersionStringFromComponents(default13VersionComponents);
                default14VersionString = getVersionStringFromComponents(default14VersionComponents);
                    } catch (Throwable t) {
                        failure = t;
                        throw t;
                    } finally {
                        beanHandler.destroy(failure);
                    }
            }
        }
    }
    
    /**
     * Returns the string representing the given version components {@code String[]}.
     * @param comps An array of 4 version component string values.
     * @return The complete version string.
     */
    private static String getVersionStringFromComponents(String[] comps)
    {
        StringBuilder buf = new StringBuilder();
        for(int i=0; i < comps.length; ++i)
        {
            buf.append(comps[i]);
            if(i < comps.length - 1)
                buf.append('.');
        }
        return buf.toString();
    }
    
    /**
     * Returns the string array of version components for the given jar version.
     * @param version A jar version type, either "1.3" or "1.4".
     * @return A string array of four values such as {@code 11.0.0.0}.
     */
    private static String[] getDefaultJarVersionComponents(String version)
    {
        initDefaultJarVersionData();
        // Return the default w/ the given version.
        return "1.3".equals(version) ? default13VersionComponents
                : default14VersionComponents;
    }

    /**
     * Gets the default jar version number to use when patching static jar versions
     * based on the default update version.
     * @return A string such as {@code "11.0.0.0"}.
     */
    public static String getDefaultJarVersion()
    {
        return getDefaultJarVersion(getDefaultUpdateVersion());
    }
    
    /**
     * Gets the default jar version number to use when patching static jar versions.
     * @param version A jar version type, either "1.3" or "1.4".
     * @return A string such as {@code "11.0.0.0"}.
     */
    public static String getDefaultJarVersion(String version)
    {
        initDefaultJarVersionData();
        return "1.3".equals(version) ? default13VersionString
                : default14VersionString;
    }

    /**
     * Increments a jar version string using the hex version of the update
     * version (e.g. 1.3.0.0 to 1.3.0.1).
     * 
     * @param version the current version string that should be incremented - if
     *               null then the current default version string will be used.
     * @param vmVersion a <tt>String</tt> whose value is either 1.3 or 1.4.
     * @return The newly incremented jar version string.
     */
    public static String incrementDottedHex(String version, String vmVersion)
    {
       long tmp;
       String result = "";
       
       switch(vmVersion) {
       
          // four hex digits, one per segment
          case "1.3":
            // The array is cloned because the cached default components are shared and would
            // otherwise be overwritten by the parsed tokens.
            String[] versions = getDefaultJarVersionComponents(vmVersion).clone();

            if(version != null)
            {
                StringTokenizer st = new StringTokenizer(version, ".", false);
                int amountOfTokens = st.countTokens();
                if (amountOfTokens > 4)
                {
                    amountOfTokens = 4;
                    System.out.println(WTMessage.getLocalizedMessage(RESOURCE, "15", new Object[] { version }));
                }
                int i = 0;
                // With fewer than four tokens, the remaining positions keep the default
                // components; more than four are cut to four after the warning.
                for (i = 0; i < amountOfTokens; i++)
                {
                    versions[i] = st.nextToken().trim();
                    int tempInt = Integer.parseInt(versions[i], 16);
                    // Each 1.3 component must be a single hex digit; 10 or more stops the
                    // increment with an Error.
                    if (tempInt < 16)
                        ;
                    else
                        throw new Error(WTMessage.getLocalizedMessage(RESOURCE, "17", new Object[] { version }));
                }
            }

            // Packs four hex digits into one 16-bit value, first component highest; for example
            // 1.3.0.f gives 0x130f and increments to 0x1310, which prints as 1.3.1.0.
            long longversion = Integer.parseInt(versions[0],16) << 12;
            longversion = longversion + (Integer.parseInt(versions[1],16) << 8);
            longversion = longversion + (Integer.parseInt(versions[2],16) << 4);
            longversion = longversion + Integer.parseInt(versions[3],16);

            // 65535 is f.f.f.f, the largest value four hex digits can hold; it is reported and
            // returned unchanged instead of overflowing into a fifth digit.
            if(longversion == 65535)
            {
               System.out.println(WTMessage.getLocalizedMessage(RESOURCE, "16", new Object[]{version}));
            }
            else
            {
               longversion++;
               tmp = longversion >> 12;
               versions[0] = Long.toString(tmp, 16);
               tmp = (longversion & 0x0F00) >> 8;
               versions[1] = Long.toString(tmp, 16);
               tmp = (longversion & 0x00F0) >> 4;
               versions[2] = Long.toString(tmp, 16);
               tmp = (longversion & 0x000F);
               versions[3] = Long.toString(tmp, 16);
            }
            result = versions[0] + "." + versions[1] + "." + versions[2] + "." + versions[3];
            break;
            
          // 16 bits per segment
          case "1.4":
            long longVersion = 0;
            
            int i = 0;
            
            // Only the 1.4 branch falls back to the default jar version string; the 1.3 branch
            // uses the default components directly.
            if (version == null)
                version = getDefaultJarVersion();

            StringTokenizer st = new StringTokenizer(version, ".", false);
          
            while(st.hasMoreTokens()) 
            {
              if(i == 4) 
              {
                  System.out.println(WTMessage.getLocalizedMessage(RESOURCE, "15", new Object[] { version }));
                  break;
              }
              
              String versionStr = st.nextToken().trim();

              // 16 bit jar versions per segment so this works up to the number FFFF.
              longVersion = longVersion << 16;
              // Each component takes 16 bits, so four components fill the 64-bit long, first
              // component in the top bits.
              longVersion = longVersion + Integer.parseInt(versionStr, 16);

              // A last component of ffff or more is lowered by one so the increment below lands
              // back on the same value and does not carry into the previous component.
              if(!st.hasMoreTokens() && (Integer.parseInt(versionStr, 16) >= 65535))
              {
                  System.out.println(WTMessage.getLocalizedMessage(RESOURCE, "16", new Object[] { version }));
                  longVersion = longVersion - 1;
              }

              i++;
            }

            // Increment jar version
            longVersion++;
            
            // Convert new jar version into a string
            for(i = 0; i < 4; i++) 
            {
              // Takes the top 16 bits and then shifts them out, so the components come out in the
              // same order they were packed.
              tmp = longVersion >> 48 & 0xFFFFL;
              longVersion = longVersion << 16;
              result = result + Long.toString(tmp, 16);
              result = result + (i == 3 ? ("") : (".")); 
            }
            
            break;
           
          // Only 1.3 and 1.4 are supported.
          default :
            throw new Error("Invalid vm version: " + vmVersion);
       
       }
       return result;
    }
}
