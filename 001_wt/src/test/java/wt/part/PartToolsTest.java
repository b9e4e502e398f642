/*
 * Runs the part jobs against a method server started in this VM, after setting the
 * installed-module property that the part service checks. Shared helpers build parts, check them
 * out and in, and assemble a two-line board whose uses occurrences come from designators. These
 * helpers need a registered administrator context. Each server test opens that context and
 * unregisters it in finally. A test that launches a command through TestServer.run unregisters its
 * own context first and registers a new one afterwards. The last few tests work only on in-memory
 * expressions, effectivity specs and attribute containers, and some of them need no context at
 * all.
 */
package wt.part;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ptc.core.meta.common.impl.WCAttributeIdentifier;
import com.ptc.core.meta.common.impl.WCAttributeTypeIdentifier;
import com.ptc.core.meta.common.impl.WCTypeIdentifier;
import com.ptc.core.meta.container.common.AttributeContainerFunctionUtility;
import com.ptc.core.meta.container.common.impl.BasicAttributeContainer;

import wt.doc.WTDocument;
import wt.doc.WTDocumentMaster;
import wt.eff.LeftFilledStringEffRange;
import wt.effectivity.ConfigurationItem;
import wt.effectivity.EffectivityType;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.folder.FolderHelper;
import wt.iba.definition.litedefinition.AttributeDefDefaultView;
import wt.iba.value.DefaultAttributeContainer;
import wt.iba.value.litevalue.AbstractContextualValueDefaultView;
import wt.method.MethodContext;
import wt.method.TestServer;
import wt.occurrence.DataOccurrenceForeignKey;
import wt.occurrence.DataOccurrenceReference;
import wt.occurrence.OccurrenceHelper;
import wt.option.ComplexExpressionData;
import wt.org.OrganizationServicesHelper;
import wt.org.electronicIdentity.ElectronicSignature;
import wt.org.electronicIdentity.ElectronicSignatureVerifier;
import wt.org.electronicIdentity.SignElectronicSignature;
import wt.org.electronicIdentity.SignatureLink;
import wt.org.electronicIdentity.SignatureQuery;
import wt.part.build.DeletedBuildReference;
import wt.part.build.WTPartBuildHelper;
import wt.vc.wip.WorkInProgressHelper;

/**
 * The parts' jobs on structures made here, as the administrator, with the part service's
 * installed-module setting given in this test's own VM: the cleanser of uses occurrence
 * identifiers, part documents, the bill of materials by line number and deleted build references.
 */
public class PartToolsTest
{
	@BeforeClass
	public static void startServer() throws Exception
	{
		// Must come before the server starts, since the service reads the setting from the system
		// properties.
		enableParts();
		TestServer.start();
	}

	@AfterClass
	public static void stopServer()
	{
		TestServer.stop();
	}

	/** Sets the installed-module setting that the part service reads, the module named as its source names it. */
	public static void enableParts() throws Exception
	{
		// The path is resolved against the working directory, so the tests must run from the
		// module root.
		String source = new String(Files.readAllBytes(Paths.get("src/main/java/wt/part/StandardWTPartService.java")), StandardCharsets.UTF_8);
		// Takes the first isInstalled("…") call in the service's source. The quoted name becomes
		// the key wt.installed.<name>, set to "true".
		Matcher m = Pattern.compile("isInstalled\\(\"([^\"]*)\"\\)").matcher(source);
		assertTrue(m.find());
		System.setProperty("wt.installed." + m.group(1), "true");
	}

	static String unique(String prefix)
	{
		// Base-36 of the nano clock in upper case keeps numbers distinct across runs. For example,
		// a clock of 1,000,000 gives "LFLS", so unique("PTO") is "PTOLFLS".
		return prefix + Long.toString(System.nanoTime(), 36).toUpperCase();
	}

	public static WTPart newPart(String number) throws Exception
	{
		WTPart part = WTPart.newWTPart(number, "part " + number);
		FolderHelper.assignLocation(part, "/System");
		// Returns the stored copy, which the callers need to have persisted before checking out or
		// linking.
		return (WTPart) PersistenceHelper.manager.store(part);
	}

	static WTPart checkout(WTPart part) throws Exception
	{
		// Returns the working copy. Changes to the part must be made on it, and it must be checked
		// in afterwards.
		return (WTPart) WorkInProgressHelper.service.checkout(part, WorkInProgressHelper.service.getCheckoutFolder(), null).getWorkingCopy();
	}

