/*
 * Migrates a part rule through one AttributeValues set, read at the start and written back at the
 * end. Missing gather constraints are added for lifeCycle, teamTemplate and folder.id values. An
 * existing number value has its arguments moved under a BooleanBranch on "variant" and gets a
 * BooleanBranch constraint. Name gets a variant branch value when it has none, and a BooleanBranch
 * constraint when it lacks one. The numberSectionUpdated field limits the number rewrite to the
 * first rule with a number value that a migrator instance handles.
 */
package wt.rule.impl;

import java.io.IOException;

import org.apache.log4j.Logger;

import wt.inf.container.WTContainerRef;
import wt.log4j.LogR;
import wt.rule.Rule;
import wt.rule.RuleMigrator;
import wt.rule.TypeBasedRule;
import wt.rule.init.Attr;
import wt.rule.init.AttrConstraint;
import wt.rule.init.AttrValue;
import wt.rule.init.AttributeValues;
import wt.rule.init.InitRuleHelper;
import wt.rule.init.Value;
import wt.rule.init.VarRef;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * This class seeks WTPart's rule and modifies it.
 * @see wt.rule.RuleMigrator
 */
public class WTPartRuleMigrator implements RuleMigrator {
	protected static final String CLASSNAME = WTPartRuleMigrator.class.getName();
	private static Logger logger = LogR.getLogger(CLASSNAME);
	/**
	 * Set on the first rule with a number value and never reset, so later rules handled by the
	 * same instance keep their number arguments unchanged but still get the number constraint.
	 */
	private boolean numberSectionUpdated = false;	
	public WTPartRuleMigrator() {
	}

	public Object migrateRule(Object arg1, Rule arg2, WTContainerRef arg3)
			throws WTException, WTPropertyVetoException {
		return null;
	}

	public void setContents(Object arg1, Rule arg2, WTContainerRef arg3)
			throws WTException, WTPropertyVetoException {
	}

