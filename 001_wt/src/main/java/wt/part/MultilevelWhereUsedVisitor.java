/*
 * Turns a multilevel where-used navigation into a stream of SAX events on one DocumentHandler,
 * localized with the given Locale. The config-spec, header and quantity methods each emit a
 * complete empty element. startPart and startProductInstance open a Part element that stays open
 * so later elements can nest inside it. visit is called once per navigation step and uses
 * previousLevel to close Part elements of the same or a deeper level before it opens the next one,
 * so the Part elements nest by level. outputPart or outputProductInstance reset that counter, and
 * postNavigateWrite closes whatever is still open, so the expected order is header, then visits,
 * then postNavigateWrite. Every SAXException from the handler is rethrown wrapped in a
 * WTException.
 */
package wt.part;

import com.ptc.core.meta.common.DataTypesUtility;
import com.ptc.core.meta.common.FloatingPoint;

import java.io.Serializable;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

import org.xml.sax.DocumentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributeListImpl;

import wt.configuration.BaselineConfigurationOverride;
import wt.configuration.SerialNumberedConfiguredInstanceConfigSpec;
import wt.effectivity.ConfigurationItem;
import wt.fc.Link;
import wt.fc.Persistable;
import wt.fc.ReferenceFactory;
import wt.identity.IdentityFactory;
import wt.identity.IteratedDisplayIdentity;
import wt.lifecycle.State;
import wt.util.WTException;
import wt.util.WTStandardDateFormat;
import wt.vc.baseline.ManagedBaseline;
import wt.vc.views.View;
import wt.visitor.VisitorAdapter;

/**
 * An instance carries previousLevel from one call to the next, so one instance should serve
 * exactly one output document and one navigation.
 */
