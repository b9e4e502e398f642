/*
 * Command-line utility that re-enables disabled users whose names match a query, optionally
 * re-linking each one to its directory (LDAP) entry. main checks the arguments, storing the
 * criteria and service in static fields and the credentials on the default RemoteMethodServer.
 * start then passes those two values to the nested Server class, which runs in the method server,
 * and prints the text report it returns. parseAndValidateArguments must run before start, because
 * start reads only the static fields it fills.
 */
package wt.org;

import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;

import org.apache.log4j.Logger;

import wt.auth.Authentication;
import wt.federation.PrincipalManager.DirContext;
import wt.inf.container.WTContainerHelper;
import wt.log4j.LogR;
import wt.method.RemoteAccess;
import wt.method.RemoteMethodServer;
import wt.session.SessionHelper;
import wt.ufid.FederatableInfo;
import wt.ufid.FederatableServerHelper;
import wt.ufid.Repository;
import wt.ufid.Ufid;

/**
 * EnableDisabledUsers Utility Usage: windchill wt.org.EnableDisabledUsers
 * 		-queryCriteria=<query criteria> [-service=<service>] -user=<user> -password=<password>
 * 		
 * 	This utility is available only for site-administrators.
 * 	This utility will enable users that have been previously disabled.  LDAP entries 
 * 	must already exist for the users being enabled.  The utility will not generate 
 * 	LDAP entries if they do not exist (i.e. they have been disabled/deleted from Windchill only).  
 *
 */
public class EnableDisabledUsers {
	private static final Logger logger = LogR.getLogger(EnableDisabledUsers.class.getName());
	/**
	 * Binary name of the nested class, with '$', so the method server can load Server by name when
	 * start calls rms.invoke.
	 */
	private static final String SERVER_CLASS = EnableDisabledUsers.class.getName() + "$Server";
	private static final String NL = "\n";
	
	private static final String USER = "-user";
	private static final String PASSWORD = "-password";
	private static final String QUERY_CRITERIA = "-queryCriteria";
	private static final String ADAPTER_NAME = "-service";
	
	/**
	 * Filled only by parseAndValidateArguments; main passes them to the server in a fixed order:
	 * index 0 is the criteria, index 1 the service, which is null when -service is absent.
	 */
	private static String DISABLED_USERNAME_CRITERIA;
	private static String SERVICE;
	
	public static void main(String[] args) throws Exception {
		if (!parseAndValidateArguments(args)) {
			return;
		}
		EnableDisabledUsers disabledUser = new EnableDisabledUsers();
		disabledUser.start(new String[] { DISABLED_USERNAME_CRITERIA, SERVICE });
	}

	private static void printUsage() {
		StringBuffer msg = new StringBuffer();
		msg.append("EnableDisabledUsers utility:"+NL);
		msg.append("-----------------------------------------------------------------------"+NL);
		msg.append("This utility will Enable users that have been previously Disabled."+NL);
		msg.append("Only a site-administrator can run this utility."+NL);
		msg.append("LDAP entries must exist for the users being enabled."+NL);
		msg.append("This utility will not regenerate LDAP entries if they do not exist."+ NL);
		msg.append("(i.e. the users have been disabled/deleted from Windchill only)."+NL+NL);
		msg.append("Usage:"+NL);	
		msg.append("      windchill wt.org.EnableDisabledUsers -queryCriteria=<query criteria> [-service=<service>] -user=<user> -password=<password>"+NL +NL);
		msg.append("Command line parameters:"+NL);
		msg.append("      -queryCriteria=<query criteria>     Query criteria for the name of user to be enabled"+NL);
		msg.append("                                          If there are multiple disabled users or"+NL);
		msg.append("                                          for all disabled users, a wild card can be used"+NL);
		msg.append("                                          For e.g.: \"name='joe*'\" OR \"name='*'\""+NL);		
		msg.append("      -service=<service>                  (Optional) Service (adapter name) associated with the"+NL);
		msg.append("                                          directory server where the users exist"+NL);
		msg.append("                                          For e.g.: com.xyz.Ldap"+NL);		
		msg.append("      -user=<user name>                   Authorized Windchill user name."+NL);
		msg.append("      -password=<user password>           Authorized Windchill user password."+NL);
		
		System.out.println(msg.toString());
	}
	
