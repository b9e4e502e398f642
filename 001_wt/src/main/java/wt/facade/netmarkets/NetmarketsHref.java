package wt.facade.netmarkets;

import wt.fc.Persistable;
import wt.fc.ReferenceFactory;
import wt.fc.WTReference;
import wt.util.WTException;
import wt.util.WTProperties;

/**
 * Addresses of pages of the web client: the server codebase (property wt.server.codebase), then
 * "/app/#", the page, and "?oid=" with the reference string of the object shown.
 */
public class NetmarketsHref {

   private final WTReference reference;
   private final Persistable object;
   private final String page;

   /** The information page of the referenced object. */
   public NetmarketsHref(WTReference reference) {
      this.reference = reference;
      this.object = null;
      // The information page has no area prefix.
      this.page = "infoPage";
   }

   /** The page of the command, in the area of the type, for the object. */
   public NetmarketsHref(NetmarketsType type, NetmarketsCommand command, Persistable object) {
      this.reference = null;
      this.object = object;
      // The enums' names form the page, so area project and command discuss give
      // "project/discuss".
      this.page = type + "/" + command;
   }

   /** The page of the command, in the area of the type, for the referenced object (none when null). */
   public NetmarketsHref(NetmarketsType type, NetmarketsCommand command, WTReference reference) {
      this.reference = reference;
      this.object = null;
      this.page = type + "/" + command;
   }

   private static String href(String page, String oid) throws WTException {
      String codebase;
      try {
         // A missing codebase property gives "", and the address then starts with "/app/#".
         codebase = WTProperties.getLocalProperties().getProperty("wt.server.codebase", "");
      }
      catch (java.io.IOException e) {
         throw new WTException(e);
      }
      // For example, codebase C, page "project/discuss" and reference string R give
      // "C/app/#project/discuss?oid=R".
      return codebase + "/app/#" + page + "?oid=" + oid;
   }

   /** Whether the address starts with the server codebase (the default) or is relative to it. */
   private boolean fullyQualified = true;

   public void setFullyQualified(boolean fullyQualified) {
      this.fullyQualified = fullyQualified;
   }

   /** The parameters added to the address after the object, in the order given. */
   private java.util.Map params;

   public void setParams(java.util.HashMap params) {
      this.params = params;
   }

   public String getHref() throws WTException {
      ReferenceFactory factory = new ReferenceFactory();
      // A reference wins over an object. With neither, the address ends in "?oid=" with no value.
      String oid = reference != null ? factory.getReferenceString(reference) : object != null ? factory.getReferenceString(object) : "";
      // The relative form has no leading slash: "app/#page?oid=R".
      StringBuilder href = new StringBuilder(fullyQualified ? href(page, oid) : "app/#" + page + "?oid=" + oid);
      // Each parameter is appended as "&key=value" in the map's iteration order. Keys and values
      // go through String.valueOf, so a null becomes the text "null", and both are URL-encoded as
      // UTF-8.
      if (params != null) {
         try {
            for (java.util.Iterator i = params.entrySet().iterator(); i.hasNext();) {
               java.util.Map.Entry param = (java.util.Map.Entry) i.next();
               href.append('&').append(java.net.URLEncoder.encode(String.valueOf(param.getKey()), "UTF-8"))
                  .append('=').append(java.net.URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
            }
         }
         catch (java.io.UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, but the checked exception still has to be
            // caught.
            throw new WTException(e);
         }
      }
      return href.toString();
   }

   /** The address of the page of the type and command given at construction. */
   public String getHrefNew() throws WTException {
      // The same address as getHref.
      return getHref();
   }

   /** The discussion forum page of the object. */
   public static String getForumHref(Persistable object) throws WTException {
      // The forum address has no area or command part and always starts with the server codebase.
      return href("forum", new ReferenceFactory().getReferenceString(object));
   }
}