	/** An assembly using two parts (lines 10 and 20, designators R1,R2 and C1) through the part build service. */
	static WTPart board(String prefix) throws Exception
	{
		WTPart assembly = checkout(newPart(prefix + "-ASM"));
		WTKeyedMap designators = new WTKeyedHashMap();
		// Lines are numbered 10 and 20. The R child gets quantity 2 and designators "R1,R2", and
		// the C child gets quantity 1 and "C1".
		long line = 10;
		for (String child : new String[] { "R", "C" })
		{
			WTPartUsageLink link = WTPartUsageLink.newWTPartUsageLink(assembly, (WTPartMaster) newPart(prefix + "-" + child).getMaster());
			link.setQuantity(Quantity.newQuantity(child.equals("R") ? 2 : 1, QuantityUnit.EA));
			link.setLineNumber(LineNumber.newLineNumber(line));
			// Keys are the stored links. Each value is a one-element list holding the comma-joined
			// designators.
			designators.put(PersistenceHelper.manager.store(link), new ArrayList<String>(Arrays.asList(line == 10 ? "R1,R2" : "C1")));
			line += 10;
		}
		// Validation is skipped only for this save. The finally block turns it back on for the
		// rest of the server even if the save fails.
		OccurrenceHelper.service.setSkipValidation(true);
		try
		{
			WTPartBuildHelper.service.saveUsageLinksAndOccurrences(designators);
		}
		finally
		{
			OccurrenceHelper.service.setSkipValidation(false);
		}
		// Checks in the assembly and returns the checked-in version, which is what the tests
		// query.
		return (WTPart) WorkInProgressHelper.service.checkin(assembly, null);
	}

	static List<PartUsesOccurrence> occurrences(WTPart assembly) throws Exception
	{
		List<PartUsesOccurrence> result = new ArrayList<PartUsesOccurrence>();
		// With false, navigate yields the usage links themselves, which are then asked for their
		// occurrences.
		for (QueryResult links = PersistenceHelper.manager.navigate(assembly, "uses", WTPartUsageLink.class, false); links.hasMoreElements();)
			for (QueryResult q = OccurrenceHelper.service.getUsesOccurrences((WTPartUsageLink) links.nextElement()); q.hasMoreElements();)
			{
				Object row = q.nextElement();
				// A row is either the occurrence itself or an array whose first element is the
				// occurrence.
				result.add((PartUsesOccurrence) (row instanceof Object[] ? ((Object[]) row)[0] : row));
			}
		return result;
	}

	@Test
	public void repairInvalidUsesOccurrenceIdentifiersCleanserRepairsTheOccurrencesOfAStructure() throws Exception
	{
		PartUsesOccurrence corrupted;
		MethodContext context = TestServer.administratorContext();
		try
		{
			List<PartUsesOccurrence> occurrences = occurrences(board(unique("PTO")));
			assertEquals(2, occurrences.size());
			corrupted = occurrences.get(0);
			// Zeroing both identifiers makes this occurrence one the cleanser must repair. The
			// board holds two occurrences, and only the first is touched.
			corrupted.setUsesOccurrenceIdentifier(0);
			corrupted.setUsesOccurrenceDataIdentifier(0);
			PersistenceServerHelper.manager.update(corrupted);
		}
		finally
		{
			// The context is released before the cleanser runs as a separate command, and a new
			// one is opened afterwards.
			context.unregister();
		}
		// Runs the cleanser as the administrator account with "-update". Its output must report
		// completion.
		String output = TestServer.run(0, "wcadmin", null, RepairInvalidUsesOccurrenceIdentifiersCleanser.class, "-update");
		assertTrue(output, output.contains("-- complete"));
		context = TestServer.administratorContext();
		try
		{
			// Reloads the occurrence so the check sees the values the cleanser wrote, not the
			// zeros held in memory.
			PartUsesOccurrence repaired = (PartUsesOccurrence) PersistenceHelper.manager.refresh(corrupted);
			assertTrue(output, repaired.getUsesOccurrenceIdentifier() > 0 && repaired.getUsesOccurrenceDataIdentifier() > 0);
		}
		finally
		{
			context.unregister();
		}
	}

