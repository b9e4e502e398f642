package wt.util;

import java.util.Map;

/**
 * Stores information about a logical call whose details pertain only to the thread on which the invocation occurs. The call is terminated
 * when the {@code pop} method is invoked on the current thread.
 *
 *
 * It is important to note that CallInfo objects are inherently thread local.
 *
 * </P>It is important to remember that once a CallInfo has removed itself from the Thread local storage
 * the CallInfo should not be modified or passed to a Thread other than the one
 * that created the CallInfo.
 *
 * <pre>
 *          while(executeProcedure)
 *          {
 *              push(getName(),startTime,"preExecute",thread.getName())
 *              preExecute()
 *              pop()
 *              push(getName(),startTime,"execute",thread.getName())
 *              execute()
 *              pop()
 *          }
 *
 *          CallInfo.get()              //CallInfo last pushed for the current thread
 *          CallInfo.get(thread)        //CallInfo last pushed for the given thread
 *          CallInfo.getCallInfoMap()   //CallInfo last pushed for each thread
 *      </pre>
 *
 * </P>
 *
 *
 */
public final class CallInfo implements AutoCloseable {

    /**
     * type signifies the objectType for which the call info is tracked
     */
    public final String type;

    /**
     * startNanos signifies the start time given when the CallInfo object was pushed
     */
    public final long startNanos;

    /**
     * idInTarget signifies the identifier for object for whom CallInfo object is tracked, Say wfProcess Identity
     */
    public final Object idInTarget;

    /**
     * Description signifies the method/api that has been invoked that requires tracking
     */
    public final String description;

    /**
     * parent signifies the parent, i.e. predecessor, of the CallInfo object in Stack
     */
    public final CallInfo parent;

    /**
     * The target can be set when implicitly pushing.
     * This value can be used to verify the operation is being called on the target it was intended to be.
     */
    private volatile Object target;

    /**
     * CallInfo is stored in ThreadedData, i.e. this has to be peeked using type ThreadedData.
     *
     * @param type signifies the objectType for which the call info is tracked
     * @param startNanos signifies the start time of the call
     * @param idInTarget signifies the identifier for object for whom CallInfo object is tracked, Say wfProcess Identity
     * @param description signifies the method/api that has been invoked that requires tracking
     */

    private CallInfo(String type, long startNanos, Object idInTarget, String description) {
        this.type = type;
        this.startNanos = startNanos;
        this.idInTarget = idInTarget;
        this.description = description;
        // The parent is captured at construction, so calls nest as a per-thread stack; a CallInfo
        // built on one thread links to that thread's current entry only.
        this.parent = callInfoForThreads.get(); // CallInfo currently stored for this thread
    }

    /**
     * <p>Create a new CallInfo and set it as current thread stored callInfo (implicitly sets its parent as oldCallInfo). It
     * returns the newly created CallInfo object</p>
     *
     * @param type
     * @param startNanos
     * @param idInTarget
     * @param description
     */
    public static CallInfo push(String type, long startNanos, Object idInTarget, String description) {

        CallInfo callInfo = new CallInfo(type, startNanos, idInTarget, description);
        // Replaces the thread's current entry without checking it; the previous entry stays
        // reachable through parent.
        callInfoForThreads.set(callInfo); // Use this CallInfo as the current CallInfo for the thread
        return (callInfo);

    }

    /**
     * Get current CallInfo for thread.
     */

    public static CallInfo get() {

        return (callInfoForThreads.get());
    }

    /**
     * Get thread stored CallInfo for provided Thread.
     */

    public static CallInfo get(Thread thread) {

        return (callInfoForThreads.get(thread));
    }


    /**
     * Delete this thread's stored CallInfo. Since now you have gone one level up, have to set parent object in the stack as
     * current callInfo in Stack.
     */

    public void pop() {

        // Restores the parent captured at construction rather than the thread's current value, so
        // popping out of order drops any entries pushed after this one; popping the bottom entry
        // resets the thread to null.
        callInfoForThreads.reset(parent);
    }

    /**
     * Lets push be used in try-with-resources so the pop happens even when the tracked call
     * throws.
     */
    public void close() {
        pop();
    }

	public Object getTarget() {
		return target;
	}

	/**
	 * The field is volatile so another thread reading through get(Thread) or the map sees the
	 * latest target.
	 */
	public void setTarget(final Object target) {
		this.target = target;
	}

	public static Map<Thread,CallInfo> getCallInfoMap() {
		// Holds at most the top entry per thread; walk parent links to see the rest of each stack.
		return callInfoForThreads.getThreadDataMap();
	}


	/**
     * Used for storing thread-specific CallInfo.
     */
    private static final ThreadedData<CallInfo> callInfoForThreads = new ThreadedData<>();



}
