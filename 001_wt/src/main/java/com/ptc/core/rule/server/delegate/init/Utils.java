package com.ptc.core.rule.server.delegate.init;

import java.lang.reflect.Method;
import java.util.List;

import wt.inf.container.WTContainerRef;
import wt.rule.algorithm.RuleAlgorithmHelper;
import wt.rule.init.AlgoValue;
import wt.rule.init.Attr;
import wt.rule.init.InitRuleEvaluator;
import wt.rule.init.InitRuleHelper;
import wt.rule.init.VarDef;
import wt.rule.init.VarRef;
import wt.util.WTException;

/**
 * The default evaluator of initialization rules. A value is the result of its algorithm applied
 * to its arguments; an argument is a literal, a nested value, an attribute of the object the
 * rule is evaluated for (read through its getters, a dotted id reading a path), or a reference
 * to a variable declared in the same rule.
 */
public class Utils implements InitRuleEvaluator {

   /**
    * Reflective failures while reading arguments are rethrown as WTException.
    */
   public Object getValue(AlgoValue aValue, Object context, WTContainerRef container) throws WTException {
      Object[] args;
      try {
         args = getArgs(aValue, context, container);
      } catch (ReflectiveOperationException e) {
         throw new WTException(e);
      }
      return RuleAlgorithmHelper.calculate(aValue.getAlgorithm(), args, container);
   }

   public Object[] getArgs(AlgoValue aValue, Object context, WTContainerRef container)
         throws ClassNotFoundException, InstantiationException, IllegalAccessException, WTException {
      List<Object> args = aValue.getArgs();
      Object[] values = new Object[args.size()];
      for (int i = 0; i < values.length; i++) {
         Object arg = args.get(i);
         // Nested values are computed first, depth first, so the algorithm only ever gets finished
         // values.
         if (arg instanceof AlgoValue) {
            values[i] = getValue((AlgoValue) arg, context, container);
         } else if (arg instanceof Attr) {
            values[i] = getValue((Attr) arg, context);
         } else if (arg instanceof VarRef) {
            // A variable is looked up and computed again at every reference to it.
            VarDef def = InitRuleHelper.getVarDef(((VarRef) arg).getId(), context, container);
            if (def == null) {
               // An undeclared variable is an error, not a null argument.
               throw new WTException("Variable " + ((VarRef) arg).getId() + " is not declared in the rule");
            }
            values[i] = getValue(def, context, container);
         } else {
            // Anything else is a literal and is passed as it is.
            values[i] = arg;
         }
      }
      return values;
   }

   public Object getValue(Attr attr, Object context) throws WTException {
      Object value = context;
      // "a.b" calls getA() on the context, then getB() on its result. A null partway through gives
      // null, not an error.
      for (String name : attr.getId().split("\\.")) {
         if (value == null) {
            return null;
         }
         value = read(value, name);
      }
      return value;
   }

   private static Object read(Object object, String name) throws WTException {
      // Each segment of the id must be non-empty, since its first character is upper-cased.
      String suffix = Character.toUpperCase(name.charAt(0)) + name.substring(1);
      // "get" is tried before "is"; only public methods without arguments are found.
      for (String prefix : new String[] { "get", "is" }) {
         try {
            Method getter = object.getClass().getMethod(prefix + suffix);
            return getter.invoke(object);
         } catch (NoSuchMethodException e) {
            // try the next form
         } catch (Exception e) {
            // Any other failure, including one thrown by the getter itself, is wrapped with the
            // attribute and class names.
            throw new WTException(e, "Attribute " + name + " of " + object.getClass().getName() + " cannot be read");
         }
      }
      throw new WTException("Attribute " + name + " is not found on " + object.getClass().getName());
   }
}
