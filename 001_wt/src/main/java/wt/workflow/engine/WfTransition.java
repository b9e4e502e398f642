/*
 * Defines the named transitions for workflow execution objects, each looked up by its key through
 * toWfTransition. WfRequesterActivity compares incoming transitions against these constants with
 * equals to pick a target state or an action.
 */
package wt.workflow.engine;

import com.ptc.windchill.annotations.FrozenSerializable;
import com.ptc.windchill.annotations.metadata.GenAsEnumeratedType;

@FrozenSerializable
@GenAsEnumeratedType
public class WfTransition extends _WfTransition {

  private static final long serialVersionUID = 3257268558552580166L;

  public static final WfTransition START = WfTransition.toWfTransition("START");

  public static final WfTransition DISABLE = WfTransition.toWfTransition("DISABLE");

  public static final WfTransition ENABLE = WfTransition.toWfTransition("ENABLE");

  public static final WfTransition SUSPEND = WfTransition.toWfTransition("SUSPEND");

  public static final WfTransition RESUME = WfTransition.toWfTransition("RESUME");

  public static final WfTransition SKIP = WfTransition.toWfTransition("SKIP");

  public static final WfTransition COMPLETE = WfTransition.toWfTransition("COMPLETE");

  public static final WfTransition TERMINATE = WfTransition.toWfTransition("TERMINATE");

  public static final WfTransition ABORT = WfTransition.toWfTransition("ABORT");

  public static final WfTransition RESET = WfTransition.toWfTransition("RESET");

  /**
   * WfRequesterActivity.receiveEvent does not handle this transition and fails on it.
   */
  public static final WfTransition COMPLETE_TASK = WfTransition.toWfTransition("COMPLETE_TASK");

  protected WfTransition() {
    super();
  }
}
