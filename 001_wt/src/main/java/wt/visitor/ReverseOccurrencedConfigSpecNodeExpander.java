package wt.visitor;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import wt.configuration.BaselineConfigurationOverride;
import wt.configuration.ConfigurationHelper;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectVector;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.WTObject;
import wt.part.PartPathOccurrence;
import wt.part.PartUsesOccurrence;
import wt.part.Quantity;
import wt.part.QuantityUnit;
import wt.part.WTPart;
import wt.part.WTPartBaselineConfigSpec;
import wt.part.WTPartHelper;
import wt.part.WTPartMaster;
import wt.part.WTPartUsageLink;
import wt.part.WTProductConfiguration;
import wt.part.WTProductInstance2;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.struct.StructHelper;

public class ReverseOccurrencedConfigSpecNodeExpander extends ConfigSpecNodeExpander
        implements Serializable {
  private static final String RESOURCE = "wt.visitor.visitorResource";
  private static final String CLASSNAME =
      ReverseOccurrencedConfigSpecNodeExpander.class.getName();

  WTProductInstance2 productInstance = null;
  WTProductConfiguration configuration = null;
  WTPart topPart = null; //this is the configured part at the top of the product
  WTPart targetPart = null; //this is the first part handed to expandNode()
  Node topPartNode = null;
  /**
   * Keyed by the PartPathOccurrence object itself; holds the node most recently placed at that
   * full path by addOverrideNode, which either attaches under it or replaces the entry.
   */
  Hashtable completePaths = new Hashtable();
  /**
   * Keyed by a link's identity string; addBaselineNode records here the node whose parent chain
   * reached the top product through that link.
   */
  Hashtable baselinePaths = new Hashtable();
  Hashtable incompletePaths = new Hashtable();
  /**
   * ObjectIdentifier of a usage link to the list of nodes built for it; a list because the same
   * link can appear at several places in the graph.
   */
  Map linksMappedToNodes = new HashMap();
  /**
   * ObjectIdentifier of a path occurrence to its single node; a later put for the same path
   * replaces the earlier node.
   */
  Map pathsMappedToNodes = new HashMap();
  /**
   * Keyed by the link object itself rather than its ObjectIdentifier; used by addBaselinePart so
   * one node is shared per link.
   */
  Map subPathsMappedToNodes = new HashMap();
  Map nodeMappings = new HashMap();
  /**
   * Built by cacheOverrides; it holds two kinds of entries, a group key (sub-path identifier plus
   * link identifier) mapping to a list of overrides and a part-master identifier string mapping to
   * a list of those group lists.
   */
  Map overrideCache = null;

  WTPartBaselineConfigSpec partConfigSpec = null;
  
  /**
   * Shared by all Node instances of this expander; each new node takes the next value as its
   * nodeTag, so tags in debug output are unique per expander.
   */
  int nodeCount = 0;

  /**
   * The configuration must already have a configured version; every later lookup uses
   * this.configuration, so it is set before the top part, node maps and override cache are built.
   */
  public ReverseOccurrencedConfigSpecNodeExpander(WTProductConfiguration
      configuration) throws WTException, WTPropertyVetoException {
    super( ConfigurationHelper.getConfigSpecForConfiguration(configuration) );
    this.configuration = configuration;
    topPart = (WTPart)ConfigurationHelper.service.getConfiguredVersion(configuration);
    topPartNode = new Node( topPart );
    // getObjectIdentifier(null) returns null and HashMap accepts a null key, so get(null link) and
    // get(null path) both yield topPartNode; recursive builders that reach a path with no sub-path
    // stop at the top node this way.
    put((WTPartUsageLink)null, topPartNode);
    put((PartPathOccurrence)null, topPartNode);
	partConfigSpec = WTPartBaselineConfigSpec.newWTPartBaselineConfigSpec(configuration);
    // Runs last because it queries overrides and usage occurrences through this.configuration.
    cacheOverrides();
  }

  @Override
  public void expandNode(Persistable p, Vector v, Vector toBeAdded) throws WTException {

    if (p instanceof WTPart) {
    	// Only the first WTPart ever passed is kept; later parts are judged against it, so the
    	// order of calls decides which part gets the full baseline or override treatment.
    	if (targetPart == null)
    		targetPart = (WTPart)p;
		WTPart part = (WTPart)p;
		// The target part takes either the baseline path (its version equals the configuration's
		// normal version) or the override path; other baseline parts go to
		// handleSubPartInBaseline.
		if (isTargetPart(part)) {
		    if (isInBaseline(part)) {
		        handlePartInBaseline(part, v, toBeAdded);
		    } else {
		        handleOverridePart(part, v, toBeAdded);
		    }
		} else if (isInBaseline(part)) {
		    handleSubPartInBaseline(part, v, toBeAdded);
		}

    } else if (p instanceof WTPartUsageLink) {
			WTPartUsageLink link = (WTPartUsageLink)p;
			WTPart currentPart = link.getUsedBy();
			Vector pathOccurrences = link.getUsesOccurrenceVector();
			Node node = null;
			if (pathOccurrences == null) {//must have been a link in the baseline part structure
				// Nodes for a baseline link come from addPart; their parent nodes' links are the
				// next usages up the structure, and parents without a link, such as topPartNode,
				// are passed over.
				List nodes = get(link);
				for (Iterator i=nodes.iterator(); i.hasNext(); ) {
					Node n = (Node)i.next();
					Vector parentNodes = n.getParentNodes();
					if ( (parentNodes!=null) && (parentNodes.size()>0) ) {
						for (int k=0; k < parentNodes.size(); k++) {
							WTPartUsageLink l = ((Node)(parentNodes.get(k))).getModifiedLink();
							if (l != null) {
					    	  toBeAdded.add(l);
					    	  v.add(l);
							}
						}

		  			}
				}
		    } else if (pathOccurrences.size() == 1) {
				// One occurrence means the link was produced for a single path, so the node stored
				// under that path by addPart or addOverrideNode is looked up directly.
				PartPathOccurrence pathOccurrence = (PartPathOccurrence)(((PartUsesOccurrence)pathOccurrences.get(0)).getPathOccurrence());
				Node n = get(pathOccurrence);
				Vector parentNodes = n.getParentNodes();

				if (parentNodes != null) {
					for (int k=0; k < parentNodes.size(); k++) {
						WTPartUsageLink l = ((Node)(parentNodes.elementAt(k))).getModifiedLink();
						if (l != null) {
					    	// Here toBeAdded receives the parent link's using part, while v
					    	// receives the link itself.
					    	toBeAdded.add(l.getUsedBy());
					    	v.add(l);
						}
					}
		}
      } else {
				// Covers two or more occurrences, and also an empty vector, in which case nothing
				// is added; each occurrence's own node supplies its modified link.
				for (int i = 0; i < pathOccurrences.size(); i++) {
					PartPathOccurrence pathOccurrence = (PartPathOccurrence)(((PartUsesOccurrence)pathOccurrences.get(i)).getPathOccurrence());
					node = get(pathOccurrence);
					WTPartUsageLink mlink = node.getModifiedLink();
					toBeAdded.add(mlink);
					v.add(mlink);
				}
			}
		}
  }

  /**
   * Leaves configuration, topPart and topPartNode null; the null link and null path entries are
   * never registered and addOverrideNode's top-level branch returns null.
   */
  public ReverseOccurrencedConfigSpecNodeExpander() {
  }


  protected void addOverridesToCompletePaths(QueryResult qr) {
    while (qr.hasMoreElements()) {
      qr.nextElement();
    }
    qr.reset();
  }

  /**
   * completePaths is a Hashtable, so a null path or node throws NullPointerException; callers pass
   * only non-null paths.
   */
  protected void addToCompletePaths(PartPathOccurrence pathOccurrence,
                                    Node node) {
    completePaths.put(pathOccurrence, node);
  }

  /**
   * Returns a duplicate of the first override's usage link with its amount reduced by the number
   * of overrides in the group, paired with that override's sub-path, or null for a null or empty
   * list.
   */
  protected Object[] getComplementTo(List overrides) throws WTException {
    if (overrides==null) {
      return null;
    }
    WTPartUsageLink link=null;
    for (Iterator i=overrides.iterator(); i.hasNext(); ) {
      BaselineConfigurationOverride override = (BaselineConfigurationOverride)i.next();
      PartPathOccurrence pathOccurrence = (PartPathOccurrence)override.getOcc();
      link = (WTPartUsageLink) ((WTPartUsageLink)(
                          WTPartHelper.service.getPartUsesOccurrence(pathOccurrence, configuration).getLink())).
                          duplicate();
      Quantity q = link.getQuantity();
      // Example: a link using 4 of a part with a group of 3 overrides gives a complement amount of
      // 4 - 3 = 1.
      q.setAmount(q.getAmount()-overrides.size());
      link.setQuantity(q);
      // Clearing the occurrences marks the complement as a plain baseline link, which
      // removeSubNode and expandNode's null-occurrence branch rely on.
      link.setUsesOccurrenceVector(null);
      Object[] sub = new Object[2];
      sub[0] = link;
      sub[1] = pathOccurrence.getSubPath();

      // Returning inside the loop means only the first override shapes the result; all overrides
      // in a group share the same sub-path and link by construction of the cache key.
      return sub;
    }
    return null;
  }

  /**
   * Groups overrides by link and sub-path and subtracts one unit per override; links whose
   * remaining amount stays above zero are returned, each bound to the path occurrence of the last
   * override that counted against it.
   */
  protected List getComplementsToX(List overrides, WTPart p) throws WTException {
    if (overrides==null) {
      return null;
    }
    List complementXs = new LinkedList();
    WTPartUsageLink link = null;
    for (Iterator i=overrides.iterator(); i.hasNext(); ) {
      boolean notInList = true;
      BaselineConfigurationOverride override = (BaselineConfigurationOverride)i.next();
      PartPathOccurrence pathOccurrence = (PartPathOccurrence)override.getOcc();
      PartUsesOccurrence uo = WTPartHelper.service.getPartUsesOccurrence(pathOccurrence, configuration);
      link = (WTPartUsageLink)uo.getLink();
      // A link counts as already listed when it is equivalent to the current one and its first
      // occurrence's path has the same sub-path, so two paths through the same link under
      // different sub-paths stay separate entries.
      for (Iterator k = complementXs.iterator(); k.hasNext(); ) {
        WTPartUsageLink l = (WTPartUsageLink)k.next();
        if ( PersistenceHelper.isEquivalent(link, l) &&
        		hasSameSubPath(pathOccurrence, (PartPathOccurrence)
            ((PartUsesOccurrence)l.getUsesOccurrenceVector().get(0)).getPathOccurrence()) ) {
          notInList = false;
          link = l; //these two links have to be identical
          break;
        }
      }
      Quantity q = link.getQuantity();
      // Example: link quantity 3 with two overrides on the same sub-path: first pass 3 - 1 = 2,
      // added; second pass finds it, 2 - 1 = 1, kept. With quantity 1 the first pass reaches 0 and
      // the link is never added.
      q.setAmount(q.getAmount()-1.0);
      if (notInList) {
        if (q.getAmount()>0.0) {
          uo.setPathOccurrence(pathOccurrence);
          complementXs.add(link);
        }
      } else {
        if (q.getAmount()>0.0) {
          uo.setPathOccurrence(pathOccurrence);
        } else {
          complementXs.remove(link);
        }
      }
    }
    return complementXs;
  }

  /**
   * Collects the baseline usage links whose using part is in the baseline, then in a second pass
   * adds links from using parts whose identity matches an override part recorded for those users.
   */
  protected Vector getPartLinks(WTPart part) throws WTException {
    QueryResult qr = getBaselineVersionsUsingBaselinePart(part);
    Vector v = new Vector();
    Hashtable h = new Hashtable();
    while (qr.hasMoreElements()) {
      WTPartUsageLink link = (WTPartUsageLink)qr.nextElement();
      WTPart usedBy = link.getUsedBy();
      if (isInBaseline(usedBy)) {
        v.addElement(link);
        List lox = getOverrides(usedBy);
        for (Iterator i = lox.iterator(); i.hasNext(); ) {
          for (Iterator j = ((List)i.next()).iterator(); j.hasNext(); ) {
            BaselineConfigurationOverride override = (BaselineConfigurationOverride)j.next();
            // The Hashtable serves as a set of override part identity strings; key and value are
            // the same string.
            String pathOverride = ( (WTPart) override.getPathOverride()).getIdentity();
            h.put(pathOverride, pathOverride);
          }
        }
      }
    }
    // Reset so the same result can be walked a second time.
    qr.reset();
    while (qr.hasMoreElements()) {
      WTPartUsageLink link = (WTPartUsageLink)qr.nextElement();
      WTPart usedBy = link.getUsedBy();
      if (isInBaseline(usedBy)) {
        //already added to v above
      } else {
        String identity = usedBy.getIdentity();
        String object = (String)h.get(identity);
        if (object != null) {
          v.addElement(link);
        }
      }
    }
    return v;
  }

  /**
   * Combines the cached override groups for p's master into one list and returns the
   * remaining-quantity links computed by getComplementsToX.
   */
  protected List getPaths(WTPart p) throws WTException {
    return getComplementsToX(flattenOverrides(getOverrides(p)), p);
  }

  /**
   * Concatenates the grouped override lists in order, for example [[a, b], [c]] becomes [a, b, c];
   * null input stays null.
   */
  private List flattenOverrides(List groups) {
    if (groups == null) {
      return null;
    }
    List flat = new LinkedList();
    for (Iterator i = groups.iterator(); i.hasNext(); ) {
      flat.addAll((List)i.next());
    }
    return flat;
  }

  /**
   * A path with no sub-path starts directly at the top of the structure.
   */
  protected boolean isComplete(PartPathOccurrence pathOccurrence) {
    return pathOccurrence.getSubPath() == null;
  }

  /**
   * True when the part is equivalent to the version the configuration reports as normal for the
   * part's master, so any other version of the same master counts as outside the baseline.
   */
  protected boolean isInBaseline(WTPart part) throws WTException {
    return PersistenceHelper.isEquivalent(part, ConfigurationHelper.service.
                                          getNormalVersion(configuration,
        part.getMaster()));
  }

  /**
   * Compares against the first part handed to expandNode, so results depend on that call having
   * happened.
   */
  protected boolean isTargetPart(WTPart part) {
    return PersistenceHelper.isEquivalent(part, targetPart);
  }

  protected boolean isTopProduct(WTPart part) {
    return PersistenceHelper.isEquivalent(part, topPart);
  }

  /**
   * Reads every override of the configuration once; later getOverrides calls look up by master
   * without another query.
   */
  protected void cacheOverrides() throws WTException {
    overrideCache = new HashMap();
    QueryResult qr = ConfigurationHelper.service.getAllOverrides(configuration, false);
    BaselineConfigurationOverride override = null;
    while (qr.hasMoreElements()) {
      override = (BaselineConfigurationOverride) qr.nextElement();
      WTPartMaster partMaster = ( (WTPart) override.getPathOverride()).getMaster();
      PartPathOccurrence pathOccurrence = (PartPathOccurrence) (override.getOcc());
      PartPathOccurrence subPath = (PartPathOccurrence) pathOccurrence.getSubPath();

      WTPartUsageLink link = (WTPartUsageLink)
                             WTPartHelper.service.getPartUsesOccurrence(
          pathOccurrence, configuration).getLink();

      // String concatenation turns a null sub-path identifier into the text null, so top-level
      // overrides on the same link still share one group key.
      String key = "" + getObjectIdentifier(subPath) + getObjectIdentifier(link);
      List lox = (List) overrideCache.get(key);
      if (lox == null) {
        lox = new LinkedList();
        overrideCache.put(key, lox);
        // A group list is registered under a part master only when the group is first created,
        // using the master of that group's first override part.
        String partMasterKey = PersistenceHelper.getObjectIdentifier(partMaster).
            toString();
        System.out.println("cacheOverrides: partMasterKey = " + partMasterKey);
        List partMasterOverrideLists = (List) overrideCache.get(partMasterKey);
        if (partMasterOverrideLists == null) {
          partMasterOverrideLists = new LinkedList();
          overrideCache.put(partMasterKey, partMasterOverrideLists);
        }
        // The same list object sits under both keys, so overrides appended to the group later also
        // appear through the master entry.
        partMasterOverrideLists.add(lox);
      }
      lox.add(override);
    }
  }

  /**
   * Returns the list of override groups for the part's master, or null when the configuration has
   * none for it; builds the cache first if the no-argument constructor left it null.
   */
  protected List getOverrides(WTPart part) throws WTException {
    WTPartMaster master = part.getMaster();
    if (overrideCache == null) {
      cacheOverrides();
    }
    String key = getObjectIdentifier(master).toString();
    return (List) overrideCache.get(key);
  }

  /**
   * Walks upward through baseline usage links, creating or reusing one node per link and attaching
   * each as a parent of the given node, then repeats from the using part.
   */
  protected Node addBaselinePart(WTPart part, Node parent) throws WTException {
    QueryResult qr = getBaselineVersionsUsingBaselinePart(part);
    WTPartUsageLink link = null;
    while (qr.hasMoreElements()) {
      link = (WTPartUsageLink) qr.nextElement();
      WTPart usesBy = link.getUsedBy();
//check to see if link has already been mapped
      Node node = getX(link);
      if (node == null) { //nothing in it so far
        node = new Node(usesBy, link);
        putX(link, node);
      }
      if (parent != null) {
        parent.addParentNode(node);
      }
    //recursive call to add node(s) related to the parts using this part
      addBaselinePart(usesBy, node);
    }
    // Returns the node passed in, unchanged; the result of the walk is in subPathsMappedToNodes
    // and the parent links.
    return parent;
  }

  /**
   * Builds the chain of parent nodes above node for a baseline part, one per baseline usage link,
   * then adds override nodes and a complement node for each override group of the part's master.
   */
  protected void addPart(WTPart part, Node node) throws WTException {

//check if it is top part first
    if (isTopProduct(part)) {
      // The top product ends the upward recursion: the node is hung under topPartNode.
      topPartNode.addSubNode(node);
    } else {
      QueryResult qr = getBaselineVersionsUsingBaselinePart(part);
      WTPartUsageLink link = null;
      while (qr.hasMoreElements()) { //loop thru' all links using this part

        link = (WTPartUsageLink) qr.nextElement();
        WTPart usesBy = link.getUsedBy();
        Node n = new Node(part, link); //link is a modified link in this case
        n.addSubNode(node);
        // The recursive call finishes building everything above n before n is registered under its
        // link.
        addPart(usesBy, n);
        put(link, n);
      }
//now process the overrides
      List overrides = getOverrides(part);
      if (overrides != null) {
        for (Iterator i = overrides.iterator(); i.hasNext(); ) {
          List overrideV = (List) i.next();
          for (Iterator iv = overrideV.iterator(); iv.hasNext(); ) {
            BaselineConfigurationOverride override = (BaselineConfigurationOverride) iv.
                next();
            // Each override gets its own node chain along its path occurrence, with node
            // underneath.
            addPart(override, node);
          }
//compute the complement of the links
          Object[] c = getComplementTo(overrideV);
          if (c != null) {
            // The complement carries the amount left after the group's overrides and is placed
            // under the node at the override's sub-path.
            addPart( (WTPartUsageLink) c[0], (PartPathOccurrence)c[1], node);
          }
        }
      }
    }
 }

  protected void addPart(WTPartUsageLink linkComp, PartPathOccurrence subPath,
                         Node subPathNode) throws WTException {
    //find occurrence node
    Node parentNode = get(subPath);
    // A null sub-path resolves to topPartNode through the null path entry; a sub-path with no node
    // yet leaves the graph unchanged.
    if (parentNode != null) {
      WTPart part = subPathNode.getUses();
      WTPartUsageLink subPathLink = subPathNode.getModifiedLink();
      // The complement node's version is the part that uses the sub-path node, taken from its link
      // when it has one.
      if (subPathLink != null) {
        part = subPathLink.getUsedBy();
      }
      // Drops an earlier plain baseline node under the same parent for the same using part, so the
      // complement replaces it rather than sitting beside it.
      Node removedNode = parentNode.removeSubNode(linkComp);
      if (removedNode != null) {
        removeForLink(removedNode);
      }
      // A complement amount of zero or less means every unit is overridden, so no complement node
      // is added.
      if (linkComp.getQuantity().getAmount() > 0) {
        Node node = new Node(part, linkComp);
        node.addParentNode(parentNode);
        node.addSubNode(subPathNode);
         put(linkComp, node);
      }
    }
  }

  /**
   * Creates a node for the override part, sets the occurrence's link to amount 1 because an
   * override stands for one occurrence, then builds the chain for the sub-path above it.
   */
  protected void addPart( BaselineConfigurationOverride override, Node subPathNode ) throws WTException {
    Node n = new Node( override );
    PartPathOccurrence pathOccurrence = (PartPathOccurrence) override.getOcc();
    WTPartUsageLink l = (WTPartUsageLink) ( (PartUsesOccurrence) pathOccurrence.
                                           getUses()).getLink();
    Quantity q = l.getQuantity();
    q.setAmount(1.0);
    n.addSubNode( subPathNode );
    pathOccurrence = (PartPathOccurrence)pathOccurrence.getSubPath();
    addPart( pathOccurrence, n );
    // Registered under the override's full path, not the sub-path reassigned above.
    put( (PartPathOccurrence)override.getOcc(), n );
  }

  protected void addPart(PartPathOccurrence pathOccurrence, Node subPathNode) throws
      WTException {
    // A path already in the map is reused, so recursion stops at the first known path; a null path
    // stops at topPartNode.
    Node parentNode = get(pathOccurrence);

    if (parentNode == null) {
      PartUsesOccurrence uses = WTPartHelper.service.
          getPartUsesOccurrence(pathOccurrence, configuration);
      try {
        // Binds path and uses occurrence in both directions; Node(WTPart, PartPathOccurrence) and
        // getVersionUsingPath read the uses back from the path.
        pathOccurrence.setUses(uses);
        uses.setPathOccurrence(pathOccurrence);
      }
      catch (WTPropertyVetoException ex) {
        throw new WTException(ex);
      }
      WTPartUsageLink link = (WTPartUsageLink) uses.getLink();

      // If a baseline node for this link already covers the sub-path, one unit moves from it to
      // this occurrence node.
      List nodes = get(link);
      if (nodes != null) {
        PartPathOccurrence subPath = (PartPathOccurrence)pathOccurrence.getSubPath();
        boolean found = false;
        Node n = null;
        // The loop stops at the first node whose link's occurrences include the sub-path.
        for (Iterator i=nodes.iterator(); i.hasNext() && (!found); ) {
          n = (Node)i.next();
          found = n.hasSameSubPath(subPath);
        }
        if (found == true) {
		  // Example: a node whose link amount is 2 drops to 1 and stays; one at 1 drops to 0 and
		  // is unlinked from the graph and the link map.
		  double amt = n.reduceQuantity(1.0);
		  if (amt == 0.0) {
			n.remove();
			n = removeForLink(n);
			if (n == null) {
			  System.out.println("%%%error calling removeForLink");
			}
		  }	
        }
      }
      // The occurrence node represents exactly one unit of the link.
      Quantity q = link.getQuantity();
      q.setAmount(1.0);

      // Returns the override part for this path if there is one, otherwise the normal version of
      // the used part.
      WTPart usedBy = getVersionUsingPath(pathOccurrence); //get part
      parentNode = new Node(usedBy, pathOccurrence); //create a new node
      // Builds the parents for the sub-path first, then registers this path, so inner paths are
      // mapped before outer ones.
      addPart( (PartPathOccurrence)pathOccurrence.getSubPath(), parentNode); //recursive call
       put(pathOccurrence, parentNode);

    }
    // Runs both for a newly built path node and for one found in the map.
    parentNode.addSubNode(subPathNode);
   }

  /**
   * Returns topPartNode for the top product; otherwise a new node whose parents come from the
   * complement links left after the part's overrides.
   */
  protected Node addPartX( WTPart part ) throws WTException {
    Node node = null;
//check if it is top part first
    if (isTopProduct(part)) {
      node = topPartNode;
    } else {
      node = new Node(part);
      List complements = getComplementsToX( flattenOverrides(getOverrides(part)), part);
      WTPartUsageLink l = null;
      for (Iterator i = complements.iterator(); i.hasNext(); ) {
        l = (WTPartUsageLink)i.next();
        l.setUsesOccurrenceVector(null);
        Vector uov = l.getUsesOccurrenceVector(); //creates uov
        Node n = addPartX( l );
        if (n != null) {
            node.addParentNode(n);
        }
      }
    }
    return node;
  }

  protected Node addPartX( WTPartUsageLink link ) throws WTException {
    List mapped = get(link);
    // Reuses the first node already registered for the link, so a link shared by several paths is
    // expanded once.
    Node node = (mapped == null || mapped.isEmpty()) ? null : (Node)mapped.get(0);
    if (node == null) {
      WTPart usedBy = link.getUsedBy();
      if (isTopProduct(usedBy)) {
        node = topPartNode;
      } else {
        node = new Node(usedBy, link);
        WTPartMaster master = usedBy.getMaster();
        // The upward walk uses the configuration's normal version of the using part's master, not
        // the version on the link.
        WTPart bP = (WTPart) ConfigurationHelper.service.
                    getNormalVersion(configuration, master);
        QueryResult qr = getBaselineVersionsUsingBaselinePart(bP);
        while (qr.hasMoreElements()) { //loop thru' all links using this part
          WTPartUsageLink l = (WTPartUsageLink)qr.nextElement();
          Node n = addPartX( l );
          if (n != null) {
            node.addParentNode(n);
            put(l, n);
          }
        }
      }
      // Registered even when the node is topPartNode, so the top node is also listed under this
      // link.
      put(link, node);
    }
    return node;
  }

  /**
   * Builds a node for the override part and hangs it under the node returned for its sub-path, if
   * any.
   */
  protected Node addPartX(BaselineConfigurationOverride override) throws
      WTException {
    Node n = new Node(override);
    PartPathOccurrence pathOccurrence = (PartPathOccurrence)override.getOcc();
    pathOccurrence = (PartPathOccurrence)pathOccurrence.getSubPath();
    Node parentNode = addPartX(pathOccurrence);
    if (parentNode != null)
      n.addParentNode(parentNode);
   return n;
  }

  /**
   * Returns the mapped node for the path, topPartNode for a null path, or a newly created node
   * that is not added to the path map.
   */
  protected Node addPartX(PartPathOccurrence pathOccurrence) throws WTException {
    Node parentNode = get(pathOccurrence);

    if (parentNode == null) {
      PartUsesOccurrence uses = WTPartHelper.service.
          getPartUsesOccurrence(pathOccurrence, configuration);
      try {
        pathOccurrence.setUses(uses);
      }
      catch (WTPropertyVetoException ex) {
        throw new WTException(ex);
      }
      WTPartUsageLink link = (WTPartUsageLink) uses.getLink();
      WTPart usedBy = getVersionUsingPath(pathOccurrence); //get part
      
      parentNode = new Node(usedBy, pathOccurrence);
      // Recursion descends one sub-path level per call until a mapped or null path is reached.
      addPartX( (PartPathOccurrence)pathOccurrence.getSubPath() ); //recursive call
    }
    System.out.println("Out of addPart( PartPathOccurrence pathOccurrence)");
    return parentNode;
  }

  /**
   * Places overrideNode at the given path occurrence and returns the node it was attached to: the
   * node already at that path, a new node for the using part, or topPartNode; null only when the
   * path is top-level and topPartNode is null.
   */
  protected Node addOverrideNode(Node overrideNode,
                                 PartPathOccurrence pathOcc) throws WTException {
      if (pathOcc == null) {
        overrideNode.addSubNode(topPartNode);
        System.out.println("ReverseOccurrencedConfigSpecNodeExpander.addOverrideNode : found Top Product Node");
        System.out.println("Putting node.getModifiedLink(), subPath, node from addOverrideNode( Node node, PartPathOccurrence subPath ) with subPath==null");
        put(overrideNode.getModifiedLink(), overrideNode);
        // Registering under a null path replaces the constructor's entry, so later get(null path)
        // returns overrideNode instead of topPartNode.
        put(pathOcc, overrideNode);
        return topPartNode;
      } else {
        //lookup in completePaths hash for node
        Node node = (Node)completePaths.get(pathOcc);
        if (node != null) { //present in complete paths
          // A node arriving from the recursive branch below has no link yet; it takes the
          // occurrence's link here.
          if (overrideNode.getModifiedLink() == null) {
            overrideNode.setModifiedLink((WTPartUsageLink) WTPartHelper.service.
                getPartUsesOccurrence(pathOcc, configuration).getLink());
          }
          node.addSubNode(overrideNode);
          // The newly attached node now stands for this full path, so the next override on the
          // same path hangs beneath it.
          completePaths.put(pathOcc, overrideNode);
          System.out.println("Putting node.getModifiedLink(), subPath, node from addOverrideNode( Node node, PartPathOccurrence subPath ) with target != null");
          put(overrideNode.getModifiedLink(), overrideNode);
          put(pathOcc, overrideNode);
          System.out.println("ReverseOccurrencedConfigSpecNodeExpander.addOverrideNode : found Complete Path");
          return node;

        } else {
          // A path with a sub-path builds a node for the using part and recurses on the sub-path,
          // adding one level per call.
          PartPathOccurrence pathOccurrence = (PartPathOccurrence)pathOcc.getSubPath();
          if (pathOccurrence != null) {
            // Recorded before recursing, so a later override on the same path finds this node
            // instead of building another.
            addToCompletePaths(pathOcc, overrideNode);
            WTPartUsageLink occurrenceLink = (WTPartUsageLink) (
                (WTPartHelper.service.getPartUsesOccurrence(pathOcc,
                configuration))).getLink();
            overrideNode.setModifiedLink(occurrenceLink);
            // The link was just set above, so the using part normally comes from the occurrence's
            // link.
            WTPart usesBy = overrideNode.getUsedBy();
            if (usesBy == null) {
              usesBy = occurrenceLink.getUsedBy();
            }
            Node partNode = new Node(usesBy, overrideNode);
            addOverrideNode(partNode, pathOccurrence );
            // When the recursion recorded the sub-path, this path is repointed to the intermediate
            // partNode.
            if (completePaths.get(pathOccurrence) != null ) {
              completePaths.put(pathOcc, partNode);
            }
            System.out.println("Putting node.getModifiedLink(), subPath, node from addOverrideNode( Node node, PartPathOccurrence subPath ) with target==null");
            put(overrideNode.getModifiedLink(), overrideNode);
            put(pathOcc, overrideNode);
            System.out.println("Putting newNode.getModifiedLink(), newSubPath, newNode from addOverrideNode( Node node, PartPathOccurrence subPath ) with target==null");
            put(partNode.getModifiedLink(), partNode);
            put(pathOccurrence, partNode); //put sub-path as new path (incomplete) into hashmap for future processing
            System.out.println("ReverseOccurrencedConfigSpecNodeExpander.addOverrideNode : found New Path");
            return partNode;
          } else {
            // A top-level path hangs the override directly under topPartNode.
            if (topPartNode != null) {
              addToCompletePaths(pathOcc, overrideNode);
              WTPartUsageLink occurrenceLink = (WTPartUsageLink) (
                  (WTPartHelper.service.getPartUsesOccurrence(pathOcc,
                  configuration))).getLink();
              overrideNode.setModifiedLink(occurrenceLink);
              WTPart topProduct = occurrenceLink.getUsedBy();
              overrideNode.addParentNode(topPartNode); //sets both ways
              completePaths.put(pathOcc, overrideNode);
              System.out.println("ReverseOccurrencedConfigSpecNodeExpander.addOverrideNode : found New Path for Top Product");
              System.out.println("Putting node.getModifiedLink(), subPath, node from addOverrideNode( Node node, PartPathOccurrence subPath ) with target==null & topProduct!=null");
              put(overrideNode.getModifiedLink(), overrideNode);
              put(pathOcc, overrideNode);
              return topPartNode;
            }
            //only way to get here is the override pathOccurrence has no sub-path
            // AND there is no top part node
            System.out.println("ReverseOccurrencedConfigSpecNodeExpander.addOverrideNode : found nothing");
            return null;
          }
        }
      }
  }

  /**
   * Walks upward from a node through getPartLinks, recursing on baseline users and placing
   * occurrence-based users with addOverrideNode; returns the node if anything was added below the
   * top product, otherwise null.
   */
  protected Node addBaselineNode(Node part) throws WTException {
    System.out.println("ReverseOccurrencedConfigSpecNodeExpander.addBaselineNode : node="+part.toString());
	System.out.println("addBaselineNode: linksMappedToNodes = "+linksMappedToNodes);
	System.out.println("addBaselineNode: pathsMappedToNodes = "+pathsMappedToNodes);
    // determine if we have reached top part
    boolean added = false;
    // Reaching the top product ends the recursion successfully, returning the node itself.
    if (isTopProduct(part.getUsedBy())) {
      System.out.println("ReverseOccurrencedConfigSpecNodeExpander.addBaselineNode :  this is the Top Product");
      return part;
    } else {
      WTPart p = part.getUsedBy();
      Vector v = getPartLinks(p);
      WTPartUsageLink link;
      for (int k=0; k < v.size(); k++) {
        link = (WTPartUsageLink)v.elementAt(k);
        WTPart usedBy = link.getUsedBy();
        if (isInBaseline(usedBy)) {
          Node node = new Node(usedBy, link);
          if (addBaselineNode(node) != null) {
            // Records only branches whose recursion reached the top product.
            baselinePaths.put(link.getIdentity(), part);
            added = true;
            System.out.println("ReverseOccurrencedConfigSpecNodeExpander.addBaselineNode :  baseline node for "+usedBy.getIdentity()+" was added with amount="+link.getQuantity().getAmount());
          }
        } else {
          // A user outside the baseline is reached through its path occurrences; each occurrence
          // becomes its own node.
          Vector occs = link.getUsesOccurrenceVector();
          if (occs != null) {
            for (int i = 0; i < occs.size(); i++) {
              PartUsesOccurrence uo = (PartUsesOccurrence)occs.elementAt(i);
              PartPathOccurrence occ = (PartPathOccurrence)uo.getPathOccurrence();
              if (occ != null) {
                Quantity q = null;
                QuantityUnit unit = link.getQuantity().getUnit();
                // Example: a link of 4 EA with two path occurrences yields two nodes of quantity
                // 1; a link in another unit keeps its full amount on each duplicate.
                if (unit.equals(QuantityUnit.EA)) //each: create quantity==1
                  q = Quantity.newQuantity(1.0, unit);
                else  //otherwise keep the link quantity amount
                  q = Quantity.newQuantity(link.getQuantity().getAmount(), unit);
                WTPartUsageLink duplicateLink = (WTPartUsageLink)link.duplicate(); //make a duplicate
                duplicateLink.setQuantity(q);
                Node node = new Node(usedBy, duplicateLink);
                // The returned node is not needed here; addOverrideNode records its result in
                // completePaths and the node maps.
                addOverrideNode(node, occ);
                added = true;
                System.out.println("ReverseOccurrencedConfigSpecNodeExpander.addBaselineNode :  override node for "+part.getUsedBy().getIdentity()+" was added with amount="+duplicateLink.getQuantity().getAmount());
              }
            }
          }
        }
      }
    }
    if (added) {
      System.out.println("ReverseOccurrencedConfigSpecNodeExpander.addBaselineNode :  subnodes were added");
      return part;
    } else {
      System.out.println("ReverseOccurrencedConfigSpecNodeExpander.addBaselineNode :  subnodes were not added");
      return null;
    }
  }

  /**
   * Two paths match when both exist and their sub-paths are both absent or equivalent; a null
   * argument never matches.
   */
  protected boolean hasSameSubPath(PartPathOccurrence pathOcc1, PartPathOccurrence pathOcc2) {
    if (pathOcc1 != null && pathOcc2 != null) {
      if (pathOcc1.getSubPath() == null) {
        return (pathOcc2.getSubPath() == null);
      } else if (pathOcc2.getSubPath() == null) {
        return false;
      }
      return PersistenceHelper.isEquivalent(pathOcc1.getSubPath(),
                                         pathOcc2.getSubPath());
    }
    return false;

  }

  /**
   * Null-safe comparison by ObjectIdentifier: two nulls match, one null does not.
   */
  protected boolean isEquivalent(WTObject o1, WTObject o2) {
    if (o1 == null && o2 == null) {
      return true;
    } else if (o1 == null || o2 == null) {
      return false;
    }
    return getObjectIdentifier(o1).equals(getObjectIdentifier(o2));
  }

  /**
   * Places one new node per override of p's master across all groups and reports each node's link,
   * set to amount 1, in both vectors.
   */
  void handleOverridePart(WTPart p, Vector v, Vector toBeAdded) throws WTException {
    List overrides = getOverrides(p);
    Node node = null;
    Iterator it = overrides.iterator();
    while (it.hasNext()) {
      List pathOccurrences = (List)it.next();

      for (Iterator i=pathOccurrences.iterator(); i.hasNext(); ) {
      BaselineConfigurationOverride override = (BaselineConfigurationOverride)i.next();
      node = new Node(p);
      // addOverrideNode sets the node's modified link from the override's occurrence, which is
      // read just after.
      addOverrideNode(node, (PartPathOccurrence)override.getOcc());
      WTPartUsageLink miscastedLink = node.getModifiedLink();
      // Each override stands for a single occurrence, so the reported link's quantity is forced to
      // 1.
      miscastedLink.getQuantity().setAmount(1);
      v.add(miscastedLink);
      toBeAdded.add(miscastedLink);
    }
    }
  }

  /**
   * Builds the graph above the target part with addPart, then reports the links of its direct
   * parent nodes in both vectors.
   */
  void handlePartInBaseline(WTPart p, Vector v, Vector toBeAdded) throws WTException {
     Node node =  new Node(p);
     addPart(p, node);
      Vector parentNodes = node.getParentNodes();
      if (parentNodes == null) {
        System.out.println("handlePartInBaseline: no parents");
      } else {
        for (int j = 0; j < parentNodes.size(); j++) {
          Node nodeX = (Node)parentNodes.elementAt(j);
          // Only parents whose version is the target part are kept; nodes placed for overrides
          // carry the override's part instead.
          if (isTargetPart(nodeX.getUses())) {
            WTPartUsageLink link = nodeX.getModifiedLink();
            if (link != null) {
              if (link.getUsesOccurrenceVector() == null) {
                 v.addElement(link);
                 toBeAdded.addElement(link);
              } else {
                 v.addElement(link);
                 toBeAdded.addElement(link);
              }
            }
        }
      }
    }
}

  void handleSubPartInBaseline(WTPart p, Vector v, Vector toBeAdded) throws WTException {
  }

  /**
   * One placement of a part in the graph: version is the part used, modifiedLink is the usage link
   * from its user, and parentNodes and subNodes hold two-way links kept consistent by the add and
   * remove methods.
   */
  class Node {

    WTPart version = null;
    /**
     * Often a link whose quantity was adjusted in place or a duplicate with a new quantity, so its
     * amount may differ from the stored link.
     */
    WTPartUsageLink modifiedLink = null;
    PartPathOccurrence pathOccurrence = null;
    Vector parentNodes = new Vector();
    Vector subNodes = new Vector();
    String nodeTag;
    {
      // Runs for every constructor, so each node takes the next shared counter value.
      nodeTag = new Integer(++nodeCount).toString();
    }

    Vector getParentNodes() {
      return parentNodes;
    }

    WTPartUsageLink getModifiedLink() {
      return modifiedLink;
    }

    void setModifiedLink(WTPartUsageLink link) {
      modifiedLink = link;
    }

    PartPathOccurrence getPathOccurrence() {
      return pathOccurrence;
    }

    void setPathOccurrence(PartPathOccurrence pathOccurrence) {
      this.pathOccurrence = pathOccurrence;
    }

    /**
     * Replaces the vector without updating the other nodes' sub-node lists.
     */
    void setParentNodes(Vector v) {
      parentNodes = v;
    }

    /**
     * The membership check ends the mutual calls: a.addParentNode(b) adds b, calls
     * b.addSubNode(a), which adds a and calls a.addParentNode(b), which now finds b and stops.
     */
    void addParentNode(Node o) {
      if (!hasParentNode(o)) {
        parentNodes.add(o);
        o.addSubNode(this);
      }
    }

    /**
     * Same two-step pattern as addParentNode, ending once both sides no longer list each other.
     */
    void removeParentNode(Node o) {
      if (hasParentNode(o)) {
        parentNodes.removeElement(o);
        o.removeSubNode(this);
      }
    }

    /**
     * The using part comes from the link, so nodes without a link, such as topPartNode, return
     * null.
     */
    WTPart getUsedBy() {
      WTPart usedBy = null;
      if (modifiedLink != null) {
        usedBy = modifiedLink.getUsedBy();
      }
      return usedBy;
    }

    WTPart getUses() {
      return version;
    }

/**
 * With a link the text reads as using part, amount and used part, for example Node(3): parent uses
 * 2.0 of child; without one only the version's identity is shown.
 */
public String toString() {
String str = "Node("+this.nodeTag+"): "+this.version.getIdentity();
if (this.modifiedLink != null) {
	str = "Node("+this.nodeTag+"): "+this.modifiedLink.getUsedBy().getIdentity();
	str = str+" uses "+this.modifiedLink.getQuantity().getAmount();
	str = str+" of "+this.version.getIdentity();
}
str += "\n";
return str;
}

/**
 * Depth-first listing of the sub-nodes, two spaces of indent per level and 1-based numbering
 * within each level.
 */
public String subNodesToString(int level) {
String str = "";
String indent = "";
for (int i =0; i<level; i++) indent += "  ";
if (subNodes != null) {
int sz = subNodes.size();
Node node = null;
for (int i = 0; i < sz; i++) {
	node = (Node) subNodes.get(i);
		str += indent+(i+1)+" "+node.toString();
		str += node.subNodesToString(level+1);
}
}
return str;
}

public String parentNodesToString() {
return parentNodesToString(0);
}

/**
 * Same layout as subNodesToString, following parent nodes instead.
 */
public String parentNodesToString(int level) {
String str = "";
String indent = "";
for (int i =0; i<level; i++) indent += "  ";
if (parentNodes != null) {
int sz = parentNodes.size();
Node node = null;
for (int i = 0; i < sz; i++) {
node = (Node) parentNodes.get(i);
str += indent + (i + 1) + " " + node.toString();
str += node.parentNodesToString(level+1);
}
}
return str;
}

    Vector getSubNodes() {
      return subNodes;
    }

    Node(WTPart version, WTPartUsageLink link) {
		  this.version = version;
		  modifiedLink = link;
    }

    Node(WTPart version) {
		  this.version = version;
		  modifiedLink = null;
    }

		/**
		 * The sub-node gets this node as its parent through addSubNode.
		 */
		Node(WTPart version, Node subNode) {
		  this.version = version;
		  modifiedLink = null;
		  addSubNode(subNode);
		}

    /**
     * Adopts the given vector as subNodes; since it already contains each child, the reciprocal
     * addSubNode call finds it present and adds nothing twice.
     */
    Node(WTPart part, WTPartUsageLink link, Vector subNodes) {
      this.version = part;
      modifiedLink = link;
      this.subNodes = subNodes;
      if (this.subNodes != null) {
        for (int i = 0; i < this.subNodes.size(); i++) {
          ((Node)this.subNodes.get(i)).addParentNode(this);
        }
      }
    }

    /**
     * Copies version and link and rebuilds the whole sub-node subtree as new nodes; parent nodes
     * are not copied.
     */
    Node(Node node) {
          version = node.getUses();

          modifiedLink = node.getModifiedLink();
          Vector v = node.getSubNodes();
        if (v != null) {
          for (int i = 0; i < v.size(); i++) {
            Node n = new Node((Node) v.get(i));
            n.addParentNode(this);
          }
        }
      }

    //built from an override rather than from a usage link
    Node(BaselineConfigurationOverride override) throws WTException {
      // Resolves the occurrence's uses in this configuration and binds it to the path in both
      // directions before reading its link; the pathOccurrence field stays null.
      PartPathOccurrence pathOccurrence = (PartPathOccurrence) override.getOcc();
      PartUsesOccurrence uses = WTPartHelper.service.
                                getPartUsesOccurrence(pathOccurrence, configuration);
      uses.setPathOccurrence(pathOccurrence);
      try {
        pathOccurrence.setUses(uses);
      }
      catch (WTPropertyVetoException ex) {
        throw new WTException(ex);
      }
      this.modifiedLink = (WTPartUsageLink)uses.getLink();
      version = (WTPart)override.getPathOverride();
    }

    /**
     * Requires path.getUses() to be set already; addPart and addPartX call setUses before creating
     * this node.
     */
    Node(WTPart part, PartPathOccurrence path) {
      this.pathOccurrence = path;
     PartUsesOccurrence uses = (PartUsesOccurrence)path.getUses();
     uses.setPathOccurrence(path);
     modifiedLink = (WTPartUsageLink)uses.getLink();
      version = part;
    }

    WTPartMaster getPartMaster() {
      return version.getMaster();
    }

    boolean hasSubNode(Node o) {
      if (subNodes == null) {
        return false;
      }
      return subNodes.contains(o);
    }

    boolean hasParentNode(Node o) {
      if (parentNodes == null) {
        return false;
      }
      return parentNodes.contains(o);
    }

    /**
     * Compares path directly with the path occurrence of each of the link's uses occurrences; with
     * no link or no occurrences only a null path matches.
     */
    boolean hasSameSubPath(PartPathOccurrence path) {
      if (getModifiedLink() == null) { //same path if path is null
        if (path == null) {
          return true;
        }
      } else {
        Vector v = getModifiedLink().getUsesOccurrenceVector();
        if (v == null && path == null) {
          return true;
        } else if (path != null && v != null) {
          for (int i=0; i < v.size(); i++) {
            PartPathOccurrence p = (PartPathOccurrence)((PartUsesOccurrence)v.elementAt(i)).getPathOccurrence();
            if (p != null) {
              if (PersistenceHelper.isEquivalent(path, p)) {
                System.out.println("hasSameSubPath: have same path");
                return true;
              }
            }
          }
        } else if (v != null) {
          for (int i=0; i<v.size(); i++) {
            PartPathOccurrence p =(PartPathOccurrence)((PartUsesOccurrence)v.elementAt(i)).getPathOccurrence();
          }
        }
      }
      return false;
    }

    /**
     * Removes the first child whose link has the same using part master as linkComp and where
     * neither link has occurrences, that is, a plain baseline child for the same user.
     */
    Node removeSubNode(WTPartUsageLink linkComp) {
      if (subNodes != null) {
        for (int i = 0; i < subNodes.size(); i++) {
          Node childNode = (Node) subNodes.elementAt(i);
          System.out.println("removeSubNode: Checking node "+childNode);
          System.out.println("removeSubNode: Comparing link="+describeLink(linkComp)+" and\n\t subNode link="+describeLink(childNode.getModifiedLink()));
          System.out.println("removeSubNode: Comparing link="+getObjectIdentifier(linkComp)+" and\n\t subNode link="+getObjectIdentifier(childNode.getModifiedLink()));
          WTPartUsageLink childLink = childNode.getModifiedLink();
          WTPartMaster partMaster = linkComp.getUsedBy().getMaster();
          WTPartMaster childPartMaster = null;
          if (childLink != null) childPartMaster = childLink.getUsedBy().getMaster();
          // A child without a link yields a null identifier and never matches.
          if ( partMaster != null &&
              getObjectIdentifier(partMaster).equals(getObjectIdentifier(childPartMaster))) {
              Vector v = linkComp.getUsesOccurrenceVector();
              Vector childOccurrences = childLink.getUsesOccurrenceVector();
              if (v==null && childOccurrences==null) {
              // remove() detaches the child from all its parents, including this node, and clears
              // the branch around it.
              childNode.remove();
                return childNode;
              }
          }
        }
      }
      return null;
    }

    /**
     * Subtracts from the link's amount in place and returns the new amount, for example 3 - 1 = 2;
     * without a link it returns 1, so the caller never treats it as exhausted.
     */
    protected double reduceQuantity(double reduction) {
	  if (modifiedLink != null) {
		double newAmount = modifiedLink.getQuantity().getAmount() - reduction;
		modifiedLink.getQuantity().setAmount(newAmount);
		return newAmount;
	  } else
	  	return 1;
    }

    void addSubNode(Node m) {
      if (!hasSubNode(m)) //do check because list is not a set
      {
        subNodes.add(m);
        m.addParentNode(this);
      }
    }

    /**
     * Same reciprocal pattern as addSubNode for removal.
     */
    void removeSubNode(Node o) {
      if (hasSubNode(o)) {
        subNodes.removeElement(o);
          o.removeParentNode(this);
      }
    }

    protected int parentNodeCount() {
      return parentNodes.size();
    }

    protected int subNodeCount() {
      return subNodes.size();
    }

    //clean up a branch of the tree
    void remove() {
      if (parentNodes != null) {
        // Always takes element 0 because removeParentNode shrinks the vector; a parent left
        // without sub-nodes is removed in turn.
        while (parentNodes.size() > 0) {
          Node node = (Node) parentNodes.elementAt(0);
          removeParentNode(node);
          if (node.subNodeCount() == 0) {
            node.remove();
          }
        }
      }
      if (subNodes != null) {
        // Likewise for sub-nodes: a child left with no parent is removed recursively, so the whole
        // unreferenced branch is detached.
        while (subNodes.size() > 0) {
          Node node = (Node) subNodes.elementAt(0);
          removeSubNode(node);
          if (node.parentNodeCount() == 0) {
            node.remove();
          }
        }
      }
    }

    /**
     * Returns a parent only when there is exactly one.
     */
    Node getParent() {
      if (parentNodes == null || parentNodes.size() != 1) {
        return null;
      }
      else {
        return (Node) parentNodes.get(0);
      }
    }
  }

  /**
   * Lists usage links that use any version of the part's master and whose using part is its
   * baseline version; a fresh QueryResult is returned, so the navigation result is read only once.
   */
  QueryResult getBaselineVersionsUsingBaselinePart(WTPart part) throws WTException {
    ObjectVector pathOccurrences = new ObjectVector();
    QueryResult qr = StructHelper.service.navigateUsedBy(part.getMaster(), false);
    while (qr.hasMoreElements()) {
      WTPartUsageLink link = (WTPartUsageLink) qr.nextElement();
      WTPart partBy = link.getUsedBy();
      if (isInBaseline(partBy)) {
        pathOccurrences.addElement(link);
      }
    }
    qr = new QueryResult(pathOccurrences);
    return qr;
  }

  /**
   * Gathers, for each link in qr, the configuration's override versions of the using part's master
   * into one result; qr is left at its end.
   */
  QueryResult getOverriddenVersionsUsingBaselinePart(QueryResult qr) throws WTException {
    QueryResult overrideVersions = new QueryResult();
    WTPartMaster master;
    while (qr.hasMoreElements()) {
      WTPartUsageLink link = (WTPartUsageLink) qr.nextElement();
      WTPart part = link.getUsedBy();
      master = part.getMaster();
      QueryResult overRideQR = ConfigurationHelper.service.getOverrideVersions(
          configuration, master, false);
      overrideVersions.append(overRideQR.getObjectVectorIfc());
    }
    return overrideVersions;
  }

  /**
   * Returns the override part set for this exact path, or when there is none the normal version of
   * the link's used part; more than one override for the path throws WTException. The path's uses
   * must already be set.
   */
  WTPart getVersionUsingPath(PartPathOccurrence pathOccurrence) throws WTException {
    ObjectVector vector = new ObjectVector();
    vector.addElement(pathOccurrence);
    QueryResult qr = new QueryResult();
    qr.append(vector);
    QueryResult overrides = ConfigurationHelper.service.getOverrides(
        configuration, qr, false);
    if (overrides.hasMoreElements()) {
      BaselineConfigurationOverride override = (BaselineConfigurationOverride)
          overrides.nextElement();
      WTPart version = (WTPart) override.getPathOverride();
      if (overrides.hasMoreElements()) {
        throw new WTException("getVersionUsingPath: Too many Parts returned");
      }
      else {
        return version;
      }
    }
    else {
      WTPartUsageLink link = (WTPartUsageLink) ( (PartUsesOccurrence)
                                                pathOccurrence.getUses()).getLink();
      WTPart version = (WTPart)ConfigurationHelper.service.
        getNormalVersion(configuration, link.getUses());
      return version;
    }
  }

  /**
   * Returns null for a link with no nodes; a null link gives the topPartNode entry set in the
   * constructor.
   */
  List get(WTPartUsageLink link) {
    return (List)linksMappedToNodes.get(getObjectIdentifier(link));
  }
  /**
   * Appends without checking for duplicates, so the same node can appear twice in one link's list.
   */
  void put(WTPartUsageLink link, Node node) {
    List nodes =get(link);
    if (nodes==null) {
      nodes = new LinkedList();
      linksMappedToNodes.put(getObjectIdentifier(link), nodes);
    }
    nodes.add(node);
  }

  /**
   * Removes the node from its link's list and drops the entry once the list is empty; returns the
   * node, or null when it was not listed.
   */
  Node removeForLink(Node node) {
	Node removedNode = null;
	List listOfNodes = (List)linksMappedToNodes.get(getObjectIdentifier(node.getModifiedLink())) ;
	if ( listOfNodes != null)
	  if (listOfNodes.remove(node)) {
	    removedNode = node;
	    if (listOfNodes.size()==0) {
	      linksMappedToNodes.remove(getObjectIdentifier(node.getModifiedLink()));
	    }
	  } else {
	    System.out.println("removeForLink error: listOfNodes.remove(node) failed");
	  }
	else {
      System.out.println("removeForLink error:" + listOfNodes );
	}
	return removedNode;
  }

  /**
   * Returns the single node for the path; a null path gives the entry set for the top node unless
   * addOverrideNode replaced it.
   */
  Node get(PartPathOccurrence pathOccurrence) {
    return (Node)pathsMappedToNodes.get(getObjectIdentifier(pathOccurrence));
  }
  void put(PartPathOccurrence pathOccurrence, Node node) {
    pathsMappedToNodes.put(getObjectIdentifier(pathOccurrence), node);
  }

  Node removeForPath(Node node) {
    return (Node)pathsMappedToNodes.remove(node);
  }

  /**
   * Both get and put key on the link object as returned by getPersistableObjectIdentifier.
   */
  Node getX(WTPartUsageLink link) {
    return (Node)subPathsMappedToNodes.get(getPersistableObjectIdentifier(link));
  }
  void putX(WTPartUsageLink link, Node node) {
    subPathsMappedToNodes.put(getPersistableObjectIdentifier(link), node);
  }

  /**
   * Registers the node under the link and under the path.
   */
  void put(WTPartUsageLink link, PartPathOccurrence p, Node node) {
    put(link, node);
    put(p, node);
  }

  /**
   * Null-safe wrapper: null in, null out, which makes null usable as a map key in the lookup
   * methods.
   */
  ObjectIdentifier getObjectIdentifier(Persistable p) {
    ObjectIdentifier objID = null;
    if (p != null) {
      objID = PersistenceHelper.getObjectIdentifier(p);
    }
    return objID;
  }

  /**
   * Returns its argument unchanged; null stays null.
   */
  Persistable getPersistableObjectIdentifier(Persistable p) {
    Persistable result = null;
    if (p != null) {
      result = p;
    }
    return result;
  }

/**
 * Gives using part, amount and used part, then the identifier of each occurrence's path on its own
 * line.
 */
String describeLink(WTPartUsageLink link) {
String s = "null WTPartUsageLink";
if (link != null) {
s = link.getUsedBy().getIdentity()+" uses "+link.getQuantity().getAmount()+" of "+link.getUses().getIdentity();
Vector v = link.getUsesOccurrenceVector();
if (v!=null && v.size()>0) {
for (int i=0; i<v.size(); i++) {
PartUsesOccurrence occ = (PartUsesOccurrence)v.get(i);
PartPathOccurrence pathOccurrence = (PartPathOccurrence)occ.getPathOccurrence();
s = s + "\n"+getObjectIdentifier(pathOccurrence);
}
}

}
return s;
}


/**
 * Prints the tree under topPartNode, with its direct sub-nodes at indent level 1.
 */
String topProductNodeTree() {
String s = topPartNode.toString();
s = s + "\n" + topPartNode.subNodesToString(1);
return s;
}

}
