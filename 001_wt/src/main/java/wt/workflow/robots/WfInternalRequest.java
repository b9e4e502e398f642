/*
 * Runs a workflow internal-method robot. It loads the stored internal method named by the given
 * id, then finds the manager service its template names by scanning the local wt.services.service
 * properties. It looks up a public method on that service whose parameter types come from the
 * template's variable declarations, and reads argument values in signature order from the route
 * context, falling back to the process context. For PJL routes, the external recipient list and
 * email attachment arguments are filled in from the process context first. The call runs with the
 * administrator as effective principal, and the attachments argument may be rewritten around it so
 * the primary business object and other primitive attachments carry suitable content roles.
 */
package wt.workflow.robots;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceHelper;
import wt.fc.WTObject;
import wt.lifecycle.LifeCycleException;
import wt.log4j.LogR;
import wt.org.WTPrincipal;
import wt.services.Manager;
import wt.services.ManagerServiceFactory;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.workflow.definer.ProcessDataInfo;
import wt.workflow.definer.WfInternalMethodTemplate;
import wt.workflow.definer.WfTemplateObject;
import wt.workflow.definer.WfVariableInfo;
import wt.workflow.engine.ProcessData;
import wt.workflow.engine.WfContainer;
import wt.workflow.engine.WfEmailAttachmentType;
import wt.workflow.engine.WfEmailAttachments;
import wt.workflow.engine.WfExternalRecipientList;

public class WfInternalRequest {

    private static final String versionID = "$Header: /Windchill/current/wt/workflow/robots/WfInternalRequest.java 6     12/01/98 2:11p jdoe $";
    /**
     * Resource bundle for the message thrown with key "1" when no administrator principal can be
     * found.
     */
    private static final String RESOURCE = "wt.workflow.robots.robotsResource";
    private static final String CLASSNAME = WfInternalRequest.class.getName();
    private static final Logger logger = LogR.getLogger(CLASSNAME);
    private boolean done = false;

    private static boolean VERBOSE = false;
    /**
     * Loaded once in the static block and scanned again by getServiceObject to find service
     * registrations.
     */
    private static WTProperties props = null;

    /**
     * Parameter types that are subclasses of this class are widened to it before the service
     * method is looked up.
     */
    private static final Class WTOBJECT_CLASS = WTObject.class;

    static {
        // If the properties cannot be read, class initialization fails, and every later use of
        // this class in the JVM fails with NoClassDefFoundError.
        try {
            props = WTProperties.getLocalProperties();
            VERBOSE = props.getProperty("wt.workflow.verbose", false);
            // The verbose property can only raise logging to DEBUG; it never lowers a level that
            // is already more detailed.
            if (VERBOSE && !logger.isDebugEnabled()) {
                logger.setLevel(Level.DEBUG);
            }
        } catch (Throwable t) {
            logger.error("Error reading WTProperties", t);
            throw new ExceptionInInitializerError(t);
        }
    }


    /**
     * Only static members are used, so no instance is ever created.
     */
    private WfInternalRequest() {
    }

    /**
     * Delegates to invokeMethod and returns whatever the service method returns, which is null for
     * a void method.
     */
    public static Object processRequest(String oidString, boolean useRef) throws WTException {
	    return invokeMethod(oidString);
    }

