/*
 * Command-line tool that renames users and their personal cabinets from a text file whose lines
 * each name a directory service and a user. The client side checks for exactly one argument and
 * then calls the static Server.renameUsersAndCabinets through the method server, passing the
 * argument array. The server reads the file line by line, checks the service name against the
 * known directory services and looks the user up there. Only when exactly one user matches is the
 * personal cabinet renamed and the user renamed. Each outcome is appended to a StringBuffer that
 * the client prints.
 */
package wt.org;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.util.Enumeration;

import wt.admin.DomainAdministered;
import wt.auth.Authentication;
import wt.fc.PersistenceServerHelper;
import wt.folder.Cabinet;
import wt.folder.FolderHelper;
import wt.method.RemoteAccess;
import wt.method.RemoteMethodServer;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

@SuppressWarnings("nls")
public class ChangeUserAndCabinetNames {
    
    /**
     * Uses the nested class's binary name, Outer$Server, which is the form a class lookup by name
     * expects for a static nested class.
     */
    private static final String SERVER_CLASS = ChangeUserAndCabinetNames.class.getName() + "$Server";

    public static void main(String[] args) {
        new ChangeUserAndCabinetNames().start(args);
    }
    
    public void start(String[] args) {
        // Zero or several arguments print the help text and end the process with exit code 0.
        if (args.length != 1) {
            printHelp();
            System.exit(0);
        }
        
        StringBuffer rtnCode = null;
        try {
            Class<?>[] argTypes = new Class[1];
            argTypes[0] = String[].class;
            
            Object[] argVals = new Object[1];
            argVals[0] = args;
            
            // Called before the remote invocation; its return value is discarded.
            Authentication.getUserName();
            
            // A null target with the class name invokes the static method; argTypes and argVals
            // describe one String[] parameter holding the whole command line.
            rtnCode = (StringBuffer) RemoteMethodServer.getDefault().invoke(
                    "renameUsersAndCabinets",
                    SERVER_CLASS, null, argTypes, argVals);
            
            System.out.println(rtnCode);
        }
        catch (InvocationTargetException ex2) {
            ex2.printStackTrace();
        }
        catch (RemoteException ex) {
            ex.printStackTrace();
        }
        
        // Exits with code 0 on success and after a printed invocation or remote failure alike.
        System.exit(0);
    }
    
    private static void printHelp() {
        System.out.println("ChangeUserAndCabinetNames Help:");
        System.out.println("  This utility will change the name of users and cabinets based on a plain text input file.");
        System.out.println("  The text file should be the only parameter specified at the command line, ex:");
        System.out.println("    windchill wt.org.ChangeUserAndCabinetNames c:\\UserNames.txt");
        System.out.println("  The text file will fix the user specified. The username should be that of the user in " +
        		"the specified service (e.g. not the faulty user in the database).");
        System.out.println("  The format of the text file should be as follows:");
        System.out.println("    \"<service name>\" \"<user name>\"");
        System.out.println("  Multiple entries can be entered in the text file, ex:");
        System.out.println("    \"com.ptc.ptcnet.Ldap\" \"user1\"");
        System.out.println("    \"com.ptc.ptcnet.Ldap\" \"user two\"");
    }
    
    public static class Server implements RemoteAccess {
        
