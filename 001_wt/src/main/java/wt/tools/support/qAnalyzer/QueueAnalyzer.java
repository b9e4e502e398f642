package wt.tools.support.qAnalyzer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JFileChooser;

import wt.method.RemoteMethodServer;
import wt.queue.ProcessingQueue;
import wt.queue.QueueHelper;
import wt.queue.WtQueue;
import wt.util.WTException;

/*
 * <br>
 * <p>
 * QueueAnalyzer collects information on queue entries and writes that 
 * information to a file as an HTML table.
 * <br></p>
 *
 */

public class QueueAnalyzer {
  private boolean DEBUG;
  private List queuesInfo;
  private RemoteMethodServer rms;

  public QueueAnalyzer (boolean DEBUG) {
    this.DEBUG = DEBUG;
    this.rms = RemoteMethodServer.getDefault();
  }

  /*
   * Gets all queues for given Class of queue.
   * 
   * @qClass The class of queue to get.
   */
  private Enumeration getQueues(Class qClass) {
    Enumeration queues = null;
    try {
      queues = QueueHelper.manager.queues(qClass);
    } catch (WTException e) {
      System.out.println(e.getLocalizedMessage());
      if (DEBUG) {
        e.printStackTrace();
      }
    }
    return queues;
  }
  
  /**
   * Collects all processing queue info.
   */
  public void gatherProcessingQueuesInfo() {
    gatherQueuesInfo(ProcessingQueue.class);
  }
  
  /**
   * Collects queue info for the supplied class of queue. 
   * 
   * @qClass Class of queue to gather information on.
   */
  private void gatherQueuesInfo(Class qClass) {
    // Each call discards what an earlier gather collected.
    queuesInfo = new ArrayList();
    Enumeration queues = getQueues(qClass);
    
    // When the queue lookup fails, queuesInfo stays an empty list, so writing still produces a
    // table with headers and no rows.
    if (queues == null) return;
    
    while (queues.hasMoreElements()) {
      WtQueue queue = (WtQueue) queues.nextElement();
      System.out.println("Analyzing: " + queue.getName() + "...");
      QueueInfo qInfo = new QueueInfo (queue, DEBUG, rms);
      queuesInfo.add (qInfo.gatherQueueInfo());
      System.out.println("Analyzing: " + queue.getName() + "(" + qInfo.getQueueEntryCount() + " entries) - Complete");
    } 
  }
  
  /**
   * Writes gathered queue information to file. 
   * 
   * @IOException if there is a problem connecting to file.
   * 
   * @WTException if no output file is selected.
   */
  public void writeQueuesInfoToFile() throws IOException, WTException {
    // A cancelled file dialog throws before any file is opened, so nothing is created or
    // truncated.
    try (FileWriter queueFW = new FileWriter(chooseFile())) {
      StringBuffer qInfo = new StringBuffer();
      startHtmlTable(qInfo);
      writeColumnHeaders(qInfo);
      writeQueuesInfo(qInfo);
      closeHtmlTable(qInfo);
      queueFW.write(qInfo.toString());
      queueFW.flush();
    }
  }

  /**
   * Writes gathered queue information to the given file. 
   * 
   * @param  fileName Path to output file.
   * 
   * @IOException if there is a problem connecting to file.
   */
  public void writeQueuesInfoToFileFromPlugin (String fileName) throws IOException, WTException {
    try (FileWriter queueFW = new FileWriter(fileName)) {
      StringBuffer qInfo = new StringBuffer();
      startHtmlTable(qInfo);
      writeColumnHeaders(qInfo);
      writeQueuesInfo(qInfo);
      closeHtmlTable(qInfo);
      queueFW.write(qInfo.toString());
      queueFW.flush();
    }
  }
  
  /**
   * Writes gathered queue information. 
   * 
   * @sb  StringBuffer to write information to.
   */
  private void writeQueuesInfo(StringBuffer sb) throws IOException {
    Iterator iter = queuesInfo.iterator();
    while (iter.hasNext()) {
      writeQueueInfo(sb, (List) iter.next());
    }
  }

