package wt.util;

/**
 * How an OutputFile opens an existing file: replacing its content, or adding to its end.
 */
public enum WriteMode
{
	OVERWRITE, APPEND
}