	@Test
	public void documentsDescribeAndAreReferencedByAPartAndAreFoundFromIt() throws Exception
	{
		MethodContext context = TestServer.administratorContext();
		try
		{
			String prefix = unique("PTD");
			WTDocument[] docs = new WTDocument[2];
			for (int i = 0; i < docs.length; i++)
			{
				docs[i] = WTDocument.newWTDocument();
				docs[i].setNumber(prefix + "-DOC" + i);
				docs[i].setName("document " + i);
				FolderHelper.assignLocation(docs[i], "/System");
				docs[i] = (WTDocument) PersistenceHelper.manager.store(docs[i]);
			}
			WTPart part = checkout(newPart(prefix));
			// The first document is linked as a describing iteration, and the second through its
			// master as a reference.
			PartDocHelper.service.createPartDocDescribeLinks(part, new WTArrayList(Collections.singletonList(docs[0])));
			PartDocHelper.service.createPartDocReferenceLinks(part, new WTArrayList(Collections.singletonList(docs[1].getMaster())));
			part = (WTPart) WorkInProgressHelper.service.checkin(part, null);

			QueryResult describedBy = WTPartHelper.service.getDescribedByWTDocuments(part);
			assertEquals(1, describedBy.size());
			assertEquals(prefix + "-DOC0", ((WTDocument) describedBy.nextElement()).getNumber());
			QueryResult references = WTPartHelper.service.getReferencesWTDocumentMasters(part);
			assertEquals(1, references.size());
			assertEquals(prefix + "-DOC1", ((WTDocumentMaster) references.nextElement()).getNumber());
			// The associated documents cover both kinds of link, so the count is 2.
			assertEquals(2, PartDocHelper.service.getAssociatedDocuments(part).size());
		}
		finally
		{
			context.unregister();
		}
	}

	@Test
	public void billOfMaterialsByLineNumberListsTheAssemblysLines() throws Exception
	{
		MethodContext context = TestServer.administratorContext();
		try
		{
			int rows = 0;
			// The board has two usage lines (10 and 20), so two rows are expected.
			for (Enumeration e = WTPartHelper.service.retrieveBomInformation(board(unique("PTB")), true); e.hasMoreElements(); e.nextElement())
				rows++;
			assertEquals(2, rows);
		}
		finally
		{
			context.unregister();
		}
	}

	@Test
	public void deletedBuildReferencesOfSeveralAssemblies() throws Exception
	{
		MethodContext context = TestServer.administratorContext();
		try
		{
			String prefix = unique("PTR");
			WTPart first = newPart(prefix + "-A1"), second = newPart(prefix + "-A2"), child = newPart(prefix + "-C");
			// Stores three references to the same child: two under the first assembly and one
			// under the second.
			for (WTPart parent : new WTPart[] { first, first, second })
			{
				DeletedBuildReference dbr = DeletedBuildReference.newDeletedBuildReference();
				dbr.setParentAssemblyReference(ObjectReference.newObjectReference(parent));
				dbr.setChildPartMasterReference(ObjectReference.newObjectReference(child.getMaster()));
				PersistenceHelper.manager.store(dbr);
			}
			WTKeyedMap found = WTPartBuildHelper.service.getDeletedBuildReferences(new WTArrayList(Arrays.asList(first, second, child)));
			// The child has no references of its own, so only the two assemblies appear as keys.
			assertEquals(2, found.size());
			assertEquals(2, ((WTCollection) found.get(first)).size());
			assertEquals(1, ((WTCollection) found.get(second)).size());
			assertEquals(2, WTPartBuildHelper.service.getDeletedBuildReferences(first).size());
		}
		finally
		{
			context.unregister();
		}
	}

	/** A part signed as the task form signs a vote: its signature is listed by SignatureQuery and passes the verifier. */
	@Test
	public void aPartSignedAsATaskFormSignsAVoteListsItsSignature() throws Exception
	{
		MethodContext context = TestServer.administratorContext();
		try
		{
			WTPart part = newPart(unique("SIG"));
			ElectronicSignature signed = SignElectronicSignature.setObjectsElectronicSignature(OrganizationServicesHelper.manager.getUser("wcadmin"), part,
					"looks good", "check the part", "Approver", "Approve");
			assertEquals(SignElectronicSignature.SIGNATURE_FORMAT, signed.getFormatName());
			SignatureLink[] links = (SignatureLink[]) SignatureQuery.newSignatureQuery().getQuery(part, null, null);
			assertEquals(1, links.length);
			// The name is built as user (role): vote - comment from the arguments given above.
			assertEquals("wcadmin (Approver): Approve - looks good", links[0].getSignature().getName());
			assertTrue(new ElectronicSignatureVerifier().verify(links[0].getSignature()));
		}
		finally
		{
			context.unregister();
		}
	}

