/*
 * Carries one poll's data from server to client. On the server, execute writes the whole feedback
 * object to the ObjectOutputStream stored in the current method context under this class. On the
 * client, it hands the wrapped data to the collector from ProfilerPoller.get, either by queuing it
 * for the consumer thread or by processing it at once. Externalizable serialization writes and
 * reads only the wrapper.
 */
package wt.tools.profiler;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;

import wt.method.MethodContext;
import wt.method.MethodFeedback;
import wt.method.RemoteMethodServer;
import wt.util.WTThread;

/**
 *
 *  This class implements feedback from profile polling to
 *  place data gathered in the ProfilerDataCollector where it can be displayed and analyzed
 *
 */


public class ProfilerFeedback implements MethodFeedback, Externalizable {

    private static final String versionID =
        "$Header: /Windchill/current/wt/tools/profiler/ProfilerFeedback.java 4     22/07/04 2:04p Usr $";
    static final long serialVersionUID = 1;
    ProfilerPollWrapper profWrap = null;


    public ProfilerDataCollector collector = null;

    /**
     * Externalizable deserialization requires this public no-argument constructor; readExternal
     * then fills profWrap.
     */
    public ProfilerFeedback() {
    }

    public ProfilerFeedback(ProfilerPollWrapper profWrap) {
        this.profWrap = profWrap;
    }

    /**
     * On the server, writes this feedback to the output stream kept in the
     * method context. On the client, hands the poll data to the data collector.
     */
    public void execute() {
        if (RemoteMethodServer.ServerFlag) {

            ObjectOutputStream out =
                (ObjectOutputStream) MethodContext.getContext().get(getClass
                    ());
            // Without a stream in the method context, the feedback is dropped.
            if (out != null) {
                try {
                    out.writeObject(this);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        } else {
            if (ControlPanel.useDataCollectorQueue) {
                // Only WTThread threads deliver data. On any other client thread, execute does
                // nothing in either branch.
                if (Thread.currentThread() instanceof WTThread) {
                    collector = null;
                    collector =
                            ProfilerPoller.get();
                    try {
                      // put blocks while the queue is full. If it is interrupted, this poll's data
                      // is lost.
                      collector.blockingQueue.put(profWrap);            //PRODUCE
                    } catch (InterruptedException ex) {
                      System.out.println("ProfilerFeedback.execute: Producer interrupted");
                    }
                }

            } else {
                if (Thread.currentThread() instanceof WTThread) {
                    collector = null;
                    collector =
                            ProfilerPoller.get();
                    collector.processData(profWrap);

                }
            }
        }
    }

    public void readExternal(ObjectInput in) throws IOException,
            ClassNotFoundException {
        profWrap = (ProfilerPollWrapper)in.readObject();
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeObject(profWrap);
    }

}
