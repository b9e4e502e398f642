/*
 * Carries a supersede group's links through export and import as an XML attribute block, and on
 * import rewrites the group's quantity soft attribute to point at local masters. Export asks the
 * supersede service for the group's links and writes one supersedeLinkAttr element per link,
 * holding the superseding master's string form and its part number. Import reads those pairs into
 * a number-to-id map and matches them against the links already on the local group, giving an
 * exported-id-to-local-id map. It then translates each "key=qty" pair in supersede.quantity and
 * applies and saves the group with access checks off.
 */
package wt.supersede.ixb.handlers.forclasses.attr;

import com.ptc.core.lwc.server.PersistableAdapter;
import com.ptc.core.meta.common.AttributeTypeIdentifier;
import com.ptc.core.meta.common.UpdateOperationIdentifier;
import com.ptc.core.meta.server.TypeIdentifierUtility;
import com.ptc.core.meta.type.command.typemodel.common.GetSoftAttributesCommand;
import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.facade.ixb.IxbElement;
import wt.fc.PersistenceHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTList;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.LogHelper;
import wt.log4j.LogR;
import wt.part.WTPartMaster;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.supersede.StandardSupersedeService;
import wt.supersede.SupersedeGroup;
import wt.supersede.SupersedeLink;
import wt.util.WTException;
import wt.vc.Mastered;

/**
 * Registers the class as the attribute handler for SupersedeGroup objects.
 */
@ExportableType(handlerType="Attribute",className=SupersedeGroup.class,generateCode=false)
public class ExpImpForSupersedeGroupAttr extends _ExpImpForSupersedeGroupAttr { 
	/**
	 * Used only when import finds no link map, or finds a superseding master that is not a part
	 * master.
	 */
	private static final Logger log = LogR.getLogger(ExpImpForSupersedeGroupAttr.class.getName());
	
	@Override
	public void exportAttribute(Object ob, IxbElement ele, Exporter exporter)
			throws WTException {
		// This cast sits outside the try, so a non-group argument fails with an exception that is
		// neither logged nor wrapped here.
		SupersedeGroup supersedeGroup = (SupersedeGroup) ob;
		// The service works on collections, so the single group is wrapped and its own entry is
		// read back out of the keyed map.
		WTCollection allSupersedeGroups = new WTArrayList();
		allSupersedeGroups.add(supersedeGroup);
		
		try {
			StandardSupersedeService standardSupersedeService = null;
			WTList supersedingList = null;
			WTKeyedMap supersedeLinksForGroups;
			
			standardSupersedeService = StandardSupersedeService.newStandardSupersedeService();
			supersedeLinksForGroups = standardSupersedeService.getSupersedeLinksForGroups(allSupersedeGroups);
			supersedingList = (WTArrayList) supersedeLinksForGroups.get(supersedeGroup);
			// A group without links has no entry in the map and exports an empty list.
			if (supersedingList == null) supersedingList = new WTArrayList();
			
			Iterator i = supersedingList.persistableIterator ();
			// The container element is written even when the group has no links.
			IxbElement linksEle = ele.addElement("supersedeLinksAttributes");
			while (i.hasNext())
			{
				IxbElement iele = null;
				SupersedeLink supersedeLink = (SupersedeLink) i.next();
				Mastered superseding = supersedeLink.getSuperseding();
				iele = linksEle.addElement("supersedeLinkAttr");
				// The cast assumes every superseding master is a WTPartMaster, as the import does.
				// Any other type throws, and the catch below logs it and fails the export.
				String supersedingMasterNumber = ((WTPartMaster)superseding).getNumber();
				// The master's string form becomes supersedingId, and import matches it against
				// the text before "=" in the quantity values.
				String supersedingMasterOid = superseding.toString();
				iele.addValue("supersedingId", supersedingMasterOid);
				iele.addValue("supersedingNumber", supersedingMasterNumber);
			}
		}
		catch (Exception exception) {
			LogHelper.devExc (exception, "Exception in ExpImpForSupersedeGrouptAttr, ob=<"+ob+">");
			// Existing WTExceptions are rethrown as they are, and anything else is wrapped, so
			// callers only ever see a WTException from this block.
			throw exception instanceof WTException ? (WTException) exception : new WTException(exception);
		}
	}

	
	
