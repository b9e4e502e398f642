/*
 * Creates or updates one ReportTemplate from the command line, passing name, folder and XML file
 * positionally to the shared creation method, which saves it; any later arguments become option
 * keys, so "-replace" switches it to updating.
 */
package wt.query.template;

import java.util.Hashtable;

import wt.fc.PersistenceHelper;
import wt.util.WTException;

public class LoadSingleReportTemplate
{
    private static final String REPLACE_OPTION = "-replace";

    public static void main(String argv[]) throws Exception
    {
        int numOFParams = argv.length;
        Hashtable options = new Hashtable(10);

        if(numOFParams < 3)
        {
            System.out.println("Usage: <report name> <Folder> <XML File Name> [<container path>] [-replace]");
        }
        else
        {
            for (int i = 3; i < numOFParams; i++)
            {
                options.put(argv[i], argv[i]);
            }

            try
            {
                String containerPath = null;
                // Four arguments give a container path unless the fourth is "-replace"; five
                // always take argv[3].
                if((numOFParams == 4 && !argv[3].equals(REPLACE_OPTION)) || numOFParams == 5)
                    containerPath = argv[3];

                // With null attributes every optional lookup yields null, so only options control
                // replacement.
                ReportTemplate template = LoadReportTemplate.createReportTemplate(argv[0], argv[1], argv[2], containerPath, null, options);
                template = (ReportTemplate)PersistenceHelper.manager.refresh(template);

                System.out.println("Succssfully created: " + template.getName());
            }
            catch (WTException wte)
            {
                wte.printStackTrace();
            }
        }

        System.exit(0);
    }
}
