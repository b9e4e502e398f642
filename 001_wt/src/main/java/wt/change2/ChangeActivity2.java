package wt.change2;

/**
 * A change activity: the work of a change order that produces the changed objects.
 */
public interface ChangeActivity2 extends ChangeItemIfc {
}
