package wt.part;

import com.ptc.core.meta.common.AttributeIdentifier;
import com.ptc.core.meta.common.AttributeTypeIdentifier;
import com.ptc.core.meta.common.AttributeTypeIdentifierSet;
import com.ptc.core.meta.common.TypeInstanceIdentifier;
import com.ptc.core.meta.common.UpdateOperationIdentifier;
import com.ptc.core.meta.container.common.AttributeTypeSummary;
import com.ptc.core.meta.container.common.impl.BasicAttributeContainer;
import com.ptc.core.meta.descriptor.common.AttributeTypeDescriptor;
import com.ptc.core.meta.descriptor.common.DefinitionDescriptorFactory;
import com.ptc.core.meta.server.TypeIdentifierUtility;
import com.ptc.core.meta.type.common.TypeInstance;
import com.ptc.core.meta.type.common.impl.DefaultTypeInstance;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.facade.esi.ESIFacade;
import wt.fc.ObjectReference;
import wt.fc.ObjectToObjectLink;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.ReferenceFactory;
import wt.fc.WTReference;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedMap;
import wt.iba.value.DefaultAttributeContainer;
import wt.iba.value.IBAHolder;
import wt.iba.value.litevalue.AbstractContextualValueDefaultView;
import wt.iba.value.litevalue.AbstractValueView;
import wt.iba.value.service.IBAValueHelper;
import wt.identity.IdentityFactory;
import wt.inf.container.WTContainerRef;
import wt.log4j.LogR;
import wt.occurrence.OccurrenceHelper;
import wt.occurrence.UsesOccurrence;
import wt.occurrence.UsesOccurrenceData;
import wt.services.applicationcontext.ApplicationContextFactory;
import wt.services.applicationcontext.ApplicationContextServices;
import wt.services.applicationcontext.implementation.DefaultServiceProvider;
import wt.type.TypedUtility;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * This class is a Value Object used to wrap <CODE>WTPartUsageLink</CODE>s for
 * <CODE>PartVersion</CODE>s (ultimately, <CODE>WTPart</CODE>s) to make them
 * compliant with the <CODE>PartVersion</CODE> interface. It also provides
 * behavior for managing the metadata and substitute components associated with
 * a <CODE>WTPartUsageLink</CODE>. <BR>
 */
@SuppressWarnings("unchecked")
public class PartUsageInfo {

   /** Resource used by message handlers. */
   private static final String RESOURCE = "wt.part.partResource";

   /** Name of this class. */
   private static final String CLASSNAME = PartUsageInfo.class.getName();

   /** Logger. */
   private static final Logger logger = LogR.getLogger(CLASSNAME);

   private WTPartUsageLink partUsageLink;
   private Enumeration refDesAdditions;
   private Enumeration refDesDeletions;
   private Enumeration substPartsAdditions;
   private Enumeration substPartsDeletions;
   private Enumeration substPartsCommons;

   // instance of Quantity of original link
   private Quantity orgQuantity = null;
   private boolean hasQuantityChanged;

   // instance of FindNumber of original link
   private String orgFindNumber = null;
   private boolean hasFindNumberChanged;

   private boolean hasAllocationTypeChanged;
   
   private Map<WTReference, String> usesOccurenceToExpressionMap = new HashMap<WTReference, String>();
   
   /**
    * List of UsesOccurrences for this PartUsageLink. This is a private list of
    * UsesOccurrences maintained as a working list to facilitate
    * consolidate(PartUsageInfo) operations.
    */
   private Vector refDesItems;

   /**
    * List of substitute parts. This is a private list of WTPartMasters known to
    * be substitutes for this PartUsageLink. This list may be appended during
    * consolidation.
    */
   private Vector substParts;

   /**
    * Map of Soft Attributes corresponding to the PartUsageLink. The map is keyed
    * by attribute label and the value is the soft attribute value (a Set of
    * values for multi-valued attributes).
    */
   private Map softAttributes;

   private WTKeyedMap uoUoData;

   private WTPart part;

   private static final ApplicationContextServices delegateFactory = ApplicationContextFactory.
      getDefaultApplicationContextServices();
   
   private WTPartUsageLink previousPartUsageLink;

   private static final DefinitionDescriptorFactory descriptorFactory
         = (DefinitionDescriptorFactory) DefaultServiceProvider.getService(DefinitionDescriptorFactory.class,
                                                                           "default");
   private static final ReferenceFactory refFactory = new ReferenceFactory();
   
   private String usagesExpression = null;  
	/**
    * Method to get the <CODE>WTPartMaster</CODE> association between this
    * <CODE>WTPartUsageLink</CODE> and a <CODE>PartVersion</CODE>.
    * 
    * @return the partMaster the <CODE>WTPartMaster</CODE>
    */
   public WTPartMaster getPartMaster() {
      return partUsageLink.getUses();
   }

   public WTPart getPart() {
      return part;
   }

   public void setPart(WTPart part) {
      this.part = part;
   }

   /**
    * Method to get the <CODE>LineNumber</CODE> association between this
    * <CODE>WTPartUsageLink</CODE> and a <CODE>PartVersion</CODE>.
    * 
    * @return the lineNumber the <CODE>LineNumber</CODE>
    */
   public LineNumber getLineNumber() {
      return this.partUsageLink.getLineNumber();
   }

   /**
    * Method to get the <CODE>Quantity</CODE> association between this
    * <CODE>WTPartUsageLink</CODE> and a <CODE>PartVersion</CODE>.
    * 
    * @return the quantity the <CODE>Quantity</CODE>
    */
   public Quantity getQuantity() {
      return this.partUsageLink.getQuantity();
   }

   /**
    * Enumeration of RefDes additions to the <CODE>WTPartUsageLink</CODE>.
    * 
    * @see OccurrenceHelper
    */
   public Enumeration getRefDesAdditions() {
      return this.refDesAdditions;
   }

   /**
    * Enumeration of RefDes deletions from the <CODE>WTPartUsageLink</CODE>.
    * 
    * @see OccurrenceHelper
    */
   public Enumeration getRefDesDeletions() {
      return this.refDesDeletions;
   }

   /**
    * The other delta getters return the stored enumeration itself, so once a caller walks it,
    * later calls see it already exhausted.
    */
   public Enumeration getSubstPartsAdditions() {
      Enumeration enumeration = null;
      if (this.substPartsAdditions != null) {
         enumeration = substPartsAdditions;
      }
      return enumeration;
   }