	/** A copy of a placeholder occurrence stays one, and a reference by key alone names the class of its key. */
	@Test
	public void occurrenceCopiesAndKeyReferencesKeepWhatTheirSourceHolds() throws Exception
	{
		MethodContext context = TestServer.administratorContext();
		try
		{
			String prefix = unique("PTP");
			PartUsesOccurrence placeholder = PartUsesOccurrence.newPartUsesOccurrence(
					WTPartUsageLink.newWTPartUsageLink(newPart(prefix + "-ASM"), (WTPartMaster) newPart(prefix + "-C").getMaster()));
			// A copy made from a placeholder occurrence must stay a placeholder.
			assertTrue(PartUsesOccurrence.newPartUsesOccurrence(placeholder).isPlaceholder());
			// A reference built from a foreign key alone, with class and id 5, must still report
			// the key's class.
			assertEquals(PartUsesOccurrence.class, DataOccurrenceReference.newDataOccurrenceReference(
					DataOccurrenceForeignKey.newDataOccurrenceForeignKey(PartUsesOccurrence.class, 5)).getReferencedClass());
		}
		finally
		{
			context.unregister();
		}
	}

	/** Members of more than one name keep their grouping when substituted into the complete expression. */
	@Test
	public void complexExpressionKeepsTheGroupingOfItsMembers() throws Exception
	{
		ComplexExpressionData data = new ComplexExpressionData();
		data.addNew("RED || BLUE", "colours");
		data.appendAND("LARGE", "size");
		data.appendOR("US$", "currency");
		// "RED || BLUE" has more than one name, so it is bracketed before the AND. Single names
		// such as LARGE and US$ stay bare.
		assertEquals("(RED || BLUE) && LARGE || US$", data.getCompleteExpression());
	}

	/** A unit set with a serial number type on a config item context is formatted as a unit. */
	@Test
	public void effectiveUnitOfAConfigItemIsFormatted() throws Exception
	{
		MethodContext context = TestServer.administratorContext();
		try
		{
			ConfigurationItem item = new ConfigurationItem();
			item.setName(unique("CI"));
			item.setEffectivityType(EffectivityType.SERIAL_NUMBER);
			WTPartEffectivityConfigSpec spec = WTPartEffectivityConfigSpec.newWTPartEffectivityConfigSpec();
			spec.setEffType("SERIAL_NUMBER");
			// The config item is stored before it is set, so the spec refers to a persisted item.
			spec.setEffectiveConfigItem((ConfigurationItem) PersistenceHelper.manager.store(item));
			spec.setEffectiveUnit("5");
			// The unit "5" is expected back in its left-filled form, because the type is serial
			// number.
			assertEquals(LeftFilledStringEffRange.leftFill("5"), spec.getEffectiveUnit());
		}
		finally
		{
			context.unregister();
		}
	}

	/** An attribute argument read from its external form resolves to the part's name values in the container. */
	@Test
	public void anAttributeArgumentResolvesToTheValuesInTheContainer() throws Exception
	{
		WCTypeIdentifier part = new WCTypeIdentifier(WTPart.class.getName());
		BasicAttributeContainer container = new BasicAttributeContainer();
		WCAttributeIdentifier name = new WCAttributeIdentifier(new WCAttributeTypeIdentifier("name", part), 0);
		container.put(name, "bolt");
		// The external form of the part type is followed by "~name", the attribute's name.
		Object argument = AttributeContainerFunctionUtility.argValueOf(part.toExternalForm() + "~name");
		// Resolving against the container must yield exactly the identifier that holds "bolt".
		assertEquals(Arrays.asList(name), Arrays.asList(AttributeContainerFunctionUtility.resolveArgumentsRecursive(new Object[] { argument }, container, null)));
	}

	/** An attribute value argument written to its external form reads back as the same value, held in the container. */
	@Test
	public void anAttributeValueArgumentReadsBackFromItsExternalForm() throws Exception
	{
		BasicAttributeContainer container = new BasicAttributeContainer();
		WCAttributeIdentifier name = new WCAttributeIdentifier(new WCAttributeTypeIdentifier("name", new WCTypeIdentifier(WTPart.class.getName())), 0);
		container.put(name, "bolt");
		// Round trip: the identifier is written as an argument string and parsed back.
		// resolveArgument then looks up its value in the container.
		Object argument = AttributeContainerFunctionUtility.argValueOf(AttributeContainerFunctionUtility.getArgumentString(name));
		assertEquals("bolt", AttributeContainerFunctionUtility.resolveArgument(container, null, argument));
	}

	/** A new attribute value added to a container makes it dirty until the holder is saved. */
	@Test
	public void aNewAttributeValueMakesItsContainerDirty() throws Exception
	{
		DefaultAttributeContainer container = new DefaultAttributeContainer();
		// An anonymous subclass supplies the value text "matte". The added value is new and has no
		// saved holder.
		container.addAttributeValue(new AbstractContextualValueDefaultView(new AttributeDefDefaultView("finish"), null)
		{
			public String getValueAsString()
			{
				return "matte";
			}
		});
		assertTrue(container.isContainerDirty());
	}
}
