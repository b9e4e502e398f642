/*
 * Sets the record-actual-dates bit in the stored configuration of a project's plan, its project
 * nodes and its enabled project deliverables. It works on the projects named by numeric oid on the
 * command line, or on every Project2 with -all. Each project is passed through fixProjectWrapper
 * to fixProject on the method server, which makes all updates for that project in one transaction.
 * Failures are collected and reported by finish, which then exits the JVM.
 */
package wt.projmgmt.util;

import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Vector;

import wt.fc.PagingQueryResult;
import wt.fc.PagingSessionHelper;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.method.RemoteAccess;
import wt.method.RemoteMethodServer;
import wt.pom.Transaction;
import wt.projmgmt.admin.Project2;
import wt.projmgmt.execution.ExecutionConfiguration;
import wt.projmgmt.execution.ExecutionObject;
import wt.projmgmt.execution.ProjExecHelper;
import wt.projmgmt.execution.ProjectNode;
import wt.projmgmt.execution.ProjectPlan;
import wt.projmgmt.resource.Deliverable;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;

/**
 * Implementing RemoteAccess makes the static fixProject a valid target for the by-name invoke in
 * fixProjectWrapper.
 */
public class FixRecordActualDateFlag implements RemoteAccess {

    /**
     * Rows requested per paging call in fixAllProjects.
     */
    private static final int DEFAULT_PAGE_SIZE = 5000;

    // Sets the record-actual-dates bit in the object's configuration and saves the object if it changed.
    public static void fixConfiguration(ExecutionObject pn) throws Exception {
        // The configuration is handled as a long bit set; the original value is kept so the result
        // can be compared with it before saving.
        long originalConfig = pn.getConfiguration().longValue();
        long newConfig = originalConfig; 
        verbosePrint("    configuration was: "+originalConfig);
//      flag for recording actual dates
       newConfig = newConfig | 0x800000000000L;
        verbosePrint("    configuration  is: "+newConfig);
       // A save happens only when that bit was clear. An object that already has it is left alone,
       // so running the tool again saves nothing new for it.
       if(newConfig != originalConfig ) {
          verbosePrint("  Saving ["+pn+"]");
          pn.setConfiguration( new ExecutionConfiguration( newConfig));
          // save returns the persisted object; it is assigned only to the local parameter, so
          // callers keep their own reference.
          pn = (ExecutionObject) PersistenceHelper.manager.save( pn ); 
       }

    }




    /**
     * Finds deliverables that are enabled, are flagged as project deliverables, and whose plan
     * reference key equals the given plan's object identifier; all three conditions must hold.
     */
    static  public     QueryResult getProjectPlanDeliverables (ProjectPlan projectPlan) throws Exception {
         QuerySpec qs = new QuerySpec (Deliverable.class);
         qs.appendWhere( new SearchCondition (Deliverable.class, "enabled", "TRUE"));
         qs.appendAnd();
         qs.appendWhere( new SearchCondition (Deliverable.class, "projectDeliverable", "TRUE"));
         qs.appendAnd();
         qs.appendWhere( new SearchCondition (Deliverable.class, "planReference.key", "=",wt.fc.PersistenceHelper.getObjectIdentifier(projectPlan)));
          return wt.fc.PersistenceHelper.manager.find(qs);
    }
    
    public static void printOidHelp() {
    	System.out.println("I need an oid of a Project2 object This can be found on the URL.\n");
    	System.out.println("For example, if you are on the plan page of the project to fix:");
    	System.out.println("The URL will look something like this: (pardon extra long line)");
    	System.out.println("\nhttp://example.com/Windchill/netmarkets/jsp/project/view_plan.jsp?oid=project%7Ewt.projmgmt.admin.Project2%3A27113&u8=1\n\n");
    	
    	System.out.println("The chunk that we're interested in is the");
    	System.out.println("        \"oid=project%7wt.projmgmt.admin.Project2%3A27113&\" part.\n");
    	System.out.println("The actual oid is the number between the %3A and the &." );
    	System.out.println("In the example above the oid is: 27113\n\n");
    	
    	System.out.println("Thus the command line for the above example would be: ");
    	System.out.println("windchill wt.projmgmt.util.FixRecordActualDateFlag 27113\n\n");
    	
    	System.out.println("You must specify at least one project.");
    	System.out.println("You may specify more than one project.");
    	System.out.println("To specify all projects use the flag \"-all\" as the first and only argument." );
    
    }
    
