package wt.workflow.definer;

import com.ptc.windchill.annotations.metadata.ColumnProperties;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.PropertyAccessors;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;
import com.ptc.windchill.annotations.metadata.SetAccess;
import com.ptc.windchill.annotations.metadata.TableProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.OutputStreamWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.WTObject;
import wt.log4j.LogR;
import wt.pds.PDSObjectInput;
import wt.pom.Transaction;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTRuntimeException;
import wt.util.WTStringUtilities;
import wt.workflow.WfException;
import wt.workflow.robots.WfSynchType;

/**
 * Instances of this class represent Java expressions associated to transitions, synchronization robots and
 * conditional routers on instances of {@link WfNodeTemplate} subclasses.
 * <p>
 * Expressions are sequences of Java statements.  Those statements can reference the variables of the context signature of the corresponding template, as well as the user event list passed to the methods describing conditional routers and synchronizations.
 * The expressions of a template are generated into one Java class whose static methods are invoked using Java Reflection.
 * </p>
 */
@GenAsPersistable(superClass = WTObject.class, versions = { -8443115568669054217L }, properties = {
		@GeneratedProperty(name = "transition", type = String.class, javaDoc = "Transition or event to which the expressionis associated. This attribute  is null if and only if the expression is associated to a conditional router.", constraints = @PropertyConstraints(required = true)
				, accessors = @PropertyAccessors(setAccess = SetAccess.PROTECTED, setExceptions = {})),

		@GeneratedProperty(name = "templateRef", type = ObjectReference.class, javaDoc = "Reference to the template object which provides the variables used in the expression.  In case of state transitions the is the template of the object subject to state tarnsition; for conditionals, this is the template of the object that precedes the router.",
		constraints = @PropertyConstraints(required = true)
		, accessors = @PropertyAccessors(
				setAccess = SetAccess.PUBLIC
				, setExceptions = {})),

		@GeneratedProperty(name = "exprBody", type = String.class, javaDoc = "Body of the expression.  Consists of a sequence of Java statements separated by semicolon and ending in a semi-colon.  May reference the variables occurring in the context signature of the associated template object.  May also contain references to arbitrary Java classes and methods, as long as: <ul><li> they are fully qualified (with the exception of classes of the java.lang package); <li>they are accessible through the classpath</ul>.",
		constraints = @PropertyConstraints(upperLimit = 4000)
		, accessors = @PropertyAccessors(
				setExceptions = {}
		)),

		@GeneratedProperty(name = "compilationMessage", type = String.class, javaDoc = "Message resulting from the compilation command.  This attribute  is not stored in the database and can't be set externally.  This is a transient attribute.",
		constraints = @PropertyConstraints(upperLimit = 1000)
		, columnProperties = @ColumnProperties(persistent = false), accessors = @PropertyAccessors(
				setAccess = SetAccess.PROTECTED
				, setExceptions = {}
		)),

		@GeneratedProperty(name = "compiled", type = boolean.class, javaDoc = "Records if the expression has been successfully compiled and loaded. This is a transient attribute.",
		columnProperties = @ColumnProperties(persistent = false), accessors = @PropertyAccessors(
				setExceptions = {}
		)),
				},

				tableProperties = @TableProperties(compositeUnique1 = "templateRef.key.id+transition")


)
public  class WfExpression extends _WfExpression {
	/**
	 * Creates a new instance of this class, belonging to the given parent template, laying on the given transition.  Standard creational method.  Returns the newly created object.
	 *
	 * @param template Provides the template reference attribute.
	 * @param transition Provides the transition attribute.
	 * @throws WTException when the consistency check fails.
	 * @see #checkConsistency
	 * @see #initialize
	 */
	public static WfExpression newWfExpression (WfNodeTemplate template, Object transition) throws WTException {
		WfExpression expression = new WfExpression ();
		expression.initialize (template, transition);
		return expression;
	}


	/**
	 * Creates a new instance of this class, belonging to the given parent template, and belonging to a conditional router.  Standard creational method.  Returns the newly created object.
	 * <p>
	 * This method does not check for consistency of the newly generated expression.
	 * </p>
	 *
	 * @param template Provides the template reference attribute.
	 * @see #initialize
	 */
	public static WfExpression newWfExpression (WfNodeTemplate template) throws WTException {
		WfExpression expression = new WfExpression ();
		expression.initialize (template);
		return expression;
	}


	/**
	 * Creates a new expression object based on this object, with the same transition and expression body.
	 *
	 * @param container Container object (parent) to which this expression will belong.
	 */
	public WfExpression copy (WfNodeTemplate container) throws WTException {
		WfExpression result = null;
		// Router copies use the router factory with no consistency call; other copies keep the
		// transition. The body is copied, but compiled state is not.
		if (transition.equals (ROUTER_EXPRESSION))
			result = newWfExpression (container);
		else
			result = newWfExpression ((WfTemplateObject)container, getTransition ());
		result.setExprBody (getExprBody ());
		return result;
	}


	/** Logger for debugging information. */
	private static final Logger logger = LogR.getLogger ("WF_EXEC_EXPR");

	/** Prefix for all class names generated. */
	private static final String CLASS_PREFFIX = "WfExpression";

	/** Prefix for all method names generated. */
	private static final String METHOD_PREFFIX = "execute";

	/** Method name used for routing predicates. */
	private static final String ROUTER_METHOD = "ROUTER";

	/** Name of the result variable in the generated code. */
	private static final String RESULT_VAR_NAME = "result";

	/** Name used to reference the context argument. */
	private static final String CONTEXT_ARG_NAME = "context";

	/** Name used to reference the user events argument. */
	private static final String USER_EVENTS_ARG_NAME = "user_events";

	/** Name used to reference the event argument. */
	private static final String EVENT_ARG_NAME = "event";

    /** Name used to reference the target id argument. */
    private static final String TARGET_ID_ARG_NAME = "target_id";

    /** Name used to reference the event key argument. */
    private static final String EVENT_KEY_ARG_NAME = "event_key";

    /** Maximum size for compile messages. */
	private static final int MESSAGE_SIZE = 2000;

	/** Name of the package where expression files created will belong. */
	private static final String EXPR_PACKAGE;

	/** Directory name where expression files will be stored. */
	private static final String EXPR_FILE_DIR;

	/** Flag for deleting of expression files after compilation and loading or not. */
	private static boolean DELETE_EXPR_FILE;

	/** Counter used to generate unique var names. */
	private static int varNumber = 0;
	
	// Maps a generated class name to its transition-to-method-name map; it is filled during
	// generation and emptied by addStaticBlock.
	private static HashMap templateLevelMap=new HashMap();
	// Must equal the method name emitted by addTransitionMethod.
	private final String transitionMethodName = "getTransitionMethodName";

	static {
		try {
				// When a property is missing, the package defaults to "wt.workflow.expr" and file
				// deletion defaults to true.
				WTProperties properties = WTProperties.getLocalProperties ();
				EXPR_PACKAGE = properties.getProperty ("wt.workflow.definer.exprPackageName", "wt.workflow.expr");
				EXPR_FILE_DIR = properties.getProperty ("wt.workflow.definer.exprFileDir", null);
                DELETE_EXPR_FILE = properties.getProperty("wt.workflow.definer.deleteExpressionFiles", true);

		} catch (Throwable t) {
			// Any failure aborts class initialization, leaving the class unusable.
			logger.error ("Error initializing " + WfExpression.class.getName (), t);
			throw new ExceptionInInitializerError (t);
		}
	}

