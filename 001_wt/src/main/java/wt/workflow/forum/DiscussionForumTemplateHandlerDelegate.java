/*
 * Validates discussion-forum templates and applies them to new discussions. A
 * CollaborationTemplate holds an XML structure; isValidTemplate checks it against Structure.dtd,
 * and populateContainer parses it again without validation to name and save a Discussion. When
 * ForumUtil allows it, populateContainer then builds the discussion's topic and posting tree. Both
 * paths run decode over the raw text first and use a TemplateEntityResolver to find the DTD.
 * populateContainer saves the container before createSubstructure walks the root element's
 * children recursively, attaching each Topic or Posting to its saved parent. The delegate has no
 * instance fields, so externalization writes and checks only a version number.
 */
package wt.workflow.forum;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import wt.fc.PersistenceHelper;
import wt.log4j.LogR;
import wt.session.SessionHelper;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.xml.XMLUtilities;
import wt.util.xml.jaxp.JAXPFactories;
import wt.workflow.collaboration.CollabTemplateHandlerDelegate;
import wt.workflow.collaboration.CollaborationContainer;
import wt.workflow.collaboration.CollaborationTemplate;
import wt.xml.XMLLob;

/**
 * The class has no instance fields: every method works only on its arguments and static
 * configuration, so its serialized form is a single long.
 */
