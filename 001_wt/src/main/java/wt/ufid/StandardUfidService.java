package wt.ufid;

import wt.fc.PersistenceManagerEvent;
import wt.fc.PersistenceServerHelper;
import wt.pom.Transaction;
import wt.services.ManagerException;
import wt.services.ServiceEventListenerAdapter;
import wt.util.WTException;

/**
 * This is the default implementation of the UfidService.
 *
 */
@SuppressWarnings("serial")
public class StandardUfidService extends CommonUfidService implements wt.ufid.UfidService, java.io.Serializable
{
	/**
	 * The name of the resource bundle for this service class.
	 */
	private static final String RESOURCE = "wt.ufid.ufidResource";

	/**
	 * The name of the service class.
	 */
	private static final String CLASSNAME = StandardUfidService.class.getName();

	/**
	 * The default constructor.  
	 */
	public StandardUfidService()
	{
	}

	/**
	 * @see #CLASSNAME
	 *
	 */
	public String getConceptualClassname()
	{
		return CLASSNAME;
	}



	/**
	 * Registers a pre-store listener that looks for a persistent Repository entry matching the
	 * repository being stored and, if found, copies its persist info to the new object.
	 *
	 */
	protected void performStartupProcess() throws ManagerException
	{

			// This vetoable listener runs before each store; an exception thrown from it reaches
			// the store call.
			getManagerService().addEventListener( 
				new ServiceEventListenerAdapter(getConceptualClassname())
				{
					public void notifyVetoableEvent( Object event )
							throws WTException
						{
							if( ((PersistenceManagerEvent) event).getTarget() instanceof Repository ) {
								Transaction tx = null;
								try {
									tx = new wt.pom.Transaction();
									tx.start();
									Repository repository = (Repository) ((PersistenceManagerEvent) event).getTarget();
									// Locking the Repository class inside the transaction makes
									// concurrent stores wait, so the query below and the store
									// that follows see a consistent table.
									PersistenceServerHelper
											.manager.lock( repository.getClass() );
									Repository storedRepository = 
											FederatableServerHelper.
												queryForRepository(repository);
									if(storedRepository != null) {
										// An entry that already exists gives its persist info to
										// the object being stored, so the unique guid never yields
										// a second entry.
										repository.setPersistInfo(storedRepository.getPersistInfo() );
										System.out.println("STANDARDUFIDSERVICE:  Copying the PersistInfo!!");
									}
									tx.commit();
									System.out.println("STANDARDUFIDSERVICE:  Table locked & transaction committed!!");
									// Clearing tx marks success; any exception before this leaves
									// tx set, and finally rolls back.
									tx = null;
								} finally {
									if( tx != null )
										tx.rollback();
								}
								
							}
						}
				},
				PersistenceManagerEvent.
					generateEventKey("PRE_STORE"));
										
 
 	}
	
 
	public static wt.ufid.StandardUfidService newStandardUfidService() throws WTException
	{
		StandardUfidService instance = new StandardUfidService();
		// initialize is required before use; a plain constructor call skips it.
		instance.initialize();
		return instance;
	}
	

}
