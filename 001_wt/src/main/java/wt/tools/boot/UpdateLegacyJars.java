/*
 * All entry points call one private helper that throws with a localized message naming this class,
 * so no instance can be created.
 */
package wt.tools.boot;

import org.apache.tools.ant.Task;

import wt.util.WTMessage;

/**
 * Obsolete Ant task. Constructing, executing or running it throws an
 * <tt>UnsupportedOperationException</tt>.
 */
public final class UpdateLegacyJars extends Task
{
    /**
     * Ant fails here when it instantiates the task, before any attribute is set.
     */
    public UpdateLegacyJars()
    {
        throwObsoleteClassException();
    }

    public void execute()
    {
        throwObsoleteClassException();
    }

    private static void throwObsoleteClassException()
    {
        // Key 27 of the BootRB bundle receives the class name as its one argument.
        throw new UnsupportedOperationException(WTMessage.getLocalizedMessage(
                "wt.tools.boot.BootRB", "27",
                new Object[] {"wt.tools.boot.UpdateLegacyJars"}));
    }
    
    public static void main(String[] args)
    {
       throwObsoleteClassException();
    }
}