	/**
	 * Sets the expression body and resets the compiled attribute to false and the compilation message to null.
	 *
	 */
    @Override
    public void setExprBody(String expressionBody) {
        this.exprBody = expressionBody;
        // A new body marks the expression uncompiled and drops the previous compiler message.
        compiled = false;
        compilationMessage = null;
    }


	/**
	 * Generates the name of the class associated to the expression object.
	 *
	 */
	public String getClassName() {
		try {
			// An unsaved template has no key, so the class is named after the current principal,
			// e.g. "WfExpression_" + user name. A saved template with id 4711 gives
			// "WfExpression4711". All expressions of one template share one generated class.
			if (templateRef.getKey() == null) {
				String user = SessionHelper.manager.getPrincipal().getName();
				return CLASS_PREFFIX + "_" + user;
			}
			return CLASS_PREFFIX + ((ObjectIdentifier)templateRef.getKey()).getId();
		} catch (WTException te) { throw new WTRuntimeException("Couldn't get current user name"); }
	}


	/**
	 * Generates the name of the Java file associated to the expression object.  The base directory where the expression files will be created is defined in the properties file.
	 *
	 */
	public String getFileName () {
		return EXPR_FILE_DIR + File.separator + getClassName () + ".java";
	}


	/**
	 * Issues the compilation command on the system, loads the resulting class and stores the messages generated by the operation (if any) in the compilationMessage attribute.
	 * <p>
	 * The messages generated by the command are read from the process's error stream.
	 * </p><p>
	 * Method compile () is a short-cut for the detailed {@link #compile(ProcessDataInfo info) compile} method with the return value of
	 * {@link #getContextSignature() getContextSignature} as the argument.  Refer to the documentation on that method for details.
	 * </p>
	 */
	public WfExpression compile () throws WTException {
		return compile (getContextSignature ());
	}


	/**
	 * Compiles the expression object.  This requires the generation of the Java file and the execution of a system command.  The resulting class is then loaded into a class loader.
	 * <p>
	 * The method deletes the expression file (if the appropriate flag is set) after compiling it.
	 * </p>
	 * <p>If the expression is persistent, it is locked and refreshed first; a new transaction is started for this when no outer transaction exists.</p>
	 * @param contextSignature the relevant context signature.
	 * @return <code>WfExpression</code> instance with the compiled WfExpression object
	 * @throws WTException
	 */
	public WfExpression compile (ProcessDataInfo contextSignature) throws WTException {
		if (logger.isDebugEnabled()) logger.debug("=> WfExpression.compile\n"+contextSignature);
		// Runs under this instance's lock, the same monitor that execute holds for class lookup,
		// so a lookup on this object never interleaves with regeneration of its class. The lock is
		// a per-instance field, so different instances are serialized only by the templateLevelMap
		// block below.
		synchronized(lock){
		Transaction tx = null;
		boolean lckd = false;
		try {
			if (PersistenceHelper.isPersistent (this)) {
				// A transaction is created only when the object is persistent and no outer
				// transaction exists. An outer transaction is left for its owner to commit or roll
				// back.
				if (Transaction.getCurrentTransaction() == null) {
					if (logger.isDebugEnabled()) logger.debug("=> WfExpression.compile : "
							+ "No outer transaction found, creating new.");
					tx = new Transaction();
					tx.start();
				}
				if (logger.isDebugEnabled()) logger.debug("=> WfExpression.compile Locking start = " + Thread.currentThread().getId());
				lckd = true;
				PersistenceHelper.manager.lockAndRefresh (this);
				if (logger.isDebugEnabled()) logger.debug("=> WfExpression.compile Lock acquired = " + Thread.currentThread().getId());
			}
			// Reset before generating, so a failure anywhere below leaves compiled false and no
			// stale message.
			setCompiled (false);
			setCompilationMessage (null);
			// templateLevelMap is static, and generation both fills and removes this class's
			// entry. Serializing createFile across all instances keeps two concurrent generations
			// from mixing their method numbers.
			synchronized (templateLevelMap) {
				createFile(contextSignature);
			}
			logger.debug("   compileExpression - created file, compile file now");
			Process process = Runtime.getRuntime ().exec (WfDefinerHelper.getJavaCommand () + " " + getFileName ());
			// The error stream is read to end of stream before waitFor, so the compiler cannot
			// stall on a full stderr pipe while this thread waits for it to exit.
			String message = getMessage (process.getErrorStream ());
			if (process.waitFor () == 0) {
				WfExpressionLoader loader = new WfExpressionLoader ();
				// Loading here makes the class visible to WfExpressionLoader.getClass in execute.
				// A ClassNotFoundException is reported with resource key 17.
				loader.loadClass (EXPR_PACKAGE + "." + getClassName ());
				setCompiled (true);
				if (logger.isDebugEnabled()) logger.debug("   compile - OUT: no error, compiled = " + isCompiled ());
			} else {
				int size = message.length ();
				// Keeps at most MESSAGE_SIZE characters; a 5000-character error output is cut to
				// its first 2000.
				if (size > MESSAGE_SIZE) size = MESSAGE_SIZE;
				setCompilationMessage (message.substring (0, size));
				logger.error ("   compile - OUT: " + message);
			}
			// When the flag is set, the file is deleted after both a successful and a failed
			// compile.
			if (DELETE_EXPR_FILE) deleteFile ();

			if (tx != null) {
				if (logger.isDebugEnabled()) logger.debug("=> WfExpression.compile : "
						+ "Commiting newly created transaction.");
				tx.commit();
				// Cleared after commit so the finally block never rolls back a committed
				// transaction.
				tx = null;
			}

		} catch (InterruptedException e) {
			throw new WTRuntimeException (e);
		} catch (java.io.IOException e) {
			throw new WTRuntimeException (e);
		} catch (java.lang.ClassNotFoundException e) {
			Object[] args = {EXPR_PACKAGE + "." + getClassName ()};
			throw new WTRuntimeException ("wt.workflow.definer.definerResource", "17", args);
		} finally {
			// Non-null here only when this method started the transaction and an exception escaped
			// before commit.
			if (tx != null) {
				if (logger.isDebugEnabled()) logger.debug("=> WfExpression.compile : "
						+ "Transaction rollback.");
				tx.rollback();
			}
			if(lckd){
				if (logger.isDebugEnabled()) logger.debug("=> WfExpression.compile Finally = " + Thread.currentThread().getId());
			}
		}
		}
		return this;
	}


	/**
	 * Executes the method associated to the expression object.
	 * <ul><li>the class associated to the expression is obtained from the expression class loader; if the class can't be found, the expression is compiled and, if that succeeds, the class is looked up again;</li>
	 * <li>the static method associated to the transition is invoked using Java Reflection: its arguments correspond to a context object (an array of objects referencing the <strong>local</strong>
	 * variables of the object) and, if the object is a router, the user event list of the template.</li>
	 * </ul>
	 */

	public Object execute (Object[] context) throws WTException {
		if (logger.isDebugEnabled()) logger.debug("=> WfExpression.execute - IN: transition = " + transition + ", template = " + templateRef);

		// look up the generated class; if it isn't found, compile and look it up again

 		Class target_cls = null;
		try {
			synchronized(lock){
				target_cls = WfExpressionLoader.getClass (EXPR_PACKAGE + "." + getClassName ());
			}
		} catch (ClassNotFoundException e) {
			// A missing class triggers one compile and one more lookup. An unsuccessful compile
			// raises WfException with key 19 instead of retrying.
			logger.debug("   execute: class not found");
			compile ();
			if (!isCompiled ())
				throw new WfException ("wt.workflow.definer.definerResource", "19", null);
			try {
				synchronized(lock){
					target_cls = WfExpressionLoader.getClass (EXPR_PACKAGE + "." + getClassName ());
				}
			} catch (ClassNotFoundException ec) {
				throw new WTException (ec);
			}
		}

		Object result = null;
		// Router expressions also receive the template's user events. All other transitions go
		// through executeTransition with the context array alone.
		if(transition.equals(ROUTER_EXPRESSION))
			result = executeRouter (target_cls, context, ((WfNodeTemplate) templateRef.getObject()).getUserEvents ());
		else
			result = executeTransition (target_cls, context);

		return result;
	}


