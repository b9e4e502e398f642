package wt.projmgmt.msproject.mppobject;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import wt.projmgmt.msproject.ContentHandler;
import wt.projmgmt.msproject.ImportInfo;

/**
 * Builds an <code>MPPObject</code> from the parse events of its element in a plan file: the
 * text of each direct child element is put into the object under the child's name. Children
 * that end a scope (sections of their own) and unsupported elements, with all they hold, are
 * left out.
 */
public abstract class MPPObjectBuilder extends DefaultHandler
{
    private final ContentHandler handler;
    private MPPObject object;
    /** Depth of the current element; the object's own element is at depth 1. */
    private int depth;
    /** Depth of the unsupported element being skipped, or 0. */
    private int skipDepth;
    private final StringBuffer text = new StringBuffer();

    protected MPPObjectBuilder(ContentHandler handler)
    {
        this.handler = handler;
    }

    /** The new, empty object the builder fills. */
    protected abstract MPPObject createObject();

    /** Whether the element and its content are to be left out. */
    protected abstract boolean isUnsupported(String uri, String localName, String qName);

    /** Whether the element is a section of its own rather than a value of the object. */
    protected abstract boolean isScopeEnd(String uri, String localName, String qName);

    /** The object built so far. */
    public final MPPObject getObject()
    {
        // Created on first use, so a builder that saw no values still returns one object, and
        // always the same object.
        if (object == null)
            object = createObject();
        return object;
    }

    public final ContentHandler getHandler()
    {
        return handler;
    }

    /** The settings of the import the file is read for. */
    public ImportInfo getImportInfo()
    {
        return handler.getImportInfo();
    }

    public void startElement(String uri, String localName, String qName, Attributes attributes)
    {
        // Counted before the unsupported check, so skipDepth records the element's own depth.
        depth++;
        text.setLength(0);
        // Only the outermost unsupported element is recorded, so a nested one cannot end the skip
        // early.
        if (skipDepth == 0 && isUnsupported(uri, localName, qName))
            skipDepth = depth;
    }

    public void characters(char[] ch, int start, int length)
    {
        text.append(ch, start, length);
    }

    public void endElement(String uri, String localName, String qName)
    {
        // Depth 2 is a direct child. Its text is what followed its last nested start, so a child
        // with sub-elements gives only its trailing text.
        if (skipDepth == 0 && depth == 2 && !isScopeEnd(uri, localName, qName)) {
            String value = text.toString().trim();
            // Empty and whitespace-only values are not put.
            if (value.length() > 0)
                getObject().put(localName.length() > 0 ? localName : qName, value);
        }
        // The skip ends only when the unsupported element itself closes.
        if (skipDepth == depth)
            skipDepth = 0;
        // Cleared so the parent does not inherit the child's text.
        text.setLength(0);
        depth--;
    }
}
