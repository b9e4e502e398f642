/*
 * Caches the values of rule variables by id for one evaluation context. A value not yet cached is
 * resolved by finding its VarDef in the init rule for the instance and evaluating it. The cache
 * travels with the object through externalization.
 */
package wt.rule.init;

import com.ptc.core.meta.type.common.TypeInstance;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Hashtable;

import org.apache.log4j.Logger;

import wt.inf.container.WTContainerRef;
import wt.log4j.LogR;
import wt.util.WTException;

public class RuleEvalContext
    implements Externalizable
{
  private static final String CLASSNAME = RuleEvalContext.class.getName();

  /**
   * Maps each VarRef id to its evaluated value; only non-null values are ever put in.
   */
  private Hashtable varDefTable = new Hashtable();
  static final long serialVersionUID = 1L;  // java.io.Serializable
  public static final long EXTERNALIZATION_VERSION_UID = 4636074390539643468L;  //change when external form changes
  private static final String RULE_RESOURCE = "wt.rule.ruleResource";
  private static final Logger logger = LogR.getLogger(CLASSNAME);

  public void writeExternal(ObjectOutput output)
    throws IOException
  {
    // The version number goes first so that readExternal can reject a stream written in another
    // form before reading the table.
    output.writeLong(EXTERNALIZATION_VERSION_UID);
    output.writeObject(varDefTable);
  }

  public void readExternal(ObjectInput input)
    throws IOException, ClassNotFoundException
  {
    long stream_uid = input.readLong();
    if(stream_uid == EXTERNALIZATION_VERSION_UID)
      varDefTable = (Hashtable)input.readObject();
    else
      throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + stream_uid + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
  }

  public Object getValue(VarRef varRef, TypeInstance instance, WTContainerRef containerRef)
    throws WTException
  {
    String id = varRef.getId();
    Object result = varDefTable.get(id);
    // Since nulls are never stored, a null result is always a miss, so a variable that evaluates
    // to null is looked up and evaluated again on each call.
    if (result == null && !varDefTable.containsKey(id))
    {
      VarDef varDef = InitRuleHelper.getVarDef(id, instance, containerRef);
      if (varDef == null)
      {
        logger.debug("The variable reference(VarRef), " + id + " in the OIR does not have a corresponding variable definition (VarDef).");
        // A missing definition fails with message key 611 from the rule resource bundle; the
        // variable's id appears only in the debug log, not in the exception.
        throw new WTException(RULE_RESOURCE, "611", null);
      }
      result = InitRuleHelper.evaluator.getValue(varDef, instance, containerRef);
      if (result != null)
        varDefTable.put(id, result);
    }
    return result;
  }
}