	/**
	 * Executes the event filtering method associated to the expression object.
	 * <ul><li>the class associated to the expression is obtained from the expression class loader; if the class can't be found, the expression is compiled and, if that succeeds, the class is looked up again;</li>
	 * <li>the static method associated to the transition is invoked using Java Reflection: its arguments are the context object (an array of objects referencing the <strong>local</strong>
	 * variables of the object), the user event list of the template and the event.</li>
	 * </ul>
	 */
	public Object execute (Object[] context, Object event) throws WTException {
		if (logger.isDebugEnabled()) logger.debug("=> WfExpression.execute - IN: transition = " + transition
						+ "\n   template = " + templateRef);

		// look up the generated class; if it isn't found, compile and look it up again

 		Class target_cls = null;
		try {
			synchronized(lock){
				target_cls = WfExpressionLoader.getClass (EXPR_PACKAGE + "." + getClassName ());
			}
		} catch (ClassNotFoundException e) {
			logger.debug("   execute: class not found");
			compile ();
			if (!isCompiled ())
				throw new WfException ("wt.workflow.definer.definerResource", "19", null);
			try {
				synchronized(lock){
					target_cls = WfExpressionLoader.getClass (EXPR_PACKAGE + "." + getClassName ());
				}
			} catch (ClassNotFoundException ec) {
				throw new WTException (ec);
			}
		}

		// The event filter signature receives the context, the template's user events and the
		// event object, matching the non-object-event synchronization method.
		Object result = executeFilter (target_cls, context, ((WfNodeTemplate) templateRef.getObject()).getUserEvents (), event);
		if (logger.isDebugEnabled()) logger.debug("   execute - OUT: " + result);

		return result;
	}


    /**
     * Executes the object event filtering method associated to the expression object.
     * <ul><li>the class associated to the expression is obtained from the expression class loader; if the class can't be found, the expression is compiled and, if that succeeds, the class is looked up again;</li>
     * <li>the static method associated to the transition is invoked using Java Reflection: its arguments are the context object (an array of objects referencing the <strong>local</strong>
     * variables of the object), the user event list of the template, the target id and the event key.</li>
     * </ul>
     */
    public Object execute(Object[] context, ObjectIdentifier objId, String eventKey) throws WTException {
        if (logger.isDebugEnabled()) logger.debug(
                "=> WfExpression.execute - IN: transition = " + transition
                + ", template = " + templateRef + ", target_id = " + objId
                + ", event key = " + eventKey);

        Class target_cls = null;
        try {
            synchronized(lock){
                target_cls = WfExpressionLoader.getClass(
                        EXPR_PACKAGE + "." + getClassName());
            }
        } catch (ClassNotFoundException e) {
            logger.debug("   execute: class not found");
            compile();
            if (!isCompiled())
                throw new WfException(
                        "wt.workflow.definer.definerResource",
                        "19", null);
            try {
                synchronized(lock){
                    target_cls = WfExpressionLoader.getClass(
                            EXPR_PACKAGE + "." + getClassName());
                }
            } catch (ClassNotFoundException ec) {
                throw new WTException(ec);
            }
        }

        // Object-event filters receive the target id and event key instead of a single event
        // object.
        Object result = executeFilter(target_cls, context,
                ((WfNodeTemplate) templateRef.getObject()).getUserEvents(),
                objId, eventKey);
        if (logger.isDebugEnabled())
            logger.debug("   execute - OUT: " + result);

        return result;
    }


	/**
	 * Returns a string with the information on this object.
	 *
	 */
	public String toString () {
		StringBuffer buffer = new StringBuffer ("EXPRESSION:");
		buffer.append ("\n transition = " + transition);
		buffer.append ("\n template = " + templateRef);
		buffer.append ("\n code = " + exprBody);
		buffer.append ("\n message = " + compilationMessage);
		return buffer.toString ();
	}


	/**
	 * Generates the template context signature.  This is an object that encodes the list of variables associated to the template containing this expressions.
	 * <p>
	 * This context information is given by the {@link WfTemplateObject WfTemplateObject} referenced by templateRef or, for other nodes, by its parent template.
	 * </p>
	 */
	protected ProcessDataInfo getContextSignature () throws WTException {
		WfNodeTemplate template = (WfNodeTemplate)templateRef.getObject();
		// Template objects carry their own signature; other nodes use their parent template's
		// signature, and a missing parent raises key 47.
		if (template instanceof WfTemplateObject)
			return ((WfTemplateObject)template).getContextSignature ();
		ObjectReference parentTemplateRef = template.getParentTemplate ();
		if (parentTemplateRef == null || parentTemplateRef.getKey () == null)
			throw new WTRuntimeException ("wt.workflow.definer.definerResource", "47", null);
		return ((WfTemplateObject)parentTemplateRef.getObject ()).getContextSignature ();
	}

	/**
	 * Consistency hook invoked on initialization; it only logs the template class and the expression type.
	 *
	 */
	protected void checkConsistency (WfNodeTemplate template, Object transition) throws WTException {
		// Only logs; it never throws.
		if (logger.isDebugEnabled()) logger.debug("=> WfExpression.checkConsistency: " +
					template.getClass ().getName() + ", expression type = " + transition);

		logger.debug("   checkConsistency - OUT");
	}


	/**
	 * Initializes the expression as a conditional router expression of the given template.
	 *
	 */
	protected void initialize (WfNodeTemplate template) throws WTException {
		templateRef = ObjectReference.newObjectReference (template);
		// Router expressions store ROUTER_EXPRESSION as their transition; execute, copy and
		// getExprMethod test for that value.
		transition = ROUTER_EXPRESSION;
		compiled = false;
	}


	/**
	 * Initializes the expression for the given template and transition.
	 *
	 */
	protected void initialize (WfNodeTemplate template, Object transition) throws WTException {
		checkConsistency (template, transition);
		templateRef = ObjectReference.newObjectReference (template);
		// A null transition throws NullPointerException here. The table requires templateRef and
		// transition to be unique together, so a template holds one expression per transition.
		this.transition = transition.toString ();
		compiled = false;
	}


	/**
	 * Answers the code corresponding to the expression object.
	 *
	 */
	protected String getExprMethod (ProcessDataInfo contextSignature) throws WTException {
		// Initial and ordinary synchronizations share the synchronization signature. Robot, block
		// and any other named transition get the work method taking only the context.
		if (transition.equals (ROUTER_EXPRESSION))
			return getRouterMethod (contextSignature);
		else if (transition.equals (SYNCH_EXPRESSION))
			return getSynchMethod (contextSignature);
		else if (transition.equals (WfExpression.INITIAL_SYNCH_EXPRESSION))
            return getSynchMethod (contextSignature);
		else if (transition.equals (ROBOT_EXPRESSION))
			return getWorkMethod (contextSignature);
		else if (transition.equals (BLOCK_EXPRESSION))
			return getWorkMethod (contextSignature);
		else
			return getWorkMethod (contextSignature);
	}


