package wt.rule.algorithm;

import com.ptc.core.meta.common.AttributeTypeIdentifier;
import com.ptc.core.meta.common.TypeIdentifier;
import com.ptc.core.meta.type.common.TypeInstance;
import com.ptc.core.meta.type.common.TypeInstanceFactory;
import com.ptc.core.meta.type.server.TypeInstanceUtility;
import com.ptc.core.rule.server.delegate.init.TypeHelper;

import org.apache.log4j.Logger;

import wt.inf.container.WTContainerRef;
import wt.log4j.LogR;
import wt.util.WTException;

/**
 * This class is a calculator implementation for call to retrieve the default content based on type, attribute.
 */
public final class GetDefaultContent implements RuleAlgorithm {

    /** Class full name for logging    */
    protected static final String CLASSNAME = GetDefaultContent.class.getName();

    /**  Logger instance for logging */
    private static final Logger LOGGER;

    /** Default rule resource containing the messages */
    private static final String RULE_RESOURCE = "wt.rule.ruleResource";

    static {
        // A logger failure here turns into ExceptionInInitializerError, so the class fails to
        // load.
        try {
            LOGGER = LogR.getLogger(CLASSNAME);
        } catch (Throwable thr) {
            thr.printStackTrace(System.err);
            throw new ExceptionInInitializerError(thr);
        }
    }

    public GetDefaultContent() {
        super();
    }

    /**
     * Method used to call to get the default content based on type, attribute.
     *
     * @param  args  this is an array of two Strings: the type and the attribute name.
     * @param  wtcr  the container to which data belong
     *
     * @exception InvalidAlgorithmArgumentException   is thrown if the array size is not two, if the inputs are not Strings,
     *            if the type or the attribute cannot be resolved, or if there is no default content.
     */
    @Override
    public Object calculate(Object[] args, WTContainerRef wtcr) throws WTException {

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("==> GetDefaultContent.calculate");
            LOGGER.debug("  arg length: " + ((args == null) ? "null" : Integer.toString(args.length)));
        }

        try {
            // This check is inside the try, so the exit trace still runs when it throws; a null
            // array throws a NullPointerException.
            if (args.length != 2) {
                throw new InvalidAlgorithmArgumentException(RULE_RESOURCE,
                        "320", null);
            }

            if (!(args[0] instanceof String) || !(args[1] instanceof String)) {
                throw new InvalidAlgorithmArgumentException(RULE_RESOURCE,
                        "360", null);
            }

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("  args[0]: " + args[0]);
                LOGGER.debug("  args[1]: " + args[1]);
            }

            TypeIdentifier ti = null;
            AttributeTypeIdentifier ati = null;
            Object value = null;

            try {
                // Lookup failures are wrapped with the type name as message argument, keeping the
                // cause; a null result gives the same message below.
                ti = TypeHelper.getTypeId((String) args[0]);
            } catch (Exception e) {
                throw new InvalidAlgorithmArgumentException(e, RULE_RESOURCE,
                        "389", new Object[]{args[0]});
            }

            if (ti == null) {
                throw new InvalidAlgorithmArgumentException(RULE_RESOURCE,
                        "389", new Object[]{args[0]});
            }

            // An empty instance of the type is built only so that the attribute can be resolved
            // against it and its default filled in.
            TypeInstance tiIns = TypeInstanceFactory.newTypeInstance(ti.newTypeInstanceIdentifier());

            try {
                ati = TypeHelper.getATI(tiIns, (String) args[1]);
            } catch (Exception e) {
                throw new InvalidAlgorithmArgumentException(e, RULE_RESOURCE, "390", new Object[]{args[1]});
            }

            if (null == ati) {
                throw new InvalidAlgorithmArgumentException(RULE_RESOURCE,
                        "390", new Object[]{args[1]});
            }

            // Only the one requested attribute is populated. If it has no default value the call
            // throws "388" rather than returning null.
            TypeInstanceUtility.populateDefaultContent(tiIns, new AttributeTypeIdentifier[]{ati});
            value = tiIns.get(ati);

            if (null == value) {
                throw new InvalidAlgorithmArgumentException(RULE_RESOURCE,
                        "388", new Object[]{args[0], args[1]});
            }

            return value;
        } finally {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("<== GetDefaultContent.calculate");
            }
        }
    }
}
