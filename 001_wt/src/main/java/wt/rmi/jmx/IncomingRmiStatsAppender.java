/*
 * Turns a logging event into one recorded incoming call. If the message is an attribute list, or a
 * wrapper around one, the code reads the target name and timing figures from it and passes them to
 * IncomingRmiStats.callCompleted. Events carrying any other kind of message are skipped.
 */
package wt.rmi.jmx;

import javax.management.Attribute;
import javax.management.AttributeList;

import org.apache.log4j.spi.LoggingEvent;

import wt.jmx.core.AttributeListWrapper;
import wt.log4j.AppenderSkeleton;

/**
 * Appender that feeds the attributes of incoming RMI call events into {@link IncomingRmiStats}.
 */
public final class IncomingRmiStatsAppender extends AppenderSkeleton {

    @Override
    public void close() {
        // do nothing...
    }

    @Override
    public boolean requiresLayout() {
        // No layout is needed because the message object is read directly instead of being
        // formatted as text.
        return false;
    }

    @Override
    protected void append(LoggingEvent event) {
        AttributeList attrList = null;
        Object message = event.getMessage();
        if( message instanceof AttributeList ) {
            attrList = (AttributeList) message;
        } else if( message instanceof AttributeListWrapper ) {
            attrList = ((AttributeListWrapper)message).getAttributeList();
        } else {
            // Any other message type is dropped without recording a call.
            return;
        }
        // Attributes missing from the list keep these defaults of null names and zero times. A
        // null target class is counted under the empty-string bucket name.
        String targetClass = null;
        String targetMethod = null;
        long elapsedCpuNanos = 0;
        long elapsedUserNanos = 0;
        long blockedMillis = 0;
        long waitedMillis = 0;
        long elapsedNanos = 0;
        for( Attribute attr : attrList.asList() ) {
            String name = attr.getName();
            // Unrecognised attribute names fall through the switch and are ignored, and the timing
            // values are expected to be Long.
            switch( name ) {
                case "TargetClass":
                    targetClass = (String) attr.getValue();
                    break;
                case "TargetMethod":
                    targetMethod = (String) attr.getValue();
                    break;
                case "ElapsedCpuNanos":
                    elapsedCpuNanos = (Long) attr.getValue();
                    break;
                case "ElapsedUserNanos":
                    elapsedUserNanos = (Long) attr.getValue();
                    break;
                case "ElapsedNanos":
                    elapsedNanos = (Long) attr.getValue();
                    break;
                case "BlockedMillis":
                    blockedMillis = (Long) attr.getValue();
                    break;
                case "WaitedMillis":
                    waitedMillis = (Long) attr.getValue();
                    break;
            } // switch attribute name
        } // for attributes
        // Each accepted event counts as exactly one completed call, merged into its class.method
        // bucket and added to the raw totals.
        IncomingRmiStats.callCompleted(targetClass, targetMethod, elapsedCpuNanos, elapsedUserNanos, blockedMillis, waitedMillis, elapsedNanos);
    }
}
