package wt.visitor;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import wt.fc.Persistable;
import wt.fc.QueryResult;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;
import wt.vc.config.ConfigSpec;
import wt.vc.struct.StructHelper;

/**
 * This NodeExpander expands nodes in a graph using the single hop uses relationship.
 * A single hop "uses" relationship extends from the iteration of the parent object to 
 * all iterations of children objects, but does not include links coming
 * out of the children iterations. The ConfigSpecNodeExpander knows nothing 
 * about specific objects, so it retrieves links generically.
 * @see NodeExpander
 **/
public class ConfigSpecNodeExpander implements NodeExpander {

    private static final String RESOURCE = "wt.visitor.visitorResource";
    private static final String CLASSNAME = ConfigSpecNodeExpander.class.getName();

    private List<ConfigSpec> theConfigSpecs;

    /**
     * Returns the first config spec.
     *
     * @return the current config spec (a ConfigSpec)
     */
    public ConfigSpec  getConfigSpec() {
        // Only the first spec is returned, and null if there are none.
        return null != theConfigSpecs && !theConfigSpecs.isEmpty() ? theConfigSpecs.get(0) : null;
    }

    /**
     * Replaces the config specs with the single given one.
     *
     * @param newConfigSpec the new config spec (a ConfigSpec)
     */
    public void  setConfigSpec(ConfigSpec newConfigSpec) throws WTPropertyVetoException {
        // The result is a fixed-size list holding one element, even when that element is null.
        this.theConfigSpecs = Arrays.asList(newConfigSpec);
    }

    /**
     * Returns the config specs.
     *
     * @return the list of current config specs (a List)
     */
    public List<ConfigSpec>  getConfigSpecs() {
        return this.theConfigSpecs;
    }
    
    /**
     * Sets the config specs.
     *
     * @param theConfigSpecs the new list of config specs (a List)
     */
    public void  setConfigSpecs(List<ConfigSpec> theConfigSpecs) throws WTPropertyVetoException {
        this.theConfigSpecs = theConfigSpecs;
    }
    
    /**
     * Constructs an expander without config specs.
     */
    public ConfigSpecNodeExpander() {
    }

    /**
     * Constructs an expander with a single config spec.
     *
     * @param configSpec the ConfigSpec
     */
    public ConfigSpecNodeExpander(ConfigSpec configSpec) throws WTPropertyVetoException {
        this.setConfigSpec(configSpec);
    }

    /**
     * Constructs an expander with a list of config specs.
     *
     * @param configSpecs the list of ConfigSpecs
     */
    public ConfigSpecNodeExpander(List<ConfigSpec> configSpecs) throws WTPropertyVetoException {
        this.setConfigSpecs(configSpecs);
    }

    /**
     * This method expands the node using the navigateUsesToIteration method on the StructHelper 
     * service. 
     * It fills the given links and nodes lists with what it finds.
     * @param node   node to be expanded
     * @param links  list of the links that go out of the node
     * @param nodes  list of the nodes the links navigate to
     * @throws WTException
     **/
    public void expandNode(Persistable node, Vector links, Vector nodes) throws WTException {

        // The caller's vectors are emptied first, so stale entries never survive an expansion.
        links.setSize(0);
        nodes.setSize(0);

        if (node instanceof Iterated) {
            
            // theConfigSpecs must not be null here, so an expander built with no specs throws when
            // it meets an Iterated node.
            QueryResult qr = StructHelper.service.navigateUsesToIteration((Iterated) node, false, (ConfigSpec[])theConfigSpecs.toArray(new ConfigSpec[0]));
            while(qr.hasMoreElements()) { 
                Persistable[] individualArray = (Persistable[])qr.nextElement();
                // Element 0 is the link and the rest are targets, so the link repeats once per
                // target to keep the vectors parallel.
                for (int i = 1; i < individualArray.length; i++) {
                    links.addElement(individualArray[0]);
                    nodes.addElement(individualArray[i]);
                }  
            }  
        }
    }

}
