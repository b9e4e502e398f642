package wt.method;

/**
 * A variable with one value per method context, like a ThreadLocal for the current call.
 */
public class MethodLocal<T>
{
	/**
	 * Returns the value a context starts with; null unless overridden.
	 */
	protected T initialValue()
	{
		return null;
	}

	@SuppressWarnings("unchecked")
	public T get()
	{
		MethodContext mc = MethodContext.getContext();
		// containsKey rather than a null test keeps a null value once set, so initialValue runs at
		// most once per context.
		if (!mc.containsKey(this))
			mc.put(this, initialValue());
		return (T) mc.get(this);
	}

	public void set(T value)
	{
		MethodContext.getContext().put(this, value);
	}

	public void remove()
	{
		MethodContext.getContext().remove(this);
	}
}
