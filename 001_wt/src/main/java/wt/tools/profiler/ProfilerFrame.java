/*
 * Models one node of a profile tree: a stack, occurrence-key or occurrence-data entry with a hit
 * count, accumulated cost and ordered children. Names are stored as ids through static StringIdMap
 * pairs, one mapping names to ids and one mapping back. Each frame gets a serial frameId
 * registered in frameIdToFrameMap. equals and hashCode use the resolved names, which lets
 * procStack find an existing child, and printNodeTree writes the tree as n and p lines. All these
 * maps are static, so resetMaps clears them for every frame at once.
 */
package wt.tools.profiler;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class ProfilerFrame implements Serializable {

    /**
     * initFrame stores each name through addValueWithId and records the returned id, as a string,
     * in the matching id-to-name map that the getters read.
     */
    static StringIdMap stackNameIdMap = new StringIdMap();
    static StringIdMap dispNameIdMap = new StringIdMap();
    static StringIdMap costNameIdMap = new StringIdMap();
    static StringIdMap dataNameIdMap = new StringIdMap();
    static StringIdMap stackIdNameMap = new StringIdMap();
    static StringIdMap dispIdNameMap = new StringIdMap();
    static StringIdMap costIdNameMap = new StringIdMap();
    static StringIdMap dataIdNameMap = new StringIdMap();
    /**
     * Maps frame ids, as strings, to frames. Every constructor except the no-argument one
     * registers the new frame here.
     */
    public static HashMap frameIdToFrameMap = new HashMap();
    public int type;
    public final static int STACK = 1;
    public final static int OCCKEY = 2;
    public final static int OCCDATA = 3;
    /**
     * Every constructor except the explicit-id one increments this. resetMaps does not reset it,
     * so ids keep rising across profiles.
     */
    private static int frameCnt = 0;
    public int frameId;
    public String stackNameId;
    public String dispNameId;
    public String costNameId;
    public String dataNameId;

    public int cost = 0;
    public int count = 0;
    /**
     * Holds child frames in insertion order. procStack searches it with equals and appends to it.
     */
    public List list = Collections.synchronizedList(new LinkedList());
    HashMap map = new HashMap();

    public ProfilerFrame() {
        frameCnt++;
        frameId = frameCnt;
    }

    public ProfilerFrame(String stackName) {
        initFrame(stackName, 1, -1, STACK, null);
    }

    public ProfilerFrame(String stackName, int count) {
        initFrame(stackName, count, -1, STACK, null);
    }

    public ProfilerFrame(String stackName, int count, int cost) {
        initFrame(stackName, count, cost, STACK, null);
    }

    public ProfilerFrame(String stackName, int count, int cost, ProfilingKey profKey) {
        initFrame(stackName, count, cost, STACK, profKey);
    }

    public ProfilerFrame(String stackName, int count, int cost, int type,
                         ProfilingKey profKey) {
        initFrame(stackName, count, cost, type, profKey);
    }

    public ProfilerFrame(String stackName, int count, int cost, int type,
                         ProfilingKey profKey, int frameId) {
        initFrame(stackName, count, cost, type, profKey);
        // The counter already advanced inside initFrame. Here the given id replaces the counted
        // one, and the registry entry moves with it.
        frameIdToFrameMap.remove(String.valueOf(this.frameId));
        this.frameId = frameId;
        frameIdToFrameMap.put(String.valueOf(this.frameId), this);
    }

    /**
     * Rebuilds a frame from stored ids without touching the name maps or the counter. An id that
     * is already registered is reported, and the existing entry is kept.
     */
    public ProfilerFrame(int frameId, int stackId, int count, int cost,
                         int type, int dispId, int costId, int dataId) {
        this.type = type;
        this.frameId = frameId;
        this.stackNameId = String.valueOf(stackId);
        this.dispNameId = String.valueOf(dispId);
        this.costNameId = String.valueOf(costId);
        this.dataNameId = String.valueOf(dataId);

        this.cost = cost;
        this.count = count;
        ProfilerFrame mf;
        mf = (ProfilerFrame) frameIdToFrameMap.get(String.valueOf(this.frameId));
        if (mf != null) {
          System.out.println("ProfilerFrame creation error, frame already exists");
          System.out.println("ProfilerFrame stackName: " + getStackName());
        }
        else
          frameIdToFrameMap.put(String.valueOf(this.frameId), this);
    }

    /**
     * Copies ids, count, cost and type but not the children, and takes a fresh frameId.
     */
    public ProfilerFrame(ProfilerFrame mf) {
        stackNameId = mf.stackNameId;
        count = mf.count;
        cost = mf.cost;
        type = mf.type;

        dispNameId = mf.dispNameId;
        costNameId = mf.costNameId;
        dataNameId = mf.dataNameId;

        frameCnt++;
        frameId = frameCnt;
        frameIdToFrameMap.put(String.valueOf(frameId), this);
    }

    public void initFrame(String stackName, int count, int cost, int type,
                          ProfilingKey profKey) {
        // Line breaks in the stack name become commas before lookup, so "a\nb" and "a,b" share one
        // id.
        stackNameId = String.valueOf(stackNameIdMap.addValueWithId(stackName.
                replaceAll("\n", ",")));
        stackIdNameMap.put(stackNameId, stackName.replaceAll("\n", ","));
        this.count = count;
        this.cost = cost;
        this.type = type;
        // Without a profiling key, the display, cost and data ids stay null.
        if (profKey != null) {
            dispNameId = String.valueOf(dispNameIdMap.addValueWithId(profKey.
                    getDispName()));
            dispIdNameMap.put(dispNameId, profKey.getDispName());
            costNameId = String.valueOf(costNameIdMap.addValueWithId(profKey.
                    getCostName()));
            costIdNameMap.put(costNameId, profKey.getCostName());

            dataNameId = String.valueOf(dataNameIdMap.addValueWithId(profKey.
                    getDataName()));
            dataIdNameMap.put(dataNameId, profKey.getDataName());
        }
        frameCnt++;
        frameId = frameCnt;
        frameIdToFrameMap.put(String.valueOf(frameId), this);

    }

    public static void resetMaps() {
        stackNameIdMap.clear();
        dispNameIdMap.clear();
        costNameIdMap.clear();
        dataNameIdMap.clear();
        stackIdNameMap.clear();
        dispIdNameMap.clear();
        costIdNameMap.clear();
        dataIdNameMap.clear();
        frameIdToFrameMap.clear();

    }

    public static void printFramIdToFrameMap() {
        for (String frameName : (Set<String>) frameIdToFrameMap.keySet()) {
            ProfilerFrame mf = (ProfilerFrame) frameIdToFrameMap.get(frameName);
            if (mf == null)
                System.out.println("frameIdToFrameMap: " + frameName +
                                   "has no ProfilerFrame");
            else
                System.out.println("frameIdToFrameMap: " + frameName + " " +
                                   mf.getStackName() + " " + mf.count + " " +
                                   mf.cost);
        }
    }

    public void printNodeTree(PrintWriter pw, StringBuilder path) {
        // Writes this frame as an n line, then recurses depth-first. Each leaf also writes a p
        // line listing frame ids from the root down; for example, root 1, child 4 and leaf 9 give
        // p followed by "1 4 9".
        String entry = "n" + ProfilerHelper.FIELD_SEPARATOR
                       + frameId + ProfilerHelper.FIELD_SEPARATOR
                       + stackNameId + ProfilerHelper.FIELD_SEPARATOR
                       + String.valueOf(count) + ProfilerHelper.FIELD_SEPARATOR
                       + cost + ProfilerHelper.FIELD_SEPARATOR
                       + type + ProfilerHelper.FIELD_SEPARATOR
                       + dispNameId + ProfilerHelper.FIELD_SEPARATOR
                       + costNameId + ProfilerHelper.FIELD_SEPARATOR
                       + dataNameId;
        pw.println(entry);

        StringBuilder path2 = new StringBuilder();
        // append path from parent
        if (path != null) path2.append(path).append(" ");
        // append this frameId
        path2.append(frameId);

        int sz = list.size();
        if (sz == 0) {
            pw.println("p" + ProfilerHelper.FIELD_SEPARATOR
                       + path2.toString());
        }
        for (int i = 0; i < sz; i++) {
            ProfilerFrame mf = (ProfilerFrame) list.get(i);

            mf.printNodeTree(pw, path2);
        }
    }

    public String getStackName() {
        // A missing stack name dumps both stack maps before null is returned.
        if (stackIdNameMap.get(stackNameId) == null) {
            stackIdNameMap.printMap2("stackIdNameMap");
            stackNameIdMap.printMap2("stackNameIdMap");
          }
        return stackIdNameMap.get(stackNameId);
    }

    public String getDispName() {
        return dispIdNameMap.get(dispNameId);
    }

    public String getCostName() {
        return costIdNameMap.get(costNameId);
    }

    public String getDataName() {
        return dataIdNameMap.get(dataNameId);
    }

    public static String getStackNameId(String stackName) {
        return stackNameIdMap.get(stackName);
    }

    public static String getDispNameId(String dispName) {
        return dispNameIdMap.get(dispName);
    }

    public static String getCostNameId(String costName) {
        return costNameIdMap.get(costName);
    }

    public static String getDataNameId(String dataName) {
        return dataNameIdMap.get(dataName);
    }

    /**
      * getContextName
      *
      * get request identifier from stackName
     *
      * @return String
    * @param stackName String
      */
    public static String getContextName(String stackName) {
        // Returns the text between the first { and the first }, or null when stackName is null or
        // has no { after position 0.
        String res = null;

        if (stackName != null) {
          // positive index get context info
          int oidx = stackName.indexOf("{"); //open bracket index

          if (oidx > 0) {
            res = stackName.substring(oidx + 1, stackName.indexOf("}"));
          }
        }
        return res;
      }


    public int hashCode() {
      // Built from the four resolved names that equals compares, so equal frames hash alike.
      // Overflow in the multiplications wraps as usual for int.
      int r = 0,c = 0;
        int a1 = (getStackName() == null) ? 0 : getStackName().hashCode();
        int a2 = (getDispName() == null) ? 0 : getDispName().hashCode();
        int a3 = (getCostName() == null) ? 0 : getCostName().hashCode();

        int a4 = (getDataName() == null) ? 0 : getDataName().hashCode();

        r = r * 100000000 + c * 1000000 + a1 * 100000 + a2 * 1000 + a3 * 100 +
            a4;

        return r;
    }

    public boolean equals(Object obj) {
        // Compares resolved names only, not ids, counts or costs. type is not compared either, so
        // a STACK and an OCCKEY frame with the same names and key are equal.
        boolean res = false;
        if (this == obj)
            return true;
        if (obj == null || obj.getClass() != this.getClass())
            return res;

        ProfilerFrame mf = (ProfilerFrame) obj;

        if (!Objects.equals(getStackName(), mf.getStackName()))
            return res;
        // The data name is compared before the display name. Null names (a frame without a
        // profiling key) compare equal, as hashCode treats them alike.
        if (!Objects.equals(getDataName(), mf.getDataName()))
            return res;

        if (!Objects.equals(getDispName(), mf.getDispName()))
            return res;
        if (!Objects.equals(getCostName(), mf.getCostName()))
            return res;
        res = true;
        return res;
    }

}
