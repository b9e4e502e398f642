/*
 * Creates threads named by the prefix and a counter from 1, such as "pool-1" and "pool-2", each a
 * daemon or not as set.
 */
package wt.jmx.core;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes threads named "<name>-<n>", daemon or not.
 */
public class NamedThreadFactory implements ThreadFactory
{
	private final String name;
	private final boolean daemon;
	/**
	 * Atomic, so concurrent calls never get the same number.
	 */
	private final AtomicInteger count = new AtomicInteger();

	public NamedThreadFactory(String name, boolean daemon)
	{
		this.name = name;
		this.daemon = daemon;
	}

	public Thread newThread(Runnable r)
	{
		Thread t = new Thread(r, name + "-" + count.incrementAndGet());
		t.setDaemon(daemon);
		return t;
	}
}
