/*
 * Tests the privilege set and its editors. user.home is pointed at a temporary directory before
 * any test runs. One test edits grants in the editor's table, saves them and reads the file back.
 * One loads the security classes through a loader that gives them no code source, and checks that
 * granting everything only reports it is already granted. One checks how denying a single
 * capability combines with ALL.
 */
package wt.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.table.TableModel;

import org.junit.BeforeClass;
import org.junit.Test;

public class PrivilegeSetTest {

	private static File home;

	@BeforeClass
	public static void setUpHome() throws Exception {
		// The privilege set file lives under user.home, read once when PrivilegeSet is loaded.
		home = Files.createTempDirectory("privset").toFile();
		System.setProperty("user.home", home.getPath());
	}

	/**
	 * Grants and denies in the editor's table, saves as its Save button does, and reads the file
	 * back.
	 */
	@Test
	public void grantedPrivilegesAreSavedAndReadBack() throws Exception {
		Object context = PrivilegeSet.getPrivileges().getSecurityContext();
		Privileges[] all = PrivilegeSet.getAllPrivileges();
		// Matches by identity, so only the entry for this code's own context is picked; get throws
		// if there is none.
		Privileges mine = Arrays.stream(all).filter(p -> p.getSecurityContext() == context).findFirst().get();

		PrivilegesEditor editor = new PrivilegesEditor(Locale.ENGLISH);
		editor.setPrivileges(mine);
		// Column 1 of a row marks the capability granted and column 2 denied, with rows following
		// the order of capabilityRows.
		TableModel model = ((JTable) editor.getViewport().getView()).getModel();
		List<Capability> rows = Arrays.asList(PrivilegesEditor.capabilityRows);
		model.setValueAt(Boolean.TRUE, rows.indexOf(Capability.FILE_READ), 1);
		model.setValueAt(Boolean.TRUE, rows.indexOf(Capability.EXEC), 2);

		// mine is an element of all, so saving all carries the changes made through the table.
		PrivilegeSet.setAllPrivileges(all);
		PrivilegeSet.write();
		assertTrue(new File(home, ".wt/priv9.ser").isFile());

		Method read = PrivilegeSet.class.getDeclaredMethod("read");
		read.setAccessible(true);
		@SuppressWarnings("unchecked")
		Map<Object, Privileges> readBack = (Map<Object, Privileges>) read.invoke(null);
		Privileges saved = readBack.get(context);
		assertTrue(saved.granted(Capability.FILE_READ));
		assertTrue(saved.denied(Capability.EXEC));
		// A capability never touched is neither granted nor denied, so its status is null.
		assertNull(saved.getStatus(Capability.PRINT));
	}

	/**
	 * -grantAll with the classes loaded without a code source, so PrivilegeSet has no security
	 * context and no privileges of its own.
	 */
	@Test
	public void grantAllWithoutASecurityContextAnswers() throws Exception {
		// Classes of this package other than the test itself are defined anew from the parent's
		// class bytes with no protection domain, so they get no code source and fresh static
		// state.
		ClassLoader noCodeSource = new ClassLoader(PrivilegeSetTest.class.getClassLoader()) {
			@Override
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				if (!name.startsWith("wt.security.") || name.startsWith(PrivilegeSetTest.class.getName()))
					return super.loadClass(name, resolve);
				synchronized (getClassLoadingLock(name)) {
					// A class already defined by this loader must be returned again, since
					// defining the same name twice fails.
					Class<?> c = findLoadedClass(name);
					if (c != null)
						return c;
					try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
						byte[] b = in.readAllBytes();
						return defineClass(name, b, 0, b.length);
					} catch (IOException e) {
						throw new ClassNotFoundException(name, e);
					}
				}
			}
		};
		Method getPrivileges = noCodeSource.loadClass(PrivilegeSet.class.getName()).getDeclaredMethod("getPrivileges");
		getPrivileges.setAccessible(true);
		assertNull(getPrivileges.invoke(null));
		Method grantAll = noCodeSource.loadClass(PrivilegeSetEditor.class.getName()).getDeclaredMethod("grantAll");
		grantAll.setAccessible(true);
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Standard output is captured so the message from grantAll can be checked, and it is
		// restored in finally even if the call throws.
		System.setOut(new PrintStream(printed, true));
		try {
			grantAll.invoke(null);
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString(), printed.toString().contains("already granted"));
	}

	/**
	 * Denying one capability under ALL keeps every other one granted.
	 */
	@Test
	public void denyingOneCapabilityUnderAllKeepsTheOthers() {
		Privileges privileges = new Privileges("context");
		privileges.setCapability(Capability.ALL, true);
		privileges.setCapability(Capability.FILE_DELETE, false);

		assertTrue(privileges.denied(Capability.FILE_DELETE));
		assertTrue(privileges.granted(Capability.FILE_READ, Capability.CONNECT));
		assertFalse(privileges.granted(Capability.ALL));
		assertEquals(Boolean.TRUE, privileges.getStatus(Capability.PREFS_IMPORT));
	}
}
