package wt.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Data kept per thread that, unlike a ThreadLocal, can also be read for another thread.
 */
public class ThreadedData<T>
{
	/**
	 * Entries are keyed by the Thread object and stay until that thread removes its own or
	 * resetInAllThreads(null) runs, even after the thread ends. ConcurrentHashMap lets other
	 * threads read while entries change, and it rejects null values.
	 */
	private final Map<Thread, T> data = new ConcurrentHashMap<Thread, T>();

	public T get()
	{
		return data.get(Thread.currentThread());
	}

	public T get(Thread thread)
	{
		return data.get(thread);
	}

	public void set(T value)
	{
		reset(value);
	}

	/**
	 * Sets the value of the current thread; a null value removes it.
	 */
	public void reset(T value)
	{
		if (value == null)
			data.remove(Thread.currentThread());
		else
			data.put(Thread.currentThread(), value);
	}

	public void remove()
	{
		data.remove(Thread.currentThread());
	}

	/**
	 * Sets the value of every thread that has one; a null value clears them all.
	 */
	public void resetInAllThreads(T value)
	{
		if (value == null)
			data.clear();
		else
			for (Map.Entry<Thread, T> entry : data.entrySet())
				entry.setValue(value);
	}

	/**
	 * Returns a snapshot of the values keyed by thread.
	 */
	public Map<Thread, T> getThreadDataMap()
	{
		// The copy does not reflect later changes.
		return Collections.unmodifiableMap(new HashMap<Thread, T>(data));
	}
}
