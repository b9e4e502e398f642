/*
 * Base interface that only extends Persistable and declares nothing.
 */
package wt.option;

import wt.fc.Persistable;

public interface _IndependentAssignableContext extends Persistable 
{
  
}
