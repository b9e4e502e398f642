/*
 * Command-line utilities for preferences, with two independent paths. The export path asks the
 * preference service for definitions in the Unassigned category and has preferenceDefinition
 * append one loader block per definition plus one link block per attached client. It then writes
 * the XML under wt.home/loadFiles/preference. The report path first builds a Swing tree whose
 * category nodes follow each category's parent chain and whose leaves are definitions. It then
 * walks that tree recursively to produce HTML, emitting definitions before nested categories at
 * each level. Running main prints that report with US labels.
 */
package wt.preference;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Locale;
import java.util.TreeSet;

import javax.swing.tree.DefaultMutableTreeNode;

import wt.fc.PersistenceHelper;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;

public class PreferenceCommand
{
	/** The flag to get verbose stack of preference loading.*/
	public static final boolean VERBOSE;

	/**
	 * The flag is read once at class load; any failure aborts class initialization, so the final
	 * field is never left unset.
	 */
	static
	{
		try
		{
			VERBOSE = WTProperties.getLocalProperties().getProperty("wt.preference.load.verbose", false);
		}
		catch (Throwable t)
		{
			System.err.println("Error initializing " + PreferenceCommand.class.getName());
			t.printStackTrace(System.err);
			throw new ExceptionInInitializerError(t);
		}
	}

	public static void main(String[] args)
	{
		System.out.println(preferenceReport(Locale.US));		
	}
	
	/**
	 * Finds preferences with no current category and exports them to an
	 * XML loader file.
	 */
	public static void processUnassignedPreferenceDefinitions()
	{
		StringBuffer rt = new StringBuffer(100);
		try
		{
			// An empty client list and a one-entry category list limit the query to definitions
			// filed under the category named Unassigned.
			Collection<PreferenceDefinition> pDs = PreferenceHelper.service.getPreferenceDefinitionsFromPreferenceCategories(new ArrayList<String>(), collectionFromString("Unassigned"));
			// The XML declaration, DOCTYPE and NmLoader root wrap the per-definition blocks so the
			// written text is a complete loader document.
			rt.append("<?xml version=\"1.0\" ?><!DOCTYPE NmLoader SYSTEM \"standardX10.dtd\">\n");
			rt.append("<NmLoader>\n\n");
			for(PreferenceDefinition pD : pDs)
			{
				preferenceDefinition(rt, pD);
			}
			rt.append("\n\n</NmLoader>\n");
			exportUnassignedPreferenceDefinitions( rt.toString());			
		}
		catch(Exception wte)
		{
			// On any failure the file is not written, and the partial XML gathered so far is
			// printed instead.
			wte.printStackTrace();
			System.out.println(rt.toString());
		}		
	}
	
