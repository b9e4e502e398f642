/*
 * A modal Swing dialog that shows every privilege set from PrivilegeSet.getAllPrivileges() in a
 * combo box and edits the chosen one in a PrivilegesEditor below it. Save hands the same array
 * back to PrivilegeSet.setAllPrivileges and calls PrivilegeSet.write; Cancel only hides the
 * dialog. The main method either grants Capability.ALL to the current privileges from the command
 * line or shows the dialog on the event thread, then ends the process.
 */
package wt.security;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

final class PrivilegeSetEditor extends JDialog {

   private static final long serialVersionUID = 1L;

   /**
    * Fetched once per dialog; the combo model and the save step both use this one array, so a
    * combo index is also an index into it.
    */
   private final Privileges[] privilegesArr = PrivilegeSet.getAllPrivileges();

   PrivilegeSetEditor(final Frame owner, final Locale locale, final Runnable helpButtonRunnable) {
      super(owner, true);
      final ResourceBundle rb = ResourceBundle.getBundle("wt.security.PrivilegesRB", locale);

      setLocale(locale);
      setTitle(rb.getString("108"));

      // The current privileges are matched to an array element by identity of their security
      // context, so the element from the array is the one selected and edited; with no current
      // privileges the first element is used, and an empty array leaves nothing selected.
      Privileges extantPrivileges = PrivilegeSet.getPrivileges();

      if (extantPrivileges != null) {
         final Object securityContext = extantPrivileges.getSecurityContext();
         final Privileges extantPrivilegesCopy = extantPrivileges;
         // Cleared so that a null after the loop means no element shared the security context.
         extantPrivileges = null;

         for (final Privileges privileges : privilegesArr) {
            if (privileges.getSecurityContext() == securityContext) {
               extantPrivileges = privileges;
               break;
            }
         }

         if (extantPrivileges == null) {
            // With no match, the object from getPrivileges is still shown, even though it is not
            // one of the array elements.
            extantPrivileges = extantPrivilegesCopy;
         }
      }
      else {
         if (privilegesArr.length > 0) {
            extantPrivileges = privilegesArr[0];
         }
      }

      final JComboBox<Privileges> privilegesCombo = new JComboBox<>();

      final DefaultComboBoxModel<Privileges> comboBoxModel = new DefaultComboBoxModel<>(privilegesArr);

      if (extantPrivileges != null) {
         comboBoxModel.setSelectedItem(extantPrivileges);
      }

      privilegesCombo.setModel(comboBoxModel);
      add(privilegesCombo, BorderLayout.NORTH);

      final PrivilegesEditor privilegesDisplay = new PrivilegesEditor(locale);

      if (extantPrivileges != null) {
         privilegesDisplay.setPrivileges(extantPrivileges);
      }

      add(privilegesDisplay, BorderLayout.CENTER);

      // This works only because the model was built from privilegesArr in the same order.
      privilegesCombo.addActionListener(event -> privilegesDisplay.setPrivileges(privilegesArr[privilegesCombo.getSelectedIndex()]));

      final JPanel buttonPanel = new JPanel();

      final JButton saveButton = new JButton(rb.getString("104"));
      buttonPanel.add(saveButton);

      final JButton cancelButton = new JButton(rb.getString("105"));
      buttonPanel.add(cancelButton);

      final JButton helpButton;

      if (helpButtonRunnable != null) {
         helpButton = new JButton(rb.getString("106"));
         buttonPanel.add(helpButton);
      }
      else {
         helpButton = null;
      }

      // One listener serves both Save and Cancel and tells them apart by event source; both end by
      // hiding the modal dialog, which lets the blocked setVisible(true) call return.
      final ActionListener actionListener = event -> {
         final Object source = event.getSource();

         if (source == saveButton) {
            PrivilegeSet.setAllPrivileges(privilegesArr);
            PrivilegeSet.write();
         }

         setVisible(false);
      };
      saveButton.addActionListener(actionListener);
      cancelButton.addActionListener(actionListener);

      if (helpButton != null) {
         helpButton.addActionListener(new RunnableActionListener(helpButtonRunnable));
      }

      add(buttonPanel, BorderLayout.SOUTH);

      getRootPane().setDefaultButton(saveButton);

      // WHEN_IN_FOCUSED_WINDOW makes Enter, Escape and F1 work whichever child has focus; each key
      // calls doClick on its button, so it goes through the same listeners as a mouse click.
      getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "saveAction");
      getRootPane().getActionMap().put("saveAction", new ButtonAction(saveButton));

      getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancelAction");
      getRootPane().getActionMap().put("cancelAction", new ButtonAction(cancelButton));

      // F1 is bound only when a help button exists.
      if (helpButton != null) {
         getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0), "helpAction");
         getRootPane().getActionMap().put("helpAction", new ButtonAction(helpButton));
      }

      pack();
      // A null owner centres the dialog on the shared JOptionPane root frame.
      setLocationRelativeTo(((owner != null) ? owner : JOptionPane.getRootFrame()));
   }

   /**
    * Adapts the supplied help Runnable so it runs on each button press.
    */
   private static final class RunnableActionListener implements ActionListener {

      private final Runnable runnable;

      RunnableActionListener(final Runnable runnable) {
         super();
         this.runnable = runnable;
      }

      @Override
      public final void actionPerformed(final ActionEvent event) {
         runnable.run();
      }

   }

   /**
    * Lets a key binding press a button through doClick.
    */
   private static final class ButtonAction extends AbstractAction {

      private static final long serialVersionUID = 1L;

      private final JButton button;

      ButtonAction(final JButton button) {
         super();
         this.button = button;
      }

      @Override
      public final void actionPerformed(final ActionEvent event) {
         button.doClick();
      }

   }

   public static void main(final String[] args) throws InterruptedException, InvocationTargetException {
      // Only an exact "-grantAll" as the first argument selects the grant path; null or empty args
      // open the editor.
      if ((args != null) && (args.length > 0) && "-grantAll".equals(args[0])) {
         grantAll();
      }
      else {
         invokePrivilegeSetEditor();
      }

      // The hidden dialog is never disposed, so the process is ended explicitly once either path
      // returns.
      System.exit(0);
   }

   private static void grantAll() {
      final Privileges privileges = PrivilegeSet.getPrivileges();

      final String outcomeMessageKey;

      // Without a security context (privileges null) PrivilegeSet.checkAccess already allows everything.
      if ((privileges != null) && !privileges.granted(Capability.ALL)) {
         // Changed and written only when ALL is not already granted; the two outcomes print
         // different bundle keys.
         privileges.setCapability(Capability.ALL, true);

         PrivilegeSet.write();

         outcomeMessageKey = "132";
      }
      else {
         outcomeMessageKey = "133";
      }

      System.out.println(ResourceBundle.getBundle("wt.security.PrivilegesRB").getString(outcomeMessageKey));
   }

   private static void invokePrivilegeSetEditor() throws InterruptedException, InvocationTargetException {
      final Runnable runnable = new PrivilegeSetEditorRunner();// GUI code, so dispatch on EDT.

      // EventQueue.invokeAndWait throws an Error when called on the dispatch thread, so in that
      // case the runner is called directly.
      if (EventQueue.isDispatchThread()) {
         runnable.run();
      }
      else {
         EventQueue.invokeAndWait(runnable);
      }
   }

   private static final class PrivilegeSetEditorRunner implements Runnable {

      @Override
      public void run() {
         // No owner, default locale and no help button; the modal setVisible(true) blocks until
         // Save or Cancel hides the dialog.
         final JDialog dialog = new PrivilegeSetEditor(null, Locale.getDefault(), null);
         dialog.setAlwaysOnTop(true);

         dialog.setVisible(true);
      }

   }

}