	public void setContents(Rule rule) throws WTException, WTPropertyVetoException {		
	    	Object o = null;
		// The rule type only changes debug logging; the migration below is the same for every
		// rule.
		if (rule instanceof TypeBasedRule){
		    if (logger.isDebugEnabled()){
			logger.debug("==========TypeBasedRule==========");
			
			String containerName= ((TypeBasedRule)rule).getContainerName();
			logger.debug("====PrintOut the container name===="+containerName);
			
		    }
		}else{
		    if (logger.isDebugEnabled()){
			logger.debug("==========NOT TypeBasedRule==========");
		    }
		}
		AttributeValues attrs = InitRuleHelper.getAttributeValues(rule);		
		if (InitRuleHelper.hasAttrValue("lifeCycle.id", rule)) {
			if (!InitRuleHelper.hasAttrConstraint("lifeCycle.id", rule)) {
				attrs.setAttrConstraint(new AttrConstraint(attrs, "lifeCycle.id", "com.ptc.core.rule.server.impl.GatherAttributeConstraints", false, false, false));
			}
			if (!InitRuleHelper.hasAttrConstraint("lifeCycle", rule)) {
				attrs.setAttrConstraint(new AttrConstraint(attrs, "lifeCycle", "com.ptc.core.rule.server.impl.GatherAttributeConstraints", false, false, false));
			}
		}		
		if (InitRuleHelper.hasAttrValue("teamTemplate.id", rule)) {
			if (!InitRuleHelper.hasAttrConstraint("teamTemplate.id", rule)) {
				attrs.setAttrConstraint(new AttrConstraint(attrs, "teamTemplate.id", "com.ptc.core.rule.server.impl.GatherAttributeConstraints", false, false, false));
			}
			if (!InitRuleHelper.hasAttrConstraint("teamTemplate", rule)) {
				attrs.setAttrConstraint(new AttrConstraint(attrs, "teamTemplate", "com.ptc.core.rule.server.impl.GatherAttributeConstraints", false, false, false));
			}		
		}
		// Wrap the existing number arguments in a variant branch, only once per migrator.
		// If the number value is ignored and has no constraint, use
		// "com.ptc.core.rule.server.impl.GatherAttributeConstraints" as its constraint algorithm.
		if (InitRuleHelper.hasAttrValue("number", rule)) {
		    if(!numberSectionUpdated){
			numberSectionUpdated=true;
			AttrValue avNumber = attrs.getAttrValue("number");			
			int numberOfArgs = avNumber.getArgs().size();
			Object[] objArray = new Object[numberOfArgs];
			// Removing from the last index down avoids shifting the remaining arguments. With
			// three arguments, indexes 2, 1 and 0 land in objArray[2], [1] and [0], so the array
			// keeps the original order and avNumber ends empty.
			int idx = numberOfArgs - 1;
			// remove the arguments from the end, keeping their original order in objArray
			for (int x = 0; x< numberOfArgs; x++){
			    objArray[idx] = avNumber.removeArg(idx);
			    idx--;
			}
			// The branch is built with avNumber as parent and the EqualsTest on "variant" with the
			// branch as parent; the branch also receives "V" and "" as arguments.
			Value vGParent = new Value(avNumber, "wt.rule.algorithm.BooleanBranch");
			Value vParent  = new Value(vGParent, "wt.rule.algorithm.EqualsTest");
			vParent.addArg("variant");
			vGParent.addArg("V");
			vGParent.addArg("");
			Object obj;
			// Each saved argument goes back, in original order, through the addArg overload for
			// its runtime type; any unlisted type is added as its toString text.
			for (int i = 0; i<numberOfArgs; i++){
			    obj = objArray[i];
			    	if (obj instanceof Attr)
					avNumber.addArg((Attr)obj);
				else if (obj instanceof String)
					avNumber.addArg((String)obj);
				else if (obj instanceof Value)
					avNumber.addArg( (Value)obj);
				else if(obj instanceof VarRef)
					avNumber.addArg((VarRef)obj);
				else avNumber.addArg(obj.toString());
				if(logger.isDebugEnabled()){
					logger.debug(" existing number arg: " + obj.toString());
				}
			}	

		    }
		    // This check sits outside the once-only block, so any rule with a number value that
		    // lacks a constraint gets the BooleanBranch constraint.
		    if (!InitRuleHelper.hasAttrConstraint("number", rule)) {
				attrs.setAttrConstraint(new AttrConstraint(attrs, 
														   "number", "wt.rule.algorithm.BooleanBranch", false, false, false));
			}
		} else {
			if (!InitRuleHelper.hasAttrConstraint("number", rule)) {
				// In this branch number has no value, yet an entry may still exist; the null check
				// covers rules without one.
				AttrValue av = InitRuleHelper.getAttrValue("number", rule);
				if (av != null && av.isIgnore()) {
					attrs.setAttrConstraint(new AttrConstraint(attrs, "number", "com.ptc.core.rule.server.impl.GatherAttributeConstraints", false, false, false));
				}
			}
		}
		// Add a gather constraint for "folder.id" if it has a value but no constraint.
		if (InitRuleHelper.hasAttrValue("folder.id", rule)) {
                    if (!InitRuleHelper.hasAttrConstraint("folder.id", rule)) {
                        attrs.setAttrConstraint(new AttrConstraint(attrs, "folder.id",
                            "com.ptc.core.rule.server.impl.GatherAttributeConstraints", false, false, false));
                    }
	        }		
		// Add a variant name rule for "name" if it has no value.
		if (!InitRuleHelper.hasAttrValue("name", rule)) {
		    // The BooleanBranch value is built with three children: an EqualsTest on "variant", a
		    // VariantNameGenerator with a sequence generator pattern, and an empty StringConstant.
		    // setAttrValue then stores it.
		    AttrValue avName =
			          new AttrValue(attrs, "name", "wt.rule.algorithm.BooleanBranch", false, false, false);
					  
			Value vGrandChild = new Value(avName, "wt.rule.algorithm.EqualsTest");
			vGrandChild.addArg("variant");	
			Value vChild = new Value(avName, "wt.generic.rule.VariantNameGenerator");	
			vChild.addArg("{GEN:wt.enterprise.SequenceGenerator:variantnameseq:10:0}");
			Value vPseudoChild = new Value(avName, "wt.rule.algorithm.StringConstant");
			vPseudoChild.addArg("");			
		    attrs.setAttrValue(avName);		    
		}
		// This is checked apart from the value test above, so a rule that already had a name value
		// still gets this constraint if it lacks one.
		if (!InitRuleHelper.hasAttrConstraint("name", rule)) {
				AttrConstraint ac = new AttrConstraint(attrs, 
                    "name", "wt.rule.algorithm.BooleanBranch", false, false, false);
				Value vGrandChild = new Value(ac, "wt.rule.algorithm.EqualsTest");
				vGrandChild.addArg("variant");	
				attrs.setAttrConstraint(ac);
		}		
				
		try {
			// The rule itself is changed only here, and an IOException while writing is wrapped in
			// WTException.
			InitRuleHelper.setContents(rule, attrs);
		} catch (IOException iex) {
			throw new WTException(iex);
		}		
	}
}
