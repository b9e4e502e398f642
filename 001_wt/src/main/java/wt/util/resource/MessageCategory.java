package wt.util.resource;

/**
 * The category of a resource bundle message, given with RBCategory and stored as a byte.
 */
public enum MessageCategory
{
	/**
	 * The numbers are the stored bytes, so changing one changes what is stored.
	 */
	ERROR(1), WARNING(2), INFO(3);

	private final byte value;

	private MessageCategory(int value)
	{
		this.value = (byte) value;
	}

	public byte getByte()
	{
		return value;
	}
}
