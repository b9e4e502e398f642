package wt.security;

import java.awt.Desktop;
import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * RuntimeAccess provides methods that either encapsulate similar methods
 * from java.lang.Runtime or recreate their essential functionality.
 * <p>
 * Each operation checks the capability it requires before it is carried out.
 * 
 * @see java.lang.Runtime
 */
public class RuntimeAccess extends Access {
	private final Runtime runtime = Runtime.getRuntime();

	/**
	 * Returns a RuntimeAccess instance bound to the given parent frame
     * 
     * @param parent the parent Frame to use to calculate locations for pop-ups, notifications, and dialogs
     *    and for any resources requested by a GUI using this {@code RuntimeAccess},
     *    or {@code null} if a parent is not provided
	 *
	 * @return a RuntimeAccess instance, or {@code null} if none is available
	 * @see wt.security.Access#getAccessImpl(Class)
	 */
	public static RuntimeAccess getRuntimeAccess(Frame parent) {
		RuntimeAccess instance = getAccessImpl(RuntimeAccess.class);
		if (instance != null) instance.setParentFrame(parent);
		return(instance);
	}

	/**
	 * Returns a RuntimeAccess instance without a parent frame
	 *
	 * @return a RuntimeAccess instance, or {@code null} if none is available
	 * @see #getRuntimeAccess(Frame)
	 */
	public static RuntimeAccess getRuntimeAccess() {
		return(getRuntimeAccess(null));
	}

	/**
	 * Execute specified program in separate process
	 *
	 * Tokenizes command using whitespace when not in quotations.
	 *
	 * @param command first token is name of program to be executed; remaining tokens are passed to the process
	 * @return new process
	 * @throws WTSecurityException if permission denied
	 * @throws IOException from Runtime.exec(String[] cmdarray, String[] envp)
	 * @see java.lang.Runtime#exec(String[] cmdarray, String[] envp)
	 */
	public final Process exec(String command) throws WTSecurityException, IOException {
		return(exec(splitCommandString(command), null));
	}

	/**
	 * Execute specified program with optional arguments
	 * in separate process with optional environment variables
	 *
	 * @param cmdarray program name stored in first element of array; remain elements represent command arguments
	 * @param envp initial environment of new process (null for default environment of current process)
	 * @return new process
	 * @throws WTSecurityException if permission denied
	 * @throws IOException from Runtime.exec(String[] cmdarray, String[] envp)
	 * @see java.lang.Runtime#exec(String[] cmdarray, String[] envp)
	 */
	public final Process exec(String[] cmdarray, String[] envp) throws WTSecurityException, IOException {
		return(exec0(cmdarray, envp));
	}

	/**
	 * Execute specified program with optional arguments
	 * in separate process with optional environment variables
	 * and in the specified working directory
	 *
	 * @param cmdarray program name stored in first element of array; remain elements represent command arguments
	 * @param envp initial environment of new process (null for default environment of current process)
	 * @param dir working directory of new process (null for default working directory of current process)
	 * @return new process
	 * @throws WTSecurityException if permission denied
	 * @throws IOException from Runtime.exec(String[] cmdarray, String[] envp, File dir)
	 * @see java.lang.Runtime#exec(String[] cmdarray, String[] envp, File dir)
	 */
	public final Process exec(String[] cmdarray, String[] envp, File dir) throws WTSecurityException, IOException {
		return(exec0(cmdarray, envp, dir));
	}

	/**
	 * Executes specified filename with operating system
	 * (using {@code rundll32.exe url.dll,FileProtocolHandler};
	 * only implemented under Windows).
	 *
	 * @param filename Filename to run using operating system conventions
	 * @return new process launched by operating system
	 * @throws WTSecurityException if permission denied
	 * @throws IOException if process cannot be launched or the operating system is not Windows
	 * @see java.lang.Runtime#exec(String[] cmdarray, String[] envp)
	 */
	public final Process run(String filename) throws WTSecurityException, IOException {
		String osName = getOsName();
		// A null os.name counts as non-Windows and is rejected here instead of throwing a
		// NullPointerException.
		if (!(osName != null && osName.startsWith("Windows")))
			throw new IOException("run process not found for \"" + osName + "\":  only implemented on Windows");
		// The file is passed as a file: URI for the Windows URL handler; a null filename yields a
		// null argument.
		String[] cmdarray = {
			"rundll32.exe",
			"url.dll,FileProtocolHandler",
			getUriForFileString(filename)
		};
		return exec(cmdarray, null);
	}