	/**
	 * Answers the code corresponding to the expression object and associated ones.
	 *
	 */
	protected String getMethods (ObjectReference templateRef, ProcessDataInfo contextSignature) throws WTException {
		StringBuffer buffer = new StringBuffer ();
		// Without a template key there is nothing stored to query, so only this expression is
		// generated.
		if (templateRef.getKey () == null) {
			buffer.append (getExprMethod (contextSignature));
		} else {
			QuerySpec querySpec = new QuerySpec (WfExpression.class);
			// All stored expressions of the template go into one class, since the class is named
			// per template. Regenerating it for one expression must therefore re-emit the methods
			// of the others.
			querySpec.appendWhere (new SearchCondition (WfExpression.class, "templateRef.key", SearchCondition.EQUAL, (ObjectIdentifier)templateRef.getKey ()));
			Enumeration enumer = PersistenceHelper.manager.find (querySpec);
			boolean itself = false;
			while (enumer.hasMoreElements ()) {
				WfExpression expression = (WfExpression)enumer.nextElement ();
				// For this object, its in-memory body is used instead of the stored copy.
				if (this.equals (expression)) {
					itself = true;
					buffer.append (getExprMethod (contextSignature));
				} else
					buffer.append (expression.getExprMethod (contextSignature));
			}
			// An expression not yet stored is still appended, so a new expression can be compiled
			// before it is saved.
			if (!itself)
				buffer.append (getExprMethod (contextSignature));
		}
        // checkEvent is emitted once per class, after all expression methods, because every router
        // and synchronization method calls it.
        appendEventCheckMethod(buffer);
		return buffer.toString ();
	}


	/**
	 * Returns the generated method name for the current transition, numbering the transitions within the generated class.
	 *
	 */
	private String getMethodName(){
		
		// Method names are numbered per generated class. templateLevelMap maps a class name to a
		// map from transition to "method_N". N is the map size plus one when a transition is first
		// seen. For example, with "Approve" and "Reject" already mapped, a new transition "Review"
		// gets "method_3", and the Java method is "executemethod_3". A transition seen before
		// keeps its number, so every expression written into one file gets a distinct method name.
		// The map is static and shared by all instances; its callers run inside createFile, under
		// templateLevelMap's monitor.
		String currentClassName = this.getClassName();
        if(logger.isDebugEnabled())
        	
        	logger.debug("=>getMethodName- IN transition="+this.transition+", className="+currentClassName);
        
        HashMap transitionMap = null;
        int mapSize=0;
		if(this.templateLevelMap.containsKey(currentClassName)){
			transitionMap=(HashMap) this.templateLevelMap.get(currentClassName);
			mapSize=transitionMap.size();
			 if(logger.isDebugEnabled())
				logger.debug("=>getMethodName- Transition Map present with size = "+ mapSize+", "+transitionMap);
		}else{
			transitionMap=new HashMap();
		}
		String methodName=null;
		if(transitionMap.get(this.transition)!=null){
			methodName=transitionMap.get(this.transition).toString();
			 if(logger.isDebugEnabled())
				logger.debug("=>getMethodName- " + this.transition+" exists in transitionMap. MethodName="+methodName);
		}else{
			methodName=("method_") + (++mapSize);
			transitionMap.put(this.transition,methodName);
			if(logger.isDebugEnabled())
				logger.debug("=>getMethodName- " + this.transition+" doesnot exists in transitionMap. Adding MethodName="+methodName);
		}
		templateLevelMap.put(currentClassName,transitionMap);
		if (logger.isDebugEnabled())
			logger.debug("=>getMethodName- OUT " + templateLevelMap);
		return METHOD_PREFFIX+methodName;
	}



	private String getMethodName(String transition){
		return METHOD_PREFFIX+transition;
	}


	/**
	 * Returns variable name guaranteed to be unique within the scope of one class file.
	 *
	 */
	private String getVarName () {
		// A static counter, so names keep growing across files (v_0, v_1, ...). Calls come only
		// from trace code built during file generation, under templateLevelMap's monitor.
		return "v_" + varNumber++;
	}

	/**
	 * Generates the list of import statements associated to the generated file.
	 *
	 */
	private String getImportStmts (ProcessDataInfo contextSignature) throws WTException {
		Class[] typeList = contextSignature.getClassArray ();
		StringBuffer buffer = new StringBuffer ();
		buffer.append ("// -- import variable classes\n");
		// Primitive types cannot be imported. Every other variable class is imported so the simple
		// names produced by getLastName resolve.
		for (int i = 0; i < typeList.length; ++i)
			if (!typeList[i].isPrimitive ())
				buffer.append ("import " + typeList[i].getName () + ";\n");
		buffer.append ("// -- classes that might be used by generated code\n");
		buffer.append ("import wt.workflow.definer.InvalidEventException;\n");
        buffer.append ("import wt.events.KeyedEvent;\n");
        buffer.append ("import wt.fc.ObjectIdentifier;\n");
        buffer.append ("// -- ad hoc imports\n");
		buffer.append ("import java.util.Vector;\n");
		buffer.append ("import wt.workflow.work.*;\n\n");
		buffer.append ("import java.util.HashMap;\n\n");
		return buffer.toString ();
	}
	
	private String addTransitionMap(){
		StringBuffer buffer = new StringBuffer();
		buffer.append("private static HashMap transitionMap=new HashMap();\n");
		return buffer.toString();
	}
	
	private String addStaticBlock(){
		StringBuffer buffer = new StringBuffer();
		HashMap mymap=null;
		buffer.append("static{\n");
		// Emits a static initializer that fills the generated class's transitionMap with the
		// transition-to-method pairs that getMethodName recorded. It must run after getMethods in
		// createFile, because the pairs exist only once the methods have been generated.
		String className=this.getClassName();
		if(templateLevelMap.containsKey(className)){
			mymap=(HashMap) templateLevelMap.get(className);
		}
		if(mymap!=null){
				Set keyset=mymap.keySet();
				Iterator keysetIterator = keyset.iterator();
				while(keysetIterator.hasNext()){
					String transitionString =    (String) keysetIterator.next();
					String methodName=(String) mymap.get(transitionString);
					buffer.append("   transitionMap.put(\""+transitionString+"\",\""+methodName+"\");\n");
				}
				buffer.append("}\n");
			}
			// The class's entry is dropped even when it was empty, so the next generation of the
			// same class numbers its methods from 1 again.
			this.templateLevelMap.remove(className);
			return buffer.toString();
	
		}
	
	// The generated getTransitionMethodName returns "execute" plus the mapped name, e.g.
	// "executemethod_2". An unmapped key falls back to "execute" plus the key itself, which is the
	// same name getMethodName(String) builds on the caller's side.
	private String addTransitionMethod(){
		StringBuffer buffer = new StringBuffer();
		buffer.append("public static String getTransitionMethodName(String transitionKey){\n");
		buffer.append("String methodName=\"\";\n");
		buffer.append(" if(transitionMap!=null){\n");
		buffer.append("    if(transitionMap.containsKey(transitionKey)){\n");
		buffer.append("       methodName=(String)transitionMap.get(transitionKey);\n");
		buffer.append("     }\n");
		buffer.append("    else{\n");
		buffer.append("      methodName=transitionKey;\n");
		buffer.append("    }\n");
		buffer.append("}\n");
		buffer.append("methodName=\"execute\"+methodName;\n");
		buffer.append("return methodName;\n");
		buffer.append("}\n");
		return buffer.toString();
	}

	
	
	
	private void createFile (final ProcessDataInfo contextSignature) throws WTException
	{
		logger.debug("=> WfExpression.createFile - IN");
		try {
			StringBuffer buffer = new StringBuffer ();
			buffer.append ("package " + EXPR_PACKAGE + ";\n");
			buffer.append (getImportStmts (contextSignature));
			buffer.append ("public class " + getClassName () + " {\n");
			buffer.append(addTransitionMap());
			// Append order matters. The transitionMap field comes first, then the methods, which
			// register their names through getMethodName. The lookup method follows, and last
			// comes the static block, which reads and clears those registrations.
			buffer.append (getMethods (templateRef, contextSignature));
			buffer.append(addTransitionMethod());
			buffer.append(addStaticBlock());
			buffer.append ("}\n");

			final File file = new File (getFileName ());

			try (FileOutputStream fileStream = new FileOutputStream(file)){
				try (OutputStreamWriter fileWriter = new OutputStreamWriter(fileStream, "UTF8")){
					fileWriter.write(buffer.toString());
					fileWriter.flush();
				}
			}
			if (logger.isDebugEnabled()) logger.debug("   createFile - OUT: " + getFileName ());
		} catch (java.io.IOException e) { throw new WTException (e, getFileName ()); }
	}



