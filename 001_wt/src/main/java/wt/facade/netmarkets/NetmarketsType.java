package wt.facade.netmarkets;

/**
 * The areas of the web client a link can open.
 */
public enum NetmarketsType {
   /**
    * The constant names go into page addresses as written, so renaming one changes the addresses
    * it builds.
    */
   workflow, project, forum, work
}