        public Server() { }

        
        /**
         * Builds the report while walking the file. A line that fails parsing, has an unknown
         * service, or matches zero or several users adds an error and moves on.
         */
        public static StringBuffer renameUsersAndCabinets(String[] args) {
            
            BufferedReader inFile = null;
            String inputRow;
            String[] splitString;
            Cabinet cab;
            WTUser user;
            StringBuffer sb = new StringBuffer("ChangeUserAndCabinetNames Utility Started.");
            
            try {
                inFile = null;
                try {
                    // A missing file returns only the not-found message, without the Started and
                    // Finished lines.
                    inFile = new BufferedReader(new FileReader(args[0]));
                }
                catch (FileNotFoundException ex1) {
                    return new StringBuffer("File: \"" + args[0] + "\" not found, no " +
                            "users or cabinets were updated.");
                }
                
                inputRow = inFile.readLine();
                while (inputRow != null) {
                    // Splits on quote-space-quote: the line "com.ptc.ptcnet.Ldap" "user two" gives
                    // ["com.ptc.ptcnet.Ldap, user two"], each still carrying one outer quote.
                    splitString = inputRow.split("\" \"");
                    if (splitString.length < 2 || splitString[0].length() == 0
                            || splitString[1].length() == 0) {
                        sb.append("\r\n  ** ERROR **: Could not parse line: \"" + inputRow + "\"");
                        inputRow = inFile.readLine();
                        continue;
                    }
                    // Strips the first character of the service part and the last of the user
                    // part, the outer quotes in the expected format; parts beyond the second are
                    // ignored.
                    splitString[0] = splitString[0].substring(1);
                    splitString[1] = splitString[1].substring(0, splitString[1].length() - 1);
                    
                    String[] contextArray = new String[1];
                    contextArray[0] = splitString[0];
                    String userToRename = splitString[1];
                    
                    boolean found = false;
                    // The service name must equal one of the configured directory service names
                    // exactly before any search is made.
                    String[] validContexts = OrganizationServicesHelper.manager.getDirectoryServiceNames();
                    for (int i = 0; i < validContexts.length; i++) {
                        if (validContexts[i].equals(contextArray[0])) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        sb.append("\r\n  ** ERROR **: Could not find context: \"" + contextArray[0] + "\"");
                        inputRow = inFile.readLine();
                        continue;
                    }
                    
                    // search the named directory service for the user
                    DirectoryContextProvider context = OrganizationServicesHelper.manager.
                        newDirectoryContextProvider(contextArray, (String[])null);
                    Enumeration e3 = OrganizationServicesHelper.manager.findLikeUsers("name", userToRename, context);
                    if (!e3.hasMoreElements()) {
                        sb.append("\r\n  ** ERROR **: Could not find user: \"" + userToRename
                                + "\" in the directory context: " + contextArray[0] + "\"");
                        inputRow = inFile.readLine();
                        continue;
                    }
                    
                    // Drains the enumeration to count matches; user ends as the last element, used
                    // only when the count is 1.
                    int counter = 0;
                    user = null;
                    while (e3.hasMoreElements()) {
                        user = (WTUser) e3.nextElement();
                        counter++;
                    }
                    if (counter > 1) {
                        sb.append("\r\n  ** ERROR **: More than one user found with name: " +
                                "\"" + userToRename + "\" in the directory context: \"" +
                                contextArray[0] + "\"");
                        inputRow = inFile.readLine();
                        continue;
                    }
                        
                    // A user without a personal cabinet is reported and neither the cabinet nor
                    // the user name is changed.
                    cab = FolderHelper.service.getPersonalCabinet(user);
                    if (cab == null) {
                         sb.append("\r\n  ** ERROR **: Could not find cabinet: " +
                                 "\"" + userToRename + "\" in the directory context: " +
                                 "\"" + contextArray[0] + "\"");
                         inputRow = inFile.readLine();
                         continue;
                    }
                    else {
                        // The cabinet takes the user name from the file and keeps its existing
                        // domain.
                        cab = FolderHelper.service.updateCabinet(cab, userToRename,
                                ((DomainAdministered) cab).getDomainRef());
 
                        sb.append("\r\n  Cabinet: The cabinet has been updated to \"" + 
                                userToRename + "\"");
                    }
                    
                    // The cabinet is saved before the user, so a failure while renaming the user
                    // leaves the cabinet already renamed.
                    PersistenceServerHelper.manager.update(cab, false);
                
                    user.setName(userToRename);
                    PersistenceServerHelper.manager.update(user, false);
                    sb.append("\r\n  User: The user has been updated to \"" + 
                            userToRename + "\"");
 
                    inputRow = inFile.readLine();
                }
            }
            catch (IOException ex2) {
                // Any of these exceptions ends the loop, so lines after the failing one are not
                // processed, yet the Finished line is still appended and the report returned.
                ex2.printStackTrace();
            }
            catch (WTPropertyVetoException ex2) {
                ex2.printStackTrace();
            }
            catch (WTException ex2) {
                ex2.printStackTrace();
            }
            sb.append("\r\nChangeUserAndCabinetNames Utility Finished.");
            
            return sb;
        }

    }
}
