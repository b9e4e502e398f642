package wt.util;

/**
 * The kind of target that a debug flag of debug.properties names: a group of targets, a class, a
 * class and its subclasses, a package, or a package and its subpackages.
 */
public enum DebugType
{
	GROUP("group"), CLASS("class"), CLASS_HIERARCHY("classHierarchy"), PACKAGE("package"), PACKAGE_HIERARCHY("packageHierarchy");

	private final String text;

	DebugType(String text)
	{
		this.text = text;
	}

	/**
	 * Returns the type whose text (as written in debug.properties) or name is the given string.
	 */
	public static DebugType toEnum(String text)
	{
		for (DebugType type : values())
		{
			// Matches the debug.properties text ("classHierarchy") or the constant name
			// ("CLASS_HIERARCHY"), either ignoring case.
			if (type.text.equalsIgnoreCase(text) || type.name().equalsIgnoreCase(text))
				return type;
		}
		// An unknown text throws rather than returning null, and so does null.
		throw new IllegalArgumentException("Invalid debug type: " + text);
	}

	@Override
	public String toString()
	{
		// Gives the debug.properties text, so toEnum(type.toString()) returns the same type.
		return text;
	}
}
