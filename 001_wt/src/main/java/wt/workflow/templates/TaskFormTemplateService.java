/*
 * Declares the remote operations on task form templates in a container. They list templates,
 * optionally filtered by disabled state, create a template, copy one into a container under a new
 * name, and look up template names or a single template by container, name type and locale.
 */
package wt.workflow.templates;

import java.util.ArrayList;
import java.util.Vector;

import wt.inf.container.WTContainerRef;
import wt.method.RemoteInterface;
import wt.util.WTException;

/**
 * Marks the interface for remote invocation through the method server.
 */
@RemoteInterface
public interface TaskFormTemplateService {

  public Vector getAllTemplates(WTContainerRef currentContainer) throws WTException;

  public TaskFormTemplate createTemplate(TaskFormTemplate template) throws WTException;

  public Vector getAllTemplates(WTContainerRef currentContainer,boolean disabled) throws WTException;

  public TaskFormTemplate copyTemplate(TaskFormTemplate oldTaskFormTemplate, WTContainerRef c, String newName) throws WTException;

  public ArrayList getAllTaskFormTemplateName(final WTContainerRef con, final String nameType, String locale) throws WTException;

  public TaskFormTemplate getTaskFormTemplate(final WTContainerRef con, final String nameType, String locale, String name, String description) throws WTException;

  public TaskFormTemplate getTaskFormTemplate(final WTContainerRef con, final String nameType, String locale, String name, String description, boolean flag) throws WTException;
}
