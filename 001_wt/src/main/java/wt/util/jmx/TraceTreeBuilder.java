package wt.util.jmx;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import wt.jmx.core.MBeanUtilities;

/*********************************************************************
Takes stack traces and builds a tree of stack frames.
* <p>
* Each traceTreeNode corresponds to a stack frame, along with information
* about how many samples contained that frame.
* The tree is organized with the "deepest" frames as the leaves of the tree.
* You can walk from the root to leaves to see the stack frames and,
* for each frame, the count of how many samples passed through it.
* <P>
* Each stack trace is read from lines of the form
* <pre>
*         at java.net.Socket.connect(Socket.java:579)
* </pre>
* as produced by "jstack"; other lines are ignored.
**********************************************************************/
public final class TraceTreeBuilder {

  /* each node in the tree corresponds to a stack frame;
   * the children of a node are stack frames called by the
   * stack frame in that node.
   * the "sampleCount" in a node is the number of sampled
   * stack traces that contain this frame at this position.
   */
    public static final class TraceTreeNode implements Comparable<TraceTreeNode> {
        /**
         * Shared immutable empty map that every node starts with, so leaf nodes allocate no child
         * map of their own.
         */
        private static final Map<String,TraceTreeNode> EMPTY_CHILD_MAP = Collections.emptyMap();
    
        private final TraceTreeNode parent; // if null, then root
        private final String stackFrame;
        private int sampleCount; // number of samples passing through this frame
    
        TraceTreeNode(final TraceTreeNode parent,
                      final String stackFrame) {
            this.parent = parent;
            this.stackFrame = stackFrame;
        }
        
        /** @return parent node, returns null if node is root */
        public TraceTreeNode getParent() {
            return parent;
        }
        
        /** @return the stack frame this node represents. Essentially a description of where execution is (method name) */
        public String getStackFrame() {
            return stackFrame;
        }
        
        /** @return number of samples where the stack sampled included this frame.
         */
        public double getSampleCount() {
            // The int counter is widened to double on return.
            return sampleCount;
        }
        
        void incrementSampleCount(int delta) {
            sampleCount += delta;
        }
        
        /** @return true if this node corresponds to a method
         * that did not call any interesting methods (i.e. per the profile output).
         */
        public boolean isLeafNode() {
            return childMap.isEmpty();
        }
        
        public Collection<TraceTreeNode> getChildren() {
            // With 0 or 1 children the map is the immutable empty or singleton map, whose values
            // are already read-only.
            if (childMap.size() < 2) {
                // pointless overhead to return an unmodifiable wrapper of these collections
                return childMap.values();
            }
            return Collections.unmodifiableCollection(childMap.values());
        }
        
        // starts as the shared empty map; replaced by a node-specific map on the first addChild
        private Map<String,TraceTreeNode> childMap = EMPTY_CHILD_MAP;
        
        TraceTreeNode getChild(final String stackFrame) {
            return childMap.get(stackFrame);
        }
        
        void addChild(final String stackFrame,
                      final TraceTreeNode traceTreeNode) {
            // Empty and singleton maps are immutable, so the map is replaced rather than added to.
            // Case 1 has no break and falls through to default: the old child is copied into a new
            // hash map, then the new child is put.
            switch (childMap.size()) {
                case 0:
                    childMap = Collections.singletonMap(stackFrame,
                                                        traceTreeNode);
                    break;
                case 1:
                    final Map<String,TraceTreeNode> singletonMap = childMap;
                    childMap = MBeanUtilities.newHashMap(2,
                                                         0.75f);
                    childMap.putAll(singletonMap);
                default:
                    childMap.put(stackFrame,
                                 traceTreeNode);
                    break;
            }
        }
        
        /* sorts in descending order of sample count, then sorts in ascending order
         * of the stack frame.
         */
        @Override
        public int compareTo(final TraceTreeNode other) {
            // Ties on sample count are broken by frame name, so equal-count siblings sort
            // alphabetically.
            final int sampleDiff = Integer.compare(sampleCount,
                                                   other.sampleCount);
            if (sampleDiff != 0) {
                return -sampleDiff;
            }
            else {
                return stackFrame.compareTo(other.stackFrame);
            }
        }
    }
  
  private List<String> getStackTrace(final Reader reader) throws IOException {
    final List<String> stackFrames = new ArrayList<String>();
    final BufferedReader bufferedReader;
    if (reader instanceof BufferedReader) {
      bufferedReader = (BufferedReader)reader;
    }
    else {
      bufferedReader = new BufferedReader(reader);
    }
    // The try-with-resources closes the caller's Reader as well, even when it was wrapped in a new
    // BufferedReader.
    try (BufferedReader closeableReader = bufferedReader) {
      String line;
      while ((line = bufferedReader.readLine()) != null) {
        addStackFrame(stackFrames,
                      line);
      }
    }
    // jstack prints the innermost frame first. After reversing, the list runs from outermost
    // caller to innermost frame, matching a root-to-leaf path.
    Collections.reverse(stackFrames); // bottom-up for subsequent merge with our tree-like data structure
    return stackFrames;
  }
  
  /**
   * Group 1 is the text after "at" up to whitespace or '('. For example, "\tat
   * java.net.Socket.connect(Socket.java:579)" yields "java.net.Socket.connect".
   */
  private static final Pattern stackFramePattern = Pattern.compile("\\s*at\\s*([^\\s\\(]*).*");
  
