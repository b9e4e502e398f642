package wt.sandbox;

import com.ptc.windchill.annotations.metadata.GenAsEnumeratedType;

import wt.conflict.ResolutionType;

/**
 * Resolution types for conflicts concerning Sandbox Baseline membership.
 * 
 */
@GenAsEnumeratedType(superClass = ResolutionType.class)
public class SandboxResolutionType extends _SandboxResolutionType {

    /**
     * Changing this value makes previously serialized instances fail to deserialize.
     */
    static final long serialVersionUID = 1;

    /**
     * Allows the deletion of a member of a Sandbox baseline.
     */
     public static final SandboxResolutionType ALLOW_SANDBOX_BASELINE_MEMBER_DELETE = 
             toSandboxResolutionType("ALLOW_SANDBOX_BASELINE_MEMBER_DELETE");
}