public class DiscussionForumTemplateHandlerDelegate
implements CollabTemplateHandlerDelegate, java.io.Externalizable
{
   private static final String RESOURCE = "wt.workflow.forum.forumResource";
   private static final String CLASSNAME = DiscussionForumTemplateHandlerDelegate.class.getName();
   static final long serialVersionUID = 1;
   /**
    * Version written by writeExternal; a stream carrying this value is accepted without reading
    * any further data.
    */
   public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;
   /**
    * Older stream version still accepted by readOldVersion; any other value except
    * EXTERNALIZATION_VERSION_UID makes reading fail with InvalidClassException.
    */
   protected static final long OLD_FORMAT_VERSION_UID = -5936350645181477235L;
   
   private static final Logger logger = LogR.getLogger(CLASSNAME);
   private static final String _rb = "wt.workflow.forum.forumResource" ;
   
   public static final String XML_VERSION = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" ;
   public static final String DTD_LOCATION = "wt/workflow/forum/Structure.dtd";
   /**
    * Prepended by isValidTemplate, together with XML_VERSION, to structures that lack an XML
    * declaration, so the validating parser has a DTD to check against; TemplateEntityResolver
    * resolves the system id.
    */
   public static final String DOC_TYPE = "<!DOCTYPE Structure SYSTEM \""+DTD_LOCATION+"\">";
   
   private static boolean VERBOSE = false;
   
   /**
    * Reads the wt.workflow.forum.verbose local property, which defaults to true, and raises this
    * logger to DEBUG when it is set and debug is not already on; any failure is logged and turned
    * into an ExceptionInInitializerError, so the class fails to load.
    */
   static
   {
      try
      {
         VERBOSE = WTProperties.getLocalProperties().getProperty("wt.workflow.forum.verbose", true);
         if((VERBOSE) && (!logger.isDebugEnabled()))
         {
            logger.setLevel(Level.DEBUG);
         }
      }
      catch (Throwable ex)
      {
         logger.error("Error initializing "+DiscussionForum.class.getName(), ex);
         throw new ExceptionInInitializerError(ex);
      }
   }

   /**
    * @serial exclude
    **/
   @Override
   public void writeExternal(java.io.ObjectOutput output)
   throws java.io.IOException
   {
      // Only the version is written, matching readExternal, which reads exactly one long and then
      // dispatches on it.
      output.writeLong(EXTERNALIZATION_VERSION_UID);
   }
   
   /**
    * @serial exclude
    **/
   @Override
   public void readExternal ( java.io.ObjectInput input )
   throws java.io.IOException, java.lang.ClassNotFoundException
   {
      long version = input.readLong();
      readVersion(this, input, version, false, false);
   }
   
   /**
    * @serial exclude
    **/
   protected boolean readVersion ( DiscussionForumTemplateHandlerDelegate theSingleInstance, java.io.ObjectInput input, long version, boolean calledFromFactory, boolean isExternalizableClass )
   throws java.io.IOException, java.lang.ClassNotFoundException
   {
      boolean restored = false;
      // Current-format data has no body, so this dispatch only decides whether the stream's
      // version is acceptable.
      if (version == EXTERNALIZATION_VERSION_UID)
      {
         restored = readVersion957977401221134810L(input, version, isExternalizableClass);
         return restored;
      }
      else
      {
         // readOldVersion throws for an unknown version, so the rewrite request below is reached
         // only after an old-format stream has been accepted.
         restored = readOldVersion(input, version, calledFromFactory, isExternalizableClass);
         
         // When the stream is a PDSObjectInput, EvolvableHelper is asked to rewrite the blobbed
         // object that held the old-format data.
         if(input instanceof wt.pds.PDSObjectInput)
         {
            wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
         }
         
         return restored;
      }
   }
   
   /**
    * @serial exclude
    **/
   private boolean readOldVersion ( java.io.ObjectInput input, long version, boolean calledFromFactory, boolean isExternalizableClass )
   throws java.io.IOException, java.lang.ClassNotFoundException
   {
      boolean restored = false;
      if (version == OLD_FORMAT_VERSION_UID )
      {
         restored = true;
      }
      else
      {
         throw new InvalidClassException ( CLASSNAME, "Local class not compatible:" + " stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" +EXTERNALIZATION_VERSION_UID);
      }
      return restored;
   }
   
   /**
    * @exception wt.util.WTException
    * @param template - a CollaborationTemplate
    * Make sure the template structure adheres to Forum Template DTD
    * method called whenever a template is created or updated
    **/
   @Override
   public boolean isValidTemplate(wt.workflow.collaboration.CollaborationTemplate template) throws WTException
   
   {
      logger.debug("DiscussionForumTemplateHandlerDelegate.isValidTemplate : IN");
      String structure = template.getStructure().getContents();
      String str = "";
      String xmlV = "<?xml version=";
      String docTyp = "<!DOCTYPE";
      // The declaration is recognised only in exact lower case or fully upper-cased ("<?XML
      // VERSION="); otherwise XML_VERSION and DOC_TYPE are both prepended, while a structure that
      // already has a declaration is parsed with whatever DOCTYPE it carries.
      if((( structure.indexOf(xmlV) ) == -1
      && ( structure.indexOf(xmlV.toUpperCase()) ) == -1))
      {
         logger.debug("xml version tag doesnt exist, so add one");
         structure = XML_VERSION + "\n" + DOC_TYPE + "\n" + structure;
      }
      try
      {
         // decode runs after the prepending, which leaves the added lines unchanged because they
         // contain none of the four entity references it replaces.
         structure = decode(structure);
         XMLLob xl = new XMLLob();
         xl.setContents(structure);
         String contents = xl.getContents();
         InputStreamReader isr = new InputStreamReader(xl.getInputStream(contents));
         BufferedReader bfr = new BufferedReader(isr);
         InputSource is = new InputSource(bfr);
         
         DocumentBuilderFactory dbf = new JAXPFactories().getDocumentBuilderFactory();
         // Validation is what makes this a check: DTD violations go to the TemplateErrorHandler,
         // and any exception from it or from parsing reaches the catch below.
         dbf.setValidating(true);
         dbf.setIgnoringElementContentWhitespace(true);
         DocumentBuilder parser = dbf.newDocumentBuilder();
         parser.setErrorHandler(new wt.workflow.collaboration.TemplateErrorHandler());
         parser.setEntityResolver(new wt.workflow.collaboration.TemplateEntityResolver(WTContext.getContext(),DTD_LOCATION));
         
         Document document = parser.parse(is);
         logger.debug("Valid structure") ;
         
      }
      catch(Exception e){
         // Every failure, whether I/O, parser setup or DTD violation, becomes a WTException with
         // key 25 of the forum bundle, so the method either returns true or throws.
         throw new WTException(e, RESOURCE, "25", null);
      }
      logger.debug("DiscussionForumTemplateHandlerDelegate.isValidTemplate : OUT");
      return true;
   }
   
   
   /*
    * @exception wt.util.WTException
    * @param CollaborationContainer
    * @param CollaborationTemplate
    * This method is used to instantiate a discussion with parameters from a template
    * and return it.
    **/
   @Override
   public CollaborationContainer populateContainer( CollaborationContainer collaborationContainer, CollaborationTemplate collaborationTemplate) throws wt.util.WTException
   
   {
      if( logger.isDebugEnabled() )
      {
         logger.debug("ForumTemplateHandlerDelegate.populateContainer() : IN; Container : "+collaborationContainer+"; template : "+collaborationTemplate);
      }
      // Both arguments are required, and only Discussion containers are accepted because
      // createSubstructure receives the saved container cast to Discussion.
      if(collaborationContainer == null || collaborationTemplate == null)
      {
         throw new NullPointerException();
      }
      if(!(collaborationContainer instanceof Discussion))
      {
         throw new WTException();
      }
      try
      {
         // The template is set as the definition before the save below, so it is persisted with
         // the container.
         collaborationContainer.setDefinition(collaborationTemplate);
         DocumentBuilderFactory dbf = new JAXPFactories().getDocumentBuilderFactory();
         // The structure is not checked against the DTD here; that check is done by
         // isValidTemplate.
         dbf.setValidating(false);
         dbf.setIgnoringElementContentWhitespace(true);
         DocumentBuilder parser = dbf.newDocumentBuilder();
         ByteArrayInputStream is = null;
         try
         {
            // Bytes are produced in the encoding named by the structure's own declaration, or
            // UTF-8 when none is found, so the parser decodes them consistently; an unknown
            // encoding name raises UnsupportedEncodingException, an IOException, which is wrapped
            // as WTException.
            String tname = XMLUtilities.getEncoding(collaborationTemplate.getStructure().getContents());
            if(tname == null)
            {
               tname = "UTF-8";
            }
            byte[] structBytes = decode(collaborationTemplate.getStructure().getContents()).getBytes(tname);
            is = new ByteArrayInputStream(structBytes);
         }
         catch(IOException ioex)
         {
            throw new WTException(ioex);
         }
         
         InputSource source = new InputSource(is);
         parser.setErrorHandler(new wt.workflow.collaboration.TemplateErrorHandler());
         parser.setEntityResolver(new wt.workflow.collaboration.TemplateEntityResolver(WTContext.getContext(),DTD_LOCATION));
         Document document = parser.parse(source);
         Node structure = document.getDocumentElement();
         // Only a DiscussionForum with no name yet takes a name from the template. It uses the
         // first DefaultForumName element when that element holds exactly one text or CDATA node,
         // and otherwise the localized default from getDefaultName. For example,
         // <DefaultForumName>Design</DefaultForumName> gives Design, while an empty
         // <DefaultForumName/> falls back to the default.
         if(collaborationContainer instanceof DiscussionForum)
         {
            String forumName = ((DiscussionForum)collaborationContainer).getName();
            if(forumName == null)
            {
               NodeList forumNameNodes = document.getElementsByTagName("DefaultForumName");
               // only the first DefaultForumName element is used
               if(forumNameNodes.getLength() > 0)
               {
                  forumName = getTextNodeValue(forumNameNodes.item(0), new short[] {Node.TEXT_NODE, Node.CDATA_SECTION_NODE});
               }
               if(forumName != null)
               {
                  ((DiscussionForum)collaborationContainer).setName(forumName);
               }
               else
               {
                  ((DiscussionForum)collaborationContainer).setName(getDefaultName());
               }
            }
         }
         
         
         
         // The saved object replaces the local reference, so the topics and postings below attach
         // to the persisted container, and that instance is the one returned.
         collaborationContainer = (CollaborationContainer) PersistenceHelper.manager.save(collaborationContainer);
         NodeList childNodes = structure.getChildNodes();
         // The substructure is built only when ForumUtil.CREATE_DEFAULT_TOPICS is set; otherwise
         // the template contributes just the definition and the name.
         if(ForumUtil.CREATE_DEFAULT_TOPICS)
         {
            createSubstructure(childNodes, (Discussion)collaborationContainer, document);
         }
         return collaborationContainer;
      }
      catch(IOException ieox)
      {
         throw new WTException(ieox);
      }
      catch(SAXException sax)
      {
         throw new WTException(sax);
      }
      catch(WTPropertyVetoException wtpx)
      {
         throw new WTException(wtpx);
      }
      catch(Exception e)
      {
         throw new WTException(e);
      }
      
      finally
      {
         logger.debug("DiscussionForumTemplateDelegate : OUT");
      }
   }
   
   
   /**
    * @serial exclude
    **/
   private boolean readVersion957977401221134810L ( java.io.ObjectInput input, long version, boolean isExternalizableClass )
   throws java.io.IOException, java.lang.ClassNotFoundException
   {
      return true;
   }
   
   /**
    * Walks one level of sibling nodes and recurses into each Topic or Posting with the newly
    * created object as parent, so the stored hierarchy mirrors the XML nesting. Nodes with any
    * other name, including Name and Body elements and whitespace text, are skipped at this level.
    */
   private void createSubstructure(NodeList nl, Discussion container, Document xmlDocument)
   throws WTException, WTPropertyVetoException
   {
      logger.debug("DiscussionForumTemplateHandler.createSubstructure() : IN");
      
      for(int k= 0; k < nl.getLength(); k++ )
      {
         Node element = nl.item(k);
         if(element.getNodeName().equals("Topic"))
         {
            String topicName= null;
            // The direct Name child is found by scanning every Name element in the document and
            // keeping the first whose parent is this element, so the Names of nested topics are
            // not picked up; each lookup is a pass over all Name elements.
            NodeList nl1 = xmlDocument.getElementsByTagName("Name");
            for( int m=0; m<nl1.getLength(); m++)
            {
               if(nl1.item(m).getParentNode().equals(element))
               {
                  topicName = getTextNodeValue(nl1.item(m), new short[] {Node.TEXT_NODE, Node.CDATA_SECTION_NODE} );
                  break;
               }
            }//Find the name.
            // A Topic needs a direct Name child holding a single text or CDATA node, since the
            // name is trimmed here.
            DiscussionTopic newtopic = DiscussionTopic.newDiscussionTopic( topicName.trim(), container );
            ForumHelper.service.saveTopic(newtopic);
            // Each new topic gets a recipient link to the session principal, saved separately
            // after the topic itself.
            DiscussionRecipientUserLink user = DiscussionRecipientUserLink.newDiscussionRecipientUserLink(newtopic, SessionHelper.getPrincipal());
            PersistenceHelper.manager.save(user);
            if(element.hasChildNodes())
            {
               NodeList childNodes = element.getChildNodes();
               createSubstructure(childNodes, newtopic, xmlDocument);
            }
         }
         else if(element.getNodeName().equals("Posting"))
         {
            // Unlike a topic's name, a posting's name and body stay null when no matching direct
            // child is found, and neither is trimmed.
            String postingName= null;
            String body= null;
            NodeList nl1 = xmlDocument.getElementsByTagName("Name");
            for( int m=0; m<nl1.getLength(); m++)
            {
               if(nl1.item(m).getParentNode().equals(element))
               {
                  postingName = getTextNodeValue(nl1.item(m), new short[] {Node.TEXT_NODE,Node.CDATA_SECTION_NODE} );
                  break;
               }
            }
            nl1 = xmlDocument.getElementsByTagName("Body");
            for( int n=0; n<nl1.getLength(); n++)
            {
               if(nl1.item(n).getParentNode().equals(element))
               {
                  body = getTextNodeValue(nl1.item(n), new short[] {Node.TEXT_NODE,Node.CDATA_SECTION_NODE} );
                  break;
               }
            }
            DiscussionPosting newposting = DiscussionPosting.newDiscussionPosting( postingName, body, container );
            ForumHelper.service.savePosting(newposting);
            // A posting's own children are processed with the posting as container, so topics and
            // postings can nest under it.
            if(element.hasChildNodes())
            {
               NodeList childNodes1 = element.getChildNodes();
               createSubstructure(childNodes1, newposting, xmlDocument);
            }
            
         }
         
      }
      logger.debug("DiscussionForumTemplateHanlderDelegate.createSubstructure() : OUT");
   }
   
   
   
   
   
   /**
    * Looks up key 81 in the forum resource bundle for the current context's locale; used only when
    * the template gives no usable DefaultForumName.
    */
   private String getDefaultName()
   {
      ResourceBundle rb = ResourceBundle.getBundle(_rb, WTContext.getContext().getLocale());
      return rb.getString("81");
   }
   
   
   /**
    * Returns a snapshot of the node's children whose type is listed in nodeType, wrapped in a
    * NodeList backed by that list, so later changes to the node are not reflected.
    */
   private NodeList getChildNodes(Node node, short[] nodeType)
   {
      final NodeList realNodeList = node.getChildNodes();
      final int length = realNodeList.getLength();
      final ArrayList filteredList = new ArrayList(1);
      
      for(int k = 0; k < length; k++)
      {
         Node currentNode = realNodeList.item(k);
         if(isOfType(currentNode, nodeType))
         {
            filteredList.add(currentNode);
         }
      }
      return new NodeList()
      {
         @Override
         public int getLength()
         {
            return filteredList.size();
         }
         
         @Override
         public Node item(int index)
         {
            return (Node)filteredList.get(index);
         }
      };
   }
   
   /**
    * This operation checks to see if the Node passed in (p_node) is one of the node types
    * specified in the types array passed in (p_types)
    **/
   
   private boolean isOfType(Node p_node, short[] p_types)
   {
      boolean isOfType= false;
      short type = p_node.getNodeType();
      // Linear scan of the accepted types; an empty array matches nothing.
      for(int i = 0; i < p_types.length; i++)
      {
         if(type == p_types[i])
         {
            isOfType = true;
            break;
         }
      }
      
      return isOfType;
   }
   
   /**
    * Returns a value only when exactly one child has an accepted type. For <Name>a<!--x-->b</Name>
    * there are two text nodes, so the result is null; it is also null for an element with no text.
    */
   private String getTextNodeValue(Node textNodeContainer, short[] acceptableTypes)
   {
      NodeList childList = getChildNodes(textNodeContainer, acceptableTypes);
      return (childList.getLength() == 1) ? childList.item(0).getNodeValue() : null;
   }
   
   /**
    * Replaces the entity references &amp;amp;, &amp;quot;, &amp;apos; and &amp;gt; with their characters.
    * @param p_in a string containing entity references
    * @return the string with special characters replaced
    */
   private String decode( String p_in)
   {
      if (logger.isDebugEnabled()) {logger.debug("=> decode: " + p_in);}
      // The map pairs each character with its entity, and substStr replaces every occurrence of
      // each entity with its character before the next entry is taken.
      String anIn = p_in;
      ConcurrentHashMap map = new ConcurrentHashMap();
      map.put("&", "&amp;");
      map.put("\"", "&quot;");
      map.put("'", "&apos;");
      map.put(">", "&gt;");
      // ConcurrentHashMap does not define an enumeration order, so the four replacements run in no
      // fixed sequence.
      Enumeration keyEnum = map.keys();
      while(keyEnum.hasMoreElements())
      {
         String key = (String)keyEnum.nextElement();
         String value = (String)map.get(key);
         anIn = substStr( anIn, value, key );
      }
      if (logger.isDebugEnabled()) {logger.debug("   decode - OUT: " + anIn);}
      return anIn;
   }
   
   /**
    * Will replace all occurrences of the search term in the input.
    * @param anIn the input string which contains zero or more occurrences of search
    * @param search the search term, which when found will be replaced with tail
    * @param tail a tail which will replace search
    */
   private String substStr( String anIn, String search, String tail )
   {
      boolean gotTransform = false;
      String   aStr        = anIn;
      
      // Rescans from the start after each replacement, so a newly formed occurrence is replaced
      // again: "&amp;amp;" becomes "&amp;" and then "&". The tail must never contain the search
      // term, or this loop never ends.
      while( gotTransform == false )
      {
         int  ndx = aStr.indexOf( search );
         if( ndx != -1 )
         {
            // The text before the match, the tail and the text after the search term are joined.
            // For example, with anIn "a&gt;b", search "&gt;" and tail ">", ndx is 1 and the result
            // is "a>b".
            aStr = aStr.substring( 0, ndx ).concat( tail ).concat( aStr.substring(ndx + search.length()));
         }
         else
         {
            gotTransform = true;
         }
      }
      
      return aStr;
   }
   
}
