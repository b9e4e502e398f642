package wt.scheduler;

/**
 * The link of a schedule item to the arguments of its method.
 */
public class ItemArguments extends _ItemArguments {
    static final long serialVersionUID = 1;

    /**
     * Unlike the other factories here, no initialize call follows the constructor.
     */
    public static ItemArguments newItemArguments() {
        return new ItemArguments();
    }
}
