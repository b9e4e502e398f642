/*
 * Holds persisted queue statistics, one record per queue name, placed in the global system domain.
 * getStats looks up the record with the given name and inserts a new one when none exists. Lookup
 * and insert each run under the thread's MethodContext, creating and unregistering a temporary one
 * when the thread has none.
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
 * Persistent queue statistics, looked up by name.
 */
@GenAsPersistable(superClass= WtQueueStats.class)
public class SQStats extends _SQStats {
	static final long serialVersionUID = 1;

	public static SQStats newSQStats() throws WTException {
		SQStats sqs = new SQStats();
		sqs.initialize();
		return sqs;
	}
	
	@Override
	protected void initialize() throws WTException {
		super.initialize();
		// Every new record is placed in the global system domain.
		setDomainRef(AdministrativeDomainHelper.getGlobalDomainRef(AdministrativeDomainHelper.SYSTEM_DOMAIN));
	}
	
	static WtQueueStats getStats(String name) throws WTException {
		WtQueueStats qs = null;
		// persist a new stats object if there isn't one found for this queue
		qs = getWtQueueStats(name);
		// Only a missing record leads to an insert, so repeated calls for one name reuse the
		// stored record.
		if (qs == null) {
			qs = newSQStats();
			qs.setName(name);
			insert((SQStats)qs);
		}
		return qs;
	}
	
	static SQStats getWtQueueStats(String n) throws WTException {
		SQStats sqs = null;
		MethodContext thisContext = MethodContext.getContext(Thread.currentThread());
		boolean newcontext = (thisContext == null);
		try {
			if (newcontext) {
				thisContext = new MethodContext(new QueuePseudoMethodArgs(CLASSNAME,"getWtQueueStats"));
			}
			QuerySpec qs = new QuerySpec(SQStats.class);
			// Exact match on the name column.
			qs.appendSearchCondition(new SearchCondition(SQStats.class,"name","=",n));
			Enumeration<?> qr = PersistenceServerHelper.manager.query(qs);
			// When several records share a name, only the first returned is used.
			if (qr.hasMoreElements()) {
				sqs = (SQStats) qr.nextElement();
			}
		} finally {
			if (newcontext) {
				thisContext.unregister();
			}
		}
		return sqs;
	}
		
	static void insert(SQStats sqs) throws WTException {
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
