package wt.visitor;

import java.io.Serializable;
import java.util.Vector;

import wt.configuration.BaselineConfigurationConfigSpec;
import wt.configuration.BaselineConfigurationMaster;
import wt.configuration.BaselineConfigurationOverride;
import wt.configuration.ConfigurationHelper;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.part.PartPathOccurrence;
import wt.part.PartUsesOccurrence;
import wt.part.WTPart;
import wt.part.WTPartHelper;
import wt.part.WTPartUsageLink;
import wt.part.WTProductConfiguration;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.config.ConfigSpec;

/**
 * NodeExpander class to handle the occurrenced structure browser nodes.
 * */
public class OccurrencedPartConfigSpecNodeExpander implements NodeExpander, Serializable {
	// Resources for this class.
	private static final String RESOURCE = "wt.visitor.visitorResource";

	// Name of this class.
	private static final String CLASSNAME = OccurrencedPartConfigSpecNodeExpander.class.getName();

	// Determines the configuration specification for this expander.
	private ConfigSpec theConfigSpec;

	/**
	 * retrieves the configuration specification for this expander.
	 * 
	 * @return valid ConfigSpec instance
	 * */
	public ConfigSpec getConfigSpec() {
		return theConfigSpec;
	}

	/**
	 * sets the configuration specification for this expander.
	 * 
	 * @param theConfigSpec
	 *            valid ConfigSpec instance
	 * */
	public void setConfigSpec(ConfigSpec theConfigSpec) throws WTPropertyVetoException {
		this.theConfigSpec = theConfigSpec;
	}

	/**
	 * constructor for this class.
	 * 
	 * @param theConfigSpec
	 *            valid ConfigSpec instance
	 * */
	public OccurrencedPartConfigSpecNodeExpander(BaselineConfigurationConfigSpec theConfigSpec)
			throws WTPropertyVetoException {
		setConfigSpec(theConfigSpec);
	}