public class MultilevelWhereUsedVisitor extends VisitorAdapter
    implements Serializable
{

    /**
     * Base name of the bundle that both outputConfigSpec overloads load for the current locale to
     * fill the WorkingIncluded and IsPlanningDate attributes.
     */
    private static final String RESOURCE = "wt.part.partResource";
    private static final String CLASSNAME =
        MultilevelWhereUsedVisitor.class.getName();

    /**
     * Receives every element written here as soon as it is built, so the order of calls on this
     * visitor is the order of elements in the output.
     */
    private DocumentHandler myDocumentHandler;
    /**
     * Used for the resource bundle, display identifiers, quantity amounts, units and all date
     * formatting.
     */
    private Locale myLocale;

    private static final String AMOUNT = "Amount";
    private static final String BASELINE_NAME = "BaselineName";
    private static final String CONFIG_SPEC = "ConfigSpec";
    private static final String CONFIGURATION_ITEM_NAME =
        "ConfigurationItemName";
    private static final String CDATA = "CDATA";
    private static final String DISPLAY_NAME = "DisplayName";
    private static final String EFFECTIVITY_DATE = "EffectivityDate";
    private static final String EFFECTIVITY_TYPE = "EffectivityType";
    private static final String ERROR = "Error";
    private static final String INCORPORATION_DATE = "IncorporationDate";
    private static final String PLANNED_DATE = "PlannedDate";
    private static final String INCORPORATED_DATE = "IncorporatedDate";
    private static final String UNINCORPORATED_DATE = "UnincorporatedDate";
    private static final String IS_PLANNING_DATE = "IsPlanningDate";
    private static final String ITERATION = "Iteration";
    private static final String NAME = "Name";
    private static final String NUMBER = "Number";
    private static final String OID = "OID";
    private static final String PART = "Part";
    private static final String PART_MASTER = "PartMaster";
    private static final String QUANTITY = "Quantity";
    private static final String SERIAL_NUMBER = "SerialNumber";
    private static final String STATE = "State";
    private static final String TYPE = "Type";
    private static final String UNIT = "Unit";
    private static final boolean VERBOSE = false;
    private static final String VERSION = "Version";
    private static final String VIEW = "View";
    private static final String WORKING_INCLUDED = "WorkingIncluded";
    /**
     * Sentinel for "no Part element open"; postNavigateWrite keeps closing Part elements until
     * previousLevel falls to this value.
     */
    private static final int noPreviousLevel = -1;
    /**
     * Level of the most recently opened Part element; the close loops in visit and
     * postNavigateWrite treat one Part element as open for each level from 0 up to this value.
     */
    private int previousLevel = 0;

    /**
     * Constructor for MultilevelWhereUsedVisitor
     */
    public MultilevelWhereUsedVisitor(DocumentHandler myDocumentHandler,
        Locale myLocale)
    {
        // The handler is stored as given, without a check, and every output method writes to it
        // directly.
        this.myDocumentHandler = myDocumentHandler;
        this.myLocale = myLocale;
    }

    /**
     * Method called when configuration spec is output.
     * Produces XML in the format:
     *
     *     <ConfigSpec DisplayName="XYZ" Type="ABC" .
     *          Attribute1="XYZ" Attribute2="ABC"/>
     *
     */
    public void outputConfigSpec(WTPartConfigSpec configSpec)
        throws WTException
    {
        // The bundle is loaded before the try block, which catches only SAXException, so a
        // MissingResourceException escapes unwrapped.
        ResourceBundle bundle =
            ResourceBundle.getBundle(RESOURCE, myLocale);
        try
        {
            // Attributes are collected first, and the whole set goes out in one startElement call
            // at the end, whichever branch below ran.
            final AttributeListImpl atts = new AttributeListImpl();
            atts.addAttribute(DISPLAY_NAME, CDATA,
                configSpec.getDisplayIdentifier().getLocalizedMessage(
                    myLocale));
            // Only one filter is described: baseline is checked first, then effectivity, then
            // standard, and the first active one wins even if others are also active.
            if (configSpec.isBaselineActive())
            {
                WTPartBaselineConfigSpec baseSpec =
                    configSpec.getBaseline();
                // An active baseline with no baseline spec still produces a ConfigSpec element,
                // but with only DisplayName and an Error attribute.
                if (baseSpec != null)
                {
                    atts.addAttribute(TYPE, CDATA, baseSpec.getClass().getName());
                    // BaselineName is written only for a ManagedBaseline; any other baseline type
                    // leaves just DisplayName and Type.
                    if (baseSpec.getBaseline() instanceof ManagedBaseline)
                    {
                        atts.addAttribute(BASELINE_NAME, CDATA,
                            ((ManagedBaseline) baseSpec.getBaseline())
                                .getDisplayIdentifier()
                                .getLocalizedMessage(myLocale));
                    }
                }
                else
                {
                    atts.addAttribute(ERROR, CDATA, "No active config spec");
                }
            }
            else if (configSpec.isEffectivityActive())
            {
                // Uses the LONG date style of the locale, so the same timestamp reads differently
                // for each locale.
                DateFormat dateFormat =
                    DateFormat.getDateInstance(DateFormat.LONG, myLocale);
                WTPartEffectivityConfigSpec effSpec =
                    configSpec.getEffectivity();
                if (effSpec != null)
                {
                    View view = effSpec.getView();
                    atts.addAttribute(TYPE, CDATA, effSpec.getClass().getName());
                    if (view != null)
                    {
                        atts.addAttribute(VIEW, CDATA, view.getName());
                    }
                    // View, EffectivityDate, Unit and the configuration item attributes are each
                    // optional and are left out when their value is null.
                    Timestamp effectiveDate = effSpec.getEffectiveDate();
                    if (effectiveDate != null)
                    {
                        atts.addAttribute(EFFECTIVITY_DATE, CDATA,
                            dateFormat.format(effectiveDate));
                    }
                    if (effSpec.getEffectiveUnit() != null)
                    {
                        atts.addAttribute(UNIT, CDATA, effSpec.getEffectiveUnit());
                    }
                    if (effSpec.getEffectiveConfigItem() != null)
                    {
                        ConfigurationItem configItem =
                            effSpec.getEffectiveConfigItem();
                        atts.addAttribute(CONFIGURATION_ITEM_NAME, CDATA,
                            configItem.getDisplayIdentifier().
                                getLocalizedMessage(myLocale));
                        // EffectivityType is added only inside the configuration-item branch,
                        // because it is read from that item.
                        if (configItem.getEffectivityType() != null)
                        {
                            atts.addAttribute(EFFECTIVITY_TYPE, CDATA,
                                configItem.getEffectivityType().
                                    getLocalizedMessage(myLocale));
                        }

                    }
                }
                else
                {
                    atts.addAttribute(ERROR, CDATA, "No active config spec");
                }
            }
            else if (configSpec.isStandardActive())
            {
                WTPartStandardConfigSpec standardSpec =
                    configSpec.getStandard();
                if (standardSpec != null)
                {
                    State state = standardSpec.getLifeCycleState();
                    View view = standardSpec.getView();
                    atts.addAttribute(TYPE, CDATA,
                        standardSpec.getClass().getName());
                    if (state != null)
                    {
                        atts.addAttribute(STATE, CDATA, state.getDisplay());
                    }
                    if (view != null)
                    {
                        atts.addAttribute(VIEW, CDATA, view.getName());
                    }
                    // WorkingIncluded is always present; the flag picks which of two bundle
                    // strings it holds.
                    if (standardSpec.isWorkingIncluded())
                    {
                        atts.addAttribute(WORKING_INCLUDED, CDATA,
                            bundle.getString("76"));
                    }
                    else
                    {
                        atts.addAttribute(WORKING_INCLUDED, CDATA,
                            bundle.getString("77"));
                    }
                }
                else
                {
                    atts.addAttribute(ERROR, CDATA, "No active config spec");
                }
            }
            else
            {
                // Reached when no filter is active, which also yields an element carrying only
                // DisplayName and Error.
                atts.addAttribute(ERROR, CDATA, "No active config spec");
            }
            // Start is followed at once by end, so ConfigSpec is always an empty element with no
            // children.
            myDocumentHandler.startElement(CONFIG_SPEC, atts);
            myDocumentHandler.endElement(CONFIG_SPEC);
        }
        catch (SAXException sax)
        {
            throw new WTException(sax);
        }
    }

    /**
     * Method called when a part master is output.
     *
     * <PartMaster
                Name="XYZ"
                Number="Number"
                OID="OR:wt.part.WTPartMaster:123456"
                DisplayName="Descriptive Name">
     */
    public void outputPart(WTPartMaster wtpartmaster)
        throws WTException
    {
        try
        {
            final AttributeListImpl atts = new AttributeListImpl();
            // Writes a flat PartMaster header element rather than a nested Part, with the
            // localized display identifier, name, number and a reference string as OID.
            atts.addAttribute(DISPLAY_NAME, CDATA,
                wtpartmaster.getDisplayIdentifier().
                    getLocalizedMessage(myLocale));
            atts.addAttribute(NAME, CDATA, wtpartmaster.getName());
            atts.addAttribute(NUMBER, CDATA, wtpartmaster.getNumber());
            // A new ReferenceFactory is built for each call just to turn the master into its
            // reference string.
            atts.addAttribute(OID, CDATA,
                new ReferenceFactory().getReferenceString(wtpartmaster)
            );
            myDocumentHandler.startElement(PART_MASTER, atts);
            myDocumentHandler.endElement(PART_MASTER);
            // After the header no Part element is open, so resetting to the sentinel keeps the
            // first visit from closing anything and lets postNavigateWrite close only Parts opened
            // afterwards.
            previousLevel = noPreviousLevel;
        }
        catch (SAXException sax)
        {
            throw new WTException(sax);
        }
    }

    /**
     * Method called when a quantity is output.
     * Produces XML in the format:
     *
     *   <Quantity
                Amount="1.234"
                Unit="In"
                DisplayName="1.234 in">
     */
    public void outputQuantity(WTPartUsageLink partUsageLink)
        throws WTException
    {
        try
        {
            // The quantity is read from the usage link passed in; visit passes the through link of
            // each step.
            final Quantity qty = partUsageLink.getQuantity();
            final double amount = qty.getAmount();
            final FloatingPoint fp =
                new FloatingPoint(amount, -1);
            // The locale-formatted amount string is used both as Amount and as the first half of
            // DisplayName, so the two always agree.
            final String amountString =
                DataTypesUtility.toString(fp, myLocale);
            final AttributeListImpl atts = new AttributeListImpl();
            // DisplayName is the amount, a space and the localized unit, for example amount "1.5"
            // with unit "in" gives "1.5 in".
            atts.addAttribute(DISPLAY_NAME, CDATA,
                amountString
                    + " "
                    + qty.getUnit().getLocalizedMessage(myLocale));
            atts.addAttribute(AMOUNT, CDATA, amountString);
            atts.addAttribute(UNIT, CDATA, qty.getUnit().getLocalizedMessage(myLocale));
            myDocumentHandler.startElement(QUANTITY, atts);
            myDocumentHandler.endElement(QUANTITY);
        }
        catch (SAXException e)
        {
            throw new WTException(e);
        }
    }

    /**
     *   This method is called after the visiting is complete.  The method closes off all of the nested lists.
     */
    public void postNavigateWrite() throws WTException {
        try {
            // Closes one Part per level from previousLevel down to 0; with previousLevel at 2 it
            // writes three endElement calls and leaves the counter at -1.
            while (previousLevel > noPreviousLevel) {
                myDocumentHandler.endElement(PART);
                previousLevel--;
            }
        } catch (SAXException e) {
            throw new WTException(e);
        }
    }

    /**
     *   This method is called before the visiting starts.  This method does not do anything in this case.
     */
    public void preNavigateWrite() throws WTException {
    }

    /**
     * Method called when a part is output.
     *
     *  <Part DisplayName="Display Name" Name="Name" Number="Number" Iteration="6"
                Version="A" View="Design" OID="XYZ">
     */
    public void startPart(WTPart part)
        throws WTException
    {
        try
        {
            // Iteration label without the view; the view is added in parentheses below only when
            // the part has one.
            final String iterationDisplay =
                part.getIterationDisplayIdentifierSansView().
                    getLocalizedMessage(myLocale);
            final String viewName = part.getViewName();

            // For example, iteration label "A.6" with view "Design" becomes "A.6 (Design)";
            // without a view it stays "A.6".
            final String iterationDisplayWithView =
                (viewName != null)
                    ?  iterationDisplay + " (" + viewName + ")"
                    :  iterationDisplay;

            final String masterDisplay = part.getMaster().
                        getDisplayIdentifier().getLocalizedMessage(myLocale);

            // DisplayName joins the master's display identifier and the iteration label with one
            // space.
            final String partDisplay = masterDisplay + " "
                        + iterationDisplayWithView;

            final AttributeListImpl atts = new AttributeListImpl();
            atts.addAttribute(DISPLAY_NAME, CDATA, partDisplay);
            atts.addAttribute(NAME, CDATA, part.getName());
            atts.addAttribute(NUMBER, CDATA, part.getNumber());
            atts.addAttribute(VERSION, CDATA,
                    part.getVersionIdentifier().getValue());
            atts.addAttribute(ITERATION, CDATA,
                    part.getIterationIdentifier().getValue());
            // The View attribute is left out entirely when the part has no view, instead of being
            // written empty.
            if (viewName != null)
            {
                atts.addAttribute(VIEW, CDATA, viewName);
            }
            atts.addAttribute(OID, CDATA,
                        new ReferenceFactory().getReferenceString(part));
            // Opens Part without closing it, so the Quantity and any deeper Part elements nest
            // inside; visit or postNavigateWrite writes the matching end.
            myDocumentHandler.startElement(PART, atts);
        }
        catch (SAXException sax)
        {
            throw new WTException(sax);
        }
        catch (Exception e)
        {
            // Any other failure while reading part attributes, runtime exceptions included, is
            // wrapped as a WTException too.
            throw new WTException(e);
        }
    }

    /**
     * Handles one navigation step and picks a branch by the run-time types of the from, link and
     * to objects; only the three link branches write output, and the method returns true whenever
     * it does not throw.
     */
    public boolean visit(Persistable fromObject, Link throughLink,
        Persistable toObject, int level, boolean root)
        throws WTException
    {
        try
        {
            WTPartUsageLink partUsageLink;
            WTPart part;

            // Starting root object - root object is of class WTPart
            if ((fromObject == null) & (toObject instanceof WTPart))
            {
                // Entering the root only casts it; no Part element is written for the root here.
                part = (WTPart) toObject;
            }
            else if ((toObject == null) & (fromObject instanceof WTPart))
            // Ending root object - root object is of class WTPart
            {
                // Leaving the root writes nothing either; any Part elements still open are closed
                // later by postNavigateWrite.
                if (root)
                {
                    part = (WTPart) fromObject;
                }
            }
            else if (((fromObject instanceof WTPart)
                & (throughLink instanceof WTPartUsageLink)
                & (toObject instanceof WTPart)))
            {
                // Part to part link
                // Part from Object; WTPartUsageLink through object; part to Object
                part = (WTPart) fromObject;
                // The through link supplies the quantity that is written under the part opened
                // below.
                partUsageLink = (WTPartUsageLink) throughLink;
                part = (WTPart) toObject;

                // Closes open Part elements from previousLevel down to this level; with
                // previousLevel 3 and level 2 it closes two, so the new Part becomes a sibling of
                // the level-2 one.
                if (previousLevel >= level)
                {
                   while (previousLevel >= level) {
                      myDocumentHandler.endElement(PART);
                      previousLevel--;
                   }
                }
                // Recording the level before opening keeps the counter equal to the depth of the
                // Part this step opens.
                previousLevel = level;

                // Part is opened first, then Quantity is written, so Quantity is its first child.
                startPart(part);
                outputQuantity(partUsageLink);

            }
            else if ((fromObject instanceof WTPart)
                & (throughLink instanceof WTPartUsageLink)
                & (toObject instanceof WTPartUsageLink))
            {
                // Part from Object; WTPartUsageLink through object; WTPartUsageLink to Object
                part = (WTPart) fromObject;
                partUsageLink = (WTPartUsageLink) throughLink;
                WTPartUsageLink partUsageLinkTo = (WTPartUsageLink) toObject;
                // Defaults to the part that uses the target link; a baseline override found below
                // replaces it.
                WTPart partFromSubstitution = partUsageLinkTo.getUsedBy();
                Vector usesOccurrenceVector =
                    partUsageLinkTo.getUsesOccurrenceVector();
                if (usesOccurrenceVector != null)
                {
                    // Scans the data of every path occurrence, and each
                    // BaselineConfigurationOverride found replaces the part, so when there are
                    // several the last one scanned wins.
                    for (int ii=0; ii<usesOccurrenceVector.size(); ii++)
                    {
                        PartPathOccurrence partPathOccurrence =
                           (PartPathOccurrence) (
                               ((PartUsesOccurrence)usesOccurrenceVector.elementAt(ii)).
                               getPathOccurrence());
                        Vector occurrenceDataVector =
                            partPathOccurrence.getOccurrenceDataVector();
                        if (occurrenceDataVector != null)
                        {
                            for (int jj=0; jj<occurrenceDataVector.size(); jj++)
                            {
                                if (occurrenceDataVector.elementAt(jj) instanceof
                                    BaselineConfigurationOverride)
                                {
                                   partFromSubstitution =
                                   (WTPart) (((BaselineConfigurationOverride)
                                       occurrenceDataVector.elementAt(jj)).
                                           getPathOverride());
                                }
                            }
                        }
                    }
                }

                // Same level bookkeeping as the part-to-part branch, done before the substituted
                // part is opened.
                if (previousLevel >= level)
                {
                   while (previousLevel >= level) {
                      myDocumentHandler.endElement(PART);
                      previousLevel--;
                   }
                }
                previousLevel = level;
                // The Part written is the possibly substituted user of the target link, while the
                // quantity comes from the through link.
                startPart(partFromSubstitution);
                outputQuantity(partUsageLink);
            }
            else if ((fromObject instanceof WTPartUsageLink)
                & (throughLink instanceof WTPartUsageLink)
                & (toObject instanceof WTPartUsageLink))
            {
                // Part Usage Link from; Link through; Part Usage Link To
                WTPart partFrom = ((WTPartUsageLink) fromObject).getUsedBy();
                WTPartUsageLink partUsageLinkFrom = (WTPartUsageLink) throughLink;
                WTPartUsageLink partUsageLinkTo = (WTPartUsageLink) toObject;
                // Same default and override search as above, applied to the target link of a
                // link-to-link step.
                WTPart partFromSubstitution = partUsageLinkTo.getUsedBy();
                Vector usesOccurrenceVector =
                    partUsageLinkTo.getUsesOccurrenceVector();
                if (usesOccurrenceVector != null)
                {
                    for (int ii=0; ii<usesOccurrenceVector.size(); ii++)
                    {
                        PartPathOccurrence partPathOccurrence =
                           (PartPathOccurrence) (
                               ((PartUsesOccurrence)usesOccurrenceVector.elementAt(ii)).
                               getPathOccurrence());
                        Vector occurrenceDataVector =
                            partPathOccurrence.getOccurrenceDataVector();
                        if (occurrenceDataVector != null)
                        {
                            for (int jj=0; jj<occurrenceDataVector.size(); jj++)
                            {
                                if (occurrenceDataVector.elementAt(jj) instanceof
                                    BaselineConfigurationOverride)
                                {
                                   partFromSubstitution =
                                   (WTPart) (((BaselineConfigurationOverride)
                                       occurrenceDataVector.elementAt(jj)).
                                           getPathOverride());
                                }
                            }
                        }
                    }
                }

                // Closes Part elements of this level and deeper, exactly as in the other link
                // branches.
                if (previousLevel >= level)
                {
                   while (previousLevel >= level) {
                      myDocumentHandler.endElement(PART);
                      previousLevel--;
                   }
                }
                previousLevel = level;
                startPart(partFromSubstitution);
                // Quantity is taken from the through link, not from the from or to link.
                outputQuantity(partUsageLinkFrom);
            }
        }
        catch (SAXException e)
        {
            throw new WTException(e);
        }
        // Every step not ending in an exception returns true.
        return true;
    }

    /**
     * Method called when a quantity is output.
     * Produces XML in the format:
     *
     *   <Quantity
                Amount="1.234"
                Unit="In"
                DisplayName="1.234 in">
     */
    public void outputQuantity()
        throws WTException
    {
        try
        {
            // Builds a Quantity with default amount and unit, so this overload writes a Quantity
            // element that does not depend on any link.
            final Quantity qty = Quantity.newQuantity();
            final double amount = qty.getAmount();
            final FloatingPoint fp =
                new FloatingPoint(amount, -1);
            // Formatting and attribute layout match the link-based overload, so both produce the
            // same shape of Quantity element.
            final String amountString =
                DataTypesUtility.toString(fp, myLocale);
            final AttributeListImpl atts = new AttributeListImpl();
            atts.addAttribute(DISPLAY_NAME, CDATA,
                amountString
                    + " "
                    + qty.getUnit().getLocalizedMessage(myLocale));
            atts.addAttribute(AMOUNT, CDATA, amountString);
            atts.addAttribute(UNIT, CDATA, qty.getUnit().getLocalizedMessage(myLocale));
            myDocumentHandler.startElement(QUANTITY, atts);
            myDocumentHandler.endElement(QUANTITY);
        }
        catch (SAXException e)
        {
            throw new WTException(e);
        }
    }

    /**
     * Method called when a product instance is output.
     *
     * <PartMaster
                Name="XYZ"
                Number="Number"
                OID="OR:wt.part.WTPartMaster:123456"
                DisplayName="Descriptive Name">
     */
    public void outputProductInstance(WTProductInstance2 productInstance)
        throws WTException
    {
        try
        {
            // Writes the same PartMaster header element as outputPart, but filled from the product
            // instance, including its serial number.
            final AttributeListImpl atts = new AttributeListImpl();
            atts.addAttribute(DISPLAY_NAME, CDATA,
                productInstance.getDisplayIdentifier().
                    getLocalizedMessage(myLocale));
            atts.addAttribute(SERIAL_NUMBER, CDATA, productInstance.getSerialNumber());
            atts.addAttribute(NAME, CDATA, productInstance.getProductName());
            atts.addAttribute(NUMBER, CDATA, productInstance.getProductNumber());
            atts.addAttribute(OID, CDATA,
                new ReferenceFactory().getReferenceString(productInstance)
            );
            myDocumentHandler.startElement(PART_MASTER, atts);
            myDocumentHandler.endElement(PART_MASTER);
            // Resets the level counter just as outputPart does, so a navigation after this header
            // starts with no open Part.
            previousLevel = noPreviousLevel;
        }
        catch (SAXException sax)
        {
            throw new WTException(sax);
        }
    }

    /**
     * Method called when a product instance is output.
     *
     *  <Part DisplayName="Display Name" Name="Name" Number="Number"
                Version="A" Iteration="6" OID="XYZ">
     */
    public void startProductInstance(WTProductInstance2 productInstance)
        throws WTException
    {
        try {
            // Casts the display identity to IteratedDisplayIdentity to get the iteration label; a
            // different identity type causes a ClassCastException that the catch-all below wraps.
            final String iterationDisplay = ((IteratedDisplayIdentity)
                IdentityFactory.getDisplayIdentity(productInstance))
                    .getIterationDisplayIdentity().getDisplayIdentifier()
                    .getLocalizedMessage(myLocale);

            final String masterDisplay =
                ((WTProductInstanceMaster) productInstance.getMaster()).
                    getDisplayIdentifier().getLocalizedMessage(myLocale);

            // DisplayName joins the instance master's display identifier and the iteration label
            // with a space.
            final String partDisplay = masterDisplay + " " + iterationDisplay;

            final AttributeListImpl atts = new AttributeListImpl();
            atts.addAttribute(DISPLAY_NAME, CDATA, partDisplay);
            atts.addAttribute(NAME, CDATA, productInstance.getProductName());
            atts.addAttribute(NUMBER, CDATA, productInstance.getProductNumber());
            atts.addAttribute(SERIAL_NUMBER, CDATA, productInstance.getSerialNumber());
            atts.addAttribute(VERSION, CDATA,
                    productInstance.getVersionIdentifier().getValue());
            atts.addAttribute(ITERATION, CDATA,
                    productInstance.getIterationIdentifier().getValue());

            // Each of the three incorporation dates is written as "---" when unset, so all three
            // attributes are always present.
            final String plannedDate =
                (productInstance.getPlannedIncorporation() == null)
                    ? "---"
                    : WTStandardDateFormat.format(
                        productInstance.getPlannedIncorporation(), myLocale);
            atts.addAttribute(PLANNED_DATE, CDATA, plannedDate);

            final String incorporatedDate =
                (productInstance.getIncorporated() == null)
                    ? "---"
                    : WTStandardDateFormat.format(
                        productInstance.getIncorporated(), myLocale);
            atts.addAttribute(INCORPORATED_DATE, CDATA, incorporatedDate);

            final String unincorporatedDate =
                (productInstance.getUnIncorporated() == null)
                    ? "---"
                    : WTStandardDateFormat.format(
                        productInstance.getUnIncorporated(), myLocale);

            atts.addAttribute(UNINCORPORATED_DATE, CDATA, unincorporatedDate);

            atts.addAttribute(OID, CDATA,
                        new ReferenceFactory().getReferenceString(productInstance));
            // Opens a Part element that stays open; endProductInstance must be called to close it,
            // and previousLevel is not changed here.
            myDocumentHandler.startElement(PART, atts);
        }
        catch (SAXException sax)
        {
            throw new WTException(sax);
        }
        catch (Exception e)
        {
            throw new WTException(e);
        }
    }

    /**
     *   Closes the Part element opened for a product instance.
     */
    public void endProductInstance() throws WTException
    {
        try
        {
            // Closes one Part element without checking what is open, so it should pair with an
            // earlier startProductInstance.
            myDocumentHandler.endElement(PART);
        }
        catch (SAXException sax)
        {
            throw new WTException(sax);
        }
        catch (Exception e)
        {
            throw new WTException(e);
        }
    }

    public void outputConfigSpec(
        SerialNumberedConfiguredInstanceConfigSpec spec)
            throws WTException
    {
        // As in the other overload, a failed bundle lookup is not wrapped in a WTException.
        ResourceBundle bundle =
            ResourceBundle.getBundle(RESOURCE, myLocale);
        try {
            final DateFormat dateFormat =
                DateFormat.getDateInstance(DateFormat.LONG, myLocale);
            final AttributeListImpl atts = new AttributeListImpl();
            atts.addAttribute(TYPE, CDATA, spec.getClass().getName());
            if (spec.getDate() != null)
            {
                // DisplayName is the raw flag text, ": " and the date's default toString, so it is
                // not localized, unlike IncorporationDate.
                atts.addAttribute(DISPLAY_NAME, CDATA, (new Boolean(
                    spec.isPlanningDate())).toString() + ": "
                    + spec.getDate().toString());
                // When the spec has no date, both DisplayName and IncorporationDate are left out
                // and only Type and IsPlanningDate remain.
                atts.addAttribute(INCORPORATION_DATE, CDATA,
                    dateFormat.format(spec.getDate()));
            }

            // IsPlanningDate is always written; the flag picks which of two bundle strings it
            // holds.
            if (spec.isPlanningDate())
            {
                atts.addAttribute(IS_PLANNING_DATE, CDATA,
                    bundle.getString("76"));
            }
            else
            {
                atts.addAttribute(IS_PLANNING_DATE, CDATA,
                    bundle.getString("77"));
            }
            // Like the other overload, this writes an empty ConfigSpec element with no children.
            myDocumentHandler.startElement(CONFIG_SPEC, atts);
            myDocumentHandler.endElement(CONFIG_SPEC);
        }
        catch (SAXException sax)
        {
            throw new WTException(sax);
        }
    }

}
