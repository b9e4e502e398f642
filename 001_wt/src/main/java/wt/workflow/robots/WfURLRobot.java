/*
 * Runs a URL robot activity. run builds the task URL from the activity's template and fetches it.
 * Then, in one transaction, it stores the response in the parent process's context and queues the
 * activity's completion. The network read happens before the transaction starts, so no transaction
 * is open while the request runs.
 */
package wt.workflow.robots;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import wt.fc.PersistenceHelper;
import wt.pom.Transaction;
import wt.util.WTException;
import wt.workflow.definer.WfURLRobotTemplate;
import wt.workflow.engine.FailedExpressionException;
import wt.workflow.engine.ProcessData;
import wt.workflow.engine.WfContainer;
import wt.workflow.engine.WfEngineServerHelper;
import wt.workflow.engine.WfProcess;
import wt.workflow.engine.WfTransition;

/**
 * A robot that calls the task URL of its template when it starts (a URL relative to the
 * template's host when it names no protocol), puts the response into the template's response
 * variable, if any, and completes.
 */
public class WfURLRobot extends WfRobotActivity {
    static final long serialVersionUID = 1L;

    public static WfURLRobot newWfURLRobot(WfContainer parent) throws WTException {
        WfURLRobot robot = new WfURLRobot();
        robot.initialize(parent);
        return robot;
    }

    public void run() throws WTException {
        WfURLRobotTemplate template = (WfURLRobotTemplate) getTemplate().getObject();
        String url = template.getTaskURL();
        // A null or empty URL fails here, before any request is made.
        if (url == null || url.length() == 0) {
            throw new WTException("URL robot " + getName() + " has no task URL");
        }
        if (url.indexOf("://") < 0) {
            url = "http://" + template.getHost() + (url.startsWith("/") ? "" : "/") + url;
        }
        String response;
        try (InputStream in = new URL(url).openStream()) {
            // The whole body is read into memory and decoded as UTF-8, whatever charset the server
            // declares.
            response = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // MalformedURLException is an IOException, so a bad URL also ends here, before the
            // transaction starts.
            throw new FailedExpressionException(new WTException(e));
        }
        Transaction transaction = new Transaction();
        try {
            transaction.start();
            String variable = template.getTaskResponseVariable();
            if (variable != null && variable.length() > 0) {
                WfProcess locked = (WfProcess) WfEngineServerHelper.lock((WfProcess) PersistenceHelper.manager.refresh(getParentProcess()));
                // The context is copied before setValue so that changeDataEvent receives both the
                // old and the new data.
                ProcessData oldData = locked.getContext().copy();
                locked.getContext().setValue(variable, response);
                locked = (WfProcess) PersistenceHelper.manager.save(locked);
                WfEngineServerHelper.service.changeDataEvent(locked, oldData);
            }
            WfEngineServerHelper.service.queueStateChange(this, WfTransition.COMPLETE, false, true);
            transaction.commit();
            // Clearing the reference keeps the finally block from rolling back a committed
            // transaction. An exception before this point leaves it set, so the variable update
            // and the completion roll back together.
            transaction = null;
        } finally {
            if (transaction != null) {
                transaction.rollback();
            }
        }
    }
}
