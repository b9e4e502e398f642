package wt.pdmlink;

/**
 * Concrete class of the foreign-key link from a product to its product part master.
 */
public class ThePDMLinkProductProduct extends _ThePDMLinkProductProduct {

    /**
     * Fixed serial version; changing it breaks reading instances serialized earlier.
     */
    static final long serialVersionUID = 1L;
}
