/*
 * Base manager holding a name, startup type, numeric status and `ManagerService`, running startup,
 * shutdown and emergency shutdown as three-step sequences. Each sequence has a notification step
 * that dispatches a `ManagerEvent` through the manager service, an overridable perform step that
 * is empty here, and a closing notification. The notification steps set `managerStatus`: -1 before
 * `initialize(name, startupType)`, 0 after it and after a successful shutdown, 1 starting, 2
 * started, 3 started with errors, 4 startup failure, 5 shutting down, 7 shutdown failure, 8 and 9
 * for emergency shutdown. If `setManagerService` was never called, each dispatch fails with
 * `NullPointerException`, which is caught and logged, so the status still changes.
 */
package wt.services;

import java.io.Serializable;

import org.apache.log4j.Logger;

import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.log4j.LogR;
import wt.util.WTException;

public class StandardManager implements Manager, Serializable {
    private static final String RESOURCE = "wt.services.servicesResource";
    private static final String CLASSNAME = StandardManager.class.getName();

    private String name = null;
    private String startupType = null;
    /**
     * Stays -1 on the no-argument creation path, since only `initialize(name, startupType)` sets
     * it to 0.
     */
    private int managerStatus = -1;
    private ManagerService managerService = null;
    private static final Logger startupLogger = LogR.getLogger("wt.method.server.startup.services");
    private static final Logger shutdownLogger = LogR.getLogger("wt.method.server.shutdown.services");

    /**
     * Always returns this class's name, even for subclasses that do not override it, unlike
     * `getName`, which falls back to the runtime class; `toString` and `getClassInfo` both follow
     * this value.
     */
    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public String toString() {
        return getConceptualClassname();
    }

