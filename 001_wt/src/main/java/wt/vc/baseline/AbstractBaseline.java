/*
 * Declares the contract for a persistable baseline. Beyond the interfaces listed in
 * GenAsPersistable, an implementation exposes its TypeDefinitionInfo, a value getter, a string
 * name/value setter and getFlexTypeIdPath.
 */
package wt.vc.baseline;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;

import wt.fc.UniquelyIdentified;
import wt.folder.history.Movable;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainedIdentified;
import wt.type.TypeDefinitionInfo;
import wt.type.Typed;

@GenAsPersistable(interfaces={UniquelyIdentified.class,WTContained.class,WTContainedIdentified.class,Movable.class,StrictNonStrictBaseline.class,Typed.class},extendable=true)
public interface AbstractBaseline extends _AbstractBaseline
{
	static final long serialVersionUID = 1L;
	public TypeDefinitionInfo getTypeDefinitionInfo();
	public Object getValue();
	public void setValue(String name, String value);
	public String getFlexTypeIdPath();
}
