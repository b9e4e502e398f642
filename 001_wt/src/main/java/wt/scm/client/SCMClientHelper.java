/*
 * Helpers for the SCM command-line commands: reading one option argument, logging in to the method
 * server, and resolving the session user. authenticate takes the user name and password from the
 * -u and -p options, falling back to encrypted properties resolved against the wt.home property,
 * and ManageRepository.execute calls it before any BACHelper.service call.
 */
package wt.scm.client;

import com.ptc.windchill.bac.BACHelper;
import com.ptc.windchill.bac.delete.conflict.resolution.DeleteResolution;
import com.ptc.windchill.keystore.WTKeyStoreUtil;

import org.apache.log4j.Logger;

import wt.facade.cli.CommandDefinition;
import wt.facade.cli.CommandOption;
import wt.log4j.LogR;
import wt.method.RemoteMethodServer;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTProperties;

/**
 * 
 * This class having helper methods for scm command line client
 * 
 */
public class SCMClientHelper {

    private static final String BAC_USERNAME = "bac.username";

    private static final String BAC_ENCRYPTED_USERNAME = "encrypted.bac.username";

    private static final String BAC_PASSWORD = "bac.password";

    private static final String BAC_ENCRYPTED_PASSWORD = "encrypted.bac.password";

    private static final String CLASSNAME = DeleteResolution.class.getName();

    private static final Logger logger = LogR.getLogger(CLASSNAME);

    /**
     * Returns the first argument of the option, or null when the option is absent or has no
     * argument; further argument values are ignored.
     */
    public static String getOptionValue(String key, CommandDefinition definition) {

        String value = null;
        if (definition.getOptions().get(key).isPresent() && definition.getOptions().get(key).getArgValues() != null && definition.getOptions().get(key).getArgValues().length > 0) {
            value = definition.getOptions().get(key).getArgValues()[0];
        }

        return value;

    }

    public static void authenticate(CommandDefinition definition) throws Exception {
        String userName = getOptionValue("u", definition);
        String password = getOptionValue("p", definition);

        // Each credential falls back on its own, so a user given with -u can be paired with a
        // stored password.
        if (userName == null) {
            userName = WTKeyStoreUtil.decryptProperty(BAC_USERNAME, BAC_ENCRYPTED_USERNAME, WTProperties.getLocalProperties().getProperty("wt.home"));
        }

        if (password == null) {
            password = WTKeyStoreUtil.decryptProperty(BAC_PASSWORD, BAC_ENCRYPTED_PASSWORD, WTProperties.getLocalProperties().getProperty("wt.home"));
        }

        // A credential that is still null after the fallback is simply not set on the default
        // method server.
        if (userName != null) {
            RemoteMethodServer.getDefault().setUserName(userName);
        }
        if (password != null) {
            RemoteMethodServer.getDefault().setPassword(password);
        }

        // The authorization check runs with the credentials just set, and anything it throws
        // propagates to the caller, which ManageRepository turns into a CommandException.
        BACHelper.service.checkAuthorizationForBAC();
    }

    /**
     * Method returns the session user name, switching to the administrator
     * when no principal is set
     * 
     * @return String
     */
    public static String getSessionUser() {
        String ActiveUser = "";
        try {
            // When no principal is set the session is switched to the administrator, and that
            // switch remains after this method returns.
            if (SessionHelper.getPrincipal() == null) {
                SessionHelper.manager.setAdministrator();
            }
            ActiveUser = SessionHelper.getPrincipal().getName();

        } catch (WTException e) {
            logger.error("There is an error while getting admin user from session.", e);
        }
        return ActiveUser;
    }

}
