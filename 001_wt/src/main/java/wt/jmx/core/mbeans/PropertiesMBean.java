package wt.jmx.core.mbeans;

/**
 * Management interface of the system properties of this VM.
 */
public interface PropertiesMBean
{
	/** The value of the system property, or null when it is not set. */
	String getProperty(String name);
}
