/*
 * Applet that reads its locale from a page parameter, shows a heading, and on its first paint
 * opens the privilege set editor over the page. The editor's help action calls the page's
 * show_help script function, and go_back is called once the editor closes. Failures of either
 * script call are only logged.
 */
package wt.security;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JApplet;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingConstants;


/**
 * Applet that shows the privilege set editor in a web page and calls back into the page's JavaScript for help and when the
 * editor is closed.
 */
public final class PrivilegeEditorApplet extends JApplet {

   private static final long serialVersionUID = 1L;

   private boolean editorStarted = false;

   @Override
   public void init() {
      final String localeName = getParameter("wt.context.locale");

      final Locale locale;

      if (localeName != null) {// Locale name in the form language[_country[_variant]].
         // For example "en_US" splits into two parts and gives Locale("en", "US"), "de" gives
         // Locale("de"), and parts past the third are ignored.
         final String[] localeParts = localeName.split("_");
         final int length = localeParts.length;

         if (length >= 3) {
            locale = new Locale(localeParts[0], localeParts[1], localeParts[2]);
         }
         else if (length == 2) {
            locale = new Locale(localeParts[0], localeParts[1]);
         }
         else {
            locale = new Locale(localeParts[0]);
         }
      }
      else {
         locale = Locale.getDefault();
      }

      setLocale(locale);

      final ResourceBundle rb = ResourceBundle.getBundle("wt.security.PrivilegesRB", locale);

      final JLabel label = new JLabel(rb.getString("108"), SwingConstants.CENTER);
      label.setFont(label.getFont().deriveFont(Font.BOLD, 16.0f));
      add(label, BorderLayout.NORTH);
   }

   @Override
   public void paint(final Graphics g) {
      super.paint(g);

      if (!editorStarted) {
         final PrivilegeSetEditor ep = new PrivilegeSetEditor(JOptionPane.getFrameForComponent(PrivilegeEditorApplet.this), getLocale(), () -> {
            try {
               JSObject.getWindow(PrivilegeEditorApplet.this).call("show_help", null);
            }
            catch (final Exception e) {
               Logger.getLogger(PrivilegeEditorApplet.class.getName())
                        .log(Level.WARNING, "Failed to call JavaScript show_help() function", e);
            }
         });

         // The flag is set before setVisible, so a paint that runs while the editor is showing
         // does not open a second editor.
         editorStarted = true;
         ep.setVisible(true);
         ep.dispose();

         // Runs after the editor is disposed, returning control to the page.
         try {
            JSObject.getWindow(this).call("go_back", null);
         }
         catch (final Exception e) {
            Logger.getLogger(PrivilegeEditorApplet.class.getName()).log(Level.WARNING, "Failed to call JavaScript go_back() function", e);
         }
      }
   }

}
