/*
 * Writes small Part 21 files in an EXPRESS schema given inline, imports them with
 * ImportFromP21Processor under an administrator context, and reads back the parts, their versions
 * and their usage links. PartToolsTest.enableParts runs before TestServer.start, so the server
 * starts with its setting. Each test builds its part numbers from System.nanoTime, so a run never
 * matches parts that an earlier run stored in the same database.
 */
package wt.step;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.fc.QueryResult;
import wt.method.MethodContext;
import wt.method.TestServer;
import wt.part.PartToolsTest;
import wt.part.WTPart;
import wt.part.WTPartHelper;
import wt.part.WTPartMaster;
import wt.part.WTPartUsageLink;
import wt.step.processor.ImportFromP21Processor;
import wt.step.processor.ImportScheme;
import wt.step.processor.expressParser.ExpressSchema;
import wt.vc.VersionControlHelper;
import wt.vc.wip.WorkInProgressHelper;

/**
 * The STEP importer on a Part 21 file of two parts (masters, version A, iteration 1) and a usage link, as the
 * administrator, with the part service's installed-module setting given in this test's own VM.
 */
public class StepImportTest
{
	/**
	 * The file's upper-case entity names map onto these entities. Version and iteration labels
	 * each arrive through a chain of series, identifier and info entities, and the iteration info
	 * of a part is optional.
	 */
	static final String SCHEMA = "SCHEMA wt_test_schema;\n"
			+ "ENTITY wt_series; a_value : STRING; END_ENTITY;\n"
			+ "ENTITY wt_identifier; series : wt_series; END_ENTITY;\n"
			+ "ENTITY wt_version_info; identifier : wt_identifier; END_ENTITY;\n"
			+ "ENTITY wt_iteration_info; identifier : wt_identifier; END_ENTITY;\n"
			+ "ENTITY wt_part_master; name : STRING; a_number : STRING; END_ENTITY;\n"
			+ "ENTITY wt_part; master : wt_part_master; version_info : wt_version_info; iteration_info : OPTIONAL wt_iteration_info; END_ENTITY;\n"
			+ "ENTITY wt_part_usage_link; role_a_object : wt_part; role_b_object : wt_part_master; END_ENTITY;\n"
			+ "END_SCHEMA;\n";

	@BeforeClass
	public static void startServer() throws Exception
	{
		PartToolsTest.enableParts();
		TestServer.start();
	}

	@AfterClass
	public static void stopServer()
	{
		TestServer.stop();
	}

	/**
	 * Follows the part's usage links to the masters it uses and collects their numbers; a part
	 * with no links gives an empty list.
	 */
	private static List<String> uses(WTPart part) throws Exception
	{
		List<String> used = new ArrayList<String>();
		for (QueryResult links = WTPartHelper.service.getUsesWTPartMasters(part); links.hasMoreElements();)
			used.add(((WTPartMaster) ((WTPartUsageLink) links.nextElement()).getRoleBObject()).getNumber());
		return used;
	}

