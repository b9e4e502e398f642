/*
 * Persistable type marker; it declares no members beyond its generated base interface.
 */
package wt.option;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;

import wt.fc.Persistable;

@GenAsPersistable(interfaces={
    Persistable.class
})
public interface IndependentAssignableContext
    extends _IndependentAssignableContext
{
}
