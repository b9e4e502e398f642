package wt.prefs.delegates;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import wt.inf.container.ContainerIterator;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.org.WTGroup;
import wt.org.WTUser;
import wt.prefs.PrefsContainerHelper;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.WTProperties;

@Deprecated
public final class ContainerDelegate extends PreferenceDelegate {
    private static boolean VERBOSE = false;

    static {
        try {
            // Read once at class load. A failure is printed and leaves VERBOSE false.
            VERBOSE = WTProperties.getServerProperties().getProperty("wt.prefs.delegates.verbose", false);
        } catch (Throwable throwable) {
            System.err.println("Error initializing " + ContainerDelegate.class.getName());
            throwable.printStackTrace(System.err);
        }
    }

    public ContainerDelegate() {
        super();
    }

    /**
     * This method returns the corresponding human readable description of the context
     * for Container-based Preferences.
     *
     * @params context - context for the Preference
     * @return String - the text between the first two ':' tokens of the context, or null.
     */
    public String getLocalizedName(String context, Locale locale) {
        String localizedName = null;
        if (context != null) {
            String LOCALE_TOKEN = ":";
            // Takes the text between the first and second colon. For "a:b:c", startToks is 2,
            // endToks is 3 and the result is "b". With fewer than two colons endToks is -1 and
            // null is returned. With no colon at all, indexOf gives -1, so startToks becomes 0.
            int startToks = context.indexOf(LOCALE_TOKEN) + 1;
            int endToks = context.indexOf(LOCALE_TOKEN, startToks);
            if (startToks > -1 && endToks > -1) {
                String objType = context.substring(startToks, endToks);
                localizedName = objType;
            }
        }
        return localizedName;
    }


    /**
     * This method determines whether the User is the "Administrator" for the Container indicated in
     * the division String.
     *
     * @return boolean - true if the User is a "Administrator" for the Container indicated in the
     * division String.  False, otherwise.
     */
    public boolean isAdministrator(String division, WTUser user)
    {
        boolean isAdmin = false;
        // Only divisions starting with "$CONTAINER" or "@CONTAINER" are checked. Any other
        // division, or null, yields false.
        if (division != null && (division.startsWith("$CONTAINER") || division.startsWith("@CONTAINER"))) {
            WTContainer container = PrefsContainerHelper.getContainerFromDivision(division);
            try {
                // True only when the given user has the same name as the session principal. A
                // principal that is not a WTUser, a null user, or any other failure is printed and
                // yields false.
                if (container != null && (((WTUser) SessionHelper.manager.getPrincipal()).getName().equals(user.getName()))) {
                    WTGroup admins = container.getAdministrators();
                    if (admins != null && admins.isMember(user))
                        isAdmin = true;
                }

            } catch (Exception wte) {
                wte.printStackTrace();
            }
        }

        return isAdmin;
    }

    /**
     * This method determines whether the User is the "Administrator" for the given Container.
     *
     * @return boolean - true if the User is a "Administrator" for the Container.  False, otherwise.
     */
    public boolean isAdministrator(WTContainerRef containerRef, WTUser user)
    {
        boolean isAdmin = false;
        try {
            // Same rule as the division variant: the user must match the session principal by
            // name, and every exception is printed and turned into false.
            if (containerRef != null && (((WTUser) SessionHelper.manager.getPrincipal()).getName().equals(user.getName()))) {
                WTContainer container = containerRef.getContainer();
                WTGroup admins = container.getAdministrators();
                if (admins != null && admins.isMember(user))
                    isAdmin = true;
            }
        } catch (Exception wte) {
            wte.printStackTrace();
        }

        return isAdmin;
    }

    /**
     * This method returns a list of Container-based Divisions where the User is an Administrator.
     *
     * @return ArrayList - list of Divisions where the User is an Administrator.
     */
    public ArrayList getDivisionsAsAdministrator(WTUser user) {
        // A null exchange reference yields an empty list.
        WTContainerRef exchangeContainerRef = PrefsContainerHelper.getExchangeRef();

        return getDivisionsAsAdministrator(exchangeContainerRef, user);
    }

    /**
     * This method returns a list of Container-based Divisions, from the given Container and
     * its ancestors, where the User is an Administrator.
     *
     * @return ArrayList - list of Divisions where the User is an Administrator.
     */
    public ArrayList getDivisionsAsAdministrator(WTContainerRef containerRef, WTUser user) {
        String div;
        WTContainerRef contRef;
        ArrayList divisions = new ArrayList();

        ContainerIterator contIt = null;
        if (containerRef != null) {
            try {
                // If the ancestors cannot be fetched, contIt stays null and an empty list is
                // returned.
                contIt = WTContainerHelper.getAncestors(containerRef);
            } catch (Exception e1) {

            }

            while (contIt != null && ((Iterator) contIt).hasNext()) {
                // Access enforcement is off only while next() fetches the reference. The finally
                // block restores the prior setting even if next() throws, so isAdministrator runs
                // with the caller's enforcement.
                boolean wasEnforced = SessionServerHelper.manager.setAccessEnforced(false);
                try {
                    contRef = (WTContainerRef) ((Iterator) contIt).next();
                } finally {
                    SessionServerHelper.manager.setAccessEnforced(wasEnforced);
                }
                if (isAdministrator(contRef, user)) {
                    div = PrefsContainerHelper.getContainerDivision(contRef);
                    // Inserting at index 0 puts the divisions in the reverse of the iterator's
                    // order.
                    divisions.add(0, div);
                }
            }

        }
        return divisions;
    }

    /**
     * This method returns a list of Container-based Divisions appropriate for the user
     * and exchangeContainer.
     *
     * @return ArrayList - list of Divisions appropriate for the User and exchangeContainer.
     */
    public ArrayList getDivisions(WTUser user) {
        //Retrieve instance of Exchange Container
        WTContainerRef exchangeContainerRef = PrefsContainerHelper.getExchangeRef();

        return getDivisions(exchangeContainerRef, user);
    }

    /**
     * This method returns a list of the non-empty Container-based Divisions of the given
     * Container and its ancestors.
     *
     * @return ArrayList - list of Divisions for the Container and its ancestors.
     */
    public ArrayList getDivisions(WTContainerRef containerRef, WTUser user) {
        String div;
        WTContainerRef contRef;
        ArrayList divisions = new ArrayList();

        ContainerIterator contIt = null;
        if (containerRef != null) {
            try {
                contIt = WTContainerHelper.getAncestors(containerRef);
            } catch (Exception e) {

            }

            while (contIt != null && ((Iterator) contIt).hasNext()) {
                boolean wasEnforced = SessionServerHelper.manager.setAccessEnforced(false);
                try {
                    contRef = (WTContainerRef) ((Iterator) contIt).next();
                } finally {
                    SessionServerHelper.manager.setAccessEnforced(wasEnforced);
                }
                div = PrefsContainerHelper.getContainerDivision(contRef);
                // Null and empty divisions are skipped. The rest are prepended, which reverses the
                // iterator's order as above.
                if (div != null && !div.equals("")) {
                    divisions.add(0, div);
                }
            }
        }

        return divisions;

    }
}