	@Test
	public void aPart21FileOfTwoPartsImportsThem() throws Exception
	{
		// The time in base 36, upper-cased, gives a fresh suffix; under MATCH_OR_NEW an existing
		// number could be matched instead of a new part being created.
		String n = "STI" + Long.toString(System.nanoTime(), 36).toUpperCase();
		File step = File.createTempFile("parts", ".stp");
		step.deleteOnExit();
		// Entities 1 to 6 hold version A and iteration 1, and both parts share them. Entity 30
		// links the assembly (11) to the bolt's master (20).
		Files.write(step.toPath(), ("ISO-10303-21;\nHEADER;\nFILE_DESCRIPTION(('two parts'),'2;1');\n"
				+ "FILE_NAME('parts.stp','2026-01-01T00:00:00',('t'),(''),'','','');\nFILE_SCHEMA(('WT_TEST_SCHEMA'));\nENDSEC;\nDATA;\n"
				+ "#1=WT_SERIES('A');\n#2=WT_IDENTIFIER(#1);\n#3=WT_VERSION_INFO(#2);\n#4=WT_SERIES('1');\n#5=WT_IDENTIFIER(#4);\n#6=WT_ITERATION_INFO(#5);\n"
				+ "#10=WT_PART_MASTER('assembly','" + n + "-1');\n#11=WT_PART(#10,#3,#6);\n"
				+ "#20=WT_PART_MASTER('bolt','" + n + "-2');\n#21=WT_PART(#20,#3,#6);\n#30=WT_PART_USAGE_LINK(#11,#20);\nENDSEC;\nEND-ISO-10303-21;\n").getBytes(StandardCharsets.US_ASCII));
		MethodContext context = TestServer.administratorContext();
		try
		{
			ImportFromP21Processor processor = new ImportFromP21Processor(new ExpressSchema(new StringReader(SCHEMA)));
			processor.importStepFile(step.getPath(), ImportScheme.MATCH_OR_NEW, "/Default", null, null);
			List<String> parts = new ArrayList<String>();
			// The first imported instance is skipped: as the second test shows, it is the list of
			// warnings, and the parts follow it.
			for (Object imported : processor.getImportedInstances().subList(1, processor.getImportedInstances().size()))
			{
				// The latest iteration is read again, because adding the usage link iterates the
				// assembly after its import.
				WTPart part = (WTPart) VersionControlHelper.service.getLatestIteration((WTPart) imported, false);
				parts.add(part.getNumber() + " " + part.getName() + " " + part.getVersionIdentifier().getValue() + "." + part.getIterationIdentifier().getValue()
						+ (WorkInProgressHelper.isCheckedOut(part) ? " checked out" : "") + " uses " + uses(part));
			}
			// Sorted, so the assertion does not depend on the order of import.
			Collections.sort(parts);
			// the assembly, checked in in a shared folder, is checked out for its usage link and checked in again
			assertEquals("[" + n + "-1 assembly A.2 uses [" + n + "-2], " + n + "-2 bolt A.1 uses []]", parts.toString());
		}
		finally
		{
			context.unregister();
		}
	}

	/** A second import does not add its warnings (one per new version) to those of the first. */
	@Test
	public void aSecondImportLeavesTheWarningsOfTheFirst() throws Exception
	{
		MethodContext context = TestServer.administratorContext();
		try
		{
			List<Object> warnings = new ArrayList<Object>();
			// Two passes, each with its own processor and a one-part file with a fresh number.
			for (int i = 0; i < 2; i++)
			{
				String n = "STW" + Long.toString(System.nanoTime(), 36).toUpperCase();
				File step = File.createTempFile("part", ".stp");
				step.deleteOnExit();
				Files.write(step.toPath(), ("ISO-10303-21;\nHEADER;\nFILE_DESCRIPTION(('one part'),'2;1');\n"
						+ "FILE_NAME('part.stp','2026-01-01T00:00:00',('t'),(''),'','','');\nFILE_SCHEMA(('WT_TEST_SCHEMA'));\nENDSEC;\nDATA;\n"
						+ "#1=WT_SERIES('A');\n#2=WT_IDENTIFIER(#1);\n#3=WT_VERSION_INFO(#2);\n#4=WT_SERIES('1');\n#5=WT_IDENTIFIER(#4);\n#6=WT_ITERATION_INFO(#5);\n"
						+ "#10=WT_PART_MASTER('bolt','" + n + "');\n#11=WT_PART(#10,#3,#6);\nENDSEC;\nEND-ISO-10303-21;\n").getBytes(StandardCharsets.US_ASCII));
				ImportFromP21Processor processor = new ImportFromP21Processor(new ExpressSchema(new StringReader(SCHEMA)));
				processor.importStepFile(step.getPath(), ImportScheme.MATCH_OR_NEW, "/Default", null, null);
				// Element 0 of the imported instances is the processor's list of warnings.
				warnings.add(processor.getImportedInstances().get(0));
			}
			// Each list holds exactly its own one warning; a carried-over warning would make the
			// second list's size 2.
			assertEquals(1, ((List) warnings.get(0)).size());
			assertEquals(1, ((List) warnings.get(1)).size());
		}
		finally
		{
			context.unregister();
		}
	}
}
