/*
 * Keeps one persisted statistics row for each processing queue, found by the queue name. getStats
 * looks the row up through getWtQueueStats. When none exists, it builds one with newPQStats, whose
 * initialize puts it in the system domain, and inserts it. Both database calls create a method
 * context for the thread when it has none, and unregister only a context they created themselves.
 */
package wt.queue;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;

import java.util.Enumeration;

import wt.admin.AdministrativeDomainHelper;
import wt.fc.PersistenceServerHelper;
import wt.method.MethodContext;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;

/**
 * Persistent statistics of a processing queue, looked up by the queue name.
 */
@GenAsPersistable(superClass= WtQueueStats.class)
public class PQStats extends WtQueueStats {
	static final String CLASSNAME = PQStats.class.getName();
	static final long serialVersionUID = 1;

	public static PQStats newPQStats() throws WTException {
		PQStats sqs = new PQStats();
		sqs.initialize();
		return sqs;
	}
	
	@Override
	public String getConceptualClassname() {
		// Reports CLASSNAME, this class's own name, as the conceptual class name.
		return CLASSNAME;
	}

	@Override
	protected void initialize() throws WTException {
		super.initialize();
		// Every new stats row is placed in the system administrative domain of the global domain.
		setDomainRef(AdministrativeDomainHelper.getGlobalDomainRef(AdministrativeDomainHelper.SYSTEM_DOMAIN));
	}
	
	/**
	 * Find-or-create: the row is inserted only when the query for this name returns nothing.
	 */
	static WtQueueStats getStats(String name) throws WTException {
		WtQueueStats qs = null;
		// persist a new stats object if there isn't one found for this queue
		qs = getWtQueueStats(name);
		if (qs == null) {
			qs = newPQStats();
			qs.setName(name);
			insert((PQStats)qs);
		}
		return qs;
	}
	
	static PQStats getWtQueueStats(String n) throws WTException {
		PQStats sqs = null;
		MethodContext thisContext = MethodContext.getContext(Thread.currentThread());
		// A context that already exists belongs to the caller, so it is used as is and left
		// registered.
		boolean newcontext = (thisContext == null);
		try {
			if (newcontext) {
				thisContext = new MethodContext(new QueuePseudoMethodArgs(CLASSNAME,"getWtQueueStats"));
			}
			QuerySpec qs = new QuerySpec(PQStats.class);
			qs.appendSearchCondition(new SearchCondition(PQStats.class,"name","=",n));
			Enumeration<?> qr = PersistenceServerHelper.manager.query(qs);
			// Only the first matching row is used; any further rows with the same name are not
			// read.
			if (qr.hasMoreElements()) {
				sqs = (PQStats) qr.nextElement();
			}
		} finally {
			// The finally block unregisters the temporary context even when the query throws.
			if (newcontext) {
				thisContext.unregister();
			}
		}
		return sqs;
	}
		
	static void insert(PQStats sqs) throws WTException {
		MethodContext thisContext = MethodContext.getContext(Thread.currentThread());
		boolean newcontext = (thisContext == null);
		try {
			if (newcontext) {
				thisContext = new MethodContext(new QueuePseudoMethodArgs(CLASSNAME,"insert"));
			}
			PersistenceServerHelper.manager.insert(sqs);
		} finally {
			if (newcontext) {
				thisContext.unregister();
			}
		}
	}
}
