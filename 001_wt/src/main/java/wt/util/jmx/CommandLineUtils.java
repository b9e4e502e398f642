package wt.util.jmx;

import java.io.PrintStream;

/**
 * Prints the usage text of the command-line tools: headings underscored, paragraphs broken into
 * lines of at most 80 characters.
 */
final class CommandLineUtils {

	static final int LINE_WIDTH = 80;

	private CommandLineUtils() {
	}

	/**
	 * Prints the text and, under it, a line of '-' as long as the text.
	 */
	static void outputAndUnderscoreString(PrintStream out, String text) {
		outputAndUnderscoreString(out, text, '-');
	}

	/**
	 * Prints the text and, under it, a line of the given character as long as the text.
	 */
	static void outputAndUnderscoreString(PrintStream out, String text, char underscore) {
		out.println(text);
		// The underline has exactly as many characters as the text.
		StringBuilder line = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++)
			line.append(underscore);
		out.println(line);
	}

	/**
	 * Prints the text broken at spaces into lines of at most LINE_WIDTH characters (a longer word
	 * stands on a line of its own), followed by an empty line.
	 */
	static void breakAndOutputString(PrintStream out, String text) {
		StringBuilder line = new StringBuilder();
		// Only runs of spaces split the text; tabs and newlines stay inside words.
		for (String word : text.split(" +")) {
			// A word is moved to a new line when it would pass 80 with its separating space: 75
			// characters plus a 5-character word makes 81, so it wraps. A word longer than 80 is
			// written whole on a line of its own.
			if (line.length() > 0 && line.length() + 1 + word.length() > LINE_WIDTH) {
				out.println(line);
				line.setLength(0);
			}
			if (line.length() > 0)
				line.append(' ');
			line.append(word);
		}
		if (line.length() > 0)
			out.println(line);
		// The empty line separates paragraphs.
		out.println();
	}
}
