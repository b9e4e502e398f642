/*
 * Prints full stack traces of every server manager and every cluster method server, fetched
 * through one JMX connection to the local server manager. A MethodServerMProxyMBean proxy reads
 * the Dumper MBean's FullStackTrace attribute, first from all server managers, then from all
 * method servers grouped by server manager. The connection is closed before printing, because the
 * results are already held in maps. Each map value is either a Throwable, printed as a stack
 * trace, or attribute data whose first attribute holds the trace lines.
 */
package wt.util.jmx;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.MBeanServerInvocationHandler;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;

import wt.jmx.core.MBeanRegistry;
import wt.manager.jmx.MethodServerMProxyMBean;
import wt.util.WTContext;

public final class GetClusterStacks {

    public static void main(final String[] argv) throws IOException, MalformedObjectNameException {
        WTContext.init(argv, true);
        outputClusterStacks(new PrintWriter(System.out, true));
    }

    public static void outputClusterStacks(final PrintWriter pw)
        throws IOException, MalformedObjectNameException {
        final ObjectName serverManagerObjName =
            new ObjectName(MBeanRegistry.DOMAIN + ":wt.processGroup=MethodServers");
        final ObjectName dumperObjName = new ObjectName(MBeanRegistry.DOMAIN + ":wt.subsystem=Dumper");
        final String[] attributeNames = { "FullStackTrace" };
        Map<String, Object>
            results1,
            results2;
        // Both calls must finish inside this block, since the proxy stops working once the
        // connector closes.
        try(JMXConnector jmxc = JmxConnectUtil.getDefaultServerManagerLocalConnector()) {
            MethodServerMProxyMBean mbean = (MethodServerMProxyMBean)MBeanServerInvocationHandler
                .newProxyInstance(
                    jmxc.getMBeanServerConnection(),
                    serverManagerObjName,
                    MethodServerMProxyMBean.class,
                    false);
            results1 = mbean.getAttributesFromAllServerManagers(dumperObjName, attributeNames);
            results2 = mbean.getAttributesFromAllClusterMethodServers(dumperObjName,
                attributeNames);
        }
        try {
// Output server manager results:
            outputAsBanner(pw, "Server Manager Stack Traces");
            outputSingleLevelResultMap(pw, "Server Manager: ", results1);
            pw.println();
// Output method server results:
            outputAsBanner(pw, "Method Server Stack Traces");
            // Keyed by server manager name; each value is either the failure for that manager or a
            // map of method server names to their results.
            results2.forEach((String smName, Object o2) -> {
                outputAsBanner(pw, "Server Manager: "+smName);
                if(o2 instanceof Throwable) {
                    ((Throwable)o2).printStackTrace(pw);
                    pw.println();
                }
                else {
                    @SuppressWarnings("unchecked")
                    final Map<String, Object> msResultMap = (Map<String, Object>)o2;
                    outputSingleLevelResultMap(pw, "Method Server: ", msResultMap);
                }
            });
        }
        finally {
            // Flush runs even if printing fails partway, so the lines written so far are not held
            // in the buffer.
            pw.flush();
        }
    }

    private static void outputSingleLevelResultMap(
        final PrintWriter pw,
        final String prefix,
        final Map<String, Object> resultMap) {
        resultMap.forEach((String key, Object o) -> {
            outputAsBanner(pw, prefix+key, '-');
            if(o instanceof Throwable) {
                ((Throwable)o).printStackTrace(pw);
                pw.println();
            }
            else {
                // The first attribute is taken to be FullStackTrace, whose value is a String array
                // printed one line each.
                AttributeList al = (AttributeList)o;
                for(String s : ((String[])((Attribute)al.asList().get(0)).getValue()))
                    pw.println(s);
            }
        });
    }

    private static void outputAsBanner(final PrintWriter pw, final String text) {
        outputAsBanner(pw, text, '=');
    }

    /**
     * Prints the text, a line of the fill character as long as the text, and a blank line.
     */
    private static void outputAsBanner(final PrintWriter pw, final String text, final char c) {
        pw.println(text);
        for(int i=0;i<text.length();i++)
            pw.print(c);
        pw.println();
        pw.println();
    }
}