  /**
   * Writes the gathered information on the supplied queue. 
   * 
   * @sb      StringBuffer to write information to.
   *          
   * @qInfo   List of queue entries.
   */
  private void writeQueueInfo(StringBuffer sb, List qInfo) throws IOException {
    Iterator iter = qInfo.iterator();
    while (iter.hasNext()) {
      sb.append("<tr>");
      writeQueueEntryInfo(sb, (Map) iter.next());
      sb.append("</tr>");
    }
  }

  /**
   * Write the gathered information on this QueueEntry. 
   * 
   * @sb      StringBuffer to write information to.
   * 
   * @qInfo   map of information on this queue entry.
   */
  private void writeQueueEntryInfo(StringBuffer sb, Map qInfo) throws IOException {
    String[] keys = QueueEntryInfo.getInfoKeys();
    Object val;

    for (int i = 0; i < keys.length; i++) {
      val = qInfo.get(keys[i]);
      // Cells follow the order of QueueEntryInfo.getInfoKeys so they stay aligned with the
      // headers; a missing key still emits an empty cell to keep the column count.
      if (val != null) sb.append("<td>" + val.toString() + "</td>");
      else sb.append("<td>" + "</td>");
    }
  }

  /**
   *  Formats a string value for inserting into a comma-separated data file.
   * 
   * @data    The string to format.
   *          
   * @return  Successfully formatted string. 
   */
  private String formatXLS(String data) {
    String _data = "";
    if (data != null) {
      //escape the double quotes in data
      _data = data.replaceAll("[\"]", "\"\"");

      //wrap data in double quotes if it contains commas
      if (_data.indexOf(",") != -1) {
        // Only values containing a comma are quoted; line breaks are replaced after quoting, so
        // "a,b\nc" becomes "a,b c" inside the quotes.
        _data = "\"" + _data + "\"";
      }
      //remove new lines in data
      _data = _data.replaceAll("[\\n\\r]", " ");
    }
    return _data;
  }

  /**
   * Write the column header information.
   * 
   * @sb      StringBuffer to write information to.
   */
  private void writeColumnHeaders(StringBuffer sb) throws IOException {
    String[] keys = QueueEntryInfo.getInfoKeys();
    
    sb.append("<TR>");
    // write column names
    for (int i = 0; i < keys.length; i++) {
      sb.append("<TH>");
      sb.append(keys[i]);
      sb.append("</TH>");
    }
    sb.append("</TR>");
  }

  /**
   * Allows for selection of the output file. 
   * 
   * @return  The file selected by the user.
   * 
   * @WTException Thrown if no file is selected for output.
   */
  private File chooseFile() throws WTException {
    JFileChooser chooser = new JFileChooser();
    if (chooser.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
      return chooser.getSelectedFile();
    } else {
      throw new WTException("Must select a file to write to.");
    }

  }

  // write the html table header to the buffer
  private void startHtmlTable(StringBuffer sb) {
    sb.append("<HTML>");
    sb.append("<TABLE border=\"1\">");
  }
  
  // write the html closing for the table
  private void closeHtmlTable(StringBuffer sb) {
    sb.append("</TABLE>");
    sb.append("</HTML>");
  }  
  
  /**
   * Launch the queue analyzer. 
   * 
   * @param   args first argument enables debug output.
   */
  public static void main(String[] args) {
    boolean DEBUG = false;
    if (args != null && args.length > 0) {
      // Any first argument other than "true", ignoring case, leaves debug off.
      DEBUG = Boolean.valueOf(args[0]).booleanValue();
    }

    QueueAnalyzer qAlyz = new QueueAnalyzer (DEBUG);
    // Gathering runs before the file dialog, so the user chooses the output only after every queue
    // is read.
    qAlyz.gatherProcessingQueuesInfo();
    try {
      qAlyz.writeQueuesInfoToFile();
      System.exit(0);
    } catch (Exception e) {
      if (DEBUG) e.printStackTrace();
      // Exit status 1 marks a failed or cancelled write; the stack trace is printed only in debug
      // mode.
      System.exit(1);
    }
  }

}