	/**
	 * Each argument is matched by prefix, and its value is the text after the first '='. For
	 * example, "-queryCriteria=name='joe*'" yields "name='joe*'". A repeated option overwrites the
	 * earlier value. Blank user names or passwords are skipped, and the RemoteMethodServer is
	 * fetched once, on first need.
	 */
	private static boolean parseAndValidateArguments(String[] args) {
		if ((args != null) && (args.length != 0)) {
			RemoteMethodServer rms = null;
			for (int i = 0, l = args.length; i < l; i++) {
				if (args[i].startsWith(QUERY_CRITERIA)) {					
					DISABLED_USERNAME_CRITERIA = args[i].substring(args[i].indexOf('=') + 1);
				}
				else if (args[i].startsWith(ADAPTER_NAME)) {					
					SERVICE = args[i].substring(args[i].indexOf('=') + 1);
				}
				else if (args[i].startsWith(USER)) {
					String username = args[i].substring(args[i].indexOf('=') + 1);										
					if ((username != null) && (!username.trim().isEmpty())) {
						if (rms == null) {
							rms = RemoteMethodServer.getDefault();
						}
						rms.setUserName(username);
					}
				}
				else if (args[i].startsWith(PASSWORD)) {
					String pw = args[i].substring(args[i].indexOf('=') + 1);										
					if ((pw != null) && (!pw.trim().isEmpty())) {
						if (rms == null) {
							rms = RemoteMethodServer.getDefault();
						}

						rms.setPassword(pw);
					}
				}
			}
		}
		// The check is case-sensitive, so "name='*'" passes but "Name='*'" or " name='*'" fails.
		// On failure the usage text is printed and no server call is made.
		if ((DISABLED_USERNAME_CRITERIA == null) || (DISABLED_USERNAME_CRITERIA.length() <= 0) 
			 || (!DISABLED_USERNAME_CRITERIA.startsWith("name=")))  {
			System.out.println("Incorrect usage. Please review the parameters and try again.\n");
			printUsage();
			return false;
		}				
		return true;
		
	}
	
	/**
	 * The whole array becomes the single argument of the remote call, so argTypes must match the
	 * String[] parameter of Server.enableDisabledUsers. In either caught case, System.exit(0) is
	 * reached, so the exit code is zero even when the remote call failed.
	 */
	public void start(String[] args) {
		try {
			Class[] argTypes = { String[].class };
			Object[] argValues = { args };
			RemoteMethodServer rms = RemoteMethodServer.getDefault();
			Authentication.getUserName();
			System.out.println("");
			// The target object is null because the server method is static.
			String msg = (String) rms.invoke("enableDisabledUsers", SERVER_CLASS, null, argTypes, argValues);
			System.out.print(msg);
		} catch (InvocationTargetException e) {
			e.printStackTrace();
			System.out
					.println("EnableDisabledUsers failed to complete. Please see Method Server log for details");
		} catch (RemoteException e) {
			e.printStackTrace();
			System.out
					.println("EnableDisabledUsers failed to complete. Please see Method Server log for details");
		}
		System.exit(0);
	}
	