    /**
     * Deletes the file containing the Java expression code.
     * This method is invoked after the attempt to compile the expression file.
     *
     */
	private void deleteFile () {
		File file = new File (getFileName ());
		if (logger.isDebugEnabled()) logger.debug("=> WfExpression.deleteFile " + file.getAbsolutePath ());
		if (!file.delete () && logger.isDebugEnabled ()) {
			Object[] args = {getFileName () };
			logger.debug (WTMessage.getLocalizedMessage ("wt.workflow.definer.definerResource", "28", args));
		}
	}


	/**
	 * Generates the variable assignments corresponding to the conversion of objects received by the execution method into scalar values associated to a {@link #getContextSignature context signature}.
	 *
	 */
	private String getVariableAssignment (ProcessDataInfo contextSignature) throws WTException {
		StringBuffer buffer = new StringBuffer ();
		buffer.append ("      // Local variable assignment\n");
		WfVariableInfo[] varList = contextSignature.getVariableList ();
		for (int i = 0; i < varList.length; i++) {
			WfVariableInfo varInfo = varList [i];
			Class	varType = varInfo.getVariableClass ();
			// Primitives are unboxed from their wrapper. For example, int "count" at index 2
			// becomes "int count = ((Integer) context [2]).intValue ();". Index i is the position
			// in the variable list, the same order getContextAssignment writes back.
			if (varType.isPrimitive ())
				buffer.append ("      " + getLastName (varType) + " " + varInfo.getName () + " = ((" +
				getWrapperClassName (varType) + ") " + CONTEXT_ARG_NAME + " [" + i + "])." +
				varType.getName () + "Value ();\n");
			else {
				//check for EnumeratedType
				Class superClass = varType.getSuperclass();

				// Only classes whose direct superclass is wt.fc.EnumeratedType take this branch;
				// deeper subclasses get the plain cast below. The local is declared as
				// wt.fc.EnumeratedType, not as the variable's own class.
				if(superClass!= null && superClass.getName().equalsIgnoreCase("wt.fc.EnumeratedType")){
					buffer.append("wt.fc.EnumeratedType  "+varInfo.getName()+" = null ;\n");
					//a context value given as a String is converted to the enumerated type
					buffer.append(" if("+CONTEXT_ARG_NAME+" [" +i+ "] instanceof java.lang.String){ \n");
					buffer.append("     "+varInfo.getName()+" = wt.fc.EnumeratedTypeUtil.toEnumeratedType((String) "+CONTEXT_ARG_NAME+" [" +i+ "]) ;\n");
					buffer.append("}else{\n");
					buffer.append("    "+varInfo.getName()+" = ("+getLastName (varType)+") "+CONTEXT_ARG_NAME+" [" +i+ "];\n");
					buffer.append("}\n");

				}else {
				// The declaration uses the simple class name, which resolves through the import
				// emitted by getImportStmts.
				buffer.append ("      " + getLastName (varType) + " " + varInfo.getName () +
					" = (" + getLastName (varType) + ") " + CONTEXT_ARG_NAME + " [" + i + "];\n");
			}
		}
		}
		return buffer.toString ();
	}


	/**
	 * Generates assignments of the variables back to the context calling argument, so that values possibly modified by execution of the expression body are returned to the caller.
	 *
	 */
	private String getContextAssignment (ProcessDataInfo contextSignature) throws WTException {
		StringBuffer buffer = new StringBuffer ();
		buffer.append ("      // Assignment back to " + CONTEXT_ARG_NAME + " argument\n");
		WfVariableInfo[] varList = contextSignature.getVariableList ();
		// Every variable is written back at its index; primitives are boxed, e.g. boolean "done"
		// at index 0 becomes "context [0] = new Boolean (done);". The caller holds the same array,
		// so changes made by the body are visible after the call.
		for (int i = 0; i < varList.length; i++) {
			WfVariableInfo varInfo = varList [i];
			Class	varType = varInfo.getVariableClass ();
			if (varType.isPrimitive ())
				buffer.append ("      " + CONTEXT_ARG_NAME + " [" + i + "] = new " + getWrapperClassName (varType) + 
					" (" + varInfo.getName () + ");\n");
			else
				buffer.append ("      " + CONTEXT_ARG_NAME + " [" + i + "] = " + varInfo.getName () + ";\n");
		}
		return buffer.toString ();
	}


	/**
	 * Generates the routing predicate.
	 *
	 */
	private String getRouterMethod (ProcessDataInfo contextSignature) throws WTException {
		// Strips ".java" and turns backslashes into forward slashes. The name is embedded in
		// string literals of the generated trace statements, where a backslash would start an
		// escape sequence.
		String fileName = getFileName ().substring (0, getFileName ().indexOf (".java")).replaceAll ("\\\\", "/");
		StringBuffer buffer = new StringBuffer ();
		String methodName = getMethodName();
		buffer.append ("\n"+ "   public static Object " + methodName+" (Object [] " +
			CONTEXT_ARG_NAME + ", Object [] " + USER_EVENTS_ARG_NAME + ")\n");
		buffer.append ("         throws Exception {\n");

		if (logger.isTraceEnabled()) {
			String index = getVarName ();
			buffer.append ("\n      System.out.println (\"WFEXPRESSION - " + fileName + "." + methodName + " IN:\");\n");
			buffer.append ("      for (int " + index + " = 0; " + index + " < context.length; " + index + "++)\n");
			buffer.append ("         System.out.println (\"\\t\" + " + index + " + \". \" + " + CONTEXT_ARG_NAME + " [" + index + "]);\n");
		}

		// A router with no body compiles to a method that always throws InvalidEventException.
		if (getExprBody () == null) {
			buffer.append ("      throw new InvalidEventException (\"null event\");\n");
		} else {
			buffer.append (
				"      Object " + RESULT_VAR_NAME + " = null;\n" +
				getVariableAssignment (contextSignature) +
				"\n" +
				"// Begin expression body\n" +
				getExprBody () +
				"\n");
			// A body without a trailing semicolon gets one, so a single statement such as result =
			// "Approve" still compiles.
			if (!getExprBody ().endsWith (";")) buffer.append (";\n");
			buffer.append (
				"// End expression body\n\n" +
				getContextAssignment (contextSignature));

			if (logger.isTraceEnabled()) {
				String index = getVarName ();
				buffer.append ("\n      System.out.println (\"WFEXPRESSION - " + fileName + "." + methodName + " OUT:\");\n");
				buffer.append ("      for (int " + index + " = 0; " + index + " < context.length; " + index + "++)\n");
				buffer.append ("         System.out.println (\"\\t\" + " + index + " + \". \" + " + CONTEXT_ARG_NAME + " [" + index + "]);\n");
			}

			// A router must choose an event, so a null result is rejected. Synchronization methods
			// instead return null.
			buffer.append ("      if (result == null)\n");
			buffer.append ("         throw new InvalidEventException (\"null event\");\n");
			appendResultCheck (buffer);
			buffer.append ("      return result;\n");
		}

		buffer.append ("   }\n");
		return buffer.toString ();
	}