    /**
     * Resolves the service and method before collecting any argument values, so a missing service
     * or signature mismatch fails before the principal is changed. All failures surface as
     * WTException, except LifeCycleException, which is passed through unwrapped.
     */
    private static Object invokeMethod(String oidString) throws WTException {


        if (logger.isDebugEnabled()) {
            logger.debug("=> WfInternalRequest.invokeMethod - oidString: " + oidString);
        }
        Object result = null;
        try {
            ObjectIdentifier oid = new ObjectIdentifier(oidString);

            // Reads the current persisted state of the method. If the id names some other type,
            // the cast fails and the outer catch wraps the ClassCastException in a WTException.
            WfInternalMethod m = (WfInternalMethod) PersistenceHelper.manager.refresh(oid);
            WfInternalMethodTemplate t = (WfInternalMethodTemplate) m.getTemplate().getObject();
            Object ref = getService(t);  // get the service object
            Method metode = getServiceMethod(ref.getClass(), t);  // get the method from the service class

            logger.debug("   invokeMethod: build parameter value list");

            Vector vals = new Vector();  // list of parameter values
            // Counts every signature entry, including those whose value is null, so argcnt always
            // equals vals.size().
            int argcnt = 0;

            // build parameter values
            ProcessData routeContext = m.getContext();
            // The parent process context supplies values for any variable the route context does
            // not hold.
            WfContainer routeProcess = (WfContainer) m.getParentProcessRef().getObject();
            ProcessData processContext = routeProcess.getContext();

            Enumeration params = t.getSignature().elements();



            // Both indices stay 0 when no argument of that type exists, so later code checks the
            // argument's type with instanceof before using it.
            int extRecipientListIndex = 0;
            int emailAttachmentsIndex = 0;

         boolean logdebug = logger.isDebugEnabled();
         while (params.hasMoreElements()) {
            // The value lookup order, route context first and then process context, matches the
            // type lookup order in getParameterTypes.
            String varName = (String) params.nextElement();

            // 1. look in the route context
            Object var = routeContext.getValue(varName);
            // 2. look in the process context
            if (var == null)
               var = processContext.getValue(varName);

            //populate  WfExternalRecipientlist and WfEmailAttachment's arg indexes..
            if(var instanceof WfExternalRecipientList) {
                // If several arguments have this type, the position of the last one is kept.
                extRecipientListIndex = argcnt;
            }
            if (var instanceof WfEmailAttachments) {
                emailAttachmentsIndex = argcnt;
            }


            if (logdebug) {
               logger.debug("      " + varName + " = " + var);
            }

            // A null value is still added, so each value keeps its position in the signature.
            vals.addElement(var);

            ++argcnt;
         }

            //Code to handle attachements in PJL..
            if (processContext.isIsPJLRoute()) {
                // With the default index 0, this fetches the first argument, and the instanceof
                // checks below decide whether it is really the expected type.
                Object recipientList = vals.get(extRecipientListIndex);
                Object emailAttachments = vals.get(emailAttachmentsIndex);

                if (recipientList instanceof WfExternalRecipientList) {
                    WfExternalRecipientList externalRecipientList = (WfExternalRecipientList) recipientList;
                    WfExternalRecipientList obList = processContext.getExtRecipientList();
                    // The argument object itself is extended in place, so the target method
                    // receives the process-level recipients and the values of the external
                    // participants map along with its own entries.
                    HashMap map = processContext.getExtParticipants();

                    if (obList != null) {
                        externalRecipientList.addAll(obList);
                    }
                    if(map != null && map.values() != null) {
                        externalRecipientList.addAll(map.values());
                        System.out.println("recipientList : " +externalRecipientList);
                    }
                }

                if (emailAttachments instanceof WfEmailAttachments) {
                    WfEmailAttachments attachments = (WfEmailAttachments) emailAttachments;
                    // The primary business object entry is always stripped first, then re-added
                    // with only the PRIMARY role when the process context asks to send
                    // attachments.
                    removeAttachements(attachments);

                    if (processContext.isSendAttch()) {
                        //isSendAttachments is true, so add the pbo..
                        HashSet object = new HashSet();
                        object.add(WfEmailAttachmentType.toWfEmailAttachmentType("PRIMARY"));
                        attachments.addAttachment("primaryBusinessObject", object);
                    }
                }
            }


// run as the administrator
         if (logger.isDebugEnabled()) {
   	         logger.debug("   invokeMethod: invoke it - count = " + argcnt);
         }
         // Holds the principal that was in effect before the switch. It stays null if the
         // administrator lookup throws or returns null, and the finally block passes that null
         // back.
         WTPrincipal dummy = null;
         try {
            // set the effective principal
            WTPrincipal admin = SessionHelper.manager.getAdministrator();
            if (admin == null) {
               throw new WTException(RESOURCE, "1", null);
            } else {
               dummy = SessionContext.setEffectivePrincipal(admin);


               // With no parameters there is no attachments argument, and the method is invoked
               // with a null argument array, which Method.invoke accepts for a method with no
               // formal parameters.
               if (argcnt > 0) {

                  // When no attachments argument was seen, emailAttachmentsIndex is 0 and this
                  // picks the first argument; the instanceof test below then sends it down the
                  // plain-call branch.
                  Object attachObject = vals.get(emailAttachmentsIndex);

                  if(attachObject != null && attachObject instanceof WfEmailAttachments) {
                      WfEmailAttachments emailAttachments = (WfEmailAttachments) attachObject;

                      if(!emailAttachments.isEmpty()) {
                          HashMap attachments = emailAttachments.getAttachments();

                          // primaryExists means the attachments map has a primary business object
                          // entry. The folder flags record whether any primary or secondary
                          // content holders exist. The primitive flags describe where that entry
                          // sits in the primitive list.
                          boolean primaryExists = false;
                          boolean primaryFolderPriExists = false;
                          boolean secondaryFolderPriExists = false;
                          boolean primativeInPrimary = false;
                          boolean otherPrimativesExist = false;

                          Vector pri = emailAttachments.getPrimaryContentHoldersAsVector();
                          Vector sec = emailAttachments.getSecondaryContentHoldersAsVector();
                          Vector pv = emailAttachments.getPrimativeAttachmentsVector();

                          // These two flags are used only to build the role set for the primary
                          // business object further down.
                          if(!pri.isEmpty()) {
                              primaryFolderPriExists = true;
                          }
                          if (!sec.isEmpty()) {
                              secondaryFolderPriExists = true;
                          }

                          if (!pv.isEmpty()) {

                              // The scan stops at the first primary business object entry, so only
                              // primitives listed before it set otherPrimativesExist. For example,
                              // ["doc", "primaryBusinessObject"] sets both flags, while
                              // ["primaryBusinessObject", "doc"] sets only primativeInPrimary.
                              for (int index = 0; index < pv.size(); index++) {
                                  if (pv.elementAt(index).toString().equalsIgnoreCase(
                                          "primaryBusinessObject")) {
                                      primativeInPrimary = true;
                                      break;
                                  } else {
                                      otherPrimativesExist = true;
                                  }
                              }
                          }


                          if(attachments.containsKey("primaryBusinessObject")) {
                            //this pbo can have secondaries and primatives as well.
                            primaryExists = true;

                            //if other primatives exist then remove the pbo and add it back later with the matching content roles.
                            if(otherPrimativesExist) {
                                // The entry is added back further down with a role set computed
                                // from the flags above.
                                emailAttachments.removeAttachment("primaryBusinessObject");
                            }

                          }

                          //If pbo is not there then we have two scenarios 1) /Primatives are there 2) nothing is there.
                          if(primaryExists == false && otherPrimativesExist == true) {
                              //in this case content roles of all the Primatives are set to primary, secondary and primative.

                              Vector v = emailAttachments.getPrimativeAttachmentsVector();
                              // The set removes duplicate names, so each primitive entry is
                              // replaced only once.
                              HashSet h = new HashSet();

                              Vector newEmailAttachments = new Vector();
                              Enumeration en = v.elements();

                              while (en.hasMoreElements()) {
                                  h.add((String) en.nextElement());

                              }
                              if(!h.isEmpty()) {
                                  Iterator itr = h.iterator();

                                  while (itr.hasNext()) {
                                      Object objectName = itr.next();
                                      String attName = objectName.toString();
                                      // Each primitive is replaced by an entry carrying all three
                                      // roles: primary, secondary and primitive.
                                      emailAttachments.removeAttachment(attName);
                                      HashSet HS = new HashSet();
                                      HS.add(WfEmailAttachmentType.toWfEmailAttachmentType("PRIMARY"));
                                      HS.add(WfEmailAttachmentType.toWfEmailAttachmentType("SECONDARY"));
                                      HS.add(WfEmailAttachmentType.toWfEmailAttachmentType("PRIMATIVE"));
                                      emailAttachments.addAttachment(attName, HS);
                                  }
                                  //Invoke the Target Method..
                                  result = invokeTargetMethod(ref,metode,argcnt,vals,result);

                                  // After the call, every one of these primitive entries is
                                  // removed from the argument object, not restored, so the
                                  // caller's attachments no longer hold them.
                                  Iterator itr1 = h.iterator();

                                  while (itr1.hasNext()) {

                                      String attName = itr1.next().toString();
                                      emailAttachments.removeAttachment(attName);

                                  }
                              }

                          }
                          // When the primary business object is present and no other primitive was
                          // seen before it, or neither is there, the entry is left unchanged and the
                          // method is invoked once.
                          if (primaryExists || !otherPrimativesExist) {
                                //if more than one type exists then change it.
                                if (otherPrimativesExist) {
                                    // Reached when the primary business object exists and other
                                    // primitives were listed before it. The removed entry gets
                                    // roles drawn from the flags; for example, primary holders
                                    // with no secondaries and the entry found in the primitive
                                    // list give {PRIMARY, PRIMATIVE}. The set is empty if no flag
                                    // is set.
                                    HashSet h = new HashSet();

                                    //add valid ones to h
                                    if (primaryFolderPriExists) {
                                        h.add(WfEmailAttachmentType.toWfEmailAttachmentType(
                                                "PRIMARY"));
                                    }
                                    if (secondaryFolderPriExists) {
                                        h.add(WfEmailAttachmentType.toWfEmailAttachmentType(
                                                "SECONDARY"));
                                    }

                                     if (primativeInPrimary) {
                                         h.add(WfEmailAttachmentType.toWfEmailAttachmentType(
                                                 "PRIMATIVE"));
                                   }
                                   emailAttachments.addAttachment("primaryBusinessObject", h);
                                }

                                //Invoke the Target Method..
                                result = invokeTargetMethod(ref,metode,argcnt,vals,result);



                            }
                          }
                          else {
                              //email attachments is empty..
                              result = invokeTargetMethod(ref,metode,argcnt,vals,result);
                          }

                      }
                      else {
                              // The argument at that index is null or not an attachments object,
                              // so the method is called with the values unchanged.
                              result = invokeTargetMethod(ref,metode,argcnt,vals,result);
                      }
                  }
                  else {
                      // Reached only when the signature is empty.
                      result = metode.invoke(ref, null);
                  }
            }

          } finally {
            // Runs even when the target method throws, so the request thread never keeps the
            // administrator as effective principal.
            SessionContext.setEffectivePrincipal(dummy);  // restore the previous principal
         }


         return result;

      } catch (Exception ex) {
         // Reflection wraps the target's own exception, so it is unwrapped first. WTExceptions
         // from the helpers, including those already mapped by invokeTargetMethod, are rethrown
         // unchanged, and anything else, such as a failed cast, is wrapped.
         if (ex instanceof InvocationTargetException) {
            if (((InvocationTargetException)ex).getTargetException() instanceof LifeCycleException){
               throw (LifeCycleException)((InvocationTargetException)ex).getTargetException();
            }
            Throwable t = ((InvocationTargetException) ex).getTargetException();
            throw new WTException(t);
         } else if (ex instanceof WTException) {
            throw (WTException) ex;
         } else {
            throw new WTException(ex);
         }
      }
   }

