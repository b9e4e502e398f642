/*
 * Signals invalid QML, with its message looked up by key in the template resource bundle.
 */
package wt.query.template;

import wt.util.WTException;

public class InvalidQMLException extends WTException
{
    private static final String RESOURCE =
	templateResource.class.getName();

    public InvalidQMLException(String key)
    {
	super(RESOURCE, key, null);
    }
}
