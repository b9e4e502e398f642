/*
 * SAX handler that builds an AttributeValues spec from an XML document whose root is WTDocument,
 * WTPart or LifeCycleManaged. The root element sets the spec's object type. Each recognized child
 * element pushes an AttrValue with a fixed attribute id and algorithm class name onto a stack; the
 * text collected inside it is added as an argument when the element ends, and the value is then
 * popped. startDocument creates the spec anew and getSpec reads it after parsing, so one handler
 * can parse several documents in turn, as main does.
 */
package wt.rule.init;

import java.io.File;
import java.io.FileInputStream;
import java.util.Stack;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;

import wt.doc.DepartmentList;
import wt.doc.DocumentType;
import wt.doc.WTDocument;
import wt.lifecycle.State;
import wt.log4j.LogR;
import wt.part.PartType;
import wt.part.Source;
import wt.part.WTPart;
import wt.rule.util.XMLUtils;
import wt.util.WTRuntimeException;

public class OldInitRuleContentHandler
  implements ContentHandler
{
  /** Constants for processing context rules */
  public static final String XML_CONTEXT = "context";
  public static final String XML_ATTR_OBJECT = "object";
  public static final String XML_ATTR_SELECT = "select";
  public static final String XML_CONTEXT_TARGET = "target";
  public static final String XML_CONTEXT_PROJECT = "project";
  public static final String XML_CONTEXT_TEAM = "team";
  public static final String XML_INVOKE = "invoke";
  public static final String XML_ATTR_CLASS = "class";
  public static final String XML_ATTR_METHOD = "method";

  /** Constants for processing rules for WTDocument */
  public static final String XML_LIFECYCLEMANAGED = "LifeCycleManaged";
  public static final String XML_WTDOCUMENT = "WTDocument";
  public static final String XML_WTPART = "WTPart";
  public static final String XML_ATTR_NAME = "name";
  public static final String XML_ATTR_NUMBER = "number";
  public static final String XML_ATTR_FOLDER = "folderPath";
  public static final String XML_LIFECYCLEINFO = "lifecycleInfo";
  public static final String XML_ATTR_LIFECYCLENAME = "lifecycleTemplateName";
  public static final String XML_ATTR_LIFECYCLESTATE = "lifecycleState";
  public static final String XML_ATTR_PROJECT_ID = "projectIdentity";

  public static final String XML_ATTR_DESCRIPTION = "description";
  public static final String XML_ATTR_DEPARTMENT = "department";
  public static final String XML_ATTR_TITLE = "docTitle";
  public static final String XML_ATTR_DOCTYPE = "docType";
  public static final String XML_ATTR_PARTTYPE = "partType";
  public static final String XML_ATTR_SOURCE = "partSource";
  public static final String XML_ATTR_VIEW = "view";

  /** Rule algorthm packages */
  public static final String RULE_ALGO_PKG =  "wt.rule.algorithms.";
  /**
   * Package prefixes combine by concatenation, for example FOLDER_PKG is FDN_PKG followed by
   * "folder.server.impl.", and each algorithm constant below appends a simple class name to one of
   * them.
   */
  public static final String CORE_PKG =       "com.ptc.core.";
  public static final String WNC_PKG =        "com.ptc.windchill.";
  public static final String FDN_PKG =        CORE_PKG + "foundation.";
  public static final String ENT_PKG =        WNC_PKG + "enterprise.";
  public static final String LC_PKG =         FDN_PKG + "lifecycle.server.impl.";
  public static final String FOLDER_PKG =     FDN_PKG + "folder.server.impl.";
  public static final String REVCTRL_PKG =    ENT_PKG + "revisionControlled.server.impl.";
  public static final String VC_PKG =         FDN_PKG + "vc.";
  public static final String VIEWS_PKG =      FDN_PKG + "views.server.impl.";
  
  
  /** Rule algorithm classes */
  public static final String STRING_ALGO =    RULE_ALGO_PKG + "StringConstant";
  public static final String ENUM_ALGO =      RULE_ALGO_PKG + "EnumTypeConstant";
  public static final String LIFECYCLE_ALGO = LC_PKG + "LifeCycleTemplateAttributeAlgorithm";
  public static final String FOLDER_ALGO =    FOLDER_PKG + "FolderPathAttributeAlgorithm";
  public static final String NUMBER_ALGO =    REVCTRL_PKG + "NumberGenerator";
  public static final String VIEW_ALGO =      VIEWS_PKG + "ViewAttributeAlgorithm";

  /** Type Identifiers */
  public static final String DOC_CLASS =        WTDocument.class.getName();
  public static final String DOC_TYPE_CLASS =   DocumentType.class.getName();
  public static final String DOC_DEPT_CLASS =   DepartmentList.class.getName();
  public static final String PART_CLASS =       WTPart.class.getName();
  public static final String PART_TYPE_CLASS =  PartType.class.getName();
  public static final String PART_SOURCE_CLASS = Source.class.getName();
  /**
   * A LifeCycleManaged root therefore sets java.lang.Object as the object type.
   */
  public static final String LCM_CLASS =        Object.class.getName();
  public static final String LC_STATE_CLASS =   State.class.getName();

  /** Attribute Descriptors */
  public static final String LIFECYCLE_ID =     "lifeCycle.id";
  public static final String LIFECYCLE_STATE_ID = "lifeCycleState";
  public static final String FOLDER_ID =        "folder.id";
  public static final String NUMBER_ID =        "number";
  public static final String NAME_ID =          "name";
  //Descriptors for WTDocument initialization
  public static final String DESCRIPTION_ID = "description";
  public static final String DEPARTMENT_ID = "department";
  public static final String TITLE_ID = "title";
  public static final String DOC_TYPE_ID = "docType";
  public static final String VIEW_ID = "view.id";
  //Descriptors for WTPart initialization
  public static final String PART_TYPE_ID = "partType";
  public static final String SOURCE_ID = "source";

  /**
   * Created anew in startDocument; null until a document has started.
   */
  private AttributeValues spec;
  /**
   * Holds the AttrValue for the element now open, and element text goes to the top entry.
   */
  private final ValueStack _valueStack = new ValueStack();
  /**
   * Set by the first element of a document; while it is null, the next element is checked as a
   * root.
   */
  private String _rootElement = null;

  private static final String CLASSNAME = OldInitRuleContentHandler.class.getName();
  private static Logger logger = LogR.getLogger(CLASSNAME);

  public AttributeValues getSpec()
    {
        return spec;
    }

  /**
   * Text gathered since the last endElement, or null when nothing is pending.
   */
  private String _currentValue;

  /**
   * Text may arrive across several characters() calls. Each chunk is appended as is, and the whole
   * value is trimmed when endElement consumes it.
   */
  private void addToCurrentValue(String newData)
  {
    if(_currentValue == null)
      _currentValue = newData;
    else
      _currentValue += newData;
  }

  public void characters(char[] ch, int start, int length)
  {
    addToCurrentValue(new String(ch, start, length));
  }

  public void endDocument()
  {
    if(logger.isDebugEnabled()) logger.debug("END DOCUMENT");
  }

  /**
   * At an element's end, pending text is trimmed and added as an argument to the top value, and
   * then that value is popped. Both steps are skipped for the three roots, lifecycleInfo and
   * projectIdentity, which push nothing in startElement, and any text pending at those elements is
   * dropped. Text is not cleared at startElement, so whitespace before a child joins its text. For
   * "<WTDocument>\n  <name>Widget</name>", the name value collects "\n  Widget", which is trimmed
   * to "Widget".
   */
  public void endElement(String namespaceURI, String localName, String qName)
  {
    if(_currentValue != null)
    {
      if(logger.isDebugEnabled()) logger.debug(_currentValue);
      if(!XML_LIFECYCLEINFO.equals(localName) &&
         !XML_WTDOCUMENT.equals(localName) &&
         !XML_WTPART.equals(localName) &&
         !XML_LIFECYCLEMANAGED.equals(localName) &&
         !XML_ATTR_PROJECT_ID.equals(localName))
        _valueStack.peekValue().addArg(_currentValue.trim());
      _currentValue = null;
    }
    if(logger.isDebugEnabled()) logger.debug("</" + localName + ">");
    if(!XML_LIFECYCLEINFO.equals(localName) &&
       !XML_WTDOCUMENT.equals(localName) &&
       !XML_WTPART.equals(localName) &&
       !XML_LIFECYCLEMANAGED.equals(localName) &&
       !XML_ATTR_PROJECT_ID.equals(localName))
      _valueStack.popValue();
  }
  public void endPrefixMapping(String prefix){}
  public void ignorableWhitespace (char[] ch, int start, int length){}
  public void processingInstruction(String target, String data) {}
  public void setDocumentLocator(Locator locator) { }
  public void skippedEntity(String name) { }
  public void startDocument()
  {
    if(logger.isDebugEnabled()) logger.debug("START DOCUMENT");
    // Resetting every field lets one handler parse documents one after another without leftover
    // stack entries or text.
    spec = new AttributeValues(null);
    _valueStack.clear();
    _currentValue = null;
    _rootElement = null;
  }

  /**
   * Only a document's first element is checked against the allowed roots; later elements with
   * those names only set the object type again. Enumerated elements (lifecycleState, docType,
   * department, partType, partSource) also get their enum class name as first argument. So
   * <docType>X</docType> ends with the arguments DocumentType's class name, then "X".
   */
  public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
  {
    if(_rootElement == null)
    {
      if(XML_WTDOCUMENT.equals(localName))
      {
        _rootElement = localName;
      }
      else if (XML_WTPART.equals(localName))
      {
        _rootElement = localName;
      }
      else if (XML_LIFECYCLEMANAGED.equals(localName))
      {
        _rootElement = localName;
      }
      else if ("AttributeValues".equals(localName))
      {
        // AttributeValues is tested before the general failure so that it raises the subclass; a
        // catch of InvalidRootElementException still catches both.
        throw new NewRootElementException(localName);
      }
      else
      {
        throw new InvalidRootElementException(localName);
      }
    }
    if(XML_ATTR_LIFECYCLENAME.equals(localName))
    {
      // Every value this handler creates passes the same three false flags.
      _valueStack.pushValue(new AttrValue(spec, LIFECYCLE_ID, LIFECYCLE_ALGO, false, false, false));
    }
    else if(XML_ATTR_LIFECYCLESTATE.equals(localName))
    {
      _valueStack.pushValue(new AttrValue(spec, LIFECYCLE_STATE_ID, ENUM_ALGO, false, false, false))
        .addArg(LC_STATE_CLASS);
    }
    else if(XML_ATTR_FOLDER.equals(localName))
    {
      _valueStack.pushValue(new AttrValue(spec, FOLDER_ID, FOLDER_ALGO, false, false, false));
    }
    else if(XML_ATTR_NUMBER.equals(localName))
    {
      _valueStack.pushValue(new AttrValue(spec, NUMBER_ID, STRING_ALGO, false, false, false));
    }
    else if(XML_ATTR_NAME.equals(localName))
    {
      _valueStack.pushValue(new AttrValue(spec, NAME_ID, STRING_ALGO, false, false, false));
    }
    else if(XML_ATTR_DOCTYPE.equals(localName))
    {
      _valueStack.pushValue(new AttrValue(spec, DOC_TYPE_ID, ENUM_ALGO, false, false, false))
        .addArg(DOC_TYPE_CLASS);
    }
    else if(XML_ATTR_DEPARTMENT.equals(localName))
    {
      _valueStack.pushValue(new AttrValue(spec, DEPARTMENT_ID, ENUM_ALGO, false, false, false))
        .addArg(DOC_DEPT_CLASS);
    }
    else if(XML_ATTR_TITLE.equals(localName))
    {
      _valueStack.pushValue(new AttrValue(spec, TITLE_ID, STRING_ALGO, false, false, false));
    }
    else if(XML_ATTR_DESCRIPTION.equals(localName))
    {
      _valueStack.pushValue(new AttrValue(spec, DESCRIPTION_ID, STRING_ALGO, false, false, false));
    }
    else if(XML_ATTR_PARTTYPE.equals(localName))
    {
      _valueStack.pushValue(new AttrValue(spec, PART_TYPE_ID, ENUM_ALGO, false, false, false))
        .addArg(PART_TYPE_CLASS);
    }
    else if(XML_ATTR_SOURCE.equals(localName))
    {
      _valueStack.pushValue(new AttrValue(spec, SOURCE_ID, ENUM_ALGO, false, false, false))
        .addArg(PART_SOURCE_CLASS);
    }
    else if(XML_ATTR_VIEW.equals(localName))
    {
      _valueStack.pushValue(new AttrValue(spec, VIEW_ID, VIEW_ALGO, false, false, false));
    }
    else if(XML_WTDOCUMENT.equals(localName))
    {
      spec.setObjType(DOC_CLASS);
    }
    else if(XML_WTPART.equals(localName))
    {
      spec.setObjType(PART_CLASS);
    }
    else if(XML_LIFECYCLEMANAGED.equals(localName))
    {
      spec.setObjType(LCM_CLASS);
    }

    // Attributes on elements are only logged; no value is read from them.
    if(logger.isDebugEnabled())
    {
      logger.debug("<" + localName);
      for(int i = 0; i < atts.getLength(); i++)
        logger.debug(" " + atts.getLocalName(i) + " = " + "\"" +
                       atts.getValue(i) + "\"");
      logger.debug(">");
    }
  }

  public void startPrefixMapping(String prefix, String uri) { }

  /**
   * Parses each file named on the command line with one shared handler and logs its spec at debug
   * level. A bad root is logged and the next file is tried, while any other exception ends the
   * run.
   */
  public static void main(String[] args)
    throws Exception
  {
    OldInitRuleContentHandler handler = new OldInitRuleContentHandler();
    for(int i = 0; i < args.length; i++)
    {
      File file = new File(args[i]);
      try
      {
        parse(file, handler);
        logger.debug(handler.getSpec());
      }
      catch (InvalidRootElementException e)
      {
        logger.debug("--------------------------------------------------------------------------");
        logger.debug(e);
        logger.debug("--------------------------------------------------------------------------");
      }
    }
  }

  private static void parse(File file, OldInitRuleContentHandler handler)
    throws Exception
  {
    FileInputStream in = new FileInputStream(file);
    XMLUtils.parseSpecification(new InputSource(in), handler);
  }

  /**
   * Typed view over a raw Stack. peekValue and popValue throw EmptyStackException when no value is
   * open, and pushValue returns its argument so that callers can chain addArg.
   */
  private static class ValueStack extends Stack
  {
    public AlgoValue peekValue()
    {
      return (AlgoValue)peek();
    }

    public AlgoValue popValue()
    {
      return (AlgoValue)pop();
    }

    public AlgoValue pushValue(AlgoValue value)
    {
      return (AlgoValue)push(value);
    }
  }

  /**
   * Unchecked, so it propagates out of startElement without being declared by the SAX callbacks.
   */
  public static class InvalidRootElementException extends WTRuntimeException
  {
    public InvalidRootElementException(String rootElement)
    {
      super("Invalid root element: " + rootElement);
    }
  }

  public static class NewRootElementException extends InvalidRootElementException
  {
    public NewRootElementException(String rootElement)
    {
      super(rootElement);
    }
  }
}