   // Invokes the target method with the collected parameter values.
   static private Object invokeTargetMethod(Object ref, Method metode,
       int argcnt, Vector vals, Object result) throws WTException {

       // argcnt equals vals.size() here, so copyInto fills the whole array.
       Object[] arglist = new Object[argcnt];
       vals.copyInto(arglist);


       if (logger.isDebugEnabled()) {
           logger.debug("   targetMethod: " + metode.getName() + "\n   service: " + ref
                        + "\n   parameters:");
       }

       if (logger.isDebugEnabled()) {
           for (int x = 0; x < arglist.length; x++) {
               logger.debug("      " + x + ". " + arglist[x]);
           }
       }

       try {
           result = metode.invoke(ref, arglist);
       }
       catch (Exception ex) {
           // Uses the same exception mapping as invokeMethod, so callers see the same exceptions
           // whichever branch made the call.
           if (ex instanceof InvocationTargetException) {
               if (((InvocationTargetException) ex).getTargetException() instanceof LifeCycleException) {
                   throw (LifeCycleException) ((InvocationTargetException) ex).getTargetException();
               }
               Throwable t = ((InvocationTargetException) ex).getTargetException();
               throw new WTException(t);
           }
           else if (ex instanceof WTException) {
               throw (WTException) ex;
           }
           else {
               throw new WTException(ex);
           }

       }
return result;
   }