   public Enumeration getSubstPartsDeletions() {
      Enumeration enumeration = null;
      if (this.substPartsDeletions != null) {
         Vector vector = new Vector();
         while (substPartsDeletions.hasMoreElements()) {
            vector.addElement(substPartsDeletions.nextElement());
         }
         this.substPartsDeletions = vector.elements();
         enumeration = vector.elements();
      }
      return enumeration;
   }

   public Enumeration getSubstPartsCommons() {
      return this.substPartsCommons;
   }

   /**
    * Returns the map of soft attribute names to their values.
    */
   public HashMap getsoftAttributes() {
      return (HashMap) this.softAttributes;
   }

   /**
    * Used during lazy iteration case. This method initializes the
    * instance of PartUsageInfo with the passed in WTPartUsageLink instance.
    */
   protected void initialize(WTPartUsageLink partUsageLink) throws WTException {
      initialize(partUsageLink, null, null);
      putSoftAttributes(partUsageLink);
   }

   /**
    * Initializes the instance of PartUsageInfo with the passed in
    * WTPartUsageLink instance, role-B part and soft attributes.
    */
	protected void initialize(WTPartUsageLink partUsageLink, WTPart part,
			Map<String, Object> softAttributes) throws WTException {

		logger.debug("Enter => initialize(WTPartUsageLink, WTPart, Map<String, String>).");

		this.partUsageLink = partUsageLink;
		WTContainerRef containerReference = partUsageLink.getUsedBy().getContainerReference();

		// Set private refDesItems member
		this.refDesItems = partUsageLink.getUsesOccurrenceVector();

		if (this.refDesItems == null) {
			this.refDesItems = new Vector<UsesOccurrence>();
		}

		int size = this.refDesItems.size();
		logger.debug("refDesItems.size(): " + size);

		if (size > 0) {
			// The UsesOccurrences are loaded into a WTArrayList for the
			// occurrence data and expression lookups.
			WTArrayList list = new WTArrayList(this.refDesItems);
			this.uoUoData = OccurrenceHelper.service.getUsesOccurrenceData(list);
			if (part != null) {
				// Expressions for the occurrences are looked up in the role-B part's container
				// when known, otherwise in the using part's container.
				usesOccurenceToExpressionMap.putAll(ESIFacade.getExpression(list, part.getContainerReference()));
			} else if (partUsageLink.getUsedBy() != null) {
				usesOccurenceToExpressionMap.putAll(ESIFacade.getExpression(list, containerReference));
			}
		}
		
		WTCollection collection = new WTArrayList(1);
		collection.add(partUsageLink);
		// The link's own expression is looked up by its object reference; null when none is
		// defined.
		usagesExpression = (String) ESIFacade.getExpression(collection, containerReference).get(
				ObjectReference.newObjectReference(partUsageLink));
		// Set private substParts member
		this.substParts = WTPartHelper.service.getSubstitutesWTPartMasters(partUsageLink)
				.getObjectVectorIfc().getVector();

		if (this.substParts == null) {
			this.substParts = new Vector<WTPartMaster>();
		}
		this.softAttributes = softAttributes;
		if (softAttributes == null) {
			this.softAttributes = new HashMap<String, String>(1);
		}
		setPart(part);

		logger.debug("Exit => initialize(WTPartUsageLink, WTPart, Map<String, String>).");
	}

   /**
    * Consolidates two <CODE>PartUsageInfo</CODE> instances. Merges quantities,
    * UOs and substitutes.
    */
   protected void consolidate(PartUsageInfo info) {

      if (logger.isDebugEnabled()) {
         logger.debug("Usage Link Quantity " + getQuantity().getAmount());
         logger.debug("Info Quantity " + info.getQuantity().getAmount());
      }

      // 1. Consolidating the Quantity
      BigDecimal dec1 = new BigDecimal(getQuantity().getAmount());
      BigDecimal dec2 = new BigDecimal(info.getQuantity().getAmount());
      // Quantities are added as BigDecimal with DECIMAL128 so that, for instance, 0.1 + 0.2 stores
      // 0.3 rather than the double sum 0.30000000000000004; units are not compared and the first
      // link's unit is kept.
      BigDecimal consolidatedDecimal = dec1.add(dec2, MathContext.DECIMAL128);

      double d = consolidatedDecimal.doubleValue();
      if (logger.isDebugEnabled()) {
         logger.debug("Consolidated Quantity " + d);
      }

      // This mutates the Quantity of this info's link in memory; the merged link's quantity is not
      // written back anywhere here.
      getQuantity().setAmount(d);

      // 2. Merge list of UsesOccurrences.
      Vector occurrences = getRefDesItems();
      Enumeration oe = info.getRefDesItems().elements();
      while (oe.hasMoreElements()) {
         occurrences.addElement(oe.nextElement());
      }
      // 3. Merge list of substitutes.
      Vector substVector = this.getSubstParts();
      Enumeration sve = info.getSubstParts().elements();
      while (sve.hasMoreElements()) {
         substVector.addElement(sve.nextElement());
      }
   }

   /**
    * Compares two <CODE>WTPartUsageLink</CODE>s and their corresponding
    * metadata.
    */
   public boolean isDifferent(PartUsageInfo info) {

      logger.debug("Enter => isDifferent().");

      // isDifferent records the compared link as the previous link and, through diffQuantity and
      // diffFindNumber, the original quantity and find number, so those getters are valid only
      // after this call.
      this.previousPartUsageLink = info.getPartUsageLink();

      // Every diff method runs, not just until the first difference, because each one fills its
      // own delta fields and changed flags.
      boolean q = diffQuantity(info);
      boolean r = diffRefDes(info);
      boolean s = diffSubstParts(info);
      boolean a = diffSoftAttributes(info);
      boolean f = diffFindNumber(info);
      boolean g = diffAllocationType(info);
      boolean h = diffExpressions(info);

      if (logger.isDebugEnabled()) {
         logger.debug("q: " + q + " r: " + r + " s: " + s + " a: " + a + " f: " + f + " g: " + g + "h" + h);
      }

      boolean diff = q || r || s || a || f || g || h;

      if (logger.isDebugEnabled()) {
         logger.debug("Returning: " + diff);
      }

      return diff;
   }

   protected WTKeyedMap getUoUoData() {
      return this.uoUoData;
   }

