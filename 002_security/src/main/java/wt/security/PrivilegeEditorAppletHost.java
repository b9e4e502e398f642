package wt.security;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.EventQueue;
import java.net.URL;

import javax.swing.JFrame;

/**
 * Example host for {@link PrivilegeEditorApplet}: does what the browser's plug-in does, without a
 * page. The applet gets a stub with no parameters and no context, goes into a frame, and is
 * initialized and started.
 */
public final class PrivilegeEditorAppletHost {

   public static void main(final String[] args) {
      // Building, starting and showing the applet all run on the event thread, as Swing requires.
      EventQueue.invokeLater(() -> {
         final PrivilegeEditorApplet applet = new PrivilegeEditorApplet();
         applet.setStub(new AppletStub() {
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return null; }
            public URL getCodeBase() { return null; }
            public String getParameter(final String name) { return null; }
            // No context, so JSObject.getWindow throws for this applet; anything that needs the
            // page window has none under this host.
            public AppletContext getAppletContext() { return null; }
            public void appletResize(final int width, final int height) { }
         });

         final JFrame frame = new JFrame(PrivilegeEditorApplet.class.getSimpleName());
         frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
         frame.add(applet);
         frame.setSize(500, 120);
         // init and start run before the frame is shown, in the order a browser's plug-in follows.
         applet.init();
         applet.start();
         frame.setVisible(true);
      });
   }

}