    public ClassInfo getClassInfo() throws WTIntrospectionException {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    /**
     * For example, a subclass created through `newStandardManager()` has a null name, so its
     * runtime class name is returned.
     */
    public String getName() {
        if (this.name == null) {
            return this.getClass().getName();
        } else {
            return this.name;
        }
    }

    public String getStartupType() {
        return this.startupType;
    }

    public int getManagerStatus() {
        return this.managerStatus;
    }

    public ManagerService getManagerService() {
        return this.managerService;
    }

    /**
     * The no-argument `initialize` is empty here, so the result has a null name and startup type
     * and status -1.
     */
    public static StandardManager newStandardManager() throws WTException {
        StandardManager standardManager = new StandardManager();
        standardManager.initialize();
        return standardManager;
    }

    public static StandardManager newStandardManager(String name, String startupType) throws WTException {
        StandardManager standardManager = new StandardManager();
        standardManager.initialize(name, startupType);
        return standardManager;
    }

    /**
     * Status is set only after `init`, so subclasses overriding `init` need not manage the status
     * themselves.
     */
    protected void initialize(String name, String startupType) throws WTException {
        this.init(name, startupType);
        this.managerStatus = 0;
    }

    protected void init(String name, String startupType) {
        this.name = name;
        this.startupType = startupType;
    }

    protected void initialize() throws WTException {
    }

    protected synchronized void performStartupProcess()
            throws ManagerException {
    }

    protected synchronized void performShutdownProcess()
            throws ManagerException {
    }

    protected void performEmergencyShutdownProcess() {
    }

    /**
     * A `ManagerException` from a listener propagates and aborts startup before status 1 and
     * before `performStartupProcess`; any other exception is logged and startup goes on.
     */
    protected synchronized void startingUp() throws ManagerException {
        ManagerEvent evt = new ManagerEvent("STARTING_UP", this);

        try {
            this.managerService.dispatchVetoableEvent(evt, evt.getEventKey());
        } catch (Exception e) {
            if (e instanceof ManagerException) {
                throw (ManagerException) e;
            }

            startupLogger.error("Issue: exception!", e);
        }

        this.managerStatus = 1;
    }

    /**
     * Dispatch failures are only logged; status 2 is set regardless.
     */
    protected synchronized void started() {
        try {
            ManagerEvent evt = new ManagerEvent("STARTED", this);
            this.managerService.dispatchVetoableEvent(evt, evt.getEventKey());
        } catch (Exception e) {
            startupLogger.error("Unexpected exception", e);
        }
        this.managerStatus = 2;
    }

    protected synchronized void startedErrors() {
        try {
            ManagerEvent evt = new ManagerEvent("STARTED_ERRORS", this);
            this.managerService.dispatchVetoableEvent(evt, evt.getEventKey());
        } catch (Exception e) {
            startupLogger.error("Unexpected exception", e);
        }
        this.managerStatus = 3;
    }

    protected synchronized void startupFailure() {
        try {
            ManagerEvent evt = new ManagerEvent("STARTUP_FAILURE", this);
            this.managerService.dispatchVetoableEvent(evt, evt.getEventKey());
        } catch (Exception e) {
            startupLogger.error("Unexpected exception", e);
        }
        this.managerStatus = 4;
    }

    /**
     * Unlike `startingUp`, status 5 is set inside the try, so a non-`ManagerException` failure is
     * logged and leaves the status unchanged while shutdown still proceeds.
     */
    protected synchronized void shuttingDown() throws ManagerException {
        try {
            ManagerEvent evt = new ManagerEvent("SHUTTING_DOWN", this);
            this.managerService.dispatchVetoableEvent(evt, evt.getEventKey());
            this.managerStatus = 5;
        } catch (Exception e) {
            if (e instanceof ManagerException) {
                throw (ManagerException) e;
            }

            shutdownLogger.error("Unexpected exception", e);
        }

    }

    protected synchronized void shutdownSuccess() {
        try {
            ManagerEvent evt = new ManagerEvent("SHUTDOWN", this);
            this.managerService.dispatchVetoableEvent(evt, evt.getEventKey());
        } catch (Exception e) {
            shutdownLogger.error("Unexpected exception", e);
        }
        // Returns to 0, the same value as after initialization, so `isStarted` becomes false.
        this.managerStatus = 0;
    }

    protected synchronized void shutdownFailure() {
        try {
            ManagerEvent evt = new ManagerEvent("SHUTDOWN_FAILURE", this);
            this.managerService.dispatchVetoableEvent(evt, evt.getEventKey());
        } catch (Exception e) {
            shutdownLogger.error("Unexpected exception", e);
        }
        this.managerStatus = 7;
    }

    protected synchronized void emergencyShuttingDown() {
        try {
            ManagerEvent evt = new ManagerEvent("EMERGENCY_SHUTTING_DOWN", this);
            this.managerService.dispatchVetoableEvent(evt, evt.getEventKey());
        } catch (Exception e) {
            shutdownLogger.error("Unexpected exception", e);
        }
        this.managerStatus = 8;
    }

    protected synchronized void emergencyShutdownComplete() {
        try {
            ManagerEvent evt = new ManagerEvent("EMERGENCY_SHUTDOWN_COMPLETE", this);
            this.managerService.dispatchVetoableEvent(evt, evt.getEventKey());
        } catch (Exception e) {
            shutdownLogger.error("Unexpected exception", e);
        }
        this.managerStatus = 9;
    }

    /**
     * Synchronized on the manager; the step methods re-enter the same monitor. `startedErrors` and
     * `startupFailure` are not called anywhere in this class.
     */
    public synchronized void startup() throws ManagerException {
        this.startingUp();
        this.performStartupProcess();
        this.started();
    }

    /**
     * A `ManagerException` from `shuttingDown` or `performShutdownProcess` stops the sequence
     * before `shutdownSuccess`; `shutdownFailure` is not called here.
     */
    public synchronized void shutdown() throws ManagerException {
        this.shuttingDown();
        this.performShutdownProcess();
        this.shutdownSuccess();
    }

    /**
     * None of its three steps throws `ManagerException` in this class, since each notification
     * step catches and logs dispatch failures.
     */
    public synchronized void emergencyShutdown() throws ManagerException {
        this.emergencyShuttingDown();
        this.performEmergencyShutdownProcess();
        this.emergencyShutdownComplete();
    }

    /**
     * True only for status 2 (started) or 3 (started with errors).
     */
    public boolean isStarted() {
        return managerStatus == 2 || managerStatus == 3;
    }

    public void registerEvents(ManagerService managerService) {
    }

    public void setManagerService(ManagerService managerService) {
        this.managerService = managerService;
    }
}