   protected boolean diffUsesOccurrenceIBAs(PartUsageInfo info1, UsesOccurrence uo1, PartUsageInfo info2,
      UsesOccurrence uo2) {

      logger.debug("Enter => diffUsesOccurrenceIBAs(PartUsageInfo, UsesOccurrence, PartUsageInfo, UsesOccurrence).");

      String name1 = uo1.getName();
      logger.debug("name: " + name1);

      String name2 = uo2.getName();

      // Callers pair occurrences by name, so differing names are reported as a difference rather
      // than compared further.
      if (!name1.equals(name2)) {
         logger.error("Input UsesOccurrences are found to have different names. Please investigate.");
         return true;
      }

      WTKeyedMap uoUoDataMap1 = info1.getUoUoData();
      WTKeyedMap uoUoDataMap2 = info2.getUoUoData();

      if (logger.isDebugEnabled()) {
         logger.debug("uoUoData1: " + uoUoDataMap1);
         logger.debug("uoUoData2: " + uoUoDataMap2);
      }

      boolean diff = false;

      if (uoUoDataMap1 == null || uoUoDataMap1.isEmpty()) {
         if (uoUoDataMap2 == null || uoUoDataMap2.isEmpty()) {
            logger.debug("Returning a false, as uoUoData1 and uoUoData2 are either non-existent, or are empty.");
            return false;
         } else {
            logger.debug("Returning a true, as uoUoData1 is non-existent or is empty, but uoUoData2 is not.");
            return true;
         }
      }
      else { // uoUoData1 is non-null as well as non-empty now.
         // Let's check uoUoData2

         if ((uoUoDataMap2 == null) || uoUoDataMap2.isEmpty()) {
            logger.debug("Returning a true, as uoUoData2 is non-existent or is empty, but uoUoData1 is not.");
            return true;
         } else {
            // Let's call some internally private method here
            try {
               diff = diffUsesOccurrenceIBAs(uo1, uoUoDataMap1, uo2, uoUoDataMap2);
            } catch (WTException wte) {
               logger.error("Exception while comparing the input UsesOccurrence IBAs.");
            }

            if (logger.isDebugEnabled()) {
               logger.debug("Returning: " + diff);
            }

            return diff;
         }
      } // End: if (uoUoData1 == null || uoUoData1.isEmpty())
   }
   
   private static boolean diffUsesOccurenceExpression( PartUsageInfo info1, UsesOccurrence uo1, 
					PartUsageInfo info2,UsesOccurrence uo2){
	   
	   logger.debug("Enter => diffUsesOccurenceExpression(PartUsageInfo, UsesOccurrence, PartUsageInfo, UsesOccurrence).");
	   // Without the ESI option integration installed, expressions never count as a difference.
	   if (!ESIFacade.isESIOVIntegrationInstalled()) {
			return false;
	   }
	   boolean diff=false;
	   try {
		   String exp1 = info1.usesOccurenceToExpressionMap.get(ObjectReference.newObjectReference(uo1));
		   String exp2 = info2.usesOccurenceToExpressionMap.get(ObjectReference.newObjectReference(uo2));
	
		   if (exp1 == null && exp2 == null){
			   diff = false;
		   }else if (exp1 == null || !exp1.equals(exp2)){
			   diff = true;
		   }
		} catch (Exception wte) {
			logger.error("Exception while comparing the input UsesOccurrence expressions.", wte);
		}
	   logger.debug("Exit => diffUsesOccurenceExpression(PartUsageInfo, UsesOccurrence, PartUsageInfo, UsesOccurrence) : " + diff);
	   return diff;
   }

   private boolean diffUsesOccurrenceIBAs(UsesOccurrence uo1, WTKeyedMap uoUoDataMap1, UsesOccurrence uo2,
      WTKeyedMap uoUoDataMap2) throws WTException {

      logger.debug("Enter => diffUsesOccurrenceIBAs(UsesOccurrence, WTKeyedMap, UsesOccurrence, WTKeyedMap).");

      WTCollection uoDataColl1 = null;
      if (uoUoDataMap1 != null) {
         uoDataColl1 = (WTCollection) uoUoDataMap1.get(ObjectReference.newObjectReference(uo1));
         if (logger.isDebugEnabled()) {
            logger.debug("uoDataColl1: " + uoDataColl1);
         }
      }

      WTCollection uoDataColl2 = null;
      if (uoUoDataMap2 != null) {
         uoDataColl2 = (WTCollection) uoUoDataMap2.get(ObjectReference.newObjectReference(uo2));

         if (logger.isDebugEnabled()) {
            logger.debug("uoDataColl2: " + uoDataColl2);
         }
      }

      if (uoDataColl1 == null || uoDataColl1.isEmpty()) {
         if (uoDataColl2 == null || uoDataColl2.isEmpty()) {
            logger.debug("Returning a false, as uoDataColl1 and uoDataColl2 are either non-existent, or are empty.");
            return false;
         } else {
            logger.debug("Returning a true, as uoDataColl1 is non-existent or is empty, but uoDataColl2 is not.");
            return true;
         }
      }
      else { // uoDataColl1 is non-null as well as non-empty now.
         // Let's check uoDataColl2

         if ((uoDataColl2 == null) || uoDataColl2.isEmpty()) {
            logger.debug("Returning a true, as uoDataColl2 is non-existent or is empty, but uoDataColl1 is not.");
            return true;
         } else {
            // Determine whether they are really different.
            // If the collections are of different sizes, may as well return true.
            // Otherwise, we iterate on one of the collections and try to find matches
            // in the second collection.
            if (uoDataColl1.size() != uoDataColl2.size()) {
               logger.debug("Returning a true, as uoDataColl1 and uoDataColl2 are of different sizes.");
               return true;
            }

            Collection alreadyRemoved = new ArrayList();
            Iterator iterator1 = uoDataColl1.persistableIterator();
            Map uoData1Attributes = new HashMap();
            Map uoData2Attributes = new HashMap();
            while (iterator1.hasNext()) {
               UsesOccurrenceData uoData1 = (UsesOccurrenceData) iterator1.next();

               if (logger.isDebugEnabled()) {
                  logger.debug("uoData1: " + uoData1);
               }

               boolean foundMatch = false;
               Iterator iterator2 = uoDataColl2.persistableIterator();
               while (iterator2.hasNext()) {
                  UsesOccurrenceData uoData2 = (UsesOccurrenceData) iterator2.next();
                  if (logger.isDebugEnabled()) {
                     logger.debug("uoData2: " + uoData2);
                  }

                  if (alreadyRemoved.contains(uoData2)) {
                     logger.debug("Simply continuing, as uoData2 is an already matched UsesOccurrenceData " + "object.");
                     continue;
                  }

                  // Equal persisted objects match directly; otherwise two data objects match when
                  // their IBA name-to-value maps are identical.
                  if (uoData2.equals(uoData1)) {
                     logger.debug("uoData1 and uoData2 refer to the same object in the database.");
                     alreadyRemoved.add(uoData2);
                     foundMatch = true;
                     break;
                  } else {
                     uoData1Attributes.clear();
                     populateSoftAttributesMap(uoData1, uoData1Attributes);

                     uoData2Attributes.clear();
                     populateSoftAttributesMap(uoData2, uoData2Attributes);

                     if (uoData1Attributes.equals(uoData2Attributes)) {
                        logger.debug("uoData1 and uoData2 have identical IBAs.");
                        alreadyRemoved.add(uoData2);
                        foundMatch = true;
                        break;
                     }
                  }
               } // End: while(iterator2.hasNext())

               if (!foundMatch) {
                  logger.debug("Returning a true, as no matching UsesOccurrenceData " + "was found in uoDataColl2.");
                  return true;
               }
            }
            logger.debug("Returning a false.");
            return false;
         }
      } // End: if (uoDataColl1 == null || uoDataColl1.isEmpty())
   }