	/**
	 * Generates the synchronization routine.
	 *
	 */
    private String getSynchMethod (final ProcessDataInfo contextSignature) throws WTException {
		String fileName = getFileName ().substring (0, getFileName ().indexOf (".java")).replaceAll ("\\\\", "/");
		StringBuffer buffer = new StringBuffer ();
		WfSynchRobotTemplate synchObject = (WfSynchRobotTemplate)templateRef.getObject ();
		final String methodName = getMethodName ();
		// Object-event synchronizations take a target id and an event key; other synchronizations
		// take one event object. These parameter lists must match the types the two executeFilter
		// overloads look up.
		if (synchObject.getSynchType().equals (WfSynchType.OBJECT_EVENT))
            buffer.append("\n" + "   public static Object " + methodName + " (Object [] " +
				CONTEXT_ARG_NAME + ", Object [] " + USER_EVENTS_ARG_NAME + ", ObjectIdentifier " +
                TARGET_ID_ARG_NAME + ", String " + EVENT_KEY_ARG_NAME + ")\n");
        else
			buffer.append ("\n"+"   public static Object " + methodName + " (Object [] " +
				CONTEXT_ARG_NAME + ", Object [] " + USER_EVENTS_ARG_NAME + ", Object " +
				EVENT_ARG_NAME + ")\n");
		buffer.append ("         throws Exception {\n");

		if (logger.isTraceEnabled()) {
			String index = getVarName ();
			buffer.append ("\n      System.out.println (\"WFEXPRESSION - " + fileName + "." + methodName + " IN:\");\n");
			buffer.append ("      for (int " + index + " = 0; " + index + " < context.length; " + index + "++)\n");
			buffer.append ("         System.out.println (\"\\t\" + " + index + " + \". \" + " + CONTEXT_ARG_NAME + " [" + index + "]);\n");
		}

		if (getExprBody () == null) {
			buffer.append ("      throw new InvalidEventException (\"null event\");\n");
		} else {
			buffer.append (
				"      Object " + RESULT_VAR_NAME + " = null;\n" +
				getVariableAssignment (contextSignature) +
				"\n" +
				"// Begin expression body\n" +
				getExprBody () +
				"\n");
			if (!getExprBody ().endsWith (";")) buffer.append (";\n");
			buffer.append (
				"// End expression body\n\n" +
				getContextAssignment (contextSignature));

			if (logger.isTraceEnabled()) {
				buffer.append ("      System.out.println (\"result = \" + " + RESULT_VAR_NAME + ");\n");
				String index = getVarName ();
				buffer.append ("      for (int " + index + " = 0; " + index + " < context.length; " + index + "++)\n");
				buffer.append ("         System.out.println (\"\\t\" + " + index + " + \". \" + " + CONTEXT_ARG_NAME + " [" + index + "]);\n");
				buffer.append ("\n      System.out.println (\"WFEXPRESSION - " + fileName + "." + methodName + " OUT:\");\n");
			}

			// A null result means no event to fire and is returned without the event check.
			buffer.append ("      if (result == null)\n");
			buffer.append ("         return null;\n");
			appendResultCheck (buffer);
			buffer.append ("      return result;\n");
		}

		buffer.append ("   }\n");
		return buffer.toString ();
	}


	/**
	 * Appends a sequence of Java statements that check to see if the expression result is a valid name of an event.
	 * Tests whether the result is a string, or a vector whose elements are checked one by one.
	 */
	private void appendResultCheck (StringBuffer buffer) {
		// Accepted results are a String, checked against user_events, or a Vector, whose elements
		// are checked one by one. An empty Vector passes with no check, and any other type,
		// Boolean included, throws InvalidEventException.
		buffer.append ("      // Check if result is a valid event\n");
		buffer.append ("      if ("+RESULT_VAR_NAME + " instanceof java.lang.String)\n");
		buffer.append ("         checkEvent ("+RESULT_VAR_NAME + ", " + USER_EVENTS_ARG_NAME + ");\n");
		buffer.append ("      else if ("+RESULT_VAR_NAME + " instanceof java.util.Vector)\n");
		buffer.append ("         for (int _j = 0; _j < ((Vector) "+RESULT_VAR_NAME + ").size (); _j++)\n");
		buffer.append ("            checkEvent (((Vector) "+RESULT_VAR_NAME + ").elementAt (_j), " + USER_EVENTS_ARG_NAME + ");\n");
		buffer.append ("      else\n");
		buffer.append ("         throw new InvalidEventException (\"invalid result type\");\n");
	}


	/**
	 * Appends a method to the string buffer, that tests whether an object is a valid event name or not.
	 * @see #getMethods
	 */
	private void appendEventCheckMethod (StringBuffer buffer) {
		String fileName = getFileName ().substring (0, getFileName ().indexOf (".java")).replaceAll ("\\\\", "/");
		buffer.append ("\n"+"   public static boolean checkEvent (Object _event, Object [] _values) \n");
		buffer.append ("         throws Exception {\n");
		if (logger.isTraceEnabled()) {
			buffer.append ("\n      System.out.println (\"WFEXPRESSION - " + fileName + ".checkEvent IN:\");\n");
		}

		// Matching uses equals, so an event name must equal a user event exactly, including case.
		// An unmatched event throws with its text; otherwise the method returns true.
		buffer.append ("      boolean _notFound = true;\n");
		buffer.append ("      for (int _j = 0; _j < _values.length; _j++)\n");
		buffer.append ("         if (_event.equals (_values [_j])) {\n");
		buffer.append ("            _notFound = false;\n");
		buffer.append ("            break;\n");
		buffer.append ("         }\n");
		buffer.append ("      if (_notFound)\n");
		buffer.append ("         throw new InvalidEventException (_event.toString ());\n");

		if (logger.isTraceEnabled()) {
			buffer.append ("\n      System.out.println (\"WFEXPRESSION - " + fileName + ".checkEvent OUT:\");\n");
		}

		buffer.append ("      return true;\n");
		buffer.append ("   }\n");
	}


	/**
	 * Generates the work routine.
	 *
	 */
	private String getWorkMethod (final ProcessDataInfo contextSignature) throws WTException {
		String fileName = getFileName ().substring (0, getFileName ().indexOf (".java")).replaceAll ("\\\\", "/");
		StringBuffer buffer = new StringBuffer ();
		final String methodName = getMethodName();
		buffer.append ("\n"+"   public static Object " + methodName + " (Object [] " +
			CONTEXT_ARG_NAME + ")\n");
		buffer.append ("         throws Exception {\n");

		if (logger.isTraceEnabled()) {
			String index = getVarName ();
			buffer.append ("\n      System.out.println (\"WFEXPRESSION - " + fileName + "." + methodName + " IN:\");\n");
			buffer.append ("      for (int " + index + " = 0; " + index + " < context.length; " + index + "++)\n");
			buffer.append ("         System.out.println (\"\\t\" + " + index + " + \". \" + " + CONTEXT_ARG_NAME + " [" + index + "]);\n");
		}

		// A work routine with no body reports true.
		if (getExprBody () == null) {
			buffer.append ("      return new Boolean(true);\n");
		} else {
			// result starts as true, so a body that never assigns it yields true.
			buffer.append (
				"      boolean "+ RESULT_VAR_NAME + " = true;\n" +
				getVariableAssignment (contextSignature) + "\n" +
				"// Begin expression body\n" +
				getExprBody () + "\n");
			if (!getExprBody ().endsWith (";")) buffer.append (";\n");
			buffer.append ("// End expression body\n\n" + getContextAssignment (contextSignature));

			if (logger.isTraceEnabled()) {
				String index = getVarName ();
				buffer.append ("\n      System.out.println (\"WFEXPRESSION - " + fileName + "." + methodName + " OUT:\");\n");
				buffer.append ("      for (int " + index + " = 0; " + index + " < context.length; " + index + "++)\n");
				buffer.append ("         System.out.println (\"\\t\" + " + index + " + \". \" + " + CONTEXT_ARG_NAME + " [" + index + "]);\n");
				buffer.append ("      System.out.println (\"result = \" + " + RESULT_VAR_NAME + ");\n");
			}

			buffer.append ("\n      return new Boolean(" + RESULT_VAR_NAME + ");\n");
		}
		buffer.append ("   }\n");
		return buffer.toString ();
	}