    /**
     * Always throws after printing, so the caller's following code is skipped and the failure
     * reaches the caller's catch.
     */
    public static void errorOut(int code) throws Exception{
    	System.out.println("There was a failure.\n\n");
    	throw new Exception();
    }
    
    public static void verbosePrint(String s) {
    	System.out.println(s);
    }
    
    /**
     * Never returns. It exits with -4 after listing each failed project's name and object
     * identifier, or with 0 when errors is empty.
     */
    public static void finish(Vector errors) {
    	verbosePrint("All done.\nBe sure to check your MethodServer.log\n\n");
    	
    	if(errors.size() > 0) {
    		System.out.println("There were errors in the following projects:");
    		Enumeration enumItems = errors.elements();
    		while(enumItems.hasMoreElements()) {
    			Project2 toReport = (Project2) enumItems.nextElement();
    			System.out.println(toReport.getName() + "   with oid   " + toReport.getPersistInfo().getObjectIdentifier());
    			
    		}
    		System.exit(-4);
    	}

    	System.exit(0);
    }
    
    /**
     * Invokes fixProject on the default RemoteMethodServer by name. A WTException from fixProject
     * is rethrown as is; other causes and RemoteException are wrapped in a new WTException.
     */
    public static void fixProjectWrapper(Project2 project) throws Exception {
        try {
            Class[] classes = { Project2.class };
            Object[] objs = { project };
            RemoteMethodServer.getDefault().invoke("fixProject", FixRecordActualDateFlag.class.getName(), null, classes, objs);
        } catch (InvocationTargetException ex) {
            Throwable th = ex.getTargetException();
            if (th instanceof WTException)
                throw (WTException) th;
            throw new WTException(th, "Failed to invoke remote method: fixProject");
        } catch (RemoteException ex) {
            throw new WTException(ex, "Failed to invode remote method: fixProject");
        }
    }
    
    /**
     * Without a plan, errorOut throws before the transaction starts. Otherwise the order is the
     * plan, then each project node, then each matching deliverable, all in one transaction.
     */
    public static void fixProject(Project2 project) throws Exception {
    	if (project.getProjectPlan() == null) {
    		System.out.println("The specified Project did not have a plan.\n\n");
    		errorOut(-3);
    	}
    	Transaction tr = new Transaction();
    	tr.start();
    	try {
    		verbosePrint("Beginning to fix project: ["+project.getName()+"]");
    		verbosePrint("  Fixing the project plan. ["+project.getProjectPlan()+"]");
    		fixConfiguration( project.getProjectPlan() );
    		
            //        - get ProjectNodes
            Enumeration enumPNs = ProjExecHelper.service.getProjectNodes(project.getProjectPlan(), null, null);
            while (enumPNs.hasMoreElements()) {
                ProjectNode pn = (ProjectNode) enumPNs.nextElement();
                verbosePrint("  Fixing ProjectNode: ["+pn+"]");
                fixConfiguration( pn );
            }
            
            //        - get Deliverables
            Enumeration enumDelivs = getProjectPlanDeliverables(project.getProjectPlan() );
            while (enumDelivs.hasMoreElements()) {
                Deliverable deliv = (Deliverable) enumDelivs.nextElement();
                verbosePrint("  Fixing Deliverable: ["+deliv+"]");
                fixConfiguration( deliv );
            }
    		verbosePrint("Done fixing project: ["+project.getName()+"]\n\n\n");
    		tr.commit();
    		// Nulling tr after commit stops the finally block from rolling back. Any exception
    		// leaves tr set, so every change for this project is undone and the exception passes
    		// to the caller.
    		tr = null;
    	}finally {
    		if (tr != null) {
    			tr.rollback();
    		}
    	}
    }
    