   public void processForAdd() {
      setRefDesAdditions();
      setSubstPartsAdditions();
   }

   public void processForReplace() {
      // Re-initialize Deltas for refDes and substParts
      setRefDesAdditions();
      setSubstPartsAdditions();
   }

   public void processForChange() {
      // Currently does nothing.
   }

   public void processForDelete() {
      // Re-initialize Deltas for refDes and substParts
      setRefDesDeletions();
      setSubstPartsDeletions();
   }

   public void processForNoChange() {
      // Re-initialize Deltas for refDes and substParts
      refDesAdditions = null;
      refDesDeletions = null;
      setSubstPartsCommons();
   }

   /**
    * Returns the partUsageLink corresponding to this usage info object
    */
   public WTPartUsageLink getPartUsageLink() {
      return this.partUsageLink;
   }

   /**
    * Method to get the <CODE>find number</CODE> association between this
    * <CODE>WTPartUsageLink</CODE> and a <CODE>PartVersion</CODE>.
    * 
    * @return the <CODE>find number</CODE>
    */
   public String getFindNumber() {
      return this.partUsageLink.getFindNumber();
   }

   /**
    * Method to get the <CODE>allocationtype</CODE> association between this
    * <CODE>WTPartUsageLink</CODE> and a <CODE>PartVersion</CODE>.
    * 
    * @return the op <CODE>allocationtype</CODE>
    */
   public OperationAllocationType getAllocationType() {
      return this.partUsageLink.getAllocationType();
   }

   /**
    * Inforamtion regarding quantity change
    */
   public boolean hasQuantityChanged() {
      return this.hasQuantityChanged;
   }

   /**
    * returns the orignal quantity of the link
    */
   public Quantity getOrgQuantity() {
      return this.orgQuantity;
   }

   /**
    * sets the quantity to null
    */
   protected void clearQuantity() {
      this.partUsageLink.setQuantity(null);
   }

   /**
    * Information regarding find number change
    */
   public boolean hasFindNumberChanged() {
      return this.hasFindNumberChanged;
   }

   /**
    * returns the orignal find number of the link
    */
   public String getOrgFindNumber() {
      return this.orgFindNumber;
   }

   /**
    * sets the find number to null
    */
   protected void clearFindNumber() {
      try {
         this.partUsageLink.setFindNumber(null);
      } catch (WTPropertyVetoException e) {
         // a veto leaves the find number unchanged
      }
   }

   /**
    * information regarding allocationtype of the link
    */
   public boolean hasAllocationTypeChanged() {
      return this.hasAllocationTypeChanged;
   }

   protected Vector getRefDesItems() {
      return refDesItems;
   }

   public Vector getSubstParts() {
      return substParts;
   }

   /**
    * Set RefDes additions. This sets all occurrences from the occurrence vector,
    * assuming all occurrences have been added. It is assumed that an external
    * agent in the consolidation logic has restricted this list of occurrences to
    * be consistent with any plug in behavior.
    */
   protected void setRefDesAdditions() {
      // An empty list is reported as a null enumeration, never an empty one.
      if (refDesItems.size() == 0) {
         refDesAdditions = null;
      } else {
         refDesAdditions = refDesItems.elements();
      }
      refDesDeletions = null;
   }

   /**
    * Set RefDes deletions. This sets all occurrences from the occurrence vector,
    * assuming all occurrences have been deleted. It is assumed that an external
    * agent in the consolidation logic has restricted this list of occurrences to
    * be consistent with any plug in behavior.
    */
   protected void setRefDesDeletions() {
      if (refDesItems.size() == 0) {
         refDesDeletions = null;
      } else {
         refDesDeletions = refDesItems.elements();
      }
      refDesAdditions = null;
   }

   /**
    * Set SubstParts additions. This sets all subst parts from the substParts
    * vector, assuming all substParts have been added. It is assumed that an
    * external agent in the consolidation logic has restricted this list of
    * occurrences to be consistent with any plug in behavior.
    */
   protected void setSubstPartsAdditions() {
      if (substParts.size() == 0) {
         substPartsAdditions = null;
      } else {
         substPartsAdditions = substParts.elements();
      }
      substPartsDeletions = null;
      substPartsCommons = null;
   }

   /**
    * Set SubstParts deletions. This sets all subst parts from the substParts
    * vector, assuming all substParts have been deleted. It is assumed that an
    * external agent in the consolidation logic has restricted this list of
    * occurrences to be consistent with any plug in behavior.
    */
   protected void setSubstPartsDeletions() {
      if (substParts.size() == 0) {
         substPartsDeletions = null;
      } else {
         substPartsDeletions = substParts.elements();
      }
      substPartsAdditions = null;
      substPartsCommons = null;
   }

   /**
    * Set SubstParts commons.
    */
   protected void setSubstPartsCommons() {
      if (substParts.size() == 0) {
         substPartsCommons = null;
      } else {
         substPartsCommons = substParts.elements();
      }
      substPartsAdditions = null;
      substPartsDeletions = null;
   }

