package wt.xml.io;

import java.io.OutputStream;
import java.sql.SQLException;
import java.util.Vector;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import wt.fc.Persistable;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;
import wt.util.xml.XMLMechanismException;
import wt.util.xml.io.DOMTreeStreamCallback;
import wt.util.xml.io.XMLIOException;

/**
 * A generic callback class which provides the shared behavior for an encoding
 * callback.  Subclasses must implement:
 * <br><br>
 * <ul>
 * <li>the <code>initialize()</code> method, which allows the callback to initialize
 * itself with the values it needs.
 * </li><br>
 * <li>the <code>getPersistableObject()</code> and <code>setPersistableObject()</code>
 * methods, which hold the current wt.fc.Persistable object.</li>
 * <br>
 * <li>the <code>getNextElement()</code> method, which supplies the next element
 * to the encoder.
 * </li>
 * </ul>
 */
public abstract class DOMTreeEncoderCallback
    implements DOMTreeStreamCallback
{

    private static final String RESOURCE = "wt.xml.io.ioResource";
    private static final String CLASSNAME = DOMTreeEncoderCallback.class.getName();

    /**
     * The output stream.
     **/
    private OutputStream outputStream = null;
    public OutputStream getOutputStream()
    {
        return outputStream;
    }


   /**
    *   Sets the output stream.
    **/
    public void setOutputStream(OutputStream value)
        throws WTPropertyVetoException
    {
        this.outputStream = value;
    }

    /**
     *  The zip entry vector.
     **/
    private Vector zipEntryVector = null;


    /**
     * Gets the zipEntryVector attribute of the DOMTreeEncoderCallback object
     *
     * @return                  The zipEntryVector value
     */
    public Vector getZipEntryVector()
    {
        return zipEntryVector;
    }


    /**
     * Sets the zipEntryVector attribute of the DOMTreeEncoderCallback object
     *
     * @param value             The new zipEntryVector value
     */
    public void setZipEntryVector(Vector value)
    {
        // Keeps the caller's Vector itself, so later changes made through either reference are
        // shared.
        this.zipEntryVector = value;
    }

    /**
     * Gets the current persistableObject.
     *
     * @return                          The persistableObject value
     */
    public abstract Persistable getPersistableObject();


    /**
     * Sets the current persistableObject.
     *
     * @param persistableObject The new persistableObject value
     */
    protected abstract void setPersistableObject(Persistable persistableObject);


    /**
     * initialize allows the callback to initialize itself with values it needs.
     *
     * @param persistable The new persistableObject value
     */
    public abstract void initialize(Persistable persistable)
        throws XMLMechanismException;


    /**
     * Stays null until setDoc is called, and getElement refuses to run without it.
     */
    private org.w3c.dom.Document doc = null;
   /**
    * gets the DOM document
    **/
    public org.w3c.dom.Document getDoc()
    {
      return doc;
    }

   /**
    * sets the DOM document
    **/
    public void setDoc(org.w3c.dom.Document d)
    {
      doc = d;
    }


    /**
     * Encodes the given object into an "ancillaryObject" element of the DOM document.
     *
     * @param persistable       The object to encode
     * @return               The element value
     */
    protected Element getElement(Persistable persistable)
        throws XMLMechanismException
    {
        // Checked first because both the encoder and createElement need the document.
        if (getDoc() == null)
        {
            throw new XMLMechanismException("getDoc() returned null.  Construct with a proper org.w3c.dom.Document argument.");
        }

        // A null persistable is not checked here. It fails no later than writeExternal with an
        // unwrapped NullPointerException.
        try
        {
            // The encoder builds on the same document. DOM only allows appending nodes owned by
            // the same document, so the tree can be appended below without an import.
            DOMTreeEncoder encoder = new DOMTreeEncoder(getDoc(), persistable);
            persistable.writeExternal(encoder);
            // The cast assumes getTree returns an Element.
            Element tree = (Element) encoder.getTree();

            Element returnElement =
                    getDoc().createElement("ancillaryObject");
            // Records the runtime class of the object, not the declared type.
            returnElement.setAttribute("className",
                persistable.getClass().getName());
            returnElement.appendChild(tree);

            // The element is created but not attached, so the caller must insert it into the
            // document.
            return returnElement;
        }
        catch (DOMException e)
        {
            // DOM, XML I/O, SQL and datastore failures are all wrapped, so callers handle only
            // XMLMechanismException.
            throw new XMLMechanismException(e);
        }
        catch (XMLIOException e)
        {
            throw new XMLMechanismException(e);
        }
        catch (SQLException e)
        {
            throw new XMLMechanismException(e);
        }
        catch (DatastoreException e)
        {
            throw new XMLMechanismException(e);
        }

        }


    /**
     *  getNextElement() called repeatedly by the encoder to get the next element.
     **/
    public abstract Element getNextElement() throws XMLMechanismException;



}
