/*
 * Supplies one table column: the full name of the creator of a workflow process, under a localized
 * column header. The context object set on it is cast to WfProcess, and getValue reads from it. A
 * static block reads the verbose setting and loads the message bundle once, in the context locale
 * at class load. The column header instead uses the instance locale, which defaults lazily to the
 * current context locale.
 */
package wt.workflow.work;

import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.fc.WTObject;
import wt.log4j.LogR;
import wt.util.WTContext;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.workflow.TableField;
import wt.workflow.engine.WfProcess;

public class AssociatedProcessOwner implements TableField
{
  private static final String RESOURCE = "wt.workflow.work.workResource";
  private static ResourceBundle rb = null;
  private Locale myLocale = null;

  private static boolean VERBOSE = false;
  private WfProcess myProcess = null;
  private static final Logger logger = LogR.getLogger(AssociatedProcessOwner.class.getName());
  
  @Override
  public void setContextObject(WTObject object)
  {
    // Any context object that is not a WfProcess fails here with a ClassCastException.
    myProcess = (WfProcess) object;
  }
  
  public WfProcess getProcess()
  {
    return myProcess;
  }
  
  /**
  * Returns the name of the creator of the workflow process.
  * @return String
  */
  @Override
  public String getValue()
  {
    String creator = null;
    try
    {
      // Any failure, including an unset process, is logged and replaced by a fallback message from
      // the static bundle, not from myLocale.
      creator = getProcess().getCreator().getFullName();
    }
    catch (Exception e)
    {
      logger.error("Exception occurred getting the owner of workflow process : " + getProcess(), e);
      creator = rb.getString("85");
    }
    return creator;
  }

  /**
  * Returns the column name for the creator of the workflow process.
  * @return String
  */
  @Override
  public String getColumnName()
  {
    return new WTMessage(RESOURCE, "66", null).getLocalizedMessage(getLocale());
  }

  /**
   * Runs once at class load; any failure becomes an ExceptionInInitializerError, and the class
   * cannot then be used.
   */
  static
  {
    try
    {
      WTProperties wtproperties = WTProperties.getLocalProperties();
      VERBOSE = wtproperties.getProperty("wt.workflow.verbose", false);
      rb = ResourceBundle.getBundle(RESOURCE, (WTContext.getContext()).getLocale());
      // Verbose mode only raises the logger to DEBUG when debug output is not already enabled.
      if (VERBOSE)
      {
        if (!logger.isDebugEnabled())
          logger.setLevel(Level.DEBUG);
      }
    }
    catch (Throwable ex)
    {
      throw new ExceptionInInitializerError(ex);
    }
  }
  
  public void setLocale(Locale locale)
  {
    myLocale = locale;
  }
  
  public Locale getLocale()
  {
    // The first call caches the context locale, so later changes to the context do not affect this
    // instance.
    if (myLocale == null)
      myLocale = (WTContext.getContext()).getLocale();
    return myLocale;
  }
}
