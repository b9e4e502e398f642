/*
 * run reads the template, refuses any host other than this one, splits the command line, copies
 * the named process variables into the child's environment, and starts the child. When the robot
 * is synchronous, it waits for the child to end. Only after that does run queue the COMPLETE
 * transition in a transaction of its own. A failed start or a nonzero exit therefore throws before
 * completion, as FailedExpressionException, and leaves the robot uncompleted.
 */
package wt.workflow.robots;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.TableProperties;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

import wt.fc.PersistenceHelper;
import wt.log4j.LogR;
import wt.pom.Transaction;
import wt.util.WTException;
import wt.workflow.definer.SignatureVector;
import wt.workflow.definer.WfApplRobotTemplate;
import wt.workflow.engine.FailedExpressionException;
import wt.workflow.engine.ProcessData;
import wt.workflow.engine.WfContainer;
import wt.workflow.engine.WfEngineServerHelper;
import wt.workflow.engine.WfProcess;
import wt.workflow.engine.WfTransition;

/**
 * A robot that runs the command line of its template when it starts, with the process variables
 * that the template's environment names as environment variables. A synchronous robot completes
 * when the command ends (and fails if it exits with an error code), another at once. Commands run
 * on the host of the method server only.
 */
@GenAsPersistable(superClass = WfRobotActivity.class, tableProperties = {@TableProperties(compositeIndex1 = "parentProcessRef.key.id")})
public class WfApplicationRobot extends WfRobotActivity {
    static final long serialVersionUID = 1L;
    private static final Logger logger = LogR.getLogger(WfApplicationRobot.class.getName());

    public String getConceptualClassname() {
        return WfApplicationRobot.class.getName();
    }

    public static WfApplicationRobot newWfApplicationRobot(WfContainer parent) throws WTException {
        WfApplicationRobot robot = new WfApplicationRobot();
        robot.initialize(parent);
        return robot;
    }

    public void run() throws WTException {
        WfApplRobotTemplate template = (WfApplRobotTemplate) getTemplate().getObject();
        String host = template.getHost();
        // A null or blank host means this machine. A named host passes only if isLocalHost
        // resolves it to a loopback address or to the local host's address.
        if (host != null && host.trim().length() > 0 && !isLocalHost(host.trim())) {
            throw new WTException("Application robot " + getName() + ": commands run on the method server's host only, not on " + host);
        }
        List<String> command = new ArrayList<String>();
        // StringTokenizer splits on whitespace and knows no quoting. For example, cmd /c "a b"
        // becomes four tokens: cmd, /c, "a and b".
        for (StringTokenizer st = new StringTokenizer(template.getCommandLine() == null ? "" : template.getCommandLine()); st.hasMoreTokens();) {
            command.add(st.nextToken());
        }
        if (command.isEmpty()) {
            throw new WTException("Application robot " + getName() + " has no command line");
        }
        // inheritIO sends the child's output and error streams to those of the method server.
        ProcessBuilder builder = new ProcessBuilder(command).inheritIO();
        SignatureVector environment = template.getEnvironment();
        if (environment != null && !environment.isEmpty()) {
            // The parent process is refreshed, so the variables are read from the stored process
            // rather than from a possibly stale copy.
            ProcessData context = ((WfProcess) PersistenceHelper.manager.refresh(getParentProcess())).getContext();
            for (int i = 0; i < environment.size(); i++) {
                String name = (String) environment.elementAt(i);
                Object value = context.getValue(name);
                // A missing variable becomes an empty string, because the environment map of
                // ProcessBuilder rejects null values.
                builder.environment().put(name, value == null ? "" : value.toString());
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("WfApplicationRobot.run: " + command);
        }
        try {
            Process process = builder.start();
            // An asynchronous robot does not wait. The child keeps running, and the robot
            // completes at once whatever its exit code.
            if (template.isSynchronous()) {
                int exit = process.waitFor();
                if (exit != 0) {
                    // Example: an exit code of 2 from cmd gives the message "Application robot X:
                    // cmd exited with 2", wrapped as FailedExpressionException.
                    throw new FailedExpressionException(new WTException("Application robot " + getName() + ": " + command.get(0) + " exited with " + exit));
                }
            }
        } catch (IOException e) {
            throw new FailedExpressionException(new WTException(e));
        } catch (InterruptedException e) {
            // Restores the interrupt flag, so code further up the thread still sees the
            // interruption.
            Thread.currentThread().interrupt();
            throw new WTException(e);
        }
        // Setting the transaction to null after commit makes finally skip the rollback. An
        // exception before that point rolls the queued change back.
        Transaction transaction = new Transaction();
        try {
            transaction.start();
            WfEngineServerHelper.service.queueStateChange(this, WfTransition.COMPLETE, false, true);
            transaction.commit();
            transaction = null;
        } finally {
            if (transaction != null) {
                transaction.rollback();
            }
        }
    }

    private static boolean isLocalHost(String host) {
        try {
            InetAddress address = InetAddress.getByName(host);
            // Only the loopback addresses and the single address of getLocalHost count as local,
            // so another interface of this machine reads as remote. An unresolvable name also
            // counts as remote.
            return address.isLoopbackAddress() || address.equals(InetAddress.getLocalHost());
        } catch (IOException e) {
            return false;
        }
    }
}