   /**
    * Generate a key for this usage info. Line Number if possible; otherwise,
    * generate a key based on the WTPartMaster
    */
   public Object getKey() {
      // Line number is the key when present; otherwise the master identifier, which groups links
      // to the same master.
      if (this.getLineNumber() == null) {
         return PersistenceHelper.getObjectIdentifier(this.getPartMaster());
      } else {
         return getLineNumber();
      }
   }

   /**
    * Test target matches this part master
    */
   public boolean hasSamePartMaster(PartUsageInfo info2) {
      return PersistenceHelper.getObjectIdentifier(this.getPartMaster()).equals(PersistenceHelper
         .getObjectIdentifier(info2.getPartMaster()));
   }

   /**
    * Compare quantities
    */
   protected boolean diffQuantity(PartUsageInfo info2) {
      // Amounts are compared as doubles with ==, so only exactly equal amounts with equal units
      // count as unchanged.
      this.hasQuantityChanged = true;
      this.orgQuantity = info2.getQuantity();
      if ((this.getQuantity().getAmount() == info2.getQuantity().getAmount()) && (this
         .getQuantity().getUnit().equals(info2.getQuantity().getUnit()))) {
         this.hasQuantityChanged = false;
      }

      return hasQuantityChanged;
   }

   protected boolean diffFindNumber(PartUsageInfo info2) {
      this.hasFindNumberChanged = true;
      this.orgFindNumber = info2.getFindNumber();
      if ((this.orgFindNumber != null) && (this.getFindNumber() != null)) {
         // Find numbers are compared ignoring case, so "a1" and "A1" are unchanged; a single null
         // side counts as a change.
         if (this.getFindNumber().equalsIgnoreCase(info2.getFindNumber())) {
            this.hasFindNumberChanged = false;
         }
      } else if ((this.orgFindNumber == null) && (this.getFindNumber() == null)) {
         this.hasFindNumberChanged = false;
         return false;
      }
      return this.hasFindNumberChanged;
   }

   protected boolean diffAllocationType(PartUsageInfo info2) {
      this.hasAllocationTypeChanged = true;
      if ((info2.getAllocationType() != null) && (this.getAllocationType() != null)) {
         if (this.getAllocationType().equals(info2.getAllocationType())) {
            this.hasAllocationTypeChanged = false;
         }
      } else if ((info2.getAllocationType() == null) && (this.getAllocationType() == null)) {
         this.hasAllocationTypeChanged = false;
         return false;
      }
      return this.hasAllocationTypeChanged;
   }

   /**
    * Compare RefDes entries.
    */
   protected boolean diffRefDes(PartUsageInfo info2) {
      logger.debug("Enter => diffRefDes().");

      Hashtable refDesTable1 = new Hashtable();
      Enumeration refDesEnum1 = this.getRefDesItems().elements();
      while (refDesEnum1.hasMoreElements()) {
         UsesOccurrence occurence = (UsesOccurrence) refDesEnum1.nextElement();
         // Occurrences with a null name are left out of both tables and so never show up as
         // additions or deletions.
         if (occurence.getName() != null) {
        	 refDesTable1.put(occurence.getName(), occurence);
         }
      }

      Hashtable refDesTable2 = new Hashtable();
      Enumeration refDesEnum2 = info2.getRefDesItems().elements();
      while (refDesEnum2.hasMoreElements()) {
         UsesOccurrence occurence = (UsesOccurrence) refDesEnum2.nextElement();
         if (occurence.getName() != null) {
            refDesTable2.put(occurence.getName(), occurence);
         }
      }

      // Cancel out items that are the same.
      Enumeration refDesEnum = refDesTable1.keys();

      while (refDesEnum.hasMoreElements()) {
         Object name = refDesEnum.nextElement();

         UsesOccurrence occurrence1 = (UsesOccurrence) refDesTable1.get(name);
         UsesOccurrence occurrence2 = null;
         // Same-named occurrences cancel out only if their expressions and IBAs match too.
         if (((occurrence2 = (UsesOccurrence) refDesTable2.get(name)) != null) && !(diffUsesOccurenceExpression(this, occurrence1, info2, occurrence2)) 
        		 && !(diffUsesOccurrenceIBAs(this, occurrence1, info2, occurrence2))) {
            refDesTable1.remove(name);
            refDesTable2.remove(name);
         }
      }

      refDesAdditions = null;
      refDesDeletions = null;

      boolean diff = false;
      if (refDesTable1.size() > 0) {
         refDesAdditions = refDesTable1.elements();
         diff = true;
      }

      if (refDesTable2.size() > 0) {
         refDesDeletions = refDesTable2.elements();
         diff = true;
      }

      logger.debug("Returning: " + diff);

      return diff;

   }

   /**
    * Compare substitution table. Create a hashtable of substitutes indexed by
    * part number. Remove any non-affected substitutes.
    */
   protected boolean diffSubstParts(PartUsageInfo info2) {
      Hashtable subst1 = new Hashtable();
      Hashtable substCommons = new Hashtable();
      Enumeration substEnum1 = this.getSubstParts().elements();
      while (substEnum1.hasMoreElements()) {
         WTPartMaster partMaster = (WTPartMaster) substEnum1.nextElement();
         // Substitutes are matched by part number only; two masters with the same number count as
         // one, and the later one overwrites the earlier in the table.
         subst1.put(partMaster.getNumber(), partMaster);
      }

      Hashtable subst2 = new Hashtable();
      Enumeration substEnum2 = info2.getSubstParts().elements();
      while (substEnum2.hasMoreElements()) {
         WTPartMaster partMaster = (WTPartMaster) substEnum2.nextElement();
         subst2.put(partMaster.getNumber(), partMaster);
      }

      // Cancel out items that are the same.
      Enumeration substEnum = subst1.keys();
      while (substEnum.hasMoreElements()) {
         Object number = substEnum.nextElement();
         Object otherMaster;
         if ((otherMaster = subst2.get(number)) != null) {
            subst1.remove(number);
            subst2.remove(number);
            // Commons keep the other info's master for each matched number.
            substCommons.put(number, otherMaster);
         }
      }
      substPartsAdditions = null;
      substPartsDeletions = null;
      substPartsCommons = null;

      boolean diff = false;
      if (subst1.size() > 0) {
         substPartsAdditions = subst1.elements();
         diff = true;
      }

      if (subst2.size() > 0) {
         substPartsDeletions = subst2.elements();
         diff = true;
      }

      if (substCommons.size() > 0) {
         substPartsCommons = substCommons.elements();
      }

      return diff;
   }

