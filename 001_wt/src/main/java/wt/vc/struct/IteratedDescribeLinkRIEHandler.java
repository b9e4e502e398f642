package wt.vc.struct;

import wt.fc.ObjectToObjectLink;
import wt.fc.collections.WTValuedMap;
import wt.util.WTException;
import wt.util.WTMessage;

/**
  * Extends the AbstractStructLinkRIEHandler class to generate a meaningful
  * descriptor for the IteratedDescribeLink.
  *
  * @see AbstractStructLinkRIEHandler
  * 
  **/
public class IteratedDescribeLinkRIEHandler 
    extends AbstractStructLinkRIEHandler 
{
    private static final String RESOURCE = 
        "wt.vc.struct.structResource";
    private static final String CLASSNAME = 
        IteratedDescribeLinkRIEHandler.class.getName();

    /** Constructor **/
    public IteratedDescribeLinkRIEHandler() {
        super();
    }

    /**
      * Generate messages indicating the master cannot be deleted because there
      * are dependent objects.
      * <P>
      **/
    @Override
    public int buildMessage(WTValuedMap root_map,
                            Object[] messages,
                            int position)
    throws WTException
    {   
        // Passes itself as the handler so the shared routine uses this class's validation and
        // message key.
        return super.buildMessage(root_map,messages,position,this);
    }

    /**
      * Returns a message indicating the cross-version link for the association
      * between the checked out rolea objects linked with the checked out 
      * role b object.
      * <P>
      **/
    @Override
    protected WTMessage getMessage(Object[] prms) throws WTException {
        // Key "12" in the struct resource bundle; the parameters are the role B display identifier
        // and the comma-separated role A identifiers.
        return new WTMessage(RESOURCE, "12", prms);
    }

    /**
      * Validates the specified link object. 
      **/
    @Override
    protected void validate(ObjectToObjectLink link) throws WTException {
        // implementation accepts only IteratedDescribeLink and subclasses...
        if (! (link instanceof IteratedDescribeLink) ) {
            // The runtime class name is put into the error so the caller can see which link type
            // reached the wrong handler.
            String myname = (link.getClass()).getName();
            throw new WTException(myname+" is not valid for "+CLASSNAME+
                                ".  Only instances of "+
                                "wt.vc.struct.IteratedDescribeLink "+
                                "are supported");
        }
    }
}
