/*
 * Numbers method contexts from one atomic counter shared across this VM, starting at 1; equality
 * and hashing use that number alone.
 */
package wt.method;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Identifies a method context, e.g. as the owner of a datastore connection.
 */
public final class MethodContextId implements Serializable
{
	private static final long serialVersionUID = 1L;
	private static final AtomicLong NEXT = new AtomicLong();

	private final long id;

	MethodContextId()
	{
		id = NEXT.incrementAndGet();
	}

	public boolean equals(Object o)
	{
		return (o instanceof MethodContextId) && ((MethodContextId) o).id == id;
	}

	public int hashCode()
	{
		// Folds the high 32 bits into the low 32, as Long.hashCode does, so ids above the int
		// range still spread.
		return (int) (id ^ (id >>> 32));
	}

	public String toString()
	{
		return "MethodContext-" + id;
	}
}
