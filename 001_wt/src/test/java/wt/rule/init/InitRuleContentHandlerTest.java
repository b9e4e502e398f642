package wt.rule.init;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import wt.method.TestServer;

/**
 * The rule tool reads an object initialization rule file and prints the rule it parsed, with the
 * flags that the file leaves out at their defaults.
 */
public class InitRuleContentHandlerTest
{
	@Test
	public void printsTheRuleOfTheFile() throws Exception
	{
		File rule = File.createTempFile("rule", ".xml");
		try
		{
			Files.writeString(rule.toPath(), "<AttributeValues objType=\"wt.part.WTPart\">\n"
					+ "  <AttrValue id=\"name\" algorithm=\"wt.rule.algorithm.StringConstant\"><Arg>Bracket</Arg></AttrValue>\n"
					+ "</AttributeValues>\n");
			String output = TestServer.run(0, "wcadmin", null, InitRuleContentHandler.class, rule.getPath());
			assertTrue(output, output.contains("<AttributeValues objType=\"wt.part.WTPart\">"));
			assertTrue(output, output.contains("id=\"name\""));
			assertTrue(output, output.contains("force=\"false\""));
			assertTrue(output, output.contains("<Arg>Bracket</Arg>"));
		}
		finally
		{
			rule.delete();
		}
	}
}
