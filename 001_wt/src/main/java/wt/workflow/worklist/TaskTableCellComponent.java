/*
 * Renders a table cell that holds an HTML select list of workflow task types. A static initializer
 * reads the numbered task properties from the local properties and pairs each task name with a
 * display name from the task resource bundle, building one two-column array shared by every
 * instance. init sets up the nested select component, names it after the value object's form
 * element and adds it to this cell's components. show chooses the selected option from the request
 * properties, defaulting to WfTask, then swaps in a list localized for the caller's locale before
 * the parent renders.
 */
package wt.workflow.worklist;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.templateutil.components.HTMLComponentFactory;
import wt.templateutil.components.HTMLSelectComponent;
import wt.templateutil.components.HTMLTableCellComponent;
import wt.templateutil.table.HTMLValueObject;
import wt.util.WTContext;
import wt.util.WTProperties;

public class TaskTableCellComponent extends HTMLTableCellComponent
{
    private static final String RESOURCE = "wt.workflow.worklist.worklistResource";
    private static final String CLASSNAME = TaskTableCellComponent.class.getName();
    private static final boolean VERBOSE;
    private static final Logger logger = LogR.getLogger(CLASSNAME);
    /**
     * Parallel to taskNames: index k of each vector describes the same task. Both are filled only
     * by the static initializer to build taskArray.
     */
    private static final Vector displayNames = new Vector();
    private static final Vector taskNames = new Vector();
    private static final String TASK = "wt.clients.workflow.tasks.task.";
    /**
     * Rows of {task name, display name} in property-number order. The array is filled once at
     * class load and read by every instance.
     */
    private static final String taskArray[][];
    private HTMLSelectComponent selectComponent;

    static
    {
        // Looked up with the context locale at class load, so the display names in taskArray use
        // that locale; show relocalizes them per call.
        ResourceBundle rb = ResourceBundle.getBundle("wt.clients.workflow.tasks.TasksRB", WTContext.getContext().getLocale());
        try
        {
            WTProperties wtproperties = WTProperties.getLocalProperties();
            VERBOSE = wtproperties.getProperty("wt.workflow.worklist.verbose", false);
            if(VERBOSE && !logger.isDebugEnabled())
                logger.setLevel(Level.DEBUG);
            int i = 1;
            String taskName;
            // Reads task.1, task.2 and so on, and stops at the first number that is not defined,
            // so a gap ends the list: with 1, 2 and 4 defined, only two tasks load.
            while((taskName = wtproperties.getProperty("wt.clients.workflow.tasks.task." + String.valueOf(i))) != null)
            {
                taskNames.addElement(taskName);
                String displayName;
                try
                {
                    displayName = rb.getString(taskName);
                }
                catch(MissingResourceException _ex)
                {
                    // A task with no bundle entry still gets a label, its raw name.
                    displayName = taskName;
                }
                displayNames.addElement(displayName);
                i++;
            }
            int j = taskNames.size();
            // With no task properties, j is 0 and the array is empty, so the select list has no
            // options.
            taskArray = new String[j][2];
            for(int k = 0; k < j; k++)
            {
                taskArray[k][0] = (String)taskNames.elementAt(k);
                taskArray[k][1] = (String)displayNames.elementAt(k);
            }

        }
        catch(IOException ioexception)
        {
            // A failure to read the properties stops class initialization, so the class cannot be
            // used.
            throw new ExceptionInInitializerError(ioexception);
        }
    }

    public TaskTableCellComponent()
    {
        // Each cell owns one select component, which init and show both use.
        selectComponent = new HTMLSelectComponent();
    }

    public void init(String s, Object obj, HTMLComponentFactory htmlcomponentfactory, String s1, Properties properties)
    {
        super.init(s, obj, htmlcomponentfactory, s1, properties);
        selectComponent.init(s, obj, htmlcomponentfactory, s1, properties);
        // Starts with the class-load-locale list; show replaces it.
        selectComponent.setSelectList(taskArray);
        if(obj instanceof HTMLValueObject)
        {
            if(logger.isDebugEnabled())
                logger.debug("\nTaskTableCellComponent - init :  NAME = " + ((HTMLValueObject)obj).getFormElementName());
            // The select's NAME becomes the form element name, and show later looks up the chosen
            // value under that same name.
            selectComponent.setTagValue("NAME", ((HTMLValueObject)obj).getFormElementName());
        }
        // Registers the select as a child component of this cell.
        getHtmlComponents().addElement(selectComponent);
    }

    public String show(Object obj, Properties properties, OutputStream outputstream, Locale locale)
    {
        // The default is reset on every call, so a choice from an earlier show does not carry over
        // when the properties hold no value.
        selectComponent.setSelected("WfTask");
        if((obj instanceof HTMLValueObject) && properties != null)
        {
            if(logger.isDebugEnabled())
                logger.debug("\nTaskTableCellComponent - init :  NAME = " + ((HTMLValueObject)obj).getFormElementName());
            String elementName = ((HTMLValueObject)obj).getFormElementName();
            if(elementName != null && elementName.length() > 0)
            {
                // For example, if the element name is task_3 and the properties map task_3 to a
                // task name, that option is selected; a missing or empty value leaves WfTask
                // selected.
                String selectedTask = properties.getProperty(elementName);
                if(selectedTask != null && selectedTask.length() > 0)
                    selectComponent.setSelected(selectedTask);
            }
        }
        // Built fresh for each request locale; a null locale keeps the static array.
        selectComponent.setSelectList(getTaskArray(locale));
        return super.show(obj, properties, outputstream, locale);
    }

    /**
     * Copies each task name and looks up its display name in the given locale, returning a new
     * array so the shared taskArray is never altered.
     */
    private static String[][] getTaskArray(Locale locale)
    {
        if(locale == null)
            return taskArray;
        ResourceBundle rb = ResourceBundle.getBundle("wt.clients.workflow.tasks.TasksRB", locale);
        String localizedTasks[][] = new String[taskArray.length][2];
        for(int i = 0; i < localizedTasks.length; i++)
        {
            localizedTasks[i][0] = taskArray[i][0];
            try
            {
                localizedTasks[i][1] = rb.getString(localizedTasks[i][0]);
            }
            catch(MissingResourceException _ex)
            {
                // Same fallback as at class load: a missing key shows the raw task name.
                localizedTasks[i][1] = localizedTasks[i][0];
            }
        }
        return localizedTasks;
    }
}
