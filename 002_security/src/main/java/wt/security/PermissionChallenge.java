/*
 * Decides whether a set of capabilities may be used. It consults a Privileges object and, when
 * that object has neither granted nor denied them, asks the user in a modal Swing dialog.
 * permissionsGranted builds a runner on the calling thread, runs it on the AWT event dispatch
 * thread and waits. The runner reports its answer through a shared AtomicBoolean. The dialog's
 * buttons store the user's choice back into the Privileges and can persist it through
 * PrivilegeSet.write. Failures on the event thread come back as RuntimeException, except virtual
 * machine errors, which are rethrown unchanged.
 */
package wt.security;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.lang.reflect.InvocationTargetException;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

final class PermissionChallenge {

    /**
     * Blocks until the decision is made and returns true only if the capabilities were already
     * granted or the user pressed the allow button. The AtomicBoolean carries the result from the
     * event thread back to the caller, which reads it only after invokeGuiAndWait returns.
     */
    static boolean permissionsGranted(final Component parentComponent, final String reason,
            final Privileges privileges, final Capability... capabilities) {

        final AtomicBoolean grantedHolder = new AtomicBoolean();

        invokeGuiAndWait(new PermissionDialogRunner(grantedHolder, parentComponent, reason, privileges, capabilities));

        return grantedHolder.get();
    }

    /**
     * Runs the task synchronously on the event dispatch thread, directly if already on it. A
     * checked failure from invokeAndWait is reduced to its root cause and wrapped in a
     * RuntimeException, so callers face no checked exceptions.
     */
    private static void invokeGuiAndWait(final Runnable runnable) {
        if (EventQueue.isDispatchThread()) {
            runnable.run(); // invokeAndWait cannot be called from the event dispatch thread.
        }
        else {
            try {
                EventQueue.invokeAndWait(runnable);
            }
            catch (final InvocationTargetException | InterruptedException e) {
                throw new RuntimeException(unwrapAndRethrowVirtualMachineErrors(e));
            }
        }
    }

    /**
     * Returns the root cause for wrapping, but throws it instead when it is a VirtualMachineError
     * such as OutOfMemoryError, so such errors are never hidden inside a RuntimeException or
     * discarded by a catch-all.
     */
    private static Throwable unwrapAndRethrowVirtualMachineErrors(final Throwable e) {
        final Throwable rootCause = getRootCause(e);

        if (rootCause instanceof VirtualMachineError) {
            throw (VirtualMachineError) rootCause;
        }

        return rootCause;
    }

    /**
     * Follows causes only through InvocationTargetException and ExceptionInInitializerError,
     * stopping at any other type or at a null cause. For example, an InvocationTargetException
     * wrapping an ExceptionInInitializerError wrapping an IllegalStateException yields the
     * IllegalStateException, while an InterruptedException is returned as is.
     */
    private static Throwable getRootCause(final Throwable e) {
        if ((e instanceof InvocationTargetException) || (e instanceof ExceptionInInitializerError)) {
            final Throwable cause = e.getCause();
            if (cause != null) {
                return getRootCause(cause);
            }
        }

        return e;
    }

    /**
     * Does the whole decision on the event thread: it returns early on settled privileges,
     * otherwise builds, shows and reads the dialog, and stores the result in grantedHolder.
     */
    private static final class PermissionDialogRunner implements Runnable {

        private final AtomicBoolean grantedHolder;
        private final Component parentComponent;
        private final String reason;
        private final Privileges privileges;
        private final Capability[] capabilities;
        private final Locale locale;

        PermissionDialogRunner(final AtomicBoolean grantedHolder, final Component parentComponent,
                final String reason, final Privileges privileges, final Capability... capabilities) {
            super();

            this.grantedHolder = grantedHolder;
            this.parentComponent = parentComponent;
            this.reason = reason;
            this.privileges = privileges;
            this.capabilities = capabilities;

            Locale locale = null;

            try {
                // Locale of the current WTContext, looked up reflectively.

                final Class<?> wtContextClass = Class.forName("wt.util.WTContext");
                final Object context = wtContextClass.getMethod("getContext").invoke(null);
                locale = (Locale) wtContextClass.getMethod("getLocale").invoke(context);
            }
            catch (final Throwable e) { // NOSONAR Any failure leaves the locale unset.
                // Runs on the thread that calls permissionsGranted, before the work moves to the
                // event thread. A missing class or a failing method call leaves the locale null;
                // only a VirtualMachineError escapes, since the returned cause is discarded.
                unwrapAndRethrowVirtualMachineErrors(e);
            }

            this.locale = locale;
        }

