/*
 * Static entry points for init rules. They find the INIT rule for an object in a container and
 * have the shared evaluator service turn it into an AttributeValues spec. They then answer
 * questions about single attribute values, constraints and variable definitions in that spec. Each
 * lookup by object finds and evaluates the rule again, and nothing is cached here. The constraint
 * checks go one step further: they evaluate a constraint's algorithm and scan the returned
 * wrappers for a given constraint class name.
 */
package wt.rule.init;

import com.ptc.core.meta.common.TypeIdentifier;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import wt.inf.container.WTContainerRef;
import wt.lifecycle.LifeCycleHelper;
import wt.lifecycle.LifeCycleTemplate;
import wt.lifecycle.PhaseTemplate;
import wt.lifecycle.State;
import wt.log4j.LogR;
import wt.rule.Rule;
import wt.rule.RuleHelper;
import wt.rule.RuleType;
import wt.rule.algorithm.RuleAlgorithmHelper;
import wt.rule.util.XMLUtils;
import wt.services.ServiceFactory;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class InitRuleHelper
{
  private static final String CLASSNAME = InitRuleHelper.class.getName();
  private static final Logger log = LogR.getLogger(CLASSNAME);

  /**
   * Looked up once when the class loads and shared by every method here, and by RuleEvalContext,
   * to evaluate rules and build algorithm arguments.
   */
  public static final InitRuleEvalService evaluator =
                    (InitRuleEvalService)ServiceFactory.getService(InitRuleEvalService.class);

  public static final AttributeValues getAttributeValues(Rule rule)
    throws WTException
  {
    return evaluator.getAttributeValues(rule);
  }

  public static final AttributeValues getAttributeValues(Object object, WTContainerRef containerRef)
    throws WTException
  {
    // Finds the INIT rule that applies to the object in the given container, then evaluates it
    // through the overload above.
    return getAttributeValues(RuleHelper.service.getRule(object, RuleType.INIT, containerRef));
  }

  public static final AttributeValues getAttributeValues(InputSource source)
    throws IOException, SAXException
  {
    InitRuleContentHandler handler = new InitRuleContentHandler();
    XMLUtils.parseSpecification(source, handler);
    if (log.isDebugEnabled())
    {
      log.debug("Spec:");
      log.debug(handler.getSpec());
    }
    // The result is the spec the handler built while parsing; a fresh handler per call keeps specs
    // from separate calls apart.
    return handler.getSpec();
  }

  /**
   * Merges the second spec into the first and returns the first, which is changed in place while
   * the second is only read. Values, constraints and variable definitions are matched by id in the
   * same way. An incoming entry is copied into the first spec when the first has no entry with
   * that id, or when the incoming entry is final. Example: the first has name=A (not final) and
   * the second has name=B; if B is not final A stays, and if B is final it is copied over A.
   */
  public static AttributeValues mergeAttributeValues(AttributeValues attributeValues1, AttributeValues attributeValues2)
  {
    Iterator itr = attributeValues2.getAttrValues().iterator();
    while (itr.hasNext())
    {
      AttrValue attrValue = (AttrValue)itr.next();
      AttrValue oldAttrValue = attributeValues1.getAttrValue(attrValue.getId());
      if ((oldAttrValue == null) || (attrValue.isFinalAttr()))
        attrValue.copyTo(attributeValues1);
    }
    itr = attributeValues2.getAttrConstraints().iterator();
    while (itr.hasNext())
    {
      AttrConstraint attrConstraint = (AttrConstraint)itr.next();
      AttrConstraint oldAttrConstraint = attributeValues1.getAttrConstraint(attrConstraint.getId());
      if ((oldAttrConstraint == null) || (attrConstraint.isFinalAttr()))
        attrConstraint.copyTo(attributeValues1);
    }
    
    itr = attributeValues2.getVarDefs().iterator();
    while (itr.hasNext())
    {
    	VarDef varDef = (VarDef)itr.next();
    	VarDef oldVarDef = attributeValues1.getVarDef(varDef.getId());
    	if(oldVarDef == null || varDef.isFinalAttr())
    		varDef.copyTo(attributeValues1);
    }
    return attributeValues1;
  }

  public static final AttrValue getAttrValue(String id, Rule rule)
    throws WTException
  {
    AttributeValues attributes = getAttributeValues(rule);
    // A null spec from evaluation yields null rather than an exception; the same guard recurs in
    // each lookup below.
    return attributes == null ? null : attributes.getAttrValue(id);
  }

  public static final AttrValue getAttrValue(String id, Object object, WTContainerRef containerRef)
    throws WTException
  {
    AttributeValues attributes = getAttributeValues(object, containerRef);
    return attributes == null ? null : attributes.getAttrValue(id);
  }

  public static final boolean hasAttrValue(String id, Rule rule)
    throws WTException
  {
    AttrValue attr = getAttrValue(id, rule);
    // An attribute that is present but marked ignore counts as absent, so this is true only for a
    // found, non-ignored value.
    return (attr == null) ? false : (!attr.isIgnore());
  }

  public static final boolean hasAttrValue(String id, Object object, WTContainerRef containerRef)
    throws WTException
  {
    AttrValue attr = getAttrValue(id, object, containerRef);
    return (attr == null) ? false : (!attr.isIgnore());
  }

  public static void setContents(Rule rule, AttributeValues attributeValues)
    throws IOException, WTPropertyVetoException, WTException
  {
    // Serializes the spec as XML into memory and replaces the rule's contents with it; 200 is only
    // the writer's starting capacity, which grows as needed.
    StringWriter writer = new StringWriter(200);
    attributeValues.writeXML(writer);
    rule.setContents(writer.toString());
  }

  public static final AttrConstraint getAttrConstraint(String id, Rule rule)
    throws WTException
  {
    AttributeValues attributes = getAttributeValues(rule);
    return attributes == null ? null : attributes.getAttrConstraint(id);
  }

  public static final AttrConstraint getAttrConstraint(String id, Object object, WTContainerRef containerRef)
    throws WTException
  {
    AttributeValues attributes = getAttributeValues(object, containerRef);
    return attributes == null ? null : attributes.getAttrConstraint(id);
  }

  public static final boolean hasAttrConstraint(String id, Rule rule)
    throws WTException
  {
    AttrConstraint attr = getAttrConstraint(id, rule);
    // As with hasAttrValue, a constraint marked ignore reports false.
    return (attr == null) ? false : (!attr.isIgnore());
  }

  public static final boolean hasAttrConstraint(String id, Object object, WTContainerRef containerRef)
    throws WTException
  {
    AttrConstraint attrConstraint = getAttrConstraint(id, object, containerRef);
    return (attrConstraint == null) ? false : (!attrConstraint.isIgnore());
  }

  public static VarDef getVarDef(String id, Rule rule) 
  	throws WTException
  {
  	AttributeValues attributes = getAttributeValues(rule);
  	return attributes == null ? null : attributes.getVarDef(id);
  }

  public static VarDef getVarDef(String id, Object object, WTContainerRef	containerRef) 
  	throws WTException
  {
    AttributeValues attributes = getAttributeValues(object, containerRef);
    return attributes == null ? null : attributes.getVarDef(id);
  }

  public static boolean hasVarDef(String id, Rule rule) 
  	throws WTException
  {
    // Unlike the value and constraint checks, this tests presence only, with no ignore flag.
    return getVarDef(id, rule) != null;
  }

  public static boolean hasVarDef(String id, Object object, WTContainerRef containerRef) 
  	throws WTException
  {
    return getVarDef(id, object, containerRef) != null;
  }

  /**
   * Returns the state of the first phase of the lifecycle template that the type's "lifeCycle.id"
   * rule value resolves to. It returns null when there is no such value, when the template has no
   * phases, or when any step fails.
   */
  public static State getInitialState(TypeIdentifier typeId, WTContainerRef containerRef)
    throws WTException
  {
    State state = null;

    AttrValue lifecycleAttr = getAttrValue("lifeCycle.id", typeId, containerRef);
    if (lifecycleAttr != null)
    {
      try
      {
        // The evaluator builds the algorithm's arguments from the rule value and the type;
        // calculate must return a LifeCycleTemplate, or the cast fails into the catch below.
        Object[] args = evaluator.getArgs(lifecycleAttr, typeId, containerRef);
        Object lifecycle = RuleAlgorithmHelper.calculate(lifecycleAttr.getAlgorithm(), args, containerRef);
        Iterator itr = LifeCycleHelper.service.getPhaseTemplates((LifeCycleTemplate)lifecycle).iterator();
        if (itr.hasNext())
          state = ((PhaseTemplate)itr.next()).getPhaseState();
      }
      catch (Exception e)
      {
        // Any exception here, a ClassCastException included, is logged only at trace level and the
        // method returns null.
        log.trace(e, e);
      }
    }
    return state;
  }

  public static boolean isPregenerated(String id, Object object, WTContainerRef containerRef)
    throws WTException
  {
    // Each of these four checks is constraintExists with a fixed constraint class name; only the
    // server-assigned check has a fallback when the attribute has no constraint.
    return constraintExists(id, object, containerRef, "com.ptc.core.meta.container.common.impl.PreGeneratedValue");
  }

  public static boolean isImmutable(String id, Object object, WTContainerRef containerRef)
    throws WTException
  {
    return constraintExists(id, object, containerRef, "com.ptc.core.meta.container.common.impl.ImmutableConstraint");
  }

  public static boolean isServerAssigned(String id, Object object, WTContainerRef containerRef)
    throws WTException
  {
    return constraintExists(id, object, containerRef, "com.ptc.core.meta.container.common.impl.ServerAssignedConstraint");
  }

  public static boolean isHidden(String id, Object object, WTContainerRef containerRef)
    throws WTException
  {
    return constraintExists(id, object, containerRef, "com.ptc.core.meta.container.common.impl.HiddenConstraint");
  }

  /**
   * True when the attribute's constraint, once its algorithm is evaluated, yields a list holding a
   * wrapper whose constraint class name equals classname exactly. The result is cast to ArrayList,
   * so any other result type throws an uncaught ClassCastException.
   */
  private static boolean constraintExists(String id, Object object, WTContainerRef containerRef, String classname)
    throws WTException
  {
    AttrConstraint attrConstraint = getAttrConstraint(id, object, containerRef);
    if (attrConstraint != null)
    {
      try
      {
        Object[] args = evaluator.getArgs(attrConstraint, object, containerRef);
        ArrayList constraintList = (ArrayList)RuleAlgorithmHelper.calculate(attrConstraint.getAlgorithm(), args, containerRef);
        for (int i = 0; i < constraintList.size(); i++)
        {
          RuleConstraintWrapperInterface constraintWrapper = (RuleConstraintWrapperInterface)constraintList.get(i);
          if (constraintWrapper.getConstraint_classname().equals(classname)) return true;
        }
      }
      catch (ClassNotFoundException e)
      {
        // The three reflection failures from calculate are rethrown as WTException wrapping the
        // cause; other exceptions pass through unwrapped.
        throw new WTException(e);
      }
      catch (InstantiationException e)
      {
        throw new WTException(e);
      }
      catch (IllegalAccessException e)
      {
        throw new WTException(e);
      }
    }
    else if (classname.equals("com.ptc.core.meta.container.common.impl.ServerAssignedConstraint"))
    {
      // without a constraint, an assigned value makes the attribute server assigned
      return hasAttrValue(id, object, containerRef);
    }
    // Reached when a constraint exists but no wrapper matches, or when there is no constraint and
    // the check is not the server-assigned one.
    return false;
  }
}