	/**
	 * Executes a transition method.
	 *
	 */
	private Object executeTransition (Class target_cls, Object[] values) throws WTException{

		logger.debug("=> WfExpression.executeTransition - IN");
		String expMethodName="";
		try {
			Class[] parameters = {Object [].class};
			try {
				// Asks the generated class for the method name of this transition, so the numbered
				// names chosen at generation time are resolved at run time.
				final Method trnMethod =	target_cls.getMethod(this.transitionMethodName, new Class[]{String.class});
				// A String[] is an Object[], so invoke receives it as the argument list, and
				// transition becomes the single String parameter.
				final Object trnMethodName=invokeByReflection(trnMethod, new String[]{transition});
				expMethodName=trnMethodName.toString();
				logger.debug(" WfExpression.executeTransition::  the resultant  method name: "+trnMethodName.toString()+ " the transition is::"+ transition);
			} catch (NoSuchMethodException e) {
				logger.debug("WfExpression.executeTransition::The method "+ this.transitionMethodName
					+" is not present in the class file.Use transition name as method to invoke.");
				expMethodName=this.getMethodName(transition);
			}
			// Work and transition methods take only the Object[] context.
			Method theMethod = target_cls.getMethod (expMethodName, parameters);

			if (logger.isDebugEnabled()) logger.debug("   target method found: " + theMethod.getName ());
			// Wrap values in a one-element array so that Method.invoke passes the whole context
			// array as the single Object[] parameter. Passed directly, its elements would be
			// spread as separate arguments, and invoke would throw IllegalArgumentException.
			Object result = invokeByReflection (theMethod, new Object[] {values});
			if (logger.isDebugEnabled()) logger.debug("   executeTransition - OUT: " + result);
			return result;

		}catch (NoSuchMethodException e) {
			e.printStackTrace ();
			Object[] args = {EXPR_PACKAGE + "." + getClassName () +
									"." + expMethodName};
			throw new WTRuntimeException ("wt.workflow.definer.definerResource", "15", args);
		} catch (IllegalAccessException e) {
			e.printStackTrace ();
			Object[] args = {EXPR_PACKAGE + "." + getClassName () +
									"." + expMethodName};
			throw new WTRuntimeException ("wt.workflow.definer.definerResource", "16", args);
		} catch (IllegalArgumentException e) {
			e.printStackTrace ();
			Object[] args = {EXPR_PACKAGE + "." + getClassName () +
									"." + expMethodName};
			throw new WTRuntimeException ("wt.workflow.definer.definerResource", "18", args);
		} catch (java.lang.reflect.InvocationTargetException e) {
			e.printStackTrace ();
			Throwable throwable = e.getTargetException ();
				throw new WTException (throwable);
		}
	}

	private Object invokeByReflection(Method theMethod, Object[] values) throws IllegalArgumentException,
			IllegalAccessException, InvocationTargetException, WTException {
		Object result=null;
		// The receiver is null because every generated method is static.
		result=theMethod.invoke (null, values);
		return result;
	}
	


	/**
	 * Executes an event filtering method.
	 *
	 */
	private Object executeFilter (Class target_cls, Object[] values, Object [] userEvents, Object event) throws WTException{

		logger.debug("=> WfExpression.executeFilter(Class target_cls, Object[] values, Object [] user_events, Object event) - IN");
		String expMethodName="";
		try {
			try {
				final Method trnMethod =	target_cls.getMethod(this.transitionMethodName, new Class[]{String.class});
				final Object trnMethodName=invokeByReflection(trnMethod, new String[]{transition});
				expMethodName=trnMethodName.toString();
				logger.debug(" WfExpression.executeFilter::  the resultant  method name: "+trnMethodName.toString()+ " the transition is::"+ transition);
			} catch (NoSuchMethodException e) {
				logger.debug("WfExpression.executeFilter::The method "+ this.transitionMethodName
						+" is not present in the class file.Use transition name as method to invoke.");
				expMethodName=this.getMethodName(transition);
			}
			// Parameter types must match the generated non-object-event synchronization signature
			// (Object[], Object[], Object).
			Method theMethod = target_cls.getMethod (expMethodName,Object [].class, Object [].class, Object.class);
			if (logger.isDebugEnabled()) logger.debug("   target method found: " + theMethod.getName ());
			Object result = invokeByReflection (theMethod, new Object[] {values, userEvents, event});
			if (logger.isDebugEnabled()) logger.debug("   executeFilter - OUT: " + result);
			return result;

		}catch (NoSuchMethodException e) {
			e.printStackTrace ();
			Object[] args = {EXPR_PACKAGE + "." + getClassName () +
									"." + expMethodName};
			throw new WTRuntimeException ("wt.workflow.definer.definerResource", "15", args);
		} catch (IllegalAccessException e) {
			e.printStackTrace ();
			Object[] args = {EXPR_PACKAGE + "." + getClassName () +
									"." + expMethodName};
			throw new WTRuntimeException ("wt.workflow.definer.definerResource", "16", args);
		} catch (IllegalArgumentException e) {
			e.printStackTrace ();
			Object[] args = {EXPR_PACKAGE + "." + getClassName () +
									"." + expMethodName};
			throw new WTRuntimeException ("wt.workflow.definer.definerResource", "18", args);
		} catch (java.lang.reflect.InvocationTargetException e) {
			e.printStackTrace ();
			Throwable throwable = e.getTargetException ();
				throw new WTException (throwable);
		}
	}


