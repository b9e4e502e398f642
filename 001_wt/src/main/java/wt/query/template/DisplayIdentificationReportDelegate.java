package wt.query.template;

import java.io.Serializable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import wt.identity.DisplayIdentificationDelegate;
import wt.identity.DisplayIdentity;
import wt.identity.StandardDisplayIdentity;
import wt.util.LocalizableMessage;
import wt.util.WTMessage;

/**
* This delegate class defines values for displaying the identity of reports.
**/
public class DisplayIdentificationReportDelegate implements DisplayIdentificationDelegate {

    private static final String RESOURCE = "wt.query.template.templateResource";

    private ReportMetadata object = null;

   /**
    * Gets the display type of this object.
    * @return The external name of the concept of this Java object.
    **/
    @Override
    public LocalizableMessage getDisplayType() {
        return new WTMessage(RESOURCE, "200", null);
    }
   /**
    * Gets the display identifier of this object.
    * This is what a user might use to identify an object of this type.
    * @return The display identifier of this object.
    **/
    @Override
    public LocalizableMessage getDisplayIdentifier() {
        // The identifier is the report name, localized later through the report's own resource
        // bundle when one is set; initialize must have been called first.
        return new IdentifierMessage(object.getName(), object.getResourceBundle());
    }
   /**
    * Gets the display identity for this object, for read-only display.
    * @return The display identity.
    **/
    @Override
    public DisplayIdentity getDisplayIdentity() {
        return new StandardDisplayIdentity(
            RESOURCE,
            "201",
            getDisplayType(),
            getDisplayIdentifier() );
    }
   /**
    * Gets the names of attributes to use to identify an instance of a class for which this delegate class is responsible.
    * @return An empty array; reports define no identifying attributes here.
    **/
    @Override
    public String[] getAttributes() {
        return new String[0];
    }

   /**
    * Initializes this delegate with the report it describes.
    * @param primaryObject The business object with which to initialize this delegate.
    **/
    @Override
    public void initialize(Object primaryObject) {
        // Any object other than a ReportMetadata fails here with a ClassCastException.
        object = (ReportMetadata)primaryObject;
    }

    /**
     * Serializable and with a public no-argument constructor so the message can be sent or rebuilt
     * before localization happens.
     */
    public static class IdentifierMessage implements LocalizableMessage, Serializable {
        private String name = null;
        private String bundleName = null;


        public IdentifierMessage() {
        }

        IdentifierMessage(String name, String bundleName) {
            this.name = name;
            this.bundleName = bundleName;
        }

        @Override
        public String getLocalizedMessage(Locale locale) {
            // Falls back to the raw name when there is no bundle, the bundle cannot be found, or
            // it has no entry keyed by the name.
            String aString = this.name;

            if (bundleName != null) {
                try {
                    ResourceBundle b = ResourceBundle.getBundle(bundleName, locale);
                    String newName = b.getString(this.name);
                    if (newName != null) {
                        aString = newName;
                    }
                } catch (MissingResourceException e) {
                    // No need to do anything
                }
            }

            return aString;
        }
    }
}
