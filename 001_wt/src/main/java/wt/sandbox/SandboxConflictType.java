/*
 * Declares an enumerated conflict type extending a generated base, with one constant for deleting
 * a sandbox baseline member.
 */
package wt.sandbox;

import com.ptc.windchill.annotations.metadata.GenAsEnumeratedType;

import wt.conflict.ConflictType;

@GenAsEnumeratedType(superClass = ConflictType.class)
public class SandboxConflictType extends _SandboxConflictType {

  static final long serialVersionUID = 1;

  public static final SandboxConflictType SANDBOX_BASELINE_MEMBER_DELETE = toSandboxConflictType("SANDBOX_BASELINE_MEMBER_DELETE");
}
