package wt.part;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import wt.configuration.BaselineConfigurationOverride;
import wt.configuration.ConfigurationHelper;
import wt.configuration.ConfigurationServerHelper;
import wt.configuration.ConfigurationService;
import wt.configuration.SerialNumberMapping;
import wt.configuration.StandardConfigurationService;
import wt.doc.WTDocument;
import wt.doc.WTDocumentMaster;
import wt.fc.IdentityHelper;
import wt.fc.ObjectVector;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.navigation.NavigationUnit;
import wt.occurrence.OccurrenceHelper;
import wt.occurrence.PathOccurrence;
import wt.occurrence.PathOccurrenceContext;
import wt.occurrence.PathOccurrenceData;
import wt.org.WTOrganization;
import wt.org.WTPrincipalReference;
import wt.pom.Transaction;
import wt.pom.UniquenessException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.ManagerServiceFactory;
import wt.services.StandardManager;
import wt.services.applicationcontext.ApplicationContextChild;
import wt.services.applicationcontext.ApplicationContextServices;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.vc.VersionControlHelper;
import wt.vc.config.ConfigSpec;
import wt.vc.sessioniteration.SessionIterationHelper;

/**
   This class provides Part Service server methods.
*/
public class StandardWTPartService extends StandardManager
   implements WTPartService, ApplicationContextChild, Serializable {

   /**
	  Creates a basic configuration for producing the specified
	  WTPart.
	  @param spec The part whose master the configuration is created for.
	  @param partName The name for the configuration.
	  @param partDescription The description for the configuration.
	  @param configSpecs The config specs used to populate the basic configuration.
	  @return The basic configuration.
	  @exception wt.util.WTException
	  @see BaselineConfigurationOverride
	  @see SerialNumberMapping
	 */
	@Override
	public <T extends ConfigSpec> WTProductConfiguration littleBasic(WTPart spec,
								  String partName, 
						String partDescription,
						  List<T> configSpecs)
		throws WTException {
		// Only the master of spec is used, both here and when storing below. The part iteration
		// passed in serves only to supply that master.
		WTProductConfiguration c = WTProductConfiguration.newWTProductConfiguration(spec.getMaster(), partName, partDescription);
		try {
			// Basic is set on the unsaved object, so it is already in place when
			// storeNewConfiguration runs. A veto is rethrown as WTException before any transaction
			// is opened.
			c.setBasic(true);
		} catch (WTPropertyVetoException pve) {
			throw new WTException(pve);
		}
		// Store, checkout, populate and check-in share one transaction. A failure in a later step
		// therefore also undoes the configuration stored by the earlier ones.
		Transaction trx = new Transaction();
		// The flag stays true until commit succeeds. Any exception before that, checked or
		// unchecked, reaches the finally block with the flag still set, and the transaction is
		// rolled back. Every method below that opens a Transaction follows the same pattern.
		boolean localTransaction = true;
		try {
			trx.start();

			//create a new context or basic configuration.
			WTProductConfiguration workingCopy = (WTProductConfiguration) ConfigurationHelper.service.storeNewConfiguration(c, spec.getMaster());

			//checkout the configuration.
			workingCopy = (WTProductConfiguration) SessionIterationHelper.service.createSessionIteration(workingCopy, null, null);

			//populate the basic configuration using the config specs.
			workingCopy = (WTProductConfiguration) ConfigurationHelper.service.populateBasicConfiguration(workingCopy, configSpecs);

			//checkin the configuration.
			workingCopy = (WTProductConfiguration) SessionIterationHelper.service.commitSessionIteration(workingCopy, null);

			//commit the database transaction.
			trx.commit();
			localTransaction = false;
			// The returned configuration is the checked-in iteration, not the stored object or the
			// one passed in.
			return workingCopy;
		} finally {
			if (localTransaction)
				trx.rollback();
		}
	}
    
	/**
	  Creates an override to replace the occurrence with the replacementPart in the indicated configuration.
	  @param configuration The configuration in which to contain the override.
	  @param occurrence The path occurrence for which to create the override.
	  @param replacementPart The replacement part for the override.
	  @return The BaselineConfigurationOverride created. 
	  @exception wt.util.WTException
	  @see BaselineConfigurationOverride
	  @see SerialNumberMapping
	*/
	@Override
	public BaselineConfigurationOverride littleOver(WTProductConfiguration configuration, PathOccurrence occurrence, WTPart replacementPart )
		throws WTException  {
		BaselineConfigurationOverride override = null;
		WTProductConfiguration workingConfig = null;
		Transaction transaction = new Transaction();
		boolean localTransaction = true;
		try {
			// addOverride works on the checked-out copy. After check-in, the override's context is
			// replaced by the iteration that commitSessionIteration returns, so the caller gets an
			// override whose context is the committed configuration.
			transaction.start();
			//checkout the configuration.
			workingConfig = (WTProductConfiguration) SessionIterationHelper.service.createSessionIteration(configuration, null, null);
			//create the override.
			override = ConfigurationHelper.service.addOverride(workingConfig, occurrence , replacementPart);
			//checkin the configuration
			override.setContext((WTProductConfiguration) SessionIterationHelper.service.commitSessionIteration((WTProductConfiguration) override.getContext(), null));
			//commit the database transaction.
			transaction.commit();
			localTransaction = false;
		} catch (WTPropertyVetoException pve) {
			throw new WTException(pve);
		} finally {
			if (localTransaction ) {
				transaction.rollback();
			}
		}
		// This line is reached only after commit, because every failure leaves the method by an
		// exception.
		return override;
	}

    /**
     * Replaces the existing override replacement part in the indicated configuration.
     * @param override The existing override to be replaced.
     * @param replacementPart The new replacement part .
     * @return The BaselineConfigurationOverride with the new replacement part.
     * @exception wt.util.WTException
     * @see BaselineConfigurationOverride
     * @see SerialNumberMapping
     */
	@Override
	public BaselineConfigurationOverride littleReover(BaselineConfigurationOverride override, WTPart replacementPart)
		throws WTException  {
		WTProductConfiguration workingConfig = null;
		BaselineConfigurationOverride workingOverride = null;
		Transaction transaction = new Transaction();
		boolean localTransaction = true;
		try {
			// The override passed in may carry an outdated context, so the context is read again
			// before checkout. Checking out the stale object would start from an old iteration.
			transaction.start();
			//refresh the good (non stale) context versionified object
			WTProductConfiguration context = (WTProductConfiguration)refreshPathOccurrenceContextVersion(override.getContext());
			//checkout the configuration.
			workingConfig = (WTProductConfiguration) SessionIterationHelper.service.createSessionIteration(context, null, null);
			// After checkout, the override is looked up again against the working copy. This makes
			// replaceVersionForOverride edit data belonging to the checked-out iteration rather
			// than the caller's copy.
			workingOverride = (BaselineConfigurationOverride) refreshPathOccurrenceData(workingConfig,override);
			//replace the version for the override.
			workingOverride = ConfigurationHelper.service.replaceVersionForOverride(workingOverride, replacementPart);
			//checkin the configuration
			workingOverride.setContext((WTProductConfiguration) SessionIterationHelper.service.commitSessionIteration((WTProductConfiguration) workingOverride.getContext(), null));
			//commit the database transaction.
			transaction.commit();
			localTransaction = false;
		} catch (WTPropertyVetoException pve) {
			throw new WTException(pve);
		} finally {
			if (localTransaction ) {
				transaction.rollback();
			}
		}
		// The returned override's context is the checked-in configuration set just above.
		return workingOverride;
	}

    /**
     * Removes the indicated BaselineConfigurationOverride from the indicated
     * configuration.
     * @param configuration The providing configuration for the indicated
     * override.
     * @param override The BaselineConfigurationOverride to be removed.
     * @return The updated configuration.
     * @exception wt.util.WTException
     * @see BaselineConfigurationOverride
     * @see SerialNumberMapping
     */
	@Override
	public WTProductConfiguration littleRemover(WTProductConfiguration configuration, BaselineConfigurationOverride override)
		throws WTException {
		WTProductConfiguration workingConfig = null;
		Transaction transaction = new Transaction();
		boolean localTransaction = true;
		try {
			// The configuration passed in is checked out as given. Only the override is re-read
			// against the working copy before it is removed.
			transaction.start();
			//checkout the configuration.
			workingConfig = (WTProductConfiguration) SessionIterationHelper.service.createSessionIteration(configuration, null, null);
			//refresh the good (non stale) override object
			BaselineConfigurationOverride refreshedOverride = (BaselineConfigurationOverride)refreshPathOccurrenceData(workingConfig,override);
			//remove the override from the configuration.
			workingConfig = (WTProductConfiguration) ConfigurationHelper.service.removeOverride(workingConfig, refreshedOverride);
			//checkin the configuration.
			workingConfig = (WTProductConfiguration) SessionIterationHelper.service.commitSessionIteration(workingConfig, null);
			//commit the database transaction.
			transaction.commit();
			localTransaction = false;
		} finally {
			if (localTransaction ) {
				transaction.rollback();
			}
		}
		return workingConfig;
	}

    /**
     * Creates a SerialNumberMapping that maps the indicated
     * occurrence with the indicated instance master in the indicated
     * instance.
     * @param configuration The providing instance for the mapping.
     * @param occurrence The PathOccurrence for the new mapping.
     * @param mappedInstanceMaster The WTProductInstanceMaster to be mapped by the mapping.
     * @return The SerialNumberMapping created.
     * @exception wt.util.WTException
     * @see BaselineConfigurationOverride
     * @see SerialNumberMapping
     */
	@Override
	public SerialNumberMapping littleMap( WTProductInstance2 configuration, 
		PathOccurrence occurrence, 
		WTProductInstanceMaster mappedInstanceMaster )
		throws WTException  {
    		SerialNumberMapping mapping = null;
    		WTProductInstance2 workingConfig = null;
    		Transaction transaction = new Transaction();
    		boolean localTransaction = true;
    		try {
    			// This mirrors littleOver for serial number mappings. The mapping is added to the
    			// working copy, and its context is then reset to the checked-in instance.
    			transaction.start();
    			//checkout the configuration.
    			workingConfig = (WTProductInstance2) SessionIterationHelper.service.createSessionIteration(configuration, null, null);
    			//create the mapping.
    			mapping = ConfigurationHelper.service.addMapping(workingConfig, occurrence , mappedInstanceMaster);
    			//checkin the configuration
    			mapping.setContext((WTProductInstance2) SessionIterationHelper.service.commitSessionIteration((WTProductInstance2) mapping.getContext(), null));
    			//commit the database transaction.
    			transaction.commit();
    			localTransaction = false;
    		} catch (WTPropertyVetoException pve) {
    			throw new WTException(pve);
    		} finally {
    			if (localTransaction ) {
    				transaction.rollback();
    			}
    		}
    		return mapping;
    	}

    /**
     * Replaces the existing instance mapping in the indicated configuration. 
     * @param mapping The existing SerialNumberMapping to be replaced.
     * @param mappedInstanceMaster The WTProductInstanceMaster to be mapped by the new mapping.
     * @return The replaced SerialNumberMapping.
     * @exception wt.util.WTException
     * @see BaselineConfigurationOverride
     * @see SerialNumberMapping
     */
	@Override
	public SerialNumberMapping littleRemap(SerialNumberMapping mapping, WTProductInstanceMaster mappedInstanceMaster)
		throws WTException  {
		WTProductInstance2 workingConfig = null;
		SerialNumberMapping workingMapping = null;
		Transaction transaction = new Transaction();
		boolean localTransaction = true;
		try {
			// The mapping's context is re-read before checkout, and the mapping is re-read against
			// the working copy after it, the same as in littleReover.
			transaction.start();
			//refresh the good (non stale) context versionified object
			WTProductInstance2 context = (WTProductInstance2)refreshPathOccurrenceContextVersion(mapping.getContext());
			//checkout the configuration.
			workingConfig = (WTProductInstance2) SessionIterationHelper.service.createSessionIteration(context, null, null);
			// replaceMapping must receive the mapping that belongs to the checked-out iteration,
			// not the one passed in.
			workingMapping = (SerialNumberMapping) refreshPathOccurrenceData(workingConfig,mapping);
			//replace the mapping.
			workingMapping = ConfigurationHelper.service.replaceMapping(workingMapping, mappedInstanceMaster);
			//checkin the configuration
			workingMapping.setContext( (WTProductInstance2)SessionIterationHelper.service.commitSessionIteration((WTProductInstance2) workingMapping.getContext(), null));
			//commit the database transaction.
			transaction.commit();
			localTransaction = false;
		} catch (WTPropertyVetoException pve) {
			throw new WTException(pve);
		} finally {
			if (localTransaction ) {
				transaction.rollback();
			}
		}
		return workingMapping;

	}

    /**
     * Removes the indicated SerialNumberMapping from the indicated
     * configuration.
     * @param configuration The providing configuration for the indicated
     * mapping.
     * @param mapping The SerialNumberMapping to be removed.
     * @return The updated configuration.
     * @exception wt.util.WTException
     * @see BaselineConfigurationOverride
     * @see SerialNumberMapping
     */
	@Override
	public WTProductInstance2 littleUnmap(WTProductInstance2 configuration, SerialNumberMapping mapping)
		throws WTException {
		WTProductInstance2 workingConfig = null;
		Transaction transaction = new Transaction();
		boolean localTransaction = true;
		try {
			// Checkout happens first so that the mapping can be re-read against the working copy
			// before removeMapping runs.
			transaction.start();
			//checkout the configuration.
			workingConfig = (WTProductInstance2) SessionIterationHelper.service.createSessionIteration(configuration, null, null);
			// refresh the good (non stale) mapping object
			SerialNumberMapping refreshedSerialNumberMapping = (SerialNumberMapping)refreshPathOccurrenceData(workingConfig, mapping);
			//remove the mapping from the configuration.
			workingConfig = (WTProductInstance2) ConfigurationHelper.service.removeMapping(workingConfig, refreshedSerialNumberMapping);
			//checkin the configuration.
			workingConfig = (WTProductInstance2) SessionIterationHelper.service.commitSessionIteration(workingConfig, null);
			//commit the database transaction.
			transaction.commit();
			localTransaction = false;
		} finally {
			if (localTransaction ) {
				transaction.rollback();
			}
		}
		return workingConfig;
	}	

    /**
     * Changes the configuration of the indicated instance to the indicated
     * configuration.
     * @param instance The instance whose configuration is to be changed.
     * @param configuration The configuration for the indicated instance.
     * @return The updated instance.
     * @exception wt.util.WTException
     * @see BaselineConfigurationOverride
     * @see SerialNumberMapping
     */
	@Override
	public WTProductInstance2 littleChange(WTProductInstance2 instance,
		WTProductConfiguration configuration)
		throws WTException  {
		WTProductInstance2 workingConfig = null;
		Transaction transaction = new Transaction();
		boolean localTransaction = true;
		try {
			// Only the instance is checked out. The configuration argument is handed to
			// changeConfiguration as passed.
			transaction.start();
			//checkout the configuration.
			workingConfig = (WTProductInstance2) SessionIterationHelper.service.createSessionIteration(instance, null, null);
			//change the configuration of instance to configuration.
			workingConfig = (WTProductInstance2) ConfigurationHelper.service.changeConfiguration(workingConfig, configuration);
			//checkin the configuration.
			workingConfig = (WTProductInstance2) SessionIterationHelper.service.commitSessionIteration(workingConfig, null);
			//commit the database transaction.
			transaction.commit();
			localTransaction = false;
		} finally {
			if (localTransaction ) {
				transaction.rollback();
			}
		}
		return workingConfig;
	}
    
	/**
	 * Creates an InstanceReplacementRecord (IRR) that replaces the indicated
	 * occurrence in the indicated instance with the indicated
	 * <code>replacementPartMaster</code>.
	 * @param instance The senior instance of the occurrence.
	 * @param occurrence The occurrence of the instance for which the
	 * IRR is to be created.
	 * @param replacementPartMaster The replacement part master for the
	 * indicated instance and occurrence.
	 * @return The InstanceReplacementRecord created.
	 * @exception wt.util.WTException
	 * @see BaselineConfigurationOverride
	 * @see SerialNumberMapping
	 */
	@Override
	public InstanceReplacementRecord littleReplace(WTProductInstance2 instance,
		PathOccurrence occurrence,
		WTPartMaster replacementPartMaster)
		throws WTException  {
		InstanceReplacementRecord workingIRR = null;
		WTProductInstance2 instanceWorking = null;
		InstanceReplacementRecord irr = null;
		Transaction transaction = new Transaction();
		boolean localTransaction = true;
		try {
			transaction.start();
			//checkout the instance
			instanceWorking = (WTProductInstance2) SessionIterationHelper.service.createSessionIteration (instance, null, null);
			//create the new IRR
			irr = InstanceReplacementRecord.newInstanceReplacementRecord(instanceWorking, occurrence, replacementPartMaster);
			//modify the instance
			instanceWorking = (WTProductInstance2) PersistenceHelper.manager.modify(instanceWorking);
			//store the IRR.
			workingIRR = (InstanceReplacementRecord) OccurrenceHelper.service.savePathOccurrenceData(irr);
			//set the irr context to the checked-in version of the instance
			workingIRR.setContext((WTProductInstance2) SessionIterationHelper.service.commitSessionIteration((WTProductInstance2) workingIRR.getContext(), null));
			//commit the database transaction.
			transaction.commit();
			localTransaction = false;
		} catch (WTPropertyVetoException pve) {
			throw new WTException(pve);
		} finally {
			if (localTransaction ) {
				transaction.rollback();
			}
		}
		// The returned IRR's context is the checked-in instance, not the working copy.
		return workingIRR;
	}

	/**
	  Removes the InstanceReplacementRecord from the indicated
	  instance.
	  @param instance The providing instance for the IRR.
	  @param irr The InstanceReplacementRecord to remove.
	  @return The updated instance.
	  @exception wt.util.WTException
	  @see BaselineConfigurationOverride
	  @see SerialNumberMapping
	 */
	@Override
	public WTProductInstance2 littleUnreplace(WTProductInstance2 instance,
		InstanceReplacementRecord irr)
		throws WTException  {
		WTProductInstance2 workingInstance = null;
		Transaction transaction = new Transaction();
		boolean localTransaction = true;
		try {
			transaction.start();
			//checkout the instance
			workingInstance = (WTProductInstance2) SessionIterationHelper.service.createSessionIteration (instance, null, null);
			//refresh the IRR so we have a checked out copy.
			InstanceReplacementRecord refreshedIRR = (InstanceReplacementRecord)refreshPathOccurrenceData(workingInstance, irr);
			//sanitize the IRR through the configuration service's non-public
			//sanitizeBranchlessOccurrenceData method before deleting it.
			try{
				// The registered ConfigurationService is cast to StandardConfigurationService. Any
				// other implementation throws ClassCastException, which is not caught here, so the
				// finally block rolls the transaction back.
				StandardConfigurationService configurationService=(StandardConfigurationService)ManagerServiceFactory.getDefault().getManager(ConfigurationService.class);
				// getDeclaredMethod finds only a method declared on StandardConfigurationService
				// itself with exactly one PathOccurrenceData parameter. Inherited methods are not
				// found, and a renamed or re-typed method shows up only at run time as
				// NoSuchMethodException.
				Method method=StandardConfigurationService.class.getDeclaredMethod("sanitizeBranchlessOccurrenceData",new Class[]{PathOccurrenceData.class});
				// The method is not public, so invoke would throw IllegalAccessException without
				// this call.
				method.setAccessible(true);
				// Sanitizing runs before the delete below and is passed the refreshed IRR, not the
				// one from the caller.
				method.invoke(configurationService,new Object[]{refreshedIRR});
				
			}catch(NoSuchMethodException nsm){
				throw new WTException(nsm);
			}catch(IllegalAccessException iae){
				throw new WTException(iae);
			}catch(InvocationTargetException ite){
				// The error raised inside the sanitizing method is the cause of this
				// InvocationTargetException. That puts it two levels below the WTException thrown
				// here.
				throw new WTException(ite);
			}
			//delete the IRR.
			PersistenceHelper.manager.delete(refreshedIRR);
			//modify the instance.
			workingInstance = (WTProductInstance2) PersistenceHelper.manager.modify(workingInstance);
			//checkin the instance.
			workingInstance = (WTProductInstance2) SessionIterationHelper.service.commitSessionIteration(workingInstance, null);
			//commit the database transaction.
			transaction.commit();
			// The instance is saved as modified and checked in only after the IRR has been
			// deleted.
			localTransaction = false;
		} finally {
			if (localTransaction ) {
				transaction.rollback();
			}
		}
		return workingInstance;
	}


	/**
	 * Creates links between the indicated instance and the documents 
	 * in the indicated <code>docs</code> collection. 
	 * A link is created between the instance and each document. 
	 * If <code>useReferenceLinks</code> is true the collection must hold
	 * {@link WTDocumentMaster}s and {@link WTProductInstanceReferenceLink}s
	 * are created. Otherwise the collection must hold {@link WTDocument}s and
	 * {@link WTProductInstanceDescribeLink}s are created.
	 * @param instance The instance for which the links are to be created.
	 * @param docs The collection of documents or document masters.
	 * @param useReferenceLinks If true, create reference links to the
	 * WTDocumentMaster(s) in the indicated <code>docs</code> collection;
	 * otherwise, create describe links to the WTDocument(s) in the
	 * indicated <code>docs</code> collection instead.
	 * @return The indicated instance with the links created.
	 * @exception wt.util.WTException
	 * @see BaselineConfigurationOverride
	 * @see SerialNumberMapping
	 */
	@Override
	public WTProductInstance2 littleCreateDocLinks(WTProductInstance2 instance, WTCollection docs, boolean useReferenceLinks) throws WTException {
        // The element types are checked before any transaction starts. A mixed collection fails
        // with an unchecked WTRuntimeException, and nothing is checked out or stored.
        if (useReferenceLinks) {
            if (!docs.containsOnly(WTDocumentMaster.class)) {
                throw new WTRuntimeException( "WTCollection 'docs' contains non-WTDocumentMaster. " + " Only wt.doc.WTDocumentMaster objects supported when creating reference links.");
            }
        } else {
            if (!docs.containsOnly(WTDocument.class)) {
                throw new WTRuntimeException( "WTCollection 'docs' contains non-WTDocument. " + " Only wt.doc.WTDocument objects supported when creating describe links.");
            }
        }

        WTProductInstance2 workingInstance = null;
        Transaction transaction = new Transaction();
        boolean localTransaction = true;
        try {
            transaction.start();

            // If instance is currently incorporated, register it for validation
            // of modifications or deletions within this transaction.
            if (instance.getIncorporated() != null) {
                // The original instance, not the working copy, is registered, and only when
                // getIncorporated returns a value. Registration happens before checkout.
                ConfigurationServerHelper.putInTxMapForValidateModificationOrDeletion(CollectionsHelper.singletonWTList(instance));
            }

         // checkout the instance
            workingInstance = (WTProductInstance2) SessionIterationHelper.service.createSessionIteration(instance, null, null);

            // in this block create the link objects
            WTCollection links = new WTArrayList(docs.size());

            // if WTDocumentMasters were chosen...
            // create a link between the wt.part.WTProductInstance2 and the wt.doc.WTDocumentMaster
            if (useReferenceLinks) {
                // Every link is built against the checked-out iteration, not the instance passed
                // in.
                Iterator r = docs.persistableIterator();
                while (r.hasNext()) {
                    // The cast relies on the containsOnly check at the top of the method.
                    WTProductInstanceReferenceLink link = WTProductInstanceReferenceLink.newWTProductInstanceReferenceLink(workingInstance, (WTDocumentMaster) r.next());
                    links.add(link);
                }
            } else {
                // since documents were chosen...
                // create a link between the wt.part.WTProductInstance2 and the wt.doc.WTDocument
                Iterator r = docs.persistableIterator();
                while (r.hasNext()) {
                    // The cast relies on the containsOnly check at the top of the method.
                    WTProductInstanceDescribeLink link = WTProductInstanceDescribeLink.newWTProductInstanceDescribeLink(workingInstance, (WTDocument) r.next());
                    links.add(link);
                }
            }

         //store the Links
         PersistenceHelper.manager.save(links);

         //checkin the instance
         workingInstance = (WTProductInstance2) SessionIterationHelper.service.commitSessionIteration(workingInstance, null);

         //commit the database transaction.
         transaction.commit();
         // The links are saved in a single call after all of them are built. If building any link
         // fails, none is stored.
         localTransaction = false;
     } finally {
         if (localTransaction) {
             transaction.rollback();
         }
     }
     // The returned instance is the checked-in iteration, not the argument.
     return workingInstance;
}

	/**
	 * Deletes links between the indicated instance and the documents in the
	 * indicated <code>docs</code> collection. If <code>useReferenceLinks</code>
	 * is true the collection must hold {@link WTDocumentMaster}s and
	 * {@link WTProductInstanceReferenceLink}s are deleted. Otherwise the
	 * collection must hold {@link WTDocument}s and
	 * {@link WTProductInstanceDescribeLink}s are deleted.
	 * @param instance The instance for which the links are to be deleted.
	 * @param docs The collection of documents or document masters.
	 * @param useReferenceLinks If true, delete reference links to the
	 * WTDocumentMaster(s) in the indicated <code>docs</code> collection; 
	 * otherwise, delete describe links to the WTDocument(s) in the indicated 
	 * <code>docs</code> collection instead.
	 * @return The indicated instance with the links deleted.
	 * @exception wt.util.WTException
	 * @see BaselineConfigurationOverride
	 * @see SerialNumberMapping
	 */
	@Override
	public WTProductInstance2 
	   littleDeleteDocLinks( WTProductInstance2 instance, 
		  WTCollection docs,
		  boolean useReferenceLinks ) throws WTException {
		// As in littleCreateDocLinks, the types are checked before the transaction, and a mismatch
		// throws an unchecked WTRuntimeException.
		if( useReferenceLinks ) {
			// if reference links were chosen...
			if ( !docs.containsOnly( WTDocumentMaster.class ) ) {
				throw new WTRuntimeException( "WTCollection 'docs' contains non-WTDocumentMaster. "
										   + " Only wt.doc.WTDocumentMaster objects supported when deleting reference links." );
			}
		}
		else {
			// if describe links were chosen...
			if ( !docs.containsOnly( WTDocument.class ) ) {
				throw new WTRuntimeException( "WTCollection 'docs' contains non-WTDocument. "
										   + " Only wt.doc.WTDocument objects supported when creating deleting links." );
			}
		}
		WTProductInstance2 workingInstance = null;
		Transaction transaction = new Transaction();
		boolean localTransaction = true;
		try {
			transaction.start();
			
			// If instance is currently incorporated, register it for validation
			// of modifications or deletions within this transaction.
			if (instance.getIncorporated() != null) {
				// The original instance is registered before checkout, and only when it is
				// incorporated.
				ConfigurationServerHelper
								.putInTxMapForValidateModificationOrDeletion(CollectionsHelper
												.singletonWTList(instance));
			}
			
			//checkout the instance
			workingInstance = (WTProductInstance2) SessionIterationHelper.service.createSessionIteration (instance, null, null);
			// in this block fetch the links
			WTSet links = new WTHashSet( docs.size() );
			if( useReferenceLinks ) {
				// if WTDocumentMasters were chosen...
				// fetch the wt.part.WTProductInstance2 - wt.doc.WTDocumentMaster links
				QuerySpec query = new QuerySpec( WTProductInstanceReferenceLink.class );
				// Role A of the link is matched against the working copy's id. The int array index
				// 0 refers to the only class in the query's from clause.
				query.appendWhere( new SearchCondition( WTProductInstanceReferenceLink.class, "roleAObjectRef.key.id", "=", PersistenceHelper.getObjectIdentifier(workingInstance).getId() ), new int[] { 0 }  );
				query.appendAnd();
				// Role B is matched against every id in docs. A document with no link to this
				// instance is simply not found, so it is skipped without error.
				query.appendWhere( new SearchCondition( WTProductInstanceReferenceLink.class, "roleBObjectRef.key.id", docs.toIdArray() ), new int[] { 0 } );

				// Results go into a set, so a link returned more than once is deleted only once.
				QueryResult r = PersistenceServerHelper.manager.query(query);
				while ( r.hasMoreElements() ) links.add(r.nextElement());
			}
			else {
				// since documents were chosen...
				// fetch the wt.part.WTProductInstance2 - wt.doc.WTDocument links
				QuerySpec query = new QuerySpec( WTProductInstanceDescribeLink.class );
				// Role A is the instance and role B the document iteration. This is the same query
				// shape as the reference-link branch.
				query.appendWhere( new SearchCondition( WTProductInstanceDescribeLink.class, "roleAObjectRef.key.id", "=", PersistenceHelper.getObjectIdentifier(workingInstance).getId() ), new int[] { 0 } );
				query.appendAnd();
				query.appendWhere( new SearchCondition( WTProductInstanceDescribeLink.class, "roleBObjectRef.key.id", docs.toIdArray() ), new int[] { 0 } );

				// If none of the documents is linked, the set stays empty. The instance is still
				// checked out and checked in.
				QueryResult r = PersistenceServerHelper.manager.query( query );
				while ( r.hasMoreElements() ) links.add( r.nextElement() );
			}
			// delete the links
			PersistenceHelper.manager.delete(links);

			//checkin the instance
			workingInstance = (WTProductInstance2) SessionIterationHelper.service.commitSessionIteration (workingInstance, null);

			//commit the database transaction.
			transaction.commit();
			localTransaction = false;
		} finally {
			if (localTransaction ) {
				transaction.rollback();
			}
		}
		return workingInstance;
	}
    
    /**
     * Navigates the WTPart structure for the given RTPartPathOccurrence
     * in the provided PathOccurrenceContext.
     * @param p
     * @param occurrenceData
     * @param context
     * @return NavigationUnit[]
     */
    @Override
    public NavigationUnit[] navigatePartStructureWithPathOccurrenceData(
            WTPart p,
            RTPartPathOccurrence occurrenceData,
            PathOccurrenceContext context)
    throws WTException {
       // A new navigator is created on every call, so no state carries over between calls.
       return new PartPathOccurrenceDataNavigator().getNavigationUnits(p,occurrenceData,context);
    }

	/**
	 * Creates a new ad hoc version of the specified
	 * <code>configurationToCopy</code>.
	 * @param configurationToCopy The WTProductConfiguration to copy.
	 * @param versionId The version identifier of the new version.
	 * @return The copy of the configuration specified.
	 */
	@Override
	public WTProductConfiguration copyWTProductConfiguration(WTProductConfiguration configurationToCopy, String versionId) throws WTException {
	    // No transaction is opened here. A property veto from the version service is rethrown as
	    // WTException.
	    try {
	        return (WTProductConfiguration)VersionControlHelper.service.newAdHocStringVersion(configurationToCopy, versionId);
	    } catch (WTPropertyVetoException pve) {
	        throw new WTException(pve);
	    }
	}

	/**
	 * Creates a new copy of the available fields of the specified <code>wt.part.WTProductInstance2</code>.
	 * @param baseInstance base class for copy.
	 * @return The copy of the specified base.
	 * @see #saveWTProductInstance2Copy(WTProductInstance2,WTProductInstance2)
	 */
	@Override
	public WTProductInstance2 copyWTProductInstance2(WTProductInstance2 baseInstance) throws WTException {
		// The delegate is chosen for this service and baseInstance, so the copy logic can depend
		// on the instance. The copy it returns is not stored; saveWTProductInstance2Copy does
		// that.
		ApplicationContextServices ctx = (ApplicationContextServices)getApplicationContext();
		//Create the interface to use the service correctly using this object as the key for the context
		CopyWTProductInstance2Delegate copyDelegate =
			(CopyWTProductInstance2Delegate)ctx.getService(this, baseInstance, "wt.part.CopyWTProductInstance2Delegate", null);
		return copyDelegate.newCopy(baseInstance);
	}

	/**
	 * This takes a newly created copy of an instance and saves in to the database.
	 * It copies all links from the base to the new copy.
	 * @param baseInstance base copy of instance used as a source of links.
	 * @param newInstance new instance created by the <code>copyWTProductInstance2</code> method.
	 * @return The saved copy of the specified base.
	 * @see #copyWTProductInstance2(WTProductInstance2)
	 */
	@Override
	public WTProductInstance2 saveWTProductInstance2Copy(WTProductInstance2 baseInstance, WTProductInstance2 newInstance) throws WTException {
		// Both arguments are checked before the transaction starts. The name of the missing
		// argument is passed as the message parameter.
		if(baseInstance==null){
			Object[] aobj=new Object[]{"baseInstance"};
			throw new WTException("wt.part.partResource", "0",aobj);
		}
		if(newInstance==null){
			Object[] aobj=new Object[]{"newInstance"};
			throw new WTException("wt.part.partResource", "0",aobj);
		}
		Transaction transaction = new Transaction();
		boolean localTransaction=true;
		try {
			transaction.start();
			// newInstance is stored before copyLinks runs, so it already exists when links are
			// attached to it. Storing and link copying commit or roll back together.
			PersistenceHelper.manager.store(newInstance);
			ApplicationContextServices ctx = (ApplicationContextServices)getApplicationContext();
			//Create the interface to use the service correctly using this object as the key for the context
			CopyWTProductInstance2LinksDelegate copyLinks =
				(CopyWTProductInstance2LinksDelegate)ctx.getService(this, baseInstance, "wt.part.CopyWTProductInstance2LinksDelegate", null);
			copyLinks.copyLinks(baseInstance, newInstance);
			transaction.commit();
			localTransaction=false;
		} finally {
			if(localTransaction) {
				transaction.rollback();
			}
		}
		// The returned object is the same newInstance that was passed in, now stored.
		return newInstance;
	}

	/**
	 * Retrieves all the <code>PartUsageLink</code> information associated with 
	 * the specified part to build an Enumeration of PartUsageInfo objects. 
	 * Equivalent to 
	 * retrieveBomInformation(WTPart part, false).
	 * 
	 * @param part The WTPart whose bom is being processed.
	 * @return An Enumeration of PartUsageInfo objects.
	 *
	 */
	@Override
	public Enumeration retrieveBomInformation(WTPart part) throws LineNumberUsageException, WTException {
		// refresh is false here.
		return retrieveBomInformation(part, false);
	}

	/**
	 * Retrieves all the <code>PartUsageLink</code> information associated 
	 * with the specified part and processes any difference between the 
	 * PartUsageInfos of the current part and previous part.
	 * Equivalent to 
	 * retrieveBomDifferences(WTPart currentPart, WTPart previousPart, false).
	 * 
	 * @param currentPart The WTPart whose bom is being processed.
	 * @param previousPart An older version of the currentPart to be compared to.
	 *
	 * @return An array of four Enumerations of PartUsageInfo objects: the added,
	 * deleted, changed and unchanged entries.
	 *
	 */
	@Override
	public Enumeration[] retrieveBomDifferences(WTPart currentPart, WTPart previousPart) throws LineNumberUsageException, WTException {
		return retrieveBomDifferences(currentPart, previousPart, false);
	}

	/**
	 * Retrieves all the <code>PartUsageLink</code> information associated with the
	 * specified part to build an Enumeration of PartUsageInfo objects.
	 * 
	 * @param part The WTPart whose bom is being processed.
	 * @param refresh Passed on when building the PartUsageInfo table.
	 *
	 * @return An Enumeration of PartUsageInfo objects.
	 *
	 */
	@Override
	public Enumeration retrieveBomInformation(WTPart part, boolean refresh) throws LineNumberUsageException, WTException {
		//if part param is null throw exception
		if(part==null){
			Object[] aobj=new Object[]{"part"};
			throw new WTException("wt.part.partResource", "0",aobj);
		}

		// Every entry is processed as an addition, so the whole BOM is reported as new. The
		// returned enumeration walks the same table whose entries were just processed.
		Hashtable current = PartUsageInfo.buildHashtable(part, refresh);

		for (Enumeration e = current.elements(); e.hasMoreElements();) {
			((PartUsageInfo) e.nextElement()).processForAdd();
		}
		return current.elements();
	}

	/**
	 * Retrieves all the PartUsageLink's information associated with the
	 * specified part and processes any difference between the PartUsageInfos
	 * of the current part and previous part.
	 * 
	 * @param currentPart The WTPart whose bom is being processed.
	 * @param previousPart An older version of the currentPart to be compared 
	 * to.
	 * @param refresh Passed on when building the PartUsageInfo tables.
	 *
	 * @return An array of four Enumerations of PartUsageInfo objects: the added
	 * (including replaced), deleted, changed and unchanged entries.
	 *
	 */
	@Override
	public Enumeration[] retrieveBomDifferences(WTPart currentPart, WTPart previousPart, boolean refresh) 
		throws LineNumberUsageException, WTException {
		//if part param is null throw exception
		if(currentPart==null){
			Object[] aobj=new Object[]{"currentPart"};
			throw new WTException("wt.part.partResource", "0",aobj);
		}
		if(previousPart==null){
			Object[] aobj=new Object[]{"previousPart"};
			throw new WTException("wt.part.partResource", "0",aobj);
		}
		// Both tables are keyed by PartUsageInfo.getKey(). The previous table is built with an
		// extra false argument that the current table does not get.
		Hashtable current = PartUsageInfo.buildHashtable(currentPart, refresh);
		Hashtable previous = PartUsageInfo.buildHashtable(previousPart, refresh, false);

		ObjectVector add = new ObjectVector();
		ObjectVector delete = new ObjectVector();
		ObjectVector change = new ObjectVector();
		ObjectVector unchange = new ObjectVector();


		// Current keys 10, 20, 30 against previous keys 10, 20, 40 give these results. 10 with the
		// same master and no difference is unchanged. 20 with another master goes to add, and its
		// old entry to delete. 30 is added and 40 deleted. Add holds 20 and 30, delete holds 20
		// and 40, change is empty, and unchanged holds 10.
		for(Enumeration e = current.elements(); e.hasMoreElements();) {
			PartUsageInfo currentInfo = (PartUsageInfo) e.nextElement();
			Object key = currentInfo.getKey();
			PartUsageInfo previousInfo = (PartUsageInfo) previous.get(key);

			if (previousInfo == null) {
				//add it 
				currentInfo.processForAdd();
				// The key is absent from previous, so the entry is purely new.
				add.addElement(currentInfo);
			} else {
				//if partMasters don't match, the previous entry stays to be deleted
				if(!currentInfo.hasSamePartMaster(previousInfo)){
					//add it 
					currentInfo.processForReplace();
					// The key stays in previous, so a replaced line also appears among the
					// deletions as its old entry.
					add.addElement(currentInfo);
				}
				else {
					if (currentInfo.isDifferent(previousInfo)) {
						currentInfo.processForChange();
						change.addElement(currentInfo);
					} else {
						currentInfo.processForNoChange();
						unchange.addElement(currentInfo);
					}
					// Removing only the matched keys leaves previous holding deleted and replaced
					// entries for the loop below. The loop walks current, so removing from
					// previous does not disturb it.
					previous.remove(key);
				}
			}
		}

		// What remains here either has no key in current or had a different part master.
		for(Enumeration e = previous.elements(); e.hasMoreElements();) {
			PartUsageInfo previousInfo = (PartUsageInfo) e.nextElement();
			previousInfo.processForDelete();
			delete.addElement(previousInfo);
		}

		// The indexes are fixed: 0 is added (including replaced), 1 deleted, 2 changed and 3
		// unchanged. Order inside each group follows Hashtable enumeration and is not sorted.
		Enumeration[] result= new Enumeration[4];
		result[0]=add.elements();
		result[1]=delete.elements();
		result[2]=change.elements();
		result[3]=unchange.elements();    
		
		return result;
	}
    
	/**
	 * A null newName, newNum or newOrg keeps the current value, and a value equal to the current
	 * one is ignored. Returns null when nothing changes; otherwise returns the master from
	 * changeIdentity.
	 */
	@Override
	public WTPartMaster changeWTPartMasterIdentity(WTPartMaster masterPart, String newName, String newNum, WTOrganization newOrg)
	throws WTException, WTPropertyVetoException, UniquenessException {
		// old values to compare against
		String partNum = (String)masterPart.getNumber();
		String partName = (String)masterPart.getName();
		// Organizations are compared by name only. A new organization with the current name, or
		// with a null name, is not applied.
		String partOrg = (String)masterPart.getOrganization().getName();
		WTPartMaster newPartMaster = null;
		boolean changeMaster = false;

		try {
			WTPartMasterIdentity partIden =
				(WTPartMasterIdentity)masterPart.getIdentificationObject();

			// make changes to part identity object
			if ( (newNum!=null) && (!partNum.equals(newNum)) ) {
				partIden.setNumber(newNum);
				changeMaster = true;
			}
			if ( (newName!=null) && (!partName.equals(newName)) ) {
				partIden.setName(newName);
				changeMaster = true;
			}
			WTPrincipalReference principalRef = null;
			if (newOrg!=null) {
				String orgName = newOrg.getName();
				if (orgName != null) {
					if (!partOrg.equals(orgName)) {
						principalRef = WTPrincipalReference.newWTPrincipalReference(newOrg);
						partIden.setOrganizationReference(principalRef);
						changeMaster = true;
					}
				}
			}

			// also call change service
			if (changeMaster == true) {
				// All changed fields go through one changeIdentity call, so they are applied
				// together or not at all.
				newPartMaster = (WTPartMaster)IdentityHelper.service.changeIdentity(masterPart,partIden);
			}
		}
		catch(WTPropertyVetoException e) {
			// The veto is printed to standard output and rethrown unchanged.
			System.out.println("Error WTPropertyVetoException: changeWTPartMasterIdentity");
			e.printStackTrace();
			throw e;
		}
		catch(UniquenessException ue) {
			// unique naming identity error
			System.out.println("Error UniquenessException: New identity is not unique");
			ue.printStackTrace();
			// The uniqueness failure is printed and rethrown unchanged, so callers can still catch
			// it by its own type.
			throw ue;
		}
		catch(WTException we) {
			// Any other WTException is rethrown without logging.
			throw we;
		}

		return newPartMaster;
	}
    
    
}// end class StandardWTPartService