    /**
     * Never returns to main, because finish exits the JVM.
     */
    public static void fixAllProjects() throws Exception {
    	QuerySpec qs = new QuerySpec(Project2.class);
    	
    	Vector errors = new Vector();
    	Object[] row = null;
    	long qid = 0;
    	int size = 0;
    	PagingQueryResult pqr = null;
    	int offset = -1;
    	int PAGE_SIZE = DEFAULT_PAGE_SIZE;
    	// offset starts at -1 to mark the opening pass and then counts rows handled. With 7000
    	// projects, pages are read at 0 and 5000, and the loop stops when offset reaches 7000.
    	while (offset < size) {
    		if (offset == -1) // first pass opens the paging session
    		{
    			offset = 0;
    			pqr = PagingSessionHelper.openPagingSession(offset, PAGE_SIZE, qs);
    			qid = pqr.getSessionId();
    			size = pqr.getTotalSize();
    		} else {
    			// later passes fetch the page at the current offset from the open session
    			pqr = PagingSessionHelper.fetchPagingSession(offset, PAGE_SIZE, qid);
    		}
    		while (pqr.hasMoreElements()) {
    			row = (Object[]) pqr.nextElement(); // each element is a row array
    			try {
    				// Only Project2 is selected, so each row's first column is the project.
    				fixProjectWrapper((Project2)row[0]);
    			}catch(Exception e) {
    				System.out.println("There was an error trying to fix project: "+((Project2)row[0]).getName());
    				System.out.println("No change was made to the project.");
    				errors.addElement(((Project2)row[0]));
    			}
    			// Incremented for failed rows as well, keeping the fetch offset in step with the
    			// rows read.
    			offset = offset + 1;
    		}
    	}
    	
    	finish(errors);
        
    	
    }
    
    public static void main( String[] args ) throws Exception{
    	
    	verbosePrint("\n\n");
        if ( args.length < 1 ) {
            printOidHelp();
            System.exit(-1);
        }
        
        // -all must be the only argument, with or without literal quotes; finish exits the JVM
        // afterwards, so the oid loop is not reached.
        if (args.length == 1 &&
        	(args[0].equals("-all") 
    		|| args[0].equals("\"-all\""))) {
        			System.out.println("Fixing all projects");
        			fixAllProjects();   
        }
        Vector errors = new Vector();
        for ( int i=0; i<args.length; i++ ) {
            long oid;
        	try {
        		// Each argument is parsed on its own, and a non-numeric one is skipped without
        		// being recorded as an error.
        		oid = Long.parseLong( args[i] );
        	}catch(NumberFormatException e){
            	System.out.println("\""+args[i]+"\" is not a number. Continuing with next argument.");
            	continue;
            }

        	QuerySpec spec = new QuerySpec( Project2.class );

        	spec.appendWhere(  new SearchCondition( Project2.class, "thePersistInfo.theObjectIdentifier.id", "=", new Long(oid) ) );
            
        	QueryResult result= PersistenceHelper.manager.find( spec );
            
            Project2 project = null;
            // If several rows came back, the last one wins; with no rows, project stays null.
            while ( result.hasMoreElements() ) {
                project = (Project2) (result.nextElement());
            } 
        	try {
                // A missing project reaches the catch through errorOut, but it is not added to
                // errors because project is null.
                if(project == null) {
                	System.out.println("Project with oid \""+oid+"\" not found.\n\n");
                	printOidHelp();
                	errorOut(-2);
                }
                
                fixProjectWrapper(project);
            
            }catch(Exception e) {
            	if (project != null) {
            		System.out.println("There was an error trying to fix project: "+project.getName());
            		System.out.println("No change was made to the project.");
            		errors.addElement(project);
            	}
            }
        }
        finish(errors);
    }

}
