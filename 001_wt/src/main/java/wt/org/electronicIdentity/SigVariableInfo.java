package wt.org.electronicIdentity;

import java.io.Serializable;

/**
 * One item of data that a signature engine asks of the user signing: the name of the form field
 * and the label shown for it.
 */
public class SigVariableInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String name;
	private final String displayName;

	public SigVariableInfo(String name, String displayName)
	{
		// name is the key under which the submitted value appears in the properties passed to
		// validateSig.
		this.name = name;
		this.displayName = displayName;
	}

	public String getName()
	{
		return name;
	}

	public String getDisplayName()
	{
		return displayName;
	}
}