	/**
	 * Get OS name
	 *
	 * @return result of System.getProperty("os.name")
	 */
	private static String getOsName() {
		// Reading the property in a privileged block lets callers without property permission
		// still learn the OS name.
		return AccessController.doPrivileged(
			(PrivilegedAction<String>) () -> System.getProperty("os.name")
		);
	}

	/*
	 * Create URI string for absolute filename
	 */
	private static String getUriForFileString(String filename) {
		if (filename == null) return null;
		// File.toURI resolves the name against the current directory, which may need privileges
		// the caller lacks.
		return AccessController.doPrivileged(
			(PrivilegedAction<String>) () -> new File(filename).toURI().toString()
		);
	}

	/**
	 * Opens or runs the given file.
	 * Uses Desktop.open(file) if supported; otherwise uses
	 * run(filename) to launch process.
	 *
	 * @param file file to open or run
	 * @throws WTSecurityException if permission denied
	 * @throws IOException if I/O problems during execution
	 */
	public final void openOrRun(File file) throws WTSecurityException, IOException {
		// Falls back to run, which only works on Windows, when the desktop cannot open files.
		DesktopAccess dfa = DesktopAccess.getDesktopAccess(getParentFrame());
		if (dfa.isSupported(Desktop.Action.OPEN)) dfa.open(file);
		else run(file.toString());
	}

	/**
	 * Load a code file as a dynamic library using the absolute path.
	 *
	 * @param filename absolute path of the code file to be loaded
	 * @throws WTSecurityException if permission denied
	 * @see java.lang.Runtime#load(String)
	 */
	public final void load(String filename) throws WTSecurityException {
		load0(filename);
	}

	/**
	 * Load a dynamic library by its library name.
	 *
	 * @param libname name of the library to be loaded
	 * @throws WTSecurityException if permission denied
	 * @see java.lang.Runtime#loadLibrary(String)
	 */
	public final void loadLibrary(String libname) throws WTSecurityException {
		loadLibrary0(libname);
	}



	/**
	 * Package-private implementation of exec(String[],String[])
	 *
	 * @param cmdarray program name stored in first element of array; remain elements represent command arguments
	 * @param envp initial environment of new process (null for default environment of current process)
	 * @return new process
	 * @throws IOException from Runtime.exec(String[] cmdarray, String[] envp)
	 * @throws WTSecurityException if permission denied
	 * @see java.lang.Runtime#exec(String[],String[])
	 */
	Process exec0(String[] cmdarray, String[] envp) throws WTSecurityException, IOException {
        // The capability check comes before the launch so a denied caller never starts a process.
        checkAccess(Capability.EXEC);
	    try {
	        return runtime.exec(cmdarray, envp);
	    } catch (java.lang.SecurityException se) {
	        throw new WTSecurityException(se);
	    }
	}

	/**
	 * Package-private implementation of exec(String[],String[],File)
	 *
	 * @param cmdarray program name stored in first element of array; remain elements represent command arguments
	 * @param envp initial environment of new process (null for default environment of current process)
	 * @param dir working directory of new process (null for default working directory of current process)
	 * @return new process
	 * @throws IOException from Runtime.exec(String[] cmdarray, String[] envp, File dir)
	 * @see java.lang.Runtime#exec(String[],String[],File)
	 */
	Process exec0(String[] cmdarray, String[] envp, File dir) throws WTSecurityException, IOException {
	    // The working directory is checked before the capability, so a rejected dir fails even for
	    // callers with EXEC.
	    checkClass(dir);
	    checkAccess(Capability.EXEC);
	    try {
	        return runtime.exec(cmdarray, envp, dir);
	    } catch (java.lang.SecurityException se) {
	        throw new WTSecurityException(se);
	    }
	}

