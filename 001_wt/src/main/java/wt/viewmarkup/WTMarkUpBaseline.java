/*
 * Persistable non-strict baseline for markups, whose persistent filterName the generated
 * superclass limits to 60 characters. New instances come from newWTMarkUpBaseline, which
 * constructs an object and initializes it before returning it.
 */
package wt.viewmarkup;

import com.ptc.windchill.annotations.metadata.ColumnProperties;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;

import wt.fc.WTObject;
import wt.util.WTException;
import wt.vc.baseline.NonStrictBaseline;

@GenAsPersistable(superClass=WTObject.class, interfaces={NonStrictBaseline.class}, properties={@GeneratedProperty(name="filterName", type=String.class, constraints=@PropertyConstraints(upperLimit=60), columnProperties=@ColumnProperties(persistent=true))})
public class WTMarkUpBaseline extends _WTMarkUpBaseline
{
  static final long serialVersionUID = 1L;

  public static WTMarkUpBaseline newWTMarkUpBaseline()
    throws WTException
  {
    WTMarkUpBaseline baseline = new WTMarkUpBaseline();
    baseline.initialize();
    return baseline;
  }
}