	/**
	 * Runs inside the method server; it is reached only through the rms.invoke call in start,
	 * which names it by SERVER_CLASS and the method name.
	 */
	public static class Server implements RemoteAccess {		
		/**
		 * Builds a text report line by line and returns it to the client for printing. Only
		 * args[0] is required; args[1] is read only after a length check.
		 */
		public static String enableDisabledUsers(String[] args) throws Exception {
			long startTime = System.currentTimeMillis();
			StringBuffer info = new StringBuffer("EnableDisabledUsers utility started...." + NL);
			info.append("Start time <" + new Date(startTime) + ">" + NL);
			if (logger.isDebugEnabled()) {
				logger.debug("Start-> EnableDisabledUsers.enableDisabledUsers with query criteria<" + args[0] + "> and service <" + (args.length > 1 ? args[1] : "null") + ">");
				logger.debug("Start time <" + new Date(startTime) + ">");
			}
			// Administrator rights are checked against the exchange (site) container. A
			// non-administrator gets an early report, and no user is changed.
			boolean isSiteadmin = WTContainerHelper.service.isAdministrator(WTContainerHelper.service.getExchangeRef(), SessionHelper.getPrincipal());
			if (!isSiteadmin) {
				if (logger.isDebugEnabled()) {
					logger.debug("Must be a site-administrator to run this utility. Session principal is <" + SessionHelper.getPrincipal().getName() + ">");
				}
				info.append("Must be a site-administrator to run this utility" + NL);
				return info.toString();
			}
			
			// Collections.list drains the enumeration into a list, so the total can be reported
			// before any user is enabled.
			Collection<WTUser> disabledUsers = Collections.list(OrganizationServicesHelper.manager.findLikeDisabledUsers(args[0]));
			info.append("Number of users to process is <" + disabledUsers.size() + ">" + NL);
			if (logger.isDebugEnabled()) {
				logger.debug("Number of users to process is <" + disabledUsers.size() + ">");
			}
			int userNumber = 0;
			// Each user is first enabled. It then either stops there or has its federation
			// identifier rebuilt from its directory entry.
			for (WTUser disabledUserRecord : disabledUsers) {
				++userNumber;
				info.append("Processing <" + userNumber + ">: User named <" + disabledUserRecord.getName() + ">" + NL);
				if (logger.isDebugEnabled()) {
					logger.debug("Processing <" + userNumber + ">: User named <" + disabledUserRecord.getName() + ">");
				}
				// Later steps work on the record returned here, not on the disabled record passed
				// in.
				WTUser enabledUserRecord = (WTUser) OrganizationServicesHelper.manager.enablePrincipal(disabledUserRecord);
				if (logger.isDebugEnabled()) {
					logger.debug("\tUser record enabled");
				}
				// With no service named and no directory service configured, the user is held by the
				// database only and enabling its record is all. The record's own repository is not
				// asked: a directory user may have none (its federation identifier removed, or no
				// default adapter), and the directory work below rebuilds that identifier.
				if (OrganizationServicesHelper.manager.getDirectoryServiceNames().length == 0 && (args.length < 2 || args[1] == null)) {
					continue;
				}
				// With a service given, the context provider is built for that adapter alone;
				// otherwise it is built with null service names.
				WTUser directoryUser = null;
				if (args.length > 1 && (args[1] != null)) {
					directoryUser = WTUser.newWTUser(enabledUserRecord.getName(), OrganizationServicesHelper.manager.newDirectoryContextProvider(new String[] { args[1] }, (String[]) null));
				} else {
					directoryUser = WTUser.newWTUser(enabledUserRecord.getName(), OrganizationServicesHelper.manager.newDirectoryContextProvider((String[]) null, (String[]) null));
				}
				String dname = directoryUser.getDn();
				if (logger.isDebugEnabled()) {
					logger.debug("\tUser's distinguished name is <" + dname + ">");
				}
				// The directory entry's repository name is turned into a domain and then a
				// Repository. Together with the distinguished name, this forms the new Ufid.
				String hostServiceName = directoryUser.getRepository();
				if (logger.isDebugEnabled()) {
					logger.debug("\tUser's host service is <" + hostServiceName + ">");
				}
				// Rebuild the user's federation identifier from its directory entry
				Repository repository = FederatableServerHelper.getRepository(DirContext.getDomain(hostServiceName));
				Ufid ufid = new Ufid(dname, repository);
				FederatableInfo fedInfo = new FederatableInfo();
				fedInfo.setUfid(ufid);
				enabledUserRecord.setFederatableInfo(fedInfo);
				// Persists the rebuilt identifier for the enabled record.
				FederatableServerHelper.service.storeUfidIfNecessary(enabledUserRecord);
				if (logger.isDebugEnabled()) {
					logger.debug("\tUfid entries successfully regenerated");
					logger.debug("\tUser processing complete");
				}
			}
			// This point is reached only when the loop completes. An exception thrown for any user
			// leaves the method, so users enabled before it stay enabled and no report is
			// returned.
			long endTime = System.currentTimeMillis();
			if (logger.isDebugEnabled()) {
				logger.debug("End time <" + new Date(endTime) + ">");
				logger.debug("End<- EnableDisabledUsers.enableDisabledUsers");
			}
			info.append("End time <" + new Date(endTime) + ">" + NL);
			info.append("EnableDisabledUsers utility completed successfully" + NL);
			return info.toString();			
		}				
	}
}
