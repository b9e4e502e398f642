package wt.rule.algorithm;

import java.util.concurrent.ConcurrentHashMap;

import wt.inf.container.WTContainerRef;
import wt.util.WTException;

/**
 * Runs a rule algorithm named by its class. Algorithms hold no state, so one instance of each
 * class is kept and reused.
 */
public class RuleAlgorithmHelper {

    private static final ConcurrentHashMap<String, RuleAlgorithm> ALGORITHMS = new ConcurrentHashMap<String, RuleAlgorithm>();

    public static Object calculate(String algorithm, Object[] args, WTContainerRef containerRef) throws WTException {
        return getAlgorithm(algorithm).calculate(args, containerRef);
    }

    private static RuleAlgorithm getAlgorithm(String algorithm) throws WTException {
        RuleAlgorithm instance = ALGORITHMS.get(algorithm);
        if (instance == null) {
            try {
                // Needs a public no-argument constructor. A failure to load, instantiate or cast
                // becomes a WTException.
                instance = (RuleAlgorithm) Class.forName(algorithm).newInstance();
            }
            catch (Exception e) {
                throw new WTException(e, "Rule algorithm " + algorithm + " cannot be loaded");
            }
            // Concurrent first calls can each create an instance, and the last put replaces the
            // others. This relies on algorithms holding no state.
            ALGORITHMS.put(algorithm, instance);
        }
        return instance;
    }
}
