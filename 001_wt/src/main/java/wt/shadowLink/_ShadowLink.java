/*
 * Links two ShadowBaseline objects as primary shadow (role A) and secondary shadow (role B),
 * mapping each typed getter and setter onto the generic role accessors of ObjectToObjectLink.
 */
package wt.shadowLink;

import wt.fc.ObjectToObjectLink;
import wt.shadow.ShadowBaseline;
import wt.util.WTPropertyVetoException;

/**
 * Generated base of {@link ShadowLink}: its two roles, primaryShadow (A) and secondaryShadow (B).
 */
public abstract class _ShadowLink extends ObjectToObjectLink {

   static final long serialVersionUID = 1;

   static final String CLASSNAME = ShadowLink.class.getName();

   public static final String PRIMARY_SHADOW_ROLE = "primaryShadow";

   public static final String SECONDARY_SHADOW_ROLE = "secondaryShadow";

   public ShadowBaseline getPrimaryShadow() {
      // Casts the generic role A object, so a role A object that is not a ShadowBaseline gives a
      // ClassCastException.
      return (ShadowBaseline) getRoleAObject();
   }

   public void setPrimaryShadow(ShadowBaseline primaryShadow) throws WTPropertyVetoException {
      setRoleAObject(primaryShadow);
   }

   public ShadowBaseline getSecondaryShadow() {
      return (ShadowBaseline) getRoleBObject();
   }

   public void setSecondaryShadow(ShadowBaseline secondaryShadow) throws WTPropertyVetoException {
      setRoleBObject(secondaryShadow);
   }

   @Override
   public String getConceptualClassname() {
      // Reports ShadowLink, not this abstract base, as the conceptual class name.
      return CLASSNAME;
   }
}
