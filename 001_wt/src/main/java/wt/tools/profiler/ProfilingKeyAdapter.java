package wt.tools.profiler;

/**
 * A profilable operation named by its display, cost and data names; its string form
 * "disp+cost+data" identifies it in the profiling records and between client and server.
 */
public class ProfilingKeyAdapter extends ProfilingKey
{
	private static final long serialVersionUID = 1L;

	private final String dispName;
	private final String costName;
	private final String dataName;
	/**
	 * The user's choice is kept apart from enabled and plays no part in equality or the hash.
	 */
	private boolean enabledInGUI;

	public ProfilingKeyAdapter(String dispName, String costName, String dataName)
	{
		this.dispName = dispName;
		this.costName = costName;
		this.dataName = dataName;
	}

	public String getDispName()
	{
		return dispName;
	}

	public String getCostName()
	{
		return costName;
	}

	public String getDataName()
	{
		return dataName;
	}

	/** Marks whether the user selected this operation to be profiled. */
	public void EnabledInGUI(boolean enabled)
	{
		enabledInGUI = enabled;
	}

	/** Whether the user selected this operation to be profiled. */
	public boolean optEnabledInGUI()
	{
		return enabledInGUI;
	}

	public String toString()
	{
		return dispName + "+" + costName + "+" + dataName;
	}

	/**
	 * Equality and the hash follow the string form, so separate instances with the same three
	 * names match, such as a key sent between client and server.
	 */
	public boolean equals(Object obj)
	{
		return (obj instanceof ProfilingKeyAdapter) && obj.toString().equals(toString());
	}

	public int hashCode()
	{
		return toString().hashCode();
	}
}
