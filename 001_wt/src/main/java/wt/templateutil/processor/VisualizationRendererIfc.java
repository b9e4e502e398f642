package wt.templateutil.processor;

/**
 * A visualization renderer, as made by VisualizationRendererFactory from the class named in
 * wt.wvs.VisualizationRenderer.
 */
public interface VisualizationRendererIfc {
}