    /**
     * Maps a service interface name to its running manager by searching the local properties for a
     * service registration. The loaded class is then handed to the default ManagerServiceFactory,
     * whose Manager instance is returned.
     */
    private static Object getServiceObject(String className) throws WTException {


        if (logger.isDebugEnabled()) {
            logger.debug("=> WfInternalrequest.getServiceObject: " + className);
        }
        Object result = null;
        Object handler = null;
        Class stab = null;
        String serviceClassName = null;

        try {

            boolean logdebug = logger.isDebugEnabled();
            Enumeration propertyNames = props.propertyNames();
            while (propertyNames.hasMoreElements()) {
                String key = (String) propertyNames.nextElement();
                // Both the key test and the value test below are substring matches. If several
                // registrations match, the last one enumerated wins, and Properties gives no
                // defined enumeration order.
                if (key.indexOf("wt.services.service") >= 0) {
                    String val = props.getProperty(key);

                    if (val.indexOf(className) >= 0) {
                        if (logdebug) {
                            logger.debug("      " + val);
                        }
                        // For a value such as "a.XService/a.StandardXService", the class name
                        // becomes "a.StandardXService". A value without '/' gives lastIndex -1, so
                        // the whole value is used.
                        int lastIndex = val.lastIndexOf("/");
                        // the service class name follows the last '/' of the property value
                        serviceClassName = val.substring(lastIndex + 1);
                    }

                }
            }

            stab = Class.forName(serviceClassName);
        } catch (ClassNotFoundException cnf) {
            throw new WTException(cnf);
        }

        Manager m = ManagerServiceFactory.getDefault().getManager(stab);
        result = m;


        if (logger.isDebugEnabled()) {
            logger.debug("   getServiceObject - OUT: " + result.getClass().getName());
        }

        return result;
    }