	/**
	 * Executes an object event filtering method.
     *
	 */
    private Object executeFilter(Class target_cls, Object[] values,
            Object[] userEvents, ObjectIdentifier identifier, String eventKey)
            throws WTException {
        logger.debug(
                "=> WfExpression.executeFilter(Class target_cls, Object[] values, "
                + "Object [] user_events, ObjectIdentifier target_id, String event_key) - IN");
        String expMethodName = "";
        try {
            try {
                final Method trnMethod = target_cls.getMethod(
                        this.transitionMethodName, new Class[] { String.class });
                final Object trnMethodName = invokeByReflection(trnMethod,
                        new String[] { transition });
                expMethodName = trnMethodName.toString();
                logger.debug(" WfExpression.executeFilter  the resultant  method name: "
                        + trnMethodName.toString()
                        + " the transition is::" + transition);
            } catch (NoSuchMethodException e) {
                logger.debug("WfExpression.executeFilter:: The method "
                        + this.transitionMethodName
                        + " is not present in the class file.Use transition name as method to invoke.");
                expMethodName = this.getMethodName(transition);
            }
            // Parameter types must match the generated object-event synchronization signature
            // (Object[], Object[], ObjectIdentifier, String).
            Method theMethod = target_cls.getMethod(expMethodName,
                    Object[].class, Object[].class, ObjectIdentifier.class,
                    String.class);
            if (logger.isDebugEnabled())
                logger.debug("   target method found: " + theMethod.getName());
            Object result = invokeByReflection(theMethod, new Object[] {
                    values, userEvents, identifier, eventKey });
            if (logger.isDebugEnabled())
                logger.debug("   executeFilter - OUT: " + result);
            return result;

        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            Object[] args = { EXPR_PACKAGE + "." + getClassName()
                    + "." + expMethodName };
            throw new WTRuntimeException("wt.workflow.definer.definerResource",
                    "15", args);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            Object[] args = { EXPR_PACKAGE + "." + getClassName()
                    + "." + expMethodName };
            throw new WTRuntimeException("wt.workflow.definer.definerResource",
                    "16", args);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            Object[] args = { EXPR_PACKAGE + "." + getClassName()
                    + "." + expMethodName };
            throw new WTRuntimeException("wt.workflow.definer.definerResource",
                    "18", args);
        } catch (java.lang.reflect.InvocationTargetException e) {
            e.printStackTrace();
            Throwable throwable = e.getTargetException();
            throw new WTException(throwable);
        }
    }


	/**
	 * Executes a routing predicate.
	 *
	 */
	private Object executeRouter (Class target_cls, Object[] values, Object [] userEvents) throws WTException {

		logger.debug("=> WfExpression.executeRouter - IN");
		String expMethodName = "";
		try {
			try {
				final Method trnMethod =	target_cls.getMethod(this.transitionMethodName, new Class[]{String.class});
				final Object trnMethodName=invokeByReflection(trnMethod, new String[]{transition});
				expMethodName=trnMethodName.toString();
				logger.debug("WfExpression.executeRouter::the resultant  method name: "+trnMethodName.toString()+ " the transition is::"+ transition);
			} catch (NoSuchMethodException e) {
				logger.debug("WfExpression.executeRouter:: The method "+ this.transitionMethodName
						+" is not present in the class file.Use transition name as method to invoke.");
				expMethodName=this.getMethodName(transition);
			}
			// Parameter types must match the generated router signature (Object[], Object[]).
			Method theMethod = target_cls.getMethod (expMethodName, Object [].class, Object [].class);
			if (logger.isDebugEnabled()) logger.debug("   target method found: " + theMethod.getName ());
			Object result = invokeByReflection (theMethod, new Object[] {values, userEvents});
			if (logger.isDebugEnabled()) logger.debug("   executeRouter - OUT: " + result);
			return result;

		}catch (NoSuchMethodException e) {
			e.printStackTrace ();
			Object[] args = {EXPR_PACKAGE + "." + getClassName () +
									"." +expMethodName};
			throw new WTRuntimeException ("wt.workflow.definer.definerResource", "15", args);
		} catch (IllegalAccessException e) {
			e.printStackTrace ();
			Object[] args = {EXPR_PACKAGE + "." + getClassName () +
									"." + expMethodName};
			throw new WTRuntimeException ("wt.workflow.definer.definerResource", "16", args);
		} catch (IllegalArgumentException e) {
			e.printStackTrace ();
			Object[] args = {EXPR_PACKAGE + "." + getClassName () +
									"." + expMethodName};
			throw new WTRuntimeException ("wt.workflow.definer.definerResource", "18", args);
		} catch (java.lang.reflect.InvocationTargetException e) {
			e.printStackTrace ();
			Throwable throwable = e.getTargetException ();
				throw new WTException (throwable);
		}
	}


	private String getLastName (Class type) { return WTStringUtilities.tail (type.getName (), '.'); }


	private String getWrapperClassName (Class type) {
		// char and int are the only primitives whose wrapper name is not the capitalized type
		// name; double gives "Double", boolean gives "Boolean".
		if (type.equals (char.class)) return "Character";
		if (type.equals (int.class)) return "Integer";
		return WTStringUtilities.capitalize (type.getName ()); }


	private String getMessage (InputStream input) throws java.io.IOException {
		// Decodes with the platform default charset and reads until the compiler closes its error
		// stream.
		InputStreamReader reader = new InputStreamReader(input);
		StringBuffer buffer = new StringBuffer ();
		int ch;
		while ((ch = reader.read()) != -1) buffer.append((char)ch);
		input.close();
		return buffer.toString ();
	}

	/**
	 * Reads instances stored with an older externalization version.
	 */
	@Override
boolean readOldVersion (ObjectInput input, long version, boolean rflag, boolean skipSuper) throws java.io.IOException, ClassNotFoundException {
		boolean status = true;
		// Reads must follow the field order written by that older version. Values from the first
		// group are overwritten by the second, and the long and the final object are read only to
		// advance the stream.
		if (version == -2350200283730249584L) {
			compilationMessage = (String) input.readObject ();
			compiled = input.readBoolean();
			exprBody = (String) input.readObject();

			templateRef = (ObjectReference) input.readObject();
			transition = (String) input.readObject ();
			compilationMessage = (String) input.readObject ();
			compiled = input.readBoolean ();
			exprBody = (String) input.readObject ();
			input.readLong ();
			templateRef = (ObjectReference) input.readObject ();
			input.readObject();
		} else if (skipSuper) {
			// With skipSuper set, an unknown version has no compatible layout.
			throw new InvalidClassException (CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
		} else {
			// Otherwise the superclass data is read first. This class's own fields follow, using a
			// version read from the stream, unless rflag is set or the version is already current.
			status &= this.super_readVersion_WfExpression (this, input, version, false, false);
			if (status && !rflag	&& version != EXTERNALIZATION_VERSION_UID)
				this.readVersion (this, input, input.readLong (), false, true);
	}
		return status;
	}


	/**
	 * Version 8443115568669054217L readExternal ().
	 * Version 8443115568669054217L is the current version.
	 */
	@Override
boolean readVersion_8443115568669054217L (ObjectInput input, long templateRefId, boolean templateRefConstant) throws java.io.IOException, ClassNotFoundException {
		if (!templateRefConstant)
			this.super_readExternal_WfExpression (input);
		exprBody = (String)input.readObject ();
		templateRef = (ObjectReference)input.readObject ();
		transition = (String)input.readObject ();
		// Persistence-layer input carries no transient attributes, so compilationMessage and
		// compiled are read only from other streams, in this order.
		if (!(input instanceof PDSObjectInput)) {
			compilationMessage = (String)input.readObject ();
			compiled = input.readBoolean ();
		}

		return true;
	}


	/** Guards compilation and class lookup of this expression. */
	Object lock = new Object ();

	static final long serialVersionUID = 1L;


	/**
	 * Initial synchronization transition.
	 * Signifies this expression is associated to the initial synchronization transition on a node template.
	 */
    public static final String INITIAL_SYNCH_EXPRESSION = "_INITIAL_SYNCH_EXPRESSION_";

    /** Synchronization method transition. Signifies this expression is associated to a synchronization transition on a node template. */
	public static final String SYNCH_EXPRESSION = "_SYNCH_EXPRESSION_";

	/** Robot work routine transition. Signifies this expression is associated to the robot transition on a node template. */
	public static final String ROBOT_EXPRESSION = "_ROBOT_EXPRESSION_";

	/** Block work routine transition. Signifies this expression is associated to the block transition on a node template. */
	public static final String BLOCK_EXPRESSION = "_BLOCK_EXPRESSION_";

	/** Conditional router predicate. Signifies that this expression is associated to a conditional router  on a node template. */
	public static final String ROUTER_EXPRESSION = "_ROUTER_EXPRESSION_";
}
