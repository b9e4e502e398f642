/*
 * Builds the template of links leading out of a class. It reads the excluded link class names from
 * local properties, then introspects the class. It makes one edge per other-side role, labelled by
 * the link's business class and the role name, and marks the edge excluded when its link class is
 * listed. All edges of a template share one origin node for the class.
 */
package wt.graph.template;

import java.util.HashSet;
import java.util.Set;

import wt.graph.ObjectGraphEdge;
import wt.graph.ObjectGraphException;
import wt.graph.ObjectGraphInfo;
import wt.graph.ObjectGraphNode;
import wt.introspection.ClassInfo;
import wt.introspection.LinkInfo;
import wt.introspection.RoleDescriptor;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.util.WTException;
import wt.util.WTProperties;

/**
 * Builds object graph templates from the introspected link roles of a class. The links named by
 * the properties "wt.graph.template.ObjectGraphTemplateFactory.linkExclusion.N" (N = 1, 2, ...)
 * get excluded edges.
 */
public class ObjectGraphTemplateFactory {

    /**
     * Combined with the number, this prefix gives keys such as
     * wt.graph.template.ObjectGraphTemplateFactory.linkExclusion.1.
     */
    private static final String LINK_EXCLUSION = ObjectGraphTemplateFactory.class.getName() + ".linkExclusion.";

    /** The template of the links that lead from the class to its neighbors. */
    public static ObjectGraphTemplate newObjectGraphTemplate(String className) throws WTException {
        Set<String> excludedLinks = getExcludedLinks();
        ObjectGraphTemplate template = new ObjectGraphTemplate();
        ObjectGraphNode origin = new ObjectGraphNode(new ObjectGraphInfo(className));
        ClassInfo classInfo;
        try {
            classInfo = WTIntrospector.getClassInfo(className);
        } catch (WTIntrospectionException e) {
            // The class name is added to the message, so the caller knows which lookup failed.
            throw new ObjectGraphException("No class information for " + className + ": " + e.getLocalizedMessage());
        }
        // Each role gets its own edge, so two roles over the same link class give two edges.
        for (RoleDescriptor role : classInfo.getOtherSideRoles()) {
            LinkInfo link = role.getLinkInfo();
            String linkName = link.getBusinessClass().getName();
            ObjectGraphEdge edge = new ObjectGraphEdgeTemplate(new ObjectGraphInfo(linkName), origin, role.getName());
            // The match is exact against the business class name, with the property value trimmed;
            // an excluded edge is still added to the template.
            edge.setExcluded(excludedLinks.contains(linkName));
            template.addEdge(edge);
        }
        return template;
    }

    private static Set<String> getExcludedLinks() throws WTException {
        Set<String> links = new HashSet<String>();
        try {
            WTProperties properties = WTProperties.getLocalProperties();
            // The numbering must run on from 1 without gaps: the loop stops at the first missing
            // N, so of entries 1, 2 and 4 only 1 and 2 are read.
            for (int i = 1; properties.getProperty(LINK_EXCLUSION + i) != null; i++) {
                links.add(properties.getProperty(LINK_EXCLUSION + i).trim());
            }
        } catch (java.io.IOException e) {
            // A failure to load the local properties stops the build instead of yielding an empty
            // exclusion set.
            throw new WTException(e);
        }
        return links;
    }
}
