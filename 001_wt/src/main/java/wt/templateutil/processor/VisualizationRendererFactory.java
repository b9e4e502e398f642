package wt.templateutil.processor;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import wt.util.WTProperties;
import wt.util.WTStringUtilities;

public class VisualizationRendererFactory {
	
	public static final String RENDERER_IMPL_KEY = "wt.wvs.VisualizationRenderer";
	
	public VisualizationRendererIfc getRenderer() throws ClassNotFoundException, IOException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		
		// Stays null when no implementation class is configured.
		VisualizationRendererIfc ret = null;	// if there is no rendering implementation specified, do nothing.

		String rendererClass = WTProperties.getLocalProperties().getProperty(RENDERER_IMPL_KEY, "");
		if (!"".equals(rendererClass)) {
			Class rendererImpl = Class.forName(rendererClass);
			// For example, class a.b.FooRenderer is expected to expose static newFooRenderer().
			String simpleName = "new" + WTStringUtilities.tail(rendererImpl.getName(), '.');
			// The static factory method takes no arguments.
			Class types[] = null;
			// Static factory method named "new" + the simple class name.
			Method method = rendererImpl.getMethod(simpleName, types);
			if (method != null) {
				// Invoked statically with a null target and no arguments; the result must
				// implement VisualizationRendererIfc.
				ret = (VisualizationRendererIfc)method.invoke(null, null);
			}
		}
		return ret;
	}

}