	@Override
	public Object importAttribute(Object ob, IxbElement ele, Importer importer)
			throws WTException {
		SupersedeGroup supersedeGroup =(SupersedeGroup) ob;
		
		// Each matched element stands for one exported link.
		Enumeration sles = ele.getElements("supersedeLinksAttributes/supersedeLinkAttr");
		if (sles != null)
		{			
			// Read superseding id and number from xml into map
			Map supersedingIdsAndNumbers = getSupersedingIdsAndNumbers(sles);
			// When QTY > is populated - then it is a list of values "<part_number>=<qty>,..." and need to change superseded part num to superseding part num
			Set softAttributeATIs = getSoftAttributeATIs(supersedeGroup);
			// Map superseding part numbers to the superseding part masters
			Map replacedToReplacement = getReplacedToReplacement(supersedeGroup, supersedingIdsAndNumbers);
			String supersedingPartNumber = "";
			StringBuffer newQtyAttr = new StringBuffer();
			String newQtyPair = new String();
			
			// Should be once since the soft attribute is supersede.quantity
			for (Iterator i = softAttributeATIs.iterator(); i.hasNext();) {
				AttributeTypeIdentifier attrID = (AttributeTypeIdentifier) i.next();
				// Only the soft attribute whose logical form is supersede.quantity is rewritten,
				// and other soft attributes of the type are left alone.
				String atiforIP = attrID.toLogicalForm();
				if (atiforIP.equals("supersede.quantity"))
				{
					// The adapter is loaded in update mode for just this attribute, so it can be
					// set and applied below.
					PersistableAdapter pa = getAdapter(supersedeGroup, attrID);
					String supersedingAttrValues = getAttributeValueFormAdaptor(pa, attrID);
					
					// deal with the case that the original replacing attr value is ""
					if (!"".equals(supersedingAttrValues))
					{
						// dealing with the case of multiple values (comma delimeter)...should be only 1
						String[] valuesFromAdp = supersedingAttrValues.split(",");
						// Example: with replacedToReplacement {A -> L1}, the value "A=2,B=5"
						// becomes "L1=2", because B has no entry and its pair is dropped.
						for (String value:valuesFromAdp)
						{
							// Need to substitute the superseding part number for the superseded
							String partNumber = value.split("=")[0];
							// A part number not found in the map yields null, and the pair is
							// skipped.
							supersedingPartNumber = (String) replacedToReplacement.get(partNumber);
							if (supersedingPartNumber == null) continue;
							String thisNewQty = value.split("=")[1]; 
							newQtyPair = supersedingPartNumber + "=" + thisNewQty;
							if (newQtyAttr.length() > 0) newQtyAttr.append(",");
							newQtyAttr.append(newQtyPair);
						}//for
					}
					// newQtyAttr holds only translated pairs, so when none survive, or the stored
					// value was empty, the attribute is set to an empty string.
					pa.set(attrID.toExternalForm(), newQtyAttr.toString());
					// do not do access control when apply 
					boolean enforced = SessionServerHelper.manager.setAccessEnforced(false);
					try {
						// Apply the attribute change
						supersedeGroup = (SupersedeGroup)pa.apply();
						PersistenceHelper.manager.modify(supersedeGroup);
					}
					finally {
						SessionServerHelper.manager.setAccessEnforced(enforced);
					}
				}
			}
		}
		// Returns the input group when there is nothing to rewrite, and otherwise the instance
		// returned by apply.
		return supersedeGroup;
	}

