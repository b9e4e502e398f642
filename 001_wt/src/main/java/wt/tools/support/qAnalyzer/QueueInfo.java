package wt.tools.support.qAnalyzer;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import wt.method.RemoteMethodServer;
import wt.queue.ProcessingQueue;
import wt.queue.QueueEntry;
import wt.queue.QueueHelper;
import wt.queue.WtQueue;
import wt.util.WTException;

/**
 * Gathers the information of the entries of one processing queue: one map (see QueueEntryInfo)
 * per entry.
 */
public class QueueInfo {
  private final WtQueue queue;
  private final boolean DEBUG;
  private final RemoteMethodServer rms;
  private int entryCount;

  public QueueInfo (WtQueue queue, boolean DEBUG, RemoteMethodServer rms) {
    this.queue = queue;
    this.DEBUG = DEBUG;
    this.rms = rms;
  }

  /**
   * Gathers the information of every entry of the queue.
   *
   * @return List of the maps of the entries; empty if the entries cannot be read.
   */
  public List gatherQueueInfo() {
    List info = new ArrayList();
    // Reset on every call, so the count covers only this gathering.
    entryCount = 0;
    try {
      Enumeration entries = QueueHelper.manager.queueEntries((ProcessingQueue) queue);
      while (entries.hasMoreElements()) {
        QueueEntry entry = (QueueEntry) entries.nextElement();
        info.add(new QueueEntryInfo(entry, DEBUG, rms).gatherQueueEntryInfo());
        entryCount++;
      }
    } catch (WTException e) {
      System.out.println(e.getLocalizedMessage());
      if (DEBUG) {
        e.printStackTrace();
      }
    }
    return info;
  }

  /**
   * The number of entries gathered by the last gatherQueueInfo.
   */
  public int getQueueEntryCount() {
    return entryCount;
  }
}