   /**
    * Compare soft attribute entries...
    */
   protected boolean diffSoftAttributes(PartUsageInfo info2) {
      // Soft attributes are compared with Map.equals, so both key sets and values, including Set
      // values for multi-valued attributes, must match.
      return !(this.softAttributes.equals(info2.softAttributes));
   }

   /**
    * For WTPartUsageLink Soft Attributes, we store the values for the soft
    * attributes of the link in a map keyed by attribute label.
    */
   protected void putSoftAttributes(WTPartUsageLink usageLink) {
      softAttributes = new HashMap();

      // SoftAttributesHelper is looked up reflectively.
      boolean hasSoftAttrs;
      Class parameterTypes[] = new Class[] { String.class };

      AttributeTypeIdentifierSet typeIdentifierSet = null;
      try {
         // SoftAttributesHelper is reached by reflection; any failure is printed and leaves the
         // soft attribute map empty.
         Class actualClass = Class.forName("com.ptc.core.foundation.type.server.impl.SoftAttributesHelper");
         Method hasSoftAttributesMethod = actualClass.getMethod("hasSoftSchemaAttributes", parameterTypes);
         Method getSoftAttributesSetMethod = actualClass.getMethod("getSoftSchemaAttributesSet", parameterTypes);
         hasSoftAttrs = ((Boolean) (hasSoftAttributesMethod.invoke(null,
            new Object[] { "WCTYPE|wt.part.WTPartUsageLink" }))).booleanValue();
         if (hasSoftAttrs) {
            typeIdentifierSet = (AttributeTypeIdentifierSet) (getSoftAttributesSetMethod.invoke(null,
               new Object[] { "WCTYPE|wt.part.WTPartUsageLink" }));
         }
      } catch (Throwable t) {
         t.printStackTrace();
      }

      TypeInstance tInst = null;
      Locale locale = null;
      if ((typeIdentifierSet != null) && (!typeIdentifierSet.isEmpty())) {
         AttributeTypeIdentifier[] attTypeIdArr = new AttributeTypeIdentifier[typeIdentifierSet.size()];
         typeIdentifierSet.toArray(attTypeIdArr);

         // Get SoftAttribute values
         TypeInstanceIdentifier tiid = TypeIdentifierUtility.getTypeInstanceIdentifier(usageLink);
         try {
            tInst = TypedUtility.prepare(tiid, attTypeIdArr, new UpdateOperationIdentifier(), locale, true, true);
         } catch (WTException wte) {
            wte.printStackTrace();
         }

         // If prepare failed, tInst is still null here and this line throws.
         AttributeIdentifier[] aiidArr = tInst.getAttributeIdentifiers();
         BasicAttributeContainer bAC = (BasicAttributeContainer) ((DefaultTypeInstance) tInst).getAttributeContainer();
         try {
            for (int i = 0; i < aiidArr.length; i++) {
               AttributeIdentifier[] individualArr = tInst.getAttributeIdentifiers((AttributeTypeIdentifier) aiidArr[i]
                  .getDefinitionIdentifier());

               AttributeTypeSummary ats = tInst
                  .getAttributeTypeSummary((AttributeTypeIdentifier) aiidArr[i].getDefinitionIdentifier());

               // Populate the local HashMap
               String value = bAC.get(individualArr[0]).toString();
               String name = ats.getLabel();
               if (value == null) {
                  value = "";
               }
               if (name != null) {
                  softAttributes.put(name, value.toString());
               }
            }
         } catch (Throwable t) {
            t.printStackTrace();
         }
      }
   }

   protected void populateSoftAttributesMap(Persistable perst, Map<String, String> attributesMap) {

      logger.debug("Enter => populateSoftAttributesMap().");

      if (perst instanceof IBAHolder) {
         try {
            IBAHolder ibaHolder = (IBAHolder) perst;
            DefaultAttributeContainer defaultAttContainer = (DefaultAttributeContainer) ibaHolder
               .getAttributeContainer();

            if (logger.isDebugEnabled()) {
               logger.debug("attributeContainer: " + defaultAttContainer);
            }

            // A null or dirty attribute container is refreshed before reading values so the
            // comparison uses stored IBA values.
            if (defaultAttContainer == null || defaultAttContainer.isContainerDirty()) {
               // A missing or dirty container is refreshed; no runtime
               // constraints are passed.
               defaultAttContainer = (DefaultAttributeContainer) IBAValueHelper.service
                  .refreshAttributeContainer(ibaHolder, null, null, null).getAttributeContainer();

               if (logger.isDebugEnabled()) {
                  logger.debug("attributeContainer (after a refresh): " + defaultAttContainer);
               }
            }

            AbstractValueView[] avvArr = defaultAttContainer.getAttributeValues();

            if (logger.isDebugEnabled()) {
               logger.debug("valueViews: " + avvArr);
            }

            if (avvArr != null) {
               logger.debug("valueViews.length: " + avvArr.length);

               for (AbstractValueView avv : avvArr) {
                  String defViewName = avv.getDefinition().getName();
                  logger.debug("attribName: " + defViewName);

                  String attribValue = null;
                  // Only contextual default value views contribute; other view kinds are skipped
                  // and do not affect equality.
                  if (avv instanceof AbstractContextualValueDefaultView) {
                     AbstractContextualValueDefaultView contValueDefView = (AbstractContextualValueDefaultView) avv;
                     attribValue = contValueDefView.getValueAsString();
                     logger.debug("Adding " + defViewName + " and " + attribValue + " to softAttributesMap.");
                     attributesMap.put(defViewName, attribValue);
                  } else {
                     logger.debug("Attribute " + defViewName + " not found.");
                  }
                  logger.debug("attribValue: " + attribValue);
               }
            }
         } catch (Exception wte) {
            logger.error("Exception while fetching the UsesOccurrence IBAs");
         }
      }
      logger.debug("Exit => populateSoftAttributesMap().");
   }

	public static Hashtable buildHashtable(WTPart part, boolean ignoreLineNumbers) throws WTException,
         LineNumberUsageException {
      return buildHashtable(part, ignoreLineNumbers, true);
   }