	/**
	 * Builds the adapter with the session locale for an update operation and loads only the
	 * requested attribute, by its external form.
	 */
	private PersistableAdapter getAdapter(Object ob, AttributeTypeIdentifier attr)
			throws WTException {
		PersistableAdapter pa = null;

		pa = new PersistableAdapter(ob, null, SessionHelper.getLocale(),
				new UpdateOperationIdentifier());
		pa.load(new String[] { attr.toExternalForm() });

		return pa;
	}

	private String getAttributeValueFormAdaptor(PersistableAdapter pa, AttributeTypeIdentifier attr)
			throws WTException
	{
		return (String) pa.get(attr.toExternalForm());
	}
	
	/**
	 * Builds a map from superseding number to exported id; an element with an empty id or number
	 * is dropped, and a repeated number keeps the last id read.
	 */
	private Map getSupersedingIdsAndNumbers(Enumeration sles) throws WTException 
	{
		Map map = new HashMap();
		while( sles.hasMoreElements() ) {
			String supersedingId = null;
			String supersedingNumber = null;
			IxbElement iele = (IxbElement)sles.nextElement();
			if( iele != null ) {
				supersedingId = iele.getValue("supersedingId");
				supersedingNumber = iele.getValue("supersedingNumber");
				if( !(("".equals(supersedingId)) || ("".equals(supersedingNumber))) )
					map.put(supersedingNumber,supersedingId);
			}
		}
		return map;
	}
	
	
	
	/**
	 * Asks the type model for the soft attributes defined on the group's own type, each as an
	 * AttributeTypeIdentifier.
	 */
	private Set getSoftAttributeATIs(SupersedeGroup supersedeGroup) throws WTException {
		GetSoftAttributesCommand getAttrCmd = new GetSoftAttributesCommand();
		getAttrCmd.setType_id(TypeIdentifierUtility.getTypeIdentifier(supersedeGroup));
		getAttrCmd = (GetSoftAttributesCommand) getAttrCmd.execute();
		return getAttrCmd.getAttributes();
	}
	
	/**
	 * Joins the group's current local links with the exported pairs by part number. Example:
	 * exported {P100 -> idA} and a local link to P100 whose string form is idL give {idA -> idL}.
	 * A local number missing from the export produces a null key.
	 */
	private Map getReplacedToReplacement(Object ob, Map map) throws WTException {
		SupersedeLink supersedeLink;
		Mastered superseding;
		String supersedingPartNum;
		String supersedingPartOid;
		StandardSupersedeService standardSupersedeService = null;
		WTCollection c = new WTArrayList();
		c.add(ob);
		WTKeyedMap supersedeLinksForGroups;
		standardSupersedeService = StandardSupersedeService
				.newStandardSupersedeService();
		supersedeLinksForGroups = standardSupersedeService
				.getSupersedeLinksForGroups(c);
		if (supersedeLinksForGroups == null) {
			log.error("The associated SupersedeLink is null.");
			throw new WTException(
					"The SupersedeLink associated with the SupersedeGroup is null");
		}
		WTArrayList supersedingList = (WTArrayList) supersedeLinksForGroups.get(ob);
		if (supersedingList == null) supersedingList = new WTArrayList();
		supersedeLink = null;
		superseding = null;
		supersedingPartOid = null;
		supersedingPartNum = null;
		Map replacedMap = new HashMap();

		Iterator i = supersedingList.persistableIterator();
		while (i.hasNext()) {
			supersedeLink = (SupersedeLink) i.next();
			// can be a part master,document master or epm document master
			superseding = supersedeLink.getSuperseding();

			// Unlike export, import checks the type before casting and fails with a WTException.
			if (!(superseding instanceof WTPartMaster)) {
				log.error("superseding in SupersedeLin is not WTPartMaster!");
				throw new WTException(
						"The superseding is not a WTPartMaster object.");
			}
			supersedingPartNum = ((WTPartMaster) superseding).getNumber();
			supersedingPartOid = superseding.toString();
			// A later link with the same exported id overwrites the earlier entry.
			replacedMap.put((String) map.get(supersedingPartNum), supersedingPartOid);
		}
		return replacedMap;
	}
}