        @Override
        public void run() {

            // Checked again because an earlier dialog on the event thread may have set these
            // capabilities while this task waited in the queue.
            if (privileges.granted(capabilities)) {
                grantedHolder.set(true);
                return;
            }

            if (privileges.oneOrMoreDenied(capabilities)) {
                grantedHolder.set(false);
                return;
            }

            // Locale order is the WT context, then the parent component, then the JVM default, so
            // the bundle lookup always gets a non-null locale.
            Locale thisLocale = locale;

            if ((thisLocale == null) && (parentComponent != null)) {
                thisLocale = parentComponent.getLocale();
            }

            if (thisLocale == null) {
                thisLocale = Locale.getDefault();
            }

            final ResourceBundle rb = ResourceBundle.getBundle("wt.security.PrivilegesRB", thisLocale);

            final JPanel panel = new JPanel(new GridBagLayout());
            JLabel label = null;
            GridBagConstraints constraints = null;

            label = new BoldTextLabel(rb.getString("117"));
            constraints = new GridBagConstraints();
            constraints.gridwidth = GridBagConstraints.REMAINDER;
            constraints.anchor = GridBagConstraints.WEST;
            constraints.insets = new Insets(4, 0, 6, 0);
            panel.add(label, constraints);

            final int capabilityCount = capabilities.length;
            // The prompt key depends on whether any capabilities were requested. Its gridheight
            // equals the capability count, so it sits in the left column beside the whole list of
            // capability names, one per row.
            label = new PlainTextLabel(rb.getString((capabilityCount > 0) ? "118" : "119"));
            constraints = new GridBagConstraints();
            constraints.anchor = GridBagConstraints.NORTHWEST;
            constraints.gridheight = capabilityCount;
            constraints.insets = new Insets(2, 15, 2, 0);
            panel.add(label, constraints);

            for (int i = 0; i < capabilityCount; i++) {
                final Capability capability = capabilities[i];
                label = new PlainTextLabel(capability.getDisplayName(rb));
                constraints = new GridBagConstraints();
                constraints.gridwidth = GridBagConstraints.REMAINDER;
                constraints.anchor = GridBagConstraints.NORTHWEST;
                // Only the first capability row gets a top inset of 2, matching the prompt's top
                // inset so the two texts line up; later rows use 0 to keep the list tight.
                constraints.insets = new Insets((i == 0) ? 2 : 0, 10, 2, 0);
                panel.add(label, constraints);
            }

            label = new PlainTextLabel(rb.getString("120"));
            constraints = new GridBagConstraints();
            constraints.anchor = GridBagConstraints.NORTHWEST;
            constraints.insets = new Insets(2, 15, 2, 0);
            panel.add(label, constraints);

            label = new PlainTextLabel(privileges.getNickname());
            constraints = new GridBagConstraints();
            constraints.gridwidth = GridBagConstraints.REMAINDER;
            constraints.anchor = GridBagConstraints.NORTHWEST;
            constraints.insets = new Insets(2, 10, 2, 0);
            panel.add(label, constraints);

            if (reason != null) {
                label = new PlainTextLabel(rb.getString("131"));
                constraints = new GridBagConstraints();
                constraints.anchor = GridBagConstraints.NORTHWEST;
                constraints.insets = new Insets(2, 15, 2, 0);
                panel.add(label, constraints);

                label = new PlainTextLabel(reason);
                constraints = new GridBagConstraints();
                constraints.gridwidth = GridBagConstraints.REMAINDER;
                constraints.anchor = GridBagConstraints.NORTHWEST;
                constraints.insets = new Insets(2, 10, 2, 0);
                panel.add(label, constraints);
            }

            // Both checkboxes start selected, so by default a button press applies the choice to
            // every capability and saves it to disk.
            final JCheckBox grantAll = new JCheckBox(rb.getString("121"), true);
            grantAll.setToolTipText(rb.getString("125"));
            grantAll.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
            grantAll.setMargin(new Insets(0, 0, 0, 0));
            constraints = new GridBagConstraints();
            constraints.gridwidth = GridBagConstraints.REMAINDER;
            constraints.anchor = GridBagConstraints.WEST;
            constraints.insets = new Insets(10, 0, 3, 0);
            panel.add(grantAll, constraints);

            final JCheckBox saveChoice = new JCheckBox(rb.getString("122"), true);
            saveChoice.setToolTipText(rb.getString("126"));
            saveChoice.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
            saveChoice.setMargin(new Insets(0, 0, 0, 0));
            constraints = new GridBagConstraints();
            constraints.gridwidth = GridBagConstraints.REMAINDER;
            constraints.anchor = GridBagConstraints.WEST;
            constraints.insets = new Insets(0, 0, 3, 0);
            panel.add(saveChoice, constraints);

            final JButton allowButton = new JButton(rb.getString("123"));
            final JButton denyButton = new JButton(rb.getString("124"));
            final JOptionPane pane = new JOptionPane();
            pane.setMessageType(JOptionPane.WARNING_MESSAGE);
            pane.setMessage(panel);
            pane.setOptions(new Object[] { allowButton, denyButton });
            pane.setInitialValue(allowButton);
            pane.setWantsInput(false);
            pane.setValue(null); // The value stays null unless one of the buttons is pressed.

            // createDialog gives a modal dialog, so setVisible(true) below blocks until a button
            // hides it or the user closes the window.
            final JDialog dialog = pane.createDialog(parentComponent, rb.getString("107"));

            dialog.setLocale(thisLocale);

            // With custom button components as options, this listener records the pressed button
            // as the pane's value itself, updates the Privileges and hides the dialog. Closing the
            // window never runs it, which leaves the value null and the stored privileges
            // unchanged.
            final ActionListener listener = event -> {
                final Object result = event.getSource();
                pane.setValue(result);
                final boolean granted = result == allowButton;

                // With the grant-all box ticked, the choice, allow or deny, is applied to
                // Capability.ALL rather than only to the requested capabilities.
                if (grantAll.isSelected()) {
                    privileges.setCapabilities(granted, Capability.ALL);
                }
                else {
                    privileges.setCapabilities(granted, capabilities);
                }

                if (saveChoice.isSelected()) {
                    PrivilegeSet.write();
                }

                dialog.setVisible(false);
            };
            allowButton.addActionListener(listener);
            denyButton.addActionListener(listener);

            dialog.setResizable(true);
            dialog.pack();
            dialog.setVisible(true);
            dialog.dispose();

            // Anything but the allow button, including the null left by a closed window, counts as
            // denied.
            final boolean granted = pane.getValue() == allowButton;

            grantedHolder.set(granted);
        }
    }

    private static final class BoldTextLabel extends JLabel {

        private static final long serialVersionUID = 1L;

        BoldTextLabel(final String text) {
            super(text);
        }

        /**
         * Forces bold whenever a font is installed, including when the look and feel sets it
         * during construction or a UI update; an already bold font is kept as is.
         */
        @Override
        public void setFont(Font font) {
            if ((font != null) && !font.isBold()) {
                font = font.deriveFont(Font.BOLD);
            }

            super.setFont(font);
        }
    }

    private static final class PlainTextLabel extends JLabel {
        private static final long serialVersionUID = 1L;

        PlainTextLabel(final String text) {
            super(text);
        }

        /**
         * Forces a plain style on every installed font, so these labels stay regular whatever the
         * default label font is.
         */
        @Override
        public void setFont(Font font) {
            if (font != null) {
                font = font.deriveFont(Font.PLAIN);
            }

            super.setFont(font);
        }
    }

}
