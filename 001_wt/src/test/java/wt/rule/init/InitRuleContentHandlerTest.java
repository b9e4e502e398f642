/*
 * Covers two paths of initialization rules. In the first, a rule file written to a temporary file
 * is passed to InitRuleContentHandler, run through TestServer.run, and the printed rule is
 * checked. In the second, a TypeBasedRule built from a rule file is stored through
 * RuleHelper.service.updateRule, and parts stored through store show which of their values the
 * rule filled or overrode. The system properties are set once, before the shared test server
 * starts. Each test deletes what it created in finally.
 */
package wt.rule.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.fc.PersistenceHelper;
import wt.folder.FolderHelper;
import wt.inf.container.WTContainerHelper;
import wt.method.MethodContext;
import wt.method.TestServer;
import wt.part.PartToolsTest;
import wt.part.WTPart;
import wt.rule.RuleHelper;
import wt.rule.RuleType;
import wt.rule.TypeBasedRule;

/**
 * The rule tool reads an object initialization rule file and prints the rule it parsed, with the
 * flags that the file leaves out at their defaults. A rule of the site stored through the rule
 * service gives new parts its values, in a server that initializes new objects
 * (wt.rule.autoInit), with the rules' document type of the checkout's codebase.
 */
public class InitRuleContentHandlerTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		PartToolsTest.enableParts();
		System.setProperty("wt.rule.autoInit", "true");
		System.setProperty("wt.codebase.location", "../codebase");
		TestServer.start();
	}

	@AfterClass
	public static void stopServer()
	{
		TestServer.stop();
	}

	@Test
	public void printsTheRuleOfTheFile() throws Exception
	{
		File rule = File.createTempFile("rule", ".xml");
		try
		{
			// The file leaves out the force attribute, yet the printed rule must show
			// force="false", as an assertion below checks.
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

	/**
	 * A null name is never set, so the part reaches storage without one, while contractNumber is
	 * set even when null. The part is re-read after store so the caller sees the values applied
	 * while it was stored.
	 */
	static WTPart store(String number, String name, String contractNumber) throws Exception
	{
		WTPart part = WTPart.newWTPart();
		part.setNumber(number);
		if (name != null)
			part.setName(name);
		part.setContractNumber(contractNumber);
		FolderHelper.assignLocation(part, "/System");
		return (WTPart) PersistenceHelper.manager.refresh(PersistenceHelper.manager.store(part));
	}

	@Test
	public void aStoredRuleGivesNewPartsItsValues() throws Exception
	{
		// Base 36 of nanoTime, upper-cased, keeps part numbers and the rule distinct across runs;
		// for example, nanoTime 36 gives "IRA10".
		String number = "IRA" + Long.toString(System.nanoTime(), 36).toUpperCase();
		File file = File.createTempFile("rule", ".xml");
		MethodContext context = TestServer.administratorContext();
		TypeBasedRule rule = null;
		try
		{
			// The name value has no force, and the assertions expect it only on a part stored
			// without a name; contractNumber has force="true" and is expected even over a value
			// the part brings.
			Files.writeString(file.toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
					+ "<AttributeValues objType=\"wt.part.WTPart\">\n"
					+ "  <AttrValue id=\"name\" algorithm=\"wt.rule.algorithm.Substring\"><Arg>Ruled</Arg><Arg>0</Arg></AttrValue>\n"
					+ "  <AttrValue id=\"contractNumber\" algorithm=\"wt.rule.algorithm.Substring\" force=\"true\"><Arg>C-RULE</Arg><Arg>0</Arg></AttrValue>\n"
					+ "</AttributeValues>\n");
			rule = TypeBasedRule.newTypeBasedRule();
			rule.setRuleType(RuleType.INIT);
			rule.setContainerReference(WTContainerHelper.service.getExchangeRef());
			// The rule is tied to the exchange container, and updateRule receives the unique
			// number, the part type and the file's URL; the rule it returns is what gets stored.
			rule = (TypeBasedRule) PersistenceHelper.manager.store(RuleHelper.service.updateRule(rule, number, "wt.part.WTPart", file.toURI().toURL()));

			WTPart unnamed = store(number + "-1", null, null);
			assertEquals("Ruled", unnamed.getName());
			assertEquals("C-RULE", unnamed.getContractNumber());
			// The part's own name is kept, but its own contract number is replaced by the forced
			// rule value.
			WTPart named = store(number + "-2", "own", "own");
			assertEquals("own", named.getName());
			assertEquals("C-RULE", named.getContractNumber());
		}
		finally
		{
			// The stored rule is deleted so it stops applying to parts stored after this test.
			if (rule != null)
				PersistenceHelper.manager.delete(rule);
			context.unregister();
			file.delete();
		}
	}
}