    /**
     * Reads the service interface name from the template and resolves it to its manager through
     * getServiceObject.
     */
    private static Object getService(WfInternalMethodTemplate t) throws WTException {
        if (logger.isDebugEnabled()) {
            logger.debug("=> WfInternalRequest.getService: " + t.getName());
        }
        Object ref = null;

        // interface name of abstract manager service
        String sName = t.getServiceName();

        if (logger.isDebugEnabled()) {
           logger.debug("      templateSignature: " + t.getSignature().toString()
                        + "\n      templateServiceName: " + sName);
        }

        ref = getServiceObject(sName);

        if (logger.isDebugEnabled()) {
            logger.debug("   getService - OUT: " + ref.getClass().getName());
        }

        return ref;




    }

    /**
     * getMethod finds only public methods, including inherited ones, whose declared parameter
     * types match exactly. Because WTObject subclasses are widened, the target method must declare
     * WTObject for those parameters.
     */
    private static Method getServiceMethod(Class serviceClass, WfInternalMethodTemplate t)
         throws WTException {



         if (logger.isDebugEnabled()) {
            logger.debug("=> getServiceMethod: " + serviceClass.getName());
         }
      Method result = null;
      String methodName = t.getMethodName();
      Class[] signature = getParameterTypes(t);
      if (logger.isDebugEnabled()) {
         logger.debug("   method = " + methodName + ", parameter classes:");
      }
      if (logger.isDebugEnabled()) {
         for (int x = 0; x < signature.length; x++) {
            logger.debug("      " + signature[x].getName());
         }
      }

      try {
         result = serviceClass.getMethod(methodName, signature);
      } catch (NoSuchMethodException ex) {
         throw new WTException(ex);
      }

         logger.debug("   getServiceMethod - OUT");

      return result;
   }

    /**
     * Builds the parameter type array from the signature's variable names. Each name is looked up
     * in the template's own context signature first, then in its parent template's, which is the
     * same order invokeMethod uses for values.
     */
    private static Class[] getParameterTypes(WfInternalMethodTemplate t)
         throws WTException {



         logger.debug("=> WfInternalRequest.getParameterTypes: ");
      WfVariableInfo pinfo = null;
      Class[] result = null;
      try {
         WfTemplateObject wto = (WfTemplateObject) t.getParentTemplate().getObject();
         ProcessDataInfo pdi = wto.getContextSignature();
         ProcessDataInfo rdi = t.getContextSignature();
         Vector sig = t.getSignature();
         // The array is sized to the whole signature. Names that are null or declared in neither
         // context are skipped without advancing x, so the slots at the end stay null.
         result = new Class[sig.size()];
         Enumeration params = sig.elements();
         String param = null;
         int x = 0;
         boolean logdebug = logger.isDebugEnabled();

         while (params.hasMoreElements()) {
            param = (String) params.nextElement();
            if (param != null) {
               if (logdebug) logger.debug("   param = " + param);
               // first test to see if it is a local variable
               pinfo = rdi.getVariableInfo(param);
               if (pinfo == null) // try the parent
               {

                  pinfo = pdi.getVariableInfo(param);
               }
               if (pinfo != null) {
                  Class cls = pinfo.getVariableClass();

                  if (logdebug)
                     logger.debug("      count = " + x + ", class = " + cls.getName());

                // WTObject subclasses are looked up as WTObject parameters.
                  if (WTOBJECT_CLASS.isAssignableFrom(cls))
                     cls = WTOBJECT_CLASS;
                  result[x] = cls;
                  ++x;
               }
            }
         }
      } catch (Exception ex) {
         // Any failure here, including a failed cast of the parent template, is reported as a
         // WTException.
         throw new WTException(ex);
      }

         logger.debug("   getParameterTypes - OUT");

      return result;
   }

   /**
    * Removes the primary business object from the given attachments, if present.
    */
   private static void removeAttachements(WfEmailAttachments emailAttachments) {
        if (!emailAttachments.isEmpty()) {
            HashMap attachments = emailAttachments.getAttachments();
            if (attachments.containsKey("primaryBusinessObject")) {
                emailAttachments.removeAttachment("primaryBusinessObject");
            }
        }
    }

}
