/*
 * Builds a localized list of class names and display names for a class and its introspected
 * descendants, and stores each one as a display item in the inherited lookup. getBinaryLinks keeps
 * one shared instance for BinaryLink and rebuilds it when verifyCurrentLocale reports true. The
 * constructor gathers the items through _buildClassDisplayItems, calling it directly inside the
 * method server and by remote invocation otherwise, then adds each item through addItem.
 */
package wt.query.qml;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import wt.fc.BinaryLink;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospector;
import wt.method.RemoteAccess;
import wt.method.RemoteMethodServer;
import wt.util.WTException;

public class ClassDisplayInfo extends DisplayNameInfo implements RemoteAccess {

	private static final String CLASSNAME = ClassDisplayInfo.class.getName();


	/**
	 * Parameter types used to find _buildClassDisplayItems for the remote call; they must match
	 * its signature exactly, with boolean as the primitive type.
	 */
	private static final Class[] BUILD_CLASS_DISPLAY_ITEMS_METHOD_ARG_TYPES = {String.class, boolean.class, Locale.class};
	
	private static ClassDisplayInfo links = null;
	
	/**
	 * Static and synchronized, so resetting and rebuilding the shared instance cannot interleave
	 * between threads; later calls get the same instance back until it is reset.
	 */
	public static synchronized ClassDisplayInfo getBinaryLinks(Locale locale) throws WTException {
		
		// locale may have changed...
		if (verifyCurrentLocale(locale))
			links = null;
		if (links == null)
			links = new ClassDisplayInfo(BinaryLink.class.getName(), true, locale);
		return links;
	}

	/**
	 * Class and ClassInfo arguments are reduced to their class names before lookup, any other
	 * non-null object is looked up by its toString, and null yields null.
	 */
	public String getDisplayName(Object obj) {

		String name = null;
		if (obj instanceof Class)
			name = super.getDisplayName(((Class)obj).getName());
		else if (obj instanceof ClassInfo)
			name = super.getDisplayName(((ClassInfo)obj).getClassname());
		else if (obj != null)
			name = super.getDisplayName(obj.toString());
		return name;
	}

	public String getDisplayClassName(String classname) {

		ClassDisplayItem classitem = (ClassDisplayItem)getDisplayItem(classname);
		// Returns the item's name, which for a ClassDisplayItem is the class name itself, not the
		// localized display name.
		return (classitem == null) ? null : classitem.getName();
	}

	private ClassDisplayInfo(String classname, boolean binarylinks, Locale locale)
			throws WTException {

		buildClassItems(classname, binarylinks, locale);
	}

	private void buildClassItems(String classname, boolean binarylinks, Locale locale)
			throws WTException {

		ArrayList classes;
		
		if (RemoteMethodServer.ServerFlag) {
			classes = _buildClassDisplayItems(classname, binarylinks, locale);
		} else {
			try {
				// The flag is sent as a boxed Boolean to match the primitive boolean in the
				// declared argument types.
				classes = (ArrayList) RemoteMethodServer.getDefault().invoke(
					"_buildClassDisplayItems", CLASSNAME, null, BUILD_CLASS_DISPLAY_ITEMS_METHOD_ARG_TYPES,
					new Object[] {classname, binarylinks ? Boolean.TRUE : Boolean.FALSE, locale}
				);
			} catch (InvocationTargetException ite) {
				// Unwraps the exception thrown inside the remote method, so the caller sees that
				// cause rather than the reflection wrapper.
				throw new WTException(ite.getTargetException());
			} catch (RemoteException re) {
				throw new WTException(re);
			}
		}
		
		Iterator it = classes.iterator();
		while (it.hasNext())
			addItem((DisplayItem)it.next());
	}

	/**
	 * Public and static so the method server can call it by name. The root class always comes
	 * first, then its descendants; with binarylinks true only persistable descendants are kept,
	 * while the root is added either way.
	 */
	public static ArrayList<ClassDisplayItem> _buildClassDisplayItems(String classname, boolean binarylinks, Locale locale)
			throws WTException {

		ArrayList classes = new ArrayList();
		ClassInfo info = WTIntrospector.getClassInfo(classname);
		classes.add(new ClassDisplayItem(classname, info.getDisplayName(locale)));
		ClassInfo[] cinfos = info.getDescendentInfos();
		for (int i = 0; i < cinfos.length; i++) {
			if (!binarylinks || cinfos[i].isPersistable())
				classes.add(new ClassDisplayItem(cinfos[i].getClassname(), cinfos[i].getDisplayName(locale)));
		}
		return classes;
	}

	/**
	 * Serializable so lists of these items can be returned across the remote call.
	 */
	public static class ClassDisplayItem implements DisplayItem, Serializable {

		String classname = null;
		String classdisplayname = null;

		public ClassDisplayItem() {
		}

		public ClassDisplayItem(String classname, String classdisplayname) {

			this.classname = classname;
			this.classdisplayname = classdisplayname;
		}

		public String getName() {

			return classname;
		}

		public String getDisplayName() {

			return classdisplayname;
		}

		public Object getItem() {

			return getName();
		}
	}
}
