package wt.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers to launch operating system commands.
 */
public final class ProcessLauncher
{
	private ProcessLauncher()
	{
	}

	/**
	 * Splits a command line into its words at white space; double quotes group words with
	 * spaces into one (the quotes are dropped).
	 */
	public static String[] splitCommandString(String command)
	{
		List<String> words = new ArrayList<String>();
		StringBuilder word = new StringBuilder();
		boolean quoted = false;
		boolean inWord = false;
		// There are no backslash escapes, and a null command throws NullPointerException.
		for (int i = 0; i < command.length(); i++)
		{
			char c = command.charAt(i);
			if (c == '"')
			{
				quoted = !quoted;
				// A quote starts a word even when nothing follows it, so "" gives an empty word.
				// Quotes can sit inside a word: a"b c"d gives "ab cd".
				inWord = true;
			}
			else if (Character.isWhitespace(c) && !quoted)
			{
				if (inWord)
					words.add(word.toString());
				word.setLength(0);
				inWord = false;
			}
			else
			{
				word.append(c);
				inWord = true;
			}
		}
		// An unclosed quote runs to the end of the command.
		if (inWord)
			words.add(word.toString());
		return words.toArray(new String[words.size()]);
	}
}