	/**
	 * Expands a Persistable instance by finding that instance's nodes/links.
	 * 
	 * @param persistable
	 *            The persistable for which to find nodes/links.
	 * @param nodes
	 *            Out paramter that is a list of nodes found for object.
	 * @param parents
	 *            Out parameter that acts as an area where a set of valid parents are
	 *            placed. It must be the same size as nodes.
	 * */
	public void expandNode(Persistable persistable, Vector nodes, Vector parents) throws WTException {
		if (persistable instanceof WTPart) {
			if (theConfigSpec instanceof BaselineConfigurationConfigSpec) {
				if (((BaselineConfigurationMaster) ((BaselineConfigurationConfigSpec) theConfigSpec).getConfiguration()
						.getMaster()).getConfigurationFor().equals(((WTPart) persistable).getMaster())) {

					// Get the usesWTPartQueryResult
					final WTProductConfiguration configuration =
							(WTProductConfiguration) ((BaselineConfigurationConfigSpec) theConfigSpec).getConfiguration();
					QueryResult usesWTPartQueryResult = WTPartHelper.service.getUsesWTPartsWithOccurrences((WTPart) persistable,
							configuration, null);

					// Now add each WTPartUsageLink to browser tree.
					while (usesWTPartQueryResult.hasMoreElements()) {
						Persistable[] theQueryRow = (Persistable[]) usesWTPartQueryResult.nextElement();
						// Column 0 of each row holds the usage link and every later column a
						// parent candidate, so the loop runs once per parent column; a row of
						// length 1 adds nothing.
						for (int i=1; i < theQueryRow.length; i++) {
							// The link and parent are read from columns 0 and 1 on every pass,
							// whatever the value of i.
							WTPartUsageLink theLink = (WTPartUsageLink)theQueryRow[0];
							Persistable theParentOfLink = theQueryRow[1];

							Vector theUsesOccurrenceVector = theLink.getUsesOccurrenceVector();
							if (theUsesOccurrenceVector != null) {
								// occurrenced and non-ocurrenced usage links need to be expanded
								// separately.
								double originalQuantity = theLink.getQuantity().getAmount();
								int totalNewQuantity = 0;
								// The shared link's amount is set to 1 before the copies are made,
								// so each copy starts from a quantity of one.
								theLink.getQuantity().setAmount(1);
								for (int j = 0; j < theUsesOccurrenceVector.size(); j++) {
									PartUsesOccurrence occ = (PartUsesOccurrence)theUsesOccurrenceVector.get(j);
									if (occ.getPathOccurrence() != null) {
										// this is a real occurrence to be expanded
										Vector newUesOccurrenceVector = new Vector(1);
										newUesOccurrenceVector.add(occ);

										// Each occurrence with a path gets its own copy of the
										// link, carrying a one-element occurrence vector and a
										// quantity of 1.
										WTPartUsageLink copyOfLink =
												(WTPartUsageLink)PersistenceHelper.manager.refresh(theLink);
										copyOfLink.getQuantity().setAmount(1);
										copyOfLink.setUsesOccurrenceVector(newUesOccurrenceVector);

										nodes.addElement(copyOfLink);
										// The copy is recorded as its own parent, keeping nodes
										// and parents the same size.
										parents.addElement(copyOfLink);
                                        totalNewQuantity ++;
									}
								}
								// Whatever the occurrences did not use up is left on the original
								// link. Example: quantity 5 with 3 path occurrences leaves 2,
								// which is then added as a plain node below.
								theLink.getQuantity().setAmount(originalQuantity-totalNewQuantity);
								// The occurrence vector is cleared so the leftover link is handled
								// as a non-occurrenced use.
								theLink.setUsesOccurrenceVector(null);
							}
							// A remaining amount of zero or less adds no node, so a link whose
							// occurrences use up its whole quantity appears only as its copies.
							if (theLink.getQuantity().getAmount() > 0) {
								// there are parts to be expanded as non-occurrenced uses
								nodes.addElement(theLink);
								parents.addElement(theParentOfLink);
							}
						}
					}
				} else {
					// The baseline belongs to a different part, so the plain config-spec query is
					// used and occurrences are not split out.
					QueryResult usesWTPartsQueryResult = WTPartHelper.service.getUsesWTParts((WTPart) persistable,
							theConfigSpec);

					// Now add each WTPartUsageLink to browser tree.
					while (usesWTPartsQueryResult.hasMoreElements()) {
						Persistable[] theQueryRow = (Persistable[]) usesWTPartsQueryResult.nextElement();
						for (int i=1; i < theQueryRow.length; i++) {
							// The same link is added once for each parent column, paired with that
							// column's object.
							nodes.addElement(theQueryRow[0]);
							parents.addElement(theQueryRow[i]);
						}
					}
				}
			} else {
				// Without a baseline config spec, no occurrence expansion is done.
				QueryResult usesWTPartsQueryResult = WTPartHelper.service.getUsesWTParts((WTPart) persistable,
						theConfigSpec);

				// Now add each WTPartUsageLink to browser tree.
				while (usesWTPartsQueryResult.hasMoreElements()) {
					Persistable[] theQueryRow = (Persistable[]) usesWTPartsQueryResult.nextElement();
					for (int i=1; i < theQueryRow.length; i++) {
						nodes.addElement(theQueryRow[0]);
						parents.addElement(theQueryRow[i]);
					}
				}
			}
		}
		else if (persistable instanceof WTPartUsageLink &&
				theConfigSpec instanceof BaselineConfigurationConfigSpec) {

           // Expand a usage of an occurrenced part. The part may have it's own occurrenced uses
           // to which it might need to propagate overrides, if present.
			final WTProductConfiguration configuration =
					(WTProductConfiguration) ((BaselineConfigurationConfigSpec) theConfigSpec).getConfiguration();
		   // This branch expects the link to have at least one uses-occurrence; element 0 is read
		   // without a size or null check.
		   WTPartUsageLink usageLinkBeingExpanded = (WTPartUsageLink)persistable;

		   // There must be an Occurrence Path of the link in order to propagate configuration
		   // overrides.
		   final PartUsesOccurrence occurrence =
			   (PartUsesOccurrence) usageLinkBeingExpanded.getUsesOccurrenceVector().get(0);

		   final PartPathOccurrence pathOccurrence = (PartPathOccurrence) occurrence.getPathOccurrence();

		   // Finds the version of the used part that the baseline holds; null means the part is
		   // not in the baseline.
		   final WTPart partBeingExpanded = (WTPart) ConfigurationHelper.service.getNormalVersion(configuration,
		            usageLinkBeingExpanded.getUses());

           if (partBeingExpanded == null) {
			   // we are filtering occurrence uses of a usage link of parts not visible in a baseline.
               nodes.add(usageLinkBeingExpanded);
               // The used master becomes the parent so the link still shows as a leaf.
               parents.add(usageLinkBeingExpanded.getUses());
               return;
		   }

		   // We need to propagate any overrides specifed in the occurrence path to the
		   // part being expanded.
		   WTPart overridePart = partBeingExpanded;
		   // When several overrides are present in the path data, the last one in the vector wins.
		   final Vector<?> pathData = pathOccurrence.getOccurrenceDataVector();
		   if (pathData != null) {
			   for (int j=0; j <pathData.size(); ++j) {
				   Object entry = pathData.get(j);
				   if (entry instanceof BaselineConfigurationOverride) {
					   overridePart = (WTPart)((BaselineConfigurationOverride) entry).getPathOverride();
				   }
			   }
		   }

		   // Use override part and path occurrence to get occurrenced uses
		   QueryResult usesWTPartQueryResult = WTPartHelper.service.getUsesWTPartsWithOccurrences(overridePart, configuration,
	                pathOccurrence);
		   // With no occurrenced uses, the link itself is returned as a leaf under the override
		   // part.
		   if (usesWTPartQueryResult.size() == 0) {
	              // we are filtering occurrence uses of a usage link for a part which has no occurrences
	              nodes.add(persistable);
	              parents.add(overridePart);
	              return;
		   }
		   // Now add each WTPartUsageLink to browser tree.
		   while (usesWTPartQueryResult.hasMoreElements()) {
				Persistable[] theQueryRow = (Persistable[]) usesWTPartQueryResult.nextElement();
				for (int i=1; i < theQueryRow.length; i++) {
					WTPartUsageLink theLink = (WTPartUsageLink)theQueryRow[0];
					Persistable theParentOfLink = theQueryRow[1];

					// Same split as for a part: one node per path occurrence, and the rest of the
					// quantity stays on the original link.
					Vector theUsesOccurrenceVector = theLink.getUsesOccurrenceVector();
					if (theUsesOccurrenceVector != null) {
						// occurrenced and non-ocurrenced usage links need to be expanded
						// separately.
						double originalQuantity = theLink.getQuantity().getAmount();
						int totalNewQuantity = 0;
						theLink.getQuantity().setAmount(1);
						for (int j = 0; j < theUsesOccurrenceVector.size(); j++) {
							PartUsesOccurrence occ = (PartUsesOccurrence)theUsesOccurrenceVector.get(j);
							if (occ.getPathOccurrence() != null) {
								// this is a real occurrence to be expanded
								Vector newUesOccurrenceVector = new Vector(1);
								newUesOccurrenceVector.add(occ);

								WTPartUsageLink copyOfLink =
										(WTPartUsageLink)PersistenceHelper.manager.refresh(theLink);
								copyOfLink.getQuantity().setAmount(1);
								copyOfLink.setUsesOccurrenceVector(newUesOccurrenceVector);

								nodes.addElement(copyOfLink);
								parents.addElement(copyOfLink);
								totalNewQuantity ++;
							}
						}
						theLink.getQuantity().setAmount(originalQuantity-totalNewQuantity);
						theLink.setUsesOccurrenceVector(null);
					}
					if (theLink.getQuantity().getAmount() > 0) {
						// there are parts to be expanded as non-occurrenced uses
						nodes.addElement(theLink);
						parents.addElement(theParentOfLink);
					}
				}
			}
	    } else if (persistable instanceof PartPathOccurrence) {
	        // Expand an occurrenced uses of a usage link of an occurrenced parts
	        final WTProductConfiguration configuration =
	                (WTProductConfiguration) ((BaselineConfigurationConfigSpec) theConfigSpec).getConfiguration();
	        // The configuration here is read without an instanceof check, so this branch assumes a
	        // baseline config spec.
	        PartPathOccurrence pathOccurrence = (PartPathOccurrence) persistable;

	        // Get the part
	        WTPart overridePart = ((WTPartUsageLink) pathOccurrence.getUses().getLink()).getUsedBy();
	        final Vector<?> pathData = pathOccurrence.getOccurrenceDataVector();
	        if (pathData != null) {
	            for (int j=0; j <pathData.size(); ++j) {
	                Object entry = pathData.get(j);
	                if (entry instanceof BaselineConfigurationOverride) {
	                    overridePart = (WTPart)((BaselineConfigurationOverride) entry).getPathOverride();
	                }
	            }
	        }
	        // Use override part and path occurrence to get occurrenced uses
	        QueryResult usesWTPartQueryResult = WTPartHelper.service.getUsesWTPartsWithOccurrences(overridePart, configuration,
	                pathOccurrence);

	        // Now add each WTPartUsageLink to browser tree.
	        while (usesWTPartQueryResult.hasMoreElements()) {
	            Persistable[] theQueryRow = (Persistable[]) usesWTPartQueryResult.nextElement();
	            for (int i=1; i < theQueryRow.length; i++) {
	                WTPartUsageLink theLink = (WTPartUsageLink)theQueryRow[0];
	                Persistable theParentOfLink = theQueryRow[1];

	                Vector theUsesOccurrenceVector = theLink.getUsesOccurrenceVector();
	                if (theUsesOccurrenceVector != null) {
	                    // occurrenced and non-ocurrenced usage links need to be expanded
	                    // separately.
	                    double originalQuantity = theLink.getQuantity().getAmount();
	                    int totalNewQuantity = 0;
	                    // Unlike the branches above, no copies are made: the same link object is
	                    // added once per path occurrence, with that occurrence as its parent.
	                    theLink.getQuantity().setAmount(1);
	                    for (int j = 0; j < theUsesOccurrenceVector.size(); j++) {
	                        PartUsesOccurrence occ = (PartUsesOccurrence)theUsesOccurrenceVector.get(j);
	                        if (occ.getPathOccurrence() != null) {
	                            // this is a real occurrence to be expanded
	                            nodes.addElement(theLink);
	                            parents.addElement(occ.getPathOccurrence());
	                            totalNewQuantity ++;
	                        }
	                    }
	                    // The occurrence vector is kept here, and the remaining amount is
	                    // checked before the link is added again below.
	                    theLink.getQuantity().setAmount(originalQuantity-totalNewQuantity);
	                }
	                // This add runs only while a positive amount remains on the link.
	                if (theLink.getQuantity().getAmount() > 0) {
	                    nodes.addElement(theLink);
	                    parents.addElement(theParentOfLink);
	                }
	            }
	        }
	    }
	}

	/**
	 * constructor for this class without a configuration specification.
	 * */
	public OccurrencedPartConfigSpecNodeExpander() {
	}
}
