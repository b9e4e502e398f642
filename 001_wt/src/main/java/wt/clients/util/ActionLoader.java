package wt.clients.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.util.ClassPathRepository;
import wt.util.PropertiesMap;

/**
 * Carries out an action by its command: the class of the action is looked up under the command
 * in wt/clients/util/action.properties, and a new instance of it (an ActionListener) is given
 * the event.
 */
public class ActionLoader implements ActionListener {

	private static final String ACTION_RESOURCE = "wt/clients/util/action.properties";
	private static final Logger logger = LogR.getLogger(ActionLoader.class.getName());

	public void actionPerformed(ActionEvent event) {
		String className = null;
		try {
			PropertiesMap actions = ClassPathRepository.getPropertiesMap(ACTION_RESOURCE);
			className = (actions == null) ? null : (String) actions.getFirstElement(event.getActionCommand());
			// An unregistered command, or an unreadable properties file, is logged and ignored
			// rather than thrown.
			if (className == null) {
				logger.error("No action registered for " + event.getActionCommand() + " in " + ACTION_RESOURCE);
				return;
			}
			// A new instance for each event. The class needs a public no-argument constructor and
			// must implement ActionListener; otherwise the cast throws ClassCastException, which
			// is not caught here.
			ActionListener action = (ActionListener) Class.forName(className).newInstance();
			action.actionPerformed(event);
		} catch (IOException e) {
			logger.error("Cannot read " + ACTION_RESOURCE, e);
		} catch (ReflectiveOperationException e) {
			logger.error("Cannot create the action " + className, e);
		}
	}
}