	/**
	 * Package-private implementation of load()
	 *
	 * @see wt.security.RuntimeAccess#load(String)
	 */
	void load0(String filename) throws WTSecurityException {
		// Loading native code needs the LINK capability, checked before the library is touched.
		checkAccess(Capability.LINK);
		try {
			runtime.load(filename);
		} catch (java.lang.SecurityException se) {
			throw new WTSecurityException(se);
		}
	}

	/**
	 * Package-private implementation of loadLibrary()
	 *
	 * @see wt.security.RuntimeAccess#loadLibrary(String)
	 */
	void loadLibrary0(String libname) throws WTSecurityException {
		checkAccess(Capability.LINK);
		try {
			runtime.loadLibrary(libname);
		} catch (java.lang.SecurityException se) {
			throw new WTSecurityException(se);
		}
	}

	/**
	 * Split a command string into tokens divided by whitespace.
	 * Whitespace inside quotations does not split; a quotation mark
	 * preceded by the platform escape character is not treated as a quote.
     * <p>
     * It is recommended to use the String[] version of
     * {@link java.lang.Runtime#exec(String[])} or
     * {@link #exec(String[], String[])}.
	 *
	 * @param str to split into separated arguments
	 * @return result of splitting on whitespace
	 */
	private static String[] splitCommandString(String str) {
		int last_idx = 0;
		// quot_start starts below any real index so the first loop pass always computes the first
		// quote position; the value only takes effect once reset at curr_idx == 0.
		int curr_idx = 0;
		int quot_start = Integer.MIN_VALUE;
		ArrayList<String> output = new ArrayList<>();

		Matcher matchWhiteSpace = Pattern.compile("\\s+").matcher(str);
		String osName = getOsName();
		boolean windows = osName != null && osName.startsWith("Windows");
		// A quote counts only when not preceded by the platform escape character: ^ on Windows,
		// backslash elsewhere. The quote itself is captured in group 1, so start(1) skips the
		// preceding character.
		Matcher matchQuotations = Pattern.compile(windows
			? "(?:^|[^\\^])(\")"
			: "(?:^|[^\\\\])(\")"
		).matcher(str);

		for (;;) {
			if (!matchWhiteSpace.find(curr_idx)) break;
			int ws_start = matchWhiteSpace.start();
			// The first quote is looked up only on the first pass; later passes reuse quot_start
			// as updated in the else branch.
			if (curr_idx == 0) quot_start = indexOfFirstGroup(matchQuotations, curr_idx);
			// Whitespace before the next quote (or with no quote left) splits: the text since the
			// last split becomes a token. Quote characters stay inside the token.
			if (quot_start == -1 || quot_start > ws_start) {
				addIfNotEmpty(output, str.substring(last_idx, ws_start));
				// Both indices jump past the whole whitespace run, so runs of spaces yield no
				// empty tokens.
				curr_idx = last_idx = matchWhiteSpace.end();
			} else {
				// inside quotations: skip past the opening and closing quote
				curr_idx = 1 + quot_start;
				quot_start = indexOfFirstGroup(matchQuotations, curr_idx);
				// With no closing quote the rest of the string stays one token, because quot_start
				// stays -1 only until the next pass treats it as unquoted.
				if (quot_start != -1) {
					curr_idx = 1 + quot_start;
					quot_start = indexOfFirstGroup(matchQuotations, curr_idx);
				}
			}
		}

		// The text after the last whitespace is the final token; for an empty or all-whitespace
		// string the result is an empty array.
		addIfNotEmpty(output, str.substring(last_idx));

		return(output.toArray(new String[output.size()]));
	}

	/**
	 * Returns the index of the quote itself (group 1), not of the match start, or -1 when none is
	 * found at or after start.
	 */
	private static int indexOfFirstGroup(Matcher matcher, int start) {
		return matcher.find(start) ? matcher.start(1) : -1;
	}

	private static void addIfNotEmpty(Collection<String> collection, String str) {
		// Drops empty tokens, such as leading whitespace producing an empty first substring.
		if (!str.isEmpty()) collection.add(str);
	}
}