	/**
	 * Appends one definition block to rt, then one link block for each client attached through
	 * PreferenceClientDefinition. The category is always written as Unassigned. Definition fields
	 * pass through xmlText, while the name and client name in link blocks are appended as they
	 * are.
	 */
	public static void preferenceDefinition(StringBuffer rt, PreferenceDefinition preferencedef)
	{
		final String tab = "    ";
		final String n = "\n";
		String clientName = "";
		int visLev = preferencedef.getVisibility();
		String visLevString = null;
		// Visibility codes map to loader keywords: 2 SITE, 4 ORGANIZATION, 8 CONTAINER, 16 USER
		// and 32 USER_ONLY; any other value, such as 0 or 6, becomes HIDDEN.
		switch (visLev)
		{
		case 2:
			visLevString = "SITE";
			break;
		case 4:
			visLevString = "ORGANIZATION";
			break;
		case 8:
			visLevString = "CONTAINER";
			break;
		case 16:
			visLevString = "USER";
			break;
		case 32:
			visLevString = "USER_ONLY";
			break;
		default:
			visLevString = "HIDDEN";
			break;
		}

		rt.append(n);
		rt.append("<!-- #################################################################################### -->");
		rt.append(n);
		rt.append(n);

		rt.append("<csvPreferenceDefinition handler=\"wt.preference.LoadPreference.createPreferenceDefinition\">").append(n);
		rt.append(tab).append("<csvname>").append(xmlText(preferencedef.getName())).append("</csvname>").append(n);
		rt.append(tab).append("<csvvisibility>").append(visLevString).append("</csvvisibility>").append(n);
		rt.append(tab).append("<csvcategoryName>").append("Unassigned").append("</csvcategoryName>").append(n);
		rt.append(tab).append("<csvdisplayName>").append(xmlText(preferencedef.getDisplayName())).append("</csvdisplayName>").append(n);
		rt.append(tab).append("<csvdescription>").append(xmlText(preferencedef.getShortDescription())).append("</csvdescription>").append(n);
		rt.append(tab).append("<csvlongDescription>").append(xmlText(preferencedef.getFullDescription())).append("</csvlongDescription>").append(n);
		rt.append(tab).append("<csvdefaultValue>").append(xmlText(preferencedef.getDefaultValue())).append("</csvdefaultValue>").append(n);
		rt.append(tab).append("<csvhandler>").append(xmlText(preferencedef.getHandler())).append("</csvhandler>").append(n);
		rt.append("</csvPreferenceDefinition>").append(n);	
		rt.append(n);		
		
		try
		{
            // Navigating from the definition role returns the objects at the other end of each
            // link, which the loop casts to PreferenceClient.
            Enumeration qR = PersistenceHelper.manager.navigate(preferencedef, "definition", PreferenceClientDefinition.class, true);
            while (qR.hasMoreElements())
            {
                PreferenceClient preferenceclient = (PreferenceClient) qR.nextElement();
                clientName = preferenceclient.getName();
                rt.append("<csvLinkPreferenceClientDefinition handler=\"wt.preference.LoadPreference.setClientDefinitionLink\">").append(n);
        		rt.append(tab).append("<csvname>").append(preferencedef.getName()).append("</csvname>").append(n);
        		rt.append(tab).append("<csvclientName>").append(clientName).append("</csvclientName>").append(n);
        		rt.append("</csvLinkPreferenceClientDefinition>").append(n);	
        		rt.append(n);	
            }
		}
		catch(Exception wte)
		{
			// If the lookup throws, the definition block already appended stays in rt, and link
			// blocks are kept only for clients reached before the failure.
			;
		}		
	}	
	
	
	   public static void exportUnassignedPreferenceDefinitions(String writeOut) throws IOException
	    {
			// The target is wt.home followed by loadFiles, preference and
			// preference.unassigned.xml. FileWriter opens without append, so an existing file
			// there is replaced.
			final StringBuffer strbuf = new StringBuffer(WTProperties.getServerProperties().getProperty("wt.home"));
			strbuf.append(File.separator).append("loadFiles");
			strbuf.append(File.separator).append("preference");
			strbuf.append(File.separator).append("preference.unassigned.xml");
	        FileWriter ff = new FileWriter(strbuf.toString());
	        ff.write(writeOut);
	        ff.close();
	        System.out.println("Writing the unassigned preferences out to file: "+ strbuf.toString());
	    }	
	
	
	/**
	 * String.valueOf turns null into the text "null" instead of failing. The ampersand is replaced
	 * first, because doing it last would re-escape the entities just produced: "<" would end up as
	 * "&amp;lt;".
	 */
	private static String xmlText(Object value)
	{
		return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Wraps one name in a mutable list; a null name yields an empty list.
	 */
	private static Collection<String> collectionFromString(String name)
	{
		ArrayList<String> collection = new ArrayList<String>();
		if(name != null)
			collection.add(name);
		
		return collection;
	}

	/**
	 * Builds a single chain from the outermost ancestor down to pc. Each loop step wraps the
	 * current top node in a new node for the next parent, so for pc with parent B and grandparent
	 * A, the node returned is A, holding B, holding pc.
	 */
	private static DefaultMutableTreeNode makeRootNode(PreferenceCategory pc)
	{
		DefaultMutableTreeNode dmtn = new DefaultMutableTreeNode(pc);
		PreferenceCategory parentCat = null;
		
		parentCat = pc.getParentPreferenceCategory();
		while (parentCat != null)
		{
			DefaultMutableTreeNode newDMTN = dmtn;
			dmtn = new DefaultMutableTreeNode(parentCat);
			dmtn.add(newDMTN);
			parentCat = parentCat.getParentPreferenceCategory();
		}

		return dmtn;
	}

	/**
	 * Returns the node whose user object equals the category, checking node itself and then its
	 * whole subtree in Swing's depth-first (post-order) order, or null if none matches. Every user
	 * object must be an AbstractPreference or null, or the cast fails.
	 */
	private static DefaultMutableTreeNode findNode(DefaultMutableTreeNode node, PreferenceCategory pref)
	{
		DefaultMutableTreeNode ret = null;
		AbstractPreference userobj = (AbstractPreference) node.getUserObject();

		if (userobj instanceof PreferenceCategory && pref.equals(userobj))
		{
			return node;
		}

		Enumeration children = node.depthFirstEnumeration();

		while (children.hasMoreElements())
		{
			DefaultMutableTreeNode child = (DefaultMutableTreeNode) children.nextElement();
			userobj = (AbstractPreference) child.getUserObject();

			if (userobj instanceof PreferenceCategory && pref.equals(userobj))
			{
				ret = child;

				break;
			}
		}

		return ret;
	}

	/**
	 * Returns the existing node for pref, or creates it after recursively making sure its
	 * ancestors exist. For a parent chain A, B, C found leaf first, the result is A > B > C under
	 * root. A category with no parent attaches directly to root.
	 */
	private static DefaultMutableTreeNode getNode(DefaultMutableTreeNode root, PreferenceCategory pref)
	{
		DefaultMutableTreeNode ret = findNode(root, pref);

		if (null == ret)
		{
			PreferenceCategory parentCat = pref.getParentPreferenceCategory();
			DefaultMutableTreeNode parentNode = null;
			if (null != parentCat)
				parentNode = getNode(root, parentCat);

			DefaultMutableTreeNode child = new DefaultMutableTreeNode(pref);

			if (parentNode != null)
			{
				parentNode.add(child);
			}
			else
			{
				root.add(child);
			}

			ret = child;
		}

		return ret;
	}

	/**
	 * Starts from a root with no user object, then hangs each definition under the node of the
	 * first category the service returns for that definition's name with the DISPLAY argument. Any
	 * WTException from the service makes the whole result null.
	 */
	private static DefaultMutableTreeNode preferenceStructure()
	{
		Collection preferenceDefinitions = null;

		try
		{
			PreferenceHelper.service.getPreferenceCategories(new TreeSet());
			preferenceDefinitions = PreferenceHelper.service.getPreferenceDefinitions(new TreeSet());
		}
		catch (WTException wte)
		{
			return null;
		}

		PreferenceCategory pref = null;
		DefaultMutableTreeNode ret = new DefaultMutableTreeNode();
		DefaultMutableTreeNode parentNode = null;

		PreferenceDefinition pdef = null;
		DefaultMutableTreeNode pDNode;
		Iterator defns = preferenceDefinitions.iterator();

		while (defns.hasNext())
		{
			pdef = (PreferenceDefinition) defns.next();

			try
			{
				pref = (PreferenceCategory) PreferenceHelper.service.getPreferenceCategories(new TreeSet(), pdef.getName(), "DISPLAY").iterator().next();
			}
			catch (WTException wte)
			{
				return null;
			}

			parentNode = getNode(ret, pref);

			pDNode = new DefaultMutableTreeNode(pdef);

			parentNode.add(pDNode);
		}

		return ret;
	}
	
	/**
	 * The tree from preferenceStructure has a null root object, so the first branch runs without a
	 * heading and outputLevel renders everything beneath it. The definition branch applies only to
	 * a tree rooted at a definition. A null tree gives an empty string.
	 */
	public static String preferenceReport(Locale loc)
	{
		String localReport = "";
		
		DefaultMutableTreeNode tree = preferenceStructure();

		if (null != tree)
		{
			int level = tree.getDepth();
			PreferenceCategory pcat = null;
			PreferenceDefinition pdef = null;
			AbstractPreference obj = (AbstractPreference) tree.getUserObject();
			
			if(obj instanceof PreferenceCategory || obj == null)
			{
				pcat = (PreferenceCategory)obj;
				if(obj != null)
					localReport += outputCategory( level, loc, pcat);
				
				localReport += outputLevel( tree, loc );
			}
			else if(obj instanceof PreferenceDefinition)
			{
				pdef = (PreferenceDefinition)obj;
				localReport += outputDefinition( level, loc, pdef);
			}
		}
				
		return localReport;
	}
	
	/**
	 * Renders one level inside an indented div using two passes over the same children. This keeps
	 * definitions ahead of subcategories, and each category is followed by its own recursive
	 * nested div. The depth is passed on, but the output methods do not use it in the markup.
	 */
	private static String outputLevel(DefaultMutableTreeNode rt, Locale loc)
	{
		String localReport = "<div style=\"margin-left: 40px;\">\n";
		DefaultMutableTreeNode node = null;
		
		PreferenceCategory pcat = null;
		PreferenceDefinition pdef = null;
		int level = -1;
		
		// definitions of this level first, then the nested categories
		for(Enumeration e = rt.children(); e.hasMoreElements(); )
		{
			node = (DefaultMutableTreeNode)e.nextElement();
			level = node.getDepth();
			AbstractPreference obj = (AbstractPreference) node.getUserObject();
			if(obj instanceof PreferenceDefinition)
			{
				pdef = (PreferenceDefinition)obj;
				localReport += outputDefinition( level, loc, pdef);
			}
		}
		
		for(Enumeration e = rt.children(); e.hasMoreElements(); )
		{
			node = (DefaultMutableTreeNode)e.nextElement();
			level = node.getDepth();
			AbstractPreference obj = (AbstractPreference) node.getUserObject();
			if(obj instanceof PreferenceCategory)
			{
				pcat = (PreferenceCategory)obj;
				localReport += outputCategory( level, loc, pcat);
				localReport += outputLevel( node, loc );
			}
		}

		localReport += "</div>\n";
		
		return localReport;
	}
	
	/**
	 * Emits a rule and three bold-labelled lines: the internal name, the localized name and the
	 * short description, with labels taken from preferenceResource in the given locale. A failing
	 * short-description lookup still ends its line, leaving the value empty.
	 */
	public static String outputCategory(int level, Locale loc, PreferenceCategory pcat )
	{
		String localReport = "";		
		
		localReport += "<hr>\n";
		localReport += "<B>";
		localReport += WTMessage.getLocalizedMessage("wt.preference.preferenceResource", "CATEGORY_LABEL", null, loc);
		localReport += "</B>";
		localReport += ": ";		
		localReport += pcat.getName();
		localReport += "<br><br>\n";
		
		localReport += "<B>";
		localReport += WTMessage.getLocalizedMessage("wt.preference.preferenceResource", "PREFERENCE_NAME_LABEL", null, loc);
		localReport += "</B>";
		localReport += ": ";
		localReport += pcat.getLocalizedName().getLocalizedMessage(loc);
		localReport += "<br><br>\n";

		localReport += "<B>";
		localReport += WTMessage.getLocalizedMessage("wt.preference.preferenceResource", "PREFERENCE_SHORT_DESC_LABEL", null, loc);
		localReport += "</B>";
		localReport += ": ";
		try
		{
		    localReport += pcat.getLocalizedShortDescription().getLocalizedMessage(loc);
            localReport += "<br><br>\n";
		} 
		catch(Exception ie)
		{
		    localReport += "<br><br>\n";
		}

		return localReport;
	}

	/**
	 * Works like outputCategory but adds a full-description line. Each localized lookup is
	 * guarded, so a failure empties only that line instead of aborting the report.
	 */
	public static String outputDefinition(int level, Locale loc, PreferenceDefinition pdef)
	{
		String localReport = "";
		
		localReport += "<hr>\n";
		localReport += "<B>";
		localReport += WTMessage.getLocalizedMessage("wt.preference.preferenceResource", "DEFINITION_LABEL", null, loc);
		localReport += "</B>";
		localReport += ": ";		
    	localReport += pdef.getName();
		localReport += "<br><br>\n";

		localReport += "<B>";
		localReport += WTMessage.getLocalizedMessage("wt.preference.preferenceResource", "PREFERENCE_NAME_LABEL", null, loc);
		localReport += "</B>";
		localReport += ": ";
		try
		{
		    localReport += pdef.getLocalizedName().getLocalizedMessage(loc);
		    localReport += "<br><br>\n";
		} 
		catch(Exception ie)
		{
		    localReport += "<br><br>\n";
		}
		 
		
		localReport += "<B>";
		localReport += WTMessage.getLocalizedMessage("wt.preference.preferenceResource", "PREFERENCE_SHORT_DESC_LABEL", null, loc);
		localReport += "</B>";
		localReport += ": ";
 		try
 		{
 		    localReport += pdef.getLocalizedShortDescription().getLocalizedMessage(loc);
 		    localReport += "<br><br>\n";
 		} 
 		catch(Exception ie)
 		{
 		    localReport += "<br><br>\n";
 		}
		
		localReport += "<B>";
		localReport += WTMessage.getLocalizedMessage("wt.preference.preferenceResource", "PREFERENCE_FULL_DESC_LABEL", null, loc);
		localReport += "</B>";
		localReport += ": ";
		try
		{
		    localReport += pdef.getLocalizedFullDescription().getLocalizedMessage(loc);
		    localReport += "<br><br>\n";
		} 
		catch(Exception ie)
		{
		    localReport += "<br><br>\n";
		}
		
		return localReport;
	}
	
}