  private void addStackFrame(final List<String> stackFrames,
                             final String stackTraceLine) {
    final Matcher matcher = stackFramePattern.matcher(stackTraceLine);
    if (matcher.matches()) {
      final String stackFrameString = matcher.group(1);
      if (stackFrameString != null) {
        stackFrames.add(canonicalize(stackFrameString));
      }
    }
  }
  
  private String canonicalize(final String key) {
    return canonicalize(canonicalStringMap,
                        key);
  }
  
  /** less memory overhead if commonly-used strings are shared;
   *  shared instances also allow identity comparison of frames */
  private static <T> T canonicalize(final Map<T,T> map,
                                    final T key) {
    // The first instance seen becomes the canonical one. Later equal strings get that instance
    // back, which is what makes the == test in addStackTrace work.
    final T canonicalT = map.get(key);
    if (canonicalT != null) {
      return canonicalT;
    }
    map.put(key,
            key);
    return key;
  }
  
  /**
   * Yields the frames from the given node up through its parents, innermost first, and stops
   * before the root. iterator() returns this, so it can be walked only once.
   */
  private static final class BacktraceIterable implements Iterable<String>, Iterator<String> {
    private TraceTreeNode nextTraceNode;
    
    BacktraceIterable(final TraceTreeNode traceTreeNode) {
      nextTraceNode = traceTreeNode;
    }
    
    @Override
    public Iterator<String> iterator() {
      return this;
    }
    
    @Override
    public boolean hasNext() {
      return nextTraceNode != null;
    }
    
    @Override
    public String next() {
      if (nextTraceNode == null) {
        throw new NoSuchElementException();
      }
      final String result = nextTraceNode.getStackFrame();
      nextTraceNode = nextTraceNode.getParent();
      if ((nextTraceNode != null)
          && (nextTraceNode.stackFrame == null)) {
          // don't include root node information (i.e. null frame)
        nextTraceNode = null;
      }
      return result;
    }
    
    @Override
    public void remove() {
      throw new UnsupportedOperationException();
    }
  }
  
  /** adds a list of stack frames, contained in the provided Collection, where the Collection
   * ordering of stack frames is from bottom-to-top of the stack
   */
  private void addStackTrace(final Collection<String> stackFrames) {
    // A trace with no "at" lines is skipped entirely, so the root count counts only non-empty
    // traces.
    if (!stackFrames.isEmpty()) {
      addStackTrace(stackFrames, 1);
    }
  }
  
  private void addStackTrace(final Iterable<String> stackFrames,
                             final int sampleCount) {
    // The root and every node on the path are incremented by the same sampleCount. A node's count
    // is therefore the number of samples that reached it through this exact chain of callers.
    TraceTreeNode parentTraceNode = traceTreeRoot;
    parentTraceNode.incrementSampleCount(sampleCount);
    for (final String stackFrame : stackFrames) {
      TraceTreeNode traceNode = parentTraceNode.getChild(stackFrame);
      if (traceNode == null) {
        traceNode = new TraceTreeNode(parentTraceNode,
                                      stackFrame);
        // Identity comparison works because both strings come from the same canonical map. Only
        // newly created nodes are recorded, so each distinct path to the target is listed once.
        // Paths created before setBacktraceTarget are not recorded.
        if (stackFrame == backtraceTarget) {
          backtraceNodes.add(traceNode);
        }
        parentTraceNode.addChild(stackFrame,
                                 traceNode);
      }
      traceNode.incrementSampleCount(sampleCount);
      parentTraceNode = traceNode;
    }
  }
  
  /**
   * Replays the caller chain of a target node, weighted by that node's count. For example, if
   * A→B→T has 3 samples and C→T has 2, the result is root 5, T 5, with callers B 3 and C 2 under
   * T.
   */
  private void addBacktrace(final TraceTreeNode traceTreeNode) {
    addStackTrace(new BacktraceIterable(traceTreeNode),
                  traceTreeNode.sampleCount);
  }
  
  private final TraceTreeNode traceTreeRoot = new TraceTreeNode(null, null);
  
  private final Map<String,String> canonicalStringMap;
  
  private final Collection<TraceTreeNode> backtraceNodes = new ArrayList<TraceTreeNode>(0);
  private String backtraceTarget;

  public TraceTreeBuilder() {
    canonicalStringMap = new HashMap<String,String>();
  }
  
  /**
   * Shares the canonical map so frame strings stay identical instances. backtraceTarget stays null
   * here, so this builder records no backtrace nodes of its own.
   */
  private TraceTreeBuilder(final TraceTreeBuilder other) {
    this.canonicalStringMap = other.canonicalStringMap;
  }

  public void addStackTrace(final Reader reader) throws IOException {
    addStackTrace(getStackTrace(reader));
  }
  
  /** walk the tree to output information on the graph */
  public TraceTreeNode getTraceTree() {
    return traceTreeRoot;
  }
  
  public void setBacktraceTarget(final String stackFrame) {
    backtraceTarget = canonicalize((stackFrame));
    backtraceNodes.clear();
  }
  
  /**
   * A new tree is built on every call; nothing is cached.
   */
  public TraceTreeNode getBackTraceTree() {
    final TraceTreeBuilder backtraceBuilder = new TraceTreeBuilder(this);
    backtraceNodes.forEach(backtraceBuilder::addBacktrace);
    return backtraceBuilder.traceTreeRoot;
  }
}
