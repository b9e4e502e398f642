package wt.templateutil.navigationbar;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import wt.util.WTProperties;
import wt.util.WTRuntimeException;

/**
 * Lends out the navigation trees of the navigation tree file, by name. A tree marks the nodes
 * selected for a request, so each user of a tree checks one out and checks it back in when done;
 * a new copy is built from the file when none is free. The file is the
 * "wt.templateutil.navigationbar.NavigationLinkTreePool.file" property, by default
 * NavigationTree.xml in the code base (wt.codebase.location).
 */
public final class NavigationLinkTreePool {

    /**
     * The free trees per name; trees that are checked out are held only by their users.
     */
    private static final Map<String, LinkedList<NavigationTreeModel>> FREE = new HashMap<String, LinkedList<NavigationTreeModel>>();

    private NavigationLinkTreePool() {
    }

    /** A tree of the name, not used by anyone else until it is checked in. */
    public static NavigationTreeModel checkOut(String treeName) {
        // Only the lookup is locked; the file is read outside the lock, so requests running at
        // once may each build their own tree.
        synchronized (FREE) {
            LinkedList<NavigationTreeModel> free = FREE.get(treeName);
            if (free != null && !free.isEmpty()) {
                return free.removeFirst();
            }
        }
        // The whole file is parsed for one tree, and the other trees built are dropped.
        List trees = new NavigationBarTreeBuilder().buildNavigationTrees(getTreeFile());
        for (Object tree : trees) {
            if (treeName.equals(((NavigationTreeModel) tree).getName())) {
                return (NavigationTreeModel) tree;
            }
        }
        throw new IllegalArgumentException("No navigation tree named " + treeName + " in " + getTreeFile());
    }

    /** Gives the tree back for others to use (each use builds its own selection). */
    public static void checkIn(NavigationTreeModel tree, String treeName) {
        // A null tree is ignored, so a finally block can check in whatever checkOut returned, even
        // when it failed.
        if (tree == null) {
            return;
        }
        synchronized (FREE) {
            LinkedList<NavigationTreeModel> free = FREE.get(treeName);
            if (free == null) {
                free = new LinkedList<NavigationTreeModel>();
                FREE.put(treeName, free);
            }
            // checkOut also takes from the front, so the tree returned last is lent out first.
            free.addFirst(tree);
        }
    }

    static String getTreeFile() {
        try {
            WTProperties properties = WTProperties.getLocalProperties();
            String file = properties.getProperty(NavigationLinkTreePool.class.getName() + ".file");
            if (file == null) {
                // The property is read on each call, so a changed file setting takes effect at the
                // next build.
                file = new File(properties.getProperty("wt.codebase.location", "."), "NavigationTree.xml").getPath();
            }
            return file;
        } catch (IOException e) {
            throw new WTRuntimeException(e);
        }
    }
}
