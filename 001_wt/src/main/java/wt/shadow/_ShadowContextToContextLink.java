/*
 * Holds two ShadowContext objects as the A and B roles of an object-to-object link, with typed
 * accessors that cast or pass straight through to the generic role accessors of
 * ObjectToObjectLink. Subclasses set both roles at once through initialize.
 */
package wt.shadow;

import wt.fc.ObjectToObjectLink;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * Generated base of {@link ShadowContextToContextLink}: its two roles, ShadowContextRoleA and
 * ShadowContextRoleB.
 */
public abstract class _ShadowContextToContextLink extends ObjectToObjectLink {

   static final long serialVersionUID = 1;

   static final String CLASSNAME = ShadowContextToContextLink.class.getName();

   public static final String SHADOW_CONTEXT_ROLE_AROLE = "ShadowContextRoleA";

   public static final String SHADOW_CONTEXT_ROLE_BROLE = "ShadowContextRoleB";

   public ShadowContext getShadowContextRoleA() {
      // Casts the generic role A object, so anything other than a ShadowContext stored there gives
      // a ClassCastException.
      return (ShadowContext) getRoleAObject();
   }

   public void setShadowContextRoleA(ShadowContext context) throws WTPropertyVetoException {
      setRoleAObject(context);
   }

   public ShadowContext getShadowContextRoleB() {
      return (ShadowContext) getRoleBObject();
   }

   public void setShadowContextRoleB(ShadowContext context) throws WTPropertyVetoException {
      setRoleBObject(context);
   }

   protected void initialize(ShadowContext roleA, ShadowContext roleB) throws WTException {
      try {
         // Role A is set first, so a veto on it leaves role B unset; either veto comes back as a
         // WTException.
         setShadowContextRoleA(roleA);
         setShadowContextRoleB(roleB);
      }
      catch (WTPropertyVetoException e) {
         throw new WTException(e);
      }
   }

   @Override
   public String getConceptualClassname() {
      return CLASSNAME;
   }
}
