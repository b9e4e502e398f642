/*
 * Runs two principal tools in the test method server and checks what they print and write. The
 * picture loader test finds the generated file's path in the tool's output with a regex, reads the
 * XML, and deletes the file in a finally. The name-change tests write a temporary input file
 * holding a quoted context and a quoted user name, run the tool on it, and look for the
 * unknown-context error and the closing line. A third name-change test passes a path that does not
 * exist.
 */
package wt.org;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.method.TestServer;

/**
 * The principals' tools UserPictureLoaderXmlGenUtility and ChangeUserAndCabinetNames, run against
 * the method server as the administrator of the installation data (db/data.sql), where no directory
 * service is configured.
 */
public class OrgToolsTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		TestServer.start();
	}

	@AfterClass
	public static void stopServer()
	{
		TestServer.stop();
	}

	@Test
	public void userPictureLoaderXmlGenUtilityWritesTheActiveUsers() throws Exception
	{
		// The tool prints "Xml file generated: <path>"; group 1 takes the rest of that line, and
		// trim drops any trailing whitespace such as a carriage return.
		String output = TestServer.run(0, "wcadmin", null, UserPictureLoaderXmlGenUtility.class, "-v");
		Matcher matcher = Pattern.compile("Xml file generated: (.*)").matcher(output);
		assertTrue(output, matcher.find());
		File file = new File(matcher.group(1).trim());
		try
		{
			String xml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
			// The wcadmin entry must be followed on the next line, after two tabs, by a picture
			// path built from the user name plus "_picture.gif".
			assertTrue(xml, xml.contains("<csvuserName>wcadmin</csvuserName>\n\t\t<csvpath>wcadmin_picture.gif</csvpath>"));
			assertTrue(xml, xml.trim().endsWith("</NmLoader>"));
		}
		finally
		{
			// Runs even when an assertion fails; the result of delete is not checked.
			file.delete();
		}
	}

	@Test
	public void changeUserAndCabinetNamesReportsAnUnknownContext() throws Exception
	{
		File input = File.createTempFile("names", ".txt");
		try
		{
			// The context is not configured, as no directory service exists, so the line fails on
			// its context lookup while the tool still finishes.
			Files.write(input.toPath(), "\"net.example.Ldap\" \"wcadmin\"\n".getBytes(StandardCharsets.UTF_8));
			String output = TestServer.run(0, "wcadmin", null, ChangeUserAndCabinetNames.class, input.getPath());
			assertTrue(output, output.contains("** ERROR **: Could not find context: \"net.example.Ldap\""));
			assertTrue(output, output.contains("ChangeUserAndCabinetNames Utility Finished."));
		}
		finally
		{
			input.delete();
		}
	}

	@Test
	public void changeUserAndCabinetNamesReportsABlankLineAndGoesOn() throws Exception
	{
		File input = File.createTempFile("names", ".txt");
		try
		{
			// The same line after a blank one: the same error and closing line show that the tool
			// moves past the blank line to the next.
			Files.write(input.toPath(), "\n\"net.example.Ldap\" \"wcadmin\"\n".getBytes(StandardCharsets.UTF_8));
			String output = TestServer.run(0, "wcadmin", null, ChangeUserAndCabinetNames.class, input.getPath());
			assertTrue(output, output.contains("** ERROR **: Could not find context: \"net.example.Ldap\""));
			assertTrue(output, output.contains("ChangeUserAndCabinetNames Utility Finished."));
		}
		finally
		{
			input.delete();
		}
	}

	@Test
	public void changeUserAndCabinetNamesReportsAMissingFile() throws Exception
	{
		// No such path exists, so the tool reports the file and changes nothing.
		String output = TestServer.run(0, "wcadmin", null, ChangeUserAndCabinetNames.class, "/nonexistent/names.txt");
		assertTrue(output, output.contains("File: \"/nonexistent/names.txt\" not found, no users or cabinets were updated."));
	}
}
