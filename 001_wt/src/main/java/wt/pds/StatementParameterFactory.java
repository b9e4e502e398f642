/*
 * Builds the StatementParameter objects that statements bind. The shared instance comes from
 * DataServiceFactory, so the concrete subclass is chosen there. Plain values become basic
 * parameters, typed when a JDBC type is given. DatastoreType values get a
 * DatastoreTypeStatementParameter whose implementation is picked per business class through an
 * application-context selector. Struct and array parameters, and the per-class setup that
 * initializeTypes drives over every concrete DatastoreStruct and DatastoreArray descendant, are
 * left to subclasses. Static helpers report whether any parameter is a struct or array parameter.
 */
package wt.pds;

import java.util.List;

import wt.dataservice.DataServiceFactory;
import wt.fc.DatastoreArray;
import wt.fc.DatastoreStruct;
import wt.fc.DatastoreType;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospector;
import wt.pom.DBProperties;
import wt.pom.WTConnection;
import wt.services.applicationcontext.ApplicationContext;
import wt.services.applicationcontext.ApplicationContextChild;
import wt.services.applicationcontext.ApplicationContextFactory;
import wt.services.applicationcontext.ApplicationContextServices;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public abstract class StatementParameterFactory
  implements ApplicationContextChild
{
  private static final String RESOURCE = "wt.pds.pdsResource";
  private static final String CLASSNAME = StatementParameterFactory.class.getName();
  /**
   * Assigned once in the static initializer and never replaced; getInstance returns it even if the
   * lookup gave null.
   */
  private static StatementParameterFactory instance;
  private ApplicationContext applicationContext;
  private static final String STATEMENT_PARAMETER_SELECTOR_RESOURCE = "wt.pds.DatastoreTypeStatementParameter.selector";
  private static final String DEFAULT_SELECTOR = "DEFAULT";
  /**
   * Used by newStatementParameter(Object, ClassInfo) to resolve the implementation name for a
   * business class.
   */
  private static final ApplicationContextServices APPLICATION_CONTEXT_SERVICES = ApplicationContextFactory.getDefaultApplicationContextServices();

  static
  {
    DataServiceFactory dataServices = DataServiceFactory.getDefault();
    instance = (StatementParameterFactory)dataServices.get(StatementParameterFactory.class);
  }

  public static StatementParameterFactory getInstance() { return instance; }

  /**
   * Untyped variant; the two-argument form below carries an explicit JDBC type code.
   */
  public StatementParameter newStatementParameter(Object value)
  {
    return new BasicStatementParameter(value);
  }

  public StatementParameter newStatementParameter(Object value, int jdbcType)
  {
    return new BasicTypedStatementParameter(value, jdbcType);
  }

  public abstract StatementParameter newStructStatementParameter(String name, Object struct)
    throws WTPropertyVetoException;

  public abstract StatementParameter newArrayStatementParameter(String name, Object structs)
    throws WTPropertyVetoException;

  public abstract StatementParameter newArrayStatementParameter(String name, Object structs, String initValue)
    throws WTPropertyVetoException;

  public StatementParameter[] newStatementParameterArray(Object[] params)
    throws WTException
  {
    return newStatementParameterArray(params, null);
  }

  /**
   * Returns null, not an empty array, when params is null or empty. A non-null types array is read
   * by the same index, so it must be at least as long as params. Types are ignored for entries
   * that are already StatementParameters or are DatastoreTypes: with params {p, "x"}, where p is a
   * StatementParameter, and types {t0, VARCHAR}, p passes through unchanged and "x" becomes a
   * VARCHAR-typed parameter.
   */
  public StatementParameter[] newStatementParameterArray(Object[] params, int[] types)
    throws WTException
  {
    StatementParameter[] values = null;
    int arrayLength = params == null ? 0 : params.length;

    if (arrayLength > 0) {
      values = new StatementParameter[arrayLength];

      for (int i = 0; i < arrayLength; i++)
      {
        if ((params[i] instanceof StatementParameter)) {
          values[i] = ((StatementParameter)params[i]);
        } else if ((params[i] instanceof DatastoreType)) {
          values[i] = newStatementParameter((DatastoreType)params[i]);
        } else {
          values[i] = (types == null ? 
            newStatementParameter(params[i]) : 
            newStatementParameter(params[i], types[i]));
        }
      }
      
    }

    return values;
  }

  /**
   * Struct classes are all set up before any array class, and abstract descendants are skipped.
   * Outside upgrade-schema mode the first failing class stops the run. In that mode each failure
   * is dropped and the loop continues with the next class.
   */
  public void initializeTypes(WTConnection connection)
    throws WTException
  {
    ClassInfo[] structs = WTIntrospector.getClassInfo(DatastoreStruct.class).getDescendentInfos();
    int structCount = 
      structs == null ? 0 : structs.length;

    for (int i = 0; i < structCount; i++) {
      try
      {
        if (structs[i].isConcrete())
          initializeStruct(connection, structs[i]);
      } catch (WTException e) {
        if (!DBProperties.upgradeSchemaMode) throw e;

      }

    }

    ClassInfo[] arrays = WTIntrospector.getClassInfo(DatastoreArray.class).getDescendentInfos();
    int arrayCount = 
      arrays == null ? 0 : arrays.length;

    for (int i = 0; i < arrayCount; i++) {
      try
      {
        if (arrays[i].isConcrete())
          initializeArray(connection, arrays[i]);
      } catch (WTException e) {
        if (!DBProperties.upgradeSchemaMode) throw e;
      }
    }
  }

  protected abstract void initializeStruct(WTConnection connection, ClassInfo info)
    throws WTException;

  protected abstract void initializeArray(WTConnection connection, ClassInfo info)
    throws WTException;

  /**
   * The implementation is looked up by the class's business class under the selector key, with
   * DEFAULT as the fallback name. The result is fetched from DataServiceFactory under that name.
   */
  public StatementParameter newStatementParameter(Object value, ClassInfo classInfo)
    throws WTException
  {
    String implementation = APPLICATION_CONTEXT_SERVICES.getServiceImplementationName(this, 
      classInfo.getBusinessClass(), 
      "wt.pds.DatastoreTypeStatementParameter.selector", 
      "DEFAULT");

    DatastoreTypeStatementParameter statementParameter = 
      (DatastoreTypeStatementParameter)DataServiceFactory.getDefault().get(DatastoreTypeStatementParameter.class, implementation);
    try
    {
      // The datastore type is set before the value; a veto from either setter is rethrown as a
      // WTException.
      statementParameter.setDatastoreType(classInfo);
      statementParameter.setValue(value);
    } catch (WTPropertyVetoException wpve) {
      throw new WTException(wpve);
    }

    return statementParameter;
  }

  /**
   * Binds the type's getValues result and resolves the class info from the object's runtime class,
   * not from a declared type.
   */
  public StatementParameter newStatementParameter(DatastoreType type)
    throws WTException
  {
    return newStatementParameter(type.getValues(), 
      WTIntrospector.getClassInfo(type.getClass()));
  }

  public ApplicationContext getApplicationContext()
  {
    return this.applicationContext;
  }

  public void setApplicationContext(ApplicationContext applicationContext)
    throws WTPropertyVetoException
  {
    this.applicationContext = applicationContext;
  }

  /**
   * Only struct and array statement parameters count as type parameters; any other object, null
   * included, does not.
   */
  static boolean isTypeParameter(Object param) {
    return (param instanceof AbstractStructStatementParameter) || 
      (param instanceof AbstractArrayStatementParameter);
  }

  /**
   * Stops at the first type parameter found; a null or empty list gives false.
   */
  static boolean isTypeParameter(List params) {
    boolean isType = false;
    int count = 0;

    count = params == null ? 0 : params.size();

    for (int i = 0; i < count; i++) {
      if (isTypeParameter(params.get(i))) {
        isType = true;
        break;
      }
    }

    return isType;
  }

  /**
   * Same scan as the list form, over an array; null or empty gives false.
   */
  static boolean isTypeParameter(StatementParameter[] params)
  {
    boolean isType = false;
    int count = 0;

    count = params == null ? 0 : params.length;

    for (int i = 0; i < count; i++) {
      if (isTypeParameter(params[i])) {
        isType = true;
        break;
      }
    }

    return isType;
  }
}