	public static Hashtable buildHashtable(WTPart part, boolean ignoreLineNumbers, boolean checkMixedLineNumber)
         throws WTException, LineNumberUsageException {
      logger.debug("Enter => buildHashtable(WTPart, boolean).");

      // Only the part's uses links are expanded; every role-B entry is null, so each usage info
      // gets no WTPart.
      QueryResult qr = PersistenceServerHelper.manager.expand(part, "uses", WTPartUsageLink.class, false);

		Map<ObjectToObjectLink, Persistable> usageLinkToRoleBMap = new HashMap<ObjectToObjectLink, Persistable>(
				qr.size());
		while (qr.hasMoreElements()) {
			ObjectToObjectLink link = (ObjectToObjectLink) qr.nextElement();
			usageLinkToRoleBMap.put(link, null);
		}

		Hashtable hashtable = buildHashtable(part, usageLinkToRoleBMap, ignoreLineNumbers, checkMixedLineNumber);

      logger.debug("Exit => buildHashtable(WTPart, boolean).");

		return hashtable;
   }

	public static Hashtable buildHashtable(WTPart part,
			Map<ObjectToObjectLink, Persistable> usageLinkToRoleBMap, boolean ignoreLineNumbers)
					throws WTException, LineNumberUsageException {
		return buildHashtable(part, usageLinkToRoleBMap, ignoreLineNumbers, true);
   }

	/**
	 * @param ignoreLineNumbers
	 *            if the values of <code>LineNumber</code>s on links should be
	 *            ignored
	 * @param usageLinkToRoleBMap
	 *            mapping of <code>WTPartUsageLink</code>s to their
	 *            corresponding roleB (may be <code>WTPart</code>s and
	 *            <code>WTDocument</code>s!) - any <code>null</code> value is
	 *            treated as if an entry was missing from the map
	 * @param checkMixedLineNumber
	 *            <code>true</code> if it should be checked if both kinds of
	 *            lines (with and without <code>LineNumber</code>s) are used
	 *            and an exception thrown if this is the case
	 */
	public static Hashtable buildHashtable(WTPart part,
			Map<ObjectToObjectLink, Persistable> usageLinkToRoleBMap, boolean ignoreLineNumbers,
			boolean checkMixedLineNumber) throws WTException, LineNumberUsageException {

		if (logger.isDebugEnabled()) {
			logger.debug("Enter => buildHashtable(WTPart, Map<ObjectToObjectLink, Persistable>, boolean).");
			logger.debug("part: " + IdentityFactory.getDisplayIdentifier(part));
			logger.debug("usageLinkToRoleBMap: " + usageLinkToRoleBMap);
			logger.debug("ignoreLineNumbers: " + ignoreLineNumbers);
		}

		// Only links accepted by getPopulatedOccurrenceableLinks are processed; iteration follows
		// that returned vector, not the map's key set, so the map is used only to look up each
		// link's role-B object.
		Vector links = new Vector(usageLinkToRoleBMap.keySet());
		links = OccurrenceHelper.service.getPopulatedOccurrenceableLinks(links);
		Enumeration enumeration = links.elements();

		AttributeTypeIdentifierSet softAttrSet = getSoftSchemaAttributesSet();

		boolean hasSoftAttrs = ((softAttrSet != null) && (!softAttrSet.isEmpty()));

		if (logger.isDebugEnabled()) {
			logger.debug("hasSoftAttributes: " + hasSoftAttrs);
			logger.debug("v: " + links);
			logger.debug("softAttrSet: " + softAttrSet);
		}

		Map softAttributesMap = null;
		if ((links != null) && (!links.isEmpty()) && hasSoftAttrs) {
			softAttributesMap = getSoftAttributes(links, softAttrSet);
		}

		Hashtable table = new Hashtable();
		boolean hasLinesNr = false;
		boolean hasNoLinesNr = false;

		while (enumeration.hasMoreElements()) {
			WTPartUsageLink usageLink = (WTPartUsageLink) enumeration.nextElement();
			logger.debug("Processing link: " + usageLink);

			Persistable roleBObj = usageLinkToRoleBMap.get(usageLink);

			// With ignoreLineNumbers the line number is cleared on the link object itself before
			// initialize, so getKey falls back to the master identifier and every usage of the
			// same master is consolidated into one entry.
			if (ignoreLineNumbers) {
				try {
					usageLink.setLineNumber(null);
				} catch (WTPropertyVetoException wtpve) {
					throw new WTException(wtpve);
				}
			}

			// Each usage info is obtained from the application context service for
			// "wt.part.PartUsageInfo", so a registered subclass may be returned in place of this
			// class.
			PartUsageInfo usageInfo = (PartUsageInfo) delegateFactory.getService(delegateFactory, "java.lang.Object",
					"wt.part.PartUsageInfo", null);
			WTPart part2 = null;
			// Role-B objects that are not WTParts, such as documents, are passed on as a null
			// part.
			if (roleBObj != null) {
				if (roleBObj instanceof WTPart) {
					part2 = (WTPart) roleBObj;
				}
			}

		    Map softAttrs = null;
		    // softAttributesMap is built only when hasSoftAttrs is true and links is non-empty;
		    // this lookup is guarded by hasSoftAttrs alone, and relies on the key being the link's
		    // OID string as produced by getSoftAttributes.
		    if(hasSoftAttrs) {
		      softAttrs = (Map)softAttributesMap.get(PersistenceHelper.getObjectIdentifier(usageLink).toString());
		    }

			usageInfo.initialize(usageLink, part2, softAttrs);

         // A parent may use either all numbered lines or all unnumbered lines; the first link of
         // the other kind throws when checkMixedLineNumber is set. The check depends on the order
         // links arrive, so the exception fires on whichever kind comes second.
         if (usageInfo.getLineNumber() == null) {
            if (hasLinesNr && checkMixedLineNumber) {
               throw new LineNumberUsageException(RESOURCE, "170",
                  new Object[] { IdentityFactory.getDisplayIdentity(part) });
            }
            hasNoLinesNr = true;
            // we want to consolidate usage links that represent the same part..
            PartUsageInfo piPrev = (PartUsageInfo) table.get(usageInfo.getKey());
            if (piPrev == null) {
               table.put(usageInfo.getKey(), usageInfo);
            } else {
               piPrev.consolidate(usageInfo);
            }
         } else {
            if (hasNoLinesNr && checkMixedLineNumber) {
               throw new LineNumberUsageException(RESOURCE, "170",
                  new Object[] { IdentityFactory.getDisplayIdentity(part) });
            }
            hasLinesNr = true;
            // A numbered link replaces any earlier entry with an equal line number; no merge
            // happens here.
            table.put(usageInfo.getKey(), usageInfo); // line numbers in parent
                                                      // are unique
            // no consolidation necessary
         }
      }

      if (logger.isDebugEnabled()) {
         logger.debug("Exit => buildHashtable(WTPart, Map<ObjectToObjectLink, Persistable>, boolean).");
      }

      return (table);
   }

