/*
 * Persistable markup that lazily looks up and caches the single navigation criteria it owns, and
 * is created through a static factory that sets its name. Its persisted shape, including the
 * allowCopyForward flag with an initial value of true, comes from the generated superclass
 * described by the annotation.
 */
package wt.viewmarkup;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.IconProperties;
import com.ptc.windchill.annotations.metadata.OracleTableSize;
import com.ptc.windchill.annotations.metadata.TableProperties;

import wt.access.AdHocControlled;
import wt.fc.Item;
import wt.fc.collections.WTCollection;
import wt.filter.NavigationCriteria;
import wt.filter.NavigationCriteriaHelper;
import wt.ownership.Ownable;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.wvs.WVSLogger;

@GenAsPersistable(superClass=Item.class, interfaces={MarkUp.class, Ownable.class, AdHocControlled.class}, properties={@GeneratedProperty(name="allowCopyForward", type=boolean.class, initialValue="true", javaDoc="Should the markup be copied forward to the next iteration of the Viewable?")}, tableProperties=@TableProperties(oracleTableSize=OracleTableSize.HUGE), iconProperties=@IconProperties(standardIcon="wt/clients/images/wvs/markup.gif", openIcon="wt/clients/images/generic.gif"))

public class WTMarkUp extends _WTMarkUp
{
  static final long serialVersionUID = 1L;
  private static final WVSLogger logger = WVSLogger.getLogger(WTMarkUp.class, "wt.wvs.viewmarkup");
  // Filled by getNavigationCriteria only when exactly one owned criteria exists.
  transient NavigationCriteria navigationCriteria = null;

  public NavigationCriteria getNavigationCriteria()
    throws WTException
  {
    if (this.navigationCriteria == null) {
      // An empty result is logged and leaves the cache null, so null is returned and each later
      // call queries again; two or more criteria are logged and raise WTException; exactly one is
      // cached and returned.
      WTCollection ownedCriterias = NavigationCriteriaHelper.service.getOwnedNavigationCriterias(this);
      if (ownedCriterias.isEmpty())
        logger.info(new StringBuilder().append("No Navigation Criteria found for Markup : ").append(getName()).toString());
      else if (ownedCriterias.size() != 1) {
        logger.info(new StringBuilder().append("More than one Navigation Criteria found for Markup : ").append(getName()).toString());

        throw new WTException(new StringBuilder().append("More than one Navigation Criteria found for Markup : ").append(getName()).toString());
      }
      else {
        this.navigationCriteria = ((NavigationCriteria)ownedCriterias.persistableIterator().next());
      }
    }
    return this.navigationCriteria;
  }

  public static WTMarkUp newWTMarkUp(String name)
    throws WTPropertyVetoException
  {
    // initialize runs after construction, so a name that setName rejects surfaces from the factory
    // as WTPropertyVetoException.
    WTMarkUp markUp = new WTMarkUp();
    markUp.initialize(name);
    return markUp;
  }

  protected void initialize(String name)
    throws WTPropertyVetoException
  {
    setName(name);
  }

  public String getIdentity()
  {
    // Identity is just the name, so two markups with the same name show the same identity.
    return getName();
  }
}
