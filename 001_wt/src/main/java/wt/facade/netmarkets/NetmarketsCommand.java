package wt.facade.netmarkets;

/**
 * The pages of an area of the web client a link can open.
 */
public enum NetmarketsCommand {
   /**
    * The constant names go into page addresses as written, so renaming one changes the addresses
    * it builds.
    */
   openProcessManager, view_forum, discuss, listAssignments
}