   /**
    * Return the old value link.
    */
   public WTPartUsageLink getPreviousPartUsageLink() {
      return this.previousPartUsageLink;
   }

   /**
    * Returns <code>true</code> if there's at least one substitute defined.
    */
   public boolean hasSubstitutes() {
      if (substParts == null || substParts.isEmpty()) {
         return false;
      } else {
         return true;
      }
   }

   /**
    * Get the soft attribute identifier set.
    */
	private static AttributeTypeIdentifierSet getSoftSchemaAttributesSet() throws WTException {
      AttributeTypeIdentifierSet set = null;
      try {
         Class<?> softAttrCls = Class.forName("com.ptc.core.foundation.type.server.impl.SoftAttributesHelper");
         set = (AttributeTypeIdentifierSet) softAttrCls.getMethod("getSoftSchemaAttributesSet", new Class[] { String.class }).
            invoke(null,
                   new Object[] { "WCTYPE|wt.part.WTPartUsageLink" });
      } catch (Exception ex) {
         throw new WTException(ex);
      }
      return set;
   }

   /**
    * Get all soft attributes.
	 * 
	 * @return map mapping each <code>WTPartUsageLink</code> (<b>as its OID
	 *         string</b>) to a map mapping an attribute (<b>its display name</b>
	 *         - important if localization is neeeded) to its value(s) (an
	 *         <code>Object</code> if the attribute is single-value or a
	 *         <code>Set</code> otherwise)
	 * @throws WTException
	 *             ...
    */
	private static Map<String, Map<String, Object>> getSoftAttributes(Vector links,
			AttributeTypeIdentifierSet allAttrIds) throws WTException {
		Map<String, Map<String, Object>> result = null;
		if (allAttrIds != null && !allAttrIds.isEmpty()) {
			Map<AttributeTypeIdentifier, String> attrIdToDisplay = new HashMap<AttributeTypeIdentifier, String>(allAttrIds.size());
			AttributeTypeDescriptor attrDescr;
			for (Iterator it = allAttrIds.iterator(); it.hasNext();) {
				AttributeTypeIdentifier attrId = (AttributeTypeIdentifier) it.next();
				attrDescr = (AttributeTypeDescriptor) descriptorFactory.get(attrId, null, null);
				attrIdToDisplay.put(attrId, attrDescr.getFullDisplay());
      }

			AttributeTypeIdentifier[] selectedAttrs = new AttributeTypeIdentifier[allAttrIds.size()];
			attrIdToDisplay.keySet().toArray(selectedAttrs);
			TypeInstance[] tis = TypedUtility.prepare(TypeIdentifierUtility.getTypeInstanceIdentifiers(links.toArray()),
					selectedAttrs, new UpdateOperationIdentifier(), null, false, false);

			result = new HashMap<String, Map<String, Object>>(tis.length);
			for (int i = 0; i < tis.length; i++) {
				TypeInstance ti = tis[i];
				AttributeIdentifier[] attrIds = ti.getAttributeIdentifiers();
		        BasicAttributeContainer bac = (BasicAttributeContainer) ((DefaultTypeInstance) ti)
		           .getAttributeContainer();

		        Map<String, Object> partUsageInfoSoftAttrs = new HashMap<String, Object>(attrIds.length);
		        // for each soft attribute...
		        for (int j = 0; j < attrIds.length; j++) {
		          // toString never returns null, so the empty-string fallback below only documents
		          // intent; a null attribute value throws here instead.
		          String value = bac.get(attrIds[j]).toString();
		          // use an empty string in place of null
		          if (value == null) {
		            value = "";
		          }
					String display = attrIdToDisplay
							.get((AttributeTypeIdentifier) attrIds[j].getDefinitionIdentifier());
					if (display != null) {
						// An attribute seen more than once on a link turns into a Set of its
						// values; a single occurrence stays a plain value.
						if (partUsageInfoSoftAttrs.containsKey(display)) {
							Object valuesForDisplay = partUsageInfoSoftAttrs.get(display);
							if (valuesForDisplay instanceof Set) {
								((HashSet) valuesForDisplay).add(value);
		          } else {
								Set valuesSet = new HashSet();
								valuesSet.add(valuesForDisplay);
								valuesSet.add(value);
								partUsageInfoSoftAttrs.put(display, valuesSet);
		          }
		        } else {
							partUsageInfoSoftAttrs.put(display, value);
		          }
		        }
		        }
				// The result is keyed by the reference string of each type instance, which
				// buildHashtable looks up with the link's object identifier string.
				result.put(refFactory.getReference(ti.getPersistenceIdentifier()).toString(), partUsageInfoSoftAttrs);
		      }
		    }
		return result;
		    }
	
	
	
	public String getUsageExpression() {
		return usagesExpression;
	}

	protected boolean diffExpressions(PartUsageInfo info2) {
		if (logger.isDebugEnabled()) {
			logger.debug("Enter => diffExpressions(PartUsageInfo).");
			logger.debug("info :" + info2);
		}

		if (!ESIFacade.isESIOVIntegrationInstalled()) {
			return false;
		}
		
		boolean diff = false;
		
		try {
			String thisLinkExpresion = getUsageExpression();
			String otherLinkExpression = info2.getUsageExpression();
			if (logger.isDebugEnabled()) {
				logger.debug("This Usage Expression: " + thisLinkExpresion);
				logger.debug("Other Usage Expression: " + otherLinkExpression);
			}
			// Exactly one null expression, or two unequal non-null expressions, counts as a
			// difference.
			if ((thisLinkExpresion != null && otherLinkExpression != null && !thisLinkExpresion
					.equals(otherLinkExpression))
					|| thisLinkExpresion != null && otherLinkExpression == null
					|| thisLinkExpresion == null && otherLinkExpression != null) {
				diff = true;
			}
		} catch (Exception wte) {
			logger.error("Exception while comparing the input Usage expressions.", wte);
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Exit => diffExpressions(PartUsageInfo) : " + diff);
		}
		return diff;
	}

}
